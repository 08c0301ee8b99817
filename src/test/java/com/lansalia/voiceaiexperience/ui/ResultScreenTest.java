/*
 * Runs ResultActivity under Robolectric once for each "result" key and checks the title, body
 * text, hint and centre image that the activity picks. It then checks the product-mode path, where
 * a recognised user named "master" gets its own hint and a dialog shows the "extra" string. Every
 * case builds a fresh activity through start and reads its views back through text.
 * Config.productmode is a static flag shared with other tests, so the second test restores it in
 * finally.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screen for each result key, and the product mode's details dialog. */
@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {

    @Test
    public void eachResultKeyShowsTitleImageTextAndHint() {
        // key, title, text (0: hidden), hint (0: none), image
        Object[][] results = {
                {"huoti_success", R.string.title_huoti, R.string.result_huotisuccess, R.string.hint_suresuccess, R.mipmap.success},
                {"huoti_failed", R.string.title_huoti, R.string.result_huotifailed, R.string.hint_surefailed, R.mipmap.failed},
                {"swsure_success", R.string.title_sure, R.string.result_suresuccess, R.string.hint_suresuccess, R.mipmap.success},
                {"swsure_failed", R.string.title_sure, R.string.result_surefailed, R.string.hint_surefailed, R.mipmap.failed},
                {"swrecongnize_success", R.string.title_recongnize, R.string.result_recongnizesuccess, 0, R.mipmap.success},
                {"swsex_men", R.string.title_sex, 0, R.string.hint_xiaogege, R.mipmap.men},
                {"swsex_women", R.string.title_sex, 0, R.string.hint_xiaojiejie, R.mipmap.women},
                {"swrecongnize_failed", R.string.title_recongnize, R.string.result_recongnizefailed, 0, R.mipmap.failed},
                {"swsure_huoti_failed", R.string.title_sure, R.string.hint_asvcheck_failed, R.string.hint_surefailed, R.mipmap.failed},
                {"swrecongnize_huoti_failed", R.string.title_recongnize, R.string.hint_asvcheck_failed, 0, R.mipmap.failed},
        };
        for (Object[] r : results) {
            // The key is passed as every assertion's message, so a failure names the row that
            // broke.
            ResultActivity screen = start(new Intent().putExtra("result", (String) r[0]));
            String key = (String) r[0];
            assertEquals(key, screen.getString((Integer) r[1]), text(screen, R.id.titletext));
            TextView text = screen.findViewById(R.id.text);
            // A 0 in the text column means the text view must be GONE, not merely empty.
            if ((Integer) r[2] == 0) {
                assertEquals(key, View.GONE, text.getVisibility());
            } else {
                assertEquals(key, View.VISIBLE, text.getVisibility());
                assertEquals(key, screen.getString((Integer) r[2]), text.getText().toString());
            }
            // Hint strings may hold HTML markup, so the expected value goes through Html.fromHtml
            // and is compared as plain text. A 0 hint expects an empty but present TextView.
            String hint = (Integer) r[3] == 0 ? "" : Html.fromHtml(screen.getString((Integer) r[3])).toString();
            assertEquals(key, hint, text(screen, R.id.hint));
            // The drawable can't be compared to a mipmap id directly, so the Robolectric shadow
            // reports which resource id it was created from.
            assertEquals(key, r[4], shadowOf(((ImageView) screen.findViewById(R.id.center)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void recognisedMasterIsNamedAndProductModeShowsDetails() {
        // The flag is set before the activity is built so that setup already sees product mode.
        // The finally block restores it even when an assertion fails.
        Config.productmode = true;
        try {
            ResultActivity screen = start(new Intent().putExtra("result", "swrecongnize_success")
                    .putExtra("username", "master").putExtra("extra", "score 0.91"));
            assertEquals(screen.getString(R.string.master), text(screen, R.id.hint));
            // The activity hands back no handle to its dialog, so getLatestDialog fetches the most
            // recently shown one. Its message must be the "extra" extra verbatim.
            Dialog details = ShadowDialog.getLatestDialog();
            assertTrue(details.isShowing());
            assertEquals("score 0.91", ((TextView) details.findViewById(android.R.id.message)).getText().toString());
        } finally {
            Config.productmode = false;
        }
    }

    private static ResultActivity start(Intent intent) {
        // setClass gives the intent an explicit component, which buildActivity then launches
        // through the full create, start and resume cycle.
        intent.setClass(RuntimeEnvironment.getApplication(), ResultActivity.class);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static String text(ResultActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
