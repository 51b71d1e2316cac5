/*
 * Shows a downloaded lesson material that is not a PDF: an image in `image`, a video in `video`, a
 * text file in `text`. Anything else, or a file that is gone, shows `fallback`, whose button hands
 * the file to another app through the FileProvider.
 */
package com.caltanix.aula

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.MediaController
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.caltanix.aula.databinding.ActivityMaterialViewerBinding
import java.io.File

class MaterialViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMaterialViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMaterialViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = intent.getStringExtra("material_title").orEmpty().ifBlank { "Material" }
        binding.backButton.setOnClickListener { finish() }

        val file = File(intent.getStringExtra("material_file").orEmpty())
        // A declared type such as "text/plain; charset=utf-8" is cut to its base; a blank or
        // generic one is guessed from the extension.
        val declared = intent.getStringExtra("material_mime").orEmpty().substringBefore(';').trim().lowercase()
        val mime = declared.takeUnless { it.isBlank() || it == "application/octet-stream" }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: declared
        binding.openExternal.setOnClickListener { openExternal(file, mime) }

        // A missing file has nothing to hand over, so only the fallback message stays.
        if (!file.isFile) return showFallback(canOpen = false)
        val shown = runCatching {
            when {
                mime.startsWith("image/") -> showImage(file)
                mime.startsWith("video/") -> showVideo(file)
                mime.startsWith("text/") || mime == "application/json" -> showText(file)
                else -> false
            }
        }.getOrDefault(false)
        if (!shown) showFallback(canOpen = true)
    }

    /**
     * An undecodable image gives a null bitmap and falls back.
     */
    private fun showImage(file: File): Boolean {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return false
        binding.image.setImageBitmap(bitmap)
        binding.image.visibility = View.VISIBLE
        return true
    }

    private fun showVideo(file: File): Boolean {
        binding.video.visibility = View.VISIBLE
        binding.video.setMediaController(MediaController(this).apply { setAnchorView(binding.video) })
        // A file the player cannot play swaps to the fallback instead of the system error dialog.
        binding.video.setOnErrorListener { _, _, _ -> binding.video.visibility = View.GONE; showFallback(canOpen = true); true }
        binding.video.setVideoURI(Uri.fromFile(file))
        binding.video.start()
        return true
    }

    private fun showText(file: File): Boolean {
        binding.text.text = file.readText(Charsets.UTF_8)
        binding.textScroll.visibility = View.VISIBLE
        return true
    }

    private fun showFallback(canOpen: Boolean) {
        binding.fallback.visibility = View.VISIBLE
        binding.openExternal.visibility = if (canOpen) View.VISIBLE else View.GONE
    }

    /**
     * The provider's authority matches the manifest. A file outside its paths, or no app to take
     * it, shows a message instead of crashing.
     */
    private fun openExternal(file: File, mime: String) {
        try {
            val uri = FileProvider.getUriForFile(this, "com.caltanix.aula.fileprovider", file)
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime.ifBlank { "*/*" }).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "No hay ninguna aplicación para abrir este archivo.", Toast.LENGTH_LONG).show()
        } catch (_: IllegalArgumentException) {
            Toast.makeText(this, "No se puede compartir este archivo.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen stops playback; the video is not resumed on return.
        if (binding.video.isPlaying) binding.video.pause()
    }
}
