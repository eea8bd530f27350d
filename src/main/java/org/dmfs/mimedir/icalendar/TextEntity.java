/*
 * Stores a TEXT property in its escaped line form and gives the plain text back. The constructor
 * escapes the text, decoded undoes QUOTED-PRINTABLE transfer encoding, and getValue then
 * unescapes. TextListEntity and UnescapedTextEntity reuse decoded, escape and unescape.
 */
package org.dmfs.mimedir.icalendar;

import java.io.UnsupportedEncodingException;

import encoding.ContentLineException;
import encoding.QuotedPrintableDecoder;
import encoding.StringUtils;

/**
 * A TEXT property. The constructor takes the plain text and escapes it; {@link #getValue()} gives the plain text back.
 */
public class TextEntity extends VCalendarEntity
{
	public TextEntity(String group, String name, String value)
	{
		super(group, name, escape(value));
	}


	/**
	 * @return the decoded and unescaped value.
	 */
	public String getValue() throws ContentLineException
	{
		return unescape(decoded());
	}


	/**
	 * @return the value, decoded if it is QUOTED-PRINTABLE (ENCODING parameter, or the bare parameter of vCalendar 1.0) in its CHARSET (default
	 *         UTF-8).
	 */
	protected String decoded() throws ContentLineException
	{
		// Decoding runs when ENCODING is QUOTED-PRINTABLE in any letter case, or when a parameter
		// is named exactly QUOTED-PRINTABLE; otherwise the stored value is returned untouched.
		if (!"QUOTED-PRINTABLE".equalsIgnoreCase(StringUtils.unquote(parameters.get("ENCODING"))) && !parameters.containsKey("QUOTED-PRINTABLE"))
		{
			return value;
		}
		String charset = StringUtils.unquote(parameters.get("CHARSET"));
		try
		{
			return new String(QuotedPrintableDecoder.decode(value, flags), charset == null ? "UTF-8" : charset);
		}
		catch (UnsupportedEncodingException e)
		{
			// A charset name the platform does not know surfaces as a ContentLineException that
			// names it.
			throw new ContentLineException("unsupported charset \"" + charset + "\"");
		}
	}


	/**
	 * Escapes backslashes, semicolons, commas and line breaks.
	 */
	static String escape(String text)
	{
		StringBuilder result = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Carriage returns are dropped, so "a\r\nb" becomes "a\\nb" and unescape gives back
			// "a\nb"; "x;y" becomes "x\;y".
			if (c == '\\' || c == ';' || c == ',')
			{
				result.append('\\').append(c);
			}
			else if (c == '\n')
			{
				result.append("\\n");
			}
			else if (c != '\r')
			{
				result.append(c);
			}
		}
		return result.toString();
	}


	/**
	 * Turns "\n" and "\N" into line breaks and drops the backslash of any other escaped character.
	 */
	static String unescape(String text)
	{
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A lone backslash at the very end is kept, and an unknown escape such as "\x" just
			// loses its backslash.
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				result.append(c == 'n' || c == 'N' ? '\n' : c);
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}
