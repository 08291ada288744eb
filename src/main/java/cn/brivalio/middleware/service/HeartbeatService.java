/*
 * While the service runs, one background thread calls ClientUtil.heartbeat once per interval;
 * destroying the service interrupts that thread and stops it.
 */
package cn.brivalio.middleware.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.brivalio.middleware.util.ClientUtil;

/**
 * Keeps the login ticket alive: while it runs, it calls ClientUtil.heartbeat at an interval.
 * The middleware starts it at login and ClientUtil.logout stops it.
 */
public class HeartbeatService extends Service {
    /**
     * Given in milliseconds and read again before each sleep, so a change takes effect from the
     * next wait on.
     */
    public static long interval = 60 * 1000L;

    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A later start command while the thread exists starts no second one.
        if (worker == null) {
            worker = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            // The first heartbeat comes one interval after the start, not at once.
                            Thread.sleep(interval);
                            ClientUtil.heartbeat();
                        }
                    } catch (InterruptedException e) {
                        // stopped
                    } catch (Exception e) {
                        // Any other exception ends the thread. Because worker stays set, later
                        // start commands do not start a new thread until onDestroy clears it.
                        Log.v("heartbeat", String.valueOf(e));
                    }
                }
            };
            worker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            // The interrupt wakes the sleep with InterruptedException, which ends the loop
            // quietly.
            worker.interrupt();
            worker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
