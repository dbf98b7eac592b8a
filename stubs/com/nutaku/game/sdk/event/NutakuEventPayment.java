// Stand-in for the publisher's SDK, not rebuilt: its payment dialog tells every listener.
package com.nutaku.game.sdk.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NutakuEventPayment {
    public interface PaymentEventListener {
        void onCreatePayment();
        void onDestroyPayment();
        void onCompletePayment(Map<String, Object> parameters);
        void onCancelPayment(Map<String, Object> parameters);
        void onErrorPayment(Exception e);
    }

    private static final List<PaymentEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addEventListener(PaymentEventListener paymentEventListener) { listeners.add(paymentEventListener); }

    public static void removeEventListener(PaymentEventListener paymentEventListener) { listeners.remove(paymentEventListener); }

    public static List<PaymentEventListener> getEventListeners() { return listeners; }
}
