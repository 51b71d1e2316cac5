/*
 * Shows a PDF as a vertically scrolling list of rendered page images. The PDF comes either from a
 * local file path or from a download from the API host, kept in a per-URL cache under the app's
 * files directory. Loading runs on one background executor, and openPdf passes the opened renderer
 * and descriptor to the UI thread, which stores them and attaches a page adapter. The adapter
 * draws pages on its own single-thread executor, locking the renderer so drawing and closing
 * cannot run at once. Each load and onDestroy first closes the previous document, so at most one
 * renderer and descriptor are held.
 */
package com.caltanix.aula

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltanix.aula.databinding.ActivityPdfViewerBinding
import com.caltanix.aula.databinding.ItemPdfPageBinding
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class PdfViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPdfViewerBinding
    /**
     * A single thread, so a retry's fetch or open queues behind any earlier one instead of running
     * alongside it.
     */
    private val loader = Executors.newSingleThreadExecutor()
    /**
     * Set only on the UI thread in openPdf and cleared in closeDocument, always together with
     * descriptor.
     */
    private var renderer: PdfRenderer? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var adapter: PdfPageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, and a non-blank local path wins over the URL when
        // both are given.
        val sourceUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        val localPath = intent.getStringExtra(EXTRA_FILE_PATH).orEmpty()
        val documentTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Documento CALTANIX" }
        binding.title.text = documentTitle
        binding.backButton.setOnClickListener { finish() }
        // Retry repeats the same choice as the first load, so it re-reads the file or re-runs
        // fetchPdf, which may reuse the cached copy.
        binding.retryButton.setOnClickListener { if (localPath.isNotBlank()) loadLocal(localPath) else load(sourceUrl) }

        val layoutManager = LinearLayoutManager(this)
        binding.pages.layoutManager = layoutManager
        binding.pages.itemAnimator = null
        binding.pages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val pageCount = adapter?.itemCount ?: 0
                if (pageCount > 0) {
                    // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is laid
                    // out, and the clamp to 0 makes the label read page 1.
                    val visiblePage = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
                    binding.pageInfo.text = "Página ${visiblePage + 1} de $pageCount"
                }
            }
        })
        if (localPath.isNotBlank()) loadLocal(localPath) else load(sourceUrl)
    }

    private fun loadLocal(path: String) {
        closeDocument()
        binding.progress.visibility = View.VISIBLE
        binding.errorPanel.visibility = View.GONE
        binding.pages.visibility = View.INVISIBLE
        // On success the UI is updated inside openPdf, so only failures are handled here, and
        // every failure shows the same generic message.
        loader.execute {
            runCatching {
                val file = File(path)
                if (!file.isFile) error("Archivo no disponible")
                openPdf(file)
            }.onFailure {
                runOnUiThread {
                    // The background work can finish after the activity has ended, when touching
                    // its views is pointless.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    showError("Documento no disponible.")
                }
            }
        }
    }

    private fun load(sourceUrl: String) {
        closeDocument()
        binding.progress.visibility = View.VISIBLE
        binding.errorPanel.visibility = View.GONE
        binding.pages.visibility = View.INVISIBLE
        // Only URLs with the API's scheme and host are fetched; anything else shows the error
        // without a network call.
        if (!isTrustedUrl(sourceUrl)) {
            showError("El documento no pertenece a CALTANIX.")
            return
        }
        loader.execute {
            runCatching {
                val file = fetchPdf(sourceUrl)
                openPdf(file)
            }.onFailure {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    showError("Documento no disponible.")
                }
            }
        }
    }

    private fun openPdf(file: File) {
        val opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // A file the renderer refuses still has its descriptor closed.
        val pdf = try { PdfRenderer(opened) } catch (error: Exception) { opened.close(); throw error }
        // A zero-page document releases both handles and throws, which the caller's onFailure
        // turns into the error panel.
        if (pdf.pageCount < 1) {
            pdf.close(); opened.close(); error("Documento vacío")
        }
        runOnUiThread {
            // If the activity ended while opening, nothing else will own these handles, so they
            // are closed here.
            if (isFinishing || isDestroyed) {
                pdf.close(); opened.close(); return@runOnUiThread
            }
            descriptor = opened
            renderer = pdf
            // The list width is 0 before its first layout, so the screen width is used instead;
            // the adapter then clamps it.
            val renderWidth = binding.pages.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
            adapter = PdfPageAdapter(pdf, renderWidth)
            binding.pages.adapter = adapter
            binding.pageInfo.text = "Página 1 de ${pdf.pageCount}"
            binding.progress.visibility = View.GONE
            binding.pages.visibility = View.VISIBLE
        }
    }

    private fun fetchPdf(sourceUrl: String): File {
        val dir = File(filesDir, "offline/pdfs").apply { mkdirs() }
        // Cache file name is the SHA-256 of the URL in hex
        val hash = MessageDigest.getInstance("SHA-256").digest(sourceUrl.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val target = File(dir, "$hash.pdf")
        val partial = File(dir, "$hash.tmp")
        // A cached file is reused only if it starts with "%PDF-"; anything else is deleted and
        // downloaded again.
        if (target.exists() && target.length() >= 5L) {
            val cached = FileInputStream(target).use { input ->
                val header = ByteArray(5)
                input.read(header) == 5 && String(header, Charsets.UTF_8) == "%PDF-"
            }
            if (cached) return target
            target.delete()
        }

        val connection = (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 45_000
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Accept", "application/pdf")
            setRequestProperty("User-Agent", "CALTANIX-ANDROID/${BuildConfig.VERSION_NAME}")
            // The stored session token, when present, is sent as a Bearer header.
            val token = SessionStore(this@PdfViewerActivity).token
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        connection.connect()
        return try {
            val status = connection.responseCode
            if (status !in 200..299) error("Respuesta no disponible")
            val contentType = connection.contentType.orEmpty().lowercase()
            // An HTML body without "pdf" in its type is rejected; the caller shows its generic
            // message, not this one.
            if (!contentType.contains("pdf") && contentType.contains("text/html")) error("La sesión ha caducado")
            // The body goes to the .tmp file first, so the .pdf name only ever holds a file that
            // passed the header check.
            connection.inputStream.use { input -> partial.outputStream().buffered().use { output -> input.copyTo(output, 65_536) } }
            val validPdf = partial.length() >= 5L && FileInputStream(partial).use { input ->
                val header = ByteArray(5)
                input.read(header) == 5 && String(header, Charsets.UTF_8) == "%PDF-"
            }
            if (!validPdf) {
                partial.delete(); error("Respuesta no PDF")
            }
            if (target.exists()) target.delete()
            // If renaming fails, the file is copied over and the temporary file removed.
            if (!partial.renameTo(target)) { partial.copyTo(target, overwrite = true); partial.delete() }
            target
        } finally {
            // Runs on success and on every error thrown above.
            connection.disconnect()
        }
    }

    private fun isTrustedUrl(value: String): Boolean = runCatching {
        val uri = URI(value)
        val api = URI(BuildConfig.API_BASE_URL)
        uri.scheme.equals(api.scheme, true) && uri.host.equals(api.host, true)
    }.getOrDefault(false)

    private fun showError(message: String) {
        binding.progress.visibility = View.GONE
        binding.pages.visibility = View.INVISIBLE
        binding.errorText.text = message
        binding.errorPanel.visibility = View.VISIBLE
    }

    private fun closeDocument() {
        binding.pages.adapter = null
        // The list is detached and the adapter's executor stopped before the renderer is closed.
        // A page still being drawn holds the renderer's lock, so closing under it waits for that
        // page. The descriptor is closed last because the renderer reads from it.
        adapter?.close(); adapter = null
        renderer?.let { synchronized(it) { it.close() } }; renderer = null
        descriptor?.close(); descriptor = null
    }

    override fun onDestroy() {
        closeDocument()
        // Interrupts any running load; its UI callbacks still check isDestroyed before acting.
        loader.shutdownNow()
        super.onDestroy()
    }

    companion object { const val EXTRA_URL = "pdf_url"; const val EXTRA_FILE_PATH = "pdf_file_path"; const val EXTRA_TITLE = "pdf_title" }

    /**
     * Takes the renderer from openPdf and never closes it; closeDocument does that after close().
     */
    private class PdfPageAdapter(private val renderer: PdfRenderer, availableWidth: Int) : RecyclerView.Adapter<PdfPageAdapter.PageHolder>() {
        private val executor = Executors.newSingleThreadExecutor()
        /**
         * A 1440-pixel list renders pages 1080 wide and a 300-pixel one 360 wide, bounding bitmap
         * size.
         */
        private val renderWidth = availableWidth.coerceIn(360, 1080)

        override fun getItemCount(): Int = renderer.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
            PageHolder(ItemPdfPageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        /**
         * Clears the holder, shows its spinner and queues the render; the result is posted back to
         * the holder's view.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.recycleBitmap()
            // Lets the posted result check that the holder still shows this position.
            holder.positionTag = position
            holder.binding.pageProgress.visibility = View.VISIBLE
            holder.binding.pageImage.setImageDrawable(null)
            executor.execute {
                val bitmap = runCatching {
                    synchronized(renderer) {
                        renderer.openPage(position).use { page ->
                            val aspectRatio = page.height / page.width.toFloat().coerceAtLeast(1f)
                            val scaledHeight = (renderWidth * aspectRatio).roundToInt().coerceAtLeast(1)
                            Bitmap.createBitmap(renderWidth, scaledHeight, Bitmap.Config.ARGB_8888).apply {
                                // Pages are drawn over white, so areas the page leaves undrawn are
                                // not transparent.
                                eraseColor(android.graphics.Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                }.getOrNull()
                holder.itemView.post {
                    // The holder was rebound or recycled meanwhile, so this bitmap is freed rather
                    // than shown in the wrong place.
                    if (holder.positionTag != position) { bitmap?.recycle(); return@post }
                    holder.binding.pageProgress.visibility = View.GONE
                    if (bitmap != null) {
                        holder.bitmap = bitmap
                        holder.binding.pageImage.setImageBitmap(bitmap)
                    }
                }
            }
        }

        override fun onViewRecycled(holder: PageHolder) {
            // Marking the holder unbound makes any render still in flight discard its bitmap.
            holder.positionTag = RecyclerView.NO_POSITION
            holder.recycleBitmap()
            super.onViewRecycled(holder)
        }

        /**
         * Drops queued renders and interrupts the running one; a page already inside the lock
         * finishes before closeDocument can close the renderer.
         */
        fun close() = executor.shutdownNow()

        class PageHolder(val binding: ItemPdfPageBinding) : RecyclerView.ViewHolder(binding.root) {
            var bitmap: Bitmap? = null
            var positionTag: Int = RecyclerView.NO_POSITION
            // The view is cleared before recycling, so it never draws a recycled bitmap.
            fun recycleBitmap() {
                binding.pageImage.setImageDrawable(null)
                bitmap?.takeIf { !it.isRecycled }?.recycle()
                bitmap = null
            }
        }
    }
}
