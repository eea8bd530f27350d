/*
 * Holds the running XOR digest for one DigestMatcher. getValue returns a copy, so the stored array
 * changes only through setValue.
 */
package digest;

import match.MatchTarget;
import match.Matcher;

public class DigestTarget extends MatchTarget<byte[]>
{

	private byte[]					digest;
	private final DigestMatcher	matcher;


	public DigestTarget(DigestMatcher pDigestMatcher, byte[] pDigest)
	{
		this.matcher = pDigestMatcher;
		this.digest = pDigest;
	}


	@Override
	public Matcher<byte[]> getMatcher()
	{
		return matcher;
	}


	@Override
	public void setValue(byte[] t)
	{
		digest = t;
	}


	@Override
	public byte[] getValue()
	{
		byte[] result = new byte[digest.length];
		System.arraycopy(digest, 0, result, 0, digest.length);
		return result;
	}


	@Override
	public String toString()
	{
		// The value is read as an unsigned number, so leading zero bytes produce no hex digits.
		return DigestUtil.toHex(digest);
	}
}
