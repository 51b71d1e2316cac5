/*
 * Shows one lesson, picked by the lesson_id extra, as a column of cards. Any cached JSON for the
 * lesson is drawn at once, then a worker thread fetches the lesson again, stores the response
 * under the same key and draws it over the cached copy. The buttons that render creates start
 * material downloads, the assessment and practice screens, or a progress save that is queued for
 * later when the request fails. All view changes from worker threads go through runOnUiThread, and
 * a 401 from the server clears the session and returns to login.
 */
package com.caltanix.aula

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityLessonBinding
import java.io.File
import java.util.UUID

class LessonActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLessonBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    /**
     * Positive once onCreate passes its checks; the cache key, every request and the progress
     * payload are built from it.
     */
    private var lessonId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLessonBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // The session check comes before the extra is read, so a signed-out user goes to login
        // even when the lesson id is valid.
        if (!session.hasSession()) {
            openLogin()
            return
        }
        lessonId = intent.getIntExtra("lesson_id", 0)
        // A missing extra defaults to 0, and negative ids are treated the same way: the activity
        // closes without showing anything.
        if (lessonId <= 0) {
            finish()
            return
        }
        binding.backButton.setOnClickListener { finish() }
        loadLesson()
    }

    private fun loadLesson() {
        // For lessonId 42 the key is lesson_42, and the worker thread writes the fresh response
        // under the same key, so the next visit starts from it.
        val cacheKey = "lesson_$lessonId"
        // cached is reassigned in the catch below and read later by the worker thread's error
        // handlers, which show the not-saved message only when no copy was drawn.
        var cached = cache.get(cacheKey)
        if (cached != null) {
            try {
                // The cached copy is shown at once while the network request runs. A corrupt entry
                // is cleared away and counts as none, and the progress indicator stays up until the
                // request finishes.
                render(JsonParser.parseString(cached).asJsonObject)
                binding.progress.visibility = View.GONE
            } catch (_: Exception) {
                binding.lessonContent.removeAllViews()
                cached = null
            }
        }

        // The response is cached before the hop to the UI thread, so it is stored even when the
        // activity is gone by the time it arrives.
        Thread {
            try {
                val root = ApiClient.get("/api/v1/lesson?id=$lessonId", session.token)
                cache.put(cacheKey, root.toString())
                runOnUiThread {
                    // The activity may have closed while the request ran, so its views are not
                    // touched in that case.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // If the fresh data fails to draw, any partial cards and the earlier cached
                    // rendering are removed, and only the error card remains.
                    runCatching { render(root) }
                        .onFailure {
                            binding.lessonContent.removeAllViews()
                            showError("No se pudo mostrar este tema. Vuelve a intentarlo.")
                        }
                    binding.progress.visibility = View.GONE
                }
            } catch (error: ApiException) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.progress.visibility = View.GONE
                    // An expired token ends the session whether or not a copy is cached. Other API
                    // errors stay silent when a cached copy is already on screen.
                    if (error.statusCode == 401) {
                        session.clear()
                        openLogin()
                    } else if (cached == null) {
                        showError("Este tema todavía no está guardado en el dispositivo.")
                    }
                }
            } catch (error: Exception) {
                // Network and parse failures follow the same rule: the message appears only when
                // nothing cached was drawn.
                runOnUiThread {
                    binding.progress.visibility = View.GONE
                    if (cached == null) showError("Este tema todavía no está guardado en el dispositivo.")
                }
            }
        }.start()
    }

    /**
     * Builds the screen from a lesson object, optional materials and activities arrays and an
     * optional practice object. A missing lesson object becomes an empty one, so the screen shows
     * the fallback title Tema and leaves the other fields blank.
     */
    private fun render(root: JsonObject) {
        // Clearing the column first lets the fresh response replace the cached rendering without
        // duplicating cards.
        binding.lessonContent.removeAllViews()
        val lesson = root.objectValue("lesson") ?: JsonObject()
        val title = lesson.stringValue("title").ifBlank { "Tema" }
        binding.lessonTitle.text = title

        // cardContainer yields a pair: first is the view added to the content column, second is
        // the container that receives the card's labels.
        val intro = cardContainer().also { binding.lessonContent.addView(it.first) }
        intro.second.addView(label(lesson.stringValue("program_title"), sp = 10f, color = Color.parseColor("#1769D2"), bold = true))
        intro.second.addView(label(title, sp = 20f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
        val summary = lesson.stringValue("summary")
        if (summary.isNotBlank()) intro.second.addView(label(summary, sp = 12f, color = Color.parseColor("#6F8091")).apply { setPadding(0, dp(8), 0, 0) })
        val minutes = lesson.intValue("estimated_minutes")
        // Zero or missing minutes hides this line. A value of 25 shows as 25 min. aprox.
        if (minutes > 0) intro.second.addView(label("$minutes min. aprox.", sp = 10f, color = Color.parseColor("#8290A0")).apply { setPadding(0, dp(8), 0, 0) })

        val content = lesson.stringValue("content")
        if (content.isNotBlank()) {
            val body = cardContainer().also { binding.lessonContent.addView(it.first) }
            body.second.addView(label("CONTENIDO", sp = 10f, color = Color.parseColor("#1769D2"), bold = true))
            body.second.addView(label("", sp = 13f).apply {
                // The content field holds HTML, so it is converted to styled text instead of being
                // shown as raw tags.
                text = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
                setTextColor(Color.parseColor("#304761"))
                setPadding(0, dp(9), 0, 0)
            })
        }

        // When the array is absent or empty, neither the section header nor any card is added.
        root.arrayValue("materials")?.takeIf { it.size() > 0 }?.let { materials ->
            binding.lessonContent.addView(label("MATERIALES", sp = 10f, color = Color.parseColor("#1769D2"), bold = true).apply { setPadding(0, dp(8), 0, dp(9)) })
            materials.forEach { element ->
                val material = element.asJsonObject
                val card = cardContainer().also { binding.lessonContent.addView(it.first) }
                card.second.addView(label(material.stringValue("title"), sp = 14f, bold = true))
                card.second.addView(label(materialTypeLabel(material.stringValue("type"), material.stringValue("mime_type")), sp = 9f, color = Color.parseColor("#159447"), bold = true).apply { setPadding(0, dp(4), 0, dp(8)) })
                val description = material.stringValue("description")
                if (description.isNotBlank()) card.second.addView(label(description, sp = 11f, color = Color.parseColor("#6F8091")))
                card.second.addView(MaterialButton(this).apply {
                    text = "Abrir material"
                    isAllCaps = false
                    // Only the type field chooses between opening the url directly and downloading
                    // it. runCatching keeps a link that no app can handle from crashing the click.
                    setOnClickListener {
                        // A link opens outside the app, as OfflineLibrary never downloads one either.
                        if (material.stringValue("type") == "link") runCatching { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(material.stringValue("url")))) }
                        else downloadMaterial(
                            materialId = material.intValue("id"),
                            path = material.stringValue("url"),
                            title = material.stringValue("title").ifBlank { "material" },
                            declaredMime = material.stringValue("mime_type")
                        )
                    }
                })
            }
        }

        root.arrayValue("activities")?.takeIf { it.size() > 0 }?.let { activities ->
            binding.lessonContent.addView(label("ACTIVIDADES", sp = 10f, color = Color.parseColor("#1769D2"), bold = true).apply { setPadding(0, dp(8), 0, dp(9)) })
            activities.forEach { element ->
                val activity = element.asJsonObject
                val card = cardContainer().also { binding.lessonContent.addView(it.first) }
                card.second.addView(label(activity.stringValue("title"), sp = 14f, bold = true))
                card.second.addView(label(assessmentTypeLabel(activity.stringValue("type")), sp = 9f, color = Color.parseColor("#1769D2"), bold = true))
                val dueAt = activity.stringValue("due_at")
                if (dueAt.isNotBlank()) card.second.addView(label("Entrega: $dueAt", sp = 10f, color = Color.parseColor("#8290A0")).apply { setPadding(0, dp(5), 0, 0) })
                card.second.addView(MaterialButton(this).apply {
                    text = "Abrir"
                    isAllCaps = false
                    setOnClickListener {
                        // The assessment screen receives only the id and the title from this
                        // activity entry.
                        startActivity(Intent(this@LessonActivity, AssessmentActivity::class.java)
                            .putExtra("assessment_id", activity.intValue("id"))
                            .putExtra("assessment_title", activity.stringValue("title")))
                    }
                })
            }
        }

        val practice = root.objectValue("practice")
        // The practice button needs both the Estudiante role string and practice.enabled set to
        // true. A missing practice object or enabled field hides it.
        if (session.role == "Estudiante" && practice?.get("enabled")?.asBoolean == true) {
            binding.lessonContent.addView(MaterialButton(this).apply {
                text = "Test de entrenamiento"
                isAllCaps = false
                setOnClickListener { startActivity(Intent(this@LessonActivity, PracticeActivity::class.java).putExtra("lesson_id", lessonId)) }
            })
        }

        // Only the Estudiante role gets the completion button; other roles see the lesson without
        // it.
        if (session.role == "Estudiante") {
            binding.lessonContent.addView(MaterialButton(this).apply {
                text = "Marcar tema como completado"
                isAllCaps = false
                setOnClickListener { saveProgress(this) }
            })
        }
    }

    /**
     * The button is disabled before the request, so repeated taps cannot send the update twice. No
     * outcome re-enables it, including the queued one.
     */
    private fun saveProgress(button: MaterialButton) {
        button.isEnabled = false
        button.text = "Guardando…"
        Thread {
            try {
                // The payload always reports 100 percent; this screen never sends partial
                // progress.
                ApiClient.post("/api/v1/progress", JsonObject().apply {
                    addProperty("lesson_id", lessonId)
                    addProperty("percent", 100)
                }, session.token)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    button.text = "Tema completado ✓"
                    Toast.makeText(this, "Progreso actualizado.", Toast.LENGTH_SHORT).show()
                }
            } catch (error: ApiException) {
                // A 401 clears the session and queues nothing. Any other API error or exception
                // queues the same payload under a fresh UUID, and the button reads as completed in
                // both cases.
                if (error.statusCode == 401) {
                    session.clear()
                    runOnUiThread { openLogin() }
                } else {
                    // Queue the progress update so it is synced later.
                    cache.queueOperation(UUID.randomUUID().toString(), "progress", JsonObject().apply {
                        addProperty("lesson_id", lessonId)
                        addProperty("percent", 100)
                    }.toString())
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        button.text = "Tema completado ✓"
                        Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (error: Exception) {
                cache.queueOperation(UUID.randomUUID().toString(), "progress", JsonObject().apply {
                    addProperty("lesson_id", lessonId)
                    addProperty("percent", 100)
                }.toString())
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    button.text = "Tema completado ✓"
                    Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A blank path does nothing. When OfflineLibrary already holds a copy, that copy is opened;
     * otherwise the material is downloaded into its own directory and then opened.
     */
    private fun downloadMaterial(materialId: Int, path: String, title: String, declaredMime: String) {
        if (path.isBlank()) return
        Thread {
            val cached = OfflineLibrary.cachedMaterial(this, materialId)
            if (cached != null) {
                // A declared mime type wins. Otherwise the lowercased extension is looked up, so
                // notes.DOCX is looked up as docx, and an unknown extension falls back to
                // application/octet-stream.
                val mime = declaredMime.ifBlank { MimeTypeMap.getSingleton().getMimeTypeFromExtension(cached.extension.lowercase()) ?: "application/octet-stream" }
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    openFile(materialId, cached, mime, title)
                }
                // Returning here skips the network entirely, so a material stored earlier can
                // still be opened without a connection.
                return@Thread
            }

            try {
                val directory = OfflineLibrary.materialDirectory(this, materialId)
                val downloaded = ApiClient.downloadToFile(path, session.token, title, directory)
                // A file saved without an extension gets one from the server's mime type: apuntes
                // served as application/pdf becomes apuntes.pdf. A later opening of the stored
                // copy can then derive its mime type from that extension in the cached branch
                // above. If no extension is known or the rename fails, the bare file is used.
                val finalFile = if (!downloaded.file.name.contains('.')) {
                    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(downloaded.mimeType)
                    if (!extension.isNullOrBlank()) {
                        val renamed = File(directory, downloaded.file.name + "." + extension)
                        if (downloaded.file.renameTo(renamed)) renamed else downloaded.file
                    } else downloaded.file
                } else downloaded.file
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    openFile(materialId, finalFile, downloaded.mimeType, title)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) Toast.makeText(this, "Este material todavía no está guardado en el dispositivo.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun openFile(materialId: Int, file: File, mime: String, title: String) {
        // Either a pdf mime type or a .pdf extension routes to the PDF viewer, so a pdf served as
        // application/octet-stream still opens there.
        if (mime.equals("application/pdf", ignoreCase = true) || file.extension.equals("pdf", ignoreCase = true)) {
            startActivity(Intent(this, PdfViewerActivity::class.java)
                .putExtra("pdf_file_path", file.absolutePath)
                .putExtra("pdf_title", title))
        } else {
            // All other files go to the generic viewer, which receives the mime type and material
            // id along with the path.
            startActivity(Intent(this, MaterialViewerActivity::class.java)
                .putExtra("material_file", file.absolutePath)
                .putExtra("material_mime", mime)
                .putExtra("material_title", title)
                .putExtra("material_id", materialId))
        }
    }

    /**
     * The error card is appended, not swapped in. It stands alone only because the callers clear
     * the column first or only call this when nothing was drawn.
     */
    private fun showError(message: String) {
        binding.lessonContent.addView(cardContainer().also {
            it.second.addView(label(message, sp = 13f, color = Color.parseColor("#8A3B34")))
        }.first)
    }

    private fun openLogin() {
        // Clearing the task removes this activity and every screen beneath it, so back cannot
        // return to a screen that relied on the old session.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
