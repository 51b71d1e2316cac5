/*
 * Drives the student's assessment screens in Robolectric. Each test signs in as STUDENT, launches
 * or follows an activity, waits for seeded text, then acts by tapping labels, typing into visible
 * EditTexts or answering the document picker. Results are checked in three places: on screen,
 * through ApiClient calls made with a student or teacher token, and through the stub's request
 * counts next to the operations queued in CacheStore. setNetwork switches the device's connection,
 * while stub.setOffline leaves the device online but with no answer. The views, button and attach
 * helpers only see views that are visible all the way up from the decor view.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** Exercise, exam overview, taking an exam, practice: the student's assessments. */
class StudentAssessmentTest : ScreenHarness() {
    /**
     * Hand-in from end to end. The lesson's Abrir leads to exercise 1, and the answer and attached
     * PDF are then read back as the teacher, down to the downloaded bytes.
     */
    @Test
    fun exerciseFromTheLessonSendsAnswerAndFileThatTheTeacherSees() {
        signIn(STUDENT)
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 1))
        waitForText(lesson, "Organigrama de una empresa")
        click(lesson, "Abrir", exact = true)
        val exercise = follow(lesson, AssessmentActivity::class.java)
        waitForText(exercise, "Dibuja el organigrama de una empresa")
        // LocalDate prints as yyyy-MM-dd, so this passes only if the screen shows the due date
        // seven days ahead in that form, followed by 23:59.
        assertTrue(shows(exercise, "Entrega · ${LocalDate.now().plusDays(7)} 23:59"))
        views(exercise, EditText::class.java).single().setText("Dirección, ventas y contabilidad.")
        attach(exercise, "organigrama.pdf", "%PDF-1.4 organigrama")
        click(exercise, "Entregar", exact = true)
        waitForText(exercise, "Entregado")
        assertTrue(shows(exercise, "Actualizar entrega") && shows(exercise, "organigrama.pdf"))

        // Logs in as the teacher directly through ApiClient, so the hand-in is read with a staff
        // token rather than the student's.
        val teacher = ApiClient.login(TEACHER, PASSWORDS.getValue(TEACHER))["token"].asString
        // single() fails unless assessment 1 has exactly one submission, so this hand-in must be
        // the only one in the seed.
        val seen = ApiClient.get("/api/v1/assessment?id=1", teacher).getAsJsonArray("submissions").single().asJsonObject
        assertEquals("Dirección, ventas y contabilidad.", seen["answer_text"].asString)
        assertEquals("submitted", seen["status"].asString)
        // The file is downloaded under its stored name into cacheDir; equal text proves the bytes
        // went through upload and download unchanged.
        val file = ApiClient.downloadToFile(seen["attachment_url"].asString, teacher, seen["attachment_name"].asString, context.cacheDir).file
        assertEquals("%PDF-1.4 organigrama", file.readText())
    }

    /**
     * Four cases. An empty hand-in is refused, an offline answer is queued, a deleted picked file
     * is reported in both network states, and graded assessment 4 locks its button.
     */
    @Test
    fun exerciseRefusesAnEmptyAnswerQueuesWhenUnsentAndLocksAGradedOne() {
        signIn(STUDENT)
        val exercise = openAssessment(1, "Entregar")
        // Nothing typed and nothing attached, so this click must only show the toast.
        click(exercise, "Entregar", exact = true)
        assertEquals("Añade una respuesta o un archivo", ShadowToast.getTextOfLatestToast())

        setNetwork(false)
        // The extra spaces check that the queued answer_text is trimmed to Sin conexión.
        views(exercise, EditText::class.java).single().setText("  Sin conexión ")
        click(exercise, "Entregar", exact = true)
        waitForText(exercise, "Guardado")
        val queued = pending("assessment").single()
        // The offline answer is queued for assessment 1 of lesson 1, and the submit endpoint gets
        // no request.
        assertEquals(listOf(1, 1, "Sin conexión"), listOf(queued["assessment_id"].asInt, queued["lesson_id"].asInt, queued["answer_text"].asString))
        assertEquals(0, stub.requestCount("/api/v1/assessment/submit"))

        // A picked file that is gone when it is copied, offline or with no answer from the server,
        // is reported and the answer can be handed in again.
        for (online in listOf(false, true)) {
            // First pass: device offline, stub answering. Second pass: device online, stub silent.
            // The copy failure is thus checked both when the app knows it is offline and when a
            // request goes unanswered.
            setNetwork(online); stub.setOffline(online)
            val gone = openAssessment(1, "Entregar")
            attach(gone, "borrado.pdf", "%PDF-1.4 borrado")
            // Deleting the file after the picker has returned its Uri makes
            // PickedDocuments.openFile fail when the app copies it.
            File(context.cacheDir, "picked/borrado.pdf").delete()
            // Cleared so that the wait below matches only a toast raised by this click.
            ShadowToast.reset()
            click(gone, "Entregar", exact = true)
            waitFor("the copy to fail") { ShadowToast.getTextOfLatestToast() == "No se ha podido guardar el archivo en el dispositivo." }
            // After the failed copy the button is enabled again, so the student can hand in once
            // more.
            assertTrue(button(gone, "Entregar").isEnabled)
        }
        // Neither failed copy may leave a file operation in the queue.
        assertTrue(pending("assessment_file").isEmpty())

        // Online but with no answer from the server: the picked file is copied and queued.
        val again = openAssessment(1, "Entregar")
        // The stub is still silent from the last pass while the device is online, so the file is
        // queued. The # in the name shows that the queued file_name turns tarea #1.pdf into tarea
        // _1.pdf.
        attach(again, "tarea #1.pdf", "%PDF-1.4 tarea")
        click(again, "Entregar", exact = true)
        waitFor("the file to be queued") { pending("assessment_file").isNotEmpty() }
        val file = pending("assessment_file").single()
        val copy = File(file["local_file_path"].asString)
        // The queued copy must sit in filesDir/offline/pending-submissions, not in the cache the
        // picked file came from. canonicalPath evens out relative parts and links.
        assertEquals(File(context.filesDir, "offline/pending-submissions").canonicalPath, copy.parentFile!!.canonicalPath)
        // application/pdf comes from PickedDocuments.getType, because the name ends in .pdf.
        assertEquals(listOf("%PDF-1.4 tarea", "tarea _1.pdf", "application/pdf"), listOf(copy.readText(), file["file_name"].asString, file["mime_type"].asString))

        // With the stub answering again, graded assessment 4 shows Calificado and its Entregar
        // button is disabled.
        stub.setOffline(false)
        val graded = openAssessment(4, "Calificado")
        assertFalse(button(graded, "Entregar").isEnabled)
    }

    /**
     * Exam 2 reached from lesson 2: the overview shows the duration, attempts and earlier score,
     * and Comenzar examen opens ExamTakeActivity.
     */
    @Test
    fun examOverviewFromTheLessonShowsRulesAndAttemptsAndStartsTheExam() {
        signIn(STUDENT)
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 2))
        waitForText(lesson, "Examen: fundamentos de la empresa")
        click(lesson, "Abrir", exact = true)
        val overview = follow(lesson, AssessmentActivity::class.java)
        waitForText(overview, "30 min")
        // The score is formatted with the default locale, like the screen, so 5.0 matches whatever
        // decimal separator is in use.
        assertTrue(texts(overview).containsAll(listOf("2 intentos disponibles", "Intento 1", "%.2f".format(5.0))))
        click(overview, "Comenzar examen", exact = true)
        val exam = follow(overview, ExamTakeActivity::class.java)
        waitForText(exam, "¿Qué documento muestra la estructura jerárquica de una empresa?")
    }

    /**
     * Exam 3 cannot be started. For exam 2, attempts are started and submitted through the API
     * with the student's token, and the overview is reopened after each change.
     */
    @Test
    fun examStartIsOfferedOnlyWhileAvailableWithAttemptsLeft() {
        signIn(STUDENT)
        assertFalse(button(openAssessment(3, "EXAMEN"), "Comenzar examen").isEnabled)

        val token = SessionStore(context).token
        // An attempt started outside the screen stays in progress, so the next overview offers
        // Continuar examen, with one attempt left and Intento 2.
        val attempt = ApiClient.post("/api/v1/exam/start", JsonObject().apply { addProperty("assessment_id", 2) }, token)["attempt"].asJsonObject
        val active = openAssessment(2, "Continuar examen")
        assertTrue(button(active, "Continuar examen").isEnabled)
        assertTrue(texts(active).containsAll(listOf("1 intentos disponibles", "Intento 2", "En curso")))

        fun submit(id: Int) = ApiClient.post("/api/v1/exam/submit", JsonObject().apply { addProperty("attempt_id", id) }, token)
        submit(attempt["id"].asInt)
        // Starts a second attempt and submits it at once. With the first one submitted, the count
        // falls to 0 and start is disabled.
        submit(ApiClient.post("/api/v1/exam/start", JsonObject().apply { addProperty("assessment_id", 2) }, token)["attempt"].asJsonObject["id"].asInt)
        val spent = openAssessment(2, "0 intentos disponibles")
        assertFalse(button(spent, "Comenzar examen").isEnabled)
    }

    @Test
    fun examStartsAtTheStandInCountsDownAndIsSubmittedOnce() {
        signIn(STUDENT)
        val exam = launch(ExamTakeActivity::class.java, Intent().putExtra("assessment_id", 2))
        waitForText(exam, "Finalizar examen")
        // Opening the screen alone starts the attempt: exactly one start request.
        assertEquals(1, stub.requestCount("/api/v1/exam/start"))
        // Five Pregunta headings, with four checkboxes and two text fields among the visible
        // answers.
        assertEquals(listOf(5, 4, 2), listOf(texts(exam).count { it.startsWith("Pregunta ") }, views(exam, CheckBox::class.java).size, views(exam, EditText::class.java).size))
        assertEquals(listOf("El organigrama", "El balance", "La factura", "Verdadero", "Falso"), views(exam, RadioButton::class.java).map { it.text.toString() })
        val timer = exam.findViewById<TextView>(R.id.timer)
        // seconds() reads m:ss, so 29:58 gives 1798. The range allows up to ten seconds between
        // start and the first read.
        val start = seconds(timer.text)
        assertTrue("${timer.text} ~ 30:00", start in 1790..1800)
        // Advancing the main looper by 65 seconds must lower the shown time by 65, give or take
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
        assertEquals((start - 65).toDouble(), seconds(timer.text).toDouble(), 1.0)

        listOf("El organigrama", "Planificar", "Organizar", "Controlar", "Verdadero").forEach { click(exam, it, exact = true) }
        val (short, essay) = views(exam, EditText::class.java)
        // The spacing and letter case are irregular on purpose; the 7.00 asserted below depends on
        // how this answer is marked.
        short.setText("  el  PRESUPUESTO ")
        essay.setText("Los valores que comparten las personas de la empresa.")
        val finish = button(exam, "Finalizar examen")
        // Two quick taps, and one more after the result, must still make exactly one submit
        // request.
        finish.performClick()
        finish.performClick()
        waitForText(exam, "Examen finalizado")
        assertTrue(shows(exam, "%.2f".format(7.0)))
        finish.performClick()
        assertEquals(1, stub.requestCount("/api/v1/exam/submit"))
    }

    @Test
    fun offlineExamRunsFromItsPackageAndTheTimerHandsInTheAnswers() {
        signIn(STUDENT)
        val session = SessionStore(context)
        // Caches the offline package under exam_package_2 while still online, for the offline
        // launch below to read.
        CacheStore(context).put("exam_package_2", ApiClient.get("/api/v1/exam/offline-package?id=2", session.token).toString())
        setNetwork(false)
        val offline = launch(ExamTakeActivity::class.java, Intent().putExtra("assessment_id", 2))
        assertTrue(shows(offline, "¿Cuáles son funciones de la dirección?"))
        click(offline, "Verdadero", exact = true)
        click(offline, "Organizar", exact = true)
        click(offline, "Finalizar examen")
        assertTrue(shows(offline, "Examen guardado"))
        val queued = pending("exam").single()
        // An offline attempt carries attempt_id 0. Single answers go in answers keyed by question
        // id, and multiple choices go in multi as an array of option ids.
        assertEquals(listOf(2, 0, "true", "[\"5\"]"), listOf(queued["assessment_id"].asInt, queued["attempt_id"].asInt, queued["answers"].asJsonObject["3"].asString, queued["multi"].asJsonObject["2"].toString()))

        // The time runs out offline: the answers are queued by themselves.
        val timedOut = launch(ExamTakeActivity::class.java, Intent().putExtra("assessment_id", 2))
        // 31 minutes on the looper passes the 30-minute limit, so the timer ends the attempt with
        // no tap and queues a second exam.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        assertTrue(shows(timedOut, "Examen guardado"))
        assertEquals(2, pending("exam").size)
        // Neither offline attempt reached the start or submit endpoints.
        assertEquals(0, stub.requestCount("/api/v1/exam/start") + stub.requestCount("/api/v1/exam/submit"))

        // Online, the end of the time sends them.
        setNetwork(true)
        // Online, the launch starts an attempt at the server, and the end of the timer submits it
        // exactly once.
        val online = launch(ExamTakeActivity::class.java, Intent().putExtra("assessment_id", 2))
        waitForText(online, "Finalizar examen")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        waitForText(online, "Examen finalizado")
        assertEquals(1, stub.requestCount("/api/v1/exam/submit"))
    }

    @Test
    fun practiceFromTheLessonIsScoredFromTheKeysAndPosted() {
        signIn(STUDENT)
        val lesson = launch(LessonActivity::class.java, Intent().putExtra("lesson_id", 1))
        waitForText(lesson, "Test de entrenamiento")
        click(lesson, "Test de entrenamiento")
        val practice = follow(lesson, PracticeActivity::class.java)
        waitForText(practice, "Finalizar")
        click(practice, "La dirección", exact = true)
        click(practice, "Verdadero", exact = true)
        views(practice, EditText::class.java).single().setText("  Un   ORGANIGRAMA ")
        click(practice, "Finalizar", exact = true)
        // Three right answers give 10.0 / 10, formatted with one decimal in the default locale.
        assertTrue(shows(practice, "%.1f / 10".format(10.0)))
        waitFor("the score to be posted") { ShadowToast.getTextOfLatestToast() == "Guardado" }
        // The server's best_score10 for lesson 1 confirms that the posted score was stored.
        val best = ApiClient.get("/api/v1/practice?lesson_id=1", SessionStore(context).token)["best_score10"].asDouble
        assertEquals(10.0, best, 0.0)
    }

    @Test
    fun practiceCountsOnlyRightAnswersAndIsQueuedOffline() {
        signIn(STUDENT)
        setNetwork(false)
        val practice = launch(PracticeActivity::class.java, Intent().putExtra("lesson_id", 1))
        waitForText(practice, "Finalizar")
        click(practice, "Los clientes", exact = true)
        views(practice, EditText::class.java).single().setText("organigrama")
        click(practice, "Finalizar", exact = true)
        // Only one of three is right (the true/false question is left unanswered), so 10/3 shows
        // as 3.3.
        assertTrue(shows(practice, "%.1f / 10".format(10.0 / 3)))
        val queued = pending("practice").single()
        assertEquals(listOf(1, 1, 3), listOf(queued["lesson_id"].asInt, queued["correct_count"].asInt, queued["question_count"].asInt))
        // The queue keeps the unrounded score, checked to within 1e-9.
        assertEquals(10.0 / 3, queued["score10"].asDouble, 1e-9)
        assertEquals(0, stub.requestCount("/api/v1/practice/submit"))
    }

    private fun openAssessment(id: Int, ready: String): AssessmentActivity =
        launch(AssessmentActivity::class.java, Intent().putExtra("assessment_id", id)).also { waitForText(it, ready) }

    /** Taps "Adjuntar archivo" and answers the document picker with a content Uri of a new file. */
    private fun attach(activity: Activity, name: String, content: String) {
        // Writes the file the provider will serve, creating cacheDir/picked if needed; the name
        // becomes the Uri's last path segment.
        File(context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeText(content) }
        Robolectric.setupContentProvider(PickedDocuments::class.java, "picked.documents")
        click(activity, "Adjuntar archivo")
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.Builder().scheme("content").authority("picked.documents").appendPath(name).build()))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(activity, "Archivo seleccionado"))
    }

    /** The device's document provider: files of cacheDir/picked, with their names and types. */
    class PickedDocuments : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type depends only on the .pdf suffix: tarea #1.pdf maps to application/pdf, any
         * other name to application/octet-stream.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".pdf")) "application/pdf" else "application/octet-stream"
        /**
         * Whatever projection is asked for, the cursor has one row holding only DISPLAY_NAME,
         * taken from the last path segment.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Opens read-only from cacheDir/picked. Once the file is deleted, open throws
         * FileNotFoundException, which causes the copy failure tested above.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, "picked/${uri.lastPathSegment}"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Each pending operation is a JSON string with type and payload. This keeps the payloads of
     * one type, in the order pendingOperations returns them.
     */
    private fun pending(type: String): List<JsonObject> = CacheStore(context).pendingOperations()
        .map { JsonParser.parseString(it).asJsonObject }.filter { it["type"].asString == type }.map { it.getAsJsonObject("payload") }

    /**
     * Fails unless exactly one visible MaterialButton has this exact text.
     */
    private fun button(activity: Activity, text: String) = views(activity, MaterialButton::class.java).single { it.text.toString() == text }

    /**
     * m:ss to seconds, so 28:55 gives 1735. Destructuring throws if there is no colon.
     */
    private fun seconds(text: CharSequence) = text.split(":").let { (m, s) -> m.toInt() * 60 + s.toInt() }

    /**
     * Depth-first walk from the decor view. A hidden view is skipped together with its whole
     * subtree.
     */
    private fun <T : View> views(activity: Activity, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (type.isInstance(view)) found += type.cast(view)!!
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(activity.window.decorView)
        return found
    }
}
