/*
 * Non-instantiable helper with a single static bit-mask test.
 */
package encoding;

/**
 * Tests bits of a flag field.
 */
public final class FeatureFlags
{
	private FeatureFlags()
	{
	}


	/**
	 * @return {@code true} when every bit of {@code bit} is set in {@code flags}.
	 */
	public static boolean isSet(int flags, int bit)
	{
		// With flags 4 and bit 6, 4 & 6 is 4, not 6, so the result is false; a bit of 0 always
		// gives true.
		return (flags & bit) == bit;
	}
}
