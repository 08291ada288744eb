/*
 * Drives the Notify service with start intents. A "notify" intent schedules a reminder and records
 * it in notifyData under the app's files directory, and "enable" or "disable" decides whether the
 * due reminder is shown. shown polls the NotificationManager shadow in real time, because
 * reminders fire only after their delay.
 */
package com.zenravio.shenjiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds a reminder request: the class its notification opens, a type, a delay and the text.
     * The tests pass delays of 300 and 100 and wait up to 3000 and 600 ms.
     */
    private static Intent notify(int type, int delay, String text) {
        return new Intent("notify").putExtra("clazz", "com.zenravio.shenjiang.Application").putExtra("type", type)
            .putExtra("delay", delay).putExtra("text", text);
    }

    private List<Notification> shown(int waitMillis) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sleeps 20 ms at a time until a notification appears or waitMillis has passed; for
        // example, 3000 allows 150 checks. It returns whatever is shown by then, which may be an
        // empty list.
        for (int i = 0; i < waitMillis / 20 && shadowOf(manager).getAllNotifications().isEmpty(); i++) Thread.sleep(20);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void aScheduledReminderIsKeptAndShownWhenDueWhileEnabled() throws Exception {
        ServiceController<Notify> service = Robolectric.buildService(Notify.class).create();
        service.withIntent(notify(3, 300, "Come back")).startCommand(0, 1);
        // notifyData must be longer than 4 bytes once a reminder is stored. The disabled test
        // expects exactly 4 bytes when no reminder remains.
        assertTrue(new File(app.getFilesDir(), "notifyData").length() > 4);
        Robolectric.buildService(Notify.class).create();
        service.withIntent(new Intent("enable")).startCommand(0, 2);
        List<Notification> notes = shown(3000);
        assertEquals(1, notes.size());
        Notification note = notes.get(0);
        assertEquals(app.getString(R.string.app_name_cn), note.tickerText.toString());
        assertEquals(R.drawable.icon, note.icon);
        // The notification must use the app_name_cn string as ticker text and the icon drawable,
        // and its content intent must open Application.
        assertEquals(Application.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDisabledServiceDropsTheDueReminder() throws Exception {
        ServiceController<Notify> service = Robolectric.buildService(Notify.class).create();
        service.withIntent(notify(4, 100, "Later")).startCommand(0, 1);
        // Disabling right after scheduling drops the reminder, which is due after 100. Nothing may
        // show within 600 ms, and notifyData must end at 4 bytes.
        service.withIntent(new Intent("disable")).startCommand(0, 2);
        assertTrue(shown(600).isEmpty());
        assertEquals(4, new File(app.getFilesDir(), "notifyData").length());
    }
}
