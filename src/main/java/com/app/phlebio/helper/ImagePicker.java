/*
 * onCreate makes a new file under files/photos and exposes it through the FileProvider. It asks
 * the camera app to write there. onActivityResult decodes the file and passes the bitmap and path
 * to the static picker. The Activity finishes after a result, or at once when no camera app
 * exists.
 */
package com.app.phlebio.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes a photo through the camera app into a file of the app's, then hands its bitmap and path
 * to the Picker in the static field picker, and finishes.
 */
public class ImagePicker extends Activity {

    private static final int REQUEST_CAPTURE = 2002;
    /**
     * picker is static and must be assigned before this Activity starts. If it is null, the photo
     * is taken but not delivered.
     */
    public static Picker picker;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getFilesDir(), "photos");
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The authority must match a FileProvider declared for the app, with a path that covers
        // files/photos.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The write grant lets the camera app write into this private file through the content
        // URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // photo.length() > 0 confirms the camera app really wrote the image, not just returned OK.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && photo.length() > 0 && picker != null) {
            // decodeFile returns null when the file cannot be decoded, and the picker then
            // receives a null bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
            picker.onImagePicked(bitmap, photo.getPath());
        }
        finish();
    }

    public interface Picker {
        void onImagePicked(Bitmap bitmap, String imagePath);
    }
}
