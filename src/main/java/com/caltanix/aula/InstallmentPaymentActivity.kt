/*
 * Shows one student installment and lets the student pay it, including when offline. onCreate
 * checks the session and the installment id, then load draws any cached copy first and refreshes
 * it from the API on a background thread, caching the new response. render rebuilds the whole
 * content area, and it also recreates the payment controls that pay later reads. pay checks the
 * form, then either posts the payment or queues it through the cache for later processing. In both
 * cases it returns RESULT_OK and finishes.
 */
package com.caltanix.aula

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityInstallmentPaymentBinding
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class InstallmentPaymentActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInstallmentPaymentBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    /**
     * These views, along with phoneInput and referenceInput, are assigned in render rather than
     * onCreate, so pay only works after a render. A second render replaces them, and pay then
     * reads the newest instances.
     */
    private lateinit var methods: RadioGroup
    private lateinit var cash: RadioButton
    private lateinit var payButton: MaterialButton
    private lateinit var phoneInput: EditText
    private lateinit var referenceInput: EditText
    /**
     * Stays 0 until read from the intent; onCreate finishes on any value not above zero, so later
     * code can assume it is at least 1.
     */
    private var installmentId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInstallmentPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // Only a session whose role is exactly "Estudiante" continues; finish plus return stops
        // onCreate before any listener or load runs.
        if (!session.hasSession() || session.role != "Estudiante") { finish(); return }
        installmentId = intent.getIntExtra("installment_id", 0)
        if (installmentId <= 0) { finish(); return }
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    private fun load() {
        // Each installment has its own cache entry, e.g. id 42 uses "student_installment_42".
        val key = "student_installment_$installmentId"
        val cached = cache.get(key)
        // Cached text that fails to parse or is not a JSON object is dropped quietly, and the
        // progress indicator stays until the network step settles.
        if (!cached.isNullOrBlank()) runCatching { JsonParser.parseString(cached).asJsonObject }.getOrNull()?.let {
            render(it); binding.progress.visibility = View.GONE
        }
        // Offline with a usable cache keeps the cached rendering; the message only replaces it
        // when no cached text existed.
        if (!hasNetwork()) {
            binding.progress.visibility = View.GONE
            if (cached.isNullOrBlank()) showState("Esta cuota todavía no está guardada en el dispositivo.")
            return
        }
        Thread {
            try {
                val response = ApiClient.get("/api/v1/student/installment?id=$installmentId", session.token)
                // The response is cached before it is shown, so the next offline open sees this
                // version.
                cache.put(key, response.toString())
                runOnUiThread {
                    // The thread may finish after the user left; skipping render then avoids
                    // touching views of a finishing or destroyed activity.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    render(response)
                    binding.progress.visibility = View.GONE
                }
            } catch (e: Exception) {
                // On failure, any cached rendering already on screen stays as it was.
                runOnUiThread {
                    binding.progress.visibility = View.GONE
                    if (cached.isNullOrBlank()) showState("Esta cuota todavía no está guardada en el dispositivo.")
                }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // render can run twice (cached copy, then network), and clearing here keeps the cards from
        // being added a second time.
        binding.content.removeAllViews()
        val installment = root.objectValue("installment") ?: return
        val dueDate = installment.stringValue("due_date")
        // Only the first ten characters are parsed, so a time suffix is ignored. An unparsable
        // date gives null, both flags stay false, and the screen falls back to "PAGO DE CUOTA" and
        // "Pendiente".
        val parsedDueDate = runCatching { LocalDate.parse(dueDate.take(10)) }.getOrNull()
        val today = LocalDate.now()
        // A due date after today counts as a prepayment and one before today as overdue; a date
        // equal to today is neither.
        val isPrepayment = parsedDueDate?.isAfter(today) == true
        val isOverdue = parsedDueDate?.isBefore(today) == true
        val actionTitle = when {
            isPrepayment -> "PAGO ADELANTADO"
            isOverdue -> "CUOTA VENCIDA"
            else -> "PAGO DE CUOTA"
        }
        binding.content.addView(label(actionTitle, 9f, Color.parseColor("#1769D2"), true))
        binding.content.addView(label(installment.stringValue("period_label").ifBlank { "Cuota" }, 27f, bold = true).apply { setPadding(0, dp(5), 0, 0) })
        binding.content.addView(label(installment.stringValue("program_title"), 12f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(3), 0, dp(14)) })
        val (summaryCard, summary) = cardContainer()
        summary.addSummaryRow("Importe", installment.intValue("amount").money())
        summary.addSummaryRow("Vencimiento", dueDate.formatDate())
        summary.addSummaryRow("Estado", when { isPrepayment -> "Pago anticipado"; isOverdue -> "Vencida"; else -> "Pendiente" })
        summary.addSummaryRow("Saldo disponible", root.intValue("wallet_balance").money())
        binding.content.addView(summaryCard)
        val (payCard, payBox) = cardContainer()
        payBox.addView(label("FORMA DE PAGO", 9f, Color.parseColor("#1769D2"), true))
        methods = RadioGroup(this).apply { orientation = LinearLayout.VERTICAL }
        // Generated ids let the change listener compare against cash.id; the mobile option starts
        // checked.
        val internal = RadioButton(this).apply { id = View.generateViewId(); text = "CALTANIX Móvil"; isChecked = true }
        cash = RadioButton(this).apply { id = View.generateViewId(); text = "Pago en efectivo" }
        methods.addView(internal); methods.addView(cash); payBox.addView(methods)
        phoneInput = EditText(this).apply { hint = "Teléfono asociado al pago"; inputType = InputType.TYPE_CLASS_PHONE; setText(root.stringValue("wallet_phone")) }
        referenceInput = EditText(this).apply { hint = "Referencia del pago en efectivo"; visibility = View.GONE }
        payBox.addView(phoneInput); payBox.addView(referenceInput)
        // Hiding the reference field does not clear its text, but pay only requires a reference
        // when cash is chosen.
        methods.setOnCheckedChangeListener { _, id -> referenceInput.visibility = if (id == cash.id) View.VISIBLE else View.GONE }
        payButton = MaterialButton(this).apply { text = if (isPrepayment) "Pagar por adelantado" else "Pagar cuota"; isAllCaps = false; setOnClickListener { pay() } }
        payBox.addView(payButton)
        binding.content.addView(payCard)
    }

    private fun pay() {
        val method = if (cash.isChecked) "cash" else "caltanix_movil"
        val phone = phoneInput.text?.toString()?.trim().orEmpty()
        val reference = referenceInput.text?.toString()?.trim().orEmpty()
        // The phone is required for both methods and the reference only for cash; with the mobile
        // method the reference is still sent, possibly empty.
        if (phone.isBlank() || (method == "cash" && reference.isBlank())) { Toast.makeText(this, "Completa los datos del pago", Toast.LENGTH_SHORT).show(); return }
        val body = JsonObject().apply {
            addProperty("installment_id", installmentId)
            addProperty("payment_method", method)
            addProperty("payer_mobile", phone)
            addProperty("payment_reference", reference)
        }
        // Disabling first blocks double submission; only a server error with a non-zero status
        // enables the button again.
        payButton.isEnabled = false
        // A queued payment reports RESULT_OK exactly like a sent one, so the caller cannot tell
        // them apart.
        if (!hasNetwork()) { queuePayment(body); Toast.makeText(this, "Pago guardado. Se procesará automáticamente.", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish(); return }
        Thread {
            try {
                ApiClient.post("/api/v1/student/pay-installment", body, session.token)
                runOnUiThread { Toast.makeText(this, if (method == "cash") "Pago enviado para verificación" else "Pago realizado", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish() }
            } catch (exception: ApiException) {
                // A zero status code gets the same treatment as a non-API exception: the payment
                // is queued.
                if (exception.statusCode == 0) {
                    queuePayment(body)
                    runOnUiThread { Toast.makeText(this, "Pago guardado. Se procesará automáticamente.", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish() }
                } else {
                    // Other status codes keep the screen open with the server's message so the
                    // student can correct and retry.
                    runOnUiThread { payButton.isEnabled = true; Toast.makeText(this, exception.message, Toast.LENGTH_LONG).show() }
                }
            } catch (e: Exception) {
                queuePayment(body)
                runOnUiThread { Toast.makeText(this, "Pago guardado. Se procesará automáticamente.", Toast.LENGTH_LONG).show(); setResult(RESULT_OK); finish() }
            }
        }.start()
    }


    private fun queuePayment(body: JsonObject) {
        // Each call gets a fresh random UUID, so two queue calls with the same body are stored as
        // two separate operations.
        cache.queueOperation(UUID.randomUUID().toString(), "installment_payment", body.toString())
    }

    private fun hasNetwork(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Either no active network or no capabilities for it counts as offline.
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    /**
     * The title has zero width and weight 1, so it fills the free space and pushes the value to
     * the right edge.
     */
    private fun LinearLayout.addSummaryRow(title: String, value: String) { val row = LinearLayout(this@InstallmentPaymentActivity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(7), 0, dp(7)) }; row.addView(label(title, 11f, Color.parseColor("#6F8091")), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); row.addView(label(value, 12f, Color.parseColor("#18324F"), true)); addView(row) }
    /**
     * Groups digits in the es-ES style, e.g. 150000 becomes "150.000 FCFA".
     */
    private fun Int.money(): String = "${NumberFormat.getIntegerInstance(Locale("es", "ES")).format(this)} FCFA"
    /**
     * An ISO year-month-day prefix becomes day/month/year; text that does not parse is returned
     * unchanged.
     */
    private fun String.formatDate(): String = runCatching { LocalDate.parse(take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(this)
    /**
     * Replaces everything in the content area with a single card holding the message.
     */
    private fun showState(message: String) { binding.content.removeAllViews(); val (card, box) = cardContainer(); box.addView(label(message, 14f, bold = true)); binding.content.addView(card) }
}
