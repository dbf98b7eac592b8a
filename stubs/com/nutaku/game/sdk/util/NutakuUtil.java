// Stand-in for the publisher's SDK, not rebuilt: its front end is this machine.
package com.nutaku.game.sdk.util;

public final class NutakuUtil {
    public static String getFrontendDomain() { return "localhost"; }
}
