package org.dmfs.android.calendarcontent.secrets;

import java.security.SecureRandom;
import java.util.Random;

/**
 * A {@link SecurityToken} based on a random string of characters.
 * 
 */
public class RandomSecurityToken implements SecurityToken
{
	public static String randomString(int length)
	{
		Random rnd = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		while (length-- > 0)
		{
			// Each char is a 7-bit value from 0 to 127, control characters included. A length of 0
			// or less gives an empty string.
			sb.append((char) rnd.nextInt(128));
		}
		return sb.toString();
	}

	/**
	 * Every instance gets its own new 127-character token.
	 */
	private final String token = randomString(127);


	/**
	 * Returns the token.
	 * 
	 * @return the token.
	 */
	String getToken()
	{
		return token;
	}

}
