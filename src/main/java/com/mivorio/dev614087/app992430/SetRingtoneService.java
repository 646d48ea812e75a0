/*
 * An IntentService handles each request on its worker thread, one at a time. onHandleIntent reads
 * the item and the sound type, save copies the track and returns its media store entry, and that
 * entry becomes the system default for the type. getDirectory picks the public folder for the
 * type, which is used both as the newer relative path and to build the older absolute path, and
 * getTypeLabel names the type in the toast. Each request ends with exactly one broadcast and one
 * toast, whether or not the sound was set.
 */
package com.mivorio.dev614087.app992430;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * matching public folder (Ringtones, Notifications or Alarms), registers the copy with the media
 * store, sets it as the default sound of that type and answers with a local broadcast,
 * RINGTONE_SET or ERROR. The screens send no live streams, and only once the user has allowed
 * changing system settings and writing to storage.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra and action names carry the full class name as a prefix so they cannot clash with other
     * components' keys; callers must use these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app992430.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing item skips the work and ends in the ERROR broadcast; a
        // missing type falls back to TYPE_RINGTONE.
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                : RingtoneManager.TYPE_RINGTONE;
        boolean set = false;
        if (item != null) {
            // Any IOException from the copy, or RuntimeException from the media store or settings
            // call, leaves set false, so the failure becomes the ERROR broadcast instead of ending
            // the worker.
            try {
                Uri uri = save(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
        // The screens do nothing with either answer, so the user hears it from here.
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, getTypeLabel(type));
        // The message is posted to the main looper so the toast is made and shown on the UI
        // thread, not on the service's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registers a copy of the track with the media store, in the public folder for the type and
     * under the track's file name, flagged as a sound of that type only, and writes the copy. The
     * track is an asset (under the playlist's folder when it has one) or a file on the web.
     *
     * @return the copy's media store entry
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none of them but still goes to the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 the store places the file itself from a display name and a relative
        // folder. Earlier versions need the absolute path in DATA, so the public folder must exist
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        ContentResolver resolver = getContentResolver();
        // The insert creates the entry before any bytes are written; the copy below fills the file
        // behind it.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        try {
            // An asset is opened from the package under the folder passed with the request;
            // anything else is downloaded from its URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(folder))
                    : new URL(item.uri).openStream();
            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    // Copies in 8 KB chunks until read returns -1; each inner finally closes its
                    // stream even when the copy fails.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // No empty sound is left behind.
            resolver.delete(uri, null, null);
            // Rethrown after the delete so onHandleIntent still reports the failure.
            throw e;
        }
        return uri;
    }

    /**
     * Unknown types fall to the default branch, so they share the Ringtones folder with
     * TYPE_RINGTONE.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Maps the type to the word used in the toast; unknown types read as a ringtone, matching
     * getDirectory.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
