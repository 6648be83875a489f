package uk.co.braratra.android.library.service.remoteservice.gear2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.eo.service.job.SDISendPlaylistToGearJob;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistUnknownTrack;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService;

/** Samsung Gear 2: the remote control service finds no watch, so nothing can be sent to one. */
@RunWith(StoreTestRunner.class)
public class SDIGear2RemoteControlServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void findsNoWatchAndOffersNoTransfer() throws Exception {
        // the application starts the service only below Android O; this runs on a later one
        assertFalse("started on Android O or later", startedService(SDIGear2RemoteControlService.class));

        // started as the application does below O: it stops itself at once
        Intent intent = new Intent(mApp, SDIGear2RemoteControlService.class);
        // Robolectric binds the real service, as Android does for the remote control that binds it
        System.setProperty("robolectric.bindRealServices", "true");
        SDIGear2RemoteControlService service;
        try {
            service = Robolectric.buildService(SDIGear2RemoteControlService.class, intent).create().startCommand(0, 1).get();
            ShadowLooper.idleMainLooper();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the remote control looks for a watch: the accessory framework finds none
        SDIRemoteControl remoteControl = service.getRemoteControl();
        final boolean[] noDevices = new boolean[1];
        remoteControl.registerRemoteControlListener(new SDIRemoteControlService.DefaultRemoteControlListener() {
            @Override
            public void onNoDevicesAvailable() {
                noDevices[0] = true;
            }
        });
        remoteControl.connectToDevice();
        assertTrue("no-device answer not passed on", noDevices[0]);
        assertFalse(service.hasConnectedPeerAgent());

        // no file transfer: "Send to Gear" is not offered and the job sends nothing
        assertFalse(SDIApplication.getApplicationModel().isGearFileTransferAvailable());
        assertFalse(SDISendPlaylistToGearJob.execute(mApp, 1L));
        assertFalse("transfer started", startedService(SDITransferPlaylistService.class));
    }

    /** A playlist sent while no watch is connected: the transfer fails and the service stops itself. */
    @Test
    @Config(shadows = JobWork.class)
    public void failedTransferStopsService() throws Exception {
        // the transfer sends downloaded tracks only
        MusicTestSupport.signInWithLocker();
        long id = new SDIDatabasePlaylistJobLauncher(mApp).addPlaylist("Road trip", new long[] {MusicTestSupport.download(309)}).getPlaylistId();
        Intent intent = new Intent(mApp, SDITransferPlaylistService.class).setAction(SDITransferPlaylistService.ACTION_START_PLAYLIST_TRANSFER)
            .putExtra(SDITransferPlaylistService.EXTRA_PLAYLIST_ID, id);
        // the remote control binds its real service before the transfer starts
        System.setProperty("robolectric.bindRealServices", "true");
        ServiceController<SDITransferPlaylistService> transfer;
        try {
            transfer = Robolectric.buildService(SDITransferPlaylistService.class, intent).create();
            ShadowLooper.idleMainLooper();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
        transfer.startCommand(0, 1);
        assertTrue("service kept running", Idle.until(() -> shadowOf(transfer.get()).isStoppedBySelf(), 10000));
        // the downloader's threads would otherwise outlive this test's app and database
        SDIApplication.getDownloader().terminate();
    }

    /** The watch reports that the last pending track failed: the service stops itself. */
    @Test
    public void lastTrackFailureStopsService() throws Exception {
        // the remote control binds its real service when the transfer service is created
        System.setProperty("robolectric.bindRealServices", "true");
        SDITransferPlaylistService service;
        try {
            service = Robolectric.buildService(SDITransferPlaylistService.class).create().get();
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
        service.onFileTransferCreated(7, SDIDataPlaylistUnknownTrack.CREATOR.createFromParcel(Parcel.obtain()));
        service.onFileTransferError(7);
        assertTrue("service kept running", shadowOf(service).isStoppedBySelf());
    }

    private boolean startedService(Class<?> type) {
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null; started = shadowOf(mApp).getNextStartedService()) {
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }
}
