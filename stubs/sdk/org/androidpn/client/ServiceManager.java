/*
 * Stand-in for the androidpn push client (not available here): starting it starts the push
 * service intent, with the notification icon it was given.
 */
package org.androidpn.client;

import android.content.Context;
import android.content.Intent;

public class ServiceManager {
    public static final String SERVICE_ACTION = "org.androidpn.client.NotificationService";
    private final Context context;
    private int notificationIcon;

    public ServiceManager(Context context) {
        this.context = context;
    }

    public void setNotificationIcon(int iconId) {
        notificationIcon = iconId;
    }

    public void startService() {
        context.startService(new Intent(SERVICE_ACTION).setPackage(context.getPackageName()).putExtra("icon", notificationIcon));
    }
}
