/*
 * Copies the signed-in user's server data into a local key-value cache and app-private files so
 * that screens can work offline. `start` fetches the dashboard and catalog, then branches on the
 * session role into a student, teacher or staff walk. Each walk reads ids from one response,
 * requests further records with them, and stores each body under a key built from its kind and id.
 * Lesson syncing downloads eligible materials into per-material folders and, for students, fetches
 * practice and assessment data. Every server call is wrapped in `runCatching`, so one failed
 * request skips only its own item.
 */
package com.caltanix.aula

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object OfflineLibrary {
    @Volatile private var syncing = false

    fun start(context: Context, session: SessionStore, cache: CacheStore) {
        // Returns without doing any work while a sync is already running or when no session
        // exists.
        if (syncing || !session.hasSession()) return
        syncing = true
        // The worker keeps the application context rather than the caller's, so a screen that
        // called `start` is not referenced by the thread.
        val app = context.applicationContext
        Thread {
            try {
                // The dashboard is kept as `null` on failure because the student and teacher walks
                // read course or module ids from it. The cache is written only after a successful
                // fetch, so an older copy survives an error.
                val dashboard = runCatching {
                    val value = ApiClient.get("/api/v1/dashboard", session.token)
                    cache.put("dashboard", value.toString())
                    value
                }.getOrNull()
                // The catalog is only cached here. `syncStudent` reads it back from the cache as a
                // fallback source of program ids.
                runCatching {
                    val value = ApiClient.get("/api/v1/catalog", session.token)
                    cache.put("catalog", value.toString())
                }
                // Role strings are compared exactly. Any other value goes to `syncStaff`, which
                // caches nothing for roles it does not list.
                when (session.role) {
                    "Estudiante" -> syncStudent(app, session, cache, dashboard)
                    "Profesor" -> syncTeacher(app, session, cache, dashboard)
                    else -> syncStaff(session, cache)
                }
            } finally {
                // This is cleared in `finally` so that an exception escaping a walk does not block
                // every later `start`.
                syncing = false
            }
        }.start()
    }

    /**
     * The folder is created on every call, so even a plain lookup leaves an empty directory
     * behind. For example, material 7 maps to `filesDir/offline/materials/7`.
     */
    fun materialDirectory(context: Context, materialId: Int): File {
        val directory = File(context.filesDir, "offline/materials/$materialId")
        directory.mkdirs()
        return directory
    }

    /**
     * Ignores empty files and `.tmp` partial downloads. `listFiles` gives no order, so with
     * several finished files any one may be returned. Returns `null` for an empty folder or a
     * failed listing.
     */
    fun cachedMaterial(context: Context, materialId: Int): File? {
        return materialDirectory(context, materialId)
            .listFiles()
            ?.firstOrNull { file -> file.isFile && file.length() > 0L && !file.name.endsWith(".tmp") }
    }

    /**
     * The file name is the SHA-256 hex of the address, so the same address always maps to the same
     * path without any network call.
     */
    fun pdfFile(context: Context, address: String): File {
        val directory = File(context.filesDir, "offline/pdfs")
        directory.mkdirs()
        return File(directory, "${hash(address)}.pdf")
    }

    /**
     * An existing file that already passes the header check is returned as is, so repeated syncs
     * do not download it again. Any exception during download or move yields `null`.
     */
    fun cachePdf(context: Context, address: String, token: String): File? {
        if (address.isBlank()) return null
        val destination = pdfFile(context, address)
        if (isPdf(destination)) return destination
        val directory = File(context.filesDir, "offline/pdf-downloads")
        directory.mkdirs()
        return runCatching {
            // The download lands in a separate staging folder, so a partial file never sits at the
            // destination path.
            val file = ApiClient.downloadToFile(address, token, destination.name, directory).file
            if (destination.exists()) destination.delete()
            // `renameTo` reports failure by returning `false` rather than throwing, and
            // copy-then-delete then moves the file instead.
            if (!file.renameTo(destination)) {
                file.copyTo(destination, overwrite = true)
                file.delete()
            }
            // A body without the PDF header, such as an HTML or JSON response, is deleted. This
            // keeps a non-PDF from staying under the `.pdf` name.
            if (!isPdf(destination)) {
                destination.delete()
                null
            } else {
                destination
            }
        }.getOrNull()
    }

    private fun syncStudent(
        context: Context,
        session: SessionStore,
        cache: CacheStore,
        dashboard: JsonObject?,
    ) {
        runCatching {
            cache.put("grades", ApiClient.get("/api/v1/grades", session.token).toString())
        }
        // The payments response is kept in memory so that its installments and receipts can be
        // walked.
        val payments = runCatching {
            val value = ApiClient.get("/api/v1/student/payments", session.token)
            cache.put("student_payments", value.toString())
            value
        }.getOrNull()
        payments?.objectValue("payments")?.let { payload ->
            payload.arrayValue("installments")?.forEach { item ->
                val id = item.asJsonObject.intValue("id")
                if (id > 0) {
                    runCatching {
                        val detail = ApiClient.get("/api/v1/student/installment?id=$id", session.token)
                        cache.put("student_installment_$id", detail.toString())
                    }
                }
            }
            payload.arrayValue("receipts")?.forEach { item ->
                val id = item.asJsonObject.intValue("id")
                if (id > 0) {
                    // Builds an absolute receipt address from the build's base URL. `trimEnd`
                    // keeps a base ending in "/" from producing a double slash before `api`.
                    cachePdf(
                        context,
                        "${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/receipt?id=$id",
                        session.token,
                    )
                }
            }
        }

        // A linked set drops duplicate ids and keeps their order, so each course is fetched once
        // even when it is listed twice.
        val programIds = linkedSetOf<Int>()
        dashboard?.objectValue("dashboard")?.arrayValue("courses")?.forEach { item ->
            val id = item.asJsonObject.intValue("id")
            if (id > 0) programIds.add(id)
        }
        // Falls back to the cached catalog when the dashboard lists no courses.
        if (programIds.isEmpty()) {
            // This reads the stored catalog, which may be a copy from an earlier sync if this
            // run's catalog fetch failed. Text that does not parse is ignored.
            cache.get("catalog")?.let { raw ->
                runCatching { JsonParser.parseString(raw).asJsonObject }
                    .getOrNull()
                    ?.arrayValue("programs")
                    ?.forEach { item ->
                        val id = item.asJsonObject.intValue("id")
                        if (id > 0) programIds.add(id)
                    }
            }
        }

        // A failed course fetch skips only that course. Otherwise the course image is prefetched
        // by title and every lesson of every module is synced.
        programIds.forEach { programId ->
            val course = runCatching {
                val value = ApiClient.get("/api/v1/course?id=$programId", session.token)
                cache.put("course_$programId", value.toString())
                value
            }.getOrNull() ?: return@forEach
            course.objectValue("program")?.stringValue("title")?.let { title ->
                if (title.isNotBlank()) {
                    NativeImageLoader.prefetch(context, NativeImageLoader.courseImage(title))
                }
            }
            course.arrayValue("modules")?.forEach { moduleValue ->
                moduleValue.asJsonObject.arrayValue("lessons")?.forEach { lessonValue ->
                    val lessonId = lessonValue.asJsonObject.intValue("id")
                    if (lessonId > 0) syncLesson(context, session, cache, lessonId, student = true)
                }
            }
        }
    }

    /**
     * Follows dashboard modules to module details, then to their lessons and assessments, then to
     * each exam attempt. There is no catalog fallback, so without a dashboard only the student
     * list is cached.
     */
    private fun syncTeacher(
        context: Context,
        session: SessionStore,
        cache: CacheStore,
        dashboard: JsonObject?,
    ) {
        runCatching {
            cache.put("teacher_students", ApiClient.get("/api/v1/teacher/students", session.token).toString())
        }
        dashboard?.objectValue("dashboard")?.arrayValue("modules")?.forEach { item ->
            val moduleId = item.asJsonObject.intValue("id")
            if (moduleId <= 0) return@forEach
            val moduleDetail = runCatching {
                val value = ApiClient.get("/api/v1/teacher/module?id=$moduleId", session.token)
                cache.put("teacher_module_$moduleId", value.toString())
                value
            }.getOrNull() ?: return@forEach
            moduleDetail.arrayValue("lessons")?.forEach { lessonValue ->
                val lessonId = lessonValue.asJsonObject.intValue("id")
                if (lessonId > 0) syncLesson(context, session, cache, lessonId, student = false)
            }
            moduleDetail.arrayValue("assessments")?.forEach { assessmentValue ->
                val assessmentId = assessmentValue.asJsonObject.intValue("id")
                if (assessmentId <= 0) return@forEach
                val assessment = runCatching {
                    val value = ApiClient.get("/api/v1/assessment?id=$assessmentId", session.token)
                    cache.put("assessment_$assessmentId", value.toString())
                    value
                }.getOrNull() ?: return@forEach
                // Attempt ids are read from the `exam` object of each assessment, and each attempt
                // is cached under its own key.
                assessment.objectValue("exam")?.arrayValue("attempts")?.forEach { attemptValue ->
                    val attemptId = attemptValue.asJsonObject.intValue("id")
                    if (attemptId > 0) {
                        runCatching {
                            val attempt = ApiClient.get("/api/v1/teacher/exam/attempt?id=$attemptId", session.token)
                            cache.put("teacher_exam_attempt_$attemptId", attempt.toString())
                        }
                    }
                }
            }
        }
    }

    private fun syncStaff(session: SessionStore, cache: CacheStore) {
        // The role picks which named sections are fetched. For example, "Secretario" yields three
        // keys: `staff_section_admissions`, `staff_section_enrollments` and
        // `staff_section_payments`.
        val sections = when (session.role) {
            "Administrador", "Director" -> listOf("admissions", "enrollments", "payments", "reports", "users")
            "Secretario" -> listOf("admissions", "enrollments", "payments")
            "Jefe de Estudios" -> listOf("reports")
            else -> emptyList()
        }
        sections.forEach { section ->
            runCatching {
                val value = ApiClient.get("/api/v1/staff/section?name=$section", session.token)
                cache.put("staff_section_$section", value.toString())
            }
        }
    }

    private fun syncLesson(
        context: Context,
        session: SessionStore,
        cache: CacheStore,
        lessonId: Int,
        student: Boolean,
    ) {
        // If the lesson itself cannot be fetched, nothing else is synced for it.
        val lesson = runCatching {
            val value = ApiClient.get("/api/v1/lesson?id=$lessonId", session.token)
            cache.put("lesson_$lessonId", value.toString())
            value
        }.getOrNull() ?: return

        lesson.arrayValue("materials")?.forEach { item ->
            val material = item.asJsonObject
            val materialId = material.intValue("id")
            // Lowercasing with `Locale.ROOT` lets "Video" match `video` regardless of the device
            // language.
            val type = material.stringValue("type").lowercase(Locale.ROOT)
            val mime = material.stringValue("mime_type").lowercase(Locale.ROOT)
            val url = material.stringValue("url")
            val video = type == "video" || mime.startsWith("video/")
            val external = type == "link"
            // Videos and links stay online-only, and a material with a finished file on disk is
            // not downloaded again. For example, type "file" with mime "video/mp4" still counts as
            // video and is skipped.
            if (materialId > 0 && url.isNotBlank() && !video && !external && cachedMaterial(context, materialId) == null) {
                runCatching {
                    ApiClient.downloadToFile(
                        url,
                        session.token,
                        material.stringValue("title").ifBlank { "material" },
                        materialDirectory(context, materialId),
                    )
                }
            }
        }

        if (student) {
            // Practice is fetched only when `practice.enabled` is `true`. A missing object or flag
            // means no request.
            if (lesson.objectValue("practice")?.get("enabled")?.asBoolean == true) {
                runCatching {
                    val practice = ApiClient.get("/api/v1/practice?lesson_id=$lessonId", session.token)
                    cache.put("practice_$lessonId", practice.toString())
                }
            }
            lesson.arrayValue("activities")?.forEach { item ->
                val activity = item.asJsonObject
                val assessmentId = activity.intValue("id")
                if (assessmentId <= 0) return@forEach
                runCatching {
                    val value = ApiClient.get("/api/v1/assessment?id=$assessmentId", session.token)
                    cache.put("assessment_$assessmentId", value.toString())
                }
                // This compares the type case-sensitively, unlike the material type. Exams also
                // get an offline package cached under `exam_package_<id>`.
                if (activity.stringValue("type") == "exam") {
                    runCatching {
                        val packageValue = ApiClient.get("/api/v1/exam/offline-package?id=$assessmentId", session.token)
                        cache.put("exam_package_$assessmentId", packageValue.toString())
                    }
                }
            }
        } else {
            // For teachers, the practice record is requested for every lesson, with no enabled
            // check.
            runCatching {
                val practice = ApiClient.get("/api/v1/teacher/practice?lesson_id=$lessonId", session.token)
                cache.put("teacher_practice_$lessonId", practice.toString())
            }
        }
    }

    // A file counts as a PDF when it starts with the "%PDF-" header.
    private fun isPdf(file: File): Boolean {
        // A file shorter than five bytes cannot hold the header.
        if (!file.isFile || file.length() < 5L) return false
        return runCatching {
            file.inputStream().use { input ->
                val bytes = ByteArray(5)
                // A short read returns fewer than five bytes and fails the check. An I/O error
                // also counts as not a PDF.
                input.read(bytes) == 5 && String(bytes) == "%PDF-"
            }
        }.getOrDefault(false)
    }

    /**
     * Produces two lowercase hex digits per byte, so the result is always 64 characters. Equal
     * inputs give equal names.
     */
    fun hash(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
