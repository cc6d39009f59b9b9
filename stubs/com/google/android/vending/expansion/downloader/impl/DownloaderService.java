// Stand-in for Google's APK expansion downloader library: only what this project calls.
// Google Play's licensing service cannot be had here: its stand-in below refuses every request.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/** Checks the licence and reports the download's state to its connected client. */
public abstract class DownloaderService extends Service
{
    private static final String CHANNEL = "downloader";
    private Messenger mClient;
    /** 0 until the licence check has run. */
    private int mState;
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            mClient = msg.replyTo;
            sendState();
        }
    });

    /** The app's Google Play licensing public key. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!isLicensed(getPublicKey()))
        {
            mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
            nm.notify(1, new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle("Download failed: unlicensed")
                    .setContentIntent((PendingIntent) intent.getParcelableExtra(
                            DownloaderClientMarshaller.EXTRA_PENDING_INTENT))
                    .build());
            sendState();
        }
        return START_NOT_STICKY;
    }

    /** Stand-in for Google Play's licensing service, which can't be reached: it always refuses. */
    private boolean isLicensed(String publicKey)
    {
        return false;
    }

    private void sendState()
    {
        if (mClient != null && mState != 0)
        {
            try
            {
                mClient.send(Message.obtain(null,
                        DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
}
