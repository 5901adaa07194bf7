/*
 * Builds a request signature by concatenating the sorted parameters with a secret key, hashing the
 * text with MD5 and returning the digest as uppercase hex through HexUtil.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

/** The sign of a server request: MD5 of "k1=v1&k2=v2&...&key=" plus the key, in sorted key order. */
public class SignUtil {

    public static String sign(SortedMap<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A "sign" entry is skipped, so signing a map that already holds its sign gives the
            // same result.
            if (!"sign".equals(e.getKey())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(key);
        try {
            // HexUtil writes two uppercase digits per byte, so MD5's 16 bytes become 32
            // characters.
            return HexUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is turned into an unchecked exception
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
