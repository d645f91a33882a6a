package com.quadator.kneura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen for the video and audio cast options read by AirFlyMainActivity.getPreferences.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold setting_container, which the fragment transaction below fills.
        setContentView(R.layout.activity_setting);
        // Added only on first creation; after a recreate the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_container, new SettingFragment())
                    .commit();
        }
    }

    /**
     * Fills the screen from res/xml/setting_preferences.xml; values go to the default shared
     * preferences.
     */
    public static class SettingFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each preference stores its value under its key from this XML; renaming a key starts
            // it empty and leaves the old value behind.
            addPreferencesFromResource(R.xml.setting_preferences);
        }
    }
}
