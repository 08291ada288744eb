/*
 * Stand-in for the platform library (brivalio_library.jar) that the game server hands out and
 * the device loads with DexClassLoader (not available here). It answers the platform id for a
 * channel (8: 91, 7: AppChina, 168: UC, 160: OpenSky, 3: none; any other: the SDK view) and that
 * push should start. Plain Java, as DeviceLoading hands it to the middleware.
 */
package host;

public class StandInLibrary {
    public String getChanleId(String channel) {
        switch (channel) {
            case "8": return "998";
            case "7": return "999";
            case "168": return "996";
            case "160": return "995";
            case "3": return "994";
            default: return "889";
        }
    }

    public Boolean startNotificationService(Long cpId, Integer gameSeq, Integer channelId) {
        return cpId != null && gameSeq != null && channelId != null;
    }
}
