// Stand-in for the publisher's SDK, not rebuilt: named by the app, never started.
package com.nutaku.game.sdk.app;

public class NutakuPaymentActivity extends android.app.Activity {
}
