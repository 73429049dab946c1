/*
 * Computes the HMAC-SHA1 of data under key; this is the signature step of uploadToken.
 */
package crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The MAC of the Qiniu signatures: HMAC-SHA1. */
public abstract class HmacHelper {

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (Exception e) {
            // Wraps any JCA failure as unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }
}
