/*
 * Shows one exam attempt to a teacher for grading and lets them score answers and finalize the
 * correction. load renders any cached copy of the attempt at once, then refreshes it from the
 * server on a background thread. Grades and finalization go through post, which reloads the whole
 * screen after a success. When the call fails without an API error, post queues the request in the
 * cache for later sync. The attempt id from the intent is shared by load, gradeDialog and post.
 */
package com.caltanix.aula

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityTeacherExamAttemptBinding

class TeacherExamAttemptActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTeacherExamAttemptBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    private var attemptId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTeacherExamAttemptBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // Only a signed-in user whose stored role is exactly "Profesor" may stay, and the screen
        // closes before any request is made.
        if (!session.hasSession() || session.role != "Profesor") { finish(); return }
        attemptId = intent.getIntExtra("attempt_id", 0)
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        val cacheKey = "teacher_exam_attempt_$attemptId"
        val cached = cache.get(cacheKey)
        // Showing the cached JSON first keeps the screen usable offline, and a parse failure here
        // is ignored while the network result is awaited.
        if (!cached.isNullOrBlank()) {
            runCatching { JsonParser.parseString(cached).asJsonObject }.onSuccess { render(it); binding.progress.visibility = View.GONE }
        }
        Thread {
            try {
                val response = ApiClient.get("/api/v1/teacher/exam/attempt?id=$attemptId", session.token)
                cache.put(cacheKey, response.toString())
                runOnUiThread {
                    // The activity may have closed while the request ran, so rendering is skipped
                    // in that case.
                    if (!isFinishing && !isDestroyed) {
                        render(response)
                        binding.progress.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.progress.visibility = View.GONE
                    // An error replaces the content only when no cached copy was shown, so a stale
                    // copy otherwise stays visible.
                    if (cached.isNullOrBlank()) showState((e as? ApiException)?.message ?: "Esta corrección todavía no está guardada en el dispositivo.")
                }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Clearing first means rendering the cache and then the network result leaves no duplicate
        // cards, and without an attempt object the content stays empty.
        binding.content.removeAllViews()
        val attempt = root.objectValue("attempt") ?: return
        val settings = root.objectValue("settings") ?: JsonObject()
        binding.title.text = attempt.stringValue("student_name")
        val (headerCard, header) = cardContainer()
        header.addView(label(attempt.stringValue("assessment_title"), 17f, bold = true))
        header.addView(label("Intento ${attempt.intValue("attempt_no")} · ${statusLabel(attempt.stringValue("status"))}", 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(6), 0, 0) })
        binding.content.addView(headerCard)
        // In manual correction mode every question gets a Corregir button, and otherwise only
        // essay questions do.
        val manual = settings.stringValue("correction_mode") == "manual"
        root.arrayValue("questions")?.forEachIndexed { index, element ->
            val question = element.asJsonObject
            val (card, body) = cardContainer()
            body.addView(label("Pregunta ${index + 1}", 10f, Color.parseColor("#1769D2"), true))
            body.addView(label(question.stringValue("question_text"), 14f, bold = true).apply { setPadding(0, dp(6), 0, 0) })
            // Multiple-choice answers show the raw answer_json string, other questions show
            // answer_text, and a blank answer shows a dash.
            val answer = if (question.stringValue("question_type") == "multiple_choice") question.stringValue("answer_json") else question.stringValue("answer_text")
            body.addView(label(answer.ifBlank { "—" }, 12f, Color.parseColor("#314A66")).apply { setPadding(0, dp(8), 0, 0) })
            val max = question.doubleValue("points") ?: 0.0
            // A manual score overrides the automatic one, and with neither no score line is shown;
            // for example, manual_score 1.5 with points 2 shows "1.50 / 2.00".
            val score = question.doubleValue("manual_score") ?: question.doubleValue("auto_score")
            if (score != null) body.addView(label("%.2f / %.2f".format(score, max), 10f, Color.parseColor("#159447"), true).apply { setPadding(0, dp(6), 0, 0) })
            if (manual || question.stringValue("question_type") == "essay") body.addView(actionButton("Corregir") { gradeDialog(question, max) })
            binding.content.addView(card)
        }
        // The button stays until the status is graded, and because post reloads afterwards it
        // disappears once the server reports that status.
        if (attempt.stringValue("status") != "graded") binding.content.addView(MaterialButton(this).apply {
            text="Finalizar corrección"; isAllCaps=false; setOnClickListener { post("/api/v1/teacher/exam/finalize", JsonObject().apply { addProperty("attempt_id", attemptId) }) }
        })
    }

    private fun gradeDialog(question: JsonObject, max: Double) {
        // Only an existing manual score is prefilled, never the automatic one.
        val score = EditText(this).apply { hint="Puntuación"; inputType=InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(question.doubleValue("manual_score")?.toString() ?: "") }
        val feedback = EditText(this).apply { hint="Comentarios"; minLines=3; setText(question.stringValue("answer_feedback")) }
        val layout = LinearLayout(this).apply { orientation=LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(score); addView(feedback) }
        AlertDialog.Builder(this).setTitle("Corregir").setView(layout).setNegativeButton("Cancelar", null).setPositiveButton("Guardar") { _, _ ->
            val value = score.text.toString().toDoubleOrNull()
            // Scores from 0 to max inclusive are sent; with max 2.0, an entry of 2 is saved, while
            // 2.5 or non-numeric text is rejected locally.
            if (value == null || value < 0 || value > max) Toast.makeText(this, "Puntuación no válida", Toast.LENGTH_SHORT).show()
            else post("/api/v1/teacher/exam/grade-answer", JsonObject().apply { addProperty("attempt_id", attemptId); addProperty("answer_id", question.intValue("answer_id")); addProperty("score", value); addProperty("feedback", feedback.text.toString()) })
        }.show()
    }

    private fun post(path: String, body: JsonObject) {
        Thread {
            try {
                ApiClient.post(path, body, session.token)
                runOnUiThread { load() }
            } catch (e: ApiException) {
                // A status code of 0 is treated like a non-API exception: the body is queued and
                // reported as saved. Any other ApiException only shows its message.
                if (e.statusCode == 0) { cache.queueRequest(path, body); runOnUiThread { Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show() } }
                else runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            } catch (_: Exception) { cache.queueRequest(path, body); runOnUiThread { Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show() } }
        }.start()
    }

    private fun actionButton(text: String, action: () -> Unit) = MaterialButton(this).apply { this.text=text; isAllCaps=false; setOnClickListener { action() }; layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(6), 0, 0) } }
    /**
     * Replaces all content with a single card holding the message.
     */
    private fun showState(message: String) { binding.content.removeAllViews(); val (card, body) = cardContainer(); body.addView(label(message, 14f, bold = true)); binding.content.addView(card) }
}
