// Stand-in for Google's APK expansion downloader library: only what this project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Receives the download service's callbacks. */
public interface IDownloaderClient
{
    /** States 1 to 19: idle, 2 to 4 under way, 5 completed, 6 to 14 paused, 15 to 19 failed. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
