/*
 * Covers the Início screen: metrics and featured shops loaded from the server, the shortcuts to
 * the other tabs, what refresh shows once the server is gone, and the feedback form's checks and
 * side effects. Each test first waits for the featured list before acting.
 */
package com.cytabex.mobile

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun homeShowsMetricsAndFeaturedShopsAndLeadsToTheOtherScreens() {
        waitForText(R.id.textHomeStatus, "3 estabelecimentos em destaque")
        // From the seed: two shops rate 4.5 or more, the five average 4.22, so 84% reputation.
        assertEquals("2", text(R.id.textMetricTopRated))
        // The comma shows that the screen formats the average itself, while the featured rows
        // below keep the "4.8" with a point.
        assertEquals("4,2", text(R.id.textMetricRating))
        assertEquals("84%", text(R.id.textMetricReputation))
        val featured = rows(R.id.recyclerFeaturedShops)
        assertEquals(listOf("Navalha de Ouro", "Studio Bela Flor", "Barbearia do Bairro"), featured.map { it.split(" | ")[1] })
        // Each featured row reads rating, city / state, lowest price and best review in this
        // order, joined by " | ".
        assertTrue(featured[0].contains("4.8 | Recife / PE | A partir de R$ 20.00 | Melhor degradê da cidade."))

        click(R.id.buttonHomeExplore)
        assertEquals("Explorar", title())
        // The shortcut also moves the bottom navigation's selection, not just the shown screen.
        assertEquals(R.id.menu_catalog, view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        click(R.id.menu_home)
        click(R.id.buttonHomeBookings)
        assertEquals("Meus horários", title())
        assertEquals(R.id.menu_my_bookings, view<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)

        click(R.id.menu_home)
        waitForText(R.id.textHomeStatus, "em destaque")
        // Index 1 is the second featured shop, Studio Bela Flor.
        view<RecyclerView>(R.id.recyclerFeaturedShops).getChildAt(1).performClick()
        waitForText(R.id.textDetailMeta, "salao_beleza")
        assertEquals("Detalhes", title())
        assertEquals("Studio Bela Flor", text(R.id.textDetailTitle))
    }

    @Test
    fun refreshReportsWhenTheApiCannotBeReached() {
        waitForText(R.id.textHomeStatus, "em destaque")
        stopApi()
        click(R.id.buttonHomeRefresh)
        // Only the loss of the featured text is awaited; the exact error wording is not checked,
        // only that it is not the loading message.
        waitUntil("the connection error") { !text(R.id.textHomeStatus).contains("destaque") }
        assertFalse(text(R.id.textHomeStatus).startsWith("Carregando"))
    }

    @Test
    fun feedbackNeedsEveryFieldThenClearsOnlyTheMessageAndSavesTheProfile() {
        waitForText(R.id.textHomeStatus, "em destaque")
        type(R.id.inputFeedbackName, "Ana")
        // The message is only spaces and the contact is empty, so the form is refused at once
        // without waiting on the server.
        type(R.id.inputFeedbackMessage, "   ")
        click(R.id.buttonSendFeedback)
        assertEquals("Preencha nome, contato e mensagem para enviar seu feedback.", text(R.id.textHomeStatus))

        type(R.id.inputFeedbackContact, "(81) 91234-5678")
        type(R.id.inputFeedbackMessage, "Adorei o app!")
        click(R.id.buttonSendFeedback)
        waitForText(R.id.textHomeStatus, "Obrigado, Ana! Recebemos seu feedback.")
        // A successful send clears only the message, and the name stays for the next one.
        assertEquals("", text(R.id.inputFeedbackMessage))
        assertEquals("Ana", text(R.id.inputFeedbackName))

        // The booking form comes prefilled with the feedback's name and contact, which shows that
        // sending saved them as the client profile.
        click(R.id.menu_booking)
        assertEquals("Ana", text(R.id.inputClientName))
        assertEquals("(81) 91234-5678", text(R.id.inputClientPhone))
    }
}
