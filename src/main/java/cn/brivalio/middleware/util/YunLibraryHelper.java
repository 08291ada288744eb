/*
 * Lazily creates one instance that loads the native library named encryption and exposes its two
 * native string methods.
 */
package cn.brivalio.middleware.util;

public class YunLibraryHelper {

    private static YunLibraryHelper libInstance = null;

    private YunLibraryHelper() {
        // Loading here ensures the library is present before any native method can be called.
        System.loadLibrary("encryption");
    }

    public static YunLibraryHelper getInstance() {
        if (null == libInstance) {
            libInstance = new YunLibraryHelper();
        }
        return libInstance;
    }

    public native String decryption(String key);

    public native String encryption(String url);
}
