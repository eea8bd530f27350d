/*
 * Serves one secret, the API token, from a string resource looked up by name at runtime. The
 * three-argument lookup wraps that value together with the security token into a Secret.
 */
package org.dmfs.android.calendarcontent.secrets;

import android.content.Context;

/**
 * The {@link ISecretProvider} of the app (named by the string resource org_dmfs_android_calendarcontent_secret_provider). The API token
 * is the app's setting org_dmfs_android_calendarcontent_api_token; it keeps no other secret.
 */
public class ResourceSecretProvider implements ISecretProvider
{
	@Override
	public Secret getSecret(Context context, String secretKey, SecurityToken securityToken)
	{
		return new Secret(context, securityToken, getSecret(context, secretKey));
	}


	@Override
	public String getSecret(Context context, String key)
	{
		int resId = context.getResources().getIdentifier("org_dmfs_android_calendarcontent_api_token", "string", context.getPackageName());
		// getIdentifier returns 0 when no such resource exists, so a missing resource, like any
		// other key, yields null.
		return KEY_API_TOKEN.equals(key) && resId != 0 ? context.getString(resId) : null;
	}
}
