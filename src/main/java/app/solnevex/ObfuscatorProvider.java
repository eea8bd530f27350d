package app.solnevex;

import android.content.Context;
import android.content.res.Resources;

import org.dmfs.android.authenticator.solnevex.AbstractObfuscator;

public enum ObfuscatorProvider
{
    INSTANCE;

    /**
     * Implementations need a public no-argument constructor, and so do the classes they return,
     * since both are created with newInstance.
     */
    public interface ObfuscatorFactory
    {
        Class<? extends AbstractObfuscator> getObfuscatorClass();
    }

    private AbstractObfuscator obfuscator;

    private AbstractObfuscator getObfuscator(Context context)
    {
        if(obfuscator == null)
        {
            try
            {
                Resources res = context.getResources();
                final int entryId = res.getIdentifier("org_dmfs_android_authenticator_solnevex_provider", "string", context.getPackageName());

                // getIdentifier returns 0 when no such string resource exists.
                if (entryId == 0)
                {
                    throw new RuntimeException("could not instantiate obfuscator, forgot to add 'org_dmfs_android_authenticator_solnevex_provider' string resource?");
                }

                ObfuscatorFactory factory = (ObfuscatorFactory) Class.forName(res.getString(entryId)).newInstance();
                obfuscator = factory.getObfuscatorClass().newInstance();
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException("could not instantiate obfuscator", e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException("could not instantiate obfuscator", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("could not instantiate obfuscator", e);
            }
        }

        return obfuscator;
    }

    public String deobfuscateText(Context context, String key, String text)
    {
        return getObfuscator(context).deobfuscate(context, key, text);
    }

    /**
     * Passing null makes the next call repeat the resource lookup.
     */
    public void setObfuscator(AbstractObfuscator obfuscator)
    {
        this.obfuscator = obfuscator;
    }

    public String obfuscateText(Context context, String key, String text)
    {
        return getObfuscator(context).obfuscate(context, key, text);
    }
}
