// Stand-in for the publisher's SDK, not rebuilt: successful when it holds a payment.
package com.nutaku.game.sdk.osapi.payment;

import com.nutaku.game.sdk.osapi.model.NutakuPayment;

public class NutakuPaymentResponse {
    private final NutakuPayment payment;

    public NutakuPaymentResponse(NutakuPayment payment) { this.payment = payment; }

    public boolean isSuccess() { return payment != null; }

    public NutakuPayment getPayment() { return payment; }
}
