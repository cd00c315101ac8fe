/*
 * Marks a key as downloaded at a given path in a cache file, writes the whole map back through
 * AudioCacheSaver.write, and then broadcasts SAVED, ERROR or CANCELLED with KEY attached. The map
 * is the one registered with AudioCacheService when there is one, so that the in-memory state
 * stays current. Otherwise the map is read from the file, or starts empty if the file does not
 * exist.
 */
package com.bellarix.lagurara;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.bellarix.lagurara.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * in the map registered for it or else in the map read from that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The updater uses the saver's notification id and builder, so both services show the same
        // notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void handle(Intent request)
    {
        final String filename = request.getStringExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME");
        final String key = request.getStringExtra("com.example.lagurara.extra.KEY");
        final String path = request.getStringExtra("com.example.lagurara.extra.PATH");

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagurara.extra.KEY", key);
        String result = "CANCELLED";
        if (!destroyed) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A map loaded here is used only for this write and is never registered. If the
                // file is missing, the written file holds only this key.
                if (map == null) {
                    map = new AudioCacheMap(null);
                    File file = getFileStreamPath(filename);
                    if (file.exists()) {
                        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                            map = AudioCacheMap.read(in);
                        }
                    }
                }
                // The path and flag are set before the status, so a status listener on a
                // registered map already sees both. A null or empty key changes nothing, but the
                // map is still written and SAVED is sent.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);

                // Only a successful save adds PATH and the AUTOPLAY extras from the request to the
                // reply.
                result = "SAVED";
                reply.putExtra("com.example.lagurara.extra.PATH", path);
                reply.putExtra("com.example.lagurara.extra.AUTOPLAY",
                    request.getBooleanExtra("com.example.lagurara.extra.AUTOPLAY", false));
                reply.putExtra("com.example.lagurara.extra.AUTOPLAY_INTENT",
                    (Parcelable)request.getParcelableExtra("com.example.lagurara.extra.AUTOPLAY_INTENT"));
            }
            catch (Exception e) {
                // Parse failures of the file and write errors both end here, and the reply then
                // carries only KEY.
                result = "ERROR";
            }
        }

        // The action is set last because the result is only known at this point.
        reply.setAction("com.example.lagurara.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
