/*
 * Resolves string resources and lets a JSON switcher override any of them by entry name. init must
 * run before getString, because resources is lateinit.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.res.Resources
import org.json.JSONObject

object EnvConfig {
    private lateinit var resources: Resources
    private var khEnvSwitcher = JSONObject()

    fun init(resources: Resources) { this.resources = resources }

    // From now on, the switcher's values stand in place of the resources of the same name
    fun setKhEnvSwitcher(switcher: JSONObject) { khEnvSwitcher = switcher }

    /**
     * E.g. a switcher {"game_url":"G"} makes getString(R.string.game_url) give G. A name the
     * switcher lacks falls back to the resource, and non-string values come back as text.
     */
    fun getString(id: Int): String = khEnvSwitcher.optString(resources.getResourceEntryName(id), resources.getString(id))
}
