/*
 * Runs each start request of a subclass service through handle on one background thread, in
 * arrival order, then calls stopSelf with that request's start id. The service therefore ends only
 * after the request with the latest start id is done.
 */
package com.bellarix.lagurara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the cache's worker services: each request is served on one worker thread, one after the
 * other, and the service stops for it when it is done. Requests still waiting when the service is
 * destroyed find destroyed set.
 */
public abstract class AudioCacheWorker extends Service
{
    /**
     * One thread, so two handle calls never overlap and requests finish in the order they arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected volatile boolean destroyed;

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
                handle(intent);
                // stopSelf(startId) stops the service only if startId is the most recent one, so a
                // request queued behind this one keeps it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Set before shutdown, because shutdown still lets queued tasks run and they must see the
        // flag.
        destroyed = true;
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Serves one request, on the worker thread.
     */
    protected abstract void handle(Intent request);
}
