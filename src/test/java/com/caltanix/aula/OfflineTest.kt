/*
 * Checks the app's offline behaviour against the stub API: entries written straight into
 * CacheStore's queue are replayed when MainActivity starts or resumes online; a refused entry
 * stays queued while a resent one is not applied twice; a newer published version raises one
 * notification per version; and each role's screens open from the offline library once the stub
 * goes offline. Tests build state through CacheStore, SessionStore and ApiClient, then read the
 * results back from the stub with the signed-in token. Background work is awaited either by
 * polling on the main looper or by joining the app threads found in stack traces.
 */
package com.caltanix.aula

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** Offline queue replay, the update notice and the offline library. */
class OfflineTest : ScreenHarness() {
    /**
     * Both are getters, so each use builds a new CacheStore or reads the token of the session
     * stored last; after signing in as the teacher, get() uses the teacher's token.
     */
    private val cache get() = CacheStore(context)
    private val token get() = SessionStore(context).token

    /**
     * Granting the notification permission first lets the app post notices, which the version test
     * reads.
     */
    private fun signInGranted(phone: String) {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(phone)
    }

    /**
     * Returns the uuid so a test can check the entry later or queue it again; passing an existing
     * uuid puts an entry with the same id back in the queue.
     */
    private fun queue(type: String, payload: String, uuid: String = UUID.randomUUID().toString()) =
        uuid.also { cache.queueOperation(it, type, payload) }

    /**
     * A substring match on each serialized entry: an entry counts as queued when its text holds
     * the uuid field with exactly this value, e.g. "uuid":"abc".
     */
    private fun queued(uuid: String) = cache.pendingOperations().any { "\"uuid\":\"$uuid\"" in it }

    private fun get(path: String): JsonObject = ApiClient.get(path, token)

    /**
     * Counts the attempts of assessment 2, the exam that the queued exam entries target, so a
     * replay applied once raises this count by exactly one.
     */
    private fun examAttempts() = get("/api/v1/assessment?id=2").getAsJsonObject("exam").getAsJsonArray("attempts").size()

    /** Waits for the app's background threads running code of [marker] to end, then runs what they posted. */
    private fun settle(marker: String) {
        // Each live thread other than the test thread whose stack holds a class name containing
        // the marker is joined for up to ten seconds; the check is a substring test, so a name
        // such as MainActivity$onResume$1 also matches MainActivity.
        Thread.getAllStackTraces().filter { (thread, stack) -> thread != Thread.currentThread() && stack.any { marker in it.className } }
            .keys.forEach { it.join(10_000) }
        // Idling afterwards runs what those threads posted to the main looper, before the
        // assertions read the screen or the cache.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs in online, opens home and waits for the offline library; then the stand-in becomes unreachable. */
    private fun storeThenGoOffline(phone: String, vararg keys: String): MainActivity {
        // The first wait keeps a library run left over from an earlier test from overlapping this
        // sign-in; the second waits for the run that home starts.
        libraryDone()
        signInGranted(phone)
        launch(MainActivity::class.java)
        libraryDone()
        // Each named key must be cached before going offline, or the offline screens would have
        // nothing to draw.
        keys.forEach { assertTrue("cached $it", cache.get(it) != null) }
        // Both the stub refusing to answer and the device reporting no network are set, so neither
        // the app's network check nor a real request gets through.
        stub.setOffline(true)
        setNetwork(false)
        return launch(MainActivity::class.java)
    }

    /**
     * exact switches click from a substring match to a whole-text match, which is needed where a
     * label such as Abrir also appears inside longer texts.
     */
    private fun <T : Activity> open(from: Activity, text: String, type: Class<T>, exact: Boolean = false): T {
        click(from, text, exact)
        // peekNextStartedActivity leaves the intent in place so that follow can take it with
        // nextStartedActivity.
        waitFor("$text to open ${type.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        return follow(from, type)
    }

    /**
     * One entry of each kind is queued, including file uploads whose files sit under the app's
     * files folder; after the replay, each effect is read back from the stub.
     */
    @Test
    fun queuedOperationsAreSentWhenHomeResumesOnlineAndShowAtTheStandIn() {
        signInGranted(STUDENT)
        queue("progress", """{"lesson_id":2,"percent":100}""")
        queue("assessment", """{"lesson_id":1,"assessment_id":1,"answer_text":"Dirección y tres departamentos"}""")
        queue("exam", """{"assessment_id":2,"attempt_id":0,"answers":{"1":"1","3":"true"},"multi":{"2":["4","5"]},"started_at_ms":${System.currentTimeMillis() - 60_000}}""")
        val practice = UUID.randomUUID().toString()
        queue("practice", """{"lesson_id":1,"score10":8.0,"correct_count":4,"question_count":5,"uuid":"$practice"}""", practice)
        queue("installment_payment", """{"installment_id":2,"payment_method":"cash","payer_mobile":"600000001","payment_reference":"EF-77"}""")
        // The answer file sits in the pending-submissions folder; the exists check after the
        // replay expects it to be deleted once sent.
        val answer = File(context.filesDir, "offline/pending-submissions/a-reflexion.txt").apply { parentFile!!.mkdirs(); writeText("Mi reflexión") }
        queue("assessment_file", """{"assessment_id":5,"answer_text":"Adjunto","local_file_path":"${answer.absolutePath}","file_name":"reflexion.txt","mime_type":"text/plain"}""")
        val attemptsBefore = examAttempts()

        // Home built offline must not call sync; zero requests to the sync path show the replay
        // waits for a network.
        setNetwork(false)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, stub.requestCount("/api/v1/sync"))
        setNetwork(true)
        // Cycling pause and resume with the network back on starts the replay from onResume.
        home.pause().resume()
        // An empty queue means every one of the six entries was accepted; each read that follows
        // checks one entry's effect at the stub.
        waitFor("the queue to be sent") { cache.pendingOperations().isEmpty() }
        assertFalse(answer.exists())
        assertEquals(100, get("/api/v1/lesson?id=2").getAsJsonObject("lesson").get("progress_percent").asInt)
        assertEquals("Dirección y tres departamentos", get("/api/v1/assessment?id=1").getAsJsonObject("submission").get("answer_text").asString)
        assertEquals(attemptsBefore + 1, examAttempts())
        assertEquals(8.0, get("/api/v1/practice?lesson_id=1").get("best_score10").asDouble, 0.001)
        val installment = get("/api/v1/student/installment?id=2").getAsJsonObject("installment")
        assertEquals("pending", installment.get("payment_submission_status").asString)
        assertEquals("reflexion.txt", get("/api/v1/assessment?id=5").getAsJsonObject("submission").get("attachment_name").asString)

        // The teacher's uploads and requests, found on a cold start, are sent once, even though the
        // replay begun in onCreate is still under way (the stand-in held busy) when onResume comes.
        signInGranted(TEACHER)
        // Local functions read fresh state from the stub on each call, with the teacher's token
        // because token is a getter.
        fun questions() = get("/api/v1/assessment?id=3").getAsJsonObject("exam").getAsJsonArray("questions").size()
        fun materials() = get("/api/v1/lesson?id=1").getAsJsonArray("materials").map { it.asJsonObject.get("title").asString }
        val questionsBefore = questions()
        val file = File(context.filesDir, "offline/pending-materials/b-plantilla.txt").apply { parentFile!!.mkdirs(); writeText("Dirección\n  Ventas\n  Compras") }
        queue("teacher_material", """{"lesson_id":1,"title":"Plantilla de organigrama","description":"","external_url":"","is_required":false,"downloadable":true,"local_file_path":"${file.absolutePath}","file_name":"plantilla.txt","mime_type":"text/plain"}""")
        cache.queueRequest("/api/v1/teacher/exam/question", JsonObject().apply {
            addProperty("assessment_id", 3); addProperty("question_text", "¿Qué es el activo?"); addProperty("points", 1.0)
            addProperty("question_type", "short_answer"); addProperty("correct_answer", "bienes y derechos")
        })
        cache.queueRequest("/api/v1/teacher/grade", JsonObject().apply { addProperty("submission_id", 2); addProperty("score", 9.0); addProperty("feedback", "Muy bien") })
        // Holding the monitor of the stub's state while launching keeps the stub from answering,
        // so the replay begun in onCreate is still running when onResume comes.
        synchronized(stub.state()) { launch(MainActivity::class.java) }
        waitFor("the teacher's queue to be sent") { cache.pendingOperations().isEmpty() }
        settle("MainActivity")
        // Counting by title catches a duplicate upload: two replays of the material entry would
        // give a count of two.
        assertEquals(1, materials().count { it == "Plantilla de organigrama" })
        assertEquals(questionsBefore + 1, questions())
        val graded = get("/api/v1/assessment?id=5").getAsJsonArray("submissions").single { it.asJsonObject.get("id").asInt == 2 }.asJsonObject
        assertEquals(9.0, graded.get("score").asDouble, 0.001)
    }

    /**
     * Three entries are queued: the installment payment and the raw request are expected to stay
     * queued, and only the exam is expected to leave the queue.
     */
    @Test
    fun aRefusedOperationStaysQueuedAndASecondSendingAppliesNothingTwice() {
        signInGranted(STUDENT)
        val refused = queue("installment_payment", """{"installment_id":1,"payment_method":"cash","payer_mobile":"600000001","payment_reference":"EF-1"}""")
        val examText = """{"assessment_id":2,"attempt_id":0,"answers":{"1":"1"},"multi":{},"started_at_ms":${System.currentTimeMillis()}}"""
        val exam = queue("exam", examText)
        val request = UUID.randomUUID().toString()
        // This entry uses the request type directly, with the path and the body nested in its
        // payload.
        cache.queueOperation(request, "request", """{"path":"/api/v1/teacher/grade","body":{"submission_id":2,"score":9}}""")
        val attemptsBefore = examAttempts()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waiting only on the exam and then settling lets the sending of the other two entries
        // finish before the test asserts that they remain.
        waitFor("the exam to be sent") { !queued(exam) }
        settle("MainActivity")
        assertTrue(queued(refused))
        assertTrue(queued(request))
        assertEquals(attemptsBefore + 1, examAttempts())
        // The same entry sent again, as after a lost answer, is accepted without a second attempt.
        queue("exam", examText, exam)
        home.pause().resume()
        waitFor("the exam to be sent again") { !queued(exam) }
        settle("MainActivity")
        assertEquals(attemptsBefore + 1, examAttempts())
        assertTrue(queued(refused))
    }

    @Test
    fun aNewerVersionIsAnnouncedOncePerVersion() {
        signInGranted("600000006")
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // start launches home, waits until the version file has been fetched once more than
        // before, then settles home's threads so any notice is posted before the count is read.
        fun start() {
            val before = stub.requestCount("/app-version.json")
            launch(MainActivity::class.java)
            waitFor("the update check") { stub.requestCount("/app-version.json") > before }
            settle("MainActivity")
        }
        start()
        assertEquals(0, manager.allNotifications.size)
        // The notice text is built from the version name: 0.16.0 gives "0.16.0 disponible".
        stub.state().setAppVersion(17, "0.16.0")
        start()
        val notice = manager.allNotifications.single()
        assertEquals("Nueva versión", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("0.16.0 disponible", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Clearing the shown notice first means that the empty list after the next start comes
        // from the app not posting again for the same version.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        start()
        assertEquals(0, manager.allNotifications.size)
        // A higher version raises exactly one new notice, so the rule is once per version, not
        // once in all.
        stub.state().setAppVersion(18, "0.17.0")
        start()
        assertEquals("0.17.0 disponible", manager.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun theStudentsLibraryOpensTheirScreensOffline() {
        // The keys are the CacheStore entries that this student's screens read; each must be
        // present before the stub goes offline.
        val home = storeThenGoOffline(
            STUDENT, "dashboard", "catalog", "grades", "student_payments", "student_installment_2", "course_1", "lesson_1", "lesson_3",
            "practice_1", "assessment_1", "assessment_5", "exam_package_2",
        )
        // Material 2 must also be stored as a file, not only as a cache entry.
        assertTrue(OfflineLibrary.cachedMaterial(context, 2) != null)
        waitForText(home, "Hola, Lucía")
        click(home, "Calificaciones")
        waitForText(home, "7.50 / 10")
        // Back returns from the grades section to home's dashboard before the next menu entry is
        // clicked.
        home.onBackPressedDispatcher.onBackPressed()
        click(home, "Mis cursos")
        waitForText(home, "Abrir")
        // exact keeps the click off longer texts that contain Abrir.
        val course = open(home, "Abrir", CourseActivity::class.java, exact = true)
        waitForText(course, "1. La empresa y su organización")
        val lesson = open(course, "1. La empresa y su organización", LessonActivity::class.java)
        waitForText(lesson, "Guía del tema")
        val guide = open(lesson, "Abrir material", PdfViewerActivity::class.java)
        waitForText(guide, "Página 1 de 2")
        waitForText(open(lesson, "Test de entrenamiento", PracticeActivity::class.java), "¿Quién dirige una empresa?")
        waitForText(open(lesson, "Abrir", AssessmentActivity::class.java, exact = true), "Dibuja el organigrama")
        val lesson2 = open(course, "2. Liderazgo y comunicación", LessonActivity::class.java)
        waitForText(lesson2, "Examen: fundamentos de la empresa")
        val overview = open(lesson2, "Abrir", AssessmentActivity::class.java, exact = true)
        waitForText(overview, "Comenzar examen")
        val exam = open(overview, "Comenzar examen", ExamTakeActivity::class.java)
        waitForText(exam, "¿Qué documento muestra la estructura jerárquica de una empresa?")
        // Back pops only home's own section; the screens opened above are separate activities and
        // are not used again.
        home.onBackPressedDispatcher.onBackPressed()
        val payments = open(home, "Pagos", StudentPaymentsActivity::class.java)
        waitForText(payments, "REC-0001")
        waitForText(open(payments, "Comprobante de matrícula", PdfViewerActivity::class.java), "Página 1 de")
        waitForText(open(payments, "Pagar vencida", InstallmentPaymentActivity::class.java), "CUOTA VENCIDA")
    }

    @Test
    fun theTeachersLibraryOpensTheirScreensOffline() {
        // The teacher's keys cover the module, practice, assessment and exam attempt screens
        // opened below.
        val home = storeThenGoOffline(TEACHER, "teacher_students", "teacher_module_1", "lesson_1", "teacher_practice_1", "assessment_2", "teacher_exam_attempt_1")
        waitForText(home, "Entregas pendientes")
        // Matching the whole text 04 keeps the click off longer texts that contain those digits;
        // back then returns to home's dashboard.
        click(home, "04", exact = true)
        waitForText(home, "Lucía Martín Rivas")
        home.onBackPressedDispatcher.onBackPressed()
        val module = open(home, "Fundamentos de la empresa", TeacherModuleActivity::class.java)
        waitForText(module, "1. La empresa y su organización")
        waitForText(open(module, "Abrir tema", LessonActivity::class.java), "Guía del tema")
        waitForText(open(module, "Entrenamiento", TeacherPracticeActivity::class.java, exact = true), "¿Quién dirige una empresa?")
        val assessment = open(module, "Examen: fundamentos de la empresa", TeacherAssessmentActivity::class.java)
        waitForText(assessment, "Intento 1")
        val attempt = open(assessment, "Abrir", TeacherExamAttemptActivity::class.java, exact = true)
        waitForText(attempt, "¿Qué documento muestra la estructura jerárquica de una empresa?")
    }

    @Test
    fun theStaffLibraryKeepsTheirSectionsForOfflineUse() {
        // The users section must be absent: for this role the library stores only the sections
        // that are clicked below.
        val home = storeThenGoOffline("600000005", "dashboard", "staff_section_admissions", "staff_section_enrollments", "staff_section_payments")
        assertEquals(null, cache.get("staff_section_users"))
        waitForText(home, "Últimos registros")
        val expected = mapOf("01" to "Pablo Ruiz Medina", "02" to "Lucía Martín Rivas", "04" to "Lucía Martín Rivas · Cuota 1")
        // Each number starts StaffSectionActivity, which must draw an item from its stored
        // section.
        for ((number, item) in expected) waitForText(open(home, number, StaffSectionActivity::class.java, exact = true), item)
    }
}
