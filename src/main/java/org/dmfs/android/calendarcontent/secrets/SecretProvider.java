package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;
import android.content.res.Resources;

/**
 * Singleton which provides {@link Secret}s.
 * 
 */
public enum SecretProvider
{
	/**
	 * Enum singleton: one instance per process, which caches the provider once it has been
	 * created.
	 */
	INSTANCE;

	private ISecretProvider provider;


	/**
	 * Synchronized so concurrent first calls create only one provider. If creation fails, provider
	 * stays null, so every later call retries and throws again.
	 */
	private synchronized ISecretProvider loadProvider(Context context)
	{
		if (provider == null)
		{
			try
			{
				Resources res = context.getResources();
				// The resource holds the provider's fully qualified class name. A missing resource
				// yields 0, which is rejected below.
				int resId = res.getIdentifier("org_dmfs_android_calendarcontent_secret_provider", "string", context.getPackageName());
				if (resId == 0)
				{
					throw new RuntimeException("could not instanitate secret provider, forgot to set org_dmfs_android_calendarcontent_secret_provider?");
				}
				String providerClass = res.getString(resId);
				// The class needs a public no-argument constructor and must implement
				// ISecretProvider, or this cast throws ClassCastException.
				provider = (ISecretProvider) Class.forName(providerClass).newInstance();
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("could not instanitate secret provider", e);
			}
		}
		return provider;
	}


	/**
	 * Provides an encrypted secret that is connected to the specified security token.
	 * 
	 * @param context
	 *            A context to access the assets and resources.
	 * @param secretKey
	 *            The key of the {@link Secret} to load.
	 * @param securityToken
	 *            A {@link RandomSecurityToken} to encrypted and decrypted the secret.
	 * @return A {@link Secret} which is bound to the provided security token.
	 */
	public Secret getTokenSecret(Context context, String secretKey, SecurityToken securityToken)
	{
		return loadProvider(context).getSecret(context, secretKey, securityToken);
	}


	/**
	 * Returns the secret with the given key.
	 * 
	 * @param context
	 *            To get resources from
	 * @param key
	 *            The key of the secret.
	 * @return The secret.
	 */
	public String getSecret(Context context, String key)
	{
		return loadProvider(context).getSecret(context, key);
	}
}
