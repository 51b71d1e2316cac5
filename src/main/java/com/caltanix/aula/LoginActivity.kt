/*
 * Sign-in screen. If SessionStore already holds a session, it goes straight to MainActivity;
 * otherwise it checks the phone and password fields and calls ApiClient.login on a background
 * thread. The result is saved through SessionStore before MainActivity opens, and failures are
 * mapped to Spanish messages by HTTP status.
 */
package com.caltanix.aula

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.caltanix.aula.databinding.ActivityLoginBinding

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var session: SessionStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        session = SessionStore(this)
        if (session.hasSession()) {
            // Returning here means no click listener is attached while the activity finishes.
            openMain()
            return
        }

        binding.loginButton.setOnClickListener {
            login()
        }
    }

    private fun login() {
        // Only the phone is trimmed, so leading or trailing spaces in the password are sent as
        // typed.
        val phone = binding.phoneInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString().orEmpty()

        // Clearing old errors first means only the current attempt's messages stay visible.
        binding.phoneLayout.error = null
        binding.passwordLayout.error = null
        binding.loginError.visibility = View.GONE

        // Validation stops at the first empty field, and the phone is checked first.
        if (phone.isBlank()) {
            binding.phoneLayout.error = "Introduce tu número de teléfono."
            return
        }

        if (password.isBlank()) {
            binding.passwordLayout.error = "Introduce tu contraseña."
            return
        }

        // Disabling the button and inputs stops a second tap from starting another login thread
        // while one is running.
        setLoading(true)

        // Both the network call and saveLogin run off the main thread; only view changes go back
        // through runOnUiThread.
        Thread {
            try {
                val loginData = ApiClient.login(phone, password)
                session.saveLogin(loginData)

                runOnUiThread {
                    // The activity may have closed while the request ran, so its views are left
                    // untouched.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    openMain()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    setLoading(false)

                    binding.loginError.text = when (e) {
                        is ApiException -> {
                            when (e.statusCode) {
                                401 -> "El número o la contraseña no son correctos."
                                403 -> "Este acceso no está disponible."
                                // A status code of 0 shows the same retry-later text as an
                                // exception that is not an ApiException.
                                0 -> "No hemos podido completar el acceso ahora. Inténtalo de nuevo en unos segundos."
                                else -> "No hemos podido completar el acceso. Revisa los datos e inténtalo de nuevo."
                            }
                        }
                        else -> "No hemos podido completar el acceso ahora. Inténtalo de nuevo en unos segundos."
                    }

                    binding.loginError.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun setLoading(isLoading: Boolean) {
        binding.loginButton.isEnabled = !isLoading
        binding.phoneInput.isEnabled = !isLoading
        binding.passwordInput.isEnabled = !isLoading
        binding.loginProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the login screen, so going back from MainActivity does not return
        // here.
        finish()
    }
}
