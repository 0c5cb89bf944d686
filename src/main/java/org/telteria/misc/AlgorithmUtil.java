/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lower-case hex
 * digits.
 */
package org.telteria.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AlgorithmUtil {
    /** MD5 digest of the string's UTF-8 bytes, as lower-case hex. */
    public static String md5 (String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance ("MD5").digest (text.getBytes (StandardCharsets.UTF_8));

        StringBuilder builder = new StringBuilder ();
        for (byte b : digest) {
            // %x prints a negative byte unsigned, so -1 gives ff, and %02 pads 10 to 0a.
            builder.append (String.format ("%02x", b));
        }
        return builder.toString ();
    }
}
