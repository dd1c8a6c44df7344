/*
 * Handles one request at a time on IntentService's worker thread. It picks the public folder that
 * matches the sound type and copies the asset, or downloads the URL, into a file named after the
 * URI's last segment. It then inserts a MediaStore row flagged for that type and makes the new URI
 * the default. Whatever the outcome, it ends with exactly one local broadcast, ERROR unless every
 * step succeeded.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: the asset is copied (a remote
 * file downloaded) into the matching public folder, added to the MediaStore and made the default.
 * Replies with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    private static final String EXTRA_AUDIO_ITEM = "com.miritix.kennyg.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.miritix.kennyg.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.miritix.kennyg.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.miritix.kennyg.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.miritix.kennyg.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; there is then nothing to set and
        // nothing to report.
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default is actually set, so any exception or
        // a failed insert reports ERROR.
        String action = BROADCAST_ERROR;

        try {
            String directory;
            // Any type other than notification or alarm goes to the ringtones folder.
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file keeps the source's last path segment, so a URI ending in "/sounds/bell.mp3"
            // becomes bell.mp3. FileOutputStream overwrites an existing file of that name.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);

            // Assets are looked up under the folder extra, so folder "audio" with uri "bell.mp3"
            // opens asset "audio/bell.mp3". Anything else is read as a URL.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            try {
                // The nested finally blocks close the output first and then the input, even when
                // the copy fails halfway.
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An empty or null title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Only the flag that matches the requested type is set true, so the sound is listed
            // only under that category.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The insert can return null instead of throwing; the check below then leaves the
            // result as ERROR.
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // IOException covers folder, asset, network and copy failures; RuntimeException covers
            // bad extras or URIs and MediaStore or settings refusals.
            Log.w(TAG, "Unable to set the sound", e);
        }

        Intent result = new Intent(action);
        // With local broadcasts, a receiver's IntentFilter must include CATEGORY_DEFAULT for this
        // intent to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
