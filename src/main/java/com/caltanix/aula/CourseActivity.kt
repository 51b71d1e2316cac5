/*
 * Shows one program's course outline: an intro card with image, code, title, description, duration
 * and modality, then each module with its numbered lessons. onCreate checks the session and the
 * program id before anything loads. loadCourse then draws any cached JSON at once and fetches a
 * fresh copy on a background thread, storing it in CacheStore before rendering it on the UI
 * thread. render rebuilds courseContent from scratch each time, while showError only appends a
 * card. A 401 from the server clears SessionStore and sends the user to LoginActivity through
 * openLogin.
 */
package com.caltanix.aula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityCourseBinding

class CourseActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCourseBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    private var programId = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // The session check runs before the extras are read, so a signed-out user goes to login
        // even with a valid program id; returning the Unit from openLogin stops onCreate there.
        if (!session.hasSession()) return openLogin()
        programId = intent.getIntExtra("program_id", 0)
        // A missing or non-positive program_id closes the screen, since getIntExtra falls back to
        // 0 when the extra is absent.
        if (programId <= 0) return finish()
        // The passed title shows only until render replaces it with the server's title, when that
        // title is not blank.
        binding.courseTitle.text = intent.getStringExtra("program_title") ?: "Curso"
        binding.backButton.setOnClickListener { finish() }
        loadCourse()
    }

    private fun loadCourse() {
        // Each program gets its own cache slot; for example, programId 7 gives the key course_7.
        val cacheKey = "course_" + programId
        // Show the cached copy first, then refresh from the server
        var cached = cache.get(cacheKey)
        // A cached copy that fails to parse or render is cleared away and counts as none, and the
        // spinner stays until the network answers.
        cached?.let { try { render(JsonParser.parseString(it).asJsonObject); binding.progress.visibility = View.GONE } catch (_: Exception) { binding.courseContent.removeAllViews(); cached = null } }
        Thread {
            try {
                val payload = ApiClient.get("/api/v1/course?id=$programId", session.token)
                // The payload is cached before it is rendered, so a copy that later fails to
                // render is still kept for the next visit.
                cache.put(cacheKey, payload.toString())
                runOnUiThread {
                    // The response can arrive after the screen has closed, and the binding is not
                    // touched in that case.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    try { render(payload) } catch (_: Throwable) { binding.courseContent.removeAllViews(); showError("No se pudo mostrar el curso. Vuelve a intentarlo.") }
                    binding.progress.visibility = View.GONE
                }
            } catch (error: ApiException) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.progress.visibility = View.GONE
                    // A 401 signs the user out. Other API errors show a message only when no
                    // cached copy is on screen, so an offline user keeps seeing the cached course.
                    if (error.statusCode == 401) { session.clear(); openLogin() } else if (cached == null) showError("Este curso todavía no está guardado en el dispositivo.")
                }
            } catch (_: Exception) { runOnUiThread { binding.progress.visibility = View.GONE; if (cached == null) showError("Este curso todavía no está guardado en el dispositivo.") } }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Clearing first lets the network render replace the cached render instead of doubling the
        // content.
        binding.courseContent.removeAllViews()
        val program = root.objectValue("program") ?: JsonObject()
        binding.courseTitle.text = program.stringValue("title").ifBlank { binding.courseTitle.text }
        val (introCard, intro) = cardContainer()
        val image = ImageView(this).apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(175)); scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.parseColor("#EAF0F7")) }
        NativeImageLoader.load(image, NativeImageLoader.courseImage(program.stringValue("title"))); intro.addView(image)
        intro.addView(label(program.stringValue("code"), 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(12), 0, 0) })
        intro.addView(label(program.stringValue("title"), 20f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
        program.stringValue("description").takeIf { it.isNotBlank() }?.let { intro.addView(label(it, 12f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(8), 0, 0) }) }
        // Modality is matched after lowercasing, so Hybrid maps to Híbrida; an unknown value is
        // shown as sent, and a blank one falls back to En línea.
        val mode = when (program.stringValue("modality").lowercase()) { "online", "en_linea", "en línea" -> "En línea"; "presencial", "presential" -> "Presencial"; "hybrid", "hibrida", "híbrida" -> "Híbrida"; else -> program.stringValue("modality").ifBlank { "En línea" } }
        intro.addView(label("${program.intValue("duration_months")} meses · $mode", 11f, Color.parseColor("#159447"), true).apply { setPadding(0, dp(10), 0, 0) })
        binding.courseContent.addView(introCard)

        val modules = root.arrayValue("modules")
        // With no modules the intro card stays, a notice is added after it, and render returns
        // early.
        if (modules == null || modules.size() == 0) return showError("Este curso todavía no tiene módulos publicados.")
        binding.courseContent.addView(label("MÓDULOS Y TEMAS", 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(8), 0, dp(9)) })
        modules.forEachIndexed { moduleIndex, element ->
            val module = element.asJsonObject
            val (moduleCard, box) = cardContainer()
            // The index is zero-based, so the first module is labelled 1.
            box.addView(label("${moduleIndex + 1}. ${module.stringValue("title")}", 16f, bold = true))
            module.stringValue("description").takeIf { it.isNotBlank() }?.let { box.addView(label(it, 11f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(5), 0, dp(7)) }) }
            val lessons = module.arrayValue("lessons")
            if (lessons == null || lessons.size() == 0) box.addView(label("Sin temas publicados.", 11f, Color.parseColor("#8290A0")).apply { setPadding(0, dp(8), 0, 0) })
            else lessons.forEachIndexed { lessonIndex, lessonElement ->
                val lesson = lessonElement.asJsonObject
                val lessonView = label("${lessonIndex + 1}. ${lesson.stringValue("title")}", 13f, Color.parseColor("#244667"), true).apply {
                    setPadding(dp(10), dp(11), dp(10), dp(11)); setBackgroundColor(Color.parseColor("#F5F8FC"))
                    contentDescription = "${lesson.stringValue("title")}, ${lesson.intValue("progress_percent")} por ciento completado"
                    // Each lesson opens LessonActivity with its own id as lesson_id.
                    setOnClickListener { startActivity(Intent(this@CourseActivity, LessonActivity::class.java).putExtra("lesson_id", lesson.intValue("id"))) }
                }
                box.addView(lessonView)
                // Only the Estudiante role sees the progress bar and percent text; other roles see
                // bare lesson titles.
                if (session.role == "Estudiante") {
                    val percent = lesson.intValue("progress_percent")
                    box.addView(progress(percent))
                    box.addView(label("$percent% completado", 9f, Color.parseColor("#8290A0")).apply { setPadding(dp(10), 0, 0, dp(8)) })
                }
            }
            binding.courseContent.addView(moduleCard)
        }
    }

    /**
     * The card is appended rather than replacing content, so the message sits under whatever
     * render already drew.
     */
    private fun showError(message: String) {
        val (card, content) = cardContainer()
        content.addView(label(message, 13f, Color.parseColor("#8A3B34")))
        binding.courseContent.addView(card)
    }

    /**
     * NEW_TASK with CLEAR_TASK drops this activity's task, so Back cannot return to the course
     * after a forced login.
     */
    private fun openLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
}
