/*
 * Shows the device's external images in a vertical list and casts them to a receiver chosen by the
 * user, through the bound CastSenderService. A tap stores the row and asks the service to scan.
 * The chosen device name starts a cast, and the NOTICE_CONNECT broadcast then opens the
 * full-screen ImageViewer at the stored row; each page change sends that image file. Leaving the
 * viewer sends a stop event, unless the viewer was closed because NOTICE_DISCONNECT arrived, which
 * mIsNoticeCastStop tracks. mImageList and mViewList run in parallel by index.
 */
package com.quadator.kneura;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quadator.kneura.adapter.RecyclerAdp;
import com.quadator.kneura.glide.GlideUtil;
import com.liyi.viewer.ImageLoader;
import com.liyi.viewer.ImageViewerUtil;
import com.liyi.viewer.ViewData;
import com.liyi.viewer.widget.ImageViewer;

import java.util.ArrayList;
import java.util.List;

public class ImageViewListActivity extends AppCompatActivity {

    private static final String TAG = "ImageViewListActivity";

    private RecyclerView            recyclerView;

    private RecyclerAdp             mAdapter;
    private LinearLayoutManager     mLinearManager;
    /**
     * The last tapped row and its position, kept until the NOTICE_CONNECT broadcast opens the
     * viewer there.
     */
    private ImageView               mCurImageView;
    private int                     mCurPosition;

    private ProgressDialog          mWaitingDialog;
    /**
     * Set when a device is picked, and read by the waiting dialog's message.
     */
    private String                  mSelectDeviceName;

    private ImageViewer             imagePreview;

    /**
     * True while the viewer is being closed by a NOTICE_DISCONNECT broadcast, so that the exit
     * handler doesn't send another stop event.
     */
    private boolean                 mIsNoticeCastStop = false;

    /**
     * Image paths being displayed after image click
     */
    protected List<String>          mImageList  = new ArrayList<>();
    /**
     * Data on track after image click, used to animate
     */
    protected List<ViewData>        mViewList   = new ArrayList<>();

    private CastSenderService.Binder    mServiceBinder;

    private BroadcastReceiver       mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: Service receive broadcast action: " + action);
            if(action == null){
                return;
            }
            // An action that matches none of the cases leaves nEvent at -1, which no case of the
            // second switch handles, so it is ignored.
            int nEvent = -1;
            switch (action){
                case Common.Action.EXIT_SERVICE:
                    nEvent = 0;
                    break;
                case Common.Action.NOTICE_NETWORK_FAIL:
                    nEvent = 1;
                    break;
                case Common.Action.NOTICE_CONNECT_FAIL:
                    nEvent = 2;
                    break;
                case Common.Action.NOTICE_CONNECT:
                    nEvent = 3;
                    break;
                case Common.Action.NOTICE_DISCONNECT:
                    nEvent = 4;
                    break;
            }
            switch (nEvent){
                case 0:
                    // The service asked to exit, so this screen closes too.
                    finish();
                    break;
                case 1:
                    Toast.makeText(ImageViewListActivity.this, "Network disconnect.", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    showConnectWaitView(false);
                    Toast.makeText(ImageViewListActivity.this, "Connect fail.", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // The connection is up: the waiting dialog is dismissed and the viewer opens
                    // at the row tapped before the scan.
                    showConnectWaitView(false);
                    watchImagePreview(mCurPosition, mCurImageView);
                    break;
                case 4:
                    // 8: previewer closed
                    if(imagePreview.getViewState() != 8) {
                        // Set before close() so that the status-6 callback this close triggers
                        // clears the flag instead of sending a stop event.
                        mIsNoticeCastStop = true;
                        imagePreview.close();
                    }
                    break;
            }

        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, mServiceBinder is null; the list tap handler checks for that.
            mServiceBinder = (CastSenderService.Binder)service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_vertical_list);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("投射图片");
        }

        // The order matters: initImageData fills the lists that initView hands to the adapter and
        // viewer, and addListener uses the adapter, layout manager and viewer that initView
        // creates.
        initFromService();
        initImageData();
        initView();
        addListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes an open viewer first; only when the viewer is already closed does
        // it leave the activity.
        if(item.getItemId() == android.R.id.home){
            if(imagePreview.getViewState() == 8){
                finish();
            }else {
                imagePreview.close();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void initFromService() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Common.Action.EXIT_SERVICE);
        intentFilter.addAction(Common.Action.NOTICE_NETWORK_FAIL);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT_FAIL);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT);
        intentFilter.addAction(Common.Action.NOTICE_DISCONNECT);
        // Only senders holding this app's signature permission reach it.
        registerReceiver(mBroadcastReceiver, intentFilter, Common.PERMISSION, null);

        // BIND_AUTO_CREATE starts the service if it isn't running; the binder arrives later
        // through onServiceConnected.
        bindService(new Intent(this, CastSenderService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Every image path gets one ViewData at the same index. Each entry targets a row 10 dp from
     * the left, the screen width minus 20 dp wide and 200 dp high; the viewer uses these for its
     * open and close animations.
     */
    private void initImageData() {

        mImageList.addAll(Utils.getExternalImagePaths(getApplicationContext()));
        // Placeholders make mViewList the same size as mImageList, so the next loop can set by
        // index.
        for (int i = 0, size = mImageList.size(); i < size; i++) {
            mViewList.add(new ViewData());
        }
        Point screenSize = ImageViewerUtil.getScreenSize(this);
        for (int i = 0, size = mViewList.size(); i < size; i++) {
            ViewData data = new ViewData();
            data.setTargetX(ImageViewerUtil.dp2px(this, 10));
            data.setTargetWidth(screenSize.x - ImageViewerUtil.dp2px(this, 20));
            data.setTargetHeight(ImageViewerUtil.dp2px(this,200));
            mViewList.set(i, data);
        }
    }

    private void initView() {
        imagePreview = findViewById(R.id.imagePreview);

        recyclerView = findViewById(R.id.recyclerview);
        mLinearManager = new LinearLayoutManager(this);
        // Stacking from the end is offset by scrollToPositionWithOffset(0, 0) in addListener,
        // which brings the first image to the top.
        mLinearManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLinearManager);
        mAdapter = new RecyclerAdp();
        mAdapter.setData(mImageList);

        imagePreview.setImageData(mImageList);
        // When Glide delivers an image, the drawable's intrinsic size is stored in that position's
        // ViewData, so the viewer has the real image dimensions for its animation.
        imagePreview.setImageLoader((ImageLoader<String>) (position, url, imageView)
                -> GlideUtil.loadImage(ImageViewListActivity.this, url, new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                imageView.setImageDrawable(resource);
                mViewList.get(position).setImageWidth(resource.getIntrinsicWidth());
                mViewList.get(position).setImageHeight(resource.getIntrinsicHeight());
            }
        }));
    }

    /**
     * The dialog is created once and reused. It is not cancelable, so only a connect or
     * connect-fail broadcast dismisses it.
     */
    void showConnectWaitView(boolean show){
        if(mWaitingDialog == null){
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setIndeterminate(true);
            mWaitingDialog.setCancelable(false);
        }

        if(show) {
            mWaitingDialog.setTitle("连接中");
            mWaitingDialog.setMessage("连接到" + mSelectDeviceName + "...");
            mWaitingDialog.show();
        }else{
            mWaitingDialog.dismiss();
        }
    }

    void showReceiver(String[] deviceNameList){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = getString(R.string.cast_image_to);
        // With no devices, only the title changes, and the dialog lists no items to choose from.
        if(deviceNameList.length == 0){
            title = getString(R.string.no_receive_devices);
        }
        builder.setTitle(title)
                .setIcon(R.mipmap.ic_launcher_round)
                .setItems(deviceNameList, (dialog, which) -> {
                    // The name must be set before showConnectWaitView(true), which puts it into
                    // the dialog message.
                    mSelectDeviceName = deviceNameList[which];
                    showConnectWaitView(true);

                    // The result comes back as a broadcast: NOTICE_CONNECT opens the viewer and
                    // NOTICE_CONNECT_FAIL shows a toast; both dismiss the waiting dialog.
                    mServiceBinder.getSender().sendStartCastImageEvent(mSelectDeviceName);
                });
        builder.show();
    }

    private void addListener() {
        // The row is stored before the binder check, so a tap made before the service connects
        // still updates mCurPosition.
        mAdapter.setOnItemClickCallback((position, view) -> {
            mCurImageView = view;
            mCurPosition = position;

            // Until onServiceConnected has delivered the binder a tap does nothing.
            if (mServiceBinder == null) {
                return;
            }
            // The scan result comes back as an array of device names, which is shown as a picker
            // dialog.
            mServiceBinder.getSender().sendScanEvent((deviceNames)->showReceiver(deviceNames));

        });
        recyclerView.setAdapter(mAdapter);

        mLinearManager.scrollToPositionWithOffset(0,0);

        imagePreview.setOnPreviewStatusListener((status,rect)->{
            // 5: settling back to the list, 6: exited
            if (status == 5) {
                // For the viewer's current page, the target Y becomes the row offset from getTop,
                // and the list scrolls that row to the same offset, so the closing animation lands
                // on the visible row.
                int top = getTop(imagePreview.getCurrentPosition());
                ViewData data = mViewList.get(imagePreview.getCurrentPosition());
                data.setTargetY(top);
                mViewList.set(imagePreview.getCurrentPosition(), data);
                imagePreview.setViewData(mViewList);
                mLinearManager.scrollToPositionWithOffset(imagePreview.getCurrentPosition(), top);
            }else if(status == 6){
                // An exit caused by a disconnect broadcast only clears the flag; an exit by the
                // user tells the service to stop casting.
                if(mIsNoticeCastStop){
                    mIsNoticeCastStop = false;
                }else {
                    mServiceBinder.getSender().sendStopCastEvent((strIP) -> {
                        // Once the stop completes, NOTICE_DISCONNECT is broadcast, the same action
                        // the receiver handles.
                        sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT));
                    });
                }
            }
        }).setOnItemClickListener((position,view)->true)
          .setOnImageChangedListener((position,view)->sendImageFile(mImageList.get(position), position))
          .setKeepScreenOn(true);
    }

    /**
     * The tapped row's on-screen Y becomes the animation target for the start position, and the
     * start position and view data must be set before watch() opens the viewer.
     */
    private void watchImagePreview(int startPosition, ImageView imageView){
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        ViewData data = mViewList.get(startPosition);
        data.setTargetY(location[1]);
        mViewList.set(startPosition, data);
        imagePreview.setStartPosition(startPosition);
        imagePreview.setViewData(mViewList);
        imagePreview.watch();
    }

    private void sendImageFile(String filePath, int position){
        mServiceBinder.getSender().sendImageFile(filePath, position);
    }

    /**
     * Gives the offset from the top at which the row should rest after the viewer closes. It
     * centres the row when there are enough rows above and below it, and otherwise pins it to the
     * top or bottom. Each row is taken as 210 dp. E.g. at density 2 with a 1600 px viewer: h is
     * 400 and h2 is 600. Row 0 has upH 0 < 600, so it returns 0. Row 3 of 10 has upH 1260 and
     * downH 2520, so it returns 600. Row 9 of 10 has downH 0, so it returns the list height minus
     * 400.
     */
    private int getTop(int position) {
        float h = mViewList.get(position).getTargetHeight();
        int h2 = (int) ((imagePreview.getHeight() - h) / 2F);
        // A viewer no taller than the row gives zero or a negative centring offset, which is
        // returned as is.
        if (h2 <= 0) {
            return h2;
        }
        float upH = 0, downH = 0;
        for (int i = 0; i < position; i++) {
            upH += ImageViewerUtil.dp2px(this,210);
        }
        for (int i = position + 1, size = mImageList.size(); i < size; i++) {
            downH += ImageViewerUtil.dp2px(this, 210);
        }
        if (upH >= h2 && downH >= h2) {
            return h2;
        }
        if (upH < h2) {
            return (int) upH;
        }
        if (downH < h2) {
            return (int) (recyclerView.getHeight() - h);
        }
        return 0;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always bound the service and registered the receiver, whether or not the
        // connection was made yet.
        unbindService(mServiceConnection);
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The viewer gets each key first, so for example back closes it; only keys it doesn't
        // consume reach the activity.
        return imagePreview.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
