/*
 * Keeps a process-wide concurrent map from string keys to values. isCached hashes a Uri's string
 * form with keyOf, so save must get a key built the same way for isCached to find it.
 */
package app.core.util;

import android.net.Uri;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which image addresses have already been loaded once, keyed by a digest of the address.
 */
public class CacheUtils {
    private static final Map<String, String> entries = new ConcurrentHashMap<>();

    public static String keyOf(String value) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")))
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (Exception ex) {
            return String.valueOf(value.hashCode());
        }
    }

    public static void save(String key, String value) {
        entries.put(key, value);
    }

    public static boolean isCached(Uri uri) {
        return entries.containsKey(keyOf(uri.toString()));
    }
}
