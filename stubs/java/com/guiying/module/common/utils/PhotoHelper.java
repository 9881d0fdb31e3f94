// Stand-in for the guiying common module's PhotoHelper: take, pick and crop a photo via intents.
package com.guiying.module.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the camera, gallery and crop screens and hands their files to a Callback.
 */
public final class PhotoHelper {
    private static final int REQUEST_TAKE_PHOTO = 0x1201;
    private static final int REQUEST_PICK_PHOTO = 0x1202;
    private static final int REQUEST_CROP_PHOTO = 0x1203;
    private static final PhotoHelper INSTANCE = new PhotoHelper();
    private File takenFile;
    private File croppedFile;

    /** Receives the file path of each finished step. */
    public interface Callback {
        void onPhotoTaken(String path);

        void onPhotoPicked(String path);

        void onPhotoCropped(String path);
    }

    private PhotoHelper() {
    }

    public static PhotoHelper getInstance() {
        return INSTANCE;
    }

    private static File newFile(Activity activity, String prefix) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /** A content:// URI of the app's FileProvider for one of its files, to hand to another app. */
    public static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public void takePhoto(Activity activity) {
        takenFile = newFile(activity, "photo_");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(activity, takenFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void cropPhoto(Activity activity, String path) {
        croppedFile = newFile(activity, "crop_");
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri output = uriFor(activity, croppedFile);
        intent.setDataAndType(uriFor(activity, new File(path)), "image/*");
        // The grants cover the data and the clip, so the crop screen reads the photo and writes the output.
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /** Dispatches a result of this helper's requests; other request codes and cancels are ignored. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, Callback callback) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_TAKE_PHOTO && takenFile != null) {
            callback.onPhotoTaken(takenFile.getAbsolutePath());
        } else if (requestCode == REQUEST_PICK_PHOTO && data != null && data.getData() != null) {
            // The picked content is copied into app storage so that it has a file path.
            File file = newFile(activity, "pick_");
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                ToastUtils.showShort("图片读取失败");
                return;
            }
            callback.onPhotoPicked(file.getAbsolutePath());
        } else if (requestCode == REQUEST_CROP_PHOTO && croppedFile != null) {
            callback.onPhotoCropped(croppedFile.getAbsolutePath());
        }
    }
}
