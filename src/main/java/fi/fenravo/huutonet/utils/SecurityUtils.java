/*
 * Computes the MD5 digest of a string as a lowercase hex string of 32 characters.
 */
package fi.fenravo.huutonet.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils
{
    public static final String md5(final String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // where that default differs.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF maps negative bytes into 0–255; the loop pads to two digits,
                // so 0x0A gives "a" and then "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
