/*
 * Runs a timed exam attempt on screen. Online, it starts or resumes the attempt through the exam
 * API. Without network, it rebuilds the attempt from the cached active attempt or from the cached
 * exam package. render turns the JSON payload into one card per question, records each answer
 * widget in answerViews and questionTypes, and starts a countdown from remaining_seconds.
 * Submitting, by button or when the timer ends, reads those widgets back through buildAnswers and
 * then either posts them or queues them in the cache for later sending. The exam_active entry is
 * written on start and removed once the attempt is submitted or queued.
 */
package com.caltanix.aula

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityExamTakeBinding
import java.util.UUID

/*
 * Interfaz nativa para presentar exámenes dentro de Aula.
 */
class ExamTakeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityExamTakeBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    private var assessmentId = 0
    /**
     * Stays 0 for an attempt built from the cached package. submitExam then always queues instead
     * of posting.
     */
    private var attemptId = 0
    /**
     * Wall-clock start of the attempt on this device. It is used to shrink the remaining time on
     * offline restore, and it is sent as started_at_ms in queued submissions.
     */
    private var startedAtMs: Long = 0
    private var timer: CountDownTimer? = null
    /**
     * Keyed by question id. Insertion order follows the rendered questions, so buildAnswers walks
     * them in display order.
     */
    private val answerViews = LinkedHashMap<Int, View>()
    /**
     * Must be filled alongside answerViews: buildAnswers casts each view according to this type.
     */
    private val questionTypes = LinkedHashMap<Int, String>()
    private var offlineMode = false
    /**
     * Blocks a second submission from the button or the timer. It is volatile because the submit
     * thread writes it back to false.
     */
    @Volatile private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExamTakeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // Without a session it leaves for login and returns before any intent extras are read.
        if (!session.hasSession()) { openLogin(); return }
        assessmentId = intent.getIntExtra("assessment_id", 0)
        binding.title.text = intent.getStringExtra("assessment_title") ?: "Examen"
        binding.backButton.setOnClickListener { finish() }
        startOrRestoreAttempt()
    }

    private fun startOrRestoreAttempt() {
        binding.progress.visibility = View.VISIBLE
        if (!hasNetwork()) {
            restoreOfflineAttempt()
            return
        }
        Thread {
            try {
                val result = ApiClient.post("/api/v1/exam/start", JsonObject().apply { addProperty("assessment_id", assessmentId) }, session.token)
                // Records the local start time inside the cached payload, so a later offline
                // restore can subtract the time already spent.
                result.addProperty("_local_started_ms", System.currentTimeMillis())
                cache.put("exam_active_$assessmentId", result.toString())
                runOnUiThread {
                    // The request may finish after the user has left the screen, so nothing is
                    // rendered then.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    offlineMode = false
                    startedAtMs = result.get("_local_started_ms")?.asLong ?: System.currentTimeMillis()
                    binding.progress.visibility = View.GONE
                    render(result)
                }
            } catch (error: ApiException) {
                // A status code of 0 is handled like a network failure and falls back to the
                // cached attempt. A 401 clears the session and opens login. Any other code shows
                // the error message in place of the exam.
                if (error.statusCode == 0) runOnUiThread { restoreOfflineAttempt() } else runOnUiThread { binding.progress.visibility = View.GONE; if (error.statusCode == 401) { session.clear(); openLogin() } else showState(error.message ?: "") }
            } catch (error: Exception) {
                // Any non-API failure, such as a parse error, also falls back to the cached
                // attempt.
                runOnUiThread { restoreOfflineAttempt() }
            }
        }.start()
    }

    private fun restoreOfflineAttempt() {
        binding.progress.visibility = View.GONE
        val stored = cache.get("exam_active_$assessmentId")
        val active = stored?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        // A missing or empty questions array counts as size 0, so such an entry is skipped in
        // favour of the exam package.
        if (active != null && arrayValue(active, "questions")?.size() ?: 0 > 0) {
            offlineMode = true
            startedAtMs = active.get("_local_started_ms")?.asLong ?: System.currentTimeMillis()
            // Example: a cached remaining_seconds of 600 with 120 s elapsed gives 480. With 700 s
            // elapsed it is clamped to 1, so the timer ends almost at once and auto-submits. The
            // adjusted value is not written back to the cache, so each restore subtracts from the
            // original base.
            val base = intValue(active, "remaining_seconds").coerceAtLeast(1)
            val elapsed = ((System.currentTimeMillis() - startedAtMs) / 1000L).toInt().coerceAtLeast(0)
            active.addProperty("remaining_seconds", (base - elapsed).coerceAtLeast(1))
            render(active)
            return
        }

        val storedPackage = cache.get("exam_package_$assessmentId")
        val packageJson = storedPackage?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        // The package is used only if it is marked available and still has attempts left.
        // Otherwise the not-ready message is shown.
        if (packageJson != null && packageJson.get("available")?.asBoolean == true && intValue(packageJson, "remaining_attempts") > 0) {
            val questions = arrayValue(packageJson, "questions") ?: JsonArray()
            if (questions.size() != 0) {
                offlineMode = true
                startedAtMs = System.currentTimeMillis()
                // A local attempt with id 0. render copies that id into attemptId, which later
                // forces queuing on submit.
                val attempt = JsonObject().apply {
                    addProperty("id", 0)
                    addProperty("assessment_id", assessmentId)
                    addProperty("status", "in_progress")
                }
                val fallback = JsonObject().apply {
                    add("attempt", attempt)
                    // Copies the questions, so later changes to the fallback object cannot alter
                    // the parsed package.
                    add("questions", questions.deepCopy())
                    // Uses time_limit_minutes from settings, or 60 minutes when settings are
                    // missing. Example: 45 minutes gives 2700 s. A limit of 0 or less is raised to
                    // 60 s.
                    val limit = objectValue(packageJson, "settings")?.let { intValue(it, "time_limit_minutes") } ?: 60
                    addProperty("remaining_seconds", (limit * 60).coerceAtLeast(60))
                    addProperty("_local_started_ms", startedAtMs)
                }
                // Caches the fallback as the active attempt, so reopening the screen resumes it
                // with the same start time instead of starting a fresh one.
                cache.put("exam_active_$assessmentId", fallback.toString())
                render(fallback)
                return
            }
            showState("Este examen todavía no está preparado en este dispositivo.")
        } else showState("Este examen todavía no está preparado en este dispositivo.")
    }

    /**
     * Rebuilds the whole question list and clears both maps first, so views from an earlier
     * payload cannot leak into buildAnswers.
     */
    private fun render(payload: JsonObject) {
        binding.content.removeAllViews()
        answerViews.clear()
        questionTypes.clear()
        val attempt = objectValue(payload, "attempt") ?: JsonObject()
        attemptId = intValue(attempt, "id")
        val questions = arrayValue(payload, "questions") ?: JsonArray()
        questions.forEachIndexed { index, value ->
            val question = value.asJsonObject
            val id = intValue(question, "id")
            val type = stringValue(question, "type")
            questionTypes[id] = type
            val (card, content) = cardContainer(this)
            content.addView(label("Pregunta ${index + 1}", 10f, Color.parseColor("#1769D2"), true))
            content.addView(label(stringValue(question, "text"), 15f, bold = true).also { it.setPadding(0, dp(7), 0, dp(8)) })
            when (type) {
                "single_choice" -> {
                    val group = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
                    val answerText = stringValue(question, "answer_text")
                    arrayValue(question, "options")?.forEach { option ->
                        val o = option.asJsonObject
                        // The tag holds the option id. buildAnswers sends it back as a string, and
                        // a saved answer_text is matched against that same string.
                        val radio = RadioButton(this).apply { this.id = View.generateViewId(); text = stringValue(o, "text"); tag = intValue(o, "id"); textSize = 13f }
                        group.addView(radio)
                        if (answerText == intValue(o, "id").toString()) group.check(radio.id)
                    }
                    answerViews[id] = group
                    content.addView(group)
                }
                "multiple_choice" -> {
                    val stack = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                    // answer_json is expected to be a JSON array of option id strings. Any parse
                    // failure just leaves every box unchecked.
                    val selected = try { JsonParser.parseString(stringValue(question, "answer_json")).asJsonArray.map { it.asString }.toSet() } catch (_: Throwable) { emptySet<String>() }
                    arrayValue(question, "options")?.forEach { option ->
                        val o = option.asJsonObject
                        val check = CheckBox(this).apply { text = stringValue(o, "text"); tag = intValue(o, "id"); textSize = 13f; isChecked = selected.contains(intValue(o, "id").toString()) }
                        stack.addView(check)
                    }
                    answerViews[id] = stack
                    content.addView(stack)
                }
                "true_false" -> {
                    val group = RadioGroup(this).apply { orientation = RadioGroup.VERTICAL }
                    val answerText = stringValue(question, "answer_text")
                    listOf("true" to "Verdadero", "false" to "Falso").forEach { (value, label) ->
                        val radio = RadioButton(this).apply { this.id = View.generateViewId(); tag = value; text = label }
                        group.addView(radio)
                        if (answerText == value) group.check(radio.id)
                    }
                    answerViews[id] = group
                    content.addView(group)
                }
                "essay" -> {
                    val edit = EditText(this).apply { minLines = 6; maxLines = 12; hint = "Respuesta"; setText(stringValue(question, "answer_text")); setBackgroundColor(Color.parseColor("#F5F8FC")); setPadding(dp(10), dp(9), dp(10), dp(9)) }
                    answerViews[id] = edit
                    content.addView(edit)
                }
                else -> {
                    val edit = EditText(this).apply { setSingleLine(true); hint = "Respuesta"; setText(stringValue(question, "answer_text")); setBackgroundColor(Color.parseColor("#F5F8FC")); setPadding(dp(10), dp(9), dp(10), dp(9)) }
                    answerViews[id] = edit
                    content.addView(edit)
                }
            }
            binding.content.addView(card)
        }
        binding.content.addView(MaterialButton(this).apply { text = "Finalizar examen"; isAllCaps = false; setOnClickListener { submitExam(false) } })
        // Restarts the countdown on every render. startTimer cancels the previous timer first.
        startTimer(intValue(payload, "remaining_seconds"))
    }

    private fun startTimer(seconds: Int) {
        timer?.cancel()
        // Durations below one second are raised to one second, so a zero or missing
        // remaining_seconds ends the exam almost immediately.
        timer = object : CountDownTimer(seconds.coerceAtLeast(1) * 1000L, 1000L) {
            // Shows minutes and seconds. Example: 125 s becomes 02:05, and 3725 s becomes 62:05,
            // since hours are not split out.
            override fun onTick(millis: Long) { val total = (millis / 1000L).toInt(); binding.timer.text = "%02d:%02d".format(total / 60, total % 60) }
            override fun onFinish() { binding.timer.text = "00:00"; submitExam(true) }
        }.start()
    }

    /**
     * Returns single-value answers and multiple-choice arrays as separate objects. Both are keyed
     * by the question id as a string.
     */
    private fun buildAnswers(): Pair<JsonObject, JsonObject> {
        val answers = JsonObject(); val multi = JsonObject()
        answerViews.forEach { (id, view) ->
            when (questionTypes[id]) {
                "single_choice", "true_false" -> {
                    val group = view as RadioGroup
                    // When nothing is checked, the lookup yields no button and an empty string is
                    // sent for that question.
                    val checked = group.findViewById<RadioButton>(group.checkedRadioButtonId)
                    answers.addProperty(id.toString(), checked?.tag?.toString() ?: "")
                }
                "multiple_choice" -> {
                    val holder = view as LinearLayout
                    val values = JsonArray()
                    for (index in 0 until holder.childCount) {
                        val box = holder.getChildAt(index) as? CheckBox
                        if (box?.isChecked == true) values.add(box.tag.toString())
                    }
                    // An unanswered multiple-choice question is still sent, as an empty array.
                    multi.add(id.toString(), values)
                }
                else -> answers.addProperty(id.toString(), (view as EditText).text?.toString() ?: "")
            }
        }
        return answers to multi
    }

    private fun submitExam(auto: Boolean) {
        if (submitting) return
        // Set before the answers are read, so a timer finish arriving during submission returns at
        // the check above.
        submitting = true
        val (answers, multi) = buildAnswers()
        val localPayload = JsonObject().apply {
            addProperty("assessment_id", assessmentId)
            addProperty("attempt_id", attemptId)
            add("answers", answers)
            add("multi", multi)
            addProperty("started_at_ms", startedAtMs)
        }

        // Queues locally when offline, when the network is gone now, or when there is no server
        // attempt id (attemptId of 0 or less).
        if (offlineMode || !hasNetwork() || attemptId <= 0) {
            queueExam(localPayload)
            showQueuedExam()
            return
        }

        Thread {
            try {
                val result = ApiClient.post("/api/v1/exam/submit", JsonObject().apply { addProperty("attempt_id", attemptId); add("answers", answers); add("multi", multi) }, session.token)
                runOnUiThread {
                    // Stops the countdown and drops the cached active attempt, so reopening the
                    // exam does not resume a finished attempt.
                    timer?.cancel(); cache.remove("exam_active_$assessmentId")
                    val completed = objectValue(result, "attempt")
                    val score = completed?.let { doubleValue(it, "score") }
                    val status = completed?.let { stringValue(it, "status") } ?: ""
                    binding.content.removeAllViews()
                    val (card, content) = cardContainer(this)
                    content.addView(label("Examen finalizado", 18f, bold = true))
                    // Shows the score with two decimals. When there is no score, the readable
                    // status label is shown if a status was returned.
                    if (score != null) content.addView(label("%.2f".format(score), 15f, Color.parseColor("#159447"), true).also { it.setPadding(0, dp(8), 0, 0) })
                    else if (status.isNotBlank()) content.addView(label(statusLabel(status), 12f).also { it.setPadding(0, dp(8), 0, 0) })
                    binding.content.addView(card)
                    binding.content.addView(MaterialButton(this).apply { text = "Volver"; isAllCaps = false; setOnClickListener { finish() } })
                }
            } catch (error: ApiException) {
                // Same rule as at start: code 0 and non-API exceptions are treated as connectivity
                // problems and the answers are queued.
                if (error.statusCode == 0) {
                    queueExam(localPayload)
                    runOnUiThread { showQueuedExam() }
                } else {
                    // Other API errors re-enable submission, so the user can press the finish
                    // button again after the toast.
                    submitting = false
                    runOnUiThread { Toast.makeText(this@ExamTakeActivity, error.message, Toast.LENGTH_LONG).show() }
                }
            } catch (error: Exception) {
                queueExam(localPayload)
                runOnUiThread { showQueuedExam() }
            }
        }.start()
    }

    private fun queueExam(payload: JsonObject) {
        // Each queued exam gets a fresh random id, so repeated submissions are separate queue
        // entries.
        cache.queueOperation(UUID.randomUUID().toString(), "exam", payload.toString())
        // Drops the active attempt, so the queued answers are not restored and resubmitted as a
        // new attempt.
        cache.remove("exam_active_$assessmentId")
    }

    private fun showQueuedExam() {
        // Stops the countdown, so onFinish cannot fire after the answers are already queued.
        timer?.cancel()
        binding.content.removeAllViews()
        val (card, content) = cardContainer(this)
        content.addView(label("Examen guardado", 18f, bold = true))
        content.addView(label("La entrega se enviará automáticamente cuando la aplicación pueda actualizarse.", 12f, Color.parseColor("#536B84")).also { it.setPadding(0, dp(8), 0, 0) })
        binding.content.addView(card)
        binding.content.addView(MaterialButton(this).apply { text = "Volver"; isAllCaps = false; setOnClickListener { finish() } })
    }

    override fun onDestroy() { timer?.cancel(); super.onDestroy() }
    private fun showState(message: String) { binding.progress.visibility = View.GONE; binding.content.removeAllViews(); val (card, content) = cardContainer(this); content.addView(label(message, 14f, bold = true)); binding.content.addView(card) }
    /**
     * Counts the device as online only if an active network reports the internet capability. A
     * missing network or missing capabilities means offline.
     */
    private fun hasNetwork(): Boolean { val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager; val network = manager.activeNetwork ?: return false; val capabilities = manager.getNetworkCapabilities(network) ?: return false; return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    /**
     * Clears the task, so Back cannot return to the exam after a lost session.
     */
    private fun openLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)); finish() }
}
