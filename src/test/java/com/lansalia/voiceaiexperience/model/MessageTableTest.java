/*
 * Checks that MThrowable turns a JSON error into a message. A known errmsgid selects a string
 * resource in whichever language App.settingLanguage last set. An unknown id falls back to the
 * hint, or to a generic text when there is no hint.
 */
package com.lansalia.voiceaiexperience.model;

import android.content.Context;
import android.content.res.Configuration;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.MThrowable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** SDK and activation errors are worded by errmsgid, in the language the app is switched to. */
@RunWith(RobolectricTestRunner.class)
public class MessageTableTest {

    /**
     * Builds the error object that MThrowable.create reads; the hint key is left out entirely when
     * hint is null.
     */
    private static String message(String errmsgid, String hint) throws Exception {
        JSONObject error = new JSONObject().put("errmsgid", errmsgid);
        if (hint != null) error.put("hint", hint);
        return MThrowable.create(error).getMessage();
    }

    private static String text(Locale locale, int id) {
        // Works on a copy of the configuration, so resolving a string in another locale leaves the
        // app's own locale unchanged.
        Configuration configuration = new Configuration(App.getApp().getResources().getConfiguration());
        configuration.setLocale(locale);
        return App.getApp().createConfigurationContext(configuration).getString(id);
    }

    @Test
    public void errorsAreWordedByIdInTheChosenLanguage() throws Exception {
        for (Locale locale : new Locale[]{Locale.CHINESE, Locale.ENGLISH}) {
            App.getApp().settingLanguage(App.getApp(), locale.getLanguage());
            // A hint is given, but a known id wins: the expected text is the resource in the
            // language just switched to.
            assertEquals(text(locale, R.string.errmsg_liveness_failed), message("500005", "活体检测失败"));
        }
        // Makes sure the two translations differ, since the loop could otherwise pass without the
        // language mattering.
        assertNotEquals(text(Locale.CHINESE, R.string.errmsg_liveness_failed), text(Locale.ENGLISH, R.string.errmsg_liveness_failed));
    }

    @Test
    public void unknownIdGivesTheHintOrAGenericText() throws Exception {
        App.getApp().settingLanguage(App.getApp(), "en");
        assertEquals("quota exceeded", message("777", "quota exceeded"));
        assertEquals(App.getApp().getString(R.string.errmsg_unknown), message("777", null));
    }
}
