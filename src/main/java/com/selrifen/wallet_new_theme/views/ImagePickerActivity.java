/*
 * Callers first empty the picker folder with prepare. They ask for camera or gallery through
 * showImagePickerOptions, then start this activity with the chosen option and the crop and size
 * extras. onCreate reads the extras and launches the camera or the gallery at once.
 * onActivityResult turns the returned image into a new JPEG through cropAndScale and finishes with
 * it, or finishes cancelled. Every file, whether a camera shot or a result, lives in the
 * image_picker folder of the external cache.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.selrifen.wallet_new_theme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the camera (image_picker_option 0) or picks one from the gallery (any other
 * option), crops it to the requested aspect ratio, scales it down to the requested maximum size
 * and returns the Uri of the result under "path".
 */
public class ImagePickerActivity extends AppCompatActivity {
    /**
     * These serve both as request codes and as values of the image_picker_option extra.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 0;
    public static final int REQUEST_GALLERY_IMAGE = 1;

    private boolean lockAspectRatio, setBitmapMaxWidthHeight;
    private int aspectRatioX, aspectRatioY, bitmapMaxWidth, bitmapMaxHeight;
    /**
     * Where the camera was told to write; kept because a camera result may carry no data when
     * EXTRA_OUTPUT is given.
     */
    private Uri cameraImageUri;

    public interface ImagePickerCallback {
        void onTakeCameraSelected();

        void onChooseGallerySelected();
    }

    /**
     * Asks whether to take a photo or to choose one from the gallery.
     */
    public static void showImagePickerOptions(Context context, final ImagePickerCallback callback) {
        String[] options = {context.getString(R.string.profile_take_photo), context.getString(R.string.profile_take_from_gallery)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.image_picker_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 is the take-photo entry of options; any other position means
                        // the gallery.
                        if (which == 0) {
                            callback.onTakeCameraSelected();
                        } else {
                            callback.onChooseGallerySelected();
                        }
                    }
                })
                .show();
    }

    /**
     * Deletes the images earlier picks left behind, so each screen starts with an empty folder.
     */
    public static void prepare(Context context) {
        File[] files = pickerDir(context).listFiles();
        // listFiles returns null if the folder cannot be listed, and nothing is deleted then.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File pickerDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), "image_picker");
        // mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Intent intent = getIntent();
        lockAspectRatio = intent.getBooleanExtra("lock_aspect_ratio", false);
        aspectRatioX = intent.getIntExtra("aspect_ratio_x", 1);
        aspectRatioY = intent.getIntExtra("aspect_ratio_Y", 1);
        setBitmapMaxWidthHeight = intent.getBooleanExtra("set_bitmap_max_width_height", false);
        bitmapMaxWidth = intent.getIntExtra("max_width", 1000);
        // Defaults are no cropping, a 1:1 ratio, no resizing, and a 1000 by 1000 limit when
        // resizing is on.
        bitmapMaxHeight = intent.getIntExtra("max_height", 1000);

        // With no option extra, the gallery opens.
        if (intent.getIntExtra("image_picker_option", REQUEST_GALLERY_IMAGE) == REQUEST_IMAGE_CAPTURE) {
            takeCameraImage();
        } else {
            chooseImageFromGallery();
        }
    }

    private void takeCameraImage() {
        // The timestamp gives each shot a new file name.
        File file = new File(pickerDir(this), "camera_" + System.currentTimeMillis() + ".jpg");
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        cameraImageUri = FileProvider.getUriForFile(this, "com.selrifen.wallet_new_theme.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Lets the camera app write to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void chooseImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including the user backing out, ends the picker cancelled.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // For the camera, the image is the file created before launch; for the gallery, it is the
        // Uri returned by the pick.
        Uri source = requestCode == REQUEST_IMAGE_CAPTURE ? cameraImageUri : data.getData();
        try {
            Intent result = new Intent();
            result.putExtra("path", cropAndScale(source));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Keeps the largest centred part with the requested aspect ratio, then shrinks it to fit the
     * maximum width and height, and saves it as a JPEG next to the other picked images.
     */
    private Uri cropAndScale(Uri source) throws IOException {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), source);
        if (lockAspectRatio) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth = width;
            // Starts from the full width, with integer maths: 1000 wide at 3:4 gives 1000*4/3 =
            // 1333. If that exceeds the height, the crop fits the height instead: 4000 by 3000 at
            // 1:1 gives 4000, which is too tall, so a 3000 by 3000 square is taken from x = 500, y
            // = 0.
            int cropHeight = width * aspectRatioY / aspectRatioX;
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = height * aspectRatioX / aspectRatioY;
            }
            bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        }
        // Only shrinks: an image already inside both limits is left alone, and nothing is
        // enlarged.
        if (setBitmapMaxWidthHeight && (bitmap.getWidth() > bitmapMaxWidth || bitmap.getHeight() > bitmapMaxHeight)) {
            // The smaller factor keeps both sides within bounds and the shape unchanged: 2000 by
            // 1500 with a 1000 by 1000 limit gives min(0.5, 0.667) = 0.5 and a 1000 by 750 result.
            float scale = Math.min((float) bitmapMaxWidth / bitmap.getWidth(), (float) bitmapMaxHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        File file = new File(pickerDir(this), "picked_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90; the finally block closes the stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        // A plain file Uri, not a FileProvider one.
        return Uri.fromFile(file);
    }
}
