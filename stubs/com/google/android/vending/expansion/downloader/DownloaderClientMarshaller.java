// Stand-in for Google's APK expansion downloader library: only what this project calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/** Starts the download service when needed and gives clients their end of its connection. */
public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** The PendingIntent that the service's notification opens. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /** Starts serviceClass unless the main expansion file for this versionCode is in place. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException
    {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/main." + versionCode + "." + packageName + ".obb");
        // Only the main file's existence decides here. Google's library also checks its download
        // database and licence-check record, and can return LVL_CHECK_REQUIRED (1), which this
        // stub never does.
        if (main.exists())
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass)
                .putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    /** The same, with the PendingIntent that an alarm's intent carries. */
    public static int startDownloadServiceIfRequired(Context context, Intent intent,
            Class<?> serviceClass) throws NameNotFoundException
    {
        return startDownloadServiceIfRequired(context,
                (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub()
        {
            private boolean mBound;
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // Only state changes are passed on. The library's handler also delivers
                    // progress messages, so onDownloadProgress never arrives through this stub.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                    {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                }
            };

            @Override
            public void connect(Context c)
            {
                if (!mBound)
                {
                    mBound = c.bindService(new Intent(c, serviceClass), mConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }

            @Override
            public void disconnect(Context c)
            {
                if (mBound)
                {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger()
            {
                return mMessenger;
            }
        };
    }
}
