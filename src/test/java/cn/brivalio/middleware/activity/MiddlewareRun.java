/*
 * Completes in Robolectric the start-for-result round trip that a middleware request opens from a
 * caller activity. started polls until the caller has recorded an activity started for result.
 * back and run then build BrivaLioMiddleWareActivity from that intent, and either press Back at
 * once or idle it until it finishes. Both hand its result code and intent to the caller with
 * receiveResult. run also serves activities the middleware starts in turn: an AppChinaActivity,
 * and a PayProxyActivity that one starts.
 */
package cn.brivalio.middleware.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Plays the device's part for a middleware request: runs the started activity and hands its result back. */
public final class MiddlewareRun {
    /**
     * Idles the main looper and checks for a started-for-result intent up to 1000 times, sleeping
     * 20 ms between empty checks, so it waits about 20 s at most. It returns null if nothing was
     * started in that time.
     */
    private static ShadowActivity.IntentForResult started(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(caller).getNextStartedActivityForResult();
            if (started == null) Thread.sleep(20);
        }
        return started;
    }

    /** The user leaves the middleware screen with Back. */
    public static Intent back(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = started(caller);
        Activity middleware = Robolectric.buildActivity(BrivaLioMiddleWareActivity.class, started.intent).setup().get();
        // Back is pressed right after setup, so the result is whatever the middleware sets on
        // Back; StoreApplicationTest expects code 1004 from this.
        middleware.onBackPressed();
        // receiveResult runs the caller's onActivityResult as the framework would, so the caller's
        // own handling of the answer is exercised too.
        shadowOf(caller).receiveResult(started.intent, shadowOf(middleware).getResultCode(), shadowOf(middleware).getResultIntent());
        return shadowOf(middleware).getResultIntent();
    }

    /**
     * Idles the looper in 100 ms steps, up to 300 times (30 s of looper time), until the
     * middleware is finishing. It then delivers the middleware's result to the caller and returns
     * the result intent.
     */
    public static Intent run(Activity caller) throws Exception {
        ShadowActivity.IntentForResult started = started(caller);
        Activity middleware = Robolectric.buildActivity(BrivaLioMiddleWareActivity.class, started.intent).setup().get();
        for (int i = 0; i < 300 && !middleware.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Any activity the middleware starts for result is built as AppChinaActivity. If that
            // one starts an activity in turn, a PayProxyActivity is built and its result goes to
            // AppChinaActivity before AppChinaActivity's own result goes back to the middleware.
            ShadowActivity.IntentForResult nested = shadowOf(middleware).getNextStartedActivityForResult();
            if (nested != null) {
                Activity inner = Robolectric.buildActivity(cn.brivalio.middleware.platform.appchina.AppChinaActivity.class, nested.intent).setup().get();
                ShadowActivity.IntentForResult pay = shadowOf(inner).getNextStartedActivityForResult();
                if (pay != null) {
                    Activity proxy = Robolectric.buildActivity(com.appchina.pay.api.android.PayProxyActivity.class, pay.intent).setup().get();
                    shadowOf(inner).receiveResult(pay.intent, shadowOf(proxy).getResultCode(), shadowOf(proxy).getResultIntent());
                }
                shadowOf(middleware).receiveResult(nested.intent, shadowOf(inner).getResultCode(), shadowOf(inner).getResultIntent());
            }
            // The short real sleep lets work running outside the looper progress between idle
            // steps.
            Thread.sleep(10);
        }
        Intent result = shadowOf(middleware).getResultIntent();
        shadowOf(caller).receiveResult(started.intent, shadowOf(middleware).getResultCode(), result);
        return result;
    }
}
