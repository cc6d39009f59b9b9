package com.dorralio.mynba2k17;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The downloader service, licensed with the key the glue stored from the boot activity. */
public class CDGoogleExpansionDownloaderService extends DownloaderService 
{
    @Override
    public String getPublicKey() 
    {
        return CDGoogleExpansionGlue.mGooglePlayPublicKey;
    }
}
