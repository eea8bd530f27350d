package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * Provides an encrypted secret that is connected to the specified security token.
 * 
 */
public interface ISecretProvider
{

	/**
	 * A {@link Secret} for a third-party API.
	 */
	public final static String KEY_API_TOKEN = "api_token";
	/**
	 * Another secret key, in the same key space as KEY_API_TOKEN.
	 */
	public final static String KEY_LICENSE_KEY = "license_key";


	/**
	 * 
	 * @param context
	 *            A context to access the assets and resources.
	 * @param secretKey
	 *            The key of the {@link Secret} to load.
	 * @param securityToken
	 *            A {@link RandomSecurityToken} to encrypted and decrypted the secret.
	 * @return A {@link Secret} which is bound to the provided security token.
	 */
	Secret getSecret(Context context, String secretKey, SecurityToken securityToken);


	/**
	 * Returns the secret with the given key.
	 * 
	 * @param context
	 *            To get resources from
	 * @param key
	 *            The key of the secret.
	 * @return The secret.
	 */
	String getSecret(Context context, String key);
}
