/*
 * Runs the app under Robolectric against a local GameServer bound to the api_server_url port. It
 * starts the launcher activity, opens the WebviewActivity that activity starts, and calls the
 * KHPayment bridge directly. Answers are read from the last JavaScript the WebView evaluated. Each
 * test runs inside gameServer().use so the server stops. EnvConfig's switcher is cleared after
 * every test, and payments succeed only inside buy.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.nutaku.game.sdk.osapi.model.NutakuPayment
import gameserver.GameServer
import java.net.URL
import java.time.Duration
import jp.co.seldalia.KamihimeBrowser.utils.*
import org.json.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The jobs; the first is the README's start
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var webView: WebView
    private val item = """{"name":"Gems","shop_item_id":"gem_1600","price":1600,"description":"","url":""}"""

    @Test
    fun launcherOpensTheGamePage() = gameServer().use {
        // At 1400 ms the splash has started nothing, and 100 ms later, 1500 in all, it has
        // finished, so its delay falls between the two.
        val splash = launch(1400)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        idle(100)
        assertTrue(splash is SplashActivity && splash.isFinishing)

        openGame(splash)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(app.getString(R.string.game_url), shadowOf(webView).lastLoadedUrl)
        // With no relief payments stored, the posted array holds only the method name.
        bridge().searchReliefPaymentIdList("{}")
        assertEquals("[\"searchReliefPaymentIdList\"]", posted().toString())
        // WebView exposes only methods marked @JavascriptInterface. The other tests call the
        // bridge directly and would pass without the mark, so this line checks it.
        assertTrue(KHPayment::class.java.getMethod("dmmPaymentFinish", String::class.java).isAnnotationPresent(JavascriptInterface::class.java))
    }

    @Test
    fun deprecatedVersionKeepsAskingForTheUpdateWhenTheApiIsUsed() = gameServer(null, BuildConfig.VERSION_NAME).use {
        // With is_use_tell_me_domain_api set to false, the first launch still opens the game
        // although this version is deprecated. Clearing the switcher makes the next launch ask the
        // API.
        EnvConfig.setKhEnvSwitcher(JSONObject().put("is_use_tell_me_domain_api", "false"))
        page()
        EnvConfig.setKhEnvSwitcher(JSONObject())
        val splash = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        // The positive button opens one ACTION_VIEW link, starts nothing else, and leaves a fresh
        // dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.startsWith("http://localhost/games/app/"))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().let { it !== dialog && it.isShowing })
    }

    @Test
    fun versionInReviewOpensTheReviewEnvironment() = gameServer(BuildConfig.VERSION_NAME).use {
        page()
        val review = app.getString(R.string.api_server_url) + "/review"
        assertEquals("$review/game", shadowOf(webView).lastLoadedUrl)
        assertEquals(review, EnvConfig.getString(R.string.api_server_url))
    }

    @Test
    fun purchaseIsCancelledUnlessPaid() = gameServer().use {
        page()
        bridge().request(JSONObject(item).put("price", 0).toString()) // can't be created
        idle()
        // A payment that could not be created posts nothing, so no script has run yet.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        bridge().request(item)
        assertEquals("[\"paymentRequest\",{\"response_code\":\"Cancel\"}]", posted().toString())
        assertEquals(0, reliefPayments().length())

        val paymentId = buy()
        assertEquals("{\"item_id\":\"gem_1600\",\"price\":1600}", reliefPayments().getString(paymentId))
    }

    @Test
    fun finishedPaymentAnswersOkThenAlreadyReceived() = gameServer().use {
        page()
        val paymentId = buy()
        val finish = JSONObject().put("payment_id", paymentId).toString()
        // The first finish reports OK with the id. A second finish for the same id is expected to
        // answer NG, and by then the relief entry is gone.
        bridge().dmmPaymentFinish(finish)
        assertEquals("[\"dmmPaymentFinish\",{\"response_code\":\"OK\",\"payment_id\":\"$paymentId\"}]", posted().toString())

        bridge().dmmPaymentFinish(finish)
        assertEquals("NG", posted().getJSONObject(1).getString("response_code"))
        assertFalse(reliefPayments().has(paymentId))
    }

    @Test
    fun reliefPaymentsAreListedAndRemoved() = gameServer().use {
        page()
        val first = buy()
        page()
        val second = buy()
        bridge().searchReliefPaymentIdList("{}")
        // The expected order, first then second, relies on the stored JSON keeping its keys in
        // insertion order.
        assertEquals("[\"searchReliefPaymentIdList\",[\"$first\",\"$second\"]]", posted().toString())

        bridge().removeReliefPaymentId(JSONObject().put("payment_id", first).toString())
        bridge().searchReliefPaymentIdList("{}")
        assertEquals("[\"searchReliefPaymentIdList\",[\"$second\"]]", posted().toString())
    }

    /**
     * EnvConfig is an object whose switcher outlives each test, so it is reset here whatever the
     * test set.
     */
    @After
    fun dropSwitcher() = EnvConfig.setKhEnvSwitcher(JSONObject())

    /**
     * reviewVersion and the deprecated versions decide what the server's tell_me_domain answer
     * says for the version asked.
     */
    private fun gameServer(reviewVersion: String? = null, vararg deprecated: String) =
        GameServer(URL(app.getString(R.string.api_server_url)).port, reviewVersion, *deprecated)

    /**
     * Advances the paused main looper's clock by millis and runs the tasks due by then, such as
     * webView.post callbacks and delayed splash work.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun launch(millis: Long = 1500): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle(millis)
        return splash
    }

    // The game page that the splash opened
    private fun openGame(splash: Activity) {
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        val game = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        webView = game.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun page() = openGame(launch())

    private fun bridge() = shadowOf(webView).getJavascriptInterface("KHPayment") as KHPayment

    // The JSON last posted to the page
    private fun posted(): JSONArray {
        idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // A single line shows the message's lines were joined. 19 and 6 are the lengths of
        // window.postMessage( and , '*').
        assertTrue(script, script.startsWith("window.postMessage(") && script.endsWith(", '*')") && script.lines().size == 1)
        // The argument is a JavaScript string literal. JSONTokener reads it as a string, and that
        // string is parsed again as the array, e.g. '["a"]' gives ["a"].
        return JSONArray(JSONTokener(script.substring(19, script.length - 6)).nextValue() as String)
    }

    private fun reliefPayments() = KHStorageManager.getReliefPaymentIdList(app)

    // Only here is the SDK stand-in's payment dialog set to answer paid
    private fun setPaid(paid: Boolean) = NutakuPayment::class.java.getDeclaredField("paid").apply { isAccessible = true }.setBoolean(null, paid)

    private fun buy(): String {
        // The static paid flag is cleared right after this one request, so later requests answer
        // Cancel again.
        setPaid(true)
        bridge().request(item)
        setPaid(false)
        val answer = posted().getJSONObject(1)
        assertEquals("OK", answer.getString("response_code"))
        return answer.getString("payment_id")
    }
}
