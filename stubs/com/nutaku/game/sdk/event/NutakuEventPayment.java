// Stand-in for the publisher's SDK, not rebuilt: the payment dialog tells the listener added last.
package com.nutaku.game.sdk.event;

import java.util.Map;

public final class NutakuEventPayment {
    public interface PaymentEventListener {
        void onCreatePayment();
        void onDestroyPayment();
        void onCompletePayment(Map<String, Object> parameters);
        void onCancelPayment(Map<String, Object> parameters);
        void onErrorPayment(Exception e);
    }

    private static PaymentEventListener listener;

    public static void addEventListener(PaymentEventListener paymentEventListener) { listener = paymentEventListener; }

    public static PaymentEventListener getEventListener() { return listener; }
}
