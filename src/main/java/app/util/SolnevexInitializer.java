package app.util;

import app.solnevex.SolnevexProvider;
import app.solnevex.xor.XorSolnevex;

public final class SolnevexInitializer
{
    private static boolean initialized = false;

    /**
     * Runs only once. After it runs, the provider skips its string-resource lookup.
     */
    public synchronized static void initialize()
    {
        if (!initialized)
        {
            SolnevexProvider.INSTANCE.setSolnevex(new XorSolnevex());

            initialized = true;
        }
    }
}
