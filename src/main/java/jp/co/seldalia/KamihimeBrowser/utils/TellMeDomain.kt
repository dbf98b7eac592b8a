/*
 * Fetches this app version's tell-me-domain JSON on a new thread and joins it, so prepare blocks
 * its caller until the answer is in. Before a successful fetch both flags read false, and
 * getSwitcherConfig throws JSONException because the switcher key is missing.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import java.net.URL
import java.net.URLEncoder
import jp.co.seldalia.KamihimeBrowser.BuildConfig
import jp.co.seldalia.KamihimeBrowser.R
import kotlin.concurrent.thread
import org.json.JSONObject

object TellMeDomain {
    private var domain = JSONObject()

    fun prepare() {
        thread {
            val version = URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8")
            domain = JSONObject(URL(EnvConfig.getString(R.string.tell_me_domain_api_url) + "?version=" + version).readText())
        }.join()
    }

    fun isDeprecated() = domain.optBoolean("deprecated")

    fun isReview() = domain.optBoolean("review")

    fun getSwitcherConfig() = domain.getJSONObject("switcher")
}
