package com.caltanix.aula

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): the stand-in API, then the launcher activity in Robolectric, printing
 * what the screen shows. Given -Daula.phone and -Daula.password, it signs in and prints the home
 * screen it reaches. Not part of the test run: its name matches no test pattern.
 */
class StartApp : ScreenHarness() {
    @Test
    fun start() {
        println("Stand-in API at ${stub.baseUrl()}")
        val login = launch(LoginActivity::class.java)
        println("== LoginActivity ==")
        texts(login).forEach { println("  $it") }
        val phone = System.getProperty("aula.phone").orEmpty()
        if (phone.isBlank()) return
        login.findViewById<EditText>(R.id.phoneInput).setText(phone)
        login.findViewById<EditText>(R.id.passwordInput).setText(System.getProperty("aula.password").orEmpty())
        click(login, "Entrar")
        val error = login.findViewById<TextView>(R.id.loginError)
        waitFor("an answer to the sign-in") { shadowOf(login).peekNextStartedActivity() != null || error.visibility == View.VISIBLE }
        if (error.visibility == View.VISIBLE) {
            println("  ${error.text}")
            return
        }
        val home = follow(login, MainActivity::class.java)
        // The dashboard arrives from the network after the first draw.
        val end = System.currentTimeMillis() + 3000
        waitFor("the home screen") { System.currentTimeMillis() > end }
        println("== MainActivity (${SessionStore(context).role}) ==")
        texts(home).forEach { println("  $it") }
    }
}
