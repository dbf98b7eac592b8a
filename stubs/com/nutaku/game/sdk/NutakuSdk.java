// Stand-in for the publisher's SDK, not rebuilt: signs in one local user.
package com.nutaku.game.sdk;

public final class NutakuSdk {
    private static String userId;

    public static void initialize(android.app.Application application, Object options) { userId = "local-user"; }

    public static String getUserId() { return userId; }
}
