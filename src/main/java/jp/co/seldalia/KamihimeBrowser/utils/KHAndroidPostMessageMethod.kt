/*
 * Posts a message to the page through window.postMessage for any target origin, after trimming and
 * joining the literal's lines so the script is one line.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.webkit.WebView

object KHAndroidPostMessageMethod {
    // message: a JavaScript string literal holding JSON, spread over several lines
    fun sendPostMessage(message: String, webView: WebView) {
        val script = "window.postMessage(" + message.lines().joinToString("") { it.trim() } + ", '*')"
        // The script is queued on the WebView's thread, so callers need not be on it.
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
