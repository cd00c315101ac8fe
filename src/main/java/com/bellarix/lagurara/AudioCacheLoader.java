package com.bellarix.lagurara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads cache file FILENAME, one request after the other. A map that was read is registered with
 * AudioCacheService.putCacheMap before LOADED is broadcast. Requests still waiting when the service
 * is destroyed end as CANCELLED.
 */
public class AudioCacheLoader extends Service
{
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                load(intent.getStringExtra("com.example.lagurara.extra.FILENAME"),
                    intent.getBooleanExtra("com.example.lagurara.extra.MERGE_AND_DELETE", false));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        worker.shutdown();
        super.onDestroy();
    }

    private void load(String filename, boolean mergeAndDelete)
    {
        String result;
        File file = getFileStreamPath(filename);
        if (destroyed) {
            result = "CANCELLED";
        }
        else if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
                result = "LOADED";
            }
            catch (Exception e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.example.lagurara.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagurara.extra.FILENAME", filename);
        reply.putExtra("com.example.lagurara.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
