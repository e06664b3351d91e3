package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset under
 * the playlist's folder, a remote file from its web address, or a local file) into the shared
 * storage folder for that kind of sound, registers the copy with the media store as that kind of
 * sound and sets it as the default with RingtoneManager. Ends with the local broadcast
 * RINGTONE_SET, or ERROR (with ERROR_MESSAGE) when a step fails. The screens have already checked
 * the permissions and refused live streams.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Callers pass one of the three RingtoneManager types. Any other type throws in
        // getSoundTypeName, before the try, so no ERROR broadcast is sent for it.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(getSoundTypeName(type));
        // Checked first because every step below writes to or reads from shared external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        // The order is fixed: the media store needs the copied file and its size, and the default
        // is set to the uri the media store returns.
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            // Any failure of the three steps ends in one ERROR broadcast. A copy already written
            // stays in the shared folder.
            sendError(getString(R.string.unable_to_set_sound, typeName, String.valueOf(e.getMessage())));
        }
    }

    private static int getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return R.string.ringtone;
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The default case covers TYPE_ALARM. Other types never get here, since getSoundTypeName
     * throws for them first.
     */
    private static String getSharedDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    /**
     * Copies the track into the shared folder for the sound type, under the track's own file name
     * (asset "a.mp3" in folder "audio" is read from "audio/a.mp3" and written as ".../Ringtones/a.mp3").
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getSharedDirectory(type));
        // isDirectory comes first because mkdirs returns false for a folder that already exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, new File(item.uri).getName());
        InputStream in;
        // A uri with no scheme is a plain file path. A uri with any other scheme goes through the
        // content resolver.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else if (Uri.parse(item.uri).getScheme() == null) {
            in = new FileInputStream(item.uri);
        } else {
            in = getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        // The nested finally blocks close both streams even when the copy fails part-way, the
        // output first.
        try {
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
        return file;
    }

    /** Registers the file as a sound of the given type; an older entry for the same path is replaced. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Deleting by path first means setting the same track again leaves one entry for that
        // file.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row. This is treated as a failure, so
        // no default is set to a null uri.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    private void sendError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
