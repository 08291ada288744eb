/*
 * Stand-in for the UC game SDK (not available here). Login signs in a plain UC user at once and
 * hands back its session id; pay never pays.
 */
package cn.uc.gamesdk;

import android.app.Activity;

public class UCGameSDK {
    private static int logins;

    /** Signs in a plain user and answers its session id. */
    public static String login(Activity activity) {
        return "uc-session-" + (++logins);
    }

    /** Answers whether the order was paid: never. */
    public static boolean pay(Activity activity, String orderId, int amount) {
        return false;
    }
}
