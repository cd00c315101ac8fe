/*
 * Answers each load request with exactly one local broadcast whose action ends in CANCELLED,
 * FILE_NOT_FOUND, LOADED or ERROR. The file is looked up among the app's private files with
 * getFileStreamPath and parsed by AudioCacheMap.read. FILENAME and MERGE_AND_DELETE are copied
 * into every reply, so a receiver can tell which request it answers.
 */
package com.bellarix.lagurara;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads cache file FILENAME, one request after the other. A map that was read is registered with
 * AudioCacheService.putCacheMap before LOADED is broadcast. Requests still waiting when the service
 * is destroyed end as CANCELLED.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    @Override
    protected void handle(Intent request)
    {
        String filename = request.getStringExtra("com.example.lagurara.extra.FILENAME");
        // MERGE_AND_DELETE has no effect here; it is only passed back in the reply.
        boolean mergeAndDelete = request.getBooleanExtra("com.example.lagurara.extra.MERGE_AND_DELETE", false);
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

        // The outcome is part of the action, so receivers register for each outcome they care
        // about.
        Intent reply = new Intent("com.example.lagurara.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagurara.extra.FILENAME", filename);
        reply.putExtra("com.example.lagurara.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
