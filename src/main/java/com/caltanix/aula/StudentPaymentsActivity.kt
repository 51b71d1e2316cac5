/*
 * Shows a student's payment page: the wallet balance, an alert about overdue or upcoming
 * installments, the installment schedule, receipts and the payment history. After onCreate checks
 * the stored session and role, load paints any cached JSON at once, then fetches fresh data on a
 * background thread, caches it and renders again on the UI thread. render rebuilds the whole
 * content container from the "payments" object every time, so repeated loads replace cards instead
 * of appending them. Installment cards open InstallmentPaymentActivity and receipt cards open
 * PdfViewerActivity, and returning to this screen reloads through onResume.
 */
package com.caltanix.aula

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.caltanix.aula.databinding.ActivityStudentPaymentsBinding

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class StudentPaymentsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStudentPaymentsBinding
    private lateinit var session: SessionStore
    private lateinit var cache: CacheStore
    /**
     * Skips the first onResume, which follows right after onCreate has already called load;
     * without it the first display would fetch twice.
     */
    private var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStudentPaymentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        cache = CacheStore(this)
        // The role must equal "Estudiante" exactly; returning here skips the title, the back
        // listener and load for anyone else.
        if (!session.hasSession() || session.role != "Estudiante") {
            finish()
            return
        }
        binding.title.text = "Pagos"
        binding.backButton.setOnClickListener { finish() }
        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every later return, for example after paying an installment, but only while a
        // session still exists.
        if (!firstResume && ::session.isInitialized && session.hasSession()) load()
        firstResume = false
    }

    private fun load() {
        // The same key is used to read the cached copy and to store the fresh response.
        val key = "student_payments"
        val cached = cache.get(key)
        // Cached text that is blank or does not parse as a JSON object is ignored quietly; only a
        // valid object is rendered, which shows content before the network call finishes.
        cached?.takeIf { it.isNotBlank() }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }?.let {
            render(it)
            binding.progress.visibility = View.GONE
        }
        // The request and the cache write run off the main thread; every view change is posted
        // back with runOnUiThread.
        Thread {
            try {
                val data = ApiClient.get("/api/v1/student/payments", session.token)
                // The response is stored before rendering so the next visit can paint it
                // immediately.
                cache.put(key, data.toString())
                runOnUiThread {
                    // The activity may have closed during the request, and its views should not be
                    // updated then.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    render(data)
                    binding.progress.visibility = View.GONE
                }
            } catch (_: Exception) {
                runOnUiThread {
                    binding.progress.visibility = View.GONE
                    if (cached.isNullOrBlank()) {
                        showState("Los datos de pagos todavía no están guardados en el dispositivo.")
                    }
                }
            }
        }.start()
    }

    private fun render(root: JsonObject) {
        // Clearing first is needed because render runs once for the cached copy and again for the
        // network result.
        binding.content.removeAllViews()
        // A missing section falls back to an empty JsonObject, so every lookup below still runs.
        val data = root.objectValue("payments") ?: JsonObject()
        val overview = data.objectValue("overview") ?: JsonObject()

        binding.content.addView(sectionHeading(this, "MI CUENTA", "Pagos"))
        card {
            val row = LinearLayout(it).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(LinearLayout(it).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(it, "NORTEX PAY", 9f, Color.parseColor("#1769D2"), true))
                addView(label(it, "Saldo", 18f, bold = true).apply { setPadding(0, dp(it, 4), 0, 0) })
                addView(label(it, data.stringValue("wallet_phone"), 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 3), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(label(it, data.intValue("wallet_balance").money(), 20f, Color.parseColor("#18324F"), true))
            addView(row)
        }

        val overdueCount = overview.intValue("overdue_count")
        // A missing "blocked" gives false through the elvis, and a value that cannot be read as a
        // boolean also gives false instead of stopping the render.
        val blocked = try {
            overview.get("blocked")?.asBoolean ?: false
        } catch (_: Throwable) {
            false
        }
        val nextDue = overview.stringValue("next_due_date")
        // The alert card appears only when access is blocked, at least one installment is overdue
        // or a next due date is present.
        if (blocked || overdueCount > 0 || nextDue.isNotBlank()) {
            card {
                // Blocked wins over the overdue count; with blocked false and overdueCount 1 the
                // title is "1 CUOTA VENCIDA" drawn in red.
                val title = when {
                    blocked -> "ACCESO ACADÉMICO BLOQUEADO"
                    overdueCount == 1 -> "1 CUOTA VENCIDA"
                    else -> "PRÓXIMO PAGO"
                }
                addView(label(it, title, 9f, if (blocked || overdueCount > 0) Color.parseColor("#B3261E") else Color.parseColor("#1769D2"), true))
                addView(label(it, when {
                    blocked -> "$overdueCount cuotas vencidas"
                    overdueCount == 1 -> "Aún tienes acceso"
                    else -> nextDue.formatDate()
                }, 18f, bold = true).apply { setPadding(0, dp(it, 5), 0, 0) })
                addView(label(it, when {
                    blocked -> "Paga al menos una cuota vencida para recuperar el acceso."
                    overdueCount == 1 -> "Si acumulas una segunda cuota vencida, el contenido académico se bloqueará."
                    else -> "Pendiente: ${overview.intValue("pending_amount").money()}"
                }, 11f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 5), 0, 0) })
            }
        }

        binding.content.addView(sectionHeading(this, "CUOTAS", "Calendario de pagos"))
        val installments = data.arrayValue("installments")
        if (installments == null || installments.size() == 0) {
            addEmpty("No hay cuotas registradas.")
        } else {
            // Taken once so every installment is compared against the same day.
            val today = LocalDate.now()
            installments.forEach { value ->
                val item = value.asJsonObject
                // take(10) keeps the date part of a longer timestamp; an empty or unparseable
                // value gives null, so the installment is neither overdue nor future.
                val due = try { LocalDate.parse(item.stringValue("due_date").take(10)) } catch (_: Throwable) { null }
                val status = item.stringValue("status")
                val submission = item.stringValue("payment_submission_status")
                // A pending installment due today is neither before nor after today, so it shows
                // "Pendiente" and "Pagar cuota".
                val overdue = status == "pending" && due?.isBefore(today) == true
                val advance = status == "pending" && due?.isAfter(today) == true
                card {
                    addView(label(it, item.stringValue("program_title"), 9f, Color.parseColor("#1769D2"), true))
                    addView(label(it, item.stringValue("period_label").ifBlank { "Cuota ${item.intValue("sequence_no")}" }, 15f, bold = true).apply { setPadding(0, dp(it, 5), 0, 0) })
                    addView(label(it, "${item.stringValue("frequency").frequencyLabel()} · ${item.stringValue("due_date").formatDate()}", 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 4), 0, 0) })
                    addView(label(it, item.intValue("amount").money(), 15f, Color.parseColor("#18324F"), true).apply { setPadding(0, dp(it, 8), 0, 0) })
                    // Order matters: confirmed beats a submission under review, which beats
                    // overdue and future. A pending installment with a pending submission that was
                    // due yesterday reads "En verificación", coloured red because overdue is still
                    // true.
                    val state = when {
                        status == "confirmed" -> "Pagada"
                        submission == "pending" -> "En verificación"
                        overdue -> "Vencida"
                        advance -> "Futura"
                        else -> "Pendiente"
                    }
                    addView(label(it, state, 9f, when {
                        status == "confirmed" -> Color.parseColor("#159447")
                        overdue -> Color.parseColor("#B3261E")
                        else -> Color.parseColor("#B26A00")
                    }, true).apply { setPadding(0, dp(it, 5), 0, 0) })
                    // No pay button is offered while a submission is awaiting verification or once
                    // the installment is not pending.
                    if (status == "pending" && submission != "pending") {
                        addView(MaterialButton(it).apply {
                            text = when {
                                advance -> "Pagar por adelantado"
                                overdue -> "Pagar vencida"
                                else -> "Pagar cuota"
                            }
                            isAllCaps = false
                            setOnClickListener {
                                // Only the installment id is passed, as an Int extra.
                                startActivity(Intent(this@StudentPaymentsActivity, InstallmentPaymentActivity::class.java)
                                    .putExtra("installment_id", item.intValue("id")))
                            }
                        })
                    }
                }
            }
        }

        binding.content.addView(sectionHeading(this, "COMPROBANTES", "Documentos"))
        val receipts = data.arrayValue("receipts")
        if (receipts == null || receipts.size() == 0) {
            addEmpty("Sin comprobantes todavía.")
        } else {
            receipts.forEach { value ->
                val item = value.asJsonObject
                card {
                    // Any receipt_type other than "pago", including blank, is labelled as an
                    // enrolment receipt.
                    addView(label(it, if (item.stringValue("receipt_type") == "pago") "Comprobante de pago" else "Comprobante de matrícula", 14f, bold = true))
                    val program = item.stringValue("program_title")
                    if (program.isNotBlank()) addView(label(it, program, 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 4), 0, 0) })
                    addView(label(it, item.stringValue("receipt_no"), 9f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(it, 5), 0, 0) })
                }.setOnClickListener {
                    // Trailing slashes are trimmed from the base URL so appending
                    // "/api/v1/receipt?id=" plus the receipt id never yields a double slash.
                    startActivity(Intent(this@StudentPaymentsActivity, PdfViewerActivity::class.java)
                        .putExtra("pdf_url", "${BuildConfig.API_BASE_URL.trimEnd('/')}/api/v1/receipt?id=${item.intValue("id")}")
                        .putExtra("pdf_title", if (item.stringValue("receipt_type") == "pago") "Comprobante de pago" else "Comprobante de matrícula"))
                }
            }
        }

        binding.content.addView(sectionHeading(this, "HISTORIAL", "Pagos registrados"))
        // This is the "payments" array nested inside the top-level "payments" object.
        val payments = data.arrayValue("payments")
        if (payments == null || payments.size() == 0) {
            addEmpty("No hay pagos registrados.")
        } else {
            payments.forEach { value ->
                val item = value.asJsonObject
                card {
                    addView(label(it, item.stringValue("concept"), 14f, bold = true))
                    val program = item.stringValue("program_title")
                    if (program.isNotBlank()) addView(label(it, program, 10f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 4), 0, 0) })
                    addView(label(it, item.intValue("amount").money(), 12f, Color.parseColor("#18324F"), true).apply { setPadding(0, dp(it, 6), 0, 0) })
                    val reference = item.stringValue("reference")
                    if (reference.isNotBlank()) addView(label(it, "Referencia: $reference", 9f, Color.parseColor("#6F8091")).apply { setPadding(0, dp(it, 4), 0, 0) })
                    // Statuses not matched in paymentStatusLabel are passed on to statusLabel.
                    addView(label(it, item.stringValue("status").paymentStatusLabel(), 9f, Color.parseColor("#1769D2"), true).apply { setPadding(0, dp(it, 5), 0, 0) })
                }
            }
        }
    }

    // Builds a card, fills its content box and appends it to the page.
    private fun card(builder: LinearLayout.(Context) -> Unit): MaterialCardView {
        // The card is what gets added to the page; the box is where the builder puts its views.
        val (card, box) = cardContainer(this)
        // The builder runs with the box as receiver and the activity as its Context argument, so
        // addView inside a card lambda targets the box and "it" is the Context.
        box.builder(this)
        binding.content.addView(card)
        return card
    }

    private fun addEmpty(message: String) {
        card { addView(label(it, message, 11f, Color.parseColor("#6F8091"))) }
    }

    /**
     * Removes everything first so the message is the only card left.
     */
    private fun showState(message: String) {
        binding.content.removeAllViews()
        card { addView(label(it, message, 14f, bold = true)) }
    }

    /**
     * Formats with Spanish integer grouping and appends the currency, so 1500000 becomes
     * "1.500.000 FCFA".
     */
    private fun Int.money(): String = NumberFormat.getIntegerInstance(Locale("es", "ES")).format(this) + " FCFA"

    /**
     * Turns a value starting with yyyy-MM-dd into dd/MM/yyyy; anything that does not parse, blank
     * included, is returned unchanged.
     */
    private fun String.formatDate(): String = try {
        LocalDate.parse(take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    } catch (_: Throwable) {
        this
    }

    /**
     * Any unrecognised frequency, blank included, is shown as "Mensual".
     */
    private fun String.frequencyLabel(): String = when (this) {
        "quarterly" -> "Trimestral"
        "annual" -> "Completo"
        else -> "Mensual"
    }

    private fun String.paymentStatusLabel(): String = when (this) {
        "confirmed" -> "Confirmado"
        "pending" -> "Pendiente"
        "rejected" -> "Rechazado"
        "refunded" -> "Reembolsado"
        else -> statusLabel(this)
    }
}
