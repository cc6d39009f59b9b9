// Stand-in for Google's APK expansion downloader library: only what this project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** The download service as its clients see it. */
public interface IDownloaderService
{
    /** Registers the client's Messenger for the service's callbacks. */
    void onClientUpdated(Messenger clientMessenger);
}
