package com.quadator.kneura.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quadator.kneura.R;

/**
 * Demo screen opened from the tail of ScanActivity's instruction text; it only shows the demo
 * text.
 */
public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No state is kept, so a recreate only inflates the layout again.
        setContentView(R.layout.activity_demo);
    }
}
