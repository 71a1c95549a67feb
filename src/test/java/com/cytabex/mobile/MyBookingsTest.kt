/*
 * Exercises Meus horários: lookup by phone, cancelling and rescheduling from a row, and how the
 * cards are laid out when the tab opens again. The two bookings are posted straight to the server
 * through ApiClient before the tab is opened, so both belong to the same phone from the start.
 */
package com.cytabex.mobile

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyBookingsTest : AppTest() {

    /**
     * Posts directly to the API instead of using the form; ApiClient uses the base URL that
     * AppTest set, and both calls share one phone and one fixed date.
     */
    private fun book(time: String) = ApiClient.post(
        "bookings",
        JSONObject().put("tenant_id", 11).put("barber_id", 201).put("service_id", 101).put("booking_date", "2027-03-01")
            .put("start_time", time).put("client_name", "Caio").put("client_whatsapp", "(81) 90000-0003")
    )

    private fun row(index: Int): View = view<RecyclerView>(R.id.recyclerMyBookings).getChildAt(index)

    @Test
    fun looksUpBookingsByPhoneThenCancelsAndReschedulesThem() {
        book("10:00")
        book("10:30")
        click(R.id.menu_my_bookings)
        click(R.id.buttonLookupBookings)
        // With the phone empty, the lookup is refused at once with this message.
        assertEquals("Informe seu telefone ou WhatsApp para localizar os agendamentos.", text(R.id.textLookupStatus))

        type(R.id.inputLookupPhone, "(11) 90000-0000")
        click(R.id.buttonLookupBookings)
        waitForText(R.id.textLookupStatus, "Nenhum agendamento encontrado para este telefone.")

        // The phone is written differently from the booked one, but both reduce to the digits
        // 81900000003, so the lookup still finds them.
        type(R.id.inputLookupPhone, "81 90000-0003")
        click(R.id.buttonLookupBookings)
        waitForText(R.id.textLookupStatus, "2 agendamento(s) encontrado(s)")
        // Row 0 is the 10:00 booking, listed before 10:30, and substringBefore cuts off the notes
        // part of the row.
        assertEquals(
            "#1 · Navalha de Ouro | Corte masculino · 2027-03-01 às 10:00 · Carlos | Status: Confirmado · 39.90 · 30 min | Recife / PE",
            rows(R.id.recyclerMyBookings)[0].substringBefore(" | Sem observações")
        )

        row(0).findViewById<View>(R.id.buttonCancelBooking).performClick()
        waitUntil("the cancelled row") { rows(R.id.recyclerMyBookings)[0].contains("Status: Cancelado") }
        // A cancelled card hides both its cancel and reschedule buttons.
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.buttonCancelBooking).visibility)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.buttonRescheduleBooking).visibility)

        // A blank new time makes the app refuse the reschedule before sending anything.
        row(1).findViewById<TextView>(R.id.inputRescheduleTime).text = " "
        row(1).findViewById<View>(R.id.buttonRescheduleBooking).performClick()
        assertEquals("Informe telefone, nova data e novo horário para reagendar.", text(R.id.textLookupStatus))
        // Row 1 is the 10:30 booking, and it is moved to 11:00 while its status stays Confirmado.
        row(1).findViewById<TextView>(R.id.inputRescheduleTime).text = "11:00"
        row(1).findViewById<View>(R.id.buttonRescheduleBooking).performClick()
        waitUntil("the moved booking") { rows(R.id.recyclerMyBookings)[1].contains("2027-03-01 às 11:00") }
        assertTrue(rows(R.id.recyclerMyBookings)[1].contains("Status: Confirmado"))

        // Fresh cards for a list that holds a cancelled booking: the saved phone looks it up at once.
        click(R.id.menu_catalog)
        // Leaving the tab and coming back builds new cards from a new lookup.
        click(R.id.menu_my_bookings)
        waitForText(R.id.textLookupStatus, "2 agendamento(s) encontrado(s)")
        val notes = row(0).findViewById<View>(R.id.textBookingNotes)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.inputRescheduleDate).visibility)
        // The parent's height equals the notes' bottom plus padding, so the hidden reschedule
        // fields are GONE and take no space, not INVISIBLE.
        assertEquals("no gap under the cancelled card's notes", notes.bottom + (notes.parent as View).paddingBottom, (notes.parent as View).height)
        // The still-active card keeps its reschedule field visible, with this hint.
        assertEquals("Novo horário (hh:mm)", row(1).findViewById<TextView>(R.id.inputRescheduleTime).hint)
        assertTrue(row(1).findViewById<View>(R.id.inputRescheduleTime).isShown)
    }
}
