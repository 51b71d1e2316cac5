/*
 * Exercises the staff side of home and the shared navigation against the stub API, signing in as
 * admin, director, secretary or chief, and at times as the student or teacher. Tests read the
 * screen as the flat list of visible texts from ScreenHarness, check their order with slice and
 * assertRun, and check each started screen through the intent that home left behind.
 * StaffSectionActivity is also driven directly through its section and title extras: online,
 * offline from CacheStore, and with a revoked token. The last tests cover home's back handling, a
 * late answer arriving after the user has moved on, and a sign-out that clears the session, the
 * cache and the server token.
 */
package com.caltanix.aula

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Staff home, staff section, navigation sheet and back, account and sign out. */
class StaffTest : ScreenHarness() {
    private val admin = "600000003"
    private val director = "600000004"
    private val secretary = "600000005"
    private val chief = "600000006"
    /**
     * Maps each label to the section key that StaffSectionActivity receives; Programas is not here
     * because 03 draws inside home.
     */
    private val sections = mapOf("Admisión" to "admissions", "Matrículas" to "enrollments", "Pagos" to "payments", "Usuarios" to "users", "Informes" to "reports")

    /** Signs in and opens home with the stand-in's dashboard drawn (the notification prompt granted beforehand). */
    private fun home(phone: String, marker: String = "Últimos registros"): MainActivity {
        // Granting the notification permission before home opens keeps a permission prompt from
        // covering the dashboard.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn(phone)
        // Waiting for marker means the background dashboard load has drawn before the test reads
        // texts; a student or teacher home passes its own marker.
        return launch(MainActivity::class.java).also { waitForText(it, marker) }
    }

    /** The texts from [first] to [last], both included. */
    private fun slice(activity: android.app.Activity, first: String, last: String): List<String> =
        texts(activity).let { it.subList(it.indexOf(first), it.indexOf(last) + 1) }

    /**
     * windowed slides a window the length of run across all texts and passes when one window
     * equals run in order; e.g. run 1, Matrículas, 1, Profesores must appear as four adjacent
     * texts.
     */
    private fun assertRun(all: List<String>, vararg run: String) =
        assertTrue("${run.toList()} in $all", all.windowed(run.size).any { it == run.toList() })

    /**
     * Checks the intent without launching it: the class, the section key looked up from label in
     * sections, and label passed on as the title.
     */
    private fun assertSection(started: Intent?, label: String) {
        assertEquals(StaffSectionActivity::class.java.name, started?.component?.className)
        assertEquals(sections[label], started?.getStringExtra("section"))
        assertEquals(label, started?.getStringExtra("title"))
    }

    @Test
    fun staffHomeShowsEachRolesActionsCountsEnrollmentsAndPayments() {
        // Action numbers 01, 02, 04, 05 and 06 each start a section; 03 is left out because it
        // draws the programs inside home.
        val actions = listOf("01" to "Admisión", "02" to "Matrículas", "04" to "Pagos", "05" to "Usuarios", "06" to "Informes")
        val all6 = listOf("01", "02", "03", "04", "05", "06")
        // Admin and director get all six actions, the secretary 01, 02 and 04, and the chief 03
        // and 06.
        val roles = mapOf(admin to all6, director to all6, secretary to listOf("01", "02", "04"), chief to listOf("03", "06"))
        for ((phone, numbers) in roles) {
            val home = home(phone)
            // Only the two-digit texts between Accesos and the activity heading are action
            // numbers, so this gives the role's actions in screen order.
            val shown = slice(home, "Accesos", "ACTIVIDAD DEL CENTRO").filter { it.matches(Regex("\\d\\d")) }
            assertEquals(phone, numbers, shown)
            val all = texts(home)
            assertRun(all, "1", "Estudiantes", "2", "Programas")
            assertRun(all, "1", "Matrículas", "1", "Profesores")
            assertRun(all, "Últimos registros", "Lucía Martín Rivas", "Gestión Administrativa")
            for ((number, label) in actions.filter { it.first in shown }) {
                click(home, number, exact = true)
                // nextStartedActivity takes the intent off the queue, so each click is checked
                // against the screen that it alone started.
                assertSection(shadowOf(home).nextStartedActivity, label)
            }
            // The chief's home has no payments summary; the other roles show the counts and the
            // amount, and the amount opens Pagos.
            if (phone == chief) {
                assertFalse(all.contains("Importe confirmado"))
            } else {
                assertRun(all, "2", "Confirmados", "0", "Pendientes", "Importe confirmado", "75000 FCFA")
                click(home, "Importe confirmado")
                assertSection(shadowOf(home).nextStartedActivity, "Pagos")
            }
            // 03, clicked last, draws the program list in place of home.
            if ("03" !in numbers) continue
            // 03 is clicked last because it replaces home's content; the section title and a
            // program with its open button must appear.
            click(home, "03", exact = true)
            assertEquals("Programas", home.findViewById<TextView>(R.id.sectionTitle).text)
            waitForText(home, "Ofimática Profesional")
            assertTrue(shows(home, "Abrir"))
        }
    }

    @Test
    fun staffSectionListsTheStandInsItemsThenServesItsStoredCopy() {
        val home = home(admin)
        val expected = mapOf(
            "01" to listOf("Pablo Ruiz Medina", "Pendiente", "Sara Molina Pérez", "Aceptado"),
            "02" to listOf("Lucía Martín Rivas", "Gestión Administrativa · ", "Activo"),
            "04" to listOf("Lucía Martín Rivas · Cuota 1", "50.000 FCFA · CALTANIX Móvil", "Confirmado"),
            "05" to listOf("Marta Castro León", "Secretario · 600000005"),
            "06" to listOf("Matrículas activas", "Importe confirmado", "75.000 FCFA"),
        )
        // follow launches the started section, so each number's items are checked on a real
        // StaffSectionActivity filled from the stub.
        for ((number, items) in expected) {
            click(home, number, exact = true)
            val section = follow(home, StaffSectionActivity::class.java)
            items.forEach { waitForText(section, it) }
        }
        // The stored copy is drawn when the stand-in does not answer, and the fresh answer replaces it.
        libraryDone()
        // With the library run finished, the stored users section holds the stub's answer, and no
        // later run can overwrite the copy put below.
        val cache = CacheStore(context)
        assertTrue(cache.get("staff_section_users")!!.contains("Marta Castro León"))
        // A distinct title shows that what is drawn offline came from this copy and not from the
        // stub.
        cache.put("staff_section_users", """{"items":[{"title":"Copia guardada","status":"active"}]}""")
        stub.setOffline(true)
        val intent = Intent().putExtra("section", "users").putExtra("title", "Usuarios")
        val asked = stub.requestCount("/api/v1/staff/section")
        val offline = launch(StaffSectionActivity::class.java, intent)
        // The rising request count shows that the screen tried the stub before drawing the stored
        // copy; settle then runs what its thread posted.
        waitFor("the request") { stub.requestCount("/api/v1/staff/section") > asked }
        settle("StaffSectionActivity")
        assertTrue(shows(offline, "Copia guardada"))
        // The not-stored message must not appear when a copy exists.
        assertFalse(shows(offline, "todavía no está guardada"))
        stub.setOffline(false)
        val online = launch(StaffSectionActivity::class.java, intent)
        waitForText(online, "Marta Castro León")
        assertFalse(shows(online, "Copia guardada"))
    }

    @Test
    fun staffSectionSaysWhatIsMissingOrRefused() {
        signIn(secretary)
        // open builds the intent with a fixed title; open(null) gives an intent whose section
        // extra is null.
        fun open(section: String?) = launch(StaffSectionActivity::class.java, Intent().putExtra("section", section).putExtra("title", "Sección"))
        stub.setOffline(true)
        // Offline, with no stored copy for admissions, the screen says the section is not stored.
        waitForText(open("admissions"), "Esta sección todavía no está guardada en el dispositivo.")
        stub.setOffline(false)
        // users is outside the secretary's sections, and the refusal is shown as a lack of access.
        waitForText(open("users"), "No tienes acceso a esta sección.")
        // With no section, the screen finishes at once.
        assertTrue(open(null).isFinishing)
        // A token the stand-in no longer accepts ends the session.
        ApiClient.post("/api/v1/auth/logout", com.google.gson.JsonObject(), SessionStore(context).token)
        val expired = open("payments")
        // The screen finishes only after its request is refused, so the wait polls isFinishing.
        waitFor("the login screen") { expired.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(expired).nextStartedActivity?.component?.className)
        assertFalse(SessionStore(context).hasSession())
    }

    @Test
    fun navigationSheetListsEachRolesEntriesAndBackReturnsHome() {
        // Several labels share one subtitle, so the sheet check compares each label together with
        // its subtitle.
        val subtitles = mapOf(
            "Inicio" to "Resumen y actividad principal", "Mis cursos" to "Programas, módulos, temas y recursos",
            "Contenido didáctico" to "Programas, módulos, temas y recursos", "Módulos" to "Programas, módulos, temas y recursos",
            "Actividades" to "Tareas, ejercicios y exámenes", "Evaluación" to "Tareas, ejercicios y exámenes",
            "Clases" to "Sesiones programadas y acceso", "Mis calificaciones" to "Resultados y progreso académico",
            "Pagos" to "Estado, cuotas y comprobantes", "Admisión" to "Solicitudes y nuevos ingresos",
            "Matrículas" to "Inscripciones activas", "Estudiantes" to "Seguimiento del alumnado",
            "Informes" to "Datos académicos y económicos", "Usuarios" to "Perfiles, roles y accesos", "Mi cuenta" to "Datos personales y sesión",
        )
        val staffAll = listOf("Inicio", "Admisión", "Matrículas", "Pagos", "Contenido didáctico", "Informes", "Usuarios", "Mi cuenta")
        // linkedMapOf keeps insertion order, so the roles are checked in this order, and home ends
        // as the chief's screen used by the back checks at the end.
        val roles = linkedMapOf(
            STUDENT to ("MI FORMACIÓN" to listOf("Inicio", "Mis cursos", "Actividades", "Mis calificaciones", "Clases", "Pagos", "Mi cuenta")),
            TEACHER to ("Entregas pendientes" to listOf("Inicio", "Módulos", "Clases", "Evaluación", "Estudiantes", "Mi cuenta")),
            admin to ("Últimos registros" to staffAll), director to ("Últimos registros" to staffAll),
            secretary to ("Últimos registros" to listOf("Inicio", "Admisión", "Matrículas", "Pagos", "Mi cuenta")),
            chief to ("Últimos registros" to listOf("Inicio", "Contenido didáctico", "Informes", "Mi cuenta")),
        )
        lateinit var home: MainActivity
        for ((phone, pair) in roles) {
            // Clearing the cache keeps one role's stored dashboard from being drawn for the next
            // role.
            CacheStore(context).clear()
            home = home(phone, pair.first)
            val header = home.findViewById<View>(R.id.sectionHeader)
            // menu opens the navigation sheet again and returns its window's decor view, taken
            // from the latest dialog.
            fun menu(): View {
                home.findViewById<View>(R.id.menuButton).performClick()
                shadowOf(android.os.Looper.getMainLooper()).idle()
                return ShadowDialog.getLatestDialog().window!!.decorView
            }
            // Each two-digit text is followed by its label and its subtitle, so this rebuilds
            // entries such as 01 Inicio · Resumen y actividad principal, in screen order.
            val shown = texts(menu()).let { t -> t.indices.filter { t[it].matches(Regex("\\d\\d")) }.map { "${t[it]} ${t[it + 1]} · ${t[it + 2]}" } }
            // Expected entries are numbered from 01 in list order, so the sheet must list exactly
            // the role's entries in that order.
            assertEquals(pair.second.mapIndexed { i, label -> "%02d %s · %s".format(i + 1, label, subtitles[label]) }, shown)
            ShadowDialog.getLatestDialog().dismiss()
            // The Director's entries are the Administrador's, opened by the same code.
            for (label in if (phone == director) emptyList() else pair.second) {
                // clickIn matches whole texts only, because labels such as Pagos also appear
                // inside subtitles and other texts.
                clickIn(menu(), label)
                val started = shadowOf(home).nextStartedActivity
                when {
                    // A hidden section header means home's dashboard is showing.
                    label == "Inicio" -> assertEquals(View.GONE, header.visibility)
                    // For the student, Pagos starts the payments screen instead of a staff
                    // section.
                    label == "Pagos" && phone == STUDENT -> assertEquals(StudentPaymentsActivity::class.java.name, started?.component?.className)
                    label in sections -> {
                        assertSection(started, label)
                        val section = launch(StaffSectionActivity::class.java, started!!)
                        section.findViewById<View>(R.id.backButton).performClick()
                        // The section's back button finishes that activity.
                        assertTrue(section.isFinishing)
                    }
                    else -> {
                        // Other labels draw inside home: nothing starts, and the title equals the
                        // label, except Contenido didáctico, which is titled Programas.
                        assertNull(started)
                        assertEquals(if (label == "Contenido didáctico") "Programas" else label, home.findViewById<TextView>(R.id.sectionTitle).text)
                        // The progress bar gone means the section has finished loading before back
                        // is pressed.
                        waitFor("$label to load") { home.findViewById<View>(R.id.progress).visibility == View.GONE }
                        home.onBackPressedDispatcher.onBackPressed()
                        assertEquals(View.GONE, header.visibility)
                    }
                }
            }
        }
        // Back at home asks before closing.
        home.onBackPressedDispatcher.onBackPressed()
        // The confirm dialog is the latest alert: its negative button keeps home open, and the
        // positive button below finishes it.
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("¿Quieres cerrar la aplicación?", shadowOf(ask).message)
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun anAnswerArrivingAfterTheUserMovedOnDoesNotDrawOverTheNewSection() {
        val home = home(STUDENT, "MI FORMACIÓN")
        click(home, "Actividades")
        // The monitor is released only after the Clases click, so the answers for both home and
        // Clases arrive afterwards; settle then runs whatever they post.
        synchronized(stub.state()) {
            // Back draws home from its stored copy; its fresh copy is held back until Clases is open.
            home.onBackPressedDispatcher.onBackPressed()
            click(home, "Clases")
        }
        settle("MainActivity")
        assertEquals("Clases", home.findViewById<TextView>(R.id.sectionTitle).text)
        assertTrue(shows(home, "Entrar a clase"))
        // The late answer for home must not be drawn: the student dashboard's heading stays absent
        // while Clases is shown.
        assertFalse(shows(home, "MI FORMACIÓN"))
    }

    @Test
    fun accountShowsTheSessionAndSignOutEndsItEverywhere() {
        val home = home(secretary)
        // Waiting for the library run ensures the stored admissions section exists before
        // sign-out, so its removal below can be seen.
        libraryDone()
        val session = SessionStore(context)
        val cache = CacheStore(context)
        val token = session.token
        assertTrue(cache.get("staff_section_admissions") != null)
        home.findViewById<View>(R.id.accountButton).performClick()
        // The account panel lists the name, the role and the phone between its heading and the
        // sign-out button.
        assertRun(texts(home), "Mi cuenta", "Marta Castro León", "Secretario", "600000005", "Cerrar sesión")
        click(home, "Cerrar sesión")
        waitFor("the login screen") { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
        // Exactly one logout request shows that sign-out told the server once.
        assertEquals(1, stub.requestCount("/api/v1/auth/logout"))
        assertFalse(session.hasSession())
        // Sign-out clears the cached dashboard and the stored sections as well as the session.
        assertNull(cache.get("dashboard"))
        assertNull(cache.get("staff_section_admissions"))
        // The old token is refused with 401, so the session ended at the server too.
        val refused = runCatching { ApiClient.get("/api/v1/dashboard", token) }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).statusCode)
    }

    /** Waits for the app's background threads running code of [marker] to end, then runs what they posted. */
    private fun settle(marker: String) {
        // Any live thread other than the test thread whose stack holds a class name containing the
        // marker is joined for up to ten seconds.
        Thread.getAllStackTraces().filter { (thread, stack) -> thread != Thread.currentThread() && stack.any { marker in it.className } }
            .keys.forEach { it.join(10_000) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Unlike click, searches a given root such as the sheet's window, skips the visibility check
     * and takes the first whole-text match in depth-first order; a match that is not clickable
     * hands the click to its nearest clickable parent.
     */
    private fun clickIn(root: View, text: String) {
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(root) ?: error("no \"$text\" in ${texts(root)}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
