/*
 * Drives the SWRecongnizeActivity speakers screen under Robolectric after ScreenSteps prepares the
 * SDK, and checks that the header count and the RecyclerView agree with VPRCSDK's user list. The
 * first test registers two users before the activity starts. It then deletes one through the row's
 * delete button and its confirm dialog, waiting for the asynchronous removal to reach both the SDK
 * and the list. The second test starts with no users and walks the add dialog through its refusals
 * until it launches RegisterActivity. The helpers assertCount, text and row read the screen only
 * through view ids.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.CloudeUser;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The speakers screen's count and list, deleting after the confirm dialog, and the add dialog. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersScreenTest {

    @Test
    public void listsUsersAndDeletesAfterConfirm() throws Exception {
        ScreenSteps.initSdk();
        ScreenSteps.register(null, 120);
        ScreenSteps.register("Tom", 230);
        SWRecongnizeActivity screen = Robolectric.buildActivity(SWRecongnizeActivity.class).setup().get();
        // Runs the queued main-looper work so the list is filled before the count is read.
        shadowOf(screen.getMainLooper()).idle();
        assertCount(screen, 2);
        RecyclerView list = screen.findViewById(R.id.recycleview);
        // The row is found by the label from R.string.master, while the loop below finds the SDK
        // record by the client_name "Master", so it expects the user registered with a null name
        // to carry that name.
        View master = row(list, screen.getString(R.string.master));
        String created = null;
        for (CloudeUser user : VPRCSDK.getInstance().getUsers()) {
            if ("Master".equals(user.getClient_name())) {
                created = user.getCreate_time();
            }
        }
        // Only the first 19 characters of the stored create time are shown, after the prefix.
        assertEquals("Registered: " + created.substring(0, 19), text(master, R.id.time));

        // cancelling the dialog deletes nobody
        row(list, "Tom").findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Idling lets any posted delete run before the size is read, so a removal on cancel would
        // show up here.
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(2, VPRCSDK.getInstance().getUsers().size());

        row(list, "Tom").findViewById(R.id.delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.sure).performClick();
        // Deletion answers asynchronously, so this polls for up to 10000 ms until the SDK holds
        // one user and the list has one attached child; only then are the closed dialog and the
        // toast checked.
        ScreenSteps.idleUntil(() -> VPRCSDK.getInstance().getUsers().size() == 1 && list.getChildCount() == 1, 10000);
        assertFalse(confirm.isShowing());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.deletesuccess)));
        assertCount(screen, 1);
        // Tom was deleted, so the one remaining row is the master.
        assertEquals(screen.getString(R.string.master), text(list.getChildAt(0), R.id.username));
    }

    @Test
    public void emptyScreenAddDialogRefusesBadNamesAndOpensRegister() {
        ScreenSteps.initSdk();
        SWRecongnizeActivity screen = Robolectric.buildActivity(SWRecongnizeActivity.class).setup().get();
        assertCount(screen, 0);
        // With no users the empty layout replaces the list, and the register button is disabled.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptylay).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.noemptylay).getVisibility());
        assertFalse(screen.findViewById(R.id.toregister).isEnabled());

        screen.findViewById(R.id.icon).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText edit = add.findViewById(R.id.edit);
        // Pressing sure with an empty field must toast toast_namenonull.
        add.findViewById(R.id.sure).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.toast_namenonull)));
        // Master is refused with the hint_name toast even though no user is registered yet, and no
        // activity is started.
        edit.setText("Master");
        add.findViewById(R.id.sure).performClick();
        shadowOf(screen.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.hint_name)));
        assertNull(shadowOf(screen).peekNextStartedActivity());

        // typed key by key: the refused emoji goes, and the keys after it still go at the end
        edit.setText("");
        for (String key : new String[]{"T", "o", "m", "\uD83D\uDE00", " ", "1"}) {
            // Each key is inserted at the current cursor, as a keyboard does; only if the refused
            // emoji leaves both the text and the cursor alone does "Tom 1" come out.
            edit.getText().insert(edit.getSelectionStart(), key);
        }
        assertEquals("Tom 1", edit.getText().toString());
        add.findViewById(R.id.sure).performClick();
        // A valid name starts RegisterActivity for a result, with the name in the username extra
        // and request code 12, and the add dialog is dismissed.
        ShadowActivity.IntentForResult register = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals("Tom 1", register.intent.getStringExtra("username"));
        assertEquals(12, register.requestCode);
        assertFalse(add.isShowing());
    }

    private static void assertCount(SWRecongnizeActivity screen, int count) {
        String shown = ((TextView) screen.findViewById(R.id.text_tt)).getText().toString();
        // The shown text must hold the count and no other digit: for a count of 2, "Speakers 2"
        // matches "\D*2\D*" but "12" does not, because \D* cannot take the 1. The failure message
        // is the shown text.
        assertTrue(shown, shown.matches("\\D*" + count + "\\D*"));
        // The adapter's item count must match as well, so the header and the list cannot differ.
        assertEquals(count, ((RecyclerView) screen.findViewById(R.id.recycleview)).getAdapter().getItemCount());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches only the children attached to the RecyclerView and compares the username text
     * exactly; a missing row fails the test and names the row.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.username))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
