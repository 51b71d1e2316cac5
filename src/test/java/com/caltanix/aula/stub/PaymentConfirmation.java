/*
 * Confirms an installment directly in the state, holding the state's lock throughout: marks it
 * confirmed, confirms its latest pending payment or records a new cash payment from the
 * installment's details, and adds a receipt pointing at that payment. Unknown ids throw
 * IllegalArgumentException.
 */
package com.caltanix.aula.stub;

import static com.caltanix.aula.stub.SchoolState.i;
import static com.caltanix.aula.stub.SchoolState.id;
import static com.caltanix.aula.stub.SchoolState.now;
import static com.caltanix.aula.stub.SchoolState.o;
import static com.caltanix.aula.stub.SchoolState.pad;
import static com.caltanix.aula.stub.SchoolState.s;

import com.google.gson.JsonObject;

/**
 * Test code only: the payment service's confirmation, which the stand-in never gives by itself.
 * Marks the installment paid and issues its receipt.
 */
public final class PaymentConfirmation {
    private PaymentConfirmation() {
    }

    public static void markInstallmentPaid(SchoolState state, int installmentId) {
        synchronized (state) {
            JsonObject n = state.byId("installments", installmentId);
            if (n == null) throw new IllegalArgumentException("No installment " + installmentId);
            // Returning early keeps a repeated call from adding another payment or receipt.
            if ("confirmed".equals(s(n, "status"))) return;
            n.addProperty("status", "confirmed");
            JsonObject pay = state.latestPayment(n);
            // A new payment is created only when there is no latest payment or it is not pending;
            // a pending one is confirmed as it stands.
            if (pay == null || !"pending".equals(s(pay, "status"))) {
                pay = o("id", state.nextId("payments"), "student_id", i(n, "student_id"), "program_id", i(n, "program_id"),
                    "installment_id", installmentId, "concept", s(n, "period_label"), "amount", i(n, "amount"),
                    "payment_method", "cash", "payer_mobile", "", "reference", "VER-" + pad(state.nextId("payments")), "created_at", now());
                state.table("payments").add(pay);
            }
            pay.addProperty("status", "confirmed");
            pay.addProperty("confirmed_at", now());
            int rid = state.nextId("receipts");
            state.table("receipts").add(o("id", rid, "student_id", i(n, "student_id"), "program_id", i(n, "program_id"),
                "payment_id", id(pay), "receipt_type", "pago", "receipt_no", "REC-" + pad(rid), "issued_at", now()));
        }
    }
}
