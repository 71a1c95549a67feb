/*
 * Drives the Agendar screen through the real activity against a fresh BookingApiStub per test: the
 * screen preselects a shop, professional, service, date and first free time, and a booking made
 * there drops that time from the availability line. The first test walks the happy path and both
 * refusals. The second enters booking from a shop's details page, checks the booking lands on that
 * shop, and checks it then shows in Meus horários. Because each test starts a new server, the
 * booking number is #1 in both.
 */
package com.cytabex.mobile

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BookingTest : AppTest() {

    @Test
    fun suggestsTheTopRatedShopBooksAFreeSlotAndRefusesATakenOne() {
        click(R.id.menu_booking)
        waitForText(R.id.textAvailability, "Horários disponíveis em")
        assertEquals("Navalha de Ouro\nRua da Aurora, 120 · Recife · PE", text(R.id.textSelectedShopSummary))
        assertEquals("Carlos · Degradê", text(R.id.inputBarberName))
        assertEquals("Corte masculino · R$ 39.90 · 30 min", text(R.id.inputServiceName))
        val date = text(R.id.inputBookingDate)
        // substringBefore(", 10:30") keeps only the first three times, so the check does not
        // depend on how many later slots the line lists.
        assertEquals("Horários disponíveis em $date: 09:00, 09:30, 10:00", text(R.id.textAvailability).substringBefore(", 10:30"))
        assertEquals("09:00", text(R.id.inputStartTime))

        // With name and phone still empty, the refusal is shown as soon as idle() returns, with no
        // waitForText, so it is decided without a server reply.
        click(R.id.buttonCreateBooking)
        assertEquals("Preencha nome, WhatsApp, serviço, profissional, data e horário para continuar.", text(R.id.textBookingStatus))

        type(R.id.inputClientName, "Bia")
        type(R.id.inputClientPhone, "(81) 90000-0001")
        click(R.id.buttonCreateBooking)
        // The date is the one read from the preselected form, so the confirmation must echo it
        // unchanged.
        waitForText(R.id.textBookingStatus, "Agendamento #1 confirmado para $date às 09:00.")
        // Availability is reloaded after the booking, and 09:00 drops out, so the line now begins
        // at 09:30.
        waitForText(R.id.textAvailability, "Horários disponíveis em $date: 09:30, 10:00")
        // The name typed for the booking is also kept in SessionStore.
        assertEquals("Bia", SessionStore(activity).clientName())

        // This asks again for the slot just taken, and the server's refusal text is shown as the
        // status.
        type(R.id.inputStartTime, "09:00")
        click(R.id.buttonCreateBooking)
        waitForText(R.id.textBookingStatus, "Este horário já está reservado. Escolha outro.")
    }

    @Test
    fun bookingFromDetailsGoesToTheChosenShop() {
        click(R.id.menu_catalog)
        type(R.id.inputCatalogSearch, "clinica")
        click(R.id.buttonApplyCatalogFilters)
        waitForText(R.id.textCatalogStatus, "1 opções")
        // The search leaves a single row, and tapping it opens that shop's details.
        view<RecyclerView>(R.id.recyclerShops).getChildAt(0).performClick()
        waitForText(R.id.textDetailMeta, "clinica_estetica")
        click(R.id.buttonDetailBook)
        assertEquals("Agendar", title())

        waitForText(R.id.textAvailability, "Horários disponíveis em")
        type(R.id.inputClientName, "Bia")
        type(R.id.inputClientPhone, "(81) 90000-0002")
        click(R.id.buttonCreateBooking)
        waitForText(R.id.textBookingStatus, "confirmado")
        assertEquals("Clínica Pele Viva\nRua do Sol, 45 · Recife", text(R.id.textSelectedShopSummary))
        assertEquals("Dra. Helena · Estética facial", text(R.id.inputBarberName))

        click(R.id.menu_my_bookings)
        waitForText(R.id.textLookupStatus, "1 agendamento(s) encontrado(s)")
        assertTrue(rows(R.id.recyclerMyBookings).single().startsWith("#1 · Clínica Pele Viva | Limpeza de pele"))
    }
}
