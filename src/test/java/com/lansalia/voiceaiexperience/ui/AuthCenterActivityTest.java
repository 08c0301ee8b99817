/*
 * Drives AuthCenterActivity through three bad codes in a row on one screen, so each click of sure
 * overwrites the same errortext and the last assertion sees only the last outcome. Blank input,
 * input the format check rejects, and a well-formed code that the check refuses each produce their
 * own string resource.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activation code screen and the licence stand-in that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class AuthCenterActivityTest {

    @Test
    public void emptyShortAndRefusedCodesEachShowTheirOwnText() {
        // Granted before the activity is built, so the screen already sees the permissions when it
        // is created.
        shadowOf(App.getApp()).grantPermissions(GuideActivity.perm_1);
        AuthCenterActivity screen = Robolectric.buildActivity(AuthCenterActivity.class).setup().get();
        EditText edit = screen.findViewById(R.id.edit);
        Button sure = screen.findViewById(R.id.sure);
        TextView errortext = screen.findViewById(R.id.errortext);

        // Spaces alone count as empty input, not as a badly formed code.
        edit.setText("   ");
        sure.performClick();
        assertEquals(View.VISIBLE, errortext.getVisibility());
        assertEquals(screen.getString(R.string.toast_nullyaoqingma), errortext.getText().toString());

        // Not blank, so it passes the empty test and stops at the format test.
        edit.setText("12 3 45");
        sure.performClick();
        assertEquals(screen.getString(R.string.hint_errorformatcode), errortext.getText().toString());

        edit.setText("ABC 123 456");
        sure.performClick();
        // The spaces are removed from the field itself, not only from the value that is checked.
        assertEquals("ABC123456", edit.getText().toString());
        // Sure stays disabled while the check is pending, so a second tap cannot start another
        // check before the first answers.
        assertFalse(sure.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sure.isEnabled());
        assertEquals(screen.getString(R.string.errmsg_code_refused), errortext.getText().toString());
        assertFalse(screen.isFinishing());
        // A refused code is never stored, so "authcode" stays absent from the "init" preferences.
        assertNull(App.getApp().getSharedPreferences("init", Context.MODE_PRIVATE).getString("authcode", null));
    }
}
