/*
 * Shows the practice quiz for one lesson, grades it on the device out of 10, and submits the
 * result. onCreate checks the session and lesson id, then calls load. load draws any cached JSON
 * at once, then fetches a fresh copy on a background thread and draws it again. render builds one
 * card per question and records each question's input view in answerViews under its id.
 * finishPractice reads those views back by id against the questions in data, then posts the score
 * or queues it.
 */
package com.caltanix.aula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityPracticeBinding
import java.util.UUID

class PracticeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPracticeBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    private var lessonId: Int = 0
    private var data: JsonObject? = null
    /**
     * Maps question id to its input view and is rebuilt together with the cards on every render.
     * If two questions share an id, the later view replaces the earlier one.
     */
    private val answerViews = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPracticeBinding.inflate(layoutInflater); setContentView(binding.root)
        session = SessionStore(this); cache = CacheStore(this)
        // The activity returns before reading the intent, so it never loads a lesson without a
        // token.
        if (!session.hasSession()) { openLogin(); return }
        lessonId = intent.getIntExtra("lesson_id", 0)
        // A missing extra defaults to 0, so the activity closes when no lesson was passed.
        if (lessonId <= 0) { finish(); return }
        binding.backButton.setOnClickListener{ finish() }; load()
    }
    private fun load() {
        val key = "practice_$lessonId"
        val cached = cache.get(key)
        // A cached copy that is blank or cannot be parsed is skipped silently, and the spinner
        // stays until the network answers.
        cached?.takeIf { it.isNotBlank() }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()?.let { data = it; render(it); binding.progress.visibility = View.GONE } }
        // A successful fetch overwrites the cache and calls render, which clears any answers
        // already entered in the cached view. A 401 clears the session. Other failures show a
        // message only when there was no cached copy, so the cached render stays visible.
        Thread { try { val r = ApiClient.get("/api/v1/practice?lesson_id=$lessonId", session.token); cache.put(key, r.toString()); runOnUiThread { if (!isFinishing && !isDestroyed) { data = r; render(r); binding.progress.visibility = View.GONE } } } catch (e: ApiException) { runOnUiThread { binding.progress.visibility = View.GONE; if (e.statusCode == 401) { session.clear(); openLogin() } else if (cached.isNullOrBlank()) showState("Este entrenamiento todavía no está guardado en el dispositivo.") } } catch (e: Exception) { runOnUiThread { binding.progress.visibility = View.GONE; if (cached.isNullOrBlank()) showState("Este entrenamiento todavía no está guardado en el dispositivo.") } } }.start()
    }
    private fun render(root: JsonObject) {
        binding.content.removeAllViews(); answerViews.clear()
        // A missing or false "enabled" flag counts as not available.
        if (root["enabled"]?.asBoolean != true) { showState("No disponible"); return }
        val questions = root.arrayValue("questions")
        if (questions == null || questions.size() == 0) { showState("Sin preguntas"); return }
        questions.forEachIndexed { index, value ->
            val q = value.asJsonObject; val qid = q.intValue("id"); val (card, box) = cardContainer()
            box.addView(label("Pregunta ${index + 1}", 10f, Color.parseColor("#1769D2"), true))
            box.addView(label(q.stringValue("text"), 15f, bold = true).apply { setPadding(0, dp(7), 0, dp(8)) })
            when (q.stringValue("type")) {
                "single_choice" -> {
                    val group = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
                    // The tag holds the option id as an Int, and finishPractice reads it back
                    // through toString and toIntOrNull.
                    q.arrayValue("options")?.forEach { o -> val option = o.asJsonObject; group.addView(RadioButton(this).apply { id = View.generateViewId(); tag = option.intValue("id"); text = option.stringValue("text"); textSize = 13f; setPadding(dp(4), dp(5), dp(4), dp(5)) }) }
                    answerViews[qid] = group; box.addView(group)
                }
                "true_false" -> { val group = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }; group.addView(RadioButton(this).apply { id = View.generateViewId(); tag = "true"; text = "Verdadero" }); group.addView(RadioButton(this).apply { id = View.generateViewId(); tag = "false"; text = "Falso" }); answerViews[qid] = group; box.addView(group) }
                else -> { val edit = EditText(this).apply { hint = "Respuesta"; setSingleLine(true); setPadding(dp(10), dp(9), dp(10), dp(9)); setBackgroundColor(Color.parseColor("#F5F8FC")) }; answerViews[qid] = edit; box.addView(edit) }
            }
            binding.content.addView(card)
        }
        // The button passes itself so finishPractice can disable it after one submission.
        binding.content.addView(MaterialButton(this).apply { text = "Finalizar"; isAllCaps = false; setOnClickListener { finishPractice(this) } })
    }
    private fun finishPractice(button: MaterialButton) {
        // Grading uses data, the root that was rendered last, so question ids match the keys in
        // answerViews.
        val root = data ?: return; val questions = root.arrayValue("questions") ?: return; var correct = 0
        questions.forEach { value ->
            val q = value.asJsonObject; val id = q.intValue("id"); val view = answerViews[id]; val ok: Boolean
            // With nothing checked, checkedRadioButtonId is -1, findViewById finds nothing, and
            // the answer counts as wrong. If no option is marked correct, correctId is null and
            // the answer is never right.
            when (q.stringValue("type")) { "single_choice" -> { val group = view as? RadioGroup; val selected = group?.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag?.toString()?.toIntOrNull(); val correctId = q.arrayValue("options")?.firstOrNull { it.asJsonObject["correct"]?.asBoolean == true }?.asJsonObject?.intValue("id"); ok = selected != null && selected == correctId }
                 "true_false" -> { val group = view as? RadioGroup; ok = group?.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag?.toString() == q.stringValue("correct_answer") }
                 // accepted answers are separated by "|"
                 else -> { val edit = view as? EditText; val answer = normalize(edit?.text?.toString() ?: ""); ok = answer.isNotBlank() && q.stringValue("correct_answer").split("|").map(::normalize).filter{it.isNotBlank()}.contains(answer) } }
            if (ok) correct++
        }
        // Clamping total to at least 1 avoids dividing by zero. For example, 7 of 8 correct gives
        // 8.75, which shows as "8.8 / 10" with the locale's decimal separator.
        val total = questions.size().coerceAtLeast(1); val score = correct.toDouble() / total * 10.0; button.isEnabled = false; button.text = String.format("%.1f / 10", score)
        // The random uuid is the key under which the operation is queued, so each submission gets
        // its own entry.
        val request = JsonObject().apply { addProperty("lesson_id", lessonId); addProperty("score10", score); addProperty("correct_count", correct); addProperty("question_count", total); addProperty("uuid", UUID.randomUUID().toString()) }
        // offline or failed submissions are queued for later sync
        if (!hasNetwork()) { cache.queueOperation(request["uuid"].asString, "practice", request.toString()); Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show(); return }
        // Any failure queues the same request, so the user sees "Guardado" in every case. A 401
        // here is not treated differently.
        Thread { try { ApiClient.post("/api/v1/practice/submit", request, session.token); runOnUiThread { Toast.makeText(this@PracticeActivity, "Guardado", Toast.LENGTH_SHORT).show() } } catch (e: Exception) { cache.queueOperation(request["uuid"].asString, "practice", request.toString()); runOnUiThread { Toast.makeText(this@PracticeActivity, "Guardado", Toast.LENGTH_SHORT).show() } } }.start()
    }
    /**
     * For example, "  Buenos   Aires " becomes "buenos aires", so spacing and case do not affect
     * grading.
     */
    private fun normalize(value: String) = value.trim().replace(Regex("\\s+"), " ").lowercase()
    private fun showState(message: String) { binding.content.removeAllViews(); val (card, box) = cardContainer(); box.addView(label(message, 14f, bold = true)); binding.content.addView(card) }
    /**
     * This only checks that the active network declares internet capability. Whether it is
     * validated is not checked, so the post can still fail and fall back to the queue.
     */
    @Suppress("DEPRECATION") private fun hasNetwork(): Boolean { val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager; val network = cm.activeNetwork ?: return false; return cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true }
    /**
     * The clear-task flags remove this screen from the back stack, so pressing Back after logging
     * in does not return to it.
     */
    private fun openLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)); finish() }
}
