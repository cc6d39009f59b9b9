/*
 * Runs NoFModBoot and its expansion glue under Robolectric, with the main expansion file either
 * created or absent. launch binds the activity's glue to a real CDGoogleExpansionDownloaderService
 * instance and idles the main looper. Tests that need the licence result call runStartedService
 * after launch, which feeds the queued start intent to that same instance so that its refusal
 * reaches the glue.
 */
package com.dorralio.mynba2k17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NoFModBootTest
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final File mObbDir = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/com.dorralio.mynba2k17");
    /**
     * Named for versionCode 1; the start check builds the name from the package's versionCode, so
     * the file only counts if the two match.
     */
    private final File mMainFile = new File(mObbDir, "main.1.com.dorralio.mynba2k17.obb");
    private CDGoogleExpansionDownloaderService mService;

    /** Launches NoFModBoot, its downloader service bindable as the system would. */
    private ActivityController<NoFModBoot> launch(boolean mainFilePresent) throws Exception
    {
        mObbDir.mkdirs();
        if (mainFilePresent)
        {
            mMainFile.createNewFile();
        }
        mService = Robolectric.buildService(CDGoogleExpansionDownloaderService.class).create().get();
        // Makes the activity's bindService deliver this service's Messenger binder, so messages
        // the service sends reach the glue's client.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, CDGoogleExpansionDownloaderService.class), mService.onBind(null));
        ActivityController<NoFModBoot> boot = Robolectric.buildActivity(NoFModBoot.class).setup();
        // Bindings and Messenger messages are posted to the main looper; idling runs them before
        // the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
        return boot;
    }

    /** Runs the service intent that the launch started: the licence check refuses. */
    private void runStartedService()
    {
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(CDGoogleExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
        // The stub refuses the licence here, posts the failure notification and sends state 15 to
        // the bound client, which the idle then delivers.
        mService.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchWithMainFilePresentCompletesWithoutService() throws Exception
    {
        CDGoogleExpansionGlue glue = launch(true).get().mGlue;
        // 4 is the local value that library state 5, completed, maps to in
        // clientCallbacksMapStatesAndProgress.
        assertEquals(4, glue.getDownloadState());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void launchWithMainFileMissingFailsUnlicensedAndNotifies() throws Exception
    {
        CDGoogleExpansionGlue glue = launch(false).get().mGlue;
        runStartedService();
        // Local 3 is the failed value, while the error keeps the library's code, 15.
        assertEquals(3, glue.getDownloadState());
        assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, glue.getDownloadError());
        // The service takes the notification's PendingIntent from the start intent's extra, and
        // its saved Intent must reopen the boot activity.
        Intent relaunch = shadowOf(shadowOf(mApp.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NoFModBoot.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
    }

    @Test
    public void expansionFilePathNamesMainAndPatchOnlyWhenObbFolderExists() throws Exception
    {
        CDGoogleExpansionGlue glue = launch(true).get().mGlue;
        // Storage isn't mounted by default, so even an existing main file gives an empty path.
        assertEquals("", glue.getExpansionFilePath(true, 5)); // storage not mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = mObbDir.getCanonicalPath() + "/";
        // The version in the name comes from the argument, not from the file on disk, and a patch
        // path is returned although no patch file exists.
        assertEquals(dir + "main.5.com.dorralio.mynba2k17.obb", glue.getExpansionFilePath(true, 5));
        assertEquals(dir + "patch.7.com.dorralio.mynba2k17.obb", glue.getExpansionFilePath(false, 7));
        // The file is deleted first because File.delete fails on a folder that isn't empty.
        mMainFile.delete();
        mObbDir.delete();
        assertEquals("", glue.getExpansionFilePath(true, 5));
    }

    @Test
    public void clientCallbacksMapStatesAndProgress() throws Exception
    {
        CDGoogleExpansionGlue glue = launch(false).get().mGlue;
        runStartedService();
        // A second client on the same glue, so its callbacks change the glue's state directly,
        // without the service.
        CDGoogleExpansionGlue.CDDownloaderClient client = glue.new CDDownloaderClient();
        // 20 lies outside the library's 1 to 19, and the state stays at 3, the failed value set by
        // runStartedService.
        client.onDownloadStateChanged(20);
        assertEquals(3, glue.getDownloadState());
        // Library state to local: idle 1 gives 0, under way 4 gives 1, completed 5 gives 4, paused
        // 14 gives 2, failed 19 gives 3.
        int[][] stateToLocal = {{1, 0}, {4, 1}, {5, 4}, {14, 2}, {19, 3}};
        for (int[] pair : stateToLocal)
        {
            client.onDownloadStateChanged(pair[0]);
            assertEquals(pair[1], glue.getDownloadState());
        }
        // The last failed state reported, 19, replaces the earlier 15.
        assertEquals(19, glue.getDownloadError());
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallProgress = 4096;
        client.onDownloadProgress(progress);
        assertEquals(4096, glue.getCurFileSizeBytes());
        glue.startDownload();
        assertEquals(0, glue.getCurFileSizeBytes());
    }

    @Test
    public void stopUnbindsClientAndResumeBindsItAgain() throws Exception
    {
        ActivityController<NoFModBoot> boot = launch(false);
        ShadowApplication app = shadowOf(mApp);
        assertEquals(1, app.getBoundServiceConnections().size());
        // Pause has to come before stop, and stopping unbinds the one connection made at launch.
        boot.pause().stop();
        assertEquals(0, app.getBoundServiceConnections().size());
        assertEquals(1, app.getUnboundServiceConnections().size());
        boot.restart().resume();
        assertEquals(1, app.getBoundServiceConnections().size());
    }

    @Test
    public void alarmStartsServiceOnlyWhenMainFileIsMissing() throws Exception
    {
        CDGoogleExpansionDownloaderAlarmReceiver receiver = new CDGoogleExpansionDownloaderAlarmReceiver();
        // Without launch the obb folder and file are absent, and an Intent without extras carries
        // no PendingIntent, yet the service is still started.
        receiver.onReceive(mApp, new Intent());
        assertNotNull(shadowOf(mApp).getNextStartedService());
        mObbDir.mkdirs();
        mMainFile.createNewFile();
        receiver.onReceive(mApp, new Intent());
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}
