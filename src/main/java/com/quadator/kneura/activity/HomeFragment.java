/*
 * Home screen for a paired device: it shows the stored device name and IP, starts or stops
 * casting, sends files, and unpairs. It registers itself with the host activity's
 * connection-status model, so status changes refresh the cast icon. Enable and ping replies arrive
 * through the callback methods: a "Success" enable reply starts the cast and a 5-second ping
 * timer, and a "CAST_OFF" ping reply stops that timer. Both dismissal and unpairing stop the ping
 * timer and unregister the callback before the fragment is removed.
 */
package com.quadator.kneura.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.kneura.AirFlyMainActivity;
import com.quadator.kneura.BuildConfig;
import com.quadator.kneura.FilePickerHelper;
import com.quadator.kneura.IBottomDialogCallback;
import com.quadator.kneura.IConnectionStatusCallback;
import com.quadator.kneura.R;
import com.quadator.kneura.SharePrefHelper;
import com.quadator.kneura.fragment.AddPhotoBottomDialogFragment;
import com.quadator.kneura.networkhelper.FileTransferHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends Fragment implements IConnectionStatusCallback {

    /**
     * Request codes passed to ActivityCompat.requestPermissions with the activity, so the
     * permission results go to the host activity rather than to this fragment.
     */
    private final int REQUEST_PERMISSION_CAMERA = 1011;
    private final int REQUEST_PERMISSION_FILE = 1012;
    private TextView mNameTxt;
    private TextView mIPTxt;

    private Button mUnpairBtn;
    private ImageView mCast;
    private ImageView mSendBtn;
    private ImageView mNext;

    private AddPhotoBottomDialogFragment mAddPhotoBottomDialogFragment;
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Public static fields are shared by every instance; mPhotoFile is set just before the camera
     * activity is launched, and the picker is replaced on each onViewCreated.
     */
    public static File mPhotoFile = null;
    public static FilePickerHelper mFilePickerHelper = null;

    private AirFlyMainActivity mAirFlyMainActivity;
    private Timer mPingServerTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.home_main_layout, null);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AirFlyMainActivity, otherwise this cast throws ClassCastException.
        mAirFlyMainActivity = (AirFlyMainActivity) getActivity();
        // Registered before the paired-info check so dismissSelf can always remove this callback
        // again.
        mAirFlyMainActivity.mConnectStatusModel.setConnectionStatusCallback(this);

        mNameTxt = view.findViewById(R.id.paired_class_name);
        mIPTxt = view.findViewById(R.id.paired_class_ip);

        mCast = view.findViewById(R.id.casting);
        mSendBtn = view.findViewById(R.id.send);
        mNext = view.findViewById(R.id.next);
        mUnpairBtn = view.findViewById(R.id.unpair_btn);

        String pairedClassName = SharePrefHelper.getInstance(mAirFlyMainActivity).getPairedDeviceName();
        String pairedClassIP = SharePrefHelper.getInstance(mAirFlyMainActivity).getPairedDeviceIP();

        //-- nothing paired: close this screen --//
        if (pairedClassName == null || pairedClassIP == null) {
            dismissSelf();
            return;
        }

        //-- class name format: parts separated by '|' --//
        String[] classSplit = pairedClassName.split("\\|");

        // The stored name must contain at least one '|', or index 1 does not exist; for "A|Room 5"
        // the screen shows "Room 5".
        mNameTxt.setText(classSplit[1]);
        mIPTxt.setText(pairedClassIP);

        mCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not connected, only an enable request is sent, and the cast starts later in
                // onResponseEnableAPI. When connected, the receiver is disabled, pinging stops and
                // the activity toggles casting.
                boolean connected = mAirFlyMainActivity.isConnected();
                if (connected == false) {
                    enableReceiverCastUI();
                } else {
                    disableReceiverCastUI();
                    stopPingReceiverServer();
                    mAirFlyMainActivity.handleCastBtnClick();
                }
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFileShareClick();
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //-- remove home fragment --//
                dismissSelf();
            }
        });

        mUnpairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //-- remove shared preference --//
                //-- remove home screen --//
                unpairDevice();
            }
        });

        // Sets the initial icon from the current connection id; later changes arrive via
        // onConnectionStatusChange.
        setCastBGIcon();

        mFilePickerHelper = new FilePickerHelper(mAirFlyMainActivity);
    }

    /**
     * Clicks are disabled and pinging stops at once, but removal waits one second; the catch covers
     * the fragment having already lost its activity by then.
     */
    private void dismissSelf() {
        mNameTxt.setClickable(false);
        mCast.setClickable(false);
        mSendBtn.setClickable(false);
        mAirFlyMainActivity.mConnectStatusModel.removeConnectionStatusCallback();
        stopPingReceiverServer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    removeHomeFragment();
                } catch (NullPointerException e) {

                }
            }
        }, 1000);
    }

    /**
     * getConnectionId is used as a drawable resource id; the catch covers getActivity() returning
     * null once the fragment is detached.
     */
    private void setCastBGIcon() {
        try {
            mCast.setImageDrawable(getActivity().getDrawable(mAirFlyMainActivity.mConnectStatusModel.getConnectionId()));
        } catch (NullPointerException exception) {

        }
    }

    private void removeHomeFragment() {
        // getActivity() is null after detach, which makes this throw the NullPointerException
        // caught in dismissSelf.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    private void onFileShareClick() {
        showBottomDialog();
    }

    private void showBottomDialog() {
        // Each option either acts at once or only requests the permission without retrying, and in
        // both cases the dialog is dismissed afterwards.
        mAddPhotoBottomDialogFragment = AddPhotoBottomDialogFragment.newInstance(new IBottomDialogCallback() {
            @Override
            public void onCameraClick() {
                if (isCameraPermissionGranted()) {
                    dispatchTakePictureIntent();
                } else {
                    requestCameraPermission();
                }
                onCancelClick();

            }

            @Override
            public void onGalleryClick() {
                if (isFilePermissionGranted()) {
                    onGallerySelect();
                } else {
                    requestFilePermission();
                }
                onCancelClick();

            }

            @Override
            public void onDocumentClick() {
                if (isFilePermissionGranted()) {
                    uploadDocument();
                } else {
                    requestFilePermission();
                }
                onCancelClick();
            }

            @Override
            public void onCancelClick() {
                mAddPhotoBottomDialogFragment.dismiss();
            }
        });

        mAddPhotoBottomDialogFragment.show(getActivity().getSupportFragmentManager(),
                "add_photo_dialog_fragment");
    }

    private boolean isCameraPermissionGranted() {
        return (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    protected void requestCameraPermission() {

        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
                REQUEST_PERMISSION_CAMERA);
    }

    protected void requestFilePermission() {

        // The same write-storage permission gates both the gallery and the document picker.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_FILE);
    }

    private boolean isFilePermissionGranted() {
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void onGallerySelect() {
        if (null != mFilePickerHelper) {
            mFilePickerHelper.showFileImportDialog();
        }
    }

    private void uploadDocument() {
        if (null != mFilePickerHelper) {
            mFilePickerHelper.showDocFileImportDialog();
        }
    }

    /**
     * The camera is launched only when an app can handle the intent and the target file was
     * created. It is started from the activity, so the REQUEST_IMAGE_CAPTURE result goes to the
     * activity's onActivityResult.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority APPLICATION_ID + ".provider" has to match a FileProvider declared
                // in the manifest, or getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        BuildConfig.APPLICATION_ID + ".provider",
                        photoFile);
                mPhotoFile = photoFile;
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    //-- casting methods --//
    private void enableReceiverCastUI() {
        // The three flags differ between enable and disable; only the enable's answer arrives
        // through onResponseEnableAPI on this fragment, as a "Success" there starts a cast.
        FileTransferHelper.getInstance().enableWifiTouchBack(this, getActivity(), true, false, false);
    }

    private void disableReceiverCastUI() {
        // A null callback means the reply to the disable request is not delivered to this
        // fragment.
        FileTransferHelper.getInstance().enableWifiTouchBack(null, getActivity(), false, true, false);
    }

    //-- start ping to receiver device --//
    private void startPingReceiverServer() {
        // Any earlier timer is cancelled first, so repeated enables never leave two ping loops
        // running.
        if (mPingServerTimer != null) {
            mPingServerTimer.cancel();
            mPingServerTimer = null;
        }

        mPingServerTimer = new Timer();
        // The first ping fires immediately and then every 5000 ms on the Timer's own thread, where
        // getActivity() may already be null.
        mPingServerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                FileTransferHelper.getInstance().pingServer(HomeFragment.this, getActivity());
            }
        }, 0, 5000);

    }

    private void stopPingReceiverServer() {
        if (mPingServerTimer != null) {
            mPingServerTimer.cancel();
            mPingServerTimer = null;
        }
    }

    //-- connection status interface --//
    @Override
    public void onConnectionStatusChange() {
        Log.e("sns", "onConnectionStatusChange");
        // Refreshes the icon so it follows the model's current connection id.
        setCastBGIcon();
    }

    @Override
    public void onResponseEnableAPI(final String response) {
        Log.e("sns", "onResponseEnableAPI" + response);

        // Any answer other than "Success" is shown as a toast on the UI thread, and no answer as
        // "Connect fail.", since this callback may arrive off the main thread.
        if (response != null && response.equalsIgnoreCase("Success")) {
            //-- enable casting status
            mAirFlyMainActivity.startCast();
            startPingReceiverServer();
        } else {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), response != null ? response : "Connect fail.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponsePingAPI(String response) {
        Log.e("sns", "onResponsePingAPI" + response);

        // Compared case-insensitively; only pinging stops here, and the cast state and icon are
        // left unchanged.
        if (response != null && response.equalsIgnoreCase("CAST_OFF")) {
            Log.e("sns", "CAST OFF");

            //-- stop pinging to reciever --//
            stopPingReceiverServer();
        }
    }

    /**
     * Unlike dismissSelf, this removes the fragment immediately. The stored pairing is cleared
     * first and the callback is removed before casting is toggled, so the resulting status change
     * no longer reaches this fragment.
     */
    private void unpairDevice() {
        //-- remove companion data --//
        SharePrefHelper.getInstance(mAirFlyMainActivity).removePairedDeviceInfo();

        //-- stop pinging to reciever --//
        stopPingReceiverServer();
        mAirFlyMainActivity.mConnectStatusModel.removeConnectionStatusCallback();

        //-- disable casting --//
        mAirFlyMainActivity.handleCastBtnClick();

        //-- remove home fragment --//
        removeHomeFragment();
    }
}
