/*
 * Starts push notifications at most once per process. run reads cpId, gameSeq and promptChannel
 * from the config XML held by ClientUtil and passes them to startNotificationService, called by
 * reflection on the supplied object. Only when that call reports true does it build a
 * ServiceManager with the app's icon and start it. The config must be loaded before run, because
 * the number parsing sits outside the try block.
 */
package cn.brivalio.middleware.thread;

import android.content.Context;
import android.util.Log;

import cn.brivalio.middleware.util.ClientUtil;

import java.lang.reflect.Method;

import org.androidpn.client.ServiceManager;

public class NotifyThread implements Runnable {
    private Class<?> localClass;
    private Object instance;
    private Context ctx;
    /**
     * Static, so it is shared by all instances; it is set only after a successful start, so a
     * false result or an exception leaves it false and a later run tries again.
     */
    private static boolean isStart= false;

    public NotifyThread(Class<?> localClass,Object instance,Context ctx) {
        this.localClass = localClass;
        this.instance = instance;
        this.ctx = ctx;
    }

    public void run() {
        if(!isStart){
            Log.v("notify", "start notify thread");
            Long cpId = Long.valueOf(ClientUtil.getElementValue("cpId"));
            Integer gameSeq = Integer.valueOf(ClientUtil.getElementValue("gameSeq"));
            Integer channelId = Integer.valueOf(ClientUtil.getElementValue("promptChannel"));
            try {
                Method startMethod = localClass.getDeclaredMethod("startNotificationService", Long.class,Integer.class,Integer.class);
                startMethod.setAccessible(true);
                Object started=startMethod.invoke(instance, cpId,gameSeq,channelId);
                Log.v("notify", "start notify thread"+started);
                // Boolean.valueOf on the string form accepts "true" in any letter case; any other
                // value, or null, skips the service start.
                if(started!=null&&Boolean.valueOf(started.toString())){
                    ServiceManager serviceManager = new ServiceManager(ctx);
                    int iconResID=ctx.getResources().getIdentifier(ctx.getPackageName()+":drawable/brivalio_icon", null, null);
                    serviceManager.setNotificationIcon(iconResID);
                    serviceManager.startService();
                    isStart=true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
