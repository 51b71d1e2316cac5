package com.caltanix.aula

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File
import java.net.URLEncoder

/**
 * Course pictures: fetched from the API host and kept on disk under offline/images, so screens
 * show them offline once OfflineLibrary has prefetched them.
 */
object NativeImageLoader {
    private val client by lazy { OkHttpClient() }

    /**
     * The picture is chosen by the server from the course title alone.
     */
    fun courseImage(title: String): String =
        "${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/course-image?title=${URLEncoder.encode(title, "UTF-8")}"

    /**
     * Reads the disk copy, or fetches and stores it, on a worker thread, then sets the bitmap on
     * the UI thread. Any failure leaves the view as it is.
     */
    fun load(view: ImageView, image: String) {
        if (image.isBlank()) return
        val context = view.context.applicationContext
        Thread {
            val bitmap = runCatching {
                val file = cachedFile(context, image).takeIf(File::isFile) ?: store(context, image)
                file?.let { BitmapFactory.decodeFile(it.path) }
            }.getOrNull() ?: return@Thread
            view.post { view.setImageBitmap(bitmap) }
        }.start()
    }

    /**
     * Stores the disk copy for offline use; never throws, since OfflineLibrary calls it on its
     * worker thread without catching.
     */
    fun prefetch(context: Context, image: String) {
        if (image.isBlank()) return
        runCatching { if (!cachedFile(context, image).isFile) store(context, image) }
    }

    private fun cachedFile(context: Context, image: String) =
        File(context.filesDir, "offline/images/${OfflineLibrary.hash(image)}.img")

    /**
     * Downloads into a .tmp file and renames it when complete, so a cut-off download never
     * passes for a picture. Returns null when the answer is not a picture.
     */
    private fun store(context: Context, image: String): File? {
        val target = cachedFile(context, image)
        client.newCall(Request.Builder().url(image).build()).execute().use { response ->
            val body = response.body ?: return null
            if (!response.isSuccessful || body.contentType()?.type?.let { it != "image" } == true) return null
            val directory = target.parentFile!!.apply { mkdirs() }
            val temp = File.createTempFile("image", ".tmp", directory)
            try {
                temp.outputStream().use { body.byteStream().copyTo(it) }
                if (!temp.renameTo(target)) return null
            } finally {
                temp.delete()
            }
        }
        return target
    }
}
