package com.quadator.kneura;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Settings screen for the video and audio cast options read by AirFlyMainActivity.getPreferences.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            addPreferencesFromResource(R.xml.setting_preferences);
            // Defaults match those AirFlyMainActivity.getPreferences falls back to.
            setListDefault(R.string.setting_video_resolution, R.array.video_resolution, 0);
            setListDefault(R.string.setting_video_fps, R.array.video_fps, 2);
            setListDefault(R.string.setting_video_bitrate, R.array.video_bitrate, 0);
        }

        /**
         * Gives a list preference with no stored value the array item at index.
         */
        private void setListDefault(int keyRes, int arrayRes, int index) {
            ListPreference pref = (ListPreference) findPreference(getString(keyRes));
            String[] values = getResources().getStringArray(arrayRes);
            if (pref != null && pref.getValue() == null && index < values.length) {
                pref.setValue(values[index]);
            }
        }
    }
}
