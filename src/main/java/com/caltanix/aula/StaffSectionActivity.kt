/*
 * One staff section (admissions, enrollments, payments, users or reports), told apart only by the
 * "section" extra. Every section answers in the same shape: items[] of title, subtitle and status,
 * each drawn as a card. The cached copy is drawn first, then the network result replaces it.
 */
package com.caltanix.aula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityStaffSectionBinding

class StaffSectionActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStaffSectionBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    private var section = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStaffSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // Without a session the login screen replaces this one; which sections a role may read is
        // decided by the server.
        if (!session.hasSession()) return openLogin()
        section = intent.getStringExtra("section").orEmpty()
        // Without a section there is nothing to request.
        if (section.isBlank()) return finish()
        binding.title.text = intent.getStringExtra("title") ?: "Gestión"
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        val cacheKey = "staff_section_$section"
        val cached = cache.get(cacheKey)
        // An unparsable cached copy is ignored and the spinner stays until the network answers.
        if (!cached.isNullOrBlank()) {
            runCatching { JsonParser.parseString(cached).asJsonObject }.onSuccess { render(it); binding.progress.visibility = View.GONE }
        }
        Thread {
            try {
                val response = ApiClient.get("/api/v1/staff/section?name=$section", session.token)
                cache.put(cacheKey, response.toString())
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) { render(response); binding.progress.visibility = View.GONE }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.progress.visibility = View.GONE
                    // A 401 drops the session. Other failures keep a cached copy on screen, and
                    // without one show the server's message, or the offline text when no answer came.
                    val apiError = e as? ApiException
                    if (apiError?.statusCode == 401) { session.clear(); openLogin() }
                    else if (cached.isNullOrBlank()) showState(apiError?.takeIf { it.statusCode > 0 }?.message ?: "Esta sección todavía no está guardada en el dispositivo.")
                }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Render runs for the cache and again for the network, so it starts empty.
        binding.content.removeAllViews()
        binding.title.text = root.stringValue("title").ifBlank { binding.title.text }
        val items = root.arrayValue("items")
        if (items == null || items.size() == 0) return showState("No hay elementos.")
        items.forEach { element ->
            val item = element.asJsonObject
            val (card, body) = cardContainer()
            body.addView(label(item.stringValue("title"), 15f, bold = true))
            item.stringValue("subtitle").takeIf { it.isNotBlank() }?.let { body.addView(label(it, 11f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(4), 0, 0) }) }
            item.stringValue("status").takeIf { it.isNotBlank() }?.let { body.addView(label(statusLabel(it), 10f, Color.parseColor("#159447"), true).apply { setPadding(0, dp(6), 0, 0) }) }
            binding.content.addView(card)
        }
    }

    /**
     * Replaces all content with a single card holding the message.
     */
    private fun showState(message: String) {
        binding.content.removeAllViews()
        val (card, body) = cardContainer()
        body.addView(label(message, 13f, Color.parseColor("#6F8091")))
        binding.content.addView(card)
    }

    /**
     * Clearing the task keeps Back from returning to screens of the old session.
     */
    private fun openLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
}
