/*
 * Exercises SettingActivity and the screens it opens through Robolectric. It covers the version
 * and auth code rows, the intent each row starts, language switching in LanguageActivity and the
 * recreation of a settings screen left in the background, the logo tap burst in AboutActivity that
 * turns on product mode, and how CodeActivity shows and copies the stored codes. State is shared
 * through the "init" preferences written by store and through the static flags Config.productmode
 * and App.iskaifa. setUp and tearDown both reset those flags so no test inherits another's mode.
 */
package com.lansalia.voiceaiexperience.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.voiceaiexperience.utils.AppLanguageUtils;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import testsupport.StandIns;
import testsupport.Wait;

/** The settings screen and the screens it opens (language, about, code), and the small screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private App app;

    @Before
    public void setUp() {
        app = App.getApp();
        Config.productmode = false;
        App.iskaifa = false;
    }

    @After
    public void tearDown() {
        Config.productmode = false;
        App.iskaifa = false;
    }

    private void store(String key, String value) {
        // commit writes synchronously, so each activity built afterwards reads the new value.
        app.getSharedPreferences("init", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent clickAndGetStarted(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity consumes the intent, so each click's target is read once and the
        // next call sees only the next click's intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String stringIn(Locale locale, int id) {
        // The current configuration is copied so that only the locale differs. This resolves the
        // string in that locale without changing the app's language.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(locale);
        return app.createConfigurationContext(configuration).getString(id);
    }

    @Test
    public void settingShowsVersionAndCodeAndOpensEachRow() throws Exception {
        store("language", "zh");
        store("authcode", "A1B2C3D4");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // The expected version is read from the package manager rather than written as a literal.
        // It must be non-empty so the comparison can't pass on two empty strings.
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(versionName.isEmpty());
        assertEquals(versionName, ((TextView) setting.findViewById(R.id.version)).getText().toString());
        assertEquals("A1B2C3D4", ((TextView) setting.findViewById(R.id.code)).getText().toString());
        assertEquals(View.GONE, setting.findViewById(R.id.supersettinglay).getVisibility());
        assertEquals(LanguageActivity.class.getName(), clickAndGetStarted(setting, R.id.languagelay).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), clickAndGetStarted(setting, R.id.versonlay).getComponent().getClassName());
        assertEquals(CodeActivity.class.getName(), clickAndGetStarted(setting, R.id.jihuomalay).getComponent().getClassName());
        // The agreement and privacy rows both open WebViewActivity with "title" and "url" extras,
        // which are chosen by the stored language.
        Intent agreement = clickAndGetStarted(setting, R.id.rl_registt);
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("示例科技服务协议", agreement.getStringExtra("title"));
        assertEquals("https://docs.example/doc/article-2.html", agreement.getStringExtra("url"));
        Intent privacy = clickAndGetStarted(setting, R.id.rl_privacy);
        assertEquals("示例科技隐私政策", privacy.getStringExtra("title"));
        assertEquals("https://docs.example/doc/article-1.html", privacy.getStringExtra("url"));

        // product mode shows the super setting row; English picks the English pages
        store("language", "en");
        // Language and product mode are checked on a second activity built after the change, with
        // product mode now showing the super setting row.
        Config.productmode = true;
        SettingActivity english = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, english.findViewById(R.id.supersettinglay).getVisibility());
        assertEquals(SuperSettingActivity.class.getName(), clickAndGetStarted(english, R.id.supersettinglay).getComponent().getClassName());
        privacy = clickAndGetStarted(english, R.id.rl_privacy);
        assertEquals("Example Privacy Policy", privacy.getStringExtra("title"));
        assertEquals("https://docs.example/doc/article_en-1.html", privacy.getStringExtra("url"));
    }

    @Test
    public void applyingTheOtherLanguageSwitchesStringsAndRecreatesOpenScreens() {
        // Both strings are resolved per locale up front and must differ, otherwise the later
        // checks couldn't tell which language is applied.
        String zh = stringIn(Locale.CHINESE, R.string.network_timeout);
        String en = stringIn(Locale.ENGLISH, R.string.network_timeout);
        assertNotEquals(zh, en);
        app.settingLanguage(app, "zh");
        // The controller is kept so that this same settings screen can be restarted later. Pausing
        // and stopping leaves it in the background while LanguageActivity is in front.
        ActivityController<SettingActivity> settingController = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = settingController.get();
        assertEquals(zh, setting.getString(R.string.network_timeout));
        settingController.pause().stop();

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        RecyclerView list = language.findViewById(R.id.recycleview);
        TextView menu = language.findViewById(R.id.menu);
        // Position 0 is the Chinese row and position 2 the English one. The row view's visibility
        // marks the selected language.
        View zhRow = list.findViewHolderForAdapterPosition(0).itemView;
        View enRow = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, zhRow.findViewById(R.id.row).getVisibility());
        assertEquals(View.GONE, enRow.findViewById(R.id.row).getVisibility());
        // Save starts in its dimmed colour while the selection equals the applied language.
        assertEquals(0x6600a4ff, menu.getCurrentTextColor());
        // the toolbar is light, so Save shows both dimmed and active
        int toolbar = ((ColorDrawable) language.findViewById(R.id.toolbar).getBackground()).getColor();
        assertNotEquals(toolbar, menu.getCurrentTextColor());

        // Saving with nothing changed neither closes the screen nor marks the settings screen for
        // recreation.
        menu.performClick();
        assertFalse(language.isFinishing());
        assertFalse(setting.isNeedRecreate());

        // Choosing English moves the mark to that row and switches Save to colorPrimary.
        enRow.performClick();
        assertEquals(View.GONE, zhRow.findViewById(R.id.row).getVisibility());
        assertEquals(View.VISIBLE, enRow.findViewById(R.id.row).getVisibility());
        assertEquals(language.getResources().getColor(R.color.colorPrimary), menu.getCurrentTextColor());
        assertNotEquals(toolbar, menu.getCurrentTextColor());
        menu.performClick();

        // Saving a different language finishes the screen, stores "en", switches the app's strings
        // at once and flags the background settings screen for recreation.
        assertTrue(language.isFinishing());
        assertEquals("en", app.getLanguage());
        assertEquals(en, app.getString(R.string.network_timeout));
        assertTrue(setting.isNeedRecreate());
        // Restarting through the controller lets that flag act. Idling the looper lets the
        // recreation run, after which the controller holds a new instance showing English strings.
        settingController.restart();
        idle();
        SettingActivity recreated = settingController.get();
        assertNotSame(setting, recreated);
        assertEquals(en, recreated.getString(R.string.network_timeout));
        // the language passed is the one applied, whatever is stored
        AppLanguageUtils.changeAppLanguage(app, "zh");
        assertEquals(zh, app.getString(R.string.network_timeout));
    }

    @Test
    public void fiveQuickLogoTapsTurnOnProductMode() {
        // The SDK is started first because the toast shown on success reports its config.
        StandIns.cloud();
        boolean[] answered = new boolean[1];
        VPRCSDK.getInstance().init(app, BaseActivity.getConfig(app), (result, e) -> answered[0] = true);
        Wait.until("sdk init", 10000, () -> answered[0]);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View logo = about.findViewById(R.id.logo);
        // Idling 2 s before each burst separates it from earlier taps, so each burst is judged on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Four taps are too few. Five taps 300 ms apart span 1.2 s and also leave both flags off,
        // while five taps 100 ms apart span 0.4 s and turn both on.
        tap(logo, 4, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(logo, 5, 300);
        assertFalse(Config.productmode);
        assertFalse(App.iskaifa);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(logo, 5, 100);
        assertTrue(Config.productmode);
        assertTrue(App.iskaifa);
        // The toast lists the appid, the SDK's model type, the base address and Config.ASV_CHECK,
        // in that order.
        assertEquals("config{ Appid:vai-demo-app,module:" + VPRCSDK.getInstance().getConfig().getModeltype()
                        + ",url:http://localhost:18080,asv:" + Config.ASV_CHECK + "}",
                ShadowToast.getTextOfLatestToast());
    }

    private static void tap(View view, int times, long gapMillis) {
        // The looper's clock advances by gapMillis before every tap, including the first. The
        // final idle runs anything the last click posted.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gapMillis));
            view.performClick();
        }
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void codeScreenShowsCodesAndCopiesThem() {
        store("authcode", "A1B2C3D4");
        // The screen shows only the date part of this timestamp, with slashes, as "2031/05/06".
        // The clipboard gets the stored text unchanged.
        store("authcode_expirytime", "2031-05-06 07:08:09.0");
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // The expected device code is computed with DevConst rather than written into the test.
        String device = new DevConst().getDeviceUniqueCode(app);

        assertEquals("A1B2C3D4", ((TextView) code.findViewById(R.id.mycode)).getText().toString());
        assertEquals("2031/05/06", ((TextView) code.findViewById(R.id.myextime)).getText().toString());
        TextView unique = code.findViewById(R.id.myuniquecode);
        assertEquals(device, unique.getText().toString());
        // NATIVE graphics mode performs real layout, so after idling the positions are meaningful.
        // The unique code must begin at or right of its label's right edge.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unique.getLeft() >= code.findViewById(R.id.ttxtunicode).getRight());
        // The copy button joins the auth code, the raw expiry and the device code with newlines.
        code.findViewById(R.id.toregister).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A1B2C3D4\n2031-05-06 07:08:09.0\n" + device,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shortOrBadExpiryLeavesTheLayoutText() {
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
        // The expected text is whatever the layout itself holds for myextime, read from a separate
        // inflation so it can't reflect what a screen set.
        String layoutText = ((TextView) LayoutInflater.from(code).inflate(R.layout.code, null)
                .findViewById(R.id.myextime)).getText().toString();
        // A date without a time and free text are both left unformatted, so the layout text stays.
        for (String expiry : new String[]{"2031-05-06", "expires in a year or so"}) {
            store("authcode_expirytime", expiry);
            code = Robolectric.buildActivity(CodeActivity.class).setup().get();
            assertEquals(expiry, layoutText, ((TextView) code.findViewById(R.id.myextime)).getText().toString());
        }
    }

    @Test
    public void smallScreensOpen() {
        // TestActivity only has to inflate its lvyin view and its title.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(test.findViewById(R.id.lvyin) instanceof lvyin);
        assertTrue(test.findViewById(R.id.titletext) instanceof TextView);

        // ShengwangActivity is built after StandIns.cloud() has run and the permissions are
        // granted. It must not finish itself on start.
        StandIns.cloud();
        shadowOf(app).grantPermissions(EasyPermissionDemoActivity.perm);
        ShengwangActivity shengwang = Robolectric.buildActivity(ShengwangActivity.class).setup().get();
        assertFalse(shengwang.isFinishing());
    }
}
