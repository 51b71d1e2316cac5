/*
 * Lets a teacher attach one teaching material to a lesson, either a picked file or an external
 * link, and then upload it or queue it for later sync. onCreate admits only a "Profesor" session
 * with a positive lesson id and builds the whole form in code. The picker callback stores
 * selectedUri and may prefill the title. submit validates the form, then either queues the
 * material right away when there is no network, or uploads it on a worker thread that reports
 * progress through setUploading. When an upload fails with no server response, or throws any
 * non-API exception, it falls back to queueMaterial, which copies the file into app storage and
 * records a JSON operation in CacheStore.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID

class MaterialUploadActivity : AppCompatActivity() {
  private lateinit var session: SessionStore
  private lateinit var cache: CacheStore
  private lateinit var titleInput: EditText
  private lateinit var descriptionInput: EditText
  private lateinit var linkInput: EditText
  private lateinit var fileState: TextView
  private lateinit var importanceSpinner: Spinner
  private lateinit var offlineCheck: CheckBox
  private lateinit var submitButton: MaterialButton
  private lateinit var progressBar: ProgressBar
  private lateinit var progressLabel: TextView
  /**
   * Set only by the picker callback. submit reads it, together with linkInput, to decide whether
   * the material is a file or a link.
   */
  private var selectedUri: Uri? = null
  private var lessonId = 0
  private var lessonTitle = ""

  /**
   * OpenDocument yields null when the user cancels, so nothing changes then. The persistable read
   * grant lets the URI be read after this activity ends. runCatching is needed because the call
   * throws when the provider offers no persistable grant.
   */
  private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
    if (uri == null) return@registerForActivityResult
    selectedUri = uri
    runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    val name = displayName(uri)
    fileState.text = name
    fileState.setTextColor(Color.parseColor("#173E68"))
    if (titleInput.text.toString().trim().isBlank()) {
      // Drops only the last extension. "Tema1.v2.pdf" becomes "Tema1.v2", and a name with no dot
      // is kept whole. The title is filled only when it was empty, so a typed title is never
      // overwritten.
      titleInput.setText(name.substringBeforeLast("."))
      titleInput.setSelection(titleInput.text.length)
    }
    // A file and a link are mutually exclusive in submit, so picking a file clears any typed link.
    if (linkInput.text.toString().isNotBlank()) linkInput.setText("")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    session = SessionStore(this)
    cache = CacheStore(this)
    // Finishes before any view is built. The lateinit views stay unset, which is fine because
    // nothing else runs.
    if (!session.hasSession() || session.role != "Profesor") {
      finish()
      return
    }
    // A missing extra gives 0, which the check below rejects. A missing or blank title shows as
    // "Tema".
    lessonId = intent.getIntExtra("lesson_id", 0)
    lessonTitle = intent.getStringExtra("lesson_title").orEmpty().ifBlank { "Tema" }
    if (lessonId <= 0) {
      finish()
      return
    }
    setContentView(buildScreen())
  }

  /**
   * Assigns every lateinit view field. The picker callback and submit both depend on these fields,
   * so this must run before the user can act.
   */
  private fun buildScreen(): View {
    val screenRoot = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.parseColor("#F4F7FB"))
    }
    val top = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), dp(10), dp(16), dp(10))
      setBackgroundColor(Color.WHITE)
    }
    TextView(this).apply {
      text = "‹"
      textSize = 34f
      gravity = Gravity.CENTER
      setTextColor(Color.parseColor("#0B2D52"))
      setOnClickListener { finish() }
    }.also { top.addView(it, LinearLayout.LayoutParams(dp(44), dp(48))) }
    val titles = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(8), 0, 0, 0)
    }
    titles.addView(label("Material didáctico", 18f, Color.parseColor("#0B2D52"), bold = true))
    titles.addView(label("Añadir al tema", 10f, Color.parseColor("#6F8091")))
    top.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    screenRoot.addView(top)

    val scroll = ScrollView(this).apply { isFillViewport = true }
    val content = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(18), dp(18), dp(18), dp(28))
    }
    content.addView(sectionHeading("TEMA", lessonTitle))
    val (form, box) = cardContainer()
    box.addView(label("Añadir material", 22f, Color.parseColor("#172F4E"), bold = true))
    box.addView(label("Nombre, archivo o enlace y opciones, todo en una sola pantalla.", 11f, Color.parseColor("#6F8091")).also { it.setPadding(0, dp(5), 0, dp(16)) })

    box.addView(fieldTitle("Nombre"))
    titleInput = input("Ej.: Tema 1 · Presentación").also { box.addView(it) }
    box.addView(fieldTitle("Archivo").also { it.setPadding(0, dp(15), 0, dp(6)) })
    box.addView(MaterialButton(this).apply {
      text = "Seleccionar archivo"
      isAllCaps = false
      setOnClickListener { filePicker.launch(arrayOf("application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "video/*", "audio/*", "image/*", "application/zip")) }
    })
    fileState = label("Ningún archivo seleccionado", 10f, Color.parseColor("#7B8998")).also { it.setPadding(0, dp(5), 0, 0); box.addView(it) }
    box.addView(label("o", 11f, Color.parseColor("#8A97A6"), bold = true).also { it.gravity = Gravity.CENTER; it.setPadding(0, dp(12), 0, dp(8)) })
    box.addView(fieldTitle("Enlace"))
    linkInput = input("https://…").also { box.addView(it) }
    box.addView(fieldTitle("Descripción (opcional)").also { it.setPadding(0, dp(15), 0, dp(6)) })
    descriptionInput = input("Breve explicación para el estudiante").also { it.minLines = 2; it.gravity = Gravity.TOP; box.addView(it) }
    box.addView(fieldTitle("Uso").also { it.setPadding(0, dp(15), 0, dp(6)) })
    // Position 0, "Obligatorio", maps to is_required = true in submit. Any other position maps to
    // false.
    importanceSpinner = Spinner(this).apply { adapter = ArrayAdapter(this@MaterialUploadActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Obligatorio", "Complementario")) }
    box.addView(importanceSpinner)
    // Downloadable defaults to true, and the checkbox state is read again at upload or queue time.
    offlineCheck = CheckBox(this).apply { text = "Permitir descarga al estudiante"; isChecked = true; setTextColor(Color.parseColor("#304761")); setPadding(0, dp(8), 0, dp(4)) }
    box.addView(offlineCheck)
    // Hidden until setUploading(true, …) shows it together with the bar.
    progressLabel = label("", 10f, Color.parseColor("#1769D2"), bold = true).apply { visibility = View.GONE; setPadding(0, dp(10), 0, dp(5)); box.addView(this) }
    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = 0; visibility = View.GONE }
    box.addView(progressBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(7)).also { it.setMargins(0, 0, 0, dp(10)) })
    submitButton = MaterialButton(this).apply { text = "Subir material"; isAllCaps = false; textSize = 15f; setOnClickListener { submit() } }
    box.addView(submitButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, dp(8), 0, 0) })
    content.addView(form)
    scroll.addView(content)
    screenRoot.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    return screenRoot
  }

  private fun fieldTitle(value: String) = label(value, 11f, Color.parseColor("#334E6B"), bold = true).also { it.setPadding(0, 0, 0, dp(6)) }
  private fun input(hintText: String) = EditText(this).apply { hint = hintText; textSize = 14f; setTextColor(Color.parseColor("#18324F")); setHintTextColor(Color.parseColor("#93A0AD")); setPadding(dp(12), dp(10), dp(12), dp(10)); minHeight = dp(48) }

  private fun submit() {
    val title = titleInput.text.toString().trim()
    val description = descriptionInput.text.toString().trim()
    val externalUrl = linkInput.text.toString().trim()
    val fileUri = selectedUri
    if (title.isBlank()) { titleInput.error = "Escribe un nombre"; titleInput.requestFocus(); return }
    if (fileUri == null && externalUrl.isBlank()) {
      Toast.makeText(this, "Selecciona un archivo o escribe un enlace.", Toast.LENGTH_LONG).show()
      return
    }
    if (fileUri != null && externalUrl.isNotBlank()) {
      Toast.makeText(this, "Usa un archivo o un enlace, no los dos.", Toast.LENGTH_LONG).show()
      return
    }
    if (externalUrl.isNotBlank() && !externalUrl.startsWith("http://") && !externalUrl.startsWith("https://")) {
      linkInput.error = "El enlace debe empezar por http:// o https://"
      linkInput.requestFocus()
      return
    }
    // Disables the button before any branch, so a second tap cannot start a duplicate upload or
    // queue entry.
    setUploading(true, 0)
    val required = importanceSpinner.selectedItemPosition == 0
    // With no usable network, the material is queued and the screen reports success with
    // RESULT_OK, just as after a real upload. The picked file may be large, so it is copied off the
    // main thread.
    if (!hasNetwork()) {
      Thread {
        try {
          queueMaterial(title, description, fileUri, externalUrl, required, offlineCheck.isChecked)
          runOnUiThread {
            Toast.makeText(this, "Material guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show()
            setResult(Activity.RESULT_OK)
            finish()
          }
        } catch (_: Exception) { showCopyError() }
      }.start()
      return
    }
    // The upload runs off the main thread. Every UI touch is posted back with runOnUiThread and
    // skipped once the activity is finishing or destroyed.
    Thread {
      // The outer try reports a picked file that the handlers below could not copy for later.
      try {
        try {
          ApiClient.uploadTeacherMaterial(this, lessonId, title, description, fileUri, externalUrl, required, offlineCheck.isChecked, session.token) { progress ->
            runOnUiThread { if (!isFinishing && !isDestroyed) setUploading(true, progress.toInt()) }
          }
          runOnUiThread {
            if (!isFinishing && !isDestroyed) {
              Toast.makeText(this, "Material añadido al tema.", Toast.LENGTH_SHORT).show()
              setResult(Activity.RESULT_OK)
              finish()
            }
          }
        } catch (error: ApiException) {
          // Solo los fallos sin respuesta del servidor (código 0) se guardan
          // para sincronizar más tarde; los demás errores se muestran.
          if (error.statusCode == 0) {
            queueMaterial(title, description, fileUri, externalUrl, required, offlineCheck.isChecked)
            runOnUiThread {
              Toast.makeText(this, "Material guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show()
              setResult(Activity.RESULT_OK)
              finish()
            }
          } else {
            runOnUiThread { if (!isFinishing && !isDestroyed) { setUploading(false, 0); Toast.makeText(this, error.message, Toast.LENGTH_LONG).show() } }
          }
        } catch (_: Exception) {
          queueMaterial(title, description, fileUri, externalUrl, required, offlineCheck.isChecked)
          runOnUiThread {
            Toast.makeText(this, "Material guardado. Se sincronizará automáticamente.", Toast.LENGTH_LONG).show()
            setResult(Activity.RESULT_OK)
            finish()
          }
        }
      } catch (_: Exception) { showCopyError() }
    }.start()
  }

  /** A picked file that can't be copied for later sending is reported, and the form offered again. */
  private fun showCopyError() = runOnUiThread {
    if (!isFinishing && !isDestroyed) { setUploading(false, 0); Toast.makeText(this, "No se ha podido guardar el archivo en el dispositivo.", Toast.LENGTH_LONG).show() }
  }

  /**
   * The random UUID is both the queue key and the prefix of the local copy, so two queued files
   * with the same name never overwrite each other.
   */
  private fun queueMaterial(title: String, description: String, fileUri: Uri?, externalUrl: String, required: Boolean, downloadable: Boolean) {
    val operationUuid = UUID.randomUUID().toString()
    var localFilePath = ""
    var fileName = ""
    var mimeType = ""
    if (fileUri != null) {
      // Any character outside letters, digits, dot, underscore, space and hyphen becomes "_".
      // "Tema 1·intro.pdf" becomes "Tema 1_intro.pdf". The name is then cut to 120 characters, and
      // "material" is used if nothing is left.
      fileName = displayName(fileUri).replace(Regex("[^A-Za-z0-9._ -]"), "_").take(120).ifBlank { "material" }
      mimeType = contentResolver.getType(fileUri) ?: "application/octet-stream"
      // Copia local del archivo para subirlo cuando haya conexión
      val dir = File(filesDir, "offline/pending-materials").apply { mkdirs() }
      val destination = File(dir, "$operationUuid-$fileName")
      // If the stream cannot be opened, no copy is made. If the copy is missing or empty,
      // local_file_path stays "" in the payload.
      contentResolver.openInputStream(fileUri)?.use { input ->
        destination.outputStream().buffered().use { output -> input.copyTo(output, 64 * 1024) }
      }
      if (destination.isFile && destination.length() > 0) localFilePath = destination.absolutePath
    }
    // Fields for the source that was not used stay as empty strings. A link material therefore has
    // empty file fields, and a file material has an empty external_url.
    val payload = JsonObject().apply {
      addProperty("lesson_id", lessonId)
      addProperty("title", title)
      addProperty("description", description)
      addProperty("external_url", externalUrl)
      addProperty("is_required", required)
      addProperty("downloadable", downloadable)
      addProperty("local_file_path", localFilePath)
      addProperty("file_name", fileName)
      addProperty("mime_type", mimeType)
    }
    cache.queueOperation(operationUuid, "teacher_material", payload.toString())
  }

  /**
   * Requires an active network that advertises the INTERNET capability. Having a network with no
   * such capability counts as offline.
   */
  private fun hasNetwork(): Boolean {
    val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    val active = manager.activeNetwork ?: return false
    val caps = manager.getNetworkCapabilities(active) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  /**
   * Drives the button, bar and label together, so they always show the same state. The bar value
   * is clamped to 0–100. A percent of 0 or less shows "Preparando material…", and 37 shows
   * "Subiendo… 37%".
   */
  private fun setUploading(active: Boolean, percent: Int) {
    submitButton.isEnabled = !active
    progressBar.visibility = if (active) View.VISIBLE else View.GONE
    progressLabel.visibility = if (active) View.VISIBLE else View.GONE
    if (active) {
      progressBar.progress = percent.coerceIn(0, 100)
      progressLabel.text = if (percent <= 0) "Preparando material…" else "Subiendo… $percent%"
      submitButton.text = "Subiendo…"
    } else {
      progressBar.progress = 0
      progressLabel.text = ""
      submitButton.text = "Subir material"
    }
  }

  /**
   * Falls back to "material" when the query returns null, the cursor has no rows, or the column
   * value is null.
   */
  private fun displayName(uri: Uri): String {
    var name = "material"
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
    }
    return name
  }
}
