/*
 * Checks how HeaderLineReader turns physical lines into logical ones. A line that starts with
 * whitespace continues the one before it. Under flag 1, a quoted-printable value ending in "="
 * also takes in the next line, kept raw. readLogicalLine returns null once the input is used up.
 */
package mail.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;


public class HeaderLineReaderTest
{
	/**
	 * Every test reads UTF-8 bytes from memory, so only the flags differ.
	 */
	private static HeaderLineReader reader(String text, int flags) throws Exception
	{
		return new HeaderLineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", flags);
	}


	@Test
	public void unfoldsFoldedLines() throws Exception
	{
		HeaderLineReader reader = reader("SUMMARY:a long\r\n  title\r\n\t goes on\r\nUID:1\r\n", 0);
		// Unfolding drops the CRLF and one leading whitespace character. "  title" keeps one
		// space, and "\t goes on" keeps " goes on".
		assertEquals("SUMMARY:a long title goes on", reader.readLogicalLine());
		assertEquals("UID:1", reader.readLogicalLine());
		assertNull(reader.readLogicalLine());
	}


	@Test
	public void joinsQuotedPrintableSoftBreaksOnlyWhenEnabled() throws Exception
	{
		String text = "NOTE;ENCODING=QUOTED-PRINTABLE:one=\r\n two=\r\nthree\r\nUID:1\r\n";
		HeaderLineReader joining = reader(text, 1);
		// With flag 1, each line ending in "=" pulls in the next one together with its CRLF and
		// leading space. Joining ends at the line not ending in "=", here "three".
		assertEquals("NOTE;ENCODING=QUOTED-PRINTABLE:one=\r\n two=\r\nthree", joining.readLogicalLine());
		assertEquals("UID:1", joining.readLogicalLine());

		HeaderLineReader plain = reader(text, 0);
		// With flag 0, " two=" is joined only by ordinary unfolding, and "three" has no leading
		// whitespace, so it starts a new logical line.
		assertEquals("NOTE;ENCODING=QUOTED-PRINTABLE:one=two=", plain.readLogicalLine());
		assertEquals("three", plain.readLogicalLine());
	}
}
