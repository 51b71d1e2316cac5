/*
 * Shows one assessment, either an exercise or an exam, by rendering any locally cached copy first
 * and then refreshing it from the server on a background thread. The last parsed response is kept
 * in current, which render, mergeSubmission and the queued payloads all read. Exercise answers go
 * straight to the API when a network is reported; otherwise, or when the call fails with status 0
 * or a non-API exception, the answer or a local copy of the picked file is queued in CacheStore
 * under a random UUID. Exams are only summarised here, and their button opens ExamTakeActivity. A
 * 401 while loading clears the session and restarts at login.
 */
package com.caltanix.aula

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityAssessmentBinding
import java.io.File
import java.util.UUID

class AssessmentActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAssessmentBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    /**
     * Stays 0 until onCreate reads the extra, and any value of 0 or below finishes the activity
     * before load runs.
     */
    private var assessmentId = 0
    /**
     * This field and fileNameView are set only when renderExercise builds the form and stay null
     * for exams, so submitExercise reads them with safe calls.
     */
    private var answerInput: EditText? = null
    private var fileNameView: TextView? = null
    /**
     * Holds the picked document until a successful online submit clears it; the queueing paths
     * copy it but leave it set.
     */
    private var selectedFile: Uri? = null
    /**
     * Last full response (cached or fresh), used for lesson_id in queued payloads and as the base
     * that mergeSubmission copies.
     */
    private var current: JsonObject? = null
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        selectedFile = uri
        // A cancelled pick delivers null, which clears both selectedFile and the label, including
        // a label that showed an earlier attachment.
        fileNameView?.text = if (uri == null) "" else "Archivo seleccionado"
        // Persistable read permission is requested inside runCatching, so a provider that refuses
        // it is ignored and the uri is still kept for this session.
        uri?.let { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssessmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this); cache = CacheStore(this)
        // openLogin also finishes this activity, so nothing else in onCreate runs without a
        // session.
        if (!session.hasSession()) { openLogin(); return }
        assessmentId = intent.getIntExtra("assessment_id", 0)
        if (assessmentId <= 0) { finish(); return }
        // The intent title shows at once; render later replaces it with the server title, or
        // "Actividad" when that is blank.
        binding.title.text = intent.getStringExtra("assessment_title") ?: "Actividad"
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        val key = "assessment_$assessmentId"
        val cached = cache.get(key)
        // Unparsable cached JSON is skipped silently; a usable copy is rendered and hides the
        // spinner before the network refresh starts.
        if (!cached.isNullOrBlank()) runCatching { JsonParser.parseString(cached).asJsonObject }.getOrNull()?.let { current = it; render(it); binding.progress.visibility = View.GONE }
        Thread {
            try {
                val response = ApiClient.get("/api/v1/assessment?id=$assessmentId", session.token)
                // The fresh response is cached before the liveness check, so it is kept even if
                // the activity closes meanwhile.
                cache.put(key, response.toString())
                runOnUiThread { if (!isFinishing && !isDestroyed) { current = response; render(response); binding.progress.visibility = View.GONE } }
            } catch (exception: ApiException) {
                // Other API errors show the message only when nothing was cached, so an already
                // rendered cached copy stays on screen.
                runOnUiThread { binding.progress.visibility = View.GONE; if (exception.statusCode == 401) { session.clear(); openLogin() } else if (cached.isNullOrBlank()) showState("Esta actividad todavía no está guardada en el dispositivo.") }
            } catch (_: Exception) {
                runOnUiThread { binding.progress.visibility = View.GONE; if (cached.isNullOrBlank()) showState("Esta actividad todavía no está guardada en el dispositivo.") }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Clearing first matters because render runs twice per load (cache, then network) and
        // would otherwise stack duplicate cards.
        binding.content.removeAllViews()
        val assessment = root.objectValue("assessment") ?: return
        binding.title.text = assessment.stringValue("title").ifBlank { "Actividad" }
        val (header, intro) = cardContainer()
        intro.apply {
            addView(label(assessment.stringValue("type").assessmentTypeLabel(), 10f, Color.parseColor("#1769D2"), true))
            addView(label(assessment.stringValue("title"), 20f, bold = true).apply { setPadding(0, dp(6), 0, 0) })
            assessment.stringValue("instructions").takeIf(String::isNotBlank)?.let { addView(label(it, 13f, Color.parseColor("#536B84")).apply { setPadding(0, dp(8), 0, 0) }) }
            assessment.stringValue("due_at").takeIf(String::isNotBlank)?.let { addView(label("Entrega · $it", 10f, Color.parseColor("#7C8B9D")).apply { setPadding(0, dp(8), 0, 0) }) }
        }
        binding.content.addView(header)
        // Only the exact type "exam" picks the exam layout; every other value, blank included,
        // renders as an exercise.
        if (assessment.stringValue("type") == "exam") renderExam(root, assessment) else renderExercise(root, assessment)
    }

    private fun renderExercise(root: JsonObject, assessment: JsonObject) {
        val submission = root.objectValue("submission")
        val (card, box) = cardContainer()
        box.apply {
            val input = EditText(this@AssessmentActivity).apply {
                hint = "Respuesta"; minLines = 6; maxLines = 12; setText(submission?.stringValue("answer_text") ?: ""); setBackgroundColor(Color.parseColor("#F7F9FC")); setPadding(dp(12), dp(10), dp(12), dp(10))
            }
            answerInput = input
            addView(input)
            addView(MaterialButton(this@AssessmentActivity).apply { text = "Adjuntar archivo"; isAllCaps = false; setOnClickListener { filePicker.launch(arrayOf("*/*")) } })
            // Shows the earlier attachment name; submitExercise treats a non-blank label as an
            // existing attachment when deciding if anything is being submitted.
            val fileLabel = label(submission?.stringValue("attachment_name") ?: "", 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(5), 0, 0) }
            fileNameView = fileLabel; addView(fileLabel)
            val status = submission?.stringValue("status") ?: ""
            if (status.isNotBlank()) addView(label(status.statusLabel(), 10f, Color.parseColor("#159447"), true).apply { setPadding(0, dp(8), 0, 0) })
            addView(MaterialButton(this@AssessmentActivity).apply {
                // A graded submission disables the button, and a "submitted" status only changes
                // its text.
                text = if (status == "submitted") "Actualizar entrega" else "Entregar"; isAllCaps = false; isEnabled = status != "graded"
                setOnClickListener { submitExercise(this) }
            })
        }
        binding.content.addView(card)
    }

    private fun submitExercise(button: MaterialButton) {
        val answer = answerInput?.text?.toString()?.trim().orEmpty()
        // At least one of a trimmed answer, a newly picked file or an already shown attachment
        // name is required; an answer of only spaces counts as blank.
        if (answer.isBlank() && selectedFile == null && fileNameView?.text.isNullOrBlank()) { Toast.makeText(this, "Añade una respuesta o un archivo", Toast.LENGTH_SHORT).show(); return }
        // Disabling before the thread starts stops a second tap from sending twice while the
        // request or copy is running.
        button.isEnabled = false; button.text = "Guardando…"
        // Offline, nothing is sent; the answer or file is queued under a fresh UUID for later
        // sync. The picked file may be large, so it is copied off the UI thread.
        if (!hasNetwork()) {
            Thread {
                try {
                    if (selectedFile != null) queueFileSubmission(answer, selectedFile!!)
                    else cache.queueOperation(UUID.randomUUID().toString(), "assessment", JsonObject().apply {
                        // lesson_id falls back to 0 when current or its assessment object is
                        // missing.
                        addProperty("lesson_id", current?.objectValue("assessment")?.intValue("lesson_id") ?: 0)
                        addProperty("assessment_id", assessmentId)
                        addProperty("answer_text", answer)
                    }.toString())
                    runOnUiThread { button.text = "Guardado"; Toast.makeText(this, "Entrega guardada. Se sincronizará automáticamente.", Toast.LENGTH_SHORT).show() }
                } catch (_: Exception) { showCopyError(button) }
            }.start()
            return
        }
        Thread {
            // The outer try reports a picked file that the handlers below could not copy for later.
            try {
                try {
                    // A picked file goes through the file upload helper; otherwise only the JSON
                    // answer is posted.
                    val response = if (selectedFile != null) ApiClient.submitAssessmentWithFile(this, assessmentId, answer, selectedFile!!, session.token)
                    else ApiClient.post("/api/v1/assessment/submit", JsonObject().apply { addProperty("assessment_id", assessmentId); addProperty("answer_text", answer) }, session.token)
                    // The merged copy is cached before load() runs, so the reload renders the new
                    // submission from cache before the server refresh returns.
                    cache.put("assessment_$assessmentId", mergeSubmission(response))
                    runOnUiThread { selectedFile = null; button.isEnabled = true; button.text = "Actualizar entrega"; load() }
                } catch (exception: ApiException) {
                    // Status 0 is handled exactly like being offline: the same payload is queued
                    // and the button stays disabled showing "Guardado".
                    if (exception.statusCode == 0) {
                        if (selectedFile != null) queueFileSubmission(answer, selectedFile!!)
                        else cache.queueOperation(UUID.randomUUID().toString(), "assessment", JsonObject().apply {
                            addProperty("lesson_id", current?.objectValue("assessment")?.intValue("lesson_id") ?: 0)
                            addProperty("assessment_id", assessmentId)
                            addProperty("answer_text", answer)
                        }.toString())
                        runOnUiThread { button.text = "Guardado"; Toast.makeText(this, "Entrega guardada. Se sincronizará automáticamente.", Toast.LENGTH_SHORT).show() }
                    } else runOnUiThread { button.isEnabled = true; button.text = "Entregar"; Toast.makeText(this, exception.message, Toast.LENGTH_LONG).show() }
                } catch (_: Exception) {
                    if (selectedFile != null) queueFileSubmission(answer, selectedFile!!) else cache.queueOperation(UUID.randomUUID().toString(), "assessment", JsonObject().apply {
                        addProperty("lesson_id", current?.objectValue("assessment")?.intValue("lesson_id") ?: 0)
                        addProperty("assessment_id", assessmentId)
                        addProperty("answer_text", answer)
                    }.toString())
                    runOnUiThread { button.text = "Guardado"; Toast.makeText(this, "Entrega guardada. Se sincronizará automáticamente.", Toast.LENGTH_SHORT).show() }
                }
            } catch (_: Exception) { showCopyError(button) }
        }.start()
    }

    /** A picked file that can't be copied for later sending is reported, and the button offered again. */
    private fun showCopyError(button: MaterialButton) = runOnUiThread {
        button.isEnabled = true; button.text = "Entregar"; Toast.makeText(this, "No se ha podido guardar el archivo en el dispositivo.", Toast.LENGTH_LONG).show()
    }

    /**
     * Copies the picked content into app-private storage so the queued operation no longer needs
     * the content URI; the operation id also prefixes the file name, tying file and queue entry
     * together.
     */
    private fun queueFileSubmission(answer: String, uri: Uri) {
        val operationId = UUID.randomUUID().toString()
        val directory = File(filesDir, "offline/pending-submissions").apply { mkdirs() }
        var name = "archivo"; val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) name = it.getString(0) ?: name }
        // Every character outside letters, digits, dot, underscore, space and hyphen becomes "_",
        // then it is cut to 120 characters; "Tarea 1/ñ.pdf" becomes "Tarea 1__.pdf".
        name = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(120).ifBlank { "archivo" }
        val local = File(directory, "$operationId-$name")
        // If openInputStream returns null the function returns without queueing anything; copy
        // failures throw to the caller, which reports them through showCopyError.
        contentResolver.openInputStream(uri)?.use { input -> local.outputStream().buffered().use { output -> input.copyTo(output, 65536) } }
            ?: return
        cache.queueOperation(operationId, "assessment_file", JsonObject().apply {
            addProperty("assessment_id", assessmentId); addProperty("answer_text", answer); addProperty("local_file_path", local.absolutePath); addProperty("file_name", name); addProperty("mime_type", mime)
        }.toString())
    }

    /**
     * Only the "submission" key is replaced in a deep copy of current (or an empty object); a
     * response without it leaves the copy equal to current.
     */
    private fun mergeSubmission(response: JsonObject): String {
        val merged = current?.deepCopy() ?: JsonObject()
        response.objectValue("submission")?.let { merged.add("submission", it) }
        current = merged
        return merged.toString()
    }

    private fun renderExam(root: JsonObject, assessment: JsonObject) {
        // Missing exam or settings objects become empty objects, so the labels below show whatever
        // intValue yields for absent keys instead of failing.
        val exam = root.objectValue("exam") ?: JsonObject(); val settings = exam.objectValue("settings") ?: JsonObject()
        val (rulesCard, rules) = cardContainer()
        rules.apply {
            addView(label("EXAMEN", 10f, Color.parseColor("#1769D2"), true))
            addView(label("${settings.intValue("time_limit_minutes")} min", 15f, bold = true).apply { setPadding(0, dp(7), 0, 0) })
            addView(label("${exam.intValue("remaining_attempts")} intentos disponibles", 12f).apply { setPadding(0, dp(5), 0, 0) })
        }
        binding.content.addView(rulesCard)
        val active = exam.objectValue("active_attempt")
        binding.content.addView(MaterialButton(this).apply {
            // Enabled only when available is true and there is an active attempt or remaining
            // attempts; with available true, no active attempt and 0 remaining it is disabled,
            // while an active attempt with 0 remaining can still be continued.
            text = if (active != null) "Continuar examen" else "Comenzar examen"; isAllCaps = false; isEnabled = exam["available"]?.asBoolean == true && (active != null || exam.intValue("remaining_attempts") > 0)
            setOnClickListener { startActivity(Intent(this@AssessmentActivity, ExamTakeActivity::class.java).putExtra("assessment_id", assessmentId).putExtra("assessment_title", assessment.stringValue("title"))) }
        })
        // The attempts heading and cards appear only when the array exists and is non-empty.
        exam.arrayValue("attempts")?.takeIf { it.size() > 0 }?.let { attempts ->
            binding.content.addView(label("INTENTOS", 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(16), 0, dp(8)) })
            attempts.forEach { element ->
                val attempt = element.asJsonObject
                val (card, box) = cardContainer()
                box.addView(label("Intento ${attempt.intValue("attempt_no")}", 14f, bold = true))
                // A score is formatted with two decimals in the device locale, so 7.5 shows as
                // "7.50" or "7,50"; without a score the status label is shown.
                val score = attempt.doubleValue("score")?.let { "%.2f".format(it) } ?: attempt.stringValue("status").statusLabel()
                box.addView(label(score, 11f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(5), 0, 0) })
                binding.content.addView(card)
            }
        }
    }

    /**
     * Replaces all content, including any rendered assessment, with a single message card.
     */
    private fun showState(message: String) { binding.content.removeAllViews(); val (card, box) = cardContainer(); box.addView(label(message, 14f, bold = true)); binding.content.addView(card) }
    /**
     * True only when there is an active network whose capabilities include INTERNET; no active
     * network or no capabilities gives false.
     */
    private fun hasNetwork(): Boolean { val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager; val network = manager.activeNetwork ?: return false; val capabilities = manager.getNetworkCapabilities(network) ?: return false; return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    /**
     * Clearing the task means Back cannot return to this or earlier screens after the session is
     * lost.
     */
    private fun openLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
}
