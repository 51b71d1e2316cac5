/*
 * Shows one assessment to a user whose session role is "Profesor". It first renders any cached
 * JSON, then refreshes from the server on a background thread. render rebuilds the whole content
 * area from that JSON and branches into an exam view (questions, attempts, publish) or a
 * submissions view with per-student grading. Grading, adding questions and publishing all go
 * through post, which reloads on success and queues the request in the cache when no server answer
 * arrives. load runs from onCreate and again from every onResume, so the screen refreshes whenever
 * it comes back to the foreground, including returning from an attempt screen.
 */
package com.caltanix.aula

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityTeacherAssessmentBinding

class TeacherAssessmentActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTeacherAssessmentBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore

    private var assessmentId = 0
    private var data: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTeacherAssessmentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        session = SessionStore(this)
        cache = CacheStore(this)
        // Leaves before reading the intent or loading, so a missing session or another role never
        // triggers a request; without the return, onCreate would keep going after finish().
        if (!session.hasSession() || session.role != "Profesor") {
            finish()
            return
        }

        // 0 is the fallback when no id was passed; onResume only reloads for positive ids.
        assessmentId = intent.getIntExtra("assessment_id", 0)
        binding.title.text = intent.getStringExtra("assessment_title") ?: "Evaluación"
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    override fun onResume() {
        super.onResume()
        // session is assigned before the role check, and a rejected user leaves assessmentId at 0,
        // so this skips reloading for an activity that is already finishing.
        if (assessmentId > 0 && ::session.isInitialized) load()
    }

    private fun load() {
        // One cache slot per assessment, e.g. id 42 uses "assessment_42", the same key the network
        // result is written to below.
        val key = "assessment_$assessmentId"
        val cached = cache.get(key)
        if (!cached.isNullOrBlank()) {
            // Corrupt cached text parses to null and is ignored, leaving the progress indicator up
            // until the network answer arrives.
            val cachedRoot = runCatching { JsonParser.parseString(cached).asJsonObject }.getOrNull()
            if (cachedRoot != null) {
                data = cachedRoot
                render(cachedRoot)
                binding.progress.visibility = View.GONE
            }
        }
        // The fetch runs even after a cache hit, so the cached view is shown first and then
        // replaced by fresh data.
        Thread {
            try {
                val root = ApiClient.get("/api/v1/assessment?id=$assessmentId", session.token)
                // The cache is written before rendering, so the next offline open shows this
                // response.
                cache.put(key, root.toString())
                runOnUiThread {
                    // The request can finish after the user has left; touching views of a
                    // finishing or destroyed activity is skipped.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    data = root
                    render(root)
                    binding.progress.visibility = View.GONE
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // An ApiException carries its own message; any other failure, such as a
                    // network error, gets the "not saved on this device" text instead.
                    val message = (e as? ApiException)?.message
                        ?: "Esta evaluación todavía no está guardada en el dispositivo."
                    binding.progress.visibility = View.GONE
                    // When cached text was present, the error is not shown, so the cached view
                    // stays on screen.
                    if (cached.isNullOrBlank()) showState(message)
                }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Clearing first keeps a re-render after load or post from stacking duplicate cards.
        binding.content.removeAllViews()
        // Without an "assessment" object nothing is drawn and the content stays empty.
        val assessment = objectValue(root, "assessment") ?: return
        binding.title.text = stringValue(assessment, "title")

        val (headCard, head) = cardContainer(this)
        head.addView(label("${assessmentTypeLabel(stringValue(assessment, "type"))} · ${statusLabel(stringValue(assessment, "status"))}", 10f, Color.parseColor("#1769D2"), true))
        head.addView(label(stringValue(assessment, "title"), 18f, bold = true).apply { setPadding(0, dp(6), 0, 0) })
        stringValue(assessment, "instructions").takeIf { it.isNotBlank() }?.let {
            head.addView(label(it, 12f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(7), 0, 0) })
        }
        binding.content.addView(headCard)

        // Any type other than "exam" is treated as a submission-based assessment.
        if (stringValue(assessment, "type") == "exam") renderExam(root, assessment) else renderSubmissions(root, assessment)
    }

    private fun renderSubmissions(root: JsonObject, assessment: JsonObject) {
        val submissions = arrayValue(root, "submissions")
        // A missing array and an empty one are handled the same way.
        if (submissions == null || submissions.size() == 0) {
            showSectionState("Sin entregas")
            return
        }
        binding.content.addView(label("ENTREGAS", 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(10), 0, dp(8)) })
        for (e in submissions) {
            val sub = e.asJsonObject
            val (card, box) = cardContainer(this)
            box.addView(label(stringValue(sub, "student_name"), 14f, bold = true))
            box.addView(label(stringValue(sub, "phone"), 10f, Color.parseColor("#6F8091")))
            stringValue(sub, "answer_text").takeIf { it.isNotBlank() }?.let {
                box.addView(label(it, 12f).apply { setPadding(0, dp(7), 0, 0) })
            }
            val status = stringValue(sub, "status")
            val score = doubleValue(sub, "score")
            // A graded submission shows score over maximum, e.g. score 7.5 with no max_score gives
            // "7.50 / 10.00"; an ungraded one shows its status label instead.
            val grade = if (score == null) statusLabel(status) else "%.2f / %.2f".format(score, doubleValue(assessment, "max_score") ?: 10.0)
            box.addView(label(grade, 10f, Color.parseColor("#159447"), true).apply { setPadding(0, dp(7), 0, 0) })
            // The same maximum, with the same default of 10.0, is handed to the dialog as the
            // upper bound for validation.
            box.addView(actionButton("Corregir") { gradeDialog(sub, doubleValue(assessment, "max_score") ?: 10.0) })
            binding.content.addView(card)
        }
    }

    private fun renderExam(root: JsonObject, assessment: JsonObject) {
        // A missing exam object becomes empty, so only the action card is drawn.
        val exam = objectValue(root, "exam") ?: JsonObject()
        val actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        actions.addView(actionButton("Nueva pregunta") { questionDialog() })
        // Publish appears only while the status is not "published"; after a successful post, load
        // re-renders and the button goes away once the server reports the new status.
        if (stringValue(assessment, "status") != "published") {
            actions.addView(actionButton("Publicar") { post("/api/v1/teacher/exam/publish", JsonObject().apply { addProperty("assessment_id", assessmentId) }) })
        }
        val (card, box) = cardContainer(this)
        box.addView(actions)
        binding.content.addView(card)

        arrayValue(exam, "questions")?.let { questions ->
            if (questions.size() > 0) {
                binding.content.addView(label("PREGUNTAS", 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(10), 0, dp(8)) })
                // Questions are numbered by their position in the array, starting at 1.
                questions.forEachIndexed { index, e ->
                    val q = e.asJsonObject
                    val (qCard, qBox) = cardContainer(this)
                    qBox.addView(label("Pregunta ${index + 1}", 10f, Color.parseColor("#1769D2"), true))
                    qBox.addView(label(stringValue(q, "question_text"), 14f, bold = true).apply { setPadding(0, dp(6), 0, 0) })
                    qBox.addView(label(questionTypeLabel(stringValue(q, "question_type")), 9f, Color.parseColor("#6F8091")))
                    binding.content.addView(qCard)
                }
            }
        }
        arrayValue(exam, "attempts")?.let { attempts ->
            if (attempts.size() > 0) {
                binding.content.addView(label("INTENTOS", 10f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(10), 0, dp(8)) })
                for (e in attempts) {
                    val attempt = e.asJsonObject
                    val (card, box) = cardContainer(this)
                    box.addView(label(stringValue(attempt, "student_name"), 14f, bold = true))
                    box.addView(label("Intento ${intValue(attempt, "attempt_no")} · ${statusLabel(stringValue(attempt, "status"))}", 10f, Color.parseColor("#6F8091")))
                    // The score line appears only when the attempt has a score.
                    doubleValue(attempt, "score")?.let { box.addView(label("%.2f".format(it), 12f, Color.parseColor("#159447"), true)) }
                    // Opens the attempt by its id; coming back triggers onResume, which reloads
                    // this list.
                    box.addView(actionButton("Abrir") { startActivity(Intent(this, TeacherExamAttemptActivity::class.java).putExtra("attempt_id", intValue(attempt, "id"))) })
                    binding.content.addView(card)
                }
            }
        }
    }

    private fun gradeDialog(sub: JsonObject, maxScore: Double) {
        // The current score, if any, is prefilled so the teacher can edit it; blank or non-numeric
        // input parses to null.
        val score = EditText(this).apply { hint = "Puntuación"; inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(doubleValue(sub, "score")?.toString() ?: "") }
        val feedback = EditText(this).apply { hint = "Comentarios"; minLines = 3; setText(stringValue(sub, "feedback")) }
        AlertDialog.Builder(this).setTitle(stringValue(sub, "student_name")).setView(dialogBox(score, feedback))
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar") { _, _ ->
                val value = score.text.toString().toDoubleOrNull()
                // The accepted range is 0 to maxScore inclusive, e.g. with max 10, "10" passes and
                // "10.5" is rejected. The dialog closes either way, so a rejected value has to be
                // typed again.
                if (value == null || value < 0 || value > maxScore) {
                    Toast.makeText(this, "Puntuación no válida", Toast.LENGTH_SHORT).show()
                } else {
                    post("/api/v1/teacher/grade", JsonObject().apply {
                        addProperty("submission_id", intValue(sub, "id"))
                        addProperty("score", value)
                        addProperty("feedback", feedback.text.toString())
                    })
                }
            }.show()
    }

    private fun questionDialog() {
        val type = Spinner(this).apply {
            // Spinner positions must stay in the same order as the type codes list in the save
            // handler, which picks the code by index.
            adapter = ArrayAdapter(this@TeacherAssessmentActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Opción única", "Opción múltiple", "Verdadero / Falso", "Respuesta corta", "Desarrollo"))
        }
        val question = EditText(this).apply { hint = "Pregunta"; minLines = 2 }
        val points = EditText(this).apply { hint = "Puntos"; inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL; setText("1") }
        val opt1 = EditText(this).apply { hint = "Opción 1" }
        val opt2 = EditText(this).apply { hint = "Opción 2" }
        val opt3 = EditText(this).apply { hint = "Opción 3" }
        val opt4 = EditText(this).apply { hint = "Opción 4" }
        val correctSingle = Spinner(this).apply { adapter = ArrayAdapter(this@TeacherAssessmentActivity, android.R.layout.simple_spinner_dropdown_item, listOf("1", "2", "3", "4")) }
        val correct1 = CheckBox(this).apply { text = "Correcta 1" }
        val correct2 = CheckBox(this).apply { text = "Correcta 2" }
        val correct3 = CheckBox(this).apply { text = "Correcta 3" }
        val correct4 = CheckBox(this).apply { text = "Correcta 4" }
        val trueFalse = Spinner(this).apply { adapter = ArrayAdapter(this@TeacherAssessmentActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Verdadero", "Falso")) }
        val shortAnswer = EditText(this).apply { hint = "Respuesta correcta" }
        AlertDialog.Builder(this).setTitle("Nueva pregunta")
            .setView(dialogBox(type, question, points, opt1, opt2, opt3, opt4, correctSingle, correct1, correct2, correct3, correct4, trueFalse, shortAnswer))
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar") { _, _ ->
                val selected = type.selectedItemPosition
                val body = JsonObject().apply {
                    addProperty("assessment_id", assessmentId)
                    addProperty("question_text", question.text.toString())
                    // An empty or unparseable points value falls back to 1.0.
                    addProperty("points", points.text.toString().toDoubleOrNull() ?: 1.0)
                    addProperty("question_type", listOf("single_choice", "multiple_choice", "true_false", "short_answer", "essay")[selected])
                }
                // Position 4 (essay) sends neither a correct answer nor options.
                when (selected) {
                    // Spinner position 0 is "Verdadero", so it maps to "true" and anything else
                    // maps to "false".
                    2 -> body.addProperty("correct_answer", if (trueFalse.selectedItemPosition == 0) "true" else "false")
                    3 -> body.addProperty("correct_answer", shortAnswer.text.toString())
                    0, 1 -> {
                        val options = JsonArray()
                        // Blank slots are skipped, but i stays the slot index, so correctness
                        // follows the slot. For example, with slot 2 blank and "3" picked as
                        // correct, the third slot's text is sent as the correct option.
                        listOf(opt1, opt2, opt3, opt4).forEachIndexed { i, input ->
                            if (input.text.toString().isNotBlank()) options.add(JsonObject().apply {
                                addProperty("text", input.text.toString())
                                // For single choice only the slot matching the spinner is correct;
                                // if that slot is blank, no sent option is marked correct.
                                // Multiple choice reads each slot's checkbox.
                                addProperty("is_correct", if (selected == 0) i == correctSingle.selectedItemPosition else listOf(correct1, correct2, correct3, correct4)[i].isChecked)
                            })
                        }
                        body.add("options", options)
                    }
                }
                post("/api/v1/teacher/exam/question", body)
            }.show()
    }

    private fun post(path: String, body: JsonObject) {
        Thread {
            try {
                // Runs off the main thread; success reloads the whole screen so new grades,
                // questions or status show up.
                ApiClient.post(path, body, session.token)
                runOnUiThread { load() }
            } catch (e: ApiException) {
                // Status 0 means no server response: queue the request for a later sync
                if (e.statusCode == 0) {
                    cache.queueRequest(path, body)
                    runOnUiThread { Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show() }
                } else runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                // Any failure other than ApiException is queued for sync just like status 0, so
                // the user sees the same "saved" message.
                cache.queueRequest(path, body)
                runOnUiThread { Toast.makeText(this, "Guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

    /**
     * Stacks the given views vertically at full width with 4dp vertical margins, for use as a
     * dialog body.
     */
    private fun dialogBox(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        views.forEach { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(4), 0, dp(4)) }) }
    }

    /**
     * Builds a full-width button with 5dp top margin whose click runs the given lambda.
     */
    private fun actionButton(text: String, action: () -> Unit) = MaterialButton(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(5), 0, 0) }
    }

    /**
     * Appends a message card below whatever is already shown, e.g. under the header card when
     * there are no submissions.
     */
    private fun showSectionState(message: String) {
        val (card, box) = cardContainer(this)
        box.addView(label(message, 13f))
        binding.content.addView(card)
    }

    /**
     * Replaces all content with a single message; load uses it when the fetch fails and nothing
     * was cached.
     */
    private fun showState(message: String) {
        binding.content.removeAllViews()
        showSectionState(message)
    }
}
