/*
 * Robolectric tests of the student's payments page and the installment payment screen. Both run
 * against the stub server through the helpers inherited from ScreenHarness. Some tests change
 * server or cache state directly: they post a payment through ApiClient with the session token,
 * mark an installment paid in the stub's state, or put altered JSON into CacheStore. They then
 * check what the screens draw. Installment cards are read through cardTexts, which climbs from a
 * matching text to its MaterialCardView. The form is found by hint through edit, and sent or
 * queued payments are checked against bodies built by payment.
 */
package com.caltanix.aula

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.caltanix.aula.stub.PaymentConfirmation
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Payments page and paying an installment. */
class StudentPaymentsTest : ScreenHarness() {
    @Test
    fun paymentsFromHomeShowWalletNoticeInstallmentsReceiptsAndHistory() {
        signIn(STUDENT)
        val home = launch(MainActivity::class.java)
        waitForText(home, "Pagos")
        click(home, "Pagos", exact = true)
        val payments = follow(home, StudentPaymentsActivity::class.java)
        waitForText(payments, "REC-0001")
        // "600000001" is the student's mobile number. payment() reuses it as the default
        // payer_mobile.
        assertTrue(texts(payments).containsAll(listOf("600000001", "150.000 FCFA", "1 CUOTA VENCIDA", "Aún tienes acceso",
            "Comprobante de matrícula", "Matrícula", "Referencia: EF-0001", "Confirmado")))
        // Dropping a card's first four texts leaves its status and its pay button, if any. For
        // "Cuota 2 ·" that leaves ["Vencida", "Pagar vencida"], while a paid installment has no
        // button.
        assertEquals(listOf("Pagada"), cardTexts(payments, "Cuota 1 ·").drop(4))
        assertEquals(listOf("Vencida", "Pagar vencida"), cardTexts(payments, "Cuota 2 ·").drop(4))
        assertEquals(listOf("Pendiente", "Pagar cuota"), cardTexts(payments, "Cuota 3 ·").drop(4))
        assertEquals(listOf("Futura", "Pagar por adelantado"), cardTexts(payments, "Cuota 4 ·").drop(4))
        click(payments, "REC-0001")
        val receipt = follow(payments, PdfViewerActivity::class.java)
        waitForText(receipt, "Página 1 de 1")
    }

    @Test
    fun noticeCardFollowsVerificationAndBlockingAndCacheKeepsThePage() {
        signIn(STUDENT)
        // The token comes from the session that signIn created and is used for API calls that
        // bypass the screens.
        val token = SessionStore(context).token
        // Paying installment 2 through the API puts it in verification before the page loads.
        ApiClient.post("/api/v1/student/pay-installment", payment(2, "caltanix_movil", ""), token)
        val paid = launch(StudentPaymentsActivity::class.java)
        waitForText(paid, "En verificación")
        assertEquals(listOf("En verificación"), cardTexts(paid, "Cuota 2 ·").drop(4))
        // The next-payment box shows today's date, formatted dd/MM/yyyy, and the amount still
        // pending.
        assertTrue(texts(paid).containsAll(listOf("PRÓXIMO PAGO", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "Pendiente: 150.000 FCFA")))

        // With no answer from the server the page keeps what is cached: here, an account blocked by two overdue installments.
        val blocked = ApiClient.get("/api/v1/student/payments", token).also {
            it.getAsJsonObject("payments").getAsJsonObject("overview").apply { addProperty("blocked", true); addProperty("overdue_count", 2) }
        }
        stub.setOffline(true)
        // Removing the cache first checks the empty-cache message. The altered copy then goes
        // under the same key, and the next launch draws it with no server.
        CacheStore(context).remove("student_payments")
        waitForText(launch(StudentPaymentsActivity::class.java), "Los datos de pagos todavía no están guardados en el dispositivo.")
        CacheStore(context).put("student_payments", blocked.toString())
        val cached = launch(StudentPaymentsActivity::class.java)
        assertTrue(texts(cached).containsAll(listOf("ACCESO ACADÉMICO BLOQUEADO", "2 cuotas vencidas", "Paga al menos una cuota vencida para recuperar el acceso.")))
    }

    @Test
    fun payingAnInstallmentWithCaltanixMovilLeavesItInVerification() {
        signIn(STUDENT)
        // buildActivity keeps the controller, so the page can be paused and resumed as if the
        // payment screen had covered it and then returned.
        val page = Robolectric.buildActivity(StudentPaymentsActivity::class.java, Intent(context, StudentPaymentsActivity::class.java)).setup()
        val payments = page.get()
        waitForText(payments, "Pagar vencida")
        click(payments, "Pagar vencida")
        // Pausing here makes the later resume the step that reloads the page.
        page.pause()
        val pay = follow(payments, InstallmentPaymentActivity::class.java)
        waitForText(pay, "CUOTA VENCIDA")
        // The expected due date is ten days before the day the test runs.
        val due = LocalDate.now().minusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        assertTrue(texts(pay).containsAll(listOf("50.000 FCFA", due, "Vencida", "150.000 FCFA", "CALTANIX Móvil", "600000001")))
        click(pay, "Pagar cuota")
        // The send is awaited by polling until the screen finishes. RESULT_OK is the result it
        // leaves for the payments page.
        waitFor("the payment to be sent") { pay.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        assertEquals(1, stub.requestCount("/api/v1/student/pay-installment"))

        page.resume()
        waitFor("the page to reload") { cardTexts(payments, "Cuota 2 ·").contains("En verificación") }
        // Confirms the payment inside the stub's state with no request from the app. A second
        // pause and resume reloads the page to show it paid, with its receipt.
        PaymentConfirmation.markInstallmentPaid(stub.state(), 2)
        page.pause().resume()
        waitFor("the confirmation") { cardTexts(payments, "Cuota 2 ·").contains("Pagada") && shows(payments, "Comprobante de pago") }
    }

    @Test
    fun incompletePaymentsAreRefusedRejectedOnesCanBeRetriedAndOfflineOnesQueued() {
        signIn(STUDENT)
        // Installment 4 is the future one, so its button reads "Pagar por adelantado".
        val pay = launch(InstallmentPaymentActivity::class.java, Intent().putExtra("installment_id", 4))
        waitForText(pay, "Pagar por adelantado")
        // Cash is chosen with no reference, so the form is refused without sending.
        click(pay, "Pago en efectivo", exact = true)
        click(pay, "Pagar por adelantado")
        assertEquals("Completa los datos del pago", ShadowToast.getTextOfLatestToast())
        click(pay, "CALTANIX Móvil", exact = true)
        // A phone made only of a space counts as missing, so the form is refused again.
        edit(pay, "Teléfono asociado al pago").setText(" ")
        // Resetting makes the next check see a fresh toast and not the earlier one with the same
        // text.
        ShadowToast.reset()
        click(pay, "Pagar por adelantado")
        assertEquals("Completa los datos del pago", ShadowToast.getTextOfLatestToast())
        // Neither refusal reached the server.
        assertEquals(0, stub.requestCount("/api/v1/student/pay-installment"))

        // The server refuses a second payment of an installment in verification; the screen stays for another try.
        ApiClient.post("/api/v1/student/pay-installment", payment(4, "caltanix_movil", ""), SessionStore(context).token)
        edit(pay, "Teléfono asociado al pago").setText("600000009")
        click(pay, "Pagar por adelantado")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Esta cuota ya tiene un pago en verificación." }
        assertFalse(pay.isFinishing)

        // With the network reported down (setNetwork, not the stub's offline switch), the payment
        // is queued at once. The screen finishes without any waiting.
        setNetwork(false)
        click(pay, "Pago en efectivo", exact = true)
        edit(pay, "Referencia del pago en efectivo").setText("EF-0042")
        click(pay, "Pagar por adelantado")
        assertTrue(pay.isFinishing)
        val queued = CacheStore(context).pendingOperations().map { JsonParser.parseString(it).asJsonObject }.single()
        assertEquals("installment_payment", queued["type"].asString)
        // The queued payload keeps payer_mobile 600000009, typed earlier for the mobile method,
        // after the switch to cash. Gson compares JsonObject members regardless of order, so the
        // overwritten property still matches.
        assertEquals(payment(4, "cash", "EF-0042").apply { addProperty("payer_mobile", "600000009") }, queued["payload"])
    }

    /**
     * Builds the request body that the app sends or queues. payer_mobile defaults to the student's
     * number.
     */
    private fun payment(installment: Int, method: String, reference: String) = JsonObject().apply {
        addProperty("installment_id", installment); addProperty("payment_method", method)
        addProperty("payer_mobile", "600000001"); addProperty("payment_reference", reference)
    }

    /**
     * Walks every view, hidden ones included. When several fields share a hint, the last one
     * visited wins. With no match it throws and names the hint.
     */
    private fun edit(activity: Activity, hint: String): EditText {
        var found: EditText? = null
        fun walk(view: View) {
            if (view is EditText && view.hint == hint) found = view
            if (view is android.view.ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(activity.window.decorView)
        return found ?: error("no field \"$hint\"")
    }

    /** The texts of the card that shows [text]. */
    private fun cardTexts(activity: Activity, text: String): List<String> {
        // The text is matched as a substring, so "Cuota 2 ·" finds the card title. Climbing
        // parents assumes the match sits inside a MaterialCardView.
        var view: View = findText(activity.window.decorView, text) ?: error("no \"$text\" in ${texts(activity)}")
        while (view !is MaterialCardView) view = view.parent as View
        return texts(view)
    }

    private fun findText(view: View, text: String): View? {
        // A hidden view excludes its whole subtree from the search.
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.contains(text)) return view
        // Depth-first: the first visible match in layout order is returned.
        if (view is android.view.ViewGroup) for (index in 0 until view.childCount) findText(view.getChildAt(index), text)?.let { return it }
        return null
    }
}
