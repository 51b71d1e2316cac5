/*
 * Builds the signed-in home screen in code, drawing every section into one content container and
 * choosing layout and menu entries from the session role string. Data comes through
 * loadCachedJson, which first draws any cached JSON for a key, then fetches fresh JSON on a
 * background thread, stores it and redraws on the UI thread. currentSection records which view is
 * showing so back returns to home first, and currentDashboard keeps the last dashboard so menu
 * entries can redraw its lists without a new request. Each start and resume also replays queued
 * offline operations and starts the offline library.
 */
package com.caltanix.aula

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityMainBinding
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Every section is drawn into binding.contentContainer, so each renderer must clear that container
 * before it adds views; otherwise a cached draw and the network draw would stack on top of each
 * other.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    /**
     * Only checkForAppUpdate uses this client, so it is built lazily on that background thread on
     * first use and never for users who start the app offline.
     */
    private val updateClient by lazy { OkHttpClient() }
    /**
     * Holds one of "home", "courses", "grades", "activities", "classes", "modules", "evaluation",
     * "students" or "account"; navigateBackInsideApp only compares it with "home", so any new
     * section must set a value other than "home".
     */
    private var currentSection = "home"
    /**
     * Set only by renderDashboard and null until a dashboard has been drawn; menu entries that
     * need it fall back to loadHome while it is null.
     */
    private var currentDashboard: JsonObject? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback ignores the answer, since showUpdateNotification checks
     * the permission again each time it runs.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // When no session exists, openLogin finishes this activity and nothing below runs, so no
        // listeners are attached; onResume repeats the hasSession check, so this finishing
        // instance does no syncing either.
        if (!session.hasSession()) return openLogin()

        binding.topTitle.text = "Aula Caltanix"
        binding.menuButton.setOnClickListener { openNavigation() }
        binding.accountButton.setOnClickListener { renderAccount() }
        binding.sectionBackButton.setOnClickListener { navigateBackInsideApp() }
        // The callback is enabled from the start, so system back never closes the activity
        // directly; it always goes through navigateBackInsideApp, which only offers to exit from
        // home.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    navigateBackInsideApp()
                }
            },
        )
        // The permission prompt and the update check run before any content loads; the update
        // check, the sync and the network part of loadHome each run on their own thread, so their
        // results can arrive in any order.
        requestNotificationPermissionWhenNeeded()
        checkForAppUpdate()
        updateConnectionState()
        syncPendingOperations()
        OfflineLibrary.start(this, session, cache)
        loadHome()
    }

    override fun onResume() {
        super.onResume()
        // session is assigned in onCreate before the early return, so this guard together with
        // hasSession only skips work when the user was never logged in or has logged out.
        if (::session.isInitialized && session.hasSession()) {
            updateConnectionState()
            syncPendingOperations()
            // The queue sync and the offline library run again on every return to the screen, so
            // work queued in other activities is sent as soon as this one is visible and online.
            OfflineLibrary.start(this, session, cache)
        }
    }

    /**
     * Home is the only section that hides the section header, and its dashboard is read from the
     * "dashboard" cache key before the network copy replaces it.
     */
    private fun loadHome() {
        currentSection = "home"
        binding.sectionHeader.visibility = View.GONE
        binding.topTitle.text = "Aula Caltanix"
        loadCachedJson("dashboard", "/api/v1/dashboard") { data -> renderDashboard(data) }
    }

    private fun loadCourses() {
        currentSection = "courses"
        binding.sectionHeader.visibility = View.VISIBLE
        // Every role reads the same catalog endpoint and cache key; only the header text differs,
        // with "Estudiante" seeing "Mis cursos" and every other role "Programas".
        binding.sectionTitle.text = if (session.role == "Estudiante") "Mis cursos" else "Programas"
        binding.topTitle.text = "Aula Caltanix"
        loadCachedJson("catalog", "/api/v1/catalog") { data -> renderCourses(data) }
    }

    private fun loadGrades() {
        // Grades exist only for students, so other roles return here without changing
        // currentSection or clearing the screen.
        if (session.role != "Estudiante") return
        currentSection = "grades"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Mis calificaciones"
        binding.topTitle.text = "Aula Caltanix"
        loadCachedJson("grades", "/api/v1/grades") { data -> renderGrades(data) }
    }

    /**
     * Cache first, then network: when the key already has valid JSON, renderer runs twice, once
     * right away with the stored copy and once with the fresh one. Example: opening home offline
     * with a saved "dashboard" draws it at once, then the failed request leaves it on screen
     * instead of an empty-state message.
     */
    private fun loadCachedJson(
        cacheKey: String,
        path: String,
        renderer: (JsonObject) -> Unit,
    ) {
        binding.progress.visibility = View.VISIBLE
        val section = currentSection
        val cached = cache.get(cacheKey)
        // A blank or unparseable cache entry counts as no cache, so the spinner stays visible
        // until the request finishes either way.
        if (!cached.isNullOrBlank()) {
            val cachedData = runCatching { JsonParser.parseString(cached).asJsonObject }.getOrNull()
            if (cachedData != null) {
                renderer(cachedData)
                binding.progress.visibility = View.GONE
            }
        }
        // Each call starts a new plain thread for the request; every view change is posted back
        // through runOnUiThread, because views may only be touched on the main thread.
        Thread {
            try {
                val data = ApiClient.get(path, session.token)
                // The fresh JSON is written to the cache before it is drawn, so the next launch
                // can show this copy even without a connection.
                cache.put(cacheKey, data.toString())
                runOnUiThread {
                    // The response can arrive after the user has left, and the binding views would
                    // belong to a closed window, or after the user has moved to another section,
                    // so drawing is skipped then.
                    if (isFinishing || isDestroyed || section != currentSection) return@runOnUiThread
                    renderer(data)
                    binding.progress.visibility = View.GONE
                    updateConnectionState()
                }
            } catch (error: ApiException) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.progress.visibility = View.GONE
                    // A 401 ends the session even when cached data is already on screen: the
                    // stored session is cleared and login replaces this activity. Any other API
                    // error keeps the cached view and shows the empty-state message only when
                    // nothing was cached.
                    if (error.statusCode == 401) {
                        session.clear()
                        openLogin()
                    } else if (cached.isNullOrBlank() && currentSection == section) {
                        showState("Todavía no hay datos guardados en este dispositivo.")
                    }
                    updateConnectionState()
                }
            } catch (error: Exception) {
                // Any other failure, such as no connection or a body that cannot be read, follows
                // the same rule without the 401 branch: cached content stays, otherwise the
                // message is shown.
                runOnUiThread {
                    binding.progress.visibility = View.GONE
                    if (cached.isNullOrBlank() && currentSection == section) {
                        showState("Todavía no hay datos guardados en este dispositivo.")
                    }
                    updateConnectionState()
                }
            }
        }.start()
    }

    /**
     * A response without a "dashboard" object still draws a screen from an empty object;
     * "Estudiante" and "Profesor" get their own layouts and every other role string gets the staff
     * layout.
     */
    private fun renderDashboard(data: JsonObject) {
        val dashboard = data.objectValue("dashboard") ?: JsonObject()
        currentDashboard = dashboard
        binding.contentContainer.removeAllViews()
        when (session.role) {
            "Estudiante" -> renderStudentHome(dashboard)
            "Profesor" -> renderTeacherHome(dashboard)
            else -> renderStaffHome(dashboard)
        }
    }

    /**
     * Trims the name, splits it on runs of whitespace and keeps the first word, falling back to
     * the role. Example: " Ana María López " gives "Ana"; a blank name splits into one empty
     * string, which ifBlank turns into the role, such as "Profesor".
     */
    private fun firstName(): String {
        return session.name.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
            .ifBlank { session.role }
    }

    /**
     * Draws, in order: the greeting block with quick actions, the lesson to continue, up to four
     * courses, up to four tasks, then the class list from renderClasses.
     */
    private fun renderStudentHome(dashboard: JsonObject) {
        val summary = dashboard.objectValue("summary") ?: JsonObject()
        // The pair's first view is added to the screen, and its second is the inner container that
        // receives the quick-action rows below.
        val hero = heroContainer(
            "AULA CALTANIX",
            "Hola, ${firstName()}",
            "Continúa donde lo dejaste y revisa lo próximo.",
        )
        // The quick actions are stacked as horizontal rows of two; the third row has a single
        // action and a spacer.
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(14), 0, 0)
        }
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(heroQuickAction("Mis cursos") { loadCourses() })
            addView(
                heroQuickAction(
                    "Actividades",
                    summary.intValue("pending_tasks").toString(),
                ) { showStudentActivities(dashboard) },
            )
        }.also(actions::addView)
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                heroQuickAction("Calificaciones") { loadGrades() },
            )
            addView(
                heroQuickAction("Clases") {
                    showClassesPage(dashboard)
                },
            )
        }.also(actions::addView)
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                heroQuickAction("Pagos") {
                    startActivity(Intent(this@MainActivity, StudentPaymentsActivity::class.java))
                },
            )
            // An empty view with width 0 and weight 1 fills the second slot of the row, so the
            // single "Pagos" action sits in the same position as the buttons in the two-item rows.
            addView(
                View(this@MainActivity),
                LinearLayout.LayoutParams(0, dp(66), 1f),
            )
        }.also(actions::addView)
        hero.second.addView(actions)
        binding.contentContainer.addView(hero.first)

        dashboard.objectValue("continue_lesson")?.let { lesson ->
            val id = lesson.intValue("id")
            // The continue card is added only when the lesson has a positive id, because that id
            // is the only thing passed to LessonActivity.
            if (id > 0) {
                binding.contentContainer.addView(sectionHeading("CONTINUAR", "Sigue aprendiendo"))
                val (card, body) = cardContainer()
                body.addView(
                    ImageView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(170),
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(Color.parseColor("#EAF0F7"))
                        // The image is chosen from the program title by
                        // NativeImageLoader.courseImage; the colored background fills the view
                        // behind the image.
                        NativeImageLoader.load(this, NativeImageLoader.courseImage(lesson.stringValue("program_title")))
                    },
                )
                body.addView(
                    label(lesson.stringValue("program_title"), 9f, getColor(R.color.caltanix_blue), true)
                        .apply { setPadding(0, dp(12), 0, 0) },
                )
                body.addView(
                    label(lesson.stringValue("title"), 18f, bold = true)
                        .apply { setPadding(0, dp(7), 0, 0) },
                )
                // The module line is added only when the module title is not blank, so lessons
                // outside a module show no empty row.
                lesson.stringValue("module_title").takeIf(String::isNotBlank)?.let { moduleTitle ->
                    body.addView(
                        label(moduleTitle, 11f, getColor(R.color.caltanix_muted))
                            .apply { setPadding(0, dp(4), 0, 0) },
                    )
                }
                val percent = lesson.intValue("progress_percent")
                body.addView(progress(percent))
                body.addView(
                    label("$percent% completado", 10f, getColor(R.color.caltanix_muted)),
                )
                // The tap listener sits on the body, not on the card as in the course list, so
                // only the inner area opens LessonActivity.
                body.setOnClickListener {
                    startActivity(Intent(this, LessonActivity::class.java)
                        .putExtra("lesson_id", id))
                }
                binding.contentContainer.addView(card)
            }
        }

        // takeIf drops an empty array, so no section heading is drawn without cards under it.
        dashboard.arrayValue("courses")?.takeIf { it.size() > 0 }?.let { courses ->
            binding.contentContainer.addView(sectionHeading("MI FORMACIÓN", "Mis cursos"))
            // At most four courses are drawn here. Example: with 7 courses, indices 0 to 3 are
            // shown; with 2, indices 0 and 1. The full list is reached through "Mis cursos".
            for (index in 0 until minOf(courses.size(), 4)) {
                val course = courses[index].asJsonObject
                val (card, body) = cardContainer()
                body.addView(
                    ImageView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(145),
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(Color.parseColor("#EAF0F7"))
                        NativeImageLoader.load(this, NativeImageLoader.courseImage(course.stringValue("title")))
                    },
                )
                body.addView(
                    label(course.stringValue("code"), 9f, getColor(R.color.caltanix_blue), true)
                        .apply { setPadding(0, dp(10), 0, 0) },
                )
                body.addView(
                    label(course.stringValue("title"), 16f, bold = true)
                        .apply { setPadding(0, dp(5), 0, 0) },
                )
                val percent = course.intValue("progress_percent")
                body.addView(progress(percent))
                body.addView(
                    label("$percent% completado", 10f, getColor(R.color.caltanix_muted)),
                )
                // openCourse ignores programs whose id is not positive, so a card without a valid
                // id does nothing when tapped.
                card.setOnClickListener { openCourse(course) }
                binding.contentContainer.addView(card)
            }
        }

        dashboard.arrayValue("tasks")?.takeIf { it.size() > 0 }?.let { tasks ->
            binding.contentContainer.addView(sectionHeading("PRÓXIMO", "Actividades"))
            // Home shows at most four tasks; showStudentActivities lists every task from the same
            // array.
            for (index in 0 until minOf(tasks.size(), 4)) {
                val task = tasks[index].asJsonObject
                val (card, body) = cardContainer()
                body.addView(
                    label(assessmentTypeLabel(task.stringValue("type")), 9f,
                        getColor(R.color.caltanix_blue), true),
                )
                body.addView(
                    label(task.stringValue("title"), 14f, bold = true)
                        .apply { setPadding(0, dp(5), 0, 0) },
                )
                // The detail line prefers the lesson title and falls back to the module title;
                // when both are blank the line is left out.
                val detail = task.stringValue("lesson_title").ifBlank { task.stringValue("module_title") }
                if (detail.isNotBlank()) {
                    body.addView(
                        label(detail, 10f, getColor(R.color.caltanix_muted))
                            .apply { setPadding(0, dp(4), 0, 0) },
                    )
                }
                // AssessmentActivity receives the task's own id and title; the teacher views use
                // TeacherAssessmentActivity instead.
                card.setOnClickListener {
                    startActivity(Intent(this, AssessmentActivity::class.java)
                        .putExtra("assessment_id", task.intValue("id"))
                        .putExtra("assessment_title", task.stringValue("title")))
                }
                binding.contentContainer.addView(card)
            }
        }
        // Classes are drawn last on every role's home, after the role-specific sections.
        renderClasses(dashboard)
    }

    /**
     * Draws the greeting block, four numbered actions, a two-by-two grid of summary counts, up to
     * eight modules, up to five pending submissions, then the class list.
     */
    private fun renderTeacherHome(dashboard: JsonObject) {
        val summary = dashboard.objectValue("summary") ?: JsonObject()
        binding.contentContainer.addView(
            heroCard(
                "PANEL DEL PROFESOR",
                "Hola, ${firstName()}",
                "Tu aula, organizada. Prepara los temas y acompaña a tus estudiantes.",
            ),
        )
        binding.contentContainer.addView(sectionHeading("TU DÍA A DÍA", "¿Qué quieres hacer?"))
        binding.contentContainer.addView(
            dashboardAction("01", "Módulos", "Crear temas y subir materiales") {
                showTeacherModules(dashboard)
            },
        )
        binding.contentContainer.addView(
            dashboardAction("02", "Clases", "Programar e iniciar sesiones") {
                showClassesPage(dashboard)
            },
        )
        binding.contentContainer.addView(
            dashboardAction("03", "Evaluación", "Tareas, ejercicios y exámenes") {
                showTeacherEvaluations(dashboard)
            },
        )
        binding.contentContainer.addView(
            dashboardAction("04", "Estudiantes", "Seguimiento del alumnado") {
                showTeacherStudents()
            },
        )
        // Each metric row is a horizontal layout holding two cards, which builds the two-by-two
        // grid from four summary values.
        binding.contentContainer.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(metricCard("Módulos", summary.intValue("modules").toString()))
                addView(
                    metricCard(
                        "Estudiantes",
                        summary.intValue("students").toString(),
                    ),
                )
            },
        )
        binding.contentContainer.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    metricCard(
                        "Por corregir",
                        summary.intValue("pending_grading").toString(),
                    ),
                )
                addView(
                    metricCard(
                        "Próximas clases",
                        summary.intValue("upcoming_classes").toString(),
                    ),
                )
            },
        )

        dashboard.arrayValue("modules")?.takeIf { it.size() > 0 }?.let { modules ->
            binding.contentContainer.addView(sectionHeading("FORMACIÓN", "Módulos"))
            // Module numbers come from list position padded to two digits: index 0 gives "01",
            // index 7 gives "08", the last one possible with the cap of eight.
            for (index in 0 until minOf(modules.size(), 8)) {
                val module = modules[index].asJsonObject
                binding.contentContainer.addView(
                    dashboardAction(
                        (index + 1).toString().padStart(2, '0'),
                        module.stringValue("title"),
                        module.stringValue("program_title"),
                    ) {
                        startActivity(Intent(this, TeacherModuleActivity::class.java)
                            .putExtra("module_id", module.intValue("id"))
                            .putExtra("module_title", module.stringValue("title")))
                    },
                )
            }
        }

        dashboard.arrayValue("pending_grading")?.takeIf { it.size() > 0 }?.let { pending ->
            binding.contentContainer.addView(
                sectionHeading("CORRECCIÓN", "Entregas pendientes"),
            )
            // At most five pending submissions; each opens TeacherAssessmentActivity with the
            // item's assessment_id field rather than its own id.
            for (index in 0 until minOf(pending.size(), 5)) {
                val item = pending[index].asJsonObject
                val (card, body) = cardContainer()
                body.addView(label(item.stringValue("student_name"), 14f, bold = true))
                body.addView(
                    label(item.stringValue("assessment_title"), 10f, getColor(R.color.caltanix_muted))
                        .apply { setPadding(0, dp(4), 0, 0) },
                )
                body.setOnClickListener {
                    startActivity(Intent(this, TeacherAssessmentActivity::class.java)
                        .putExtra("assessment_id", item.intValue("assessment_id"))
                        .putExtra("assessment_title", item.stringValue("assessment_title")))
                }
                binding.contentContainer.addView(card)
            }
        }
        renderClasses(dashboard)
    }

    /**
     * Each action carries a fixed number, so a role that lacks some of them sees gaps. Example:
     * "Secretario" sees 01, 02 and 04; "Jefe de Estudios" sees 03 and 06; "Administrador" and
     * "Director" see 01 to 06.
     */
    private fun renderStaffHome(dashboard: JsonObject) {
        val counts = dashboard.objectValue("counts") ?: JsonObject()
        binding.contentContainer.addView(
            heroCard(
                "${session.role.uppercase()} · CALTANIX",
                "Hola, ${firstName()}",
                "La actividad del centro, en un solo lugar.",
            ),
        )
        binding.contentContainer.addView(sectionHeading("GESTIÓN", "Accesos"))
        // These when blocks have no else branch, so roles outside the listed names add nothing
        // here.
        when (session.role) {
            "Administrador", "Director", "Secretario" -> {
                binding.contentContainer.addView(
                    dashboardAction("01", "Admisión", "Solicitudes de matrícula") {
                        openStaffSection("admissions", "Admisión")
                    },
                )
                binding.contentContainer.addView(
                    dashboardAction("02", "Matrículas", "Inscripciones") {
                        openStaffSection("enrollments", "Matrículas")
                    },
                )
            }
        }
        when (session.role) {
            "Administrador", "Director", "Jefe de Estudios" -> {
                // Teaching content reuses the in-screen catalog view from loadCourses instead of
                // opening StaffSectionActivity.
                binding.contentContainer.addView(
                    dashboardAction("03", "Contenido didáctico",
                        "Módulos, temas y recursos") { loadCourses() },
                )
            }
        }
        when (session.role) {
            "Administrador", "Director", "Secretario" -> {
                binding.contentContainer.addView(
                    dashboardAction("04", "Pagos", "Cobros y comprobantes") {
                        openStaffSection("payments", "Pagos")
                    },
                )
            }
        }
        if (session.role == "Administrador" || session.role == "Director") {
            binding.contentContainer.addView(
                dashboardAction("05", "Usuarios", "Perfiles y accesos") {
                    openStaffSection("users", "Usuarios")
                },
            )
        }
        when (session.role) {
            "Administrador", "Director", "Jefe de Estudios" -> {
                binding.contentContainer.addView(
                    dashboardAction("06", "Informes", "Resultados del centro") {
                        openStaffSection("reports", "Informes")
                    },
                )
            }
        }
        // The staff summary counts are read from the "counts" object, not from "summary" as on the
        // teacher home.
        binding.contentContainer.addView(
            sectionHeading("ACTIVIDAD DEL CENTRO", "Resumen general"),
        )
        binding.contentContainer.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(metricCard("Estudiantes", counts.intValue("students").toString()))
                addView(metricCard("Programas", counts.intValue("programs").toString()))
            },
        )
        binding.contentContainer.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(metricCard("Matrículas", counts.intValue("enrollments").toString()))
                addView(metricCard("Profesores", counts.intValue("teachers").toString()))
            },
        )
        dashboard.arrayValue("recent_enrollments")?.takeIf { it.size() > 0 }?.let { enrollments ->
            binding.contentContainer.addView(
                sectionHeading("MATRÍCULAS RECIENTES", "Últimos registros"),
            )
            // Up to five recent enrollments are listed, and these cards have no tap action.
            for (index in 0 until minOf(enrollments.size(), 5)) {
                val item = enrollments[index].asJsonObject
                val (card, body) = cardContainer()
                body.addView(label(item.stringValue("student_name"), 14f, bold = true))
                body.addView(
                    label(item.stringValue("program_title"), 10f, getColor(R.color.caltanix_muted))
                        .apply { setPadding(0, dp(4), 0, 0) },
                )
                binding.contentContainer.addView(card)
            }
        }
        renderClasses(dashboard)
        // The payments block needs both a "payments" object in the dashboard and one of the three
        // finance roles; without either, the screen ends after the classes.
        val payments = dashboard.objectValue("payments")
        if (payments != null && session.role in listOf("Administrador", "Director", "Secretario")) {
            binding.contentContainer.addView(sectionHeading("PAGOS", "Resumen"))
            binding.contentContainer.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        metricCard("Confirmados",
                            payments.intValue("confirmed_count").toString()),
                    )
                    addView(
                        metricCard("Pendientes",
                            payments.intValue("pending_count").toString()),
                    )
                },
            )
            val (card, body) = cardContainer()
            body.addView(
                label("Importe confirmado", 10f, getColor(R.color.caltanix_muted), true),
            )
            // The confirmed total is read with intValue and shown as a whole number followed by
            // the currency label.
            body.addView(
                label("${payments.intValue("confirmed_amount")} FCFA", 19f, bold = true)
                    .apply { setPadding(0, dp(5), 0, 0) },
            )
            card.setOnClickListener { openStaffSection("payments", "Pagos") }
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Every staff section opens the same StaffSectionActivity, told apart only by the section key
     * and the title passed as extras.
     */
    private fun openStaffSection(section: String, title: String) {
        startActivity(
            Intent(this, StaffSectionActivity::class.java)
                .putExtra("section", section)
                .putExtra("title", title),
        )
    }

    /**
     * Reads "classes" first and falls back to "upcoming_classes"; when neither exists or the array
     * is empty, it returns before adding the heading.
     */
    private fun renderClasses(dashboard: JsonObject) {
        val classes = dashboard.arrayValue("classes") ?: dashboard.arrayValue("upcoming_classes") ?: return
        if (classes.size() == 0) return
        binding.contentContainer.addView(label("CLASES", 10f, getColor(R.color.caltanix_blue), true)
            .apply { setPadding(0, dp(8), 0, dp(9)) })
        // The home list is capped at five classes; showClassesPage lists them all.
        for (index in 0 until minOf(classes.size(), 5)) {
            val item = classes[index].asJsonObject
            val (card, body) = cardContainer()
            body.addView(label(item.stringValue("title"), 14f, bold = true))
            val startsAt = item.stringValue("start_at")
            if (startsAt.isNotBlank()) {
                body.addView(label(startsAt, 10f, getColor(R.color.caltanix_muted)))
            }
            val meetingUrl = item.stringValue("meeting_url")
            if (meetingUrl.isNotBlank()) {
                body.addView(actionButton("Entrar") {
                    // runCatching absorbs the exception startActivity throws when no installed app
                    // can open the meeting address, so the tap does nothing instead of crashing.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(meetingUrl))) }
                })
            }
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Lists every task from the given dashboard with no cap and no request; setting currentSection
     * makes back return to home.
     */
    private fun showStudentActivities(dashboard: JsonObject) {
        currentSection = "activities"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Actividades"
        binding.contentContainer.removeAllViews()
        val tasks = dashboard.arrayValue("tasks")
        if (tasks == null || tasks.size() == 0) {
            showState("No tienes actividades pendientes.")
            return
        }
        for (element in tasks) {
            val task = element.asJsonObject
            val (card, body) = cardContainer()
            body.addView(label(assessmentTypeLabel(task.stringValue("type")), 9f, getColor(R.color.caltanix_blue), true))
            body.addView(label(task.stringValue("title"), 15f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
            val detail = task.stringValue("lesson_title").ifBlank { task.stringValue("module_title") }
            if (detail.isNotBlank()) body.addView(label(detail, 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
            card.setOnClickListener {
                startActivity(Intent(this, AssessmentActivity::class.java)
                    .putExtra("assessment_id", task.intValue("id"))
                    .putExtra("assessment_title", task.stringValue("title")))
            }
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Uses the same "classes" then "upcoming_classes" fallback as renderClasses, but shows every
     * class along with its program, module and start time.
     */
    private fun showClassesPage(dashboard: JsonObject) {
        currentSection = "classes"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Clases"
        binding.contentContainer.removeAllViews()
        val classes = dashboard.arrayValue("classes") ?: dashboard.arrayValue("upcoming_classes")
        if (classes == null || classes.size() == 0) {
            showState("No hay clases programadas.")
            return
        }
        for (element in classes) {
            val item = element.asJsonObject
            val (card, body) = cardContainer()
            val program = item.stringValue("program_title")
            if (program.isNotBlank()) body.addView(label(program, 9f, getColor(R.color.caltanix_blue), true))
            body.addView(label(item.stringValue("title"), 15f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
            val module = item.stringValue("module_title")
            if (module.isNotBlank()) body.addView(label(module, 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
            val startsAt = item.stringValue("start_at")
            if (startsAt.isNotBlank()) body.addView(label(startsAt, 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
            val meetingUrl = item.stringValue("meeting_url")
            if (meetingUrl.isNotBlank()) body.addView(actionButton("Entrar a clase") {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(meetingUrl))) }
            })
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Lists every module with no cap; the index counter is kept by hand to number the rows, with
     * "01" for the first.
     */
    private fun showTeacherModules(dashboard: JsonObject) {
        currentSection = "modules"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Módulos"
        binding.contentContainer.removeAllViews()
        val modules = dashboard.arrayValue("modules")
        if (modules == null || modules.size() == 0) {
            showState("No tienes módulos asignados.")
            return
        }
        var index = 0
        for (element in modules) {
            val module = element.asJsonObject
            binding.contentContainer.addView(
                dashboardAction(
                    (index + 1).toString().padStart(2, '0'),
                    module.stringValue("title"),
                    module.stringValue("program_title"),
                ) {
                    startActivity(Intent(this, TeacherModuleActivity::class.java)
                        .putExtra("module_id", module.intValue("id"))
                        .putExtra("module_title", module.stringValue("title")))
                },
            )
            index += 1
        }
    }

    /**
     * Each card's top line joins the assessment's type label and its status label with a middle
     * dot.
     */
    private fun showTeacherEvaluations(dashboard: JsonObject) {
        currentSection = "evaluation"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Evaluación"
        binding.contentContainer.removeAllViews()
        val assessments = dashboard.arrayValue("assessments")
        if (assessments == null || assessments.size() == 0) {
            showState("No hay evaluaciones.")
            return
        }
        for (element in assessments) {
            val item = element.asJsonObject
            val (card, body) = cardContainer()
            body.addView(label("${assessmentTypeLabel(item.stringValue("type"))} · ${statusLabel(item.stringValue("status"))}", 9f, getColor(R.color.caltanix_blue), true))
            body.addView(label(item.stringValue("title"), 15f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
            val module = item.stringValue("module_title")
            if (module.isNotBlank()) body.addView(label(module, 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
            card.setOnClickListener {
                startActivity(Intent(this, TeacherAssessmentActivity::class.java)
                    .putExtra("assessment_id", item.intValue("id"))
                    .putExtra("assessment_title", item.stringValue("title")))
            }
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Unlike the other teacher views, students come from their own endpoint and cache key, so this
     * renderer clears the container itself; return@loadCachedJson leaves only the lambda.
     */
    private fun showTeacherStudents() {
        currentSection = "students"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Estudiantes"
        loadCachedJson("teacher_students", "/api/v1/teacher/students") { data ->
            binding.contentContainer.removeAllViews()
            val students = data.arrayValue("students")
            if (students == null || students.size() == 0) {
                showState("No hay estudiantes.")
                return@loadCachedJson
            }
            for (element in students) {
                val item = element.asJsonObject
                val (card, body) = cardContainer()
                // The name is first and last name joined by a space; when both are blank the line
                // is a single space.
                body.addView(label("${item.stringValue("first_name")} ${item.stringValue("last_name")}", 15f, bold = true))
                body.addView(label(item.stringValue("program_title"), 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
                body.addView(label(item.stringValue("phone"), 10f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(4), 0, 0) })
                val percent = item.intValue("progress_percent")
                body.addView(progress(percent))
                body.addView(label("$percent% de progreso", 9f, getColor(R.color.caltanix_muted)))
                binding.contentContainer.addView(card)
            }
        }
    }

    /**
     * Students get a cover image, top padding on the title and a progress bar; other roles see
     * only title, code and the open button. The card itself has no tap action, only the "Abrir"
     * button.
     */
    private fun renderCourses(data: JsonObject) {
        binding.contentContainer.removeAllViews()
        val programs = data.arrayValue("programs")
        if (programs == null || programs.size() == 0) {
            showState("Sin cursos")
            return
        }
        for (element in programs) {
            val program = element.asJsonObject
            val (card, body) = cardContainer()
            if (session.role == "Estudiante") {
                body.addView(
                    ImageView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(150),
                        )
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(Color.parseColor("#EAF0F7"))
                        NativeImageLoader.load(this, NativeImageLoader.courseImage(program.stringValue("title")))
                    },
                )
            }
            body.addView(label(program.stringValue("title"), 16f, bold = true).apply {
                if (session.role == "Estudiante") setPadding(0, dp(10), 0, 0)
            })
            val code = program.stringValue("code")
            if (code.isNotBlank()) body.addView(label(code, 10f,
                getColor(R.color.caltanix_blue), true))
            val progressValue = program.intValue("progress_percent")
            if (session.role == "Estudiante") {
                body.addView(progress(progressValue))
                body.addView(label("$progressValue%", 10f, getColor(R.color.caltanix_muted)))
            }
            body.addView(actionButton("Abrir") { openCourse(program) })
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Grades are read from gradebook.items; a missing gradebook behaves like an empty list and
     * shows the empty-state message.
     */
    private fun renderGrades(data: JsonObject) {
        binding.contentContainer.removeAllViews()
        val gradebook = data.objectValue("gradebook") ?: JsonObject()
        val items = gradebook.arrayValue("items")
        if (items == null || items.size() == 0) {
            showState("Sin calificaciones")
            return
        }
        for (element in items) {
            val item = element.asJsonObject
            val (card, body) = cardContainer()
            body.addView(label(item.stringValue("assessment_title"), 14f, bold = true))
            val lesson = item.stringValue("lesson_title")
            if (lesson.isNotBlank()) body.addView(label(lesson, 10f,
                getColor(R.color.caltanix_muted)))
            // A missing grade_10 shows "Pendiente"; otherwise two decimals out of ten, e.g. 7.5
            // gives "7.50 / 10", with the decimal separator taken from the device locale by
            // String.format.
            val grade10 = item.doubleValue("grade_10")
            body.addView(label(grade10?.let { "%.2f / 10".format(it) } ?: "Pendiente",
                13f, roleColor("Estudiante"), true).apply { setPadding(0, dp(7), 0, 0) })
            binding.contentContainer.addView(card)
        }
    }

    /**
     * Labels and actions go into two parallel lists through the local add function, so a row's
     * position in the sheet is also the index of its action.
     */
    private fun openNavigation() {
        val items = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        fun add(label: String, action: () -> Unit) {
            items.add(label)
            actions.add(action)
        }
        add("Inicio") { loadHome() }
        when (session.role) {
            "Estudiante" -> {
                add("Mis cursos") { loadCourses() }
                // Entries that redraw from the dashboard fall back to loadHome when no dashboard
                // has been drawn yet, which fetches one.
                add("Actividades") { currentDashboard?.let(::showStudentActivities) ?: loadHome() }
                add("Mis calificaciones") { loadGrades() }
                add("Clases") { currentDashboard?.let(::showClassesPage) ?: loadHome() }
                add("Pagos") { startActivity(
                    Intent(this, StudentPaymentsActivity::class.java),
                ) }
            }
            "Profesor" -> {
                add("Módulos") { currentDashboard?.let(::showTeacherModules) ?: loadHome() }
                add("Clases") { currentDashboard?.let(::showClassesPage) ?: loadHome() }
                add("Evaluación") { currentDashboard?.let(::showTeacherEvaluations) ?: loadHome() }
                add("Estudiantes") { showTeacherStudents() }
            }
            else -> {
                // The staff menu repeats the role checks of renderStaffHome but lists its entries
                // in a different order.
                if (session.role in listOf("Administrador", "Director", "Secretario")) {
                    add("Admisión") { openStaffSection("admissions", "Admisión") }
                    add("Matrículas") { openStaffSection("enrollments", "Matrículas") }
                    add("Pagos") { openStaffSection("payments", "Pagos") }
                }
                if (session.role in listOf("Administrador", "Director", "Jefe de Estudios")) {
                    add("Contenido didáctico") { loadCourses() }
                    add("Informes") { openStaffSection("reports", "Informes") }
                }
                if (session.role in listOf("Administrador", "Director")) {
                    add("Usuarios") { openStaffSection("users", "Usuarios") }
                }
            }
        }
        // "Mi cuenta" is added for every role and always comes last.
        add("Mi cuenta") { renderAccount() }

        val sheet = BottomSheetDialog(this)
        sheet.setContentView(
            ScrollView(this).apply {
                addView(
                    LinearLayout(this@MainActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(20), dp(18), dp(20), dp(28))
                        setBackgroundColor(Color.WHITE)
                        addView(label("AULA CALTANIX", 10f,
                            getColor(R.color.caltanix_blue), true))
                        addView(label("Navegación", 26f,
                            getColor(R.color.caltanix_navy), true)
                            .apply { setPadding(0, dp(5), 0, 0) })
                        addView(label(session.role, 12f,
                            roleColor(session.role), true)
                            .apply { setPadding(0, dp(4), 0, dp(16)) })
                        // Rows are numbered by position with two digits, so the same label can
                        // carry a different number for each role.
                        items.forEachIndexed { index, item ->
                            addView(
                                dashboardAction(
                                    (index + 1).toString().padStart(2, '0'),
                                    item,
                                    navigationSubtitle(item),
                                ) {
                                    // The sheet is dismissed before the action runs, so it is
                                    // already closing when the action opens another activity or
                                    // redraws the screen.
                                    sheet.dismiss()
                                    actions.getOrNull(index)?.invoke()
                                },
                            )
                        }
                        addView(
                            MaterialButton(this@MainActivity)
                                .apply {
                                    text = "Cerrar"
                                    isAllCaps = false
                                    setOnClickListener { sheet.dismiss() }
                                },
                        )
                    },
                )
            },
        )
        sheet.show()
    }

    /**
     * Maps a menu label to its subtitle by exact text, so renaming a label in openNavigation needs
     * the same change here; unknown labels get an empty subtitle.
     */
    private fun navigationSubtitle(label: String): String {
        return when (label) {
            "Inicio" -> "Resumen y actividad principal"
            "Mis cursos", "Contenido didáctico", "Módulos" ->
                "Programas, módulos, temas y recursos"
            "Actividades", "Evaluación" -> "Tareas, ejercicios y exámenes"
            "Clases" -> "Sesiones programadas y acceso"
            "Mis calificaciones" -> "Resultados y progreso académico"
            "Pagos" -> "Estado, cuotas y comprobantes"
            "Admisión" -> "Solicitudes y nuevos ingresos"
            "Matrículas" -> "Inscripciones activas"
            "Estudiantes" -> "Seguimiento del alumnado"
            "Informes" -> "Datos académicos y económicos"
            "Usuarios" -> "Perfiles, roles y accesos"
            "Mi cuenta" -> "Datos personales y sesión"
            else -> ""
        }
    }

    /**
     * Any section other than home returns to home, which draws the cached dashboard and fetches it
     * again; on home, back asks before finishing the activity.
     */
    private fun navigateBackInsideApp() {
        if (currentSection != "home") {
            loadHome()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Salir de Aula Caltanix")
                .setMessage("¿Quieres cerrar la aplicación?")
                .setNegativeButton("Seguir aquí", null)
                .setPositiveButton("Salir") { _, _ -> finish() }
                .show()
        }
    }

    /**
     * Drawn from the stored session only, with no request, so the spinner is hidden here.
     */
    private fun renderAccount() {
        currentSection = "account"
        binding.sectionHeader.visibility = View.VISIBLE
        binding.sectionTitle.text = "Mi cuenta"
        binding.progress.visibility = View.GONE
        binding.contentContainer.removeAllViews()
        val (card, body) = cardContainer()
        body.addView(label(session.name, 19f, bold = true))
        body.addView(label(session.role, 12f, roleColor(session.role), true)
            .apply { setPadding(0, dp(6), 0, 0) })
        body.addView(label(session.phone, 12f).apply { setPadding(0, dp(6), 0, dp(10)) })
        body.addView(actionButton("Cerrar sesión") { logout() })
        binding.contentContainer.addView(card)
    }

    /**
     * A missing or non-positive id opens nothing; otherwise CourseActivity receives the id and
     * title.
     */
    private fun openCourse(program: JsonObject) {
        val id = program.intValue("id")
        if (id <= 0) return
        startActivity(Intent(this, CourseActivity::class.java)
            .putExtra("program_id", id)
            .putExtra("program_title", program.stringValue("title")))
    }

    /**
     * Builds a full-width button with a 12dp top margin that runs the given action on each click.
     */
    private fun actionButton(text: String, action: () -> Unit): MaterialButton {
        return MaterialButton(this).apply {
            this.text = text
            isAllCaps = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(0, dp(12), 0, 0) }
            setOnClickListener { action() }
        }
    }

    /**
     * Replaces everything in the content container with one card holding the message.
     */
    private fun showState(text: String) {
        binding.contentContainer.removeAllViews()
        val (card, body) = cardContainer()
        body.addView(label(text, 14f, bold = true))
        binding.contentContainer.addView(card)
    }

    /**
     * The navy greeting card with white kicker, title and subtitle. The pair's first view goes on
     * the screen; the second is the inner box that receives the quick-action rows.
     */
    private fun heroContainer(kicker: String, title: String, subtitle: String): Pair<View, LinearLayout> {
        val (card, body) = cardContainer()
        card.setCardBackgroundColor(getColor(R.color.caltanix_navy))
        body.setPadding(dp(20), dp(20), dp(20), dp(20))
        body.addView(label(kicker, 10f, Color.WHITE, true).apply { alpha = 0.72f })
        body.addView(label(title, 24f, Color.WHITE, true).apply { setPadding(0, dp(6), 0, 0) })
        body.addView(label(subtitle, 12f, Color.WHITE).apply { alpha = 0.85f; setPadding(0, dp(6), 0, 0) })
        return card to body
    }

    private fun heroCard(kicker: String, title: String, subtitle: String): View =
        heroContainer(kicker, title, subtitle).first

    /**
     * A half-row tile for the hero's action rows, with an optional count badge. The gap between
     * tiles is inset in the background, so a plain spacer of the same weight lines up with it.
     */
    private fun heroQuickAction(text: String, badge: String? = null, action: () -> Unit): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, dp(66), 1f)
            background = InsetDrawable(
                GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(Color.argb(36, 255, 255, 255))
                },
                dp(4),
            )
            setPadding(dp(16), 0, dp(12), 0)
            addView(label(text, 13f, Color.WHITE, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (!badge.isNullOrBlank()) {
                addView(label(badge, 11f, getColor(R.color.caltanix_navy), true).apply {
                    setPadding(dp(8), dp(2), dp(8), dp(2))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(10).toFloat()
                        setColor(Color.WHITE)
                    }
                })
            }
            contentDescription = if (badge.isNullOrBlank()) text else "$text, $badge"
            isClickable = true
            setOnClickListener { action() }
        }
    }

    /**
     * A tappable card row: a big two-digit number, then the title and, when not blank, the
     * subtitle.
     */
    private fun dashboardAction(number: String, title: String, subtitle: String, action: () -> Unit): View {
        val (card, body) = cardContainer()
        body.orientation = LinearLayout.HORIZONTAL
        body.gravity = Gravity.CENTER_VERTICAL
        body.addView(label(number, 22f, getColor(R.color.caltanix_blue), true).apply { setPadding(0, 0, dp(16), 0) })
        body.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 15f, bold = true))
                if (subtitle.isNotBlank()) {
                    addView(label(subtitle, 11f, getColor(R.color.caltanix_muted)).apply { setPadding(0, dp(3), 0, 0) })
                }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        body.addView(label("›", 22f, getColor(R.color.caltanix_muted)))
        card.setOnClickListener { action() }
        return card
    }

    /**
     * A half-row card showing one count above its name.
     */
    private fun metricCard(name: String, value: String): View {
        val (card, body) = cardContainer()
        card.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(dp(4), 0, dp(4), dp(12)) }
        body.addView(label(value, 24f, getColor(R.color.caltanix_navy), true))
        body.addView(label(name, 10f, getColor(R.color.caltanix_muted), true).apply { setPadding(0, dp(4), 0, 0) })
        return card
    }

    /**
     * The accent colour of each role string; an unknown role gets the app's blue.
     */
    private fun roleColor(role: String): Int = when (role) {
        "Profesor" -> getColor(R.color.caltanix_green)
        "Administrador" -> getColor(R.color.caltanix_navy)
        "Director" -> Color.parseColor("#8A3B34")
        "Secretario" -> Color.parseColor("#B26A00")
        "Jefe de Estudios" -> Color.parseColor("#244667")
        else -> getColor(R.color.caltanix_blue)
    }

    /**
     * The server logout runs first and its failure is ignored; the stored session and cache are
     * cleared either way, then login replaces this screen on the UI thread.
     */
    private fun logout() {
        Thread {
            runCatching { ApiClient.post("/api/v1/auth/logout", JsonObject(), session.token) }
            session.clear()
            cache.clear()
            runOnUiThread { openLogin() }
        }.start()
    }

    /**
     * Nothing runs offline or with an empty queue. File submissions, teacher materials and plain
     * requests are sent one at a time and removed only after success; every other type is batched
     * to the sync endpoint.
     */
    private fun syncPendingOperations() {
        if (!hasNetwork()) return
        val pending = cache.pendingOperations()
        // onCreate and onResume both run this on a cold start; a second replay of the same queue
        // would send its uploads and requests twice, so one runs at a time.
        if (pending.isEmpty() || syncingQueue) return
        syncingQueue = true
        Thread {
            try {
                val operations = JsonArray()
                for (operationJson in pending) {
                    // An entry that cannot be parsed is skipped on every run, because without a
                    // parsed uuid it cannot be removed.
                    val operation = runCatching { JsonParser.parseString(operationJson).asJsonObject }
                        .getOrNull() ?: continue
                    val uuid = operation.stringValue("uuid")
                    when (operation.stringValue("type")) {
                        "assessment_file" -> {
                            // A missing payload skips the entry with continue, leaving it queued.
                            val payload = operation.objectValue("payload") ?: continue
                            val file = File(payload.stringValue("local_file_path"))
                            try {
                                ApiClient.submitAssessmentWithLocalFile(
                                    payload.intValue("assessment_id"),
                                    payload.stringValue("answer_text"),
                                    file,
                                    payload.stringValue("file_name"),
                                    payload.stringValue("mime_type"),
                                    session.token,
                                )
                                // The local file is deleted only after the upload call returns, so
                                // a failed upload keeps the file for the next try.
                                file.delete()
                                cache.removeOperation(uuid)
                            } catch (error: Exception) {
                                // The operation stays queued for the next sync.
                            }
                        }
                        "teacher_material" -> {
                            val payload = operation.objectValue("payload") ?: continue
                            val path = payload.stringValue("local_file_path")
                            // A blank path becomes a null file, so the material is uploaded
                            // without an attachment.
                            val file = path.takeIf(String::isNotBlank)?.let(::File)
                            try {
                                ApiClient.uploadTeacherMaterialWithLocalFile(
                                    payload.intValue("lesson_id"),
                                    payload.stringValue("title"),
                                    payload.stringValue("description"),
                                    file,
                                    payload.stringValue("file_name"),
                                    payload.stringValue("mime_type"),
                                    payload.stringValue("external_url"),
                                    payload.get("is_required")?.asBoolean ?: false,
                                    payload.get("downloadable")?.asBoolean ?: true,
                                    session.token,
                                )
                                file?.delete()
                                cache.removeOperation(uuid)
                            } catch (error: Exception) {
                                // The operation stays queued for the next sync.
                            }
                        }
                        "request" -> {
                            val payload = operation.objectValue("payload") ?: continue
                            val path = payload.stringValue("path")
                            val body = payload.objectValue("body") ?: JsonObject()
                            // An entry with a blank path is never sent and stays queued.
                            if (path.isNotBlank()) {
                                try {
                                    val response = ApiClient.post(path, body, session.token)
                                    cache.removeOperation(uuid)
                                    // When the replayed request returns a credential with a
                                    // password, a dialog shows its phone and password, once the
                                    // activity is checked to be still open.
                                    val credential = response.objectValue("credential")
                                    if (credential != null &&
                                        credential.stringValue("password").isNotBlank()) {
                                        runOnUiThread {
                                            if (!isFinishing && !isDestroyed) {
                                                AlertDialog.Builder(this)
                                                    .setTitle("Cuenta del estudiante")
                                                    .setMessage(
                                                        "Teléfono: ${credential.stringValue("phone")}\n" +
                                                            "Contraseña: ${credential.stringValue("password")}",
                                                    )
                                                    .setPositiveButton("Cerrar", null)
                                                    .show()
                                            }
                                        }
                                    }
                                } catch (error: Exception) {
                                    // The operation stays queued for the next sync.
                                }
                            }
                        }
                        // Other operation types are sent together to the sync endpoint.
                        else -> operations.add(operation)
                    }
                }
                // The batch call is made only when at least one operation fell through to the else
                // branch.
                if (operations.size() > 0) {
                    val response = ApiClient.post(
                        "/api/v1/sync",
                        JsonObject().apply {
                            add("operations", operations)
                        },
                        session.token,
                    )
                    val results = response.arrayValue("results")
                    results?.forEach { result ->
                        val item = result.asJsonObject
                        // Only results marked ok true are removed; failed or missing results stay
                        // queued, and a failure of the whole batch call leaves every batched entry
                        // in the queue.
                        if (item.get("ok")?.asBoolean == true) {
                            cache.removeOperation(item.stringValue("uuid"))
                        }
                    }
                }
            } catch (error: Exception) {
                // Sync is retried on the next resume.
            } finally {
                syncingQueue = false
            }
        }.start()
    }

    private fun updateConnectionState() {
        binding.connectionState.text = ""
    }

    /**
     * Checks only that the active network claims internet capability, not that the server can be
     * reached; no active network means false.
     */
    private fun hasNetwork(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Notification permission is a runtime permission only from API 33, so older devices are never
     * prompted.
     */
    private fun requestNotificationPermissionWhenNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Fetches the version file with no-cache so a stale copy is not used; a non-success status is
     * ignored, and runCatching swallows network and JSON errors.
     */
    private fun checkForAppUpdate() {
        if (!hasNetwork()) return
        Thread {
            runCatching {
                val request = Request.Builder()
                    .url(APP_VERSION_URL)
                    .header("Cache-Control", "no-cache")
                    .build()
                updateClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    // A null body becomes an empty string, which JSONObject rejects, and
                    // runCatching then ends the check quietly.
                    val json = JSONObject(response.body?.string().orEmpty())
                    // A missing version_code reads as 0, which never passes the comparison below.
                    val remoteCode = json.optInt("version_code", 0)
                    if (remoteCode > BuildConfig.VERSION_CODE) {
                        val remoteName = json.optString("version_name", "nueva")
                        showUpdateNotification(remoteCode, remoteName)
                    }
                }
            }
        }.start()
    }

    /**
     * Runs on the update-check thread. The stored value keeps each version to a single notice.
     * Example: with 17 stored, remote 17 returns here; remote 18 posts a notice and stores 18.
     */
    private fun showUpdateNotification(versionCode: Int, versionName: String) {
        val prefs = getSharedPreferences(UPDATE_CHANNEL_ID, MODE_PRIVATE)
        if (prefs.getInt("notification_version", 0) >= versionCode) return
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id does nothing, so this is safe to
        // repeat on every notice.
        manager.createNotificationChannel(
            NotificationChannel(
                UPDATE_CHANNEL_ID,
                "Actualizaciones",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        // Returning before the version is stored means a later launch, after the permission is
        // granted, can still show the notice for that version.
        if (!permissionGranted) return
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://updates.example/android"),
        )
        // Using the version code as request code gives each version its own pending intent;
        // FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this,
            versionCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, UPDATE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Nueva versión")
            .setContentText("$versionName disponible")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The fixed notification id makes a newer notice replace an older one instead of adding a
        // second.
        NotificationManagerCompat.from(this).notify(UPDATE_NOTIFICATION_ID, notification)
        // The version is stored only after the notice is posted.
        prefs.edit().putInt("notification_version", versionCode).apply()
    }

    private fun openLogin() {
        // Clearing the task means back from the login screen cannot return to this signed-in
        // screen.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * The update channel id also names the preferences file that remembers the last version
     * announced.
     */
    companion object {
        private val APP_VERSION_URL = BuildConfig.APP_VERSION_URL
        private const val UPDATE_CHANNEL_ID = "caltanix_updates"
        private const val UPDATE_NOTIFICATION_ID = 2408
        // Shared by every instance, so two screens never replay the queue at once.
        @Volatile private var syncingQueue = false
    }
}
