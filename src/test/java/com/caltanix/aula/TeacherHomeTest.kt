/*
 * Robolectric tests of the teacher's side: the home screen with its numbered pages, the module
 * screen, and the screens these start. A test signs in as TEACHER, launches MainActivity or
 * TeacherModuleActivity, and checks drawn texts against the seed. It follows started intents by
 * hand or through follow. backThen checks the return to home from its dashboard cache by marking
 * that cache stale and then waiting until home's own fetch replaces it. The module tests also
 * drive an upload round trip through receiveResult, and check access, cache and expired-session
 * cases against the stub.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Teacher home, its Módulos / Evaluación / Estudiantes pages and the module screen. */
class TeacherHomeTest : ScreenHarness() {
    /**
     * Waiting for the greeting confirms that home has drawn the teacher's data.
     */
    private fun home(): MainActivity {
        signIn(TEACHER)
        return launch(MainActivity::class.java).also { waitForText(it, "Hola, Carlos") }
    }

    /**
     * The title travels as its own extra next to the module id.
     */
    private fun module(id: Int, title: String) = launch(TeacherModuleActivity::class.java,
        Intent().putExtra("module_id", id).putExtra("module_title", title))

    /** Back to home, drawn at once from its cache, then straight on to [action] while home's fresh copy is on its way. */
    private fun backThen(main: MainActivity, action: String) {
        val cache = CacheStore(context)
        // Putting "stale":1 as the first member marks the cached copy, so the test can tell when
        // home's fetch has overwritten it. This assumes the cached value is a JSON object's text.
        cache.put("dashboard", cache.get("dashboard")!!.replaceFirst("{", "{\"stale\":1,"))
        main.onBackPressedDispatcher.onBackPressed()
        // The check runs without waiting, which shows home draws from its cache as soon as it
        // returns.
        assertTrue(shows(main, "Hola, Carlos"))
        click(main, action, exact = true)
        waitFor("home's fresh copy") { cache.get("dashboard")?.contains("stale") == false }
        // Idling the main looper lets the redraw from the fresh copy finish before the caller
        // checks the page.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun homeShowsTheTeachersDayAndOpensModulesAndPendingWork() {
        val main = home()
        // Seed: programs 1 and 2 with three modules, one enrolled student, a submission and an
        // exam attempt awaiting correction, three classes to come.
        val texts = texts(main)
        // indexOfSubList needs these eight texts to be consecutive and in this order, so each
        // count sits right before its label. The full list is the failure message.
        assertTrue(texts.toString(), java.util.Collections.indexOfSubList(texts,
            listOf("3", "Módulos", "1", "Estudiantes", "2", "Por corregir", "3", "Próximas clases")) >= 0)
        listOf("01", "Módulos", "02", "Clases", "03", "Evaluación", "04", "Estudiantes").forEach { assertTrue(it, it in texts) }
        listOf("Fundamentos de la empresa", "Contabilidad básica", "Hojas de cálculo", "Ofimática Profesional",
            "Tutoría: organización de la empresa", "Clase en directo: el balance", "Taller de fórmulas").forEach { assertTrue(it, shows(main, it)) }

        click(main, "Contabilidad básica")
        // Robolectric only records the start. The intent is relaunched below to check that the
        // module screen loads its lessons.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TeacherModuleActivity::class.java.name, started.component?.className)
        assertEquals(2, started.getIntExtra("module_id", 0))
        waitForText(launch(TeacherModuleActivity::class.java, started), "El balance de situación")

        click(main, "Reflexión sobre el liderazgo")
        val assessment = follow(main, TeacherAssessmentActivity::class.java)
        waitForText(assessment, "Un buen líder escucha, decide y da ejemplo.")
        // The item to correct opens the assessment with id 5.
        assertEquals(5, assessment.intent.getIntExtra("assessment_id", 0))
    }

    @Test
    fun numberedActionsOpenModulesClassesEvaluationAndStudents() {
        val main = home()
        click(main, "Módulos", exact = true)
        // filter keeps screen order, so this checks the order of the modules, not just their
        // presence.
        assertEquals(listOf("Fundamentos de la empresa", "Contabilidad básica", "Hojas de cálculo"),
            texts(main).filter { it in setOf("Fundamentos de la empresa", "Contabilidad básica", "Hojas de cálculo") })
        // Switching to the Módulos page drops home's summary counts.
        assertFalse(shows(main, "Por corregir"))
        click(main, "Hojas de cálculo")
        assertEquals(3, shadowOf(main).nextStartedActivity.getIntExtra("module_id", 0))
        backThen(main, "Clases")
        listOf("Taller de fórmulas", "Hojas de cálculo", "Ofimática Profesional", "Entrar a clase").forEach { assertTrue(it, shows(main, it)) }
        backThen(main, "Evaluación")
        listOf("Ejercicio · Publicado", "Organigrama de una empresa", "Examen · Borrador", "Examen: contabilidad básica",
            "Tabla de gastos con fórmulas", "Hojas de cálculo").forEach { assertTrue(it, shows(main, it)) }
        assertEquals(6, texts(main).count { it.contains(" · ") })
        click(main, "Examen: contabilidad básica")
        assertEquals(3, shadowOf(main).nextStartedActivity.getIntExtra("assessment_id", 0))
        backThen(main, "Estudiantes")
        // Lucía's progress in program 1: lessons at 100, 40 and 0 percent.
        waitForText(main, "47% de progreso")
        listOf("Lucía Martín Rivas", "Gestión Administrativa", STUDENT).forEach { assertTrue(it, shows(main, it)) }
    }

    @Test
    fun moduleListsLessonsAndAssessmentsAndOpensEachTool() {
        signIn(TEACHER)
        val screen = module(1, "Fundamentos de la empresa")
        waitForText(screen, "1. La empresa y su organización")
        listOf("5 materiales · Entrenamiento activo", "2. Liderazgo y comunicación", "0 materiales",
            "Ejercicio · Publicado", "Organigrama de una empresa", "Examen · Publicado", "Reflexión sobre el liderazgo")
            .forEach { assertTrue(it, shows(screen, it)) }

        click(screen, "Abrir tema")
        waitForText(follow(screen, LessonActivity::class.java), "Elementos de la empresa, departamentos y organigrama.")
        // Exact matching keeps "Entrenamiento activo" from matching.
        click(screen, "Entrenamiento", exact = true)
        val practice = follow(screen, TeacherPracticeActivity::class.java)
        waitForText(practice, "¿Quién dirige una empresa?")
        click(screen, "Examen: fundamentos de la empresa")
        waitForText(follow(screen, TeacherAssessmentActivity::class.java), "Intento 1")

        // A link added to lesson 2 comes back as RESULT_OK and the module is drawn again.
        clickNth(screen, "Subir material", 1)
        // Peeking keeps a copy of the intent, so it can be handed back with receiveResult after
        // follow has consumed it.
        val uploadIntent = shadowOf(screen).peekNextStartedActivity()
        val upload = follow(screen, MaterialUploadActivity::class.java)
        // Index 1 is lesson 2's upload button, so the upload screen gets lesson_id 2.
        assertEquals(2, upload.intent.getIntExtra("lesson_id", 0))
        editByHint(upload, "Ej.: Tema 1 · Presentación").setText("Lectura sobre liderazgo")
        editByHint(upload, "https://…").setText("https://recursos.example/liderazgo")
        click(upload, "Subir material")
        waitFor("the upload to finish") { upload.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(upload).resultCode)
        // The fetch count is taken before either result comes back.
        val fetched = stub.requestCount("/api/v1/teacher/module")
        shadowOf(screen).receiveResult(uploadIntent, Activity.RESULT_CANCELED, null)
        // A cancelled result causes no reload.
        assertEquals(fetched, stub.requestCount("/api/v1/teacher/module"))
        shadowOf(screen).receiveResult(uploadIntent, Activity.RESULT_OK, null)
        // RESULT_OK causes exactly one reload, and lesson 2 now counts one material.
        waitForText(screen, "1 materiales")
        assertEquals(fetched + 1, stub.requestCount("/api/v1/teacher/module"))
    }

    @Test
    fun moduleScreenKeepsOutOthersAndWorksFromItsCache() {
        signIn(STUDENT)
        // A student is turned away, and the screen finishes at once.
        assertTrue(launch(TeacherModuleActivity::class.java, Intent().putExtra("module_id", 1)).isFinishing)
        signIn(TEACHER)
        // Module id 0 also finishes at once.
        assertTrue(module(0, "").isFinishing)

        waitForText(module(99, "Otro"), "Módulo no encontrado.")
        waitForText(module(1, "Fundamentos"), "Reflexión sobre el liderazgo")
        stub.setOffline(true)
        // Module 1 was fetched online just before, so offline it is drawn from its cache. Module 2
        // was never fetched, so it shows the not-stored message.
        val cached = module(1, "Fundamentos")
        waitForText(module(2, "Contabilidad básica"), "Este módulo todavía no está guardado en el dispositivo.")
        assertTrue(shows(cached, "Reflexión sobre el liderazgo"))

        stub.setOffline(false)
        stub.reset()   // the stored token is no longer known: a 401 signs out
        val expired = module(1, "Fundamentos")
        waitFor("the sign-in screen") { expired.isFinishing }
        // The expired session starts the sign-in screen and clears the stored session.
        assertEquals(LoginActivity::class.java.name, shadowOf(expired).nextStartedActivity.component?.className)
        assertFalse(SessionStore(context).hasSession())
    }

    /**
     * Takes the first EditText with this exact hint, hidden ones included. With none it throws
     * NoSuchElementException.
     */
    private fun editByHint(activity: Activity, hint: String): EditText =
        allViews(activity.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    private fun clickNth(activity: Activity, text: String, n: Int) {
        // Buttons are TextViews, so they match by their whole text, hidden ones included. The
        // looper is idled so the click's handlers have run before the caller looks.
        allViews(activity.window.decorView).filterIsInstance<android.widget.TextView>().filter { it.text.toString() == text }[n].performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/**
 * Lists root and then all its descendants in preorder. Both helpers in TeacherHomeTest search this
 * list.
 */
private fun allViews(root: android.view.View): List<android.view.View> =
    listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
