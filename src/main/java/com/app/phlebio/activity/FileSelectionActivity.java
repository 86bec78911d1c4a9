/*
 * Starts the system picker as soon as it is created, then turns the chosen document into a File. A
 * file: URI is used directly. Any other URI is streamed into the cache directory under its display
 * name. The File is passed in a one-element list to the static filePicker, and the Activity
 * finishes whether or not a file was chosen.
 */
package com.app.phlebio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick a file of any type (the callers' "filter" is "file") from the device's
 * storage and hands it, as a file with a readable path, to the FilePicker set beforehand.
 */
public class FileSelectionActivity extends Activity {

    private static final int REQUEST_PICK = 2001;
    /**
     * This field is static, so it is shared by every instance and the last listener set wins. It
     * must be set before this Activity starts.
     */
    private static FilePicker filePicker;

    public static void setOnFilePickListener(FilePicker listener) {
        filePicker = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choice to documents that openInputStream can read.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Select a file"), REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, or when the picker returns no URI, nothing is delivered and the listener is
        // not called.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                ArrayList<File> files = new ArrayList<>();
                files.add(toFile(data.getData()));
                if (filePicker != null) {
                    filePicker.onFilesSelected(files);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The Activity finishes on every path, so it never stays on screen.
        finish();
    }

    /** A file: URI is used as it is; any other content is copied into the app's cache. */
    private File toFile(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The last path segment is the fallback name when the provider gives no DISPLAY_NAME.
        // getColumnIndex returns -1 when that column is absent.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        // A later pick with the same display name overwrites the earlier copy.
        File file = new File(getCacheDir(), name);
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // For example, a 20000-byte file is copied in reads of 8192, 8192 and 3616 bytes. The
            // loop stops when read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    public interface FilePicker {
        void onFilesSelected(ArrayList<File> resultFileList);
    }
}
