/*
 * Answers both policy questions with a constant true; the private constructor prevents instances.
 */
package com.bellarix.lagurara;

/**
 * Caching and the clean-up of queued items are always on.
 */
public final class CachePolicy
{
    private CachePolicy()
    {
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isCleanupEnabled()
    {
        return true;
    }
}
