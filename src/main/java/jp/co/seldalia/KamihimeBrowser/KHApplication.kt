/*
 * Loads environment configuration from resources and then starts the Nutaku SDK once, when the
 * process starts.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Application
import com.nutaku.game.sdk.NutakuSdk
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig

class KHApplication : Application() {
    override fun onCreate() {
        // Configuration is loaded before super.onCreate and before the SDK is initialized.
        EnvConfig.init(resources)
        super.onCreate()

        // Initializing NutakuSDK:
        // place NutakuSdk.initialize method in the onCreate method of the Application
        NutakuSdk.initialize(this, null)

    }
}
