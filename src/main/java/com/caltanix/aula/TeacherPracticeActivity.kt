/*
 * Shows and edits one lesson's practice settings and question list for a teacher. onCreate checks
 * the session, then load draws any cached JSON for the lesson at once and fetches fresh data on a
 * background thread, caching and re-rendering it on success. render rebuilds the whole content
 * area from that JSON. Both the settings Save button and the new-question dialog send their
 * payloads through post, which reloads the screen when the server accepts them. When a request
 * fails with status 0 or a non-API exception, post queues it in the cache for a later sync.
 */
package com.caltanix.aula

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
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
import com.caltanix.aula.databinding.ActivityTeacherPracticeBinding

/**
 * Screen for one lesson's practice, reached with "lesson_id" and optional "lesson_title" intent
 * extras.
 */
class TeacherPracticeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTeacherPracticeBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore

    /**
     * Defaults to 0 when the intent has no "lesson_id" extra; it keys both the cache entry and
     * every request.
     */
    private var lessonId = 0
    private var data: JsonObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTeacherPracticeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        session = SessionStore(this)
        cache = CacheStore(this)

        // Only a signed-in user whose role is exactly "Profesor" may stay. Anyone else closes the
        // screen before lessonId, listeners or loading are set up.
        if (!session.hasSession() || session.role != "Profesor") {
            finish()
            return
        }

        lessonId = intent.getIntExtra("lesson_id", 0)
        binding.title.text = intent.getStringExtra("lesson_title") ?: "Entrenamiento"

        binding.backButton.setOnClickListener {
            finish()
        }

        load()
    }

    private fun load() {
        // The key is per lesson, so lesson 12 reads and writes "teacher_practice_12".
        val cacheKey = "teacher_practice_$lessonId"

        val cached = cache.get(cacheKey)

        // Cached JSON is drawn first so the screen has content offline. A blank entry, or one that
        // fails to parse as an object, is skipped and the progress view stays until the network
        // answers.
        if (!cached.isNullOrBlank()) {
            val cachedJson = runCatching {
                JsonParser.parseString(cached).asJsonObject
            }.getOrNull()

            if (cachedJson != null) {
                data = cachedJson
                render(cachedJson)
                binding.progress.visibility = View.GONE
            }
        }

        // ApiClient.get runs on a plain thread so the main thread is not blocked, and results come
        // back through runOnUiThread because views may only be changed on the main thread.
        Thread {
            try {
                val json = ApiClient.get(
                    "/api/v1/teacher/practice?lesson_id=$lessonId",
                    session.token
                )

                // The fresh response overwrites the cache before rendering, so the next visit can
                // show it without a connection.
                cache.put(cacheKey, json.toString())

                runOnUiThread {
                    // The activity may have closed while the request ran; its views are then left
                    // alone.
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    data = json
                    render(json)
                    binding.progress.visibility = View.GONE
                }
            } catch (error: Exception) {
                runOnUiThread {
                    binding.progress.visibility = View.GONE

                    // Only show an error state when nothing was rendered from the cache
                    if (cached.isNullOrBlank()) {
                        // Only an ApiException's message is shown; any other error, or a null
                        // message, falls back to the not-saved-on-device text.
                        val messageText = (error as? ApiException)?.message
                            ?: "Este entrenamiento todavía no está guardado en el dispositivo."

                        showState(messageText)
                    }
                }
            }

        }.start()
    }

    private fun render(root: JsonObject) {
        // render can run twice per load (cache, then network), so clearing first keeps cards from
        // stacking up.
        binding.content.removeAllViews()

        // Missing settings become an empty object, so both boxes start unchecked.
        val settings = objectValue(root, "settings") ?: JsonObject()

        val (settingsCard, settingsBox) = cardContainer(this)

        val enabled = CheckBox(this).apply {
            text = "Activo"
            isChecked = settings.get("enabled")?.asBoolean == true
        }

        val countsForGrade = CheckBox(this).apply {
            text = "Cuenta en la nota"
            isChecked = settings.get("counts_for_grade")?.asBoolean == true
        }

        val questionCount = EditText(this).apply {
            hint = "Preguntas por intento"
            inputType = InputType.TYPE_CLASS_NUMBER
            // Any stored value below 1 is shown as 1, so 0 or -3 both display "1".
            setText(intValue(settings, "question_count").coerceAtLeast(1).toString())
        }

        settingsBox.addView(enabled)
        settingsBox.addView(questionCount)
        settingsBox.addView(countsForGrade)

        settingsBox.addView(MaterialButton(this).apply {
            text = "Guardar"
            isAllCaps = false
            setOnClickListener {
                val payload = JsonObject().apply {
                    addProperty("lesson_id", lessonId)
                    addProperty("enabled", enabled.isChecked)
                    // Empty or non-numeric input such as "" or "abc" sends 5; a typed number is
                    // sent as it is.
                    addProperty("question_count", questionCount.text.toString().toIntOrNull() ?: 5)
                    addProperty("counts_for_grade", countsForGrade.isChecked)
                }

                // A successful save calls load, which rebuilds these views from the server's
                // answer.
                post("/api/v1/teacher/practice/settings", payload)
            }
        })

        binding.content.addView(settingsCard)

        binding.content.addView(MaterialButton(this).apply {
            text = "Nueva pregunta"
            isAllCaps = false
            setOnClickListener {
                questionDialog()
            }
        })

        val questions = arrayValue(root, "questions")

        // The heading and cards appear only when the array has at least one element. A missing or
        // empty array leaves only the settings card and the new-question button.
        if (questions != null && questions.size() > 0) {
            binding.content.addView(
                label("PREGUNTAS", 10f, Color.parseColor("#1769D2"), true).apply {
                    setPadding(0, dp(12), 0, dp(8))
                }
            )

            questions.forEachIndexed { index, item ->
                val question = item.asJsonObject

                val (card, box) = cardContainer(this)

                // Numbering follows array order and starts at 1, so element 0 is "Pregunta 1".
                box.addView(
                    label(
                        "Pregunta ${index + 1}",
                        10f,
                        Color.parseColor("#1769D2"),
                        true
                    )
                )

                box.addView(
                    label(
                        stringValue(question, "question_text"),
                        14f,
                        monospace = true
                    ).apply {
                        setPadding(0, dp(6), 0, 0)
                    }
                )

                binding.content.addView(card)
            }
        }
    }

    private fun questionDialog() {
        // Positions 0, 1 and 2 of this list select the branches of the when below, so reordering
        // it changes which question_type is sent.
        val type = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@TeacherPracticeActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("Opción múltiple", "Verdadero / Falso", "Respuesta corta")
            )
        }

        val question = EditText(this).apply {
            hint = "Pregunta"
            minLines = 2
        }

        val option1 = EditText(this).apply {
            hint = "Opción 1"
        }

        val option2 = EditText(this).apply {
            hint = "Opción 2"
        }

        val option3 = EditText(this).apply {
            hint = "Opción 3"
        }

        val option4 = EditText(this).apply {
            hint = "Opción 4"
        }

        // Positions 0 to 3 are compared with the index in the fixed four-field list, not with the
        // position among the filled-in options.
        val correctOption = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@TeacherPracticeActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("1", "2", "3", "4")
            )
        }

        val trueFalse = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@TeacherPracticeActivity,
                android.R.layout.simple_spinner_dropdown_item,
                listOf("Verdadero", "Falso")
            )
        }

        val shortAnswer = EditText(this).apply {
            hint = "Respuesta correcta"
        }

        // Every input is shown whatever type is chosen; on save, only the fields for the selected
        // type are read.
        val box = dialogBox(
            type,
            question,
            option1,
            option2,
            option3,
            option4,
            correctOption,
            trueFalse,
            shortAnswer
        )

        AlertDialog.Builder(this)
            .setTitle("Nueva pregunta")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Guardar") { _, _ ->

                val payload = JsonObject().apply {
                    addProperty("lesson_id", lessonId)
                    addProperty("question_text", question.text.toString())
                }

                // Example: multiple choice with options 1, 2 and 4 filled and "4" selected sends
                // three options, and only the last has correct true. If the selected option is
                // left blank, no option is marked correct.
                when (type.selectedItemPosition) {
                    0 -> {
                        payload.addProperty("question_type", "single_choice")

                        val options = JsonArray()

                        listOf(option1, option2, option3, option4)
                            .forEachIndexed { index, input ->
                                if (input.text.toString().isNotBlank()) {
                                    options.add(JsonObject().apply {
                                        addProperty("text", input.text.toString())
                                        addProperty("correct", index == correctOption.selectedItemPosition)
                                    })
                                }
                            }

                        payload.add("options", options)
                    }

                    1 -> {
                        payload.addProperty("question_type", "true_false")
                        // The answer is sent as the string "true" or "false", not as a JSON
                        // boolean.
                        payload.addProperty(
                            "correct_answer",
                            if (trueFalse.selectedItemPosition == 0) "true" else "false"
                        )
                    }

                    else -> {
                        payload.addProperty("question_type", "short_answer")
                        payload.addProperty("correct_answer", shortAnswer.text.toString())
                    }
                }

                post("/api/v1/teacher/practice/question", payload)
            }
            .show()
    }

    /**
     * Sends body to path on a background thread and turns each outcome into a reload, a queued
     * retry or a toast.
     */
    private fun post(path: String, body: JsonObject) {
        Thread {
            try {
                ApiClient.post(path, body, session.token)

                runOnUiThread {
                    // Reloading refreshes both the screen and the cached copy with the server's
                    // current state.
                    load()
                }
            } catch (error: ApiException) {
                // Status 0 means the request never reached the server: queue it for later
                if (error.statusCode == 0) {
                    cache.queueRequest(path, body)

                    runOnUiThread {
                        Toast.makeText(
                            this,
                            "Guardado. Se sincronizará automáticamente.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    // Any non-zero status means the server answered, so its message is shown and
                    // nothing is queued.
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            error.message,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (error: Exception) {
                // Any other exception is handled like a lost connection: the request is queued and
                // the same sync toast is shown.
                cache.queueRequest(path, body)

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Guardado. Se sincronizará automáticamente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        }.start()
    }

    /**
     * Stacks the given views vertically in argument order, each full width with 4dp above and
     * below.
     */
    private fun dialogBox(vararg views: View): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }

        views.forEach { view ->
            box.addView(
                view,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, dp(4), 0, dp(4))
                }
            )
        }

        return box
    }

    /**
     * Replaces everything, the settings card and new-question button included, with a single
     * message card.
     */
    private fun showState(message: String) {
        binding.content.removeAllViews()

        val (card, box) = cardContainer(this)

        box.addView(
            label(
                message,
                14f,
                monospace = true
            )
        )

        binding.content.addView(card)
    }
}
