package mail.mime;

import encoding.FeatureFlags;
import encoding.StringUtils;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads logical header lines: folded lines are unfolded and, when enabled, lines
 * continued by quoted-printable soft breaks are joined.
 */
public class HeaderLineReader
{
    /**
     * <code>"quoted-printable"</code>-regexp per thread.
     */
    private static final ThreadLocal<Matcher> quotedPrintableMatcher = new ThreadLocal<Matcher>()
    {
        @Override
        public Matcher initialValue()
        {
            // A Matcher keeps state and is not thread-safe, so each thread holds its own and
            // resets it per line. The pattern finds "quoted-printable" in any letter case anywhere
            // in the line.
            return Pattern.compile("[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]").matcher("");
        }
    };

    /**
     * Constant indicator of how requests to {@link #readLogicalLine()} shall be handled.
     */
    private final int unfoldMode;

    /**
     * If this reader shall join lines continued by quoted-printable soft breaks,
     * i.e. when flag 1 is set in {@link #unfoldMode}.
     */
    private final boolean quotedPrintable;

    /**
     * Character set as passed to constructor.
     */
    private final String charset;

    /**
     * Parts of the ongoing logical line.
     */
    private final ArrayList<String> lines;

    /**
     * The underlying stream reader that supports {@link BufferedReader#mark(int)} and
     * {@link BufferedReader#reset()}.
     */
    private BufferedReader reader;

    /**
     * Constructor taking channel, char set and unfold mode.
     *
     * @param channel Source channel of bytes.
     * @param charset Character set to use.
     * @param unfoldMode Flags selecting how lines are unfolded.
     *
     * @throws java.io.UnsupportedEncodingException if character set is unsupported by the system.
     */
    public HeaderLineReader(InputStream channel, String charset, int unfoldMode)
        throws UnsupportedEncodingException
    {
        // The 20 KiB buffer matches the mark limit used in readLogicalLine.
        this.reader         = new BufferedReader(
                                new InputStreamReader(channel, charset),
                                20 * 1024);

        this.charset        = charset;
        this.lines          = new ArrayList<String>();
        this.unfoldMode     = unfoldMode;
        this.quotedPrintable= FeatureFlags.isSet(unfoldMode, 1);
    }

    /**
     * Fetches one line from the contained {@link BufferedReader}, unfolds it if
     * it has more physical lines ahead of it and returns the logical line.
     *
     * @return One logical header line, or <code>null</code> at the end of the stream.
     * @throws IOException if thrown by {@link BufferedReader}.
     */
    public String readLogicalLine()
        throws IOException
    {
        final Matcher           quotedPrintableMatcher  = HeaderLineReader.quotedPrintableMatcher.get();
        final BufferedReader    bufferedCharReader      = this.reader;

        String firstLine = bufferedCharReader.readLine();
        if (null == firstLine)
        {
            // At the end, the parts of the previous logical line are left in place.
            return null;
        }

        // Clear the ongoing logical line and add the "new".
        lines.clear();
        lines.add(firstLine);

        // Set while the logical line goes on with a quoted-printable soft break, i.e. a trailing '='.
        boolean qpContinued;
        if (this.quotedPrintable)
        {
            String trimmed = firstLine.trim();
            quotedPrintableMatcher.reset(trimmed);
            // A soft-break run starts only on a line that mentions quoted-printable and ends,
            // after trimming, with '='.
            qpContinued = quotedPrintableMatcher.find() && trimmed.endsWith("=");
        }
        else
        {
            qpContinued = false;
        }

        bufferedCharReader.mark(20 * 1024);

        // Looking ahead and collect rest of logical line.
        char[] lookAhead = new char[1];
        while (bufferedCharReader.read(lookAhead) == 1)
        {
            char ch = lookAhead[0];
            // While a soft break is pending, even a leading space or tab continues the line
            // instead of folding it.
            if ((ch != ' ' && ch != '\t') || qpContinued)
            {
                if (this.quotedPrintable && qpContinued)
                {
                    // The joined line keeps the line break, and the character read ahead is put
                    // back in front of the rest of its line.
                    lines.add("\r\n");
                    lines.add(new String(lookAhead));

                    // Later lines need only end with '='. A line that is just "=" counts as well,
                    // since its '=' was read ahead and readLine then returns an empty string.
                    String nextLine = bufferedCharReader.readLine();
                    if (null != nextLine)
                    {
                        lines.add(nextLine);
                    }

                    // Check whether this line is continued as well.
                    qpContinued = (null != nextLine && nextLine.trim().endsWith("="))
                            || ((null == nextLine || nextLine.length() == 0) && lookAhead[0] == '=');
                }
                else
                {
                    try
                    {
                        // Not a continuation: step back so the character just read starts the next
                        // logical line.
                        bufferedCharReader.reset();
                        break;
                    }
                    catch (IOException e)
                    {
                        // Stepping back failed: start the logical line anew from the rest of this physical line.
                        lines.clear();
                        // The character read is lost, and the parts collected so far are dropped.
                        String nextLine = bufferedCharReader.readLine();
                        if (null != nextLine)
                        {
                            lines.add(nextLine);

                            if (!this.quotedPrintable)
                            {
                                qpContinued = false;
                            }
                            else
                            {
                                String trimmed = nextLine.trim();
                                quotedPrintableMatcher.reset(trimmed);
                                qpContinued = quotedPrintableMatcher.find() && trimmed.endsWith("=");
                            }
                        }
                    }
                }
            }
            else
            {
                // A folded line: append the rest of the physical line.
                String nextLine = bufferedCharReader.readLine();
                // Only the one space or tab read ahead is dropped, with no separator: "Subject: a"
                // then " b" give "Subject: ab".
                if (null != nextLine)
                {
                    lines.add(nextLine);
                }
            }

            // Re-marked after every consumed piece so reset returns to the start of the next
            // physical line. Only one character is read past the mark before a reset.
            bufferedCharReader.mark(20 * 1024);
        }

        return StringUtils.join(lines);
    }

    /**
     * This method is used to change which stream to read complete logical lines from.
     * Only the stream is altered, not the parameters to the constructor - for instance
     * {@link #quotedPrintable}, {@link #charset} and {@link #unfoldMode}.
     *
     * @param channel Source channel of bytes.
     *
     * @throws java.io.UnsupportedEncodingException if character set is unsupported by the system.
     */
    public void setStream(InputStream channel)
        throws UnsupportedEncodingException
    {
        // A new reader: characters the old one had buffered are not carried over.
        this.reader         = new BufferedReader(
                                new InputStreamReader(channel, charset),
                                20 * 1024);
        this.lines.clear();
    }
}
