package com.quadator.kneura;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.quadator.kneura.activity.HomeFragment;
import com.quadator.kneura.networkhelper.FileTransferHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending photos, videos and documents from the home screen's send button. */
@RunWith(RobolectricTestRunner.class)
public class FileSendTest {
    private static final int MB = 1024 * 1024;
    private AppHarness harness;
    private AppHarness.Receiver receiver;
    private AirFlyMainActivity main;

    @Before
    public void pairedMainScreen() throws Exception {
        harness = new AppHarness();
        receiver = harness.receiver("--name", "Room 8", "--bind", "127.0.0.8");
        // A stored pairing reopens the home screen on resume.
        SharePrefHelper.getInstance(harness.app).setConnectedDeviceInfo(receiver.entry, "7F000008");
        main = harness.launch();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void cameraPhotoIsUploadedAsJpg() throws Exception {
        choose(R.id.btn_camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(sheet());
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA);

        choose(R.id.btn_camera);
        assertNull(sheet());
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        byte[] photo = jpeg();
        AppHarness.takePhoto(main, capture, photo);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertUploaded(HomeFragment.mPhotoFile.getName(), "image/jpg", photo);
    }

    @Test
    public void galleryPhotoAndVideoAreUploaded() throws Exception {
        byte[] photo = jpeg();
        byte[] video = new byte[300_000];
        new java.util.Random(6).nextBytes(video);
        Files.write(AppHarness.storage("DCIM/beach.JPG").toPath(), photo);
        Files.write(AppHarness.storage("Movies/clip.mp4").toPath(), video);

        choose(R.id.btn_gallery);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(R.id.btn_gallery);
        pick("DCIM/beach.JPG");
        assertUploaded("beach.JPG", "image/jpg", photo);

        choose(R.id.btn_gallery);
        pick("Movies/clip.mp4");
        assertUploaded("clip.mp4", "video/mp4", video);
    }

    @Test
    public void documentIsUploaded() throws Exception {
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] pdf = "%PDF-1.4\r\n\u0000\u00ff binary\r\n--tail".getBytes("ISO-8859-1");
        Files.write(AppHarness.storage("Documents/report.pdf").toPath(), pdf);

        choose(R.id.btn_document);
        pick("Documents/report.pdf");
        assertUploaded("report.pdf", "document/pdf", pdf);
    }

    @Test
    public void fileOverTwentyMegabytesIsRefused() throws Exception {
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sized(AppHarness.storage("Documents/huge.pdf"), 25L * MB);

        choose(R.id.btn_document);
        pick("Documents/huge.pdf");
        AppHarness.idle(1000);
        assertEquals("File size bigger then 20 mb not supported", ShadowToast.getTextOfLatestToast());
        assertNull(receiver.line("UPLOAD"));
    }

    @Test
    public void cancelClosesTheSheet() {
        main.findViewById(R.id.send).performClick();
        AppHarness.idle(100);
        assertNotNull(sheet());
        sheet().getDialog().findViewById(R.id.btn_cancel).performClick();
        AppHarness.idle(100);
        assertNull(sheet());
    }

    @Test
    public void sizeLimitBoundary() throws Exception {
        // A .txt is no photo or video: a file that passes the size check meets the mimetype error.
        File exact = sized(AppHarness.storage("exact.txt"), 20L * MB);
        File over = sized(AppHarness.storage("over.txt"), 20L * MB + 1);
        HomeFragment.mFilePickerHelper.onPhotoPicked(picked("SELECTED_PHOTOS", exact));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error mimetype"));
        HomeFragment.mFilePickerHelper.onPhotoPicked(picked("SELECTED_PHOTOS", over));
        assertEquals("File size bigger then 20 mb not supported", ShadowToast.getTextOfLatestToast());
        HomeFragment.mFilePickerHelper.onDocumentPicked(picked("SELECTED_DOCS", over));
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("File size bigger then 20 mb not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionAndMimetypeChoice() throws Exception {
        File noDot = AppHarness.storage("README");
        Files.write(noDot.toPath(), new byte[]{1});
        File sheetFile = AppHarness.storage("sheet.xlsx");
        Files.write(sheetFile.toPath(), new byte[]{2});
        File doc = AppHarness.storage("Notes.TXT");
        Files.write(doc.toPath(), new byte[]{3, 4});

        HomeFragment.mFilePickerHelper.onPhotoPicked(picked("SELECTED_PHOTOS", noDot));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(",MimeType:null"));
        HomeFragment.mFilePickerHelper.onPhotoPicked(picked("SELECTED_PHOTOS", sheetFile));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error mimetype Extension:xlsx,MimeType:application/"));
        HomeFragment.mFilePickerHelper.onDocumentPicked(picked("SELECTED_DOCS", doc));
        assertUploaded("Notes.TXT", "document/txt", new byte[]{3, 4});
    }

    @Test
    public void uploadDataRefusesMissingDataPathOrId() {
        List<String> answers = new ArrayList<>();
        FilePickerHelper.FileUploadListener listener = new FilePickerHelper.FileUploadListener() {
            public void onFinishUpload(String result) { answers.add(result); }
            public void onUploadFailed(String result) { answers.add(result); }
        };
        File file = AppHarness.storage("x.pdf");
        FileTransferHelper helper = FileTransferHelper.getInstance();
        helper.uploadData(file.getPath(), null, "id", "x.pdf", "document/pdf", listener, main);
        helper.uploadData("", new byte[1], "id", "x.pdf", "document/pdf", listener, main);
        helper.uploadData(file.getPath(), new byte[1], "", "x.pdf", "document/pdf", listener, main);
        AppHarness.idle(1500);
        assertTrue(answers.isEmpty());
        assertNull(receiver.line("UPLOAD"));
    }

    // ---- the user's steps and the system's part ----

    private DialogFragment sheet() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_photo_dialog_fragment");
    }

    /** Send button, then the sheet's choice. */
    private void choose(int button) {
        main.findViewById(R.id.send).performClick();
        AppHarness.idle(100);
        Dialog dialog = sheet().getDialog();
        dialog.findViewById(button).performClick();
        AppHarness.idle(100);
    }

    /** Opens the picker the app started, taps the file and hands the picker's result back. */
    private void pick(String label) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(droidninja.filepicker.FilePickerActivity.class, request).setup().get();
        ListView list = findList(picker.getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).endsWith("/" + label)) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(label + " not listed", picker.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void assertUploaded(String name, String type, byte[] content) throws Exception {
        assertTrue("no upload: " + receiver.lines, receiver.waitLine("UPLOAD " + name + " ", 10000));
        assertEquals("UPLOAD " + name + " " + content.length + " " + type, receiver.line("UPLOAD " + name + " "));
        assertArrayEquals(content, Files.readAllBytes(new File(receiver.dir, name).toPath()));
        assertTrue(AppHarness.waitFor(() -> "File Sent".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static File sized(File file, long length) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    private static Intent picked(String key, File file) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getPath());
        return new Intent().putStringArrayListExtra(key, paths);
    }

    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xff0000);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
