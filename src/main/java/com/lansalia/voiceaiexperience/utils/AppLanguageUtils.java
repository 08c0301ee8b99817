/*
 * Maps a short language code to a Locale and applies it to Android resources. changeAppLanguage
 * rewrites the application-wide configuration in place. On Android N and later, attachBaseContext
 * instead builds a new context whose configuration carries that locale. Both paths resolve the
 * code through getLocaleByLanguage, so any code that is not in the table falls back to Chinese.
 */
package com.lansalia.voiceaiexperience.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.lansalia.voiceaiexperience.Logger;

import java.util.HashMap;
import java.util.Locale;

public class AppLanguageUtils {

    /**
     * getLocaleByLanguage consults only this table, so adding an entry here is what makes a new
     * code take effect.
     */
    public static HashMap<String, Locale> mAllLanguages = new HashMap<String, Locale>(8) {
        {
            put("en", Locale.ENGLISH);
            put("zh", Locale.CHINESE);
        }
    };

    public static void changeAppLanguage(Context context, String language) {
        // 采用Android默认的api更新语言
        Resources sResources = context.getApplicationContext().getResources();
        Configuration configuration = sResources.getConfiguration();
        Locale locale = getLocaleByLanguage(language);
        // setLocale exists only from API 17, so older releases need the public locale field
        // written directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        sResources.updateConfiguration(configuration, sResources.getDisplayMetrics());
    }

    public static Context attachBaseContext(Context context, String language) {
        // Below N the given context is returned unchanged, so callers on those releases rely on
        // changeAppLanguage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        return context;
    }

    public static  Locale getLocaleByLanguage(String language) {
        // 根据实际情况返回app的语言
        Locale retLocale = Locale.CHINESE;
        if (mAllLanguages.containsKey(language)) {
            retLocale = mAllLanguages.get(language);
        }
        return retLocale;
    }


    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language){
        Resources sResources = context.getResources();
        Locale locale = getLocaleByLanguage(language);
        Logger.e("language","local" + locale.getLanguage());
        Configuration configuration = sResources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        sResources.updateConfiguration(configuration,sResources.getDisplayMetrics());
        // The configuration is pushed into the existing resources and also used to create a new
        // context; callers attach the returned context as their base.
        return context.createConfigurationContext(configuration);
    }
}
