/*
 * Keeps the last payment id and the user id in memory only. A device id and a JSON map of relief
 * payments go into the app-private KHStorage preferences. Every change to the map reads all of it,
 * edits one key and writes the whole text back with apply.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Context
import com.nutaku.game.sdk.osapi.model.NutakuPayment
import java.util.UUID
import org.json.JSONObject

object KHStorageManager {
    private var LAST_PAYMENT_ID: String? = null
    private var USER_DMM_ID: String? = null

    fun setLAST_PAYMENT_ID(paymentId: String?) { LAST_PAYMENT_ID = paymentId }

    fun getLAST_PAYMENT_ID() = LAST_PAYMENT_ID

    fun setUSER_DMM_ID(userId: String?) { USER_DMM_ID = userId }

    fun getUSER_DMM_ID() = USER_DMM_ID

    // payment id -> JSON string with item_id and price
    fun getReliefPaymentIdList(context: Context) = JSONObject(preferences(context).getString("RELIEF_PAYMENT_ID_LIST", "{}")!!)

    fun addReliefPaymentId(context: Context, payment: NutakuPayment) {
        // E.g. item gem_1600 at 1600 is stored under its payment id as the text
        // {"item_id":"gem_1600","price":1600}, not as a nested object. Adding the same id again
        // replaces it.
        val item = JSONObject().put("item_id", payment.getPaymentItem().getItemId()).put("price", payment.getPaymentItem().getUnitPrice())
        saveReliefPaymentIdList(context, getReliefPaymentIdList(context).put(payment.getPaymentId(), item.toString()))
    }

    fun removeReliefPaymentId(context: Context, paymentId: String) {
        val reliefPaymentIdList = getReliefPaymentIdList(context)
        // Removing an id that is absent changes nothing, but the map is still written back.
        reliefPaymentIdList.remove(paymentId)
        saveReliefPaymentIdList(context, reliefPaymentIdList)
    }

    fun readDeviceId(context: Context): String? {
        val preferences = preferences(context)
        // The first call stores a random UUID. apply updates the in-memory preferences at once, so
        // the read below already sees it and later calls get the same id.
        if (!preferences.contains("DEVICE_ID")) preferences.edit().putString("DEVICE_ID", UUID.randomUUID().toString()).apply()
        return preferences.getString("DEVICE_ID", null)
    }

    private fun saveReliefPaymentIdList(context: Context, reliefPaymentIdList: JSONObject) =
        preferences(context).edit().putString("RELIEF_PAYMENT_ID_LIST", reliefPaymentIdList.toString()).apply()

    private fun preferences(context: Context) = context.getSharedPreferences("KHStorage", Context.MODE_PRIVATE)
}
