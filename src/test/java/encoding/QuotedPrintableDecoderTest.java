/*
 * Runs QuotedPrintableDecoder.decode on strings and reads the bytes it returns as UTF-8. Flag 0 is
 * strict: it drops soft line breaks, decodes upper-case =XX escapes, keeps hard CRLF breaks and
 * throws ContentLineException on malformed escapes. Flag 1 also accepts lower-case hex, and flag 2
 * passes undecodable text through unchanged.
 */
package encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;


public class QuotedPrintableDecoderTest
{
	@Test
	public void decodesEscapesSoftBreaksAndHardBreaks() throws Exception
	{
		// The two escapes give the two bytes of one UTF-8 character. "=\r\n" is a soft break and
		// disappears, while the bare "\r\n" before next is kept.
		assertEquals("Caf\u00e9 au lait\r\nnext", new String(QuotedPrintableDecoder.decode("Caf=C3=A9 au =\r\nlait\r\nnext", 0), StandardCharsets.UTF_8));
		// lower case hex only with flag 1
		assertEquals("a=b", new String(QuotedPrintableDecoder.decode("a=3db", 1), StandardCharsets.UTF_8));
	}


	@Test
	public void rejectsMalformedInput() throws Exception
	{
		// Each string fails in one of three ways under flag 0: lower-case hex, an escape cut off
		// by the end of input, and non-hex digits.
		for (String malformed : new String[] { "a=3db", "ends with =4", "=ZZtop" })
		{
			try
			{
				QuotedPrintableDecoder.decode(malformed, 0);
				fail(malformed);
			}
			catch (ContentLineException e)
			{
				// expected
			}
		}
		// flag 2 is lenient and keeps what it can not decode
		assertEquals("=ZZtop", new String(QuotedPrintableDecoder.decode("=ZZtop", 2), StandardCharsets.UTF_8));
	}
}
