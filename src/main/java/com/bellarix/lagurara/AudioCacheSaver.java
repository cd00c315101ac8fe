/*
 * Handles save requests by taking the map AudioCacheService holds for FILENAME, writing it to the
 * app-private file of the same name, and broadcasting SAVED, ERROR or CANCELLED with FILENAME
 * attached. The static write and buildNotification are shared with AudioCacheUpdater, so both
 * services write through one lock and show the same notification.
 */
package com.bellarix.lagurara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that app file, one
 * request after the other. It is started with startForegroundService, so it enters the foreground
 * at once.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The service goes to the foreground on every start, before the request is passed to
        // super, because the platform expects startForeground soon after startForegroundService.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void handle(Intent request)
    {
        String filename = request.getStringExtra("com.example.lagurara.extra.FILENAME");
        // The result stays ERROR when no map is registered under FILENAME or when the write throws
        // an IOException.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (destroyed) {
            result = "CANCELLED";
        }
        else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) { }
        }

        Intent reply = new Intent("com.example.lagurara.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagurara.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The saver and the updater may write the same file, so writes go one at a time.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // The lock is the class object, so all writes made through this method are serialized.
        // openFileOutput in MODE_PRIVATE replaces the old content. The stream is closed, and so
        // its buffer is flushed, before the lock is released, so the next writer finds a complete
        // file.
        synchronized (AudioCacheSaver.class) {
            try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                map.write(out);
            }
        }
    }

    /**
     * The notification of the saver and the updater, on AudioCacheService's "audio_cache" channel.
     */
    static Notification buildNotification(Service service)
    {
        // Notification channels exist only from Android O onward; earlier versions skip this
        // block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                service.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // With low importance, no badge and secret lock-screen visibility, the notification
            // stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            ((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // The channel id is ignored on older versions. setOngoing keeps the notification from
        // being swiped away while the service runs.
        return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
            .setContentTitle(service.getString(R.string.app_name))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
