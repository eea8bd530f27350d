/*
 * Splits the decoded line value at unescaped commas first and only then unescapes each piece, so
 * escaped commas stay inside one item.
 */
package org.dmfs.mimedir.icalendar;

import java.util.ArrayList;
import java.util.List;

import encoding.ContentLineException;
import encoding.StringUtils;

/**
 * A property with a comma separated list of TEXT values, such as CATEGORIES.
 */
public class TextListEntity extends TextEntity
{
	public TextListEntity(String group, String name, String value)
	{
		// The whole value is escaped, so "a,b" passed here is stored as "a\,b" and reads back as
		// the single item "a,b".
		super(group, name, value);
	}


	/**
	 * @return the values, split at unescaped commas and unescaped.
	 */
	public List<String> getValues() throws ContentLineException
	{
		List<String> result = new ArrayList<String>();
		for (String text : StringUtils.splitUnescaped(decoded(), ","))
		{
			result.add(unescape(text));
		}
		return result;
	}
}
