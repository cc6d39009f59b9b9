// Stand-in for Google's APK expansion downloader library: only what this project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Sends a client's calls to the download service as messages. */
public class DownloaderServiceMarshaller
{
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(final Messenger service)
    {
        return new IDownloaderService()
        {
            @Override
            public void onClientUpdated(Messenger clientMessenger)
            {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                try
                {
                    service.send(msg);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
}
