/*
 * Stand-in for the store SDK view (brivalio_sdk.apk) that the game server hands out and the
 * device loads (not available here). createView answers like a store on the activity it is given:
 * a login signs in a plain store user on the game server through the app's own call
 * (ClientUtil.thirdUserLogin) and answers code 1 with the user id and ticket that come back (code
 * 0 if the sign-in fails), a pay is not paid (code 0), anything else is done (code 1). The
 * activity and the app's classes are reached by reflection, since this class comes from outside
 * the program, as on a device.
 */
package host;

public class StandInSdkView {
    public void createView(Object activity, String action, String configXml) throws Exception {
        Object intent = activity.getClass().getMethod("getIntent").invoke(activity);
        Class<?> intentClass = intent.getClass();
        int code = "action_pay_view".equals(action) ? 0 : 1;
        if ("action_login_view".equals(action)) {
            Class<?> client = Class.forName("cn.brivalio.middleware.util.ClientUtil", true, activity.getClass().getClassLoader());
            long userId = (Long) client.getMethod("thirdUserLogin", String.class, String.class).invoke(null, "store-user", "store");
            code = userId > 0 ? 1 : 0;
            intentClass.getMethod("putExtra", String.class, String.class).invoke(intent, "userid", String.valueOf(userId));
            intentClass.getMethod("putExtra", String.class, String.class).invoke(intent, "ticket", client.getMethod("getTicket").invoke(null));
        }
        intentClass.getMethod("putExtra", String.class, int.class).invoke(intent, "code", code);
        activity.getClass().getMethod("setResult", int.class, intentClass).invoke(activity, -1, intent);
        activity.getClass().getMethod("finish").invoke(activity);
    }
}
