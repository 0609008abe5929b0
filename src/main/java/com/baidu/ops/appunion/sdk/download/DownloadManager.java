/*
 * Runs each download on its own thread: start fills in the folder and the DOWNLOADING state and
 * inserts the row, fetch streams the HTTP body into the file while updating the row, and after a
 * successful fetch the main thread opens the file with an ACTION_VIEW intent. A completed copy
 * ends as FINISH and an IOException as FAILED; the Download object is shared between the caller
 * and the thread.
 */
package com.baidu.ops.appunion.sdk.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches downloads on a background thread, keeps their rows up to date and opens the package installer on
 * each finished file.
 */
public class DownloadManager {
    /**
     * The row is rewritten at most once per 256 KiB of progress, not after each buffer.
     */
    private static final long PROGRESS_STEP = 256 * 1024;

    private static DownloadManager instance;

    private final Context context;
    private final DownloadHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager(Context context) {
        this.context = context;
        helper = new DownloadHelper(context);
    }

    /**
     * @return the one instance of the application
     */
    public static synchronized DownloadManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // An application context other than the held one replaces the instance and its helper.
        if (instance == null || instance.context != application) {
            instance = new DownloadManager(application);
        }
        return instance;
    }

    /**
     * records the download and fetches it; an empty saved path means the app's own download folder
     */
    public void start(final Download download) {
        if (TextUtils.isEmpty(download.mSavedPath)) {
            download.mSavedPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        // Inserted before the thread starts so that mId is set before fetch's first update.
        download.mState = DownloadState.DOWNLOADING;
        helper.insert(download);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(download);
            }
        }).start();
    }

    private void fetch(final Download download) {
        final File file = new File(download.mSavedPath, download.mFileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.mUrl).openConnection();
            try {
                int code = connection.getResponseCode();
                // Status 400 and above fail the download, for example with the reason
                // java.io.IOException: HTTP 500.
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                download.mETag = connection.getHeaderField("ETag");
                // An unknown length is -1, which keeps any length the caller set.
                if (connection.getContentLengthLong() > 0) {
                    download.mFileLength = connection.getContentLengthLong();
                }
                download.mCurrentLength = 0;
                helper.update(download);
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    long saved = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        download.mCurrentLength += read;
                        // With the 64 KiB buffer and full reads, the fourth read reaches 262144
                        // bytes and triggers an update.
                        if (download.mCurrentLength - saved >= PROGRESS_STEP) {
                            saved = download.mCurrentLength;
                            helper.update(download);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
            // The stored total is the count of bytes actually read, whatever the header said.
            download.mFileLength = download.mCurrentLength;
            download.mState = DownloadState.FINISH;
            helper.update(download);
            // The installer is started from the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    install(file, download.mMimeType);
                }
            });
        } catch (IOException e) {
            download.mState = DownloadState.FAILED;
            // An IOException from the connection, the stream or the file ends here, and its text
            // becomes the fail reason.
            download.mFailReason = e.toString();
            helper.update(download);
        }
    }

    private void install(File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // The held context is the application context, so the installer needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
