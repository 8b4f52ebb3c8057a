/*
 * Robolectric tests of the alert side of Api: the AlarmPlayer service and how it picks a sound,
 * ringer-mode checks for sound and vibration, the ringtone picker, push topic subscriptions, mini
 * app badges, and the stored versions with the what's new and update dialogs. Each test starts
 * from the fresh app and Api that AppTest sets up.
 */
package com.zentania.newsflash.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.zentania.newsflash.Settings;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.wzmn.mivzakon.R;

public class AlertsTest extends AppTest {

    @Test
    public void alarmPlayerPlaysTheCodesSoundAtTheLevelsVolume() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player reports a ten-second media, and the create listener collects players in
        // order, so players.get(n) is the nth player made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        api.setVolumeLevel(90);

        // The first start, with an intent that has no action, plays sound1 in the foreground under
        // notification id 4534; volume level 90 is expected to give a left volume of 0.5.
        ServiceController<AlarmPlayer> service = Robolectric.buildService(AlarmPlayer.class, new Intent()).create().startCommand(0, 1);
        assertEquals(4534, shadowOf(service.get()).getLastForegroundNotificationId());
        MediaPlayer player = players.get(0);
        assertEquals(R.raw.sound1, shadowOf(player).getSourceResId());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-6);
        assertTrue(player.isPlaying());

        // An intent action of -1 stops playback, and the service stops itself.
        service.withIntent(new Intent("-1")).startCommand(0, 2);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // An action that isn't a number creates no player; once a custom sound is set, code 5
        // plays that uri instead of a bundled sound.
        service.withIntent(new Intent("not a code")).startCommand(0, 3);
        assertEquals(1, players.size());
        Uri tone = Uri.parse("content://media/internal/audio/media/7/");
        api.setCustomSound(tone);
        service.withIntent(new Intent("5")).startCommand(0, 4);
        assertEquals(tone, shadowOf(players.get(1)).getSourceUri());
        assertTrue(players.get(1).isPlaying());

        // Code 1 makes the third player and code 5 the fourth, which again uses the custom uri, so
        // each start makes a new player.
        service.withIntent(new Intent("1")).startCommand(0, 5);
        service.withIntent(new Intent("5")).startCommand(0, 6);
        assertEquals(tone, shadowOf(players.get(3)).getSourceUri());
        assertTrue(players.get(3).isPlaying());

        // A service whose first command is -1 stops itself without playing anything.
        ServiceController<AlarmPlayer> idle = Robolectric.buildService(AlarmPlayer.class, new Intent("-1")).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();
    }

    @Test
    public void soundAndVibrationRespectTheRingerMode() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Android grants this normal permission on install.
        shadowOf(app).grantPermissions(android.Manifest.permission.VIBRATE);
        // In silent mode neither sound nor vibration starts; overriding the ringer mode lets the
        // alarm service start anyway.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        api.startAlarmSound();
        api.startVibrate();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(vibrator).getPattern());

        api.setShouldOverrideRingerMode(true);
        api.startAlarmSound();
        assertEquals(AlarmPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Vibrate mode without the override blocks the sound but allows the vibration pattern 0,
        // 100.
        api.setShouldOverrideRingerMode(false);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        api.startAlarmSound();
        assertNull(shadowOf(app).getNextStartedService());
        api.startVibrate();
        assertArrayEquals(new long[]{0, 100}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void pickSoundOffersTheStoredTone() {
        Activity activity = Robolectric.buildActivity(Settings.class).setup().get();
        // With no stored sound the picker gets no existing uri; after setCustomSound that uri is
        // passed as the current choice.
        api.pickSound(activity);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.RINGTONE_PICKER", picker.getAction());
        assertNull(picker.getParcelableExtra("android.intent.extra.ringtone.EXISTING_URI"));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        api.setCustomSound(tone);
        api.pickSound(activity);
        assertEquals(tone, shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra("android.intent.extra.ringtone.EXISTING_URI"));
    }

    @Test
    public void pushTopicsFollowTheSelectedProvidersOnce() {
        // The second migrateToFirebase adds no subscription for ynet, so the migration runs only
        // once.
        api.setIsProviderEnabled("walla", true);
        api.migrateToFirebase();
        api.setIsProviderEnabled("ynet", true);
        api.migrateToFirebase();
        assertEquals(Arrays.asList("subscribed to walla"), logs("FirebaseMessaging"));

        // Of the referrer's ids only rotter becomes a topic; the unknown id is dropped.
        api.setReferrerData(ReferrerData.fromJson("{\"displayName\":\"friend\",\"providerIds\":[\"rotter\",\"unknown\"]}"));
        FirebaseUtils.updateFirebaseReferrerData(app);
        assertEquals(Arrays.asList("subscribed to walla", "subscribed to rotter"), logs("FirebaseMessaging"));
    }

    @Test
    public void firstMiniAppsBadgeIsClearedWhenOverlaysAreAllowed() {
        ZentaniaMiniApp first = new ZentaniaMiniApp(1);
        ZentaniaMiniApp second = new ZentaniaMiniApp(2);
        first.notificationBadgeNumber = 3;
        second.notificationBadgeNumber = 4;
        Zentania.getInstance(app).getAllMiniApps().addAll(Arrays.asList(first, second));
        // Without the overlay permission the badge stays; with it only the first mini app's badge
        // is cleared.
        api.clearNotificationsBadge();
        assertEquals(3, first.notificationBadgeNumber);

        ShadowSettings.setCanDrawOverlays(true);
        api.clearNotificationsBadge();
        assertEquals(0, first.notificationBadgeNumber);
        assertEquals(4, second.notificationBadgeNumber);
    }

    @Test
    public void versionsAreStoredAndDialogsShownOnce() {
        // Version 2.0.0 is expected to be stored as 20000 under that key and kept as the original
        // version.
        api.updateVersionCode();
        api.updateShortVersionCode();
        api.updateOriginalVersion();
        assertEquals(20000, api.prefs.getInt("net.wzmn.redalert.gnrlprf38", 0));
        assertEquals("2.0.0", api.getOriginalVersion());

        Activity activity = Robolectric.buildActivity(Settings.class).setup().get();
        api.showWhatsNew(activity);
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(whatsNew).getMessage().toString().startsWith("חדש בגרסה:"));
        // The second call shows no new dialog, so the notes appear once per version.
        api.showWhatsNew(activity);
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());

        // An update version newer than the installed one prompts once, and the button opens the
        // store page after the main looper runs.
        api.setUpdateDialogVersion("2.0.1");
        api.showUpdateDialogIfNeeded(activity);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(whatsNew, update);
        api.showUpdateDialogIfNeeded(activity);
        assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        // A version equal to the installed one clears the stored update version instead of
        // prompting.
        api.setUpdateDialogVersion("2.0.0");
        api.showUpdateDialogIfNeeded(activity);
        assertEquals("", api.getUpdateDialogVersion());
        // Versions compare part by part as numbers, with missing parts acting as zero, so 2.10
        // beats 2.9 and 2.1 equals 2.1.0.
        assertEquals(1, Utils.compareVersions("2.10", "2.9"));
        assertEquals(-1, Utils.compareVersions("1.9.9", "2"));
        assertEquals(0, Utils.compareVersions("2.1", "2.1.0"));
    }
}
