/*
 * Decodes Quoted-Printable text into raw bytes. decode cuts the input after each CRLF into
 * segments and feeds them in order to decodeSegment, which writes into one shared buffer and
 * returns the new write position for the next call. Flag bits change the rules: 1 accepts
 * lowercase hex, 2 tolerates malformed escapes, and 8 enforces a line length limit.
 */
package encoding;

import java.util.regex.Pattern;

/**
 * A Quoted-Printable decoder.
 */

public abstract class QuotedPrintableDecoder
{
    /**
     * Each pattern is run with lookingAt on the substring starting at '=', so only the characters
     * right after it are tested.
     */
    private static final Pattern upperHexPattern = Pattern.compile("^=[A-F0-9][A-F0-9]");
    private static final Pattern lowerHexPattern = Pattern.compile("^=[a-f0-9][a-f0-9]");
    /**
     * A soft line break is '=' followed by optional tabs or spaces and then CRLF.
     */
    private static final Pattern softBreakPattern = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");


    /**
     * Returns the write position after this segment, which the caller passes to the next call so
     * decoded segments append in order.
     */
    private static int decodeSegment(String segment, byte[] output, int outPos, int flags) throws ContentLineException
    {
        int pos = 0;
        int length = segment.length();
        while (true)
        {
            int eq = segment.indexOf("=", pos);
            if (eq == -1)
            {
                // No '=' is left; the rest of the segment is copied after the loop.
                break;
            }
            else if (eq + 2 >= length)
            {
                // flag 2 tolerates malformed input
                if (FeatureFlags.isSet(flags, 2))
                {
                    break;
                }
                else
                {
                    throw new ContentLineException("premature ending");
                }
            }
            // flag 1 allows lowercase hex digits
            if (upperHexPattern.matcher(segment.substring(eq)).lookingAt()
                    || (FeatureFlags.isSet(flags, 1)
                    && lowerHexPattern.matcher(segment.substring(eq)).lookingAt()))
            {
                // copy the stuff before
                System.arraycopy(segment.getBytes(), pos, output, outPos, eq - pos);
                outPos += eq - pos;

                // add the decoded char
                int decodedHex = Integer.parseInt(segment.substring(eq + 1, eq + 3), 16);
                // For example, "=3D" parses to 61 and is stored as one byte, and pos then skips
                // the three escape characters.
                output[outPos] = (byte) (decodedHex & 0xff);
                outPos++;

                pos = eq + 3;

            }
            // Soft Break encountered
            else if (softBreakPattern.matcher(segment.substring(eq)).lookingAt())
            {
                // copy the stuff before
                System.arraycopy(segment.getBytes(), pos, output, outPos, eq - pos);
                // The '=', its whitespace and the CRLF are dropped by moving pos past the next
                // newline, which joins the two lines.
                outPos += eq - pos;

                // find next line
                pos = segment.indexOf("\n", eq) + 1;
            }
            else if (FeatureFlags.isSet(flags, 2))
            {
                // copy the stuff before
                System.arraycopy(segment.getBytes(), pos, output, outPos, eq - pos + 3);
                // In lenient mode the '=' and the two characters after it are copied unchanged.
                outPos += eq - pos + 3;

                pos = eq + 3;
            }
            else
            {
                throw new ContentLineException("illegal characters after equals sign");
            }
        }

        if (pos < length)
        {
            System.arraycopy(segment.getBytes(), pos, output, outPos, length - pos);
        }
        outPos += (length - pos);

        return outPos;

    }


    /**
     * Decodes a String that is encoded in Quoted-Printable
     *
     * @param input
     *            the encoded String
     * @param flags
     *            the decoder flags
     * @return the decoded value
     */
    public static byte[] decode(String input, int flags) throws ContentLineException
    {
        // Sized to the input length; the written part is copied into an exact-length array at the
        // end.
        byte[] output = new byte[input.length()];
        int inpos = 0;
        int outpos = 0;

        int segmentEnd;

        while ((segmentEnd = input.indexOf("\r\n", inpos)) != -1)
        {
            // The segment keeps its CRLF so the soft break pattern can match it.
            String segment = input.substring(inpos, segmentEnd + 2);

            // flag 8 enables the line length check
            if (FeatureFlags.isSet(flags, 8) && segment.length() > 78)
            {
                // The length compared here includes the trailing CRLF.
                throw new ContentLineException("line longer than 76 characters \"" + segment + "\"");
            }

            outpos = decodeSegment(segment, output, outpos, flags);
            inpos = segmentEnd + 2;
        }

        // Decodes what follows the last CRLF, or the whole input if it has none.
        outpos = decodeSegment(input.substring(inpos), output, outpos, flags);

        /* ready to go */
        byte[] retbuf = new byte[outpos];
        System.arraycopy(output, 0, retbuf, 0, outpos);

        return retbuf;

    }

}
