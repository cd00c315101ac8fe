/*
 * Callback told the new cache status of the entry stored under a key.
 */
package com.bellarix.lagurara;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}
