/*
 * Loads properties once from the classpath resource /res/raw/brivalio.bin and caches them
 * statically. The getters load on demand and throw a RuntimeException when a key is absent.
 */
package cn.brivalio.middleware.util;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class PropUtil {

    private static Properties props;

    public static Properties loadProperties() {
        if (props == null) {
            props = new Properties();
            // A missing resource makes load fail. The failure is logged, but props stays empty
            // rather than null, so later lookups throw instead of retrying the load.
            try (InputStream in = PropUtil.class.getResourceAsStream("/res/raw/brivalio.bin")) {
                props.load(in);
            } catch (Exception e) {
                Log.e("PropUtil", "Could not find brivalio.bin file. please put it on this path'/res/raw/brivalio.bin'", e);
            }
        }
        return PropUtil.props;
    }

    public static String getStringValue(String key) {
        if (props == null) {
            loadProperties();
        }
        String val = props.getProperty(key);
        if (val == null) {
            throw new RuntimeException("Don't find property " + key);
        }
        return val;
    }

    public static Integer getIntegerValue(String key) {
        if (props == null) {
            loadProperties();
        }
        String val = props.getProperty(key);
        if (val == null) {
            throw new RuntimeException("Don't find property " + key);
        }
        // Parses the value as a decimal integer, for example "10" gives 10; text that is not a
        // number throws NumberFormatException.
        return Integer.valueOf(val);
    }

}
