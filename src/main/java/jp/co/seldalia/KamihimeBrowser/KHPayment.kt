/*
 * Bridges in-game purchases between a web page and the Nutaku payment SDK. The page calls request
 * with an item description. The class then posts a payment, saves its id in KHStorageManager and
 * opens the SDK's transaction dialog. The dialog's listener later fetches the payment again and
 * posts OK or Cancel back into the WebView. Confirmed payments are kept in a local relief list,
 * which the page can list, prune, or confirm against the API server through dmmPaymentFinish.
 * Every reply goes through KHAndroidPostMessageMethod as a quoted string holding a JSON array
 * whose first element names the call.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.nutaku.game.sdk.app.NutakuPaymentActivity
import com.nutaku.game.sdk.event.NutakuEventPayment
import com.nutaku.game.sdk.osapi.NutakuApi
import com.nutaku.game.sdk.osapi.model.NutakuPayment
import com.nutaku.game.sdk.osapi.model.NutakuPaymentItem
import com.nutaku.game.sdk.osapi.payment.NutakuPaymentResponse
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Holds the activity and WebView that replies are posted to, and the API server base URL used for
 * both the sales_confirmed callback and the finished endpoint.
 */
class KHPayment(activity : WebviewActivity, webView : WebView, apiServerUrl : String, productPrefix : String) {
    var _activity : WebviewActivity = activity;
    var _webView :WebView = webView;
    private val _dmmPaymentServerUrl : String = apiServerUrl
    private val PREFIX : String = productPrefix

    /**
     * Called from page script with a JSON string holding name, shop_item_id, price, description
     * and url; a missing key or a non-integer price makes JSONObject throw before anything is
     * sent.
     */
    @JavascriptInterface
    fun request(parameterJsonString : String)
    {
        val parameterJson = JSONObject(parameterJsonString);
        val name = parameterJson.getString("name");
        val shop_item_id = parameterJson.getString("shop_item_id");
        val price = parameterJson.getInt("price");
        val description = parameterJson.getString("description");
        val url = parameterJson.getString("url");
        // The payment is posted synchronously through execute(), so the calling bridge thread is
        // blocked until the server answers; an unsuccessful response ends here and sends no reply
        // to the page.
        val response = sendDmmPaymentRequest(name, shop_item_id, price, description, url);
        if(response.isSuccess)
        {
            val payment = response.payment;
            // The id is saved before the dialog opens because the payment listener reads it back
            // from storage, not from this local value.
            KHStorageManager.setLAST_PAYMENT_ID(payment.getPaymentId());
            openPaymentPage(payment, _activity);
        }
    }

    /**
     * Builds a payment with exactly one item, using the shop item id as the item id and the price
     * as its unit price; the server callback goes to the sales_confirmed path under the API server
     * URL.
     */
    private fun sendDmmPaymentRequest(itemName: String ,
                                      itemPaymentId: String,
                                      price : Int,
                                      description : String,
                                      url: String
    ): NutakuPaymentResponse {

        // Create payment object
        val payment = NutakuPayment();

        // Callback server URL
        payment.setCallbackUrl(_dmmPaymentServerUrl + "/payment/dmm_games/sales_confirmed")

        // Set message (an empty string here)
        payment.setMessage("");

        // Add Payment Item object
        val paymentItem = NutakuPaymentItem();

        paymentItem.setItemId(itemPaymentId);
        paymentItem.setItemName(itemName);
        paymentItem.setUnitPrice(price);
        paymentItem.setImageUrl(url);
        paymentItem.setDescription(description);

        payment.setPaymentItem(paymentItem);

        // Get Response
        return NutakuApi.postPayment(payment).execute();
    }


    private fun openPaymentPage(payment : NutakuPayment, activity : Activity) {
        val intent = Intent(activity, NutakuPaymentActivity::class.java);

        // A new listener is registered on every call and removes itself in onDestroyPayment, so
        // listeners from earlier purchases do not fire again.
        NutakuEventPayment.addEventListener(object : NutakuEventPayment.PaymentEventListener {
            override fun onCreatePayment() {

            }

            override fun onDestroyPayment() {
                NutakuEventPayment.removeEventListener(this)
            }

            // On completion the payment is fetched again with the stored user id and last payment
            // id, so the page is told the server's status rather than anything from the callback
            // parameters.
            override fun onCompletePayment(parameters: MutableMap<String, Any>) {
                // The lookup runs on a new thread, and join makes this callback wait until it has
                // finished and any message has been posted.
                thread {
                    val request = NutakuApi.requestPayment(KHStorageManager.getUSER_DMM_ID(), KHStorageManager.getLAST_PAYMENT_ID())
                    // The stored id is cleared once the request has captured it, so a later
                    // callback finds null instead of this payment.
                    KHStorageManager.setLAST_PAYMENT_ID(null);
                    val response = request.execute()
                    val payment = response.payment
                    if (response.isSuccess()) {
                        // status 2 is reported to the page as OK, anything else as Cancel
                        if (payment.getStatus() == 2) {
                                // Only payments with status 2 are recorded in the relief list, and
                                // this happens before the page hears OK, so
                                // searchReliefPaymentIdList keeps listing them until they are
                                // removed.
                                KHStorageManager.addReliefPaymentId(_activity, payment)
                                KHAndroidPostMessageMethod.sendPostMessage("""
                                "[\"paymentRequest\",
                                {\"response_code\":\"OK\", \"payment_id\":\"${escapeMessageValue(payment.getPaymentId())}\"}]"
                                """, _webView);
                        }
                        // Any other status is reported as Cancel; if the lookup itself fails,
                        // nothing is posted at all.
                        if (payment.getStatus() != 2) {
                                KHAndroidPostMessageMethod.sendPostMessage("""
                                "[\"paymentRequest\",
                                {\"response_code\":\"Cancel\"}]"
                                """, _webView);
                        }
                    }
                }.join();
            }

            // Cancellation also checks the server and posts Cancel only when the status is not 2;
            // a payment the server reports as status 2 produces no message here and is not added
            // to the relief list.
            override fun onCancelPayment(parameters: MutableMap<String, Any>) {
                thread {
                    val request = NutakuApi.requestPayment(KHStorageManager.getUSER_DMM_ID(), KHStorageManager.getLAST_PAYMENT_ID())
                    KHStorageManager.setLAST_PAYMENT_ID(null);
                    val response = request.execute()
                    val payment = response.payment
                    if (response.isSuccess()) {
                        if (payment.getStatus() != 2) {
                                KHAndroidPostMessageMethod.sendPostMessage("""
                                "[\"paymentRequest\",
                                {\"response_code\":\"Cancel\"}]"
                                """, _webView);
                        }
                    }
                }.join();
            }

            // Errors post nothing to the page and leave the listener registered until
            // onDestroyPayment.
            override fun onErrorPayment(e: Exception) {

            }

        })
        // Open Payment popup
        payment.openTransactionDialog(activity)
    };

    /**
     * Expects JSON with payment_id and deletes that entry from the stored relief list;
     * dmmPaymentFinish reuses this method with its own parameter string.
     */
    @JavascriptInterface
    fun removeReliefPaymentId(parameterJsonString : String) {
        val parameterJson = JSONObject(parameterJsonString);
        val paymentId = parameterJson.getString("payment_id");
        KHStorageManager.removeReliefPaymentId(_activity, paymentId);
    }

    /**
     * The parameter is ignored; the reply lists every key of the stored relief object, and those
     * keys are payment ids.
     */
    @JavascriptInterface
    fun searchReliefPaymentIdList(parameterJsonString : String) {
        val reliefPaymentIdList = KHStorageManager.getReliefPaymentIdList(_activity);
        // With no entries the array holds only the call name, so the page receives
        // ["searchReliefPaymentIdList"].
        if(reliefPaymentIdList.length() == 0) {
            KHAndroidPostMessageMethod.sendPostMessage("""
                    "[\"searchReliefPaymentIdList\"]"
                """, _webView);
        }else {
            val keys = reliefPaymentIdList.keys()
            var ids = """
            "[\"searchReliefPaymentIdList\",
              [
        """
            while(keys.hasNext()) {
                ids += """\"${escapeMessageValue(keys.next())}\","""
            }
            // Each id was appended with a trailing comma, so the last comma is dropped before the
            // inner array, the outer array and the string literal are closed; for ids a and b the
            // message ends \"a\",\"b\"]]\".
            ids = ids.substring(0, ids.length -1)
            ids += "]]\""

            KHAndroidPostMessageMethod.sendPostMessage(ids, _webView);
        }
    }

    /**
     * Confirms a payment by sending its id and the stored device id to the finished path, then
     * always posts the server's response_code and the payment id back under dmmPaymentFinish.
     */
    @JavascriptInterface
    fun dmmPaymentFinish(parameterJsonString : String) {
        val parameterJson = JSONObject(parameterJsonString);
        val paymentId = parameterJson.getString("payment_id");
        val receiptUrl = _dmmPaymentServerUrl + "/payment/dmm_games/finished"

        val receiptCallback = "dmmPaymentFinish";
        val uuid = KHStorageManager.readDeviceId(_activity);
        // uuid!! throws if no device id has been stored, so no request is made in that case.
        val params : MutableMap<String, Any?> = hashMapOf<String, Any?>("paymentId" to paymentId, "uuid" to uuid!!)

        val responseJson = _activity.makeRequest(receiptUrl, params);
        // A response without response_code makes getString throw, and no reply is posted.
        val responseCode : String = responseJson.getString("response_code");
        if(responseCode == "OK")
        {

            val reliefPaymentIdList = KHStorageManager.getReliefPaymentIdList(_activity);

            if(reliefPaymentIdList.has(paymentId) && reliefPaymentIdList.getString(paymentId) != "") {
                val paymentIdJsonString = reliefPaymentIdList.getString(paymentId)
                val paymentIdJson = JSONObject(paymentIdJsonString);

                val itemId : String = paymentIdJson.getString("item_id")
                val ids : List<String> = itemId.split("_")
                val itemPaymentId : String = ids[ids.lastIndex];
                val integerTags : Array<String> = arrayOf("120", "360", "1600", "3000", "5000", "9800")
                val integerTagIndex  = integerTags.indexOf(itemPaymentId)
                val price = paymentIdJson.getInt("price")
            }
        }
        else
        {
            // An already_received error means the server has already taken the payment, so the
            // local relief entry is removed; any other error leaves the entry listed.
            if(responseJson.has("error_info"))
            {
                val errorInfo = responseJson.getString("error_info");
                val errorInfoJson = JSONObject(errorInfo);
                if(errorInfoJson.has("type") && errorInfoJson.getString("type") == "already_received") {
                    removeReliefPaymentId(parameterJsonString);
                }
            }
        }

        KHAndroidPostMessageMethod.sendPostMessage("""
            "[\"${receiptCallback}\",
            {\"response_code\":\"${escapeMessageValue(responseCode)}\", \"payment_id\":\"${escapeMessageValue(paymentId)}\"}]"
        """, _webView);

    }

    // Encodes a value as JSON string content nested inside the quoted script string literal.
    private fun escapeMessageValue(value: Any?): String {
        // JSONObject.quote escapes the value as JSON and wraps it in quotes, and those quotes are
        // stripped so the caller can place the content inside its own quotes.
        val quoted = JSONObject.quote(value.toString())
        return quoted.substring(1, quoted.length - 1)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
    }

}
