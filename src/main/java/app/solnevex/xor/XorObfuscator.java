package app.solnevex.xor;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;

import org.dmfs.android.authenticator.solnevex.AbstractObfuscator;

/**
 * This is a simple obfuscator.
 *
 */
public final class XorObfuscator extends AbstractObfuscator
{
    private final static byte[] keyBytes = "OBFUSCATION_KEY_PLACEHOLDER".getBytes();

    private final static byte[] maskBytes =  new byte[] {
        0x01, 0x02, 0x03, 0x04
    };

    private static byte[] randomBytes(int length)
    {
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[length];
        random.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Random per class load, and ivBytes per instance, so a value decodes only with the instance
     * that encoded it.
     */
    private final static byte[] saltBytes = randomBytes(256);

    private final byte[] ivBytes = randomBytes(217);

    /**
     * Cycles mask over bytes, and the result is as long as bytes. mask must not be empty, since i
     * % 0 throws ArithmeticException.
     */
    private static byte[] xorBytes(byte[] bytes, byte[] mask)
    {
        final byte[] result = new byte[bytes.length];
        final int blocks = mask.length;
        final int count = bytes.length;

        for (int i = 0 ; i < count ; ++i)
        {
            // For example, with a 4-byte mask, byte 5 takes mask[1], since 5 % 4 is 1.
            result[i] = (byte) (bytes[i] ^ mask[i % blocks]);
        }

        return result;
    }

    @Override
    public String deobfuscate(Context context, String key, String obfuscated)
    {
        if (obfuscated == null || obfuscated.length() == 0)
        {
            return obfuscated;
        }

        byte[] bytes = Base64.decode(obfuscated, Base64.NO_WRAP);

        // A null or empty key is skipped, because an empty mask would make xorBytes divide by
        // zero.
        if (key != null && key.length() > 0)
        {
            bytes = xorBytes(bytes, key.getBytes());
        }

        // The mask has the length of saltBytes, 256 bytes, with the 217 iv-side bytes cycled into
        // it. So mask entry 220 uses ivBytes[3], and text longer than 256 bytes starts the mask
        // again at entry 0.
        bytes = xorBytes(bytes, xorBytes(xorBytes(saltBytes, keyBytes), xorBytes(ivBytes, maskBytes)));

        // getBytes and new String both use the default charset, so both ends must share it.
        return new String(bytes);
    }

    @Override
    public String obfuscate(Context context, String key, String text)
    {
        // Null and empty text come back unchanged, not encoded.
        if (text == null || text.length() == 0)
        {
            return text;
        }

        byte[] bytes = xorBytes(text.getBytes(), xorBytes(xorBytes(saltBytes, keyBytes), xorBytes(ivBytes, maskBytes)));

        if (key != null && key.length() > 0)
        {
            bytes = xorBytes(bytes, key.getBytes());
        }

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
