package com.caltanix.aula

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A failed call. statusCode is the HTTP status, or 0 when no answer came at all, which callers
 * treat as "queue it for later"; message is the server's text, shown to the user as is.
 */
class ApiException(val statusCode: Int, message: String?) : Exception(message)

/**
 * The school's API. Every call blocks, so callers run it off the UI thread; paths are relative
 * to BuildConfig.API_BASE_URL with their query already in them.
 */
object ApiClient {
    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun get(path: String, token: String): JsonObject = call(request(path, token).get().build())

    fun post(path: String, body: JsonObject, token: String): JsonObject =
        call(request(path, token).post(body.toString().toRequestBody(JSON)).build())

    fun login(phone: String, password: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("password", password)
        }
        return post("/api/v1/auth/login", body, "")
    }

    fun submitAssessmentWithFile(context: Context, assessmentId: Int, answerText: String, fileUri: Uri, token: String): JsonObject =
        submitAssessment(assessmentId, answerText, contentPart(context, fileUri), token)

    fun submitAssessmentWithLocalFile(assessmentId: Int, answerText: String, file: File, fileName: String, mimeType: String, token: String): JsonObject =
        submitAssessment(assessmentId, answerText, fileName to file.asRequestBody(mimeType.toMediaTypeOrNull()), token)

    fun uploadTeacherMaterial(
        context: Context,
        lessonId: Int,
        title: String,
        description: String,
        fileUri: Uri?,
        externalUrl: String,
        isRequired: Boolean,
        downloadable: Boolean,
        token: String,
        onProgress: (Float) -> Unit,
    ): JsonObject = uploadMaterial(
        lessonId, title, description, fileUri?.let { contentPart(context, it) },
        externalUrl, isRequired, downloadable, token, onProgress,
    )

    fun uploadTeacherMaterialWithLocalFile(
        lessonId: Int,
        title: String,
        description: String,
        file: File?,
        fileName: String,
        mimeType: String,
        externalUrl: String,
        isRequired: Boolean,
        downloadable: Boolean,
        token: String,
    ): JsonObject = uploadMaterial(
        lessonId, title, description, file?.let { fileName to it.asRequestBody(mimeType.toMediaTypeOrNull()) },
        externalUrl, isRequired, downloadable, token,
    ) {}

    /**
     * Takes an absolute address or a path on the API host. The data goes to "<name>.tmp" and is
     * renamed once complete, so a partial file is never taken for a finished one.
     */
    fun downloadToFile(url: String, token: String, fileName: String, directory: File): DownloadResult {
        val request = request(url, token).get().build()
        val response = execute(request)
        response.use {
            if (!it.isSuccessful) throw failure(it)
            val name = fileName.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(120).ifBlank { "material" }
            directory.mkdirs()
            val target = File(directory, name)
            val partial = File(directory, "$name.tmp")
            try {
                it.body!!.byteStream().use { input -> partial.outputStream().use { output -> input.copyTo(output) } }
            } catch (error: IOException) {
                partial.delete()
                throw ApiException(0, error.message)
            }
            if (target.exists()) target.delete()
            if (!partial.renameTo(target)) {
                partial.copyTo(target, overwrite = true)
                partial.delete()
            }
            val mime = it.body?.contentType()?.let { type -> "${type.type}/${type.subtype}" } ?: "application/octet-stream"
            return DownloadResult(target, mime, name)
        }
    }

    private fun submitAssessment(assessmentId: Int, answerText: String, file: Pair<String, RequestBody>, token: String): JsonObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("assessment_id", assessmentId.toString())
            .addFormDataPart("answer_text", answerText)
            .addFormDataPart("file", file.first, file.second)
            .build()
        return call(request("/api/v1/assessment/submit", token).post(body).build())
    }

    private fun uploadMaterial(
        lessonId: Int,
        title: String,
        description: String,
        file: Pair<String, RequestBody>?,
        externalUrl: String,
        isRequired: Boolean,
        downloadable: Boolean,
        token: String,
        onProgress: (Float) -> Unit,
    ): JsonObject {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("lesson_id", lessonId.toString())
            .addFormDataPart("title", title)
            .addFormDataPart("description", description)
            .addFormDataPart("external_url", externalUrl)
            .addFormDataPart("is_required", isRequired.toString())
            .addFormDataPart("downloadable", downloadable.toString())
        file?.let { builder.addFormDataPart("file", it.first, it.second) }
        val body = ProgressBody(builder.build(), onProgress)
        return call(request("/api/v1/teacher/material", token).post(body).build())
    }

    private fun request(path: String, token: String): Request.Builder {
        val absolute = path.startsWith("http://", true) || path.startsWith("https://", true)
        val url = if (absolute) path else BuildConfig.API_BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
        val builder = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "CALTANIX-ANDROID/${BuildConfig.VERSION_NAME}")
        // The token goes only to the API's own host, never to a third party's address.
        val api = BuildConfig.API_BASE_URL.toHttpUrlOrNull()
        val target = url.toHttpUrlOrNull()
        if (token.isNotBlank() && api != null && target != null && api.host == target.host) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    private fun execute(request: Request): Response = try {
        client.newCall(request).execute()
    } catch (error: IOException) {
        throw ApiException(0, error.message)
    }

    private fun call(request: Request): JsonObject {
        execute(request).use { response ->
            if (!response.isSuccessful) throw failure(response)
            val text = try {
                response.body?.string().orEmpty()
            } catch (error: IOException) {
                throw ApiException(0, error.message)
            }
            if (text.isBlank()) return JsonObject()
            return runCatching { JsonParser.parseString(text).asJsonObject }
                .getOrElse { throw ApiException(response.code, "Respuesta no válida del servidor.") }
        }
    }

    private fun failure(response: Response): ApiException {
        val text = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
        val message = runCatching { JsonParser.parseString(text).asJsonObject.stringValue("message") }.getOrDefault("")
        return ApiException(response.code, message.ifBlank { "Error ${response.code} del servidor." })
    }

    /**
     * The picked file behind a content address, with its display name and type.
     */
    private fun contentPart(context: Context, uri: Uri): Pair<String, RequestBody> {
        var name = uri.lastPathSegment ?: "archivo"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) name = it.getString(0) ?: name
        }
        val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException(400, "No se ha podido leer el archivo.")
        return name to bytes.toRequestBody(mime.toMediaTypeOrNull())
    }

    /**
     * Reports the share of the body written so far, from 0 to 100.
     */
    private class ProgressBody(private val body: RequestBody, private val onProgress: (Float) -> Unit) : RequestBody() {
        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength().coerceAtLeast(1L)
            var written = 0L
            val counting = object : ForwardingSink(sink) {
                override fun write(source: okio.Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    onProgress((written * 100f / total).coerceAtMost(100f))
                }
            }.buffer()
            body.writeTo(counting)
            counting.flush()
        }
    }
}
