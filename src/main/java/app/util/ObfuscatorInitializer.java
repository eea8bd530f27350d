package app.util;

import app.solnevex.ObfuscatorProvider;
import app.solnevex.xor.XorObfuscator;

public final class ObfuscatorInitializer
{
    private static boolean initialized = false;

    /**
     * Runs only once. After it runs, the provider skips its string-resource lookup.
     */
    public synchronized static void initialize()
    {
        if (!initialized)
        {
            ObfuscatorProvider.INSTANCE.setObfuscator(new XorObfuscator());

            initialized = true;
        }
    }
}
