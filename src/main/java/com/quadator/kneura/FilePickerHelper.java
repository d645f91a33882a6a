/*
 * Opens a single-selection picker for photos and videos, or one for documents, then uploads each
 * file path the picker returns through FileTransferHelper. showFileImportDialog and
 * showDocFileImportDialog start the pickers. onPhotoPicked and onDocumentPicked read the result
 * Intent's "SELECTED_PHOTOS" and "SELECTED_DOCS" extras. Files over 20 MB are refused with a
 * toast. Images go through sendImageToServer; videos and documents are read into a byte array and
 * sent with a fresh random UUID and a type string built from the file extension. Every upload
 * reports its outcome as a toast through a FileUploadListener.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.quadator.kneura.networkhelper.FileTransferHelper;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class FilePickerHelper {
    private Activity activity;
    private Context context;
    /**
     * Selection list passed to the picker as already-chosen files. Both dialogs clear it first, so
     * a picker never opens with an earlier choice marked.
     */
    private ArrayList<String> mFilePickerPaths;

    private String downloadPortNumber;
    private int historyX, historyY;

    /**
     * The activity is kept both for launching the picker and as the Context used by toasts and
     * uploads.
     */
    public FilePickerHelper(Activity activity){
        this.activity = activity;
        this.context = activity;
        mFilePickerPaths = new ArrayList<>();
    }

    /**
     * A null Intent does nothing. Each path is routed by the MIME type looked up from its
     * lowercased extension: image types go to sendImageToServer, video types are uploaded here,
     * and anything else, including an unknown extension, gets an error toast.
     */
    public void onPhotoPicked(Intent data) {
        if (data != null) {
            ArrayList<String> docPaths = new ArrayList<>();
            docPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
            Log.d("File Picker nDocs:%s", "" + docPaths.size());
            for (String filePath : docPaths) {
                Log.d("FilePicker path:%s", filePath);
                // Takes the text after the last dot, e.g. "/sdcard/DCIM/clip.MP4" gives "MP4",
                // which lowercases to "mp4" and maps to "video/mp4". A path with no dot yields the
                // whole path, since lastIndexOf returns -1 and the substring starts at 0.
                String fileExtension = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                Log.d("sns", "fileExtension = " + fileExtension + " mimeType = " + mimeType);

                final File file = new File(filePath);
                // The limit is 20 * 1024 * 1024 = 20,971,520 bytes. Because of it, the later (int)
                // casts of the file length cannot overflow.
                if (file.length() > 20 * 1024 * 1024) {
                    Toast.makeText(context, "File size bigger then 20 mb not supported", Toast.LENGTH_LONG).show();
                    continue;
                }

                // The decoded bitmap only decides whether to upload: if decoding throws
                // IOException, the file is not sent.
                if (mimeType != null && mimeType.startsWith("image")) {
                    // When the picker came from showFileImportDialog, its max count of one makes
                    // this first path the same as filePath.
                    Uri bMapUri = Uri.parse("file://" + docPaths.get(0));
                    Bitmap bitmap;
                    if (bMapUri != null) {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), bMapUri);
                            int photoW = bitmap.getWidth();
                            int photoH = bitmap.getHeight();
                            sendImageToServer(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    // The file name after the last slash is sent as the source name, e.g.
                    // "clip.MP4" for "/sdcard/DCIM/clip.MP4".
                    String srcFilename = filePath.substring(filePath.lastIndexOf("/") + 1);
                    // The buffer is sized to the whole file, which the 20 MB check keeps within
                    // int range.
                    final byte[] filebytearray = new byte[(int) file.length()];
                    String uuid = UUID.randomUUID().toString();
                    // A file that can't be read is skipped; the upload itself sends the file from
                    // its path.
                    try (FileInputStream fis = new FileInputStream(file)) {
                        fis.read(filebytearray);
                    } catch (IOException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // Sent as "video/" plus the lowercased extension, not the looked-up MIME type.
                    // The path, the bytes and a new UUID all go with it.
                    FileTransferHelper.getInstance().uploadData(file.getAbsolutePath(), filebytearray, uuid, srcFilename,
                            "video/" + fileExtension.toLowerCase(),
                            new FileUploadListener() {
                                @Override
                                public void onFinishUpload(String result) {
                                    Log.e("sns", "Image onFinishUpload");
                                    Toast.makeText(context, "File Sent", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onUploadFailed(String result) {
                                    Log.e("sns", "Image onUploadFailed");
                                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                }
                            },
                            context);
                } else
                    Toast.makeText(context, "Error mimetype Extension:" + fileExtension + ",MimeType:" + mimeType, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Upload outcome callbacks; the methods here show the result string of a failed upload
     * directly as a toast.
     */
    public interface FileUploadListener{
        void onFinishUpload(String result);
        void onUploadFailed(String result);
    }


    /**
     * Builds the same upload arguments as the video path, but takes the name and extension from
     * getPath. It is public and does no size check of its own; the check is done in onPhotoPicked.
     */
    public void sendImageToServer(final File imageFile) {
        // The byte buffer is left empty; the upload is given the file path as well
        final byte[] filebytearray = new byte[(int) imageFile.length()];
        String uuid = UUID.randomUUID().toString();



        Log.e("sns", "getPath: " + imageFile.getPath() + "hetAbsPath: " + imageFile.getAbsolutePath());

        final String photoFilePath = imageFile.getPath();
        // E.g. "/sdcard/Pictures/a.JPG" gives "JPG", so the type sent is "image/jpg".
        final String fileExtension = photoFilePath.substring(photoFilePath.lastIndexOf('.') + 1, photoFilePath.length());

        final String srcFilename = photoFilePath.substring(photoFilePath.lastIndexOf("/") + 1);

        FileTransferHelper.getInstance().uploadData(imageFile.getAbsolutePath(), filebytearray, uuid, srcFilename,
                            "image/"+fileExtension.toLowerCase(), new FileUploadListener() {
                                @Override
                                public void onFinishUpload(String result) {
                                    Log.e("sns", "Image onFinishUpload");
                                    Toast.makeText(context, "File Sent", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onUploadFailed(String result) {
                                    Log.e("sns", "Image onUploadFailed");
                                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                }
                            },
                            context);
                }

    /**
     * Each picked document is read and uploaded on its own new thread, so several files are
     * handled in parallel rather than one after another.
     */
    public void onDocumentPicked(Intent data) {
        if (data != null) {

            ArrayList<String> docPaths = new ArrayList<>();
            docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));

            Log.d("File Picker nDocs:%s", "" + docPaths.size());
            for(String filePath : docPaths) {
                String fileExtension = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

                final File file = new File(filePath);

                // Same 20,971,520-byte limit as for photos; an oversized file is skipped before
                // any thread is started.
                if (file.length() > 20 * 1024 * 1024) {
                    Toast.makeText(context, "File size bigger then 20 mb not supported", Toast.LENGTH_LONG).show();
                    continue;
                }
                final String srcFilename = filePath.substring(filePath.lastIndexOf("/") + 1);

                new Thread() {
                    @Override
                    public void run() {
                        final byte[] filebytearray = new byte[(int) file.length()];
                        String uuid = UUID.randomUUID().toString();

                        // If the file cannot be opened or read, that thread ends without uploading
                        // and without a toast.
                        try (FileInputStream fis = new FileInputStream(file)) {
                            fis.read(filebytearray);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                        // The type string is "document/" plus the lowercased extension, e.g.
                        // "document/pdf"; the looked-up mimeType is not passed.
                        FileTransferHelper.getInstance().uploadData(file.getAbsolutePath(), filebytearray, uuid, srcFilename,
                                "document/"+fileExtension.toLowerCase(), new FileUploadListener() {
                                    @Override
                                    public void onFinishUpload(String result) {
                                        Toast.makeText(context, "File Sent", Toast.LENGTH_LONG).show();
                                        Log.e("sns", "file uploaded result:" + result);
                                    }

                                    @Override
                                    public void onUploadFailed(String result) {
                                        Log.e("sns", "Image onUploadFailed");
                                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                                    }
                                },
                                context);
                    }
                }.start();
            }
        }
    }

    /**
     * Photo and video picker, limited to one selection and without the camera option; its result
     * is meant for onPhotoPicked.
     */
    public void showFileImportDialog() {
        mFilePickerPaths.clear();
        FilePickerBuilder.getInstance().setMaxCount(1)
                .setSelectedFiles(mFilePickerPaths)
                .enableVideoPicker(true)
                .enableCameraSupport(false)
                .setActivityTheme(R.style.AppTheme)
                .pickPhoto(this.activity);
    }

    /**
     * Document picker, limited to one selection; its result is meant for onDocumentPicked.
     */
    public void showDocFileImportDialog() {
        mFilePickerPaths.clear();
        FilePickerBuilder.getInstance().setMaxCount(1)
                .setSelectedFiles(mFilePickerPaths)
                .enableDocSupport(true)
                .enableCameraSupport(false)
                .setActivityTheme(R.style.AppTheme)
                .pickFile(this.activity);
    }
}
