/*
 * Drives the sign-in screen against the stub API. A correct phone and password must store a
 * session with the teacher role and start home. A blank phone is stopped before any request is
 * sent, and a wrong password leaves no session behind.
 */
package com.caltanix.aula

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Signing in through LoginActivity, the launcher. */
class LoginTest : ScreenHarness() {
    @Test
    fun rightPhoneAndPasswordStoreTheSessionAndOpenHome() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<android.widget.EditText>(R.id.phoneInput).setText(TEACHER)
        login.findViewById<android.widget.EditText>(R.id.passwordInput).setText("profesor123")
        click(login, "Entrar")
        // nextStartedActivity takes the intent off the queue, so the also block checks that one
        // intent; the loop keeps idling the main looper until the background login posts its
        // result and starts home.
        waitFor("home to open") { org.robolectric.Shadows.shadowOf(login).nextStartedActivity?.also { assertEquals(MainActivity::class.java.name, it.component?.className) } != null }
        val session = SessionStore(context)
        assertEquals("Profesor", session.role)
        assertEquals(TEACHER, session.phone)
    }

    @Test
    fun blankPhoneAndWrongPasswordAreRefused() {
        val login = launch(LoginActivity::class.java)
        click(login, "Entrar")
        assertEquals("Introduce tu número de teléfono.", login.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.phoneLayout).error)
        // A count of zero shows the blank phone was refused on the device, before any call to the
        // login path.
        assertEquals(0, stub.requestCount("/api/v1/auth/login"))

        login.findViewById<android.widget.EditText>(R.id.phoneInput).setText(STUDENT)
        login.findViewById<android.widget.EditText>(R.id.passwordInput).setText("incorrecta")
        click(login, "Entrar")
        waitForText(login, "El número o la contraseña no son correctos.")
        assertFalse(SessionStore(context).hasSession())
    }
}
