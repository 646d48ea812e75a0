/*
 * Runs SetRingtoneService for a bundled asset and checks both outcomes. On success, the tone is
 * copied into the media store, flagged as a notification sound and set in system settings. On
 * failure, the ERROR broadcast and toast appear and the setting is left unset.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.mivorio.dev614087.app992430.SetRingtoneService.";

  private final Application app = RuntimeEnvironment.getApplication();

  /** Starts the service as Audio549934 does for a track of its list, and runs the request. */
  private void set(String asset, int type) {
    // An ASSET item, so the service reads the tone from the app's bundled assets.
    AudioItem item = new AudioItem(asset, "A tone", "", AudioItem.Type.ASSET);
    app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", (String) null).putExtra(PREFIX + "RINGTONE_TYPE", type));
    Intent intent = shadowOf(app).getNextStartedService();
    // onHandleIntent is called directly, so the whole job runs on the test thread before set()
    // returns.
    Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
  }

  @Test
  public void copiesRegistersAndSetsTheSoundOrAnswersError() throws Exception {
    BroadcastLog log = BroadcastLog.register(app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    set("tone_e.wav", RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(PREFIX + "RINGTONE_SET", log.await(PREFIX + "RINGTONE_SET").getAction());
    assertEquals("Set as notification sound", ShadowToast.getTextOfLatestToast());

    // The setting holds a content URI, and querying it leads back to the media store row the
    // service registered.
    String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
    try (Cursor entry = app.getContentResolver().query(Uri.parse(sound), null, null, null, null)) {
      assertTrue(entry.moveToFirst());
      // Flagged only as a notification sound, not as a ringtone.
      assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
      assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
      File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
      // The media store's copy, in its public Notifications folder.
      assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
      try (AssetFileDescriptor asset = app.getAssets().openFd("tone_e.wav")) {
        // The copy's length matches the asset's, so the whole tone was copied.
        assertEquals(asset.getLength(), copy.length());
      }
    }

    set("missing.wav", RingtoneManager.TYPE_ALARM);
    log.await(PREFIX + "ERROR");
    assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    // A failed alarm request leaves ALARM_ALERT unset.
    assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
  }
}
