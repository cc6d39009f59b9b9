/*
 * Wraps the Google Play expansion-file downloader for a NoFModBoot activity: it builds expansion
 * file paths, starts the download service and exposes download state, error code and progress to
 * callers that poll for them. onCreate must run first, since it stores the activity and creates
 * the client that the other methods use. startDownload runs on the UI thread, asks the library
 * whether a download is needed and, if so, creates and connects a client stub. onResume and onStop
 * reconnect and disconnect that stub as the activity moves through its lifecycle. The nested
 * client receives service callbacks and maps the library's numeric states onto this class's five
 * states, and the getters and callbacks touch that shared state under one static lock.
 */
package com.dorralio.mynba2k17;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.IOException;

public class CDGoogleExpansionGlue 
{
	private static final String TAG = CDGoogleExpansionGlue.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Static, so one lock guards the state of every instance; the getters and the client callbacks
	 * synchronize on it so that readers on other threads see the values that were written.
	 */
	private static final Object mLock = new Object();
	/**
	 * Set by onCreate; public and static so it can be read without an instance.
	 */
	public static String mGooglePlayPublicKey = null;
	
	/**
	 * Cast from the activity given to onCreate; any other Activity type makes onCreate throw
	 * ClassCastException.
	 */
	private NoFModBoot mActivity = null;
	private CDDownloaderClient mClient = null;
	/**
	 * Null until startDownload finds that a download is required; onResume and onStop do nothing
	 * while it is null.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * Proxy to the downloader service, set once the service connects through the stub.
	 */
	private IDownloaderService mRemoteService = null;
	
	/** Downloader state reported when the download failed.
	 *  0 = no errors. */
	private int mDownloadError = 0;
	/**
	 * Overall progress from the last onDownloadProgress call; reset to 0 whenever startDownload
	 * creates a new stub.
	 */
	private long mCurFileSizeBytes = 0;

	/**
	 * Values returned by getDownloadState, 0 through 4.
	 */
	private static final int GOOGLE_EXPANSION_NOT_DOWNLOADING = 0;
	private static final int GOOGLE_EXPANSIONS_DOWNLOADING = 1;
	private static final int GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED = 2;
	private static final int GOOGLE_EXPANSION_DOWNLOAD_FAILED = 3;
	private static final int GOOGLE_EXPANSION_DOWNLOAD_COMPLETE = 4;
	/** Holds download state. */
	private static int mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
	
    /**
     * Must be called before onResume, onStop, startDownload or getExpansionFilePath, because each
     * of them dereferences mActivity.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState, String googlePlayPublicKey)
    {
    	mActivity = (NoFModBoot) activity;
    	mClient = new CDDownloaderClient();
    	mGooglePlayPublicKey = googlePlayPublicKey;
    }
    
    public void onResume() 
    {
	    // Runs on the UI thread, where startDownload also assigns the stub, so the null check and
	    // the connect are ordered with that assignment.
	    mActivity.runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	    		if (null != mDownloaderClientStub) 
	    		{
	                mDownloaderClientStub.connect(mActivity);
	            }
	        }
	    });
    }
    
    public void onStop() 
    {
	    // Also posted to the UI thread, for the same ordering with startDownload.
	    mActivity.runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	    		if (null != mDownloaderClientStub) 
	    		{
	                mDownloaderClientStub.disconnect(mActivity);
	            }
	        }
	    });
    }
    
	/**
	 * Only the directory is checked, not the file. Example: main file, versionCode 5, package
	 * com.dorralio.mynba2k17 gives "<obb dir>/main.5.com.dorralio.mynba2k17.obb".
	 */
	public String getExpansionFilePath(boolean bMainExpansionFile, int versionCode)
	{
		// Use the package name to locate the expansion directory.
		String packageName = mActivity.getPackageName();
		// Returned unchanged when storage is not mounted or the directory is missing, giving the
		// caller an empty string.
		String retPath = "";
		if (Environment.getExternalStorageState().equals(
		   		   Environment.MEDIA_MOUNTED))
		{
			File root = Environment.getExternalStorageDirectory();
			// Expansion path.  Google defines this style expansion directory.
			File expPath = new File(root.toString() + "/Android/obb/" + 
    	  	                    packageName);
			if (expPath.exists())
			{
				if (bMainExpansionFile)
				{
					retPath = "main.";
				}
				else
				{
					retPath = "patch.";
				}
			  	    
				try 
				{
					// The canonical path resolves symlinks in the storage root, so the returned
					// path is the real location.
					retPath = expPath.getCanonicalPath() + "/" + 
				  	   	  	retPath + versionCode + "." + packageName + ".obb";
				} 
				catch (IOException e) 
				{
					Log.d(TAG, "getExpansionFilePath() \"" + 
		  				  expPath.toString() + "\" getCanonicalPath() failed");
					e.printStackTrace();
					// Reset so that a failed lookup returns an empty string rather than the bare
					// "main." or "patch." prefix.
					retPath = "";
				}
			}
			else
			{
				Log.d(TAG, "getExpansionFilePath() \"" + 
						  expPath.toString() + "\" does not exist");
			}
		}
		else
		{
			// Android external storage, SD card, is NOT mounted.
			Log.d(TAG, "getExpansionFilePath() No shared storage available");
		}
	
		return retPath;
	}
	
	/** Download the Google Expansion file. */
    public void startDownload()
    {
	    mActivity.runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	    		synchronized (mLock)
	        	{
		        	// Reset before asking the library, so a poller does not see a COMPLETE state
		        	// left over from an earlier attempt while this one decides.
		        	mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
	        	}
  
		        // Tapping the notification reopens this same activity class; NEW_TASK with
		        // CLEAR_TOP brings an existing instance forward instead of stacking a new one.
		        final Intent notifierIntent = 
		        	new Intent(mActivity, mActivity.getClass());
		        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
		                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        
		        // FLAG_UPDATE_CURRENT updates any matching PendingIntent already registered with
		        // request code 0 rather than creating another.
		        PendingIntent pendingIntent =
		        	PendingIntent.getActivity(mActivity, 0, notifierIntent,                                  
		            PendingIntent.FLAG_UPDATE_CURRENT);

	            int startResult = 0;

	            try 
	            {
	            	/*
	            	 * DownloaderClientMarshaller determines action 
	            	 * [DOWNLOAD_REQUIRED | LVL_CHECK_REQUIRED | NO_DOWNLOAD_REQUIRED]
	            	 */
	                startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
		                mActivity, pendingIntent, CDGoogleExpansionDownloaderService.class);
				} 
	            catch (PackageManager.NameNotFoundException e) 
	            {
	            	synchronized (mLock)
	            	{
	    	        	// On lookup failure the state stays NOT_DOWNLOADING and no stub is
	    	        	// created.
	    	        	mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
	            	}
					e.printStackTrace();
					return;
				}

	            // Any other result means the service was started, for a licence check or for the
	            // files, so a client stub is needed to receive its callbacks.
	            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
	            {
	            	mCurFileSizeBytes = 0;
	                /**
	                * Downloading either LVL verification or the required expansion files via Downloader.  
	                * Handle interaction with the downloader service
	                */
	                if (null != mDownloaderClientStub) 
	                {
	                    // Disconnecting the old stub first keeps a repeated startDownload from
	                    // leaving two stubs connected to the activity.
	                    mDownloaderClientStub.disconnect(mActivity);
	                }
	                mDownloaderClientStub = 
	                	DownloaderClientMarshaller.CreateStub(mClient, 
	                		CDGoogleExpansionDownloaderService.class);
	                // Connecting binds to the service; once bound, the client's onServiceConnected
	                // registers this stub's messenger.
	                mDownloaderClientStub.connect(mActivity);
				}
	            else 
	            {
	            	synchronized (mLock)
	            	{
	            		// The library reports no download is needed, so pollers see COMPLETE
	            		// without any service callbacks.
	            		mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE;
	            	}
	    		}
	        }
	    });
    }
    
    /**
     * Returns one of the five constants, 0 to 4, read under the lock so it can be polled from
     * another thread.
     */
    public int getDownloadState()
    {
    	synchronized (mLock)
    	{
    		return (mDownloadState);
    	}
    }
    
    /**
     * 0 until a failure callback stores the library state number, 15 to 19; nothing in this class
     * clears it afterwards.
     */
    public int getDownloadError()
    {
    	synchronized (mLock)
    	{
    		return (mDownloadError);
    	}
    }
    
    /**
     * Returns the overall progress from the latest callback, or 0 before any has arrived.
     */
    public long getCurFileSizeBytes()
    {
    	synchronized (mLock)
    	{
    		return (mCurFileSizeBytes);
    	}
    }
    
    /** Begin Stub.  Marshaller.CreateStub needs this. */
    public class CDDownloaderClient implements IDownloaderClient 
    {
		@Override
		public void onServiceConnected(Messenger m) 
		{
            // The proxy wraps the service's messenger; giving it the stub's messenger lets the
            // service send state and progress updates back to this client.
            mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());	
		}

		@Override
		public void onDownloadStateChanged(int newState) 
		{
			// Library state numbers are grouped into this class's states; for example newState 7
			// falls in 6 to 14 and sets PAUSED, leaving mDownloadError unchanged, while numbers
			// outside 1 to 19 change nothing.
			switch (newState)
			{
				// Idle
				case 1:
		        {
		            synchronized (mLock)
		            {
		        		mDownloadState = GOOGLE_EXPANSION_NOT_DOWNLOADING;
		    		}
		            break;
		        }
		        // Fetching URL, connecting, downloading
		        case 2:
		        case 3:
		        case 4:
		        {
		            synchronized (mLock)
		            {
		        		mDownloadState = GOOGLE_EXPANSIONS_DOWNLOADING;
		    		}
		            break;
		        }
		
		        // Completed
		        case 5:
		        {
		            synchronized (mLock)
		            {
		            	mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_COMPLETE;
		    		}
		            break;
		        }
		
		        // Paused states
		        case 6:
		        case 7:
		        case 8:
		        case 9:
		        case 10:
		        case 11:
		        case 12:
		        case 13:
		        case 14:
		        {
		        	synchronized (mLock)
		            {
		        		mDownloadState = GOOGLE_EXPANSIONS_DOWNLOAD_PAUSED;
		    		}
		            break;
		        }
		        
		        // Errors...
		        case 15:
		        case 16:
		        case 17:
		        case 18:
		        case 19:
		        {
		            synchronized (mLock)
		            {
		            	Log.e(TAG, "onDownloadStateChanged - STATE_FAILED: " + 
		            				newState);
		            	// The raw library state is kept, for example 16, so getDownloadError can
		            	// tell which failure occurred.
		            	mDownloadError = newState;
		        		mDownloadState = GOOGLE_EXPANSION_DOWNLOAD_FAILED;
		    		}
		            break;
		        }
		        default:
		            break;
		   }
		}

		@Override
		public void onDownloadProgress(DownloadProgressInfo progress) 
		{
			synchronized (mLock)
        	{
				// Replaces the previous value rather than adding to it.
				mCurFileSizeBytes = progress.mOverallProgress;
        	}
		}
    }
}
