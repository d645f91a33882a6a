/*
 * Full-screen QR scanner that returns what it decodes to the calling activity. ScannerPreview
 * delivers each decoded text to onQrDecoded, which splits it into a class URL and an optional
 * SSID, puts them in the result intent and finishes. The camera is acquired in onResume and
 * released in onPause, and granting the camera permission recreates the activity so onResume can
 * acquire it. The back action and exitScanner each finish with a fixed CLASS_URL value instead of
 * a scanned one.
 */
package com.quadator.kneura.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quadator.kneura.R;
import com.quadator.kneura.scanner.ScannerPreview;

public class QrJoinClassActivity extends Activity implements ScannerPreview.OnQrDecodedListener {
    private ScannerPreview mCameraPreview;
    private ImageView mBackIcon;
    public static final int PERMISSIONS_REQUEST = 100;
    /**
     * Splits a decoded text into URL and SSID: "abc:SSID:Net" gives "abc" and "Net".
     */
    private String SSID_SEPARATOR = ":SSID:";

    /**
     * Last text passed on; an empty string means none, and onQrNotFound resets it to empty.
     */
    private String mLastKnownContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_join_class);

        mBackIcon = findViewById(R.id.back_icon);

        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mCameraPreview = findViewById(R.id.surface);
        mCameraPreview.setOnQrDecodedListener(this);

        // From Android M on, the camera permission is requested at runtime; below M it was granted
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
    }

    public void handleJoinClassClicked(View view) {
    }

    @Override
    public void onQrDecoded(String s) {
        Log.e("sns", "decoded str received: " + s);

        Log.e("sns", "onQrDecoded : s = " + s);
        //-- check for the validation: a repeat of the last decoded text is skipped --//
        if (mLastKnownContent.equals(s)) {
        } else {
            // With no separator the whole text is the URL; with more than one the array has more
            // than two parts, so the SSID stays null.
            String[] classData = s.split(SSID_SEPARATOR);
            String classUrlString = classData[0];
            String ssidValue = (classData.length == 2) ? classData[1] : null;

            Log.d("sns", "url = " + classUrlString);
            Log.d("sns", "ssid = " + ssidValue);

            // Stored before finishing so a decode arriving during finish is not treated as a fresh
            // decode.
            mLastKnownContent = s;

            Intent intent = new Intent();
            intent.putExtra("CLASS_URL", classUrlString);
            intent.putExtra("SSID", ssidValue);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onQrNotFound() {
        Log.e("sns", "decoded str not found");
        // Clearing here lets the same code be accepted again once it has left and re-entered the
        // view.
        mLastKnownContent = "";
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Without permission the camera is not acquired; after a grant, recreate() runs onResume
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        // When the camera cannot be acquired, an alert is shown, and dismissing it only closes the
        // dialog while the activity stays open.
        if (!mCameraPreview.acquireCamera(getWindowManager().getDefaultDisplay().getRotation())) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dlg_alert_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dlg_alert_ok_btn_caption), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    protected void onPause() {
        // Released on every pause so the camera is freed, and reacquired in onResume.
        mCameraPreview.releaseCamera();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back sets a fixed CLASS_URL value alongside RESULT_CANCELED instead of a scanned URL.
        intent.putExtra("CLASS_URL", "COMPANINON_EXIT_APP");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, an empty result array or another request code finishes without setResult, so
        // the caller receives RESULT_CANCELED with no data.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Relaunch activity
            recreate();
        } else {
            // Close the scanner
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Takes a View, as layout onClick handlers require, and reports RESULT_OK with CLASS_URL set
     * to "INVALID".
     */
    public void exitScanner(View view) {

        Intent intent = new Intent();
        intent.putExtra("CLASS_URL", "INVALID");
        setResult(RESULT_OK, intent);
        finish();
    }
}
