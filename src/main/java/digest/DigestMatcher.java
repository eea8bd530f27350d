/*
 * Builds one order-independent fingerprint of the unfolded lines in a range. The target starts as
 * the digest of no input, and each line that is not excluded is digested and XORed into it.
 * DigestScanner supplies the LineUnfolder, and DigestTarget holds the running value.
 */
package digest;

import app.stream.filter.ChainFilter;
import app.stream.filter.FilterChain;
import app.stream.filter.LineUnfolder;
import match.MatchTarget;
import match.Matcher;
import match.Scanner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestMatcher extends Matcher<byte[]>
{
	private final byte[]					emptyDigest;
	private final MessageDigest			digester;
	private final Exclusion	exclusion;


	public DigestMatcher(String pAlgorithm, Exclusion pExclusion) throws NoSuchAlgorithmException
	{
		digester = MessageDigest.getInstance(pAlgorithm);
		// Digesting zero bytes gives the seed value and also resets the digester for the later
		// per-line calls.
		emptyDigest = digester.digest();
		exclusion = pExclusion;
	}


	public DigestMatcher(Exclusion pExclusion) throws NoSuchAlgorithmException
	{
		this("MD5", pExclusion);
	}


	@Override
	public MatchTarget<byte[]> getTarget()
	{
		// Each target gets its own copy, so XOR updates never touch the shared seed.
		byte[] copy = new byte[emptyDigest.length];
		System.arraycopy(emptyDigest, 0, copy, 0, emptyDigest.length);
		return new DigestTarget(this, copy);
	}


	@Override
	public Scanner<byte[]> createScanner(FilterChain pNext)
	{
		return new DigestScanner(pNext, this);
	}


	@Override
	protected boolean doMatch(MatchTarget<byte[]> pTarget, Scanner<byte[]> pScanner, ChainFilter pCurrent, int position)
	{
		try
		{
			LineUnfolder lineUnfolder = ((LineUnfolder) pCurrent);
			DigestTarget target = (DigestTarget) pTarget;

			String value = lineUnfolder.getText();

			if (exclusion == null || !exclusion.isExcluded(value))
			{
				byte[] md5 = digester.digest(value.getBytes());
				// XOR ignores line order, and a line seen twice cancels itself out.
				target.setValue(DigestUtil.xor(target.getValue(), md5));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			System.err.println("Unsupported encoding detected. exactMatch=" + new String(pCurrent.getOutput()));
		}
		// Always true, so the engine never removes this scanner as a mismatch.
		return true;
	}
}
