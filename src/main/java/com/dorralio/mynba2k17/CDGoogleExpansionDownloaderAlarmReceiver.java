/*
 * Handles a broadcast by passing its intent to the downloader library, which starts
 * CDGoogleExpansionDownloaderService only when expansion files still need downloading.
 */
package com.dorralio.mynba2k17;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CDGoogleExpansionDownloaderAlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        try 
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CDGoogleExpansionDownloaderService.class);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // A NameNotFoundException is only printed, and nothing is started.
            e.printStackTrace();
        }
    }
}
