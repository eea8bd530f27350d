/*
 * IOException that also keeps a numeric status code and a reason text, both as public final
 * fields.
 */
package dav.errors;

import java.io.IOException;

public class DavStatusException extends IOException
{
	public final String reason;
	public final int code;

	public DavStatusException (int statusCode, String pReason, String message)
	{
		super(message);
		reason = pReason;
		code = statusCode;
	}
}
