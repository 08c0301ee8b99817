/*
 * Application subclass that keeps a static reference to itself, records live activities and the
 * most recently resumed one through lifecycle callbacks, and offers static helpers for screen
 * metrics, locale, version, manifest meta-data and toasts. onCreate must run first: it assigns the
 * static app that most helpers read, registers the callbacks, caches the screen size, then applies
 * the saved or system language. The language choice is stored under the "language" key of the
 * "init" preferences, and an empty value falls back to the device locale.
 */
package com.lansalia.voiceaiexperience;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lansalia.voiceaiexperience.data.DataConfig;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.voiceaiexperience.model.MessageTable;
import com.lansalia.voiceaiexperience.ui.BaseActivity;
import com.lansalia.voiceaiexperience.ui.BaseTwoActivity;
import com.lansalia.voiceaiexperience.utils.AppLanguageUtils;
import com.lansalia.vprcjavasdk.ErrorCodeInterpreter;
import com.voiceaitech.authcenter.ActivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class App extends Application implements Application.ActivityLifecycleCallbacks{
    /**
     * Gates App.showToast: while false, that method posts nothing; no shown code sets it.
     */
    public static boolean iskaifa;
    public static App app;

    /**
     * Last activity passed to onActivityResumed; it is cleared only when that same activity is
     * destroyed, so it can still point to a paused or stopped activity.
     */
    private Activity foregroundac;

    /**
     * initScreenDensity_ByResources and getLocal dereference App.app directly, so they must run
     * after onCreate assigns it; getVersion and getVersionCode catch any exception and return ""
     * or -1 instead.
     */
    public static class PhoneInfo{
        public static int screenwidth ;
        public static int screenheight ;
        public static float screendensity;

        public static int screendensityDpi;

        /**
         * A one-time snapshot taken from onCreate; the static fields change only when this is
         * called again, so later rotation or display changes are not reflected.
         */
        public static void initScreenDensity_ByResources() {

            DisplayMetrics dm= app.getResources().getDisplayMetrics();
            screenwidth = dm.widthPixels;
            screenheight = dm.heightPixels;
            screendensity =  dm.density;
            screendensityDpi =  dm.densityDpi;
        }

        public static Locale getLocal(){
            Locale locale;
            // On API 24 and later the first entry of the locale list is the primary locale; older
            // versions only expose the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale =App.app.getResources().getConfiguration().getLocales().get(0);
            } else{
                locale =App.app.getResources().getConfiguration().locale;
            }

            return locale;
        }

        public static String getVersion() {
            try {
                PackageManager manager = App.app.getPackageManager();
                PackageInfo info = manager.getPackageInfo(App.app.getPackageName(), 0);
                return info.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        public static int getVersionCode() {
            try {
                PackageManager manager = App.app.getPackageManager();
                PackageInfo info = manager.getPackageInfo(App.app.getPackageName(), 0);
                //返回版本信息
                return info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        public static String getPhoneInfo() {
            return "手机信息:"
                    + "Product Model: " + android.os.Build.MODEL + ","
                    + "SDK_INT: " + android.os.Build.VERSION.SDK_INT + ","
                    + "CPU_ABI: " + android.os.Build.CPU_ABI + ","
                    + "RELEASE: " + Build.VERSION.RELEASE;
        }
    }
    /**
     * Every activity created and not yet destroyed, in creation order; changeLanguage walks it to
     * flag pages for recreation.
     */
    List<Activity> activities=new ArrayList<>();

    /**
     * Posting to the main looper lets callers on any thread show a toast.
     */
    public static void showToast(final String str) {
        if (iskaifa) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getApp(), str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because PhoneInfo and getLanguage, called in the next
        // steps, read App.app.
        app=this;
        registerActivityLifecycleCallbacks(this);
        registerActivityLifecycleCallbacks(ActivityUtil.getInstance());
        PhoneInfo.initScreenDensity_ByResources();

        // Runs before any activity exists, so the list is empty here and only the app-level locale
        // is changed.
        changeLanguage(this,getLanguage());

        // Gives the SDK's error-code interpreter the app's message table.
        ErrorCodeInterpreter.e= MessageTable.getInstance();

        DataConfig.init(this);

    }

    /**
     * Returns the string stored under key s in the manifest meta-data, or null when the package
     * lookup fails or the key holds no string.
     */
    public static String getMetaData(Context context , String s) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String msg=null;
        if (appInfo != null) {
            msg = appInfo.metaData.getString(s,null);
        }
        Logger.i("matadate","key"+s+"value"+msg);

        return msg;

    }

    public Activity getForegroundAc() {
        return foregroundac;
    }

    /**
     * Unlike foregroundac, this asks the system: it returns true only when a running process whose
     * name equals the package name has IMPORTANCE_FOREGROUND, and false when the process list is
     * null.
     */
    public static boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = app.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes in secondary dex files can be loaded once
        // onCreate runs.
        MultiDex.install(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new primary language, and only on API 24 and later; the saved language is
        // not reapplied here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.e("app","onConfigurationChanged"+newConfig.getLocales().get(0).getLanguage());
        }
    }

    public static App getApp(){
        return app;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Only this object's callbacks are removed; the ActivityUtil listener stays registered.
        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundac=activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);

        // Identity check so a destroyed activity clears foregroundac only when it is the one
        // recorded.
        if (foregroundac==activity){
            foregroundac=null;
        }
    }

    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // The result is true whenever the FLAG_DEBUGGABLE bit is set in flags; any exception
            // falls through to false.
            boolean is= (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Logger.i("matadate","是否调试模式："+is);

            return is;
        } catch (Exception e) {

        }
        return false;
    }

    @SuppressLint({"ApplySharedPref", "WrongConstant"})
    public void settingLanguage(Context context, String language){
        SharedPreferences sp=getSharedPreferences("init", Context.MODE_APPEND);
        // commit writes synchronously, so the choice is on disk before the locale is applied and
        // getLanguage returns it on the next launch.
        sp.edit().putString("language",language).commit();
        changeLanguage(context,language);
    }

    public void changeLanguage(Context context, String language){
        // Applies the locale, then flags each tracked BaseActivity or BaseTwoActivity for
        // recreation; other activity types keep their current strings.
        AppLanguageUtils.changeAppLanguage(context,language);
        //看看有没有需要重启的页面
        for (Activity activity : activities) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setNeedRecreate(true);
            }
            if (activity instanceof BaseTwoActivity) {
                ((BaseTwoActivity) activity).setNeedRecreate(true);
            }
        }
    }

    public String getLanguage(){
        SharedPreferences sp=getSharedPreferences("init", Context.MODE_APPEND);
        String saved_language = sp.getString("language", "");
        // Example: a stored "" yields the device language, such as "zh", while a stored "en" is
        // returned as is, whatever the device locale.
        if (saved_language.equals("")) {
            saved_language = PhoneInfo.getLocal().getLanguage();
        }
        return saved_language;
    }

    public void pringLanguageList() {
        // Logs each default locale at verbose level on API 24 and later; nothing is logged on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList languageList = LocaleList.getDefault();
            for (int i = 0; i < languageList.size(); i++) {
                Logger.v("Language", "Language " + i + " = " + languageList.get(i).toString());
            }
        }
    }
    //获取IMEI 
    public String getIMEI() {
        // getDeviceId throws SecurityException without the phone-state permission, and that is not
        // caught here; a null or blank ID falls back to DevConst.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String imei=telephonyManager.getDeviceId();
        if (imei==null||imei.trim().equals("")){
            DevConst d=new DevConst();
            return d.getIMEI(this);
        }
        return imei;
    }


}
