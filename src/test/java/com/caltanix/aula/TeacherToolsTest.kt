/*
 * Robolectric tests drive the teacher's screens through their views, then read the outcome back
 * from the API as teacher or student, so each test checks both what the screen shows and what the
 * server stored. Forms shown as AlertDialogs are filled by dialog, which gives the callback the
 * dialog's spinners, text fields and checkboxes in allViews order and then presses the positive
 * button. Offline cases switch the stub so its requests go unanswered, or turn the device network
 * off, and then parse CacheStore's pending operations to check what was queued. Tests that need
 * the student's view call signIn(STUDENT) before launching the next screen.
 */
package com.caltanix.aula

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Assessment, exam attempt, practice and material upload: the teacher's tools. */
class TeacherToolsTest : ScreenHarness() {
    /**
     * Exact toast text the screens are expected to show when a change is kept for later sync
     * instead of being answered; toastShows compares with ==, so a wording change in the app must
     * be copied here.
     */
    private val saved = "Guardado. Se sincronizará automáticamente."

    /**
     * Each launcher passes the record id as an Intent extra; upload also passes a lesson title.
     */
    private fun assessment(id: Int) = launch(TeacherAssessmentActivity::class.java, Intent().putExtra("assessment_id", id))
    private fun practice(lessonId: Int) = launch(TeacherPracticeActivity::class.java, Intent().putExtra("lesson_id", lessonId))
    private fun upload(lessonId: Int) = launch(MaterialUploadActivity::class.java, Intent().putExtra("lesson_id", lessonId).putExtra("lesson_title", "Liderazgo"))

    /** Opens the dialog behind [button], lets [fill] set its fields (spinners, texts, checkboxes in order), saves it. */
    private fun dialog(activity: Activity, button: String, fill: (List<Spinner>, List<EditText>, List<CheckBox>) -> Unit) {
        click(activity, button, exact = true)
        // The click must already have opened the dialog, because getLatestAlertDialog returns the
        // most recent one; indices such as edits[0] or spinners[1] in the callers are positions in
        // allViews order, not field names.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val views = allViews(dialog.window!!.decorView)
        fill(views.filterIsInstance<Spinner>(), views.filterIsInstance<EditText>(), views.filterIsInstance<CheckBox>())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the main looper's pending tasks lets work posted by the positive button's
        // handler, such as a validation toast, happen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits through waitFor, since these toasts follow server work; validation toasts that appear
     * at once are read directly after the dialog or click instead.
     */
    private fun toastShows(text: String) = waitFor("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Uses the token of the app's current session, so it reads as the teacher only while the
     * teacher is signed in.
     */
    private fun teacher(path: String): JsonObject = ApiClient.get(path, SessionStore(context).token)
    /**
     * Logs the STUDENT account in afresh on every call, so student reads do not depend on who is
     * signed into the app.
     */
    private fun student(path: String): JsonObject = ApiClient.get(path, ApiClient.login(STUDENT, "estudiante123").stringValue("token"))
    /**
     * The gradebook item is picked by assessment title; first throws if no item has that title,
     * and the result is nullable, hence the !! at call sites.
     */
    private fun grade10(title: String) = student("/api/v1/grades").objectValue("gradebook")!!.arrayValue("items")!!
        .map { it.asJsonObject }.first { it.stringValue("assessment_title") == title }.doubleValue("grade_10")
    /**
     * Each pending operation is a JSON string; parsing lets callers read its type and payload.
     */
    private fun queued() = CacheStore(context).pendingOperations().map { JsonParser.parseString(it).asJsonObject }
    /**
     * Only operations of type request carry an API path, so teacher_material operations are left
     * out; sorting makes the comparison independent of queue order.
     */
    private fun queuedPaths() = queued().filter { it.stringValue("type") == "request" }.map { it.objectValue("payload")!!.stringValue("path") }.sorted()

    private fun pickFile(activity: Activity, name: String, content: String): File {
        // The file sits under filesDir so FileProvider can give it a content URI; getUriForFile
        // throws IllegalArgumentException for a file outside the provider's configured paths.
        val file = File(context.filesDir, "offline/picked/$name").apply { parentFile!!.mkdirs(); writeText(content) }
        click(activity, "Seleccionar archivo")
        // The click must start an ACTION_OPEN_DOCUMENT picker; the test answers that Intent itself
        // with RESULT_OK and the file's URI, as the system picker would.
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(context, "com.caltanix.aula.fileprovider", file)))
        return file
    }

    /**
     * First throws NoSuchElementException when no EditText in the window has that hint.
     */
    private fun edit(activity: Activity, hint: String) =
        allViews(activity.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    @Test
    fun gradingASubmissionShowsTheScoreAndReachesTheStudentsGradebook() {
        signIn(TEACHER)
        val screen = assessment(5)
        waitForText(screen, "Un buen líder escucha, decide y da ejemplo.")
        assertTrue(shows(screen, "Lucía Martín Rivas") && shows(screen, "Entregado"))
        dialog(screen, "Corregir") { _, edits, _ -> edits[0].setText("7.5"); edits[1].setText("Bien argumentado.") }
        waitForText(screen, "7.50 / 10.00")
        assertEquals(7.5, grade10("Reflexión sobre el liderazgo")!!, 0.001)
    }

    @Test
    fun scoresOutOfRangeAreRefusedAndChangesWithNoAnswerAreQueued() {
        signIn(TEACHER)
        val screen = assessment(5)
        waitForText(screen, "Corregir")
        // 10.5 is above the 10.00 maximum and siete is not a number; both must be refused before
        // any request, so the toast is read at once.
        for (score in listOf("10.5", "siete")) {
            dialog(screen, "Corregir") { _, edits, _ -> edits[0].setText(score) }
            assertEquals("Puntuación no válida", ShadowToast.getTextOfLatestToast())
        }
        // A server refusal shows its message and is not queued.
        val exam = assessment(3)
        waitForText(exam, "Publicar")
        dialog(exam, "Nueva pregunta") { _, _, _ -> }
        toastShows("Escribe la pregunta.")
        // Zero grade requests at the server proves that both refused scores from the loop stopped
        // in the app.
        assertEquals(0, stub.requestCount("/api/v1/teacher/grade"))

        // From here the server closes every exchange unanswered, so each of the next three changes
        // should end up in the pending queue.
        stub.setOffline(true)
        // screen, the assessment 5 activity, is still alive and is reused after the exam screen
        // was launched.
        dialog(screen, "Corregir") { _, edits, _ -> edits[0].setText("6") }
        toastShows(saved)
        dialog(exam, "Nueva pregunta") { spinners, edits, _ -> spinners[0].setSelection(4); edits[0].setText("Define el activo.") }
        click(exam, "Publicar")
        // One grade, one exam question and one publish; this question has its text filled, unlike
        // the refused one above.
        waitFor("three queued requests") { queued().size == 3 }
        assertEquals(listOf("/api/v1/teacher/exam/publish", "/api/v1/teacher/exam/question", "/api/v1/teacher/grade"), queuedPaths())
        // The grade operation is found by submission_id anywhere in its JSON; its body holds the
        // score as a number, 6.0 from the typed 6.
        assertEquals(6.0, queued().first { it.toString().contains("submission_id") }.objectValue("payload")!!.objectValue("body")!!.doubleValue("score")!!, 0.0)
    }

    @Test
    fun examGetsAQuestionOfEachTypeIsPublishedAndOpensToTheStudent() {
        signIn(TEACHER)
        val screen = assessment(3)
        // Exam 3 starts as a draft, so it takes new questions and offers Publicar.
        waitForText(screen, "Examen · Borrador")
        // With the default type, e[0] is the question, e[2] and e[3] the first two options, and
        // spinner 1 at index 1 marks Las deudas as right, as the stored check below confirms.
        dialog(screen, "Nueva pregunta") { s, e, _ -> e[0].setText("¿Qué recoge el pasivo?"); e[2].setText("Los bienes"); e[3].setText("Las deudas"); s[1].setSelection(1) }
        waitForText(screen, "¿Qué recoge el pasivo?")
        // Spinner 0 at 1 switches the type; checkboxes 0 and 2 mark Caja and Clientes as right
        // among the three options.
        dialog(screen, "Nueva pregunta") { s, e, c -> s[0].setSelection(1); e[0].setText("¿Qué es activo?"); e[2].setText("Caja"); e[3].setText("Préstamos"); e[4].setText("Clientes"); c[0].isChecked = true; c[2].isChecked = true }
        waitForText(screen, "¿Qué es activo?")
        // Type 2 takes its answer from spinner 2 (stored false), type 3 from e[6] and type 4 its
        // points from e[1]; field positions shift with each type's form.
        dialog(screen, "Nueva pregunta") { s, e, _ -> s[0].setSelection(2); e[0].setText("El capital es una deuda con bancos."); s[2].setSelection(1) }
        waitForText(screen, "El capital es una deuda con bancos.")
        dialog(screen, "Nueva pregunta") { s, e, _ -> s[0].setSelection(3); e[0].setText("¿Qué documento muestra el patrimonio?"); e[6].setText("balance") }
        waitForText(screen, "¿Qué documento muestra el patrimonio?")
        dialog(screen, "Nueva pregunta") { s, e, _ -> s[0].setSelection(4); e[0].setText("Explica el patrimonio neto."); e[1].setText("3") }
        waitForText(screen, "Explica el patrimonio neto.")
        // Each of the five type labels must be on screen after the additions.
        listOf("Opción única", "Opción múltiple", "Verdadero / Falso", "Respuesta corta", "Desarrollo").forEach { assertTrue(it, shows(screen, it)) }

        // drop(2) skips the exam's two earlier questions, leaving the five added here in the order
        // they were added.
        val stored = teacher("/api/v1/assessment?id=3").objectValue("exam")!!.arrayValue("questions")!!.map { it.asJsonObject }.drop(2)
        // Texts of the options flagged is_correct, in stored order.
        fun right(q: JsonObject) = q.arrayValue("options")!!.map { it.asJsonObject }.filter { it["is_correct"].asBoolean }.map { it.stringValue("text") }
        assertEquals(listOf("Las deudas"), right(stored[0]))
        assertEquals(listOf("Caja", "Clientes"), right(stored[1]))
        // True/false, short answer and essay keep their answer in correct_answer; the essay's is
        // empty.
        assertEquals(listOf("false", "balance", ""), stored.drop(2).map { it.stringValue("correct_answer") })
        // The essay's points are the 3 typed into e[1].
        assertEquals(3.0, stored[4].doubleValue("points")!!, 0.0)

        click(screen, "Publicar")
        waitForText(screen, "Examen · Publicado")
        // Once published the button is gone, and the student's view reports the exam available.
        assertFalse(shows(screen, "Publicar"))
        assertTrue(student("/api/v1/assessment?id=3").objectValue("exam")!!["available"].asBoolean)
    }

    @Test
    fun gradingAnExamAttemptAndFinalizingItGivesTheStudentTheScore() {
        signIn(TEACHER)
        // Assessment 2 already holds a submitted attempt 1, opened from the teacher's exam screen.
        val exam = assessment(2)
        waitForText(exam, "Intento 1 · Entregado")
        click(exam, "Abrir", exact = true)
        val attempt = follow(exam, TeacherExamAttemptActivity::class.java)
        waitForText(attempt, "Son los valores y costumbres que comparten las personas de la empresa.")
        // Every listed text must be on screen: the exam title, the answers as given (one appears
        // as a JSON list) and the scores against each question's points.
        listOf("Examen: fundamentos de la empresa", "El organigrama", "2.00 / 2.00", "[\"Planificar\",\"Organizar\"]", "0.00 / 2.00",
            "Verdadero", "1.00 / 1.00", "El presupuesto").forEach { assertTrue(it, shows(attempt, it)) }
        // Automatic correction: only the essay is graded by hand.
        assertEquals(1, texts(attempt).count { it == "Corregir" })
        // The essay gets 2.5 of its 3 points; e[1] is the feedback.
        dialog(attempt, "Corregir") { _, edits, _ -> edits[0].setText("2.5"); edits[1].setText("Bien.") }
        waitForText(attempt, "2.50 / 3.00")
        click(attempt, "Finalizar corrección")
        // Finalizing moves the attempt from Entregado to Calificado and removes the button.
        waitForText(attempt, "Intento 1 · Calificado")
        assertFalse(shows(attempt, "Finalizar corrección"))
        // (2 + 0 + 1 + 2 + 2.5) of 10 points.
        assertEquals(7.5, grade10("Examen: fundamentos de la empresa")!!, 0.001)
    }

    @Test
    fun manualCorrectionGradesEveryQuestionWithinItsPoints() {
        signIn(TEACHER)
        // The attempt is built through the API instead of the UI: publish exam 3 as teacher, then
        // start and submit it as the student.
        val token = SessionStore(context).token
        ApiClient.post("/api/v1/teacher/exam/publish", JsonObject().apply { addProperty("assessment_id", 3) }, token)
        val studentToken = ApiClient.login(STUDENT, "estudiante123").stringValue("token")
        val started = ApiClient.post("/api/v1/exam/start", JsonObject().apply { addProperty("assessment_id", 3) }, studentToken)
        val attemptId = started.objectValue("attempt")!!.intValue("id")
        // The answers leave two questions for manual grading, as the count of Corregir buttons
        // below expects.
        ApiClient.post("/api/v1/exam/submit", JsonParser.parseString("""{"attempt_id":$attemptId,"answers":{"6":"true","7":"neto"},"multi":{}}""").asJsonObject, studentToken)

        val attempt = launch(TeacherExamAttemptActivity::class.java, Intent().putExtra("attempt_id", attemptId))
        waitForText(attempt, "¿Cómo se llama la diferencia entre activo y pasivo?")
        assertEquals(2, texts(attempt).count { it == "Corregir" })
        // 1.5 is refused for the first answer to grade, and the zero count shows the refusal came
        // before any request.
        dialog(attempt, "Corregir") { _, edits, _ -> edits[0].setText("1.5") }
        assertEquals("Puntuación no válida", ShadowToast.getTextOfLatestToast())
        assertEquals(0, stub.requestCount("/api/v1/teacher/exam/grade-answer"))

        // Finalizing with no answer from the server is queued as the only pending request.
        stub.setOffline(true)
        click(attempt, "Finalizar corrección")
        toastShows(saved)
        assertEquals(listOf("/api/v1/teacher/exam/finalize"), queuedPaths())
    }

    @Test
    fun practiceSettingsAndQuestionsReachTheStudentsLesson() {
        signIn(TEACHER)
        // Lesson 2's practice starts with its first checkbox unchecked.
        val screen = practice(2)
        waitForText(screen, "Nueva pregunta")
        val boxes = allViews(screen.window.decorView).filterIsInstance<CheckBox>()
        assertFalse(boxes[0].isChecked)
        // Checking every box sets enabled and counts_for_grade; the count field gives
        // question_count 3.
        boxes.forEach { it.isChecked = true }
        edit(screen, "Preguntas por intento").setText("3")
        click(screen, "Guardar")
        waitFor("the saved settings") {
            // The settings are compared as text, so key order and number format must match the
            // expected JSON exactly.
            teacher("/api/v1/teacher/practice?lesson_id=2").objectValue("settings").toString() == """{"enabled":true,"counts_for_grade":true,"question_count":3}"""
        }
        // Spinner 1 at index 1 marks the second option, Escucha, as the right answer.
        dialog(screen, "Nueva pregunta") { s, e, _ -> e[0].setText("¿Qué hace un buen líder?"); e[1].setText("Grita"); e[2].setText("Escucha"); s[1].setSelection(1) }
        waitForText(screen, "¿Qué hace un buen líder?")

        // As the student, lesson 2 now offers the practice test, which contains the new question.
        signIn(STUDENT)
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 2))
        waitForText(lesson, "Test de entrenamiento")
        click(lesson, "Test de entrenamiento")
        val quiz = follow(lesson, PracticeActivity::class.java)
        waitForText(quiz, "¿Qué hace un buen líder?")
        assertTrue(shows(quiz, "Escucha"))
    }

    @Test
    fun practiceTypesAreStoredOffTurnsHideTheButtonAndRefusalsAreNotQueued() {
        signIn(TEACHER)
        val screen = practice(1)
        waitForText(screen, "¿Quién dirige una empresa?")
        // In the practice form spinner 0 at 1 gives true/false, answered false by spinner 2, and
        // at 2 short answer with the answer in e[5]; positions differ from the exam dialog.
        dialog(screen, "Nueva pregunta") { s, e, _ -> s[0].setSelection(1); e[0].setText("El organigrama es un gráfico."); s[2].setSelection(1) }
        waitForText(screen, "El organigrama es un gráfico.")
        dialog(screen, "Nueva pregunta") { s, e, _ -> s[0].setSelection(2); e[0].setText("¿Quién planifica?"); e[5].setText("la dirección") }
        waitForText(screen, "¿Quién planifica?")
        // drop(3) skips lesson 1's three earlier practice questions, so only the two just added
        // are compared.
        val added = teacher("/api/v1/teacher/practice?lesson_id=1").arrayValue("questions")!!.map { it.asJsonObject }.drop(3)
        assertEquals(listOf("true_false:false", "short_answer:la dirección"), added.map { it.stringValue("question_type") + ":" + it.stringValue("correct_answer") })

        // Zero questions per attempt is refused with a toast.
        edit(screen, "Preguntas por intento").setText("0")
        click(screen, "Guardar")
        toastShows("El número de preguntas debe ser al menos 1.")
        // Unchecking the first box turns practice off; 5 is a valid count, so this save goes
        // through.
        allViews(screen.window.decorView).filterIsInstance<CheckBox>()[0].isChecked = false
        edit(screen, "Preguntas por intento").setText("5")
        click(screen, "Guardar")
        waitFor("practice off") { !teacher("/api/v1/teacher/practice?lesson_id=1").objectValue("settings")!!["enabled"].asBoolean }

        stub.setOffline(true)
        waitForText(screen, "Guardar")
        // Offline, saving again is kept locally and only the settings request is queued.
        click(screen, "Guardar")
        toastShows(saved)
        assertEquals(listOf("/api/v1/teacher/practice/settings"), queuedPaths())

        stub.setOffline(false)
        signIn(STUDENT)
        // Back online, the student's lesson 1 no longer offers the practice test because it was
        // turned off.
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 1))
        waitForText(lesson, "Marcar tema como completado")
        assertFalse(shows(lesson, "Test de entrenamiento"))
    }

    @Test
    fun uploadedLinkAndFileReachTheStudentWhoOpensThem() {
        signIn(TEACHER)
        val linkForm = upload(2)
        // A link material needs a title and an http(s) address; success finishes the form.
        edit(linkForm, "Ej.: Tema 1 · Presentación").setText("Artículo sobre liderazgo")
        edit(linkForm, "https://…").setText("https://recursos.example/liderazgo")
        click(linkForm, "Subir material")
        waitFor("the link upload") { linkForm.isFinishing }
        assertEquals("Material añadido al tema.", ShadowToast.getTextOfLatestToast())
        val fileForm = upload(2)
        // Picking a file fills the empty title with the file name minus its extension and shows
        // the full name.
        pickFile(fileForm, "resumen-liderazgo.txt", "Un líder escucha y decide.")
        assertEquals("resumen-liderazgo", edit(fileForm, "Ej.: Tema 1 · Presentación").text.toString())
        assertTrue(shows(fileForm, "resumen-liderazgo.txt"))
        click(fileForm, "Subir material")
        waitFor("the file upload") { fileForm.isFinishing }
        // The form returns RESULT_OK, and its progress text ends at 100%.
        assertEquals(Activity.RESULT_OK, shadowOf(fileForm).resultCode)
        assertEquals("Subiendo… 100%", texts(fileForm).first { it.startsWith("Subiendo… ") && it.endsWith("%") })

        signIn(STUDENT)
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 2))
        waitForText(lesson, "resumen-liderazgo")
        assertTrue(shows(lesson, "Artículo sobre liderazgo") && shows(lesson, "Enlace"))
        // The first Abrir material opens the link through an Intent carrying the URL.
        click(lesson, "Abrir material")
        assertEquals("https://recursos.example/liderazgo", shadowOf(lesson).nextStartedActivity.dataString)
        // The second Abrir material belongs to the file, which opens in MaterialViewerActivity and
        // shows its text.
        allViews(lesson.window.decorView).filterIsInstance<android.widget.TextView>().filter { it.text.toString() == "Abrir material" }[1].performClick()
        waitFor("the file to open") { shadowOf(lesson).peekNextStartedActivity() != null }
        waitForText(follow(lesson, MaterialViewerActivity::class.java), "Un líder escucha y decide.")
    }

    @Test
    fun uploadFormRefusesIncompleteInputAndQueuesWhenOffline() {
        signIn(TEACHER)
        val screen = upload(2)
        // Each click below trips one check in turn: no title, no source, a link without http(s),
        // then both a file and a link.
        val title = edit(screen, "Ej.: Tema 1 · Presentación")
        val link = edit(screen, "https://…")
        click(screen, "Subir material")
        assertEquals("Escribe un nombre", title.error)
        title.setText("Lectura")
        click(screen, "Subir material")
        assertEquals("Selecciona un archivo o escribe un enlace.", ShadowToast.getTextOfLatestToast())
        link.setText("recursos.example/lectura")
        click(screen, "Subir material")
        assertEquals("El enlace debe empezar por http:// o https://", link.error)
        val file = pickFile(screen, "esquema.txt", "Activo y pasivo")
        link.setText("https://recursos.example/lectura")
        click(screen, "Subir material")
        assertEquals("Usa un archivo o un enlace, no los dos.", ShadowToast.getTextOfLatestToast())
        // None of the refused attempts reaches the server, and the form stays open.
        assertEquals(0, stub.requestCount("/api/v1/teacher/material"))
        assertFalse(screen.isFinishing)

        // Clearing the link leaves the picked file as the only source.
        link.setText("")
        // A picked file that is gone when it is copied, offline or with no answer from the server,
        // is reported and the form stays for another try.
        val moved = File(file.path + ".moved").also { file.renameTo(it) }
        for (online in listOf(false, true)) {
            // online false means no device network; online true means network, but the server
            // closes requests unanswered.
            setNetwork(online); stub.setOffline(online)
            // Clearing the last toast keeps toastShows from matching the previous iteration's
            // toast.
            ShadowToast.reset()
            click(screen, "Subir material")
            toastShows("No se ha podido guardar el archivo en el dispositivo.")
            assertTrue(!screen.isFinishing && queued().isEmpty())
            // The upload button is enabled again after the failure.
            assertTrue(allViews(screen.window.decorView).filterIsInstance<android.widget.Button>().single { it.text.toString() == "Subir material" }.isEnabled)
        }
        // With the file back, the server answering but no network, the upload is queued and the
        // form finishes.
        moved.renameTo(file)
        stub.setOffline(false)
        setNetwork(false)
        click(screen, "Subir material")
        waitFor("the material to be queued") { screen.isFinishing }
        val op = queued().single()
        assertEquals("teacher_material", op.stringValue("type"))
        val payload = op.objectValue("payload")!!
        val copy = File(payload.stringValue("local_file_path"))
        // The queued operation refers to a copy in offline/pending-materials with the same
        // content, not to the picked file.
        assertEquals(File(context.filesDir, "offline/pending-materials").canonicalPath, copy.parentFile!!.canonicalPath)
        assertEquals(file.readText(), copy.readText())
        // The payload keeps lesson, title and file name, and an empty external_url since no link
        // was given.
        assertEquals(listOf(2, "Lectura", "esquema.txt", ""), listOf(payload.intValue("lesson_id"), payload.stringValue("title"), payload.stringValue("file_name"), payload.stringValue("external_url")))
        assertEquals(0, stub.requestCount("/api/v1/teacher/material"))
    }
}

/**
 * Depth-first, root first, children in index order; the positions tests use for dialog fields and
 * Abrir material buttons follow this order.
 */
private fun allViews(root: android.view.View): List<android.view.View> =
    listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
