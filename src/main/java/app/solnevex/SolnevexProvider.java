package app.solnevex;

import android.content.Context;
import android.content.res.Resources;

import org.dmfs.android.authenticator.solnevex.AbstractSolnevex;

public enum SolnevexProvider
{
    INSTANCE;

    public interface SolnevexFactory
    {
        Class<? extends AbstractSolnevex> getSolnevexClass();
    }

    private AbstractSolnevex solnevex;

    private AbstractSolnevex getSolnevex(Context context)
    {
        if(solnevex == null)
        {
            try
            {
                Resources res = context.getResources();
                final int entryId = res.getIdentifier("org_dmfs_android_authenticator_solnevex_provider", "string", context.getPackageName());

                // getIdentifier returns 0 when no such string resource exists.
                if (entryId == 0)
                {
                    throw new RuntimeException("could not instantiate solnevex, forgot to add 'org_dmfs_android_authenticator_solnevex_provider' string resource?");
                }

                SolnevexFactory of = (SolnevexFactory) Class.forName(res.getString(entryId)).newInstance();
                solnevex = of.getSolnevexClass().newInstance();
            }
            catch (InstantiationException e)
            {
                throw new RuntimeException("could not instantiate solnevex", e);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException("could not instantiate solnevex", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("could not instantiate solnevex", e);
            }
        }

        return solnevex;
    }

    public String deobfuscateText(Context context, String key, String text)
    {
        return getSolnevex(context).deobfuscate(context, key, text);
    }

    public void setSolnevex(AbstractSolnevex solnevex)
    {
        this.solnevex = solnevex;
    }

    public String obfuscateText(Context context, String key, String text)
    {
        return getSolnevex(context).obfuscate(context, key, text);
    }
}
