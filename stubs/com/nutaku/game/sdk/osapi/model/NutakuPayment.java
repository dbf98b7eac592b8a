// Stand-in for the publisher's SDK, not rebuilt: its payment dialog answers unpaid (cancel);
// only code among the tests sets paid, and then the dialog completes the payment (status 2).
package com.nutaku.game.sdk.osapi.model;

import com.nutaku.game.sdk.event.NutakuEventPayment;
import java.util.HashMap;

public class NutakuPayment {
    private static boolean paid;
    private String paymentId, userId;
    private int status;
    private NutakuPaymentItem paymentItem;

    public void create(String paymentId, String userId) {
        this.paymentId = paymentId;
        this.userId = userId;
        status = 1;
    }

    public String getPaymentId() { return paymentId; }
    public String getUserId() { return userId; }
    public int getStatus() { return status; }
    public void setCallbackUrl(String callbackUrl) {}
    public void setMessage(String message) {}
    public NutakuPaymentItem getPaymentItem() { return paymentItem; }
    public void setPaymentItem(NutakuPaymentItem paymentItem) { this.paymentItem = paymentItem; }

    public void openTransactionDialog(android.app.Activity activity) {
        for (NutakuEventPayment.PaymentEventListener listener : NutakuEventPayment.getEventListeners()) {
            listener.onCreatePayment();
            if (paid) {
                status = 2;
                listener.onCompletePayment(new HashMap<>());
            } else {
                listener.onCancelPayment(new HashMap<>());
            }
            listener.onDestroyPayment();
        }
    }
}
