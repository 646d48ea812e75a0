/*
 * Robolectric drives the player screen and its bound service through PlayerScreenBase, whose four
 * rows are Tone A, Tone C, Tone E and the Loopback radio stream. Each test clicks rows, buttons or
 * menu items, lets queued work run, then checks the views, the service's state, the latest toast
 * or the next started activity or service request. Live stream cases run a local TestServer on
 * port 8765 serving /7.html. The ringtone case changes app-op and permission state step by step.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The player screen as the launcher opens it, bound to the playback service as it binds it. */
@RunWith(RobolectricTestRunner.class)
public class Audio549934Test extends PlayerScreenBase<Audio549934> {
  /**
   * The page the status lookup parses: 12 current listeners, status 1, peak 40, maximum 100, 9
   * unique, 128 kbps and the title "Band - Song", as trackInfoForTheLiveStream checks.
   */
  private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";

  public Audio549934Test() {
    super(Audio549934.class);
  }

  @Before
  public void setUp() {
    // Every track lasts 30 s; assets are told apart by their place in the package.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    // Because each asset's data source is named by its offset, trackInfoForAnAsset can register
    // tags under "asset@" plus that offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
  }

  @Test
  public void rowsPlayPauseSeekMoveAndStop() {
    assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    // Tapping row 1 starts Tone C; deliver lets the start reach the screen before the title, total
    // time and buttons are checked.
    row(1).performClick();
    deliver();
    assertEquals("Tone C", text(R.id.track_title));
    assertEquals("0:30", text(R.id.time_total));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals(R.drawable.ic_row_playing, drawableOf(row(1).findViewById(R.id.row_state)));
    // Two seconds of main-looper time advance both the fake player and the screen's timer, so the
    // current time reads "0:02".
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals("0:02", text(R.id.time_current));

    click(R.id.pause);
    // The paused position is kept so the check after play shows that playback resumed from it and
    // not from the start.
    int position = service.get().getCurrentPosition();
    assertTrue(service.get().isPaused());
    assertTrue(shown(R.id.play));
    assertEquals(R.drawable.ic_row_paused, drawableOf(row(1).findViewById(R.id.row_state)));
    click(R.id.play);
    assertTrue(service.get().isPlaying());
    assertTrue(service.get().getCurrentPosition() >= position);

    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would, with fromUser true; 12000 ms lands within 100 ms in
    // the service and reads "0:12".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
    idle();
    assertEquals(12000, service.get().getCurrentPosition(), 100);
    assertEquals("0:12", text(R.id.time_current));

    // Next moves from row 1 to row 2, two prev steps go back to row 0, and playback carries on
    // across the moves.
    click(R.id.next);
    assertEquals("Tone E", text(R.id.track_title));
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("Tone A", text(R.id.track_title));
    assertTrue(service.get().isPlaying());

    // Stop from the options menu clears the title to an empty string, not the no-track text shown
    // before anything was chosen.
    clickMenuItem(R.id.stop);
    assertTrue(service.get().isStopped());
    assertEquals("", text(R.id.track_title));
    assertTrue(shown(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void repeatCyclesAndModesOutliveTheScreen() {
    ImageView repeat = activity.findViewById(R.id.indicator_repeat);
    String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off", "Repeating current song"};
    Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
        Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
    int[] drawables = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
        R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
    // Each press moves to the next mode in the order off, one, all, off, so from off the fourth
    // press is back at ONE_TRACK. The all and off modes share one icon.
    for (int i = 0; i < toasts.length; i++) {
      click(R.id.indicator_repeat);
      assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
      assertEquals(modes[i], service.get().getRepeatMode());
      assertEquals(drawables[i], drawableOf(repeat));
    }
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());

    // Destroying and recreating the screen shows that repeat and shuffle live in the service: the
    // icon and the checked menu items come back from it.
    controller.pause().stop().destroy();
    start();
    assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(activity.findViewById(R.id.indicator_repeat)));
    assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.get().getShuffleMode());
  }

  @Test
  public void shareTellsWhatPlaysOrTheChosenTrack() {
    // The options menu's share names the track that plays, row 2 here.
    row(2).performClick();
    deliver();
    clickMenuItem(R.id.share);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));

    // Sharing from a row's menu names that row instead, and for a stream it adds the URL.
    choose(3, R.string.audio_context_menu_share);
    assertEquals("Listening to Loopback radio http://127.0.0.1:8765/stream",
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoForAnAsset() throws Exception {
    String asset;
    // The offset is read the same way the data source transform builds its name, so the tags below
    // attach to tone_a.wav.
    try (AssetFileDescriptor fd = app.getAssets().openFd("tone_a.wav")) {
      asset = "asset@" + fd.getStartOffset();
    }
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    choose(0, R.string.audio_context_menu_track_info);
    View info = trackInfo();
    assertEquals("Tone A", text(info, R.id.title_text));
    assertEquals("Tuning Fork", text(info, R.id.artist_text));
    assertEquals("1999", text(info, R.id.year_text));
    // Tags that were not registered come back null and their views stay empty; the title view
    // still shows "Tone A" although no title tag was set.
    assertEquals(null, text(info, R.id.album_text));
    assertEquals(null, text(info, R.id.shoutcast_text));
    assertEquals("One second at 440 Hz", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoForTheLiveStream() throws Exception {
    // The status page is served on the stream's own host and port, where StreamInfoTask looks for
    // /7.html.
    try (TestServer server = new TestServer(8765).serve("/7.html", "text/html", STATUS_PAGE.getBytes("UTF-8"))) {
      choose(3, R.string.audio_context_menu_track_info);
      View info = trackInfo();
      // The stream's title and the page's song title are joined by a blank line, and the numbers
      // fill the SHOUTcast view.
      assertEquals("Loopback radio\n\nBand - Song", text(info, R.id.title_text));
      assertEquals("Status: online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\n"
          + "Maximum listeners: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
      assertEquals("A live stream on this device", text(info, R.id.description_text));
      assertEquals(null, text(info, R.id.artist_text));
    }
  }

  @Test
  public void liveStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
    AtomicInteger lookups = new AtomicInteger();
    // Answers 404 and counts each request, so the test can show that a second look at the same
    // stream does not ask again.
    try (TestServer server = new TestServer(8765).handle("/7.html", exchange -> {
      lookups.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    })) {
      choose(3, R.string.audio_context_menu_track_info);
      View info = trackInfo();
      assertEquals("Loopback radio", text(info, R.id.title_text));
      assertEquals(null, text(info, R.id.shoutcast_text));
      // button1 is the dialog's positive button; pressing it closes the info before the second
      // request.
      info.getRootView().findViewById(android.R.id.button1).performClick();
      idle();

      choose(3, R.string.audio_context_menu_track_info);
      trackInfo();
      assertEquals(1, lookups.get());
    }
  }

  @Test
  public void trackInfoProgressShownAgainWithNothingToLookUpToastsItsError() {
    // Managed dialogs come back after the screen is recreated; with no track left to look up,
    // the progress dialog only tells the user.
    activity.showDialog(Audio549934.DIALOG_TRACK_INFO_PROGRESS);
    // Idling lets the dialog run its lookup, which finds no track and shows the error toast.
    idle();
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setAsRingtoneAsksForSettingsThenStorageAndRefusesTheLiveStream() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // MODE_ERRORED makes the screen treat system settings as not writable, so it first explains
    // and then opens the settings screen for this package.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    choose(1, R.string.audio_context_menu_ringtone);
    AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
    explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());

    // The user allows changing system settings and comes back.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    // After the return from settings, the storage permission is asked for, and nextRequest stays
    // null: the service is not started before the permission is granted.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(null, nextRequest());
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

    // Once the permission is granted, the service request carries TYPE_RINGTONE and row 1's item,
    // tone_c.wav.
    Intent set = nextRequest();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", 0));
    AudioItem item = set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
    assertEquals("tone_c.wav", item.uri);

    choose(3, R.string.audio_context_menu_alarm_sound);
    // The screen itself refuses the stream with a toast, and no service request follows.
    assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    assertEquals(null, nextRequest());
  }
}
