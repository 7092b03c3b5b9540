/*
 * Sets a track as the ringtone, notification sound or alarm sound through context menu groups 1 to
 * 3 of a row. Each test first sets the write-settings app op and the storage permission as it
 * needs. It then checks the default sound URI in RingtoneManager, the copied bytes, the MediaStore
 * flag and the folder, or checks the dialog, permission request or toast that stops the change.
 * TYPES and FOLDERS run in parallel with the groups: group i+1 goes with TYPES[i] and FOLDERS[i].
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.valtavel.khaled.aljelel.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Job 10: a track becomes the ringtone, notification sound or alarm sound, with the write-settings
 * and storage permission flows.
 */
public class RingtoneTest extends PlayerTestBase {
    /**
     * The index i here pairs with context group i+1, as used in the loop below.
     */
    static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM };
    static final String[] FOLDERS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS };

    /**
     * Sets the mode that the write-settings check reads for this app's uid and package;
     * MODE_ERRORED makes the check fail.
     */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Null means no sound of that type has been set.
     */
    static Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
    }

    @Test
    public void eachTypeBecomesTheCopiedTrack() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        open();
        String[] kinds = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        for (int i = 0; i < TYPES.length; i++) {
            // the alarm comes from the remote song, the others from an asset
            choose(i == 2 ? 2 : 0, i + 1);
            Uri sound = defaultSound(TYPES[i]);
            assertNotNull(sound);
            try (InputStream in = screen.getContentResolver().openInputStream(sound)) {
                // The stored bytes must equal the source exactly, so the track is copied
                // unchanged.
                assertArrayEquals(Host.asset(i == 2 ? "evening.wav" : "morning.wav"), in.readAllBytes());
            }
            // Reads back the type's flag column and the relative path; the flag must be 1, and the
            // folder must match the type.
            try (Cursor row = screen.getContentResolver().query(sound, new String[] { kinds[i],
                    MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
                assertEquals(FOLDERS[i], row.getString(1));
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSettingsScreen() {
        allowWriteSettings(false);
        grantStorage();
        open();
        // Row 1 with group 2 asks for the notification sound while write settings is refused.
        choose(1, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.valtavel.khaled.aljelel", settings.getDataString());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // the user allows it and comes back: the sound is set
        allowWriteSettings(true);
        // The result is delivered after the op is allowed, and only then is the sound set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.idle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        allowWriteSettings(true);
        // grantStorage is not called here, so choosing the alarm has to request the permission.
        open();
        choose(0, 3);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered with the request code the screen used, so the screen treats it
        // as an answer to its own request.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        Host.idle();
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefused() {
        allowWriteSettings(true);
        grantStorage();
        open();
        // Row 3 is the live stream, which is refused with a toast before any permission flow.
        choose(3, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // With the storage removed, even an asset on row 0 is refused as the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals("There is no external storage to keep the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
