package org.dmfs.android.authenticator.solnevex;

import android.content.Context;

/**
 * Basic class to obfuscate and deobfuscate secrets.
 */
public abstract class AbstractObfuscator
{

	public abstract String obfuscate(Context context, String key, String text);


	public abstract String deobfuscate(Context context, String key, String obfuscated);
}
