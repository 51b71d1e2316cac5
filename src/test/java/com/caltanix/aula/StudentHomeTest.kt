/*
 * Checks the student's home in MainActivity, its sections and CourseActivity against the seeded
 * data. home() signs in as STUDENT and waits for the greeting. Tests then read shown texts in
 * order, tap by label, and check through Robolectric's queue which activity was started and with
 * which extra. Sections open inside MainActivity and are left with the back button, after which
 * the greeting must come back. The last two tests set the stub offline and reset it to check
 * cached screens and a session that has expired.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Home, Mis cursos, Mis calificaciones, Actividades and Clases, course: the student's seeded data. */
class StudentHomeTest : ScreenHarness() {
    private fun home(): MainActivity {
        signIn(STUDENT)
        return launch(MainActivity::class.java).also { waitForText(it, "Hola, Lucía") }
    }

    /**
     * nextStartedActivity removes the intent from the queue, so each call checks the next activity
     * started.
     */
    private fun started(from: Activity, type: Class<*>): Intent {
        val intent = shadowOf(from).nextStartedActivity ?: error("nothing was started")
        assertEquals(type.name, intent.component?.className)
        return intent
    }

    private fun section(main: MainActivity) = main.findViewById<TextView>(R.id.sectionTitle).text.toString()

    private fun back(main: MainActivity) = main.findViewById<View>(R.id.sectionBackButton).performClick()

    /** The text shown [n] places after [text]. */
    private fun after(activity: Activity, text: String, n: Int = 1) = texts(activity).let { it[it.indexOf(text) + n] }

    /**
     * Collects every ImageView under a view, visible or not, depth first.
     */
    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun homeGreetsTheStudentAndOpensEveryPage() {
        val home = home()
        // Seed: the exercise of lesson 1 and the exam with attempts left are pending.
        assertEquals("2", after(home, "Actividades"))
        // The progress line is two texts after the course title, past one text in between.
        assertEquals("40% completado", after(home, "Liderazgo y comunicación", 2))
        assertTrue(shows(home, "Tutoría: organización de la empresa"))
        val container = home.findViewById<ViewGroup>(R.id.contentContainer)
        // Pictures arrive later; the wait ends when both ImageViews hold a decoded BitmapDrawable.
        waitFor("course pictures") { images(container).let { it.size == 2 && it.all { image -> image.drawable is BitmapDrawable } } }
        assertTrue(stub.requestCount("/api/v1/course-image") > 0)

        // Each tap must start its screen with the id of the tapped item as an extra.
        click(home, "Liderazgo y comunicación")
        assertEquals(2, started(home, LessonActivity::class.java).getIntExtra("lesson_id", 0))
        click(home, "ADM-101")
        assertEquals(1, started(home, CourseActivity::class.java).getIntExtra("program_id", 0))
        click(home, "Organigrama de una empresa")
        assertEquals(1, started(home, AssessmentActivity::class.java).getIntExtra("assessment_id", 0))

        // The section title can differ from the button label: Calificaciones opens Mis
        // calificaciones.
        for ((action, title) in listOf("Mis cursos" to "Mis cursos", "Actividades" to "Actividades",
            "Calificaciones" to "Mis calificaciones", "Clases" to "Clases")) {
            click(home, action)
            assertEquals(title, section(home))
            back(home)
            waitForText(home, "Hola, Lucía")
        }
        // Pagos opens its own activity rather than a section.
        click(home, "Pagos")
        started(home, StudentPaymentsActivity::class.java)
    }

    @Test
    fun myCoursesListsTheCatalogWithProgressAndOpensACourse() {
        val home = home()
        click(home, "Mis cursos")
        waitForText(home, "Abrir")
        // Lessons at 100, 40 and 0 percent.
        assertEquals(listOf("Mis cursos", "Gestión Administrativa", "ADM-101", "47%", "Abrir"), texts(home).dropWhile { it != "Mis cursos" })
        click(home, "Abrir")
        val course = follow(home, CourseActivity::class.java)
        waitForText(course, "MÓDULOS Y TEMAS")
    }

    @Test
    fun gradesShowTheGradeOutOfTenOrPending() {
        val home = home()
        click(home, "Calificaciones")
        waitForText(home, "/ 10")
        // The grade is two texts after the assessment title; an ungraded one shows Pendiente in
        // the same place.
        assertEquals("7.50 / 10", after(home, "Caso práctico: presupuesto familiar", 2))
        assertEquals("Pendiente", after(home, "Organigrama de una empresa", 2))
    }

    @Test
    fun activitiesAndClassesListEverythingAndHandTheMeetingToAnotherApp() {
        val home = home()
        click(home, "Actividades")
        // The filter keeps the type labels and titles containing empresa; texts starting with La
        // are dropped.
        assertEquals(listOf("Ejercicio", "Organigrama de una empresa", "Examen", "Examen: fundamentos de la empresa"),
            texts(home).filter { it in setOf("Ejercicio", "Examen") || it.contains("empresa") && !it.startsWith("La ") })
        click(home, "Examen: fundamentos")
        assertEquals(2, started(home, AssessmentActivity::class.java).getIntExtra("assessment_id", 0))

        back(home)
        waitForText(home, "Hola, Lucía")
        click(home, "Clases")
        // The message is the full list of texts, to help when this fails.
        assertTrue(texts(home).toString(), texts(home).containsAll(listOf("Tutoría: organización de la empresa", "Fundamentos de la empresa",
            "Clase en directo: el balance", "Contabilidad básica")))
        click(home, "Entrar a clase")
        val view = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://meet.example/adm-101-tutoria", view.dataString)
        // No app to take the address: the tap does nothing.
        while (shadowOf(home).nextStartedActivity != null) Unit
        // From here on, Robolectric treats startActivity with no matching activity as unresolvable
        // and throws ActivityNotFoundException.
        shadowOf(home.application).checkActivities(true)
        click(home, "Entrar a clase")
        assertNull(shadowOf(home).nextStartedActivity)
        // The screen must stay open after the failed hand-off.
        assertFalse(home.isFinishing)
    }

    @Test
    fun courseShowsItsProgramModulesAndLessonsAndOpensALesson() {
        signIn(STUDENT)
        val course = launch(CourseActivity::class.java, Intent().putExtra("program_id", 1).putExtra("program_title", "Gestión Administrativa"))
        waitForText(course, "1. La empresa y su organización")
        // The four texts from the code onward are the code, title, description and duration with
        // mode.
        assertEquals(listOf("ADM-101", "Gestión Administrativa", "Organización de la empresa, documentación y contabilidad básica.", "12 meses · En línea"),
            texts(course).dropWhile { it != "ADM-101" }.take(4))
        assertTrue(texts(course).containsAll(listOf("1. Fundamentos de la empresa", "2. Contabilidad básica", "1. El balance de situación")))
        // Progress is read one text after each lesson title.
        assertEquals("100% completado", after(course, "1. La empresa y su organización"))
        assertEquals("40% completado", after(course, "2. Liderazgo y comunicación"))
        click(course, "2. Liderazgo y comunicación")
        val lesson = follow(course, LessonActivity::class.java)
        waitForText(lesson, "Funciones de la dirección y comunicación interna.")
    }

    @Test
    fun homeDrawsTheCachedDashboardOfflineAndAnExpiredSessionSignsOut() {
        signIn(STUDENT)
        stub.setOffline(true)
        // Offline with nothing cached shows the empty message. One online launch stores the
        // dashboard, which the next offline launch draws.
        waitForText(launch(MainActivity::class.java), "Todavía no hay datos guardados en este dispositivo.")
        stub.setOffline(false)
        waitForText(launch(MainActivity::class.java), "Hola, Lucía")
        stub.setOffline(true)
        assertTrue(shows(launch(MainActivity::class.java), "Liderazgo y comunicación"))

        // After the reset the session is no longer accepted, so the screen clears it and starts
        // LoginActivity.
        stub.reset()
        val expired = launch(MainActivity::class.java)
        waitFor("the sign-out") { !SessionStore(context).hasSession() }
        started(expired, LoginActivity::class.java)
    }

    @Test
    fun courseComesFromTheCacheOfflineAndShowsNoProgressToStaff() {
        signIn(STUDENT)
        val intent = Intent().putExtra("program_id", 1)
        waitForText(launch(CourseActivity::class.java, intent), "MÓDULOS Y TEMAS")
        stub.setOffline(true)
        assertTrue(shows(launch(CourseActivity::class.java, intent), "12 meses · En línea"))
        // Program 2 was never opened here, so offline there is nothing cached to show.
        waitForText(launch(CourseActivity::class.java, Intent().putExtra("program_id", 2)), "Este curso todavía no está guardado en el dispositivo.")
        // Launched without program_id, the screen finishes at once.
        assertTrue(launch(CourseActivity::class.java).isFinishing)

        stub.reset()
        // A different account, for which program 2 loads with no completado lines.
        signIn("600000003")
        val staff = launch(CourseActivity::class.java, Intent().putExtra("program_id", 2))
        waitForText(staff, "6 meses · Híbrida")
        assertTrue(shows(staff, "1. Fórmulas y funciones"))
        assertFalse(shows(staff, "completado"))
    }
}
