package com.lansalia.voiceaiexperience.data;

import android.preference.PreferenceManager;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.ui.GuideActivity;
import com.lansalia.vprcjavasdk.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The cloud address the screens use: the manifest's, unless the super setting's URL is set. */
@RunWith(RobolectricTestRunner.class)
public class DataConfigTest {

    @Test
    public void superSettingUrlOverridesTheManifestAddress() {
        Config config = GuideActivity.getConfig(App.getApp());
        assertEquals("http://localhost:18080", config.getBaseurl());
        assertEquals("vai-demo-app", config.getAppId());

        PreferenceManager.getDefaultSharedPreferences(App.getApp()).edit().putString("journalurl2", " http://localhost:18081 ").commit();
        assertEquals("http://localhost:18081", GuideActivity.getConfig(App.getApp()).getBaseurl());

        PreferenceManager.getDefaultSharedPreferences(App.getApp()).edit().putString("journalurl2", "  ").commit();
        assertEquals("http://localhost:18080", GuideActivity.getConfig(App.getApp()).getBaseurl());
    }
}
