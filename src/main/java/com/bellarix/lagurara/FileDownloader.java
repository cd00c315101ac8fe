/*
 * Each start request becomes a Job that runs on a two-thread pool and stays in jobs until it
 * finishes; CANCEL finds jobs by their FROM_URI key. A Job writes the body to a .part file beside
 * TO_PATH and renames it to TO_PATH only after a complete read. The Job's lock and its cancelled
 * flag settle a race between cancel and completion, and finish makes sure exactly one final
 * broadcast goes out. The service stops itself with the latest start id once jobs is empty.
 */
package com.bellarix.lagurara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, a few at a time. Each request broadcasts DOWNLOADING, then
 * PROGRESS at most once a second, and ends in exactly one of DOWNLOADED, CANCELLED or ERROR. The
 * CANCEL action stops the requests for its FROM_URI at once.
 */
public class FileDownloader extends Service
{
    private final class Job implements Runnable
    {
        final Intent request;
        final String key;
        /**
         * Volatile so the read loop on a pool thread sees a cancel made on the main thread without
         * taking the lock.
         */
        private volatile boolean cancelled;
        /**
         * Guarded by the Job's lock; true once the final broadcast has gone out.
         */
        private boolean finished;
        /**
         * Replaced on each redirect hop; kept so cancel can disconnect whichever connection is
         * current.
         */
        private HttpURLConnection connection;
        private File temp;

        Job(Intent request)
        {
            this.request = request;
            // FROM_URI is both the first URL fetched and the key that CANCEL matches.
            this.key = request.getStringExtra("com.example.lagurara.extra.FROM_URI");
        }

        /**
         * Ends the job at once, queued or running. The connection is closed on a thread of its own,
         * since closing it may wait for a blocked read.
         */
        synchronized void cancel()
        {
            cancelled = true;
            if (temp != null) {
                // The part file is deleted even mid-write. The loop then stops on cancelled or on
                // a write error, and its catch finds the job already finished.
                temp.delete();
            }
            finish("CANCELLED", null);

            // Read under the lock; disconnect runs on its own thread so cancel, called from
            // onStartCommand, does not block the main thread.
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        c.disconnect();
                    }
                }).start();
            }
        }

        private synchronized HttpURLConnection open(URL url) throws IOException
        {
            // Synchronized with cancel, so a hop either opens before the cancel, which then
            // disconnects it, or is refused here.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            connection = (HttpURLConnection) url.openConnection();
            // Automatic redirects are off because HttpURLConnection does not follow them across
            // protocols; the loop in run follows them instead.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.lagurara.extra.ACCEPT_HEADER"));
            return connection;
        }

        @Override
        public void run()
        {
            File target = new File(request.getStringExtra("com.example.lagurara.extra.TO_PATH"));
            try {
                report(reply("DOWNLOADING"));

                // Redirects are followed here, so that http may lead to https.
                HttpURLConnection c = open(new URL(key));
                for (int i = 0; i < 5 && c.getResponseCode() / 100 == 3 && c.getHeaderField("Location") != null; i++) {
                    URL next = new URL(c.getURL(), c.getHeaderField("Location"));
                    c.disconnect();
                    c = open(next);
                }
                if (c.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                // Parameters are dropped: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing
                // content type gives an empty type.
                String type = c.getContentType() != null ? c.getContentType().split(";")[0].trim() : "";
                ArrayList<String> refused = request.getStringArrayListExtra("com.example.lagurara.extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String t : refused) {
                        if (t.equalsIgnoreCase(type)) {
                            throw new IOException("Unacceptable content type " + type);
                        }
                    }
                }

                // Checked under the lock, so cancel either happened before and stops the job here,
                // or comes after and finds temp to delete.
                synchronized (this) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    // Created in the target's own directory so renameTo stays on one file system;
                    // the suffix is ".part".
                    temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
                }
                // An unknown length (-1) is sent as 0 in TOTAL_BYTES.
                long total = Math.max(c.getContentLength(), 0);
                long done = 0;
                long lastProgress = 0;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = SystemClock.elapsedRealtime();
                        // lastProgress starts at 0, so the first chunk reports at once; after that
                        // at most one PROGRESS per 1000 ms.
                        if (now - lastProgress >= 1000) {
                            lastProgress = now;
                            Intent progress = reply("PROGRESS");
                            progress.putExtra("com.example.lagurara.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.example.lagurara.extra.TOTAL_BYTES", total);
                            report(progress);
                        }
                    }
                }
                // Re-checked under the lock: a cancel after the loop wins and the file is not
                // renamed, while a cancel after this block finds the job finished.
                synchronized (this) {
                    if (cancelled || !temp.renameTo(target)) {
                        throw new IOException("Cannot rename " + temp);
                    }
                    finish("DOWNLOADED", null);
                }
            }
            catch (Exception e) {
                // Removes a partial file on any failure; temp is still null if the failure came
                // before it was created.
                if (temp != null) {
                    temp.delete();
                }
                // After a cancel the job has ended already, and this does nothing.
                finish("ERROR", e.getMessage());
            }
        }

        private Intent reply(String what)
        {
            Intent intent = new Intent("com.example.lagurara.FileDownloader.broadcast." + what);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagurara.extra.FROM_URI", key);
            intent.putExtra("com.example.lagurara.extra.TO_PATH", request.getStringExtra("com.example.lagurara.extra.TO_PATH"));
            intent.putExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.example.lagurara.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        /**
         * DOWNLOADING and PROGRESS go out only while the job runs.
         */
        private synchronized void report(Intent intent)
        {
            if (!finished) {
                send(intent);
            }
        }

        /**
         * Sends the one end of the job; later calls do nothing.
         */
        private synchronized void finish(String what, String errorMessage)
        {
            if (finished) {
                return;
            }
            finished = true;

            Intent intent = reply(what);
            if ("DOWNLOADED".equals(what)) {
                // Receivers of DOWNLOADED get back every extra the caller put on the request.
                intent.putExtras(request);
            }
            if (errorMessage != null) {
                intent.putExtra("com.example.lagurara.extra.ERROR_MESSAGE", errorMessage);
            }
            // Removed before the stop check, so the last job to finish leaves jobs empty;
            // stopSelf(lastStartId) does not stop while a newer start is pending.
            jobs.remove(this);
            send(intent);
            if (jobs.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    /**
     * At most two downloads run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Synchronized because finish touches it from pool threads and onStartCommand from the main
     * thread.
     */
    private final Set<Job> jobs = Collections.synchronizedSet(new HashSet<Job>());
    /**
     * Volatile because finish reads it on pool threads.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if ("com.example.lagurara.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String key = intent.getStringExtra("com.example.lagurara.extra.FROM_URI");
            // Iterates a copy, since cancel goes through finish and removes the job from jobs
            // meanwhile.
            for (Job job : jobs.toArray(new Job[0])) {
                // Matches queued jobs too. When one of them later runs, its report is skipped,
                // open throws, and its finish does nothing.
                if (TextUtils.equals(job.key, key)) {
                    job.cancel();
                }
            }
            // A CANCEL that leaves no jobs stops the service.
            if (jobs.isEmpty()) {
                stopSelf(startId);
            }
        }
        else {
            Job job = new Job(intent);
            jobs.add(job);
            executor.execute(job);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // shutdown still lets queued jobs run to their end.
        executor.shutdown();
        super.onDestroy();
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
