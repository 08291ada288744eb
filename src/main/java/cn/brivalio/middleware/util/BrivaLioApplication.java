/*
 * Keeps one process-wide instance that collects activities as they are added. On exit it finishes
 * each collected activity half a second later and then empties the list. It also exposes a static
 * string map that all callers share.
 */
package cn.brivalio.middleware.util;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BrivaLioApplication extends Application {

    /**
     * The shown methods only add activities. They stay in the list until exit finishes them.
     */
    private List<Activity> activityList = new LinkedList<Activity>();

    private static BrivaLioApplication instance;

    private static Map<String, String> picMap = new HashMap<String, String>();

    private BrivaLioApplication() {
    }

    // 单例模式中获取唯一的YunYoYoApplication实例
    public static BrivaLioApplication getInstance() {
        if (null == instance) {
            // Created on the first call and returned on every later call.
            instance = new BrivaLioApplication();
        }
        return instance;
    }

    // 添加Activity到容器中
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void addActivity(String key, Activity activity) {
        activityList.add(activity);
    }

    // 遍历所有Activity并finish
    private Handler handler = new Handler();

    public void exit() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (Activity activity : activityList) {
                    activity.finish();
                }
                // Clearing after the loop, not inside it, avoids modifying the list while
                // iterating it.
                activityList.clear();
            }
        }, 500);
    }

    public static Map<String, String> getResourceMap() {
        // Returns the live static map, so changes made by callers are seen everywhere.
        return BrivaLioApplication.picMap;
    }
}
