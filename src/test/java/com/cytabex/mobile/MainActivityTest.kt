/*
 * Visits each bottom-navigation tab and then the login screen, checking each title and saving one
 * screenshot per screen to target/screens. Native graphics mode makes the drawn bitmaps real
 * pixels, and the fixed phone-sized qualifier sets the size of every capture.
 */
package com.cytabex.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class MainActivityTest : AppTest() {

    @Test
    fun startsOnHomeAndEveryTabShowsItsScreen() {
        assertEquals("Início", title())
        waitForText(R.id.textHomeStatus, "em destaque")
        screenshot("1-inicio")

        click(R.id.menu_catalog)
        waitForText(R.id.textCatalogStatus, "opções disponíveis")
        assertEquals("Explorar", title())
        screenshot("2-explorar")

        click(R.id.menu_booking)
        waitForText(R.id.textAvailability, "Horários disponíveis")
        assertEquals("Agendar", title())
        screenshot("3-agendar")

        click(R.id.menu_my_bookings)
        assertEquals("Meus horários", title())
        // A fresh test has no saved phone, so nothing is looked up on entry and the status stays
        // empty.
        assertTrue(text(R.id.textLookupStatus).isEmpty())
        screenshot("4-meus-horarios")

        openLogin()
        screenshot("5-entrar")
    }
}
