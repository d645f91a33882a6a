/*
 * Shows a full-screen splash image loaded with Glide, waits three seconds on a background thread,
 * then opens AirFlyMainActivity and closes itself.
 */
package com.quadator.kneura.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quadator.kneura.AirFlyMainActivity;
import com.quadator.kneura.BuildConfig;
import com.quadator.kneura.R;
import com.quadator.kneura.SharePrefHelper;

public class SplashActivity extends AppCompatActivity {

    private ImageView mSplashBG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
        // Fullscreen is set after the layout is loaded, so the window switches to fullscreen after
        // the content view is already in place.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void loadView() {
        setContentView(R.layout.splash_layout);
        mSplashBG = findViewById(R.id.splash_image);

        Glide.with(this).load(getResources().getDrawable(R.drawable.splash_background)).into(mSplashBG);

        // The wait runs off the UI thread so the splash keeps drawing; an interruption only cuts
        // the wait short and the launch still follows.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A splash destroyed meanwhile, e.g. rotated, leaves the launch to its new
                        // instance.
                        if (!isDestroyed()) {
                            launchNextView();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Leaving this empty disables back while the splash is showing.
     */
    public void onBackPressed() {
    }

    private void launchNextView() {
        Intent intent;
        // All three branches build the same intent, so the target is AirFlyMainActivity whatever
        // the first-login flag or APP_TYPE.
        if(SharePrefHelper.getInstance(this).isFirstLogin()){
            if(BuildConfig.APP_TYPE.toLowerCase().equalsIgnoreCase("thinker")) {
                intent = new Intent(this, AirFlyMainActivity.class);
            }else{
                intent = new Intent(this, AirFlyMainActivity.class);
            }
        }else{
            intent = new Intent(this, AirFlyMainActivity.class);
        }
        startActivity(intent);
        // Finishing means back from the next screen does not return here.
        finish();
    }
}
