/*
 * Goes through the login screen reached from the toolbar. A wrong password is refused and no token
 * is stored, and the demo button then signs in. Clearing the session leaves the status, the token
 * and the saved client phone empty.
 */
package com.cytabex.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun toolbarOpensLoginWhereDemoSignsInWrongPasswordIsRefusedAndClearEndsTheSession() {
        openLogin()
        assertTrue(text(R.id.textSessionStatus).startsWith("Sem sessão salva"))

        type(R.id.inputPassword, "senha-errada")
        click(R.id.buttonLogin)
        waitForText(R.id.textSessionStatus, "E-mail ou senha inválidos.")
        // A failed login leaves the stored token as an empty string.
        assertEquals("", SessionStore(activity).token())

        click(R.id.buttonUseDemo)
        waitForText(R.id.textSessionStatus, "Conectado como Cliente Demonstração · guest@sample.example")

        // A profile is saved just before clearing, so the final check can show that clearing
        // removes it as well.
        SessionStore(activity).saveClientProfile("Ana", "(81) 91234-5678")
        click(R.id.buttonClearSession)
        assertTrue(text(R.id.textSessionStatus).startsWith("Sem sessão salva"))
        // Session and client profile share one preferences file, so clearing wipes both.
        assertEquals("", SessionStore(activity).token() + SessionStore(activity).clientPhone())
    }
}
