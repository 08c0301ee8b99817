/*
 * Follows GuideActivity from launch through its gates. The privacy dialog appears on every launch
 * until agreement is stored as user_Privacy in the "privacy" preferences. After that, the
 * permissions in perm_1 are requested with code 12. Granted permissions lead to a check of the
 * "authcode" stored in "init"; a refusal opens AuthCenterActivity for request 10. A denied
 * permission opens EasyPermissions' settings dialog instead. On both branches, coming back without
 * success finishes the launcher.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, its privacy dialog and permissions, and the activation gate, through App and GuideActivity. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * setup() leaves posted work queued, so the main looper is idled to make the privacy dialog or
     * the permission request exist before the test reads it.
     */
    private static GuideActivity launch() {
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Defaults to false, so an empty preference file counts as not agreed.
     */
    private static boolean privacyAgreed() {
        return App.getApp().getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("user_Privacy", false);
    }

    @Test
    public void launchShowsRingsAndPrivacyDialogWhoseLinksAndButtonsWork() {
        GuideActivity refused = launch();
        // Both ring animations repeat forever, so the test checks their repeat count and never
        // waits for them to end.
        assertEquals(Animation.INFINITE, refused.findViewById(R.id.wai).getAnimation().getRepeatCount());
        assertEquals(Animation.INFINITE, refused.findViewById(R.id.nei).getAnimation().getRepeatCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyPolicyDialog && dialog.isShowing());
        assertEquals(refused.getString(R.string.private_title), ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        // both links of the prompt open WebViewActivity with their own title and address
        Spanned prompt = (Spanned) ((TextView) dialog.findViewById(R.id.message)).getText();
        // The message must carry exactly two ClickableSpans, and each click records a started
        // activity on the shadow.
        ClickableSpan[] links = prompt.getSpans(0, prompt.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = new String[2];
        for (int i = 0; i < 2; i++) {
            links[i].onClick(dialog.findViewById(R.id.message));
            // getNextStartedActivity removes the intent it returns, so the second pass reads the
            // second link's intent and not the first again.
            Intent intent = shadowOf(refused).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            // The recorded intent is given to a real WebViewActivity, which must show the "title"
            // extra and load the "url" extra unchanged.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            titles[i] = intent.getStringExtra("title");
            assertTrue(visibleText(web.getWindow().getDecorView()).contains(titles[i]));
            WebView webView = findWebView(web.getWindow().getDecorView());
            assertEquals(intent.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
            assertTrue(intent.getStringExtra("url").startsWith("https://"));
        }
        // Different titles show that the two links lead to different pages.
        assertFalse(titles[0].equals(titles[1]));

        // refuse closes the screen and stores nothing
        dialog.findViewById(R.id.negative).performClick();
        assertTrue(refused.isFinishing());
        assertFalse(privacyAgreed());

        // the next launch asks again; agree stores the flag and asks for the permissions
        GuideActivity agreed = launch();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance appears because the refusal stored nothing.
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.positive).performClick();
        assertTrue(privacyAgreed());
        assertFalse(again.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(agreed).getLastRequestedPermission();
        // The same code 12 is passed to onRequestPermissionsResult in the tests below.
        assertEquals(12, request.requestCode);
        assertArrayEquals(GuideActivity.perm_1, request.requestedPermissions);
        assertFalse(agreed.isFinishing());
    }

    @Test
    public void grantedPermissionsLeadThroughRefusedCodeToAuthCenterAndBackCloses() {
        // commit() writes synchronously, so the agreement is stored before the launch reads it and
        // no dialog is shown.
        App.getApp().getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("user_Privacy", true).commit();
        // The launcher checks this stored code after the permissions are granted.
        App.getApp().getSharedPreferences("init", Context.MODE_PRIVATE).edit().putString("authcode", "ABCDEF123456").commit();
        GuideActivity guide = launch();
        assertEquals(12, shadowOf(guide).getLastRequestedPermission().requestCode);

        // the user grants both permissions
        shadowOf(App.getApp()).grantPermissions(GuideActivity.perm_1);
        guide.onRequestPermissionsResult(12, GuideActivity.perm_1,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Runs the work the result callback posted, which includes the activation check.
        shadowOf(Looper.getMainLooper()).idle();

        // the stored code is refused by the activation check, so the code screen opens for request 10
        ShadowActivity.IntentForResult toCode = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(AuthCenterActivity.class.getName(), toCode.intent.getComponent().getClassName());
        // Request code 10 ties the receiveResult call below to this start.
        assertEquals(10, toCode.requestCode);
        assertFalse(guide.isFinishing());

        // coming back without RESULT_OK closes the launcher
        shadowOf(guide).receiveResult(toCode.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void deniedPermissionOpensAppSettingsAndComingBackCloses() {
        App.getApp().getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("user_Privacy", true).commit();
        GuideActivity guide = launch();
        // The second permission is denied, which takes the settings branch instead of the
        // activation branch.
        guide.onRequestPermissionsResult(12, GuideActivity.perm_1,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult settings = shadowOf(guide).getNextStartedActivityForResult();
        // EasyPermissions' default settings request code shows that its dialog was started for a
        // result.
        assertEquals(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, settings.requestCode);

        // EasyPermissions' own screen opens with the dialog: title, rationale and both buttons
        AppSettingsDialogHolderActivity holder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = visibleText(dialog.getWindow().getDecorView());
        // The title and button texts come from the library's and Android's resources. The
        // rationale is matched as a literal string. Passing shown as the message prints every
        // collected text when a check fails.
        for (int text : new int[]{pub.devrel.easypermissions.R.string.title_settings_dialog, android.R.string.ok, android.R.string.cancel}) {
            assertTrue(shown, shown.contains(holder.getString(text)));
        }
        assertTrue(shown, shown.contains("This app may not work correctly without the requested permissions."));

        // cancel hands the holder's result back, and the launcher closes
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder.isFinishing());
        // The holder's own result code and intent are forwarded, so the launcher reacts to exactly
        // what cancel produced.
        shadowOf(guide).receiveResult(settings.intent, shadowOf(holder).getResultCode(), shadowOf(holder).getResultIntent());
        assertTrue(guide.isFinishing());
    }

    /**
     * Walks the tree depth first and appends every TextView's text, Buttons included, each
     * followed by a newline, without checking whether the view is visible.
     */
    private static String visibleText(View v) {
        StringBuilder all = new StringBuilder();
        if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(visibleText(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Depth first, returns the first WebView it finds, or null when the tree holds none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
