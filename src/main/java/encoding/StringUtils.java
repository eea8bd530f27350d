package encoding;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Useful additional string functions.
 */
@SuppressWarnings("javadoc")
public final class StringUtils
{
    /**
     * Returns the index of the first of the given characters at or after <code>start</code>, or -1 if there is none.
     */
    public static int indexOfAny(String string, int start, char... characters)
    {
        // A null or empty string gives -1. A start at or past the end also gives -1.
        if (TextUtils.isEmpty(string))
        {
            return -1;
        }
        int l = string.length();
        String lookup = new String(characters);

        for (int i = start; i < l; ++i)
        {
            if (lookup.indexOf(string.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns the index of the first of the characters in <code>characters</code> at or after <code>start</code>, or -1 if there is none.
     */
    public static int indexOfAny(String string, int start, String characters)
    {
        if (TextUtils.isEmpty(string))
        {
            return -1;
        }
        int l = string.length();

        for (int i = start; i < l; ++i)
        {
            if (characters.indexOf(string.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return -1;
    }


    /**
     * Concatenates all {@link String}s in an {@link Iterable} into a new {@link String}.
     *
     * @param stringIterable
     *            The {@link Iterable} providing the strings to concatenate.
     * @return The concatenated {@link String}.
     */
    public static String join(Iterable<String> stringIterable)
    {
        // The iterable is walked twice, so it must yield the same elements both times. The first
        // pass only sizes the builder.
        int totalLength = 0;
        for (String s : stringIterable)
        {
            totalLength += s.length();
        }

        if (totalLength == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder(totalLength);
        for (String s : stringIterable)
        {
            sb.append(s);
        }
        return sb.toString();
    }


    /**
     * Joins all {@link String}s in an {@link Iterable} into a new {@link String} with the given separator between the individual values.
     *
     * @param separator
     *            The separator to use.
     * @param stringIterable
     *            The {@link Iterable} providing the strings to join.
     * @return The joined {@link String}.
     */
    public static String join(String separator, Iterable<String> stringIterable)
    {
        boolean first = true;
        int totalLength = 0;
        int count = 0;
        for (String s : stringIterable)
        {
            totalLength += s.length();
            count++;
        }

        // When every element is empty the result is "", with no separators; for example "" and ""
        // joined with "," give "", not ",".
        if (totalLength == 0)
        {
            return "";
        }

        // For example, 3 strings totalling 10 characters with ", " give a capacity of 10 + 2 * 2 =
        // 14.
        StringBuilder sb = new StringBuilder(totalLength + separator.length() * (count - 1));
        for (String s : stringIterable)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }


    /**
     * Join all given strings with a given separator.
     *
     * @param separator
     *            The separator, for example a comma.
     * @param strings
     *            The strings to join.
     *
     * @return The combined String.
     */
    public static String join(String separator, String... strings)
    {
        // The capacity is only an estimate of 4 characters per string, and the builder grows when
        // it is exceeded.
        StringBuilder sb = new StringBuilder(strings.length * (separator.length() + 4));
        boolean first = true;
        for (String s : strings)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }


    /**
     * Converts the given strings to a set.
     *
     * @param strings
     *            The strings to convert.
     * @return A {@link Set} of {@link String}s.
     */
    public static Set<String> toSet(String... strings)
    {
        // Duplicates collapse, and the input order is not kept.
        return new HashSet<String>(Arrays.asList(strings));
    }


    /**
     * Unquote a string. If the string was not quoted the original string is returned.
     *
     * @param string
     *            The quoted string.
     *
     * @return The unquoted string.
     */
    public static String unquote(String string)
    {
        if (string != null && string.length() >= 2)
        {
            // The length check is on the raw string but the quote check is on the trimmed one, so
            // ' "a" ' becomes a, and surrounding whitespace is kept when the string is unquoted.
            String trim = string.trim();
            if (trim.startsWith("\"") && trim.endsWith("\""))
            {
                return trim.substring(1, trim.length() - 1);
            }
        }
        return string;
    }


    /**
     * Removes all occurrences of the single-character string <code>chars</code> from <code>string</code>.
     */
    public static String removeAll(String string, String chars)
    {
        if (string == null)
        {
            return null;
        }
        if (string.length() == 0)
        {
            return string;
        }

        StringBuilder result = new StringBuilder(string.length());
        int pos = 0;
        int next;
        while ((next = string.indexOf(chars, pos)) >= 0)
        {
            result.append(string.substring(pos, next));
            // The search advances by one character, so chars is expected to be a single character.
            pos = next + 1;
        }
        if (pos == 0)
        {
            // When nothing was removed, the same instance is returned.
            return string;
        }
        result.append(string.substring(pos));
        return result.toString();
    }


    /**
     * Joins an array of bytes into a String using a separator and applying hex encoding.
     *
     * @param separator
     *            The separator to use.
     * @param bytes
     *            The byte array to encode
     *
     * @return The joined String.
     */
    public static String hexJoin(String separator, byte[] bytes)
    {
        ArrayList<String> parts = new ArrayList<String>();
        if (bytes != null)
        {
            for (byte b : bytes)
            {
                // A negative byte gives a sign-extended value such as "ffffff80", and the last two
                // characters give "80". The leading "0" pads single digits, so 5 becomes "05".
                String hex = "0" + Integer.toHexString(b);
                int l = hex.length();
                parts.add(hex.substring(l - 2, l));
            }
        }
        return TextUtils.join(separator, parts);
    }


    /**
     * Compute a digest for a string.
     *
     * @param digest
     *            The digest algorithm to use.
     * @param string
     *            The String to digest.
     *
     * @return The digest computed from the given String.
     */
    public static byte[] digestText(String digest, String string)
    {
        // The string is encoded with the platform default charset, so the digest depends on it.
        return digest(digest, string.getBytes());
    }


    /**
     * Compute a digest for a byte array.
     *
     * @param digest
     *            The digest algorithm to use.
     * @param bytes
     *            The bytes to digest.
     *
     * @return The digest computed from the given bytes, or <code>null</code> if the algorithm is not available.
     */
    public static byte[] digest(String digest, byte[] bytes)
    {
        try
        {
            MessageDigest instance = MessageDigest.getInstance(digest);
            instance.update(bytes);
            return instance.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Callers must handle null when the algorithm name is unknown.
            return null;
        }
    }


    /**
     * Splits string on a delimiter without splitting escaped fragments.
     *
     * @param string
     *            The String to split.
     * @param split
     *            The split marker.
     * @return An array of Strings with the split String fragments. This will return at least one fragment even if the delimiters are not found (the
     *         Array will contain the full input String).
     */
    public static ArrayList<String> splitUnescaped(String string, String split)
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        int pos = 0;
        int start = 0;
        int next;
        while ((next = string.indexOf(split, pos)) >= 0)
        {
            // A delimiter right at pos is split without an escape check. Both the skip and the
            // split advance by one character, so split is expected to be a single character.
            if (pos != next && isEscapedAt(string, next))
            {
                pos = next + 1;
            }
            else
            {
                arrayList.add(string.substring(start, next));
                start = next + 1;
                pos = start;
            }
        }
        // The last fragment is always added, so "a," gives "a" and "", and an empty input gives
        // one empty fragment.
        arrayList.add(string.substring(start));

        return arrayList;
    }


    /**
     * Checks if position pos is escaped with a backslash.
     *
     * @param string
     *            The String to check.
     * @param pos
     *            The position.
     * @return <code>true</code> if the character at <code>pos</code> is preceded by an odd number of backslashes, <code>false</code> otherwise.
     */
    public static boolean isEscapedAt(String string, int pos)
    {
        int findBackSlash = pos - 1;
        while (findBackSlash >= 0 && string.charAt(findBackSlash) == '\\')
        {
            findBackSlash--;
        }
        // pos - findBackSlash is 1 plus the number of backslashes. One backslash gives 2, so the
        // position is escaped, and two give 3, so it is not.
        return (pos - findBackSlash) % 2 == 0;
    }


    /**
     * Parses a BASE64 encoded X509 certificate.
     *
     * @param base64Certificate
     *            The certificate in Base64 (DER format).
     *
     * @return A {@link X509Certificate}, or <code>null</code> if <code>base64Certificate</code> could not be decoded.
     */
    public static X509Certificate parseCertificate(String base64Certificate)
    {
        if (base64Certificate != null)
        {
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.decode(base64Certificate, Base64.DEFAULT)));
            }
            catch (CertificateException | IllegalArgumentException e)
            {
                // IllegalArgumentException: the string is not valid Base64
                return null;
            }
        }
        return null;
    }


    /**
     * Inserts the given character before every occurrence of any of the specified characters and returns the new String. For example
     * <code>replaceAnyOf("This is a test", '\\', ' ')</code> returns the String "This\ is\ a\ test".
     *
     * @param string
     *            The String to process.
     * @param replace
     *            The character to insert.
     * @param characters
     *            The characters to look for.
     * @return The new String, or an empty String if <code>string</code> is <code>null</code> or empty.
     */
    public static String replaceAnyOf(String string, char replace, char... characters)
    {
        if (string == null || string.length() == 0)
        {
            return "";
        }
        int pos = 0;
        int start = 0;
        int next;
        ArrayList<String> arrayList = null;
        // Each piece starts at its matched character, so joining with replace puts that character
        // in front of every match: "a b" splits into "a" and " b" and is joined to "a\ b".
        while ((next = indexOfAny(string, pos, characters)) >= 0)
        {
            if (arrayList == null)
            {
                arrayList = new ArrayList<String>();
            }
            arrayList.add(string.substring(start, next));
            pos = next + 1;
            start = next;
        }
        if (pos == 0)
        {
            // With no match the original instance is returned, and the list is never created.
            return string;
        }
        arrayList.add(string.substring(start));

        return TextUtils.join(String.valueOf(replace), arrayList);
    }
}
