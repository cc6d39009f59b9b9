// Stand-in for Google's APK expansion downloader library: only what this project calls.
package com.google.android.vending.expansion.downloader;

/** Progress of a download. */
public class DownloadProgressInfo
{
    /** Bytes downloaded so far across all files. */
    public long mOverallProgress;
}
