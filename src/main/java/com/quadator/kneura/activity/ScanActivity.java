/*
 * Runs the screen for finding boards on the network and picking one. BroadcastListener reports
 * each board through onBoardFound, which stores it in an IP-to-name map and passes that map to
 * DeviceListAdapter on the UI thread. The adapter reports row taps back through onDeviceSelected,
 * which records the chosen IP and value. Each onResume reads the stored pairing from
 * SharePrefHelper to set isPaired and the button states, then starts listening; onStop and
 * onDestroy stop the listener. Activity results are forwarded to the static file picker helper on
 * HomeFragment.
 */
package com.quadator.kneura.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadator.kneura.AirFlyMainActivity;
import com.quadator.kneura.BroadcastListener;
import com.quadator.kneura.IDeviceSelectCallback;
import com.quadator.kneura.IScanCallback;
import com.quadator.kneura.R;
import com.quadator.kneura.SharePrefHelper;
import com.quadator.kneura.adapter.DeviceListAdapter;

import java.util.HashMap;

public class ScanActivity extends AppCompatActivity implements IDeviceSelectCallback, IScanCallback {

    private ProgressBar mProgressBar;
    private Button mPairBtn;
    /**
     * Only onResume assigns this, and only to true, when a stored IP exists; it is passed to the
     * adapter with every dataset update.
     */
    private boolean isPaired = false;
    private RecyclerView mRecyclerView;
    private DeviceListAdapter mDeviceListAdapter;
    /**
     * Created on the first reported board and keyed by IP, so a board reported again replaces its
     * entry instead of adding a row. The adapter receives this same map object, not a copy.
     */
    private HashMap<String,String> mBoardList;
    private ImageView mRotateView;
    private ImageView mBackToHomeBtn;
    private TextView mInstructionTv;
    /**
     * Only startClassListener assigns it; onStop and onDestroy cancel it when present.
     */
    private CountDownTimer countDownTimer;
    private CardView mRefreshBtn;
    /**
     * Starts from the stored pairing in onResume and is overwritten whenever the adapter reports a
     * tap through onDeviceSelected.
     */
    private String mSelectedIP;
    private String mSelectedClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_view_layout);

        mInstructionTv = findViewById(R.id.scan_device_instruction);
        SpannableString ss = new SpannableString(getResources().getString(R.string.scan_device_instruction));

        // The tail of the instruction text opens the demo screen
        ClickableSpan clickableSpan = new ClickableSpan() {

            @SuppressLint("ApplySharedPref")
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(ScanActivity.this, DemoActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span starts at the fixed character index 75 of the string resource and runs to its
        // end, so the clickable part shifts if that string's wording changes length.
        ss.setSpan(clickableSpan, 75, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mBackToHomeBtn = findViewById(R.id.back_to_home);
        mBackToHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScanActivity.this, AirFlyMainActivity.class);
                startActivity(intent);
            }
        });

        mRotateView = findViewById(R.id.roter_view);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.roter_anim);
        // Keeps the view in the animation's end state instead of snapping back when the animation
        // ends.
        animation.setFillAfter(true);
        mRotateView.startAnimation(animation);

        mRefreshBtn = findViewById(R.id.refresh_list);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the shared listener again without clearing mBoardList, so boards already
                // found stay in the list.
                restartClassListener();
            }
        });

        mInstructionTv.setText(ss);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod; the
        // transparent highlight hides the tap highlight on the span.
        mInstructionTv.setMovementMethod(LinkMovementMethod.getInstance());
        mInstructionTv.setHighlightColor(Color.TRANSPARENT);

        mProgressBar = findViewById(R.id.progress);
        mPairBtn = findViewById(R.id.pair);

        // Opens the main screen whether or not a device is paired, although onResume relabels this
        // button when paired.
        mPairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScanActivity.this, AirFlyMainActivity.class);
                startActivity(intent);
            }
        });

        // Setting a listener makes the container clickable, so taps on it are consumed there even
        // though the handler does nothing.
        findViewById(R.id.lists).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Recycler list init
        mRecyclerView = findViewById(R.id.device_list);
        // The adapter casts this activity to IDeviceSelectCallback, which ScanActivity implements.
        mDeviceListAdapter = new DeviceListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mDeviceListAdapter);
    }

    void showReceiver(String[] list) {
        Log.e("sns", "showReceiver: " + list.length);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if already devices are paired

        mSelectedIP = SharePrefHelper.getInstance(this).getPairedDeviceIP();
        mSelectedClassName = SharePrefHelper.getInstance(this).getPairedDeviceName();
        // A non-null stored IP alone counts as paired; the stored name is not checked.
        if(mSelectedIP != null){
            isPaired = true;
            mBackToHomeBtn.setVisibility(View.VISIBLE);
            mPairBtn.setText(getResources().getString(R.string.disconnect_label));
            mPairBtn.setBackgroundColor(getResources().getColor(R.color.disconnect));
        }else{
            mBackToHomeBtn.setVisibility(View.GONE);
        }
        mDeviceListAdapter.notifyDataSetChanged();
        // Discovery restarts every time the screen returns to the foreground, matching the
        // stopListener call in onStop.
        restartClassListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Cancelled or failed results fall through and are ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                // Each result is handed to the static helper on HomeFragment, so that helper (and
                // mPhotoFile for a capture) must already be set when the result arrives, or these
                // calls throw a NullPointerException.
                case 233:

                    HomeFragment.mFilePickerHelper.onPhotoPicked(result);
                    break;

                case 234:
                    HomeFragment.mFilePickerHelper.onDocumentPicked(result);
                    break;

                case HomeFragment.REQUEST_IMAGE_CAPTURE:
                    if (resultCode == RESULT_OK) {
                        HomeFragment.mFilePickerHelper.sendImageToServer(HomeFragment.mPhotoFile);
                    }
                    break;

            }

        }
    }

    @Override
    public void onBoardFound(String name, String ip) {
        Log.e("sns", "Name: " + name + " IP: " + ip);
        if(mBoardList == null){
            mBoardList = new HashMap<>();
        }
        mBoardList.put(ip,name);
        Log.e("sns", "updateDataset");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDeviceListAdapter.updateDataset(mBoardList,isPaired);
            }
        });
    }

    @Override
    public void onDeviceSelected(String className,String ip) {
        Log.e("sns", "Name: " + className + " IP: " + ip);
        mSelectedClassName = className;
        mSelectedIP = ip;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation: yes finishes the activity, no just closes the dialog, and
        // setCancelable(false) keeps the dialog from being dismissed without picking one.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ScanActivity.this);
        alertDialog.setTitle(getResources().getString(R.string.exit_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.create().show();
    }

    @Override
    protected void onStop() {
        // Stops both the repeating timer and the listener whenever the screen leaves view, pairing
        // with the restart in onResume.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        BroadcastListener.getInstance().stopListener();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        BroadcastListener.getInstance().stopListener();
        super.onDestroy();
    }

    private void startClassListener() {
        Log.e("sns", "startClassListener");
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        // Runs for 24*60*60*1000 = 86,400,000 ms with a tick every 10,000 ms, so the listener is
        // restarted about 8,640 times, beginning with the tick CountDownTimer fires right at
        // start.
        countDownTimer = new CountDownTimer(24*60*60*1000,10*1000) {
            @Override
            public void onTick(long l) {
                restartClassListener();
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
            }
        };
        countDownTimer.start();
    }

    private void restartClassListener(){
        Log.e("sns", "restartClassListener");
        // Passes this activity as the IScanCallback that receives onBoardFound.
        BroadcastListener.getInstance().startListener(this);
    }

    /************** Helper functions *********/
    private void showProgressBar() {
        // The progress bar and pair button take turns: each helper shows one and hides the other.
        mProgressBar.setVisibility(View.VISIBLE);
        mPairBtn.setVisibility(View.GONE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mPairBtn.setVisibility(View.VISIBLE);
    }

    private void launchHomeActivity() {
        Intent intent = new Intent(this, AirFlyMainActivity.class);
        startActivity(intent);
    }

}
