// Stand-in for the publisher's SDK, not rebuilt: keeps the payments it creates, by id and user.
package com.nutaku.game.sdk.osapi;

import com.nutaku.game.sdk.NutakuSdk;
import com.nutaku.game.sdk.osapi.model.NutakuPayment;
import com.nutaku.game.sdk.osapi.payment.NutakuPaymentResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NutakuApi {
    public interface Request {
        NutakuPaymentResponse execute();
    }

    private static final Map<String, NutakuPayment> payments = new ConcurrentHashMap<>();

    // For the signed-in user; an item without a price can't be paid
    public static Request postPayment(NutakuPayment payment) {
        return () -> {
            if (payment.getPaymentItem().getUnitPrice() < 1) return new NutakuPaymentResponse(null);
            payment.create(UUID.randomUUID().toString(), NutakuSdk.getUserId());
            payments.put(payment.getPaymentId(), payment);
            return new NutakuPaymentResponse(payment);
        };
    }

    public static Request requestPayment(String userId, String paymentId) {
        return () -> {
            NutakuPayment payment = paymentId == null ? null : payments.get(paymentId);
            return new NutakuPaymentResponse(payment != null && payment.getUserId().equals(userId) ? payment : null);
        };
    }
}
