package com.dorralio.mynba2k17;

import android.app.Activity;
import android.os.Bundle;

/**
 * The boot activity: checks for the expansion files through the glue and starts their download
 * when they are missing.
 */
public class NoFModBoot extends Activity 
{
    final CDGoogleExpansionGlue mGlue = new CDGoogleExpansionGlue();

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mGlue.onCreate(this, savedInstanceState, getString(R.string.google_play_public_key));
        mGlue.startDownload();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        mGlue.onResume();
    }

    @Override
    protected void onStop() 
    {
        super.onStop();
        mGlue.onStop();
    }
}
