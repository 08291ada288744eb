/*
 * Stand-in for the store SDK view (brivalio_sdk.apk) that the game server hands out and the
 * device loads (not available here). createView answers like a store on the activity it is given:
 * a login signs in a plain store user (code 1, with the user id and the ticket of the config),
 * a pay is not paid (code 0), anything else is done (code 1). The activity is reached by
 * reflection, since the class comes from outside the program, as on a device.
 */
package host;

public class StandInSdkView {
    public void createView(Object activity, String action, String configXml) throws Exception {
        Object intent = activity.getClass().getMethod("getIntent").invoke(activity);
        Class<?> intentClass = intent.getClass();
        int code = "action_pay_view".equals(action) ? 0 : 1;
        intentClass.getMethod("putExtra", String.class, int.class).invoke(intent, "code", code);
        if ("action_login_view".equals(action)) {
            String ticket = configXml.replaceAll("(?s).*<ticket>(.*)</ticket>.*", "$1");
            intentClass.getMethod("putExtra", String.class, String.class).invoke(intent, "userid", "store-user");
            intentClass.getMethod("putExtra", String.class, String.class).invoke(intent, "ticket", ticket.equals(configXml) ? "" : ticket);
        }
        activity.getClass().getMethod("setResult", int.class, intentClass).invoke(activity, -1, intent);
        activity.getClass().getMethod("finish").invoke(activity);
    }
}
