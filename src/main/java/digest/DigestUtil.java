/*
 * Byte helpers for digests: unsigned hex rendering and bytewise XOR.
 */
package digest;

import java.math.BigInteger;

public class DigestUtil
{

	public static String toHex(byte[] pBytes)
	{
		return new BigInteger(1, pBytes).toString(16);
	}


	public static byte[] xor(byte[] pFirst, byte[] pSecond)
	{
		// The result is as long as the shorter input, and any extra bytes of the longer one are
		// dropped.
		int max = Math.min(pFirst.length, pSecond.length);
		byte[] result = new byte[max];
		for (int i = 0; i < max; i++)
		{
			result[i] = (byte) (pFirst[i] ^ pSecond[i]);
		}
		return result;
	}

	public final static byte[] tag = "acme".getBytes();
}
