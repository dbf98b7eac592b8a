/*
 * Shows a full-screen splash for 1.5 seconds. It then either starts WebviewActivity or, when the
 * TellMeDomain check reports the build as deprecated, shows a blocking update dialog instead. The
 * TellMeDomain lookup runs only when the is_use_tell_me_domain_api resource is exactly the string
 * true. In review mode, its switcher config replaces the one in EnvConfig before the main activity
 * starts.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.nutaku.game.sdk.util.NutakuUtil
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.TellMeDomain

class SplashActivity : AppCompatActivity() {
    /**
     * Duration of wait
     **/
    private val SPLASH_TIME_OUT = 1500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val decorView = this.window.decorView
        // Hides the navigation bar and lays content out as if the bar were absent.
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE

        // The runnable runs on the main thread after SPLASH_TIME_OUT, so prepare() and the checks
        // below also run there.
        Handler().postDelayed({
//            Set switcher through TellMeDomain
            if(EnvConfig.getString(R.string.is_use_tell_me_domain_api) == "true") {
                TellMeDomain.prepare()
                if(TellMeDomain.isDeprecated()){
                    showDeprecated()
                    // Returning skips starting WebviewActivity and finish(), so the splash stays
                    // behind the dialog.
                    return@postDelayed
                }
                if(TellMeDomain.isReview()){
                    EnvConfig.setKhEnvSwitcher(TellMeDomain.getSwitcherConfig())
                }
            }
            //		  This method will be executed once the timer is over
            //		  Start your app main activity
            val i = Intent(this, WebviewActivity::class.java)
            startActivity(i)
            // Zero enter and exit animations make the switch to the web view immediate.
            overridePendingTransition(0, 0);
            // close this activity
            finish()
        }, SPLASH_TIME_OUT)
    }

    fun showDeprecated() {
        AlertDialog.Builder(this)
            .setTitle("Update found")
            .setMessage("New version is available.Please update.\n*It may take time until new version can be downloaded.Thank you for your patience.")
            .setPositiveButton("OK", DialogInterface.OnClickListener {
                    di, i ->
                redirectPlayStorePage()
                // The dialog is shown again after the store page opens, and setCancelable(false)
                // leaves no way to dismiss it, so a deprecated build never reaches the game.
                showDeprecated()
            })
            .setCancelable(false)
            .show()
    }

    fun redirectPlayStorePage() {
        // The target is the Nutaku frontend domain plus the app's games path, opened over http.
        var url = String.format("http://%s", NutakuUtil.getFrontendDomain() + "/games/app/kamihime-r/")
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

}
