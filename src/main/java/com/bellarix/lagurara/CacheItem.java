/*
 * Immutable value of one cache entry: pin flag, file name, status and saved progress. empty()
 * gives a shared instance with status NONE, an empty filename and progress 0.
 */
package com.bellarix.lagurara;

/**
 * A copy of one cache entry. filename is the name of the cached file inside the cache directory,
 * progress the saved playback position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance serves every empty() call; its fields are final, so no caller can change it.
     */
    private static final CacheItem EMPTY = new CacheItem(false, "", CacheStatus.NONE, 0);

    public final boolean pinned;
    public final String filename;
    public final CacheStatus status;
    public final int progress;

    CacheItem(boolean pinned, String filename, CacheStatus status, int progress)
    {
        this.pinned = pinned;
        this.filename = filename;
        this.status = status;
        this.progress = progress;
    }

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
