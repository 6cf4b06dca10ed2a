/*
 * A registry for the whole process. getInstance lazily creates one manager, and createDownload
 * adds each new KCDownloader to a shared list and starts it. getDownloadList returns that same
 * list, not a copy, for lookups. Downloads for the same URL and file are not merged: each call
 * adds a new downloader.
 */
package com.evdarix.lib.mlkc.utilities.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the running downloads so an operation can find and resume a download started earlier for
 * the same URL and file.
 */
public class KCDownloadManager {

    @Nullable
    private static KCDownloadManager instance;

    // Iterated by callers while download threads remove finished entries
    @NonNull
    private final List<KCDownloader> downloadList = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that two threads calling it first cannot create two managers.
     */
    @NonNull
    public static synchronized KCDownloadManager getInstance() {
        if (instance == null) {
            instance = new KCDownloadManager();
        }
        return instance;
    }

    /**
     * Returns the URL, or null unless it is a well-formed http(s) URL with a host.
     */
    @Nullable
    public static URL validateUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        try {
            URL result = new URL(url);
            String protocol = result.getProtocol();
            if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                    || result.getHost() == null || result.getHost().isEmpty()) {
                return null;
            }
            return result;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @NonNull
    public List<KCDownloader> getDownloadList() {
        return downloadList;
    }

    /**
     * Registers a new download of url into outputFolder/fileName and starts it from the main
     * handler, so the caller can add its observer before the first notification.
     */
    @NonNull
    public KCDownloader createDownload(@NonNull KCContext context, @NonNull URL url, @NonNull String outputFolder,
                                       @NonNull String fileName, boolean contentLengthCheck) {
        final KCDownloader downloader = new KCDownloader(url, outputFolder, fileName, contentLengthCheck);
        // The download is added before its resume is posted, so it can be found in the list from
        // the moment this method returns.
        downloadList.add(downloader);
        context.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                downloader.resume();
            }
        });
        return downloader;
    }
}
