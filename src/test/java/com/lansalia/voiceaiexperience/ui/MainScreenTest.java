/*
 * Checks MainActivity's three tabs, their pager pages, the banner and the settings menu, then the
 * entries that open screens. The h1200dp qualifier makes the screen tall enough that RecyclerView
 * lays out every entry and the footer as children, which the helpers walk. list() reaches each
 * page's RecyclerView through main.list, entryTitles() collects the visible titles, and entry()
 * finds one entry by its title.
 */
package com.lansalia.voiceaiexperience.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, lists, banner and menu, and the entries that open their screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {

    @Test
    public void tabsListsBannerAndMenu() {
        ScreenSteps.initSdk();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work queued during setup, so the tabs and pages are filled before they are
        // read.
        shadowOf(main.getMainLooper()).idle();

        TabLayout tabs = main.findViewById(R.id.tablayout);
        int[] titles = {R.string.swrecongnize, R.string.ylrecongnize, R.string.senceexp};
        int[] icons = {R.mipmap.a3, R.mipmap.a2, R.mipmap.a1};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(main.getString(titles[i]), ((TextView) tab.findViewById(R.id.title)).getText().toString());
            // Compares icons by the resource the drawable was created from.
            assertEquals(icons[i], shadowOf(((ImageView) tab.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }

        ViewPager pager = main.findViewById(R.id.viewpager);
        List<List<String>> shown = Arrays.asList(
                Arrays.asList(main.getString(R.string.title_sure), main.getString(R.string.title_recongnize),
                        main.getString(R.string.title_sex), main.getString(R.string.title_huoti)),
                Arrays.asList(main.getString(R.string.dianlihangye)),
                Arrays.asList(main.getString(R.string.title_shebao)));
        // Going 0, 1, 2 and back 1, 0 shows that the banner follows the current page in both
        // directions, not merely the order of the visits.
        int[] pages = {0, 1, 2, 1, 0};
        int[] banners = {R.mipmap.banner1, R.mipmap.banner2, R.mipmap.banner3, R.mipmap.banner2, R.mipmap.banner1};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(pages[i]);
            shadowOf(main.getMainLooper()).idle();
            // Robolectric's ViewAnimator keeps its own displayed index, so ViewSwitcher.getNextView()
            // always gives child 1: the banner set last is there
            ImageView banner = (ImageView) ((ImageSwitcher) main.findViewById(R.id.swither)).getChildAt(1);
            assertEquals("page " + pages[i], banners[i], shadowOf(banner.getDrawable()).getCreatedFromResId());
            RecyclerView list = list(main, pages[i]);
            assertEquals(shown.get(pages[i]), entryTitles(list));
            // The footer is the last child only because every row fits and is laid out.
            TextView footer = (TextView) list.getChildAt(list.getChildCount() - 1);
            assertEquals(main.getString(R.string.footer), footer.getText().toString());
        }

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Runs the menu item as if the user had chosen it.
        toolbar.getMenu().performIdentifierAction(R.id.action_setting, 0);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        ScreenSteps.initSdk();
        // A master is registered before the screen opens, so the title_sure entry can open its
        // screen directly.
        ScreenSteps.register(null, 120);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(main);
        RecyclerView list = list(main, 0);

        entry(list, main.getString(R.string.title_recongnize)).performClick();
        // getNextStartedActivity removes this start, so the next assertion sees only the second
        // one.
        assertEquals(SWRecongnizeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // with a master, an entry that needs one opens at once
        entry(list, main.getString(R.string.title_sure)).performClick();
        assertEquals(SWSureActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private static RecyclerView list(MainActivity main, int page) {
        // main.list holds one fragment per page, and the page index picks the fragment whose view
        // holds the list.
        return main.list.get(page).getView().findViewById(R.id.recycleview);
    }

    /** The titles of the entries the list shows (hidden ones are collapsed and gone). */
    private static List<String> entryTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView title = child.findViewById(R.id.title);
            // Children without a title view, such as the footer, are skipped.
            if (title != null && child.getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first child whose title equals the text. An AssertionError names the title when
     * no row matches.
     */
    private static View entry(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no entry " + title);
    }
}
