package com.bellarix.lagurara;

/**
 * Marks the cache service handed out through ServiceBinder. Clients call nothing through it.
 */
public interface CacheBinding
{
}
