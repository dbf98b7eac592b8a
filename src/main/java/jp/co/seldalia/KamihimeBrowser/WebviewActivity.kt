/*
 * Shows the game page in a WebView that fills the activity, with JavaScript on, and exposes a
 * KHPayment bridge to the page under that name. The SDK user id is stored first. The URLs are read
 * through EnvConfig only once, when the activity is created, so a switcher set later does not
 * reach this page.
 */
package jp.co.seldalia.KamihimeBrowser

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.nutaku.game.sdk.NutakuSdk
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import org.json.JSONObject

class WebviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)

        KHStorageManager.setUSER_DMM_ID(NutakuSdk.getUserId())
        webView.addJavascriptInterface(KHPayment(this, webView, EnvConfig.getString(R.string.api_server_url), EnvConfig.getString(R.string.product_prefix)), "KHPayment")
        webView.loadUrl(EnvConfig.getString(R.string.game_url))
    }

    // POSTs a form, returns the JSON answer
    fun makeRequest(url: String, params: Map<String, Any?>): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        // doOutput makes HttpURLConnection send a POST. Keys and values are URL-encoded as UTF-8,
        // and a null value goes out as the text null.
        connection.doOutput = true
        connection.outputStream.use { output ->
            output.write(params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }.toByteArray())
        }
        // Reading the answer throws IOException on an error status, and JSONException if the body
        // is not a JSON object.
        return JSONObject(connection.inputStream.reader().readText())
    }
}
