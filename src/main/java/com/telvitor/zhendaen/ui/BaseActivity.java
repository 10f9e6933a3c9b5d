/*
 * Applies the language saved in preferences to this activity's resources on every onCreate, so
 * each screen extending it is shown in that language. The stored code is mapped to a fixed locale.
 * Before Android N this goes through the single locale field; from N on it goes through a
 * one-entry LocaleList.
 */
package com.telvitor.zhendaen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import com.telvitor.zhendaen.util.SharedPreferencesUtil;

import java.util.Locale;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLanguageConfiguration();
    }

    /**
     * Returns a context built from the updated configuration. onCreate ignores that return value
     * and relies on updateConfiguration having changed the resources in place.
     */
    protected Context setupLanguageConfiguration() {
        String language = new SharedPreferencesUtil(BaseActivity.this).getLanguage();
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // A code other than the five listed leaves the current locale untouched. A null code
            // would throw here, since switching on a null String throws NullPointerException.
            switch (language) {
                case "en":
                    configuration.locale = Locale.ENGLISH;
                    break;
                case "fr":
                    configuration.locale = Locale.FRANCE;
                    break;
                case "de":
                    configuration.locale = Locale.GERMANY;
                    break;
                case "us":
                    configuration.locale = Locale.US;
                    break;
                case "nl":
                    configuration.locale = new Locale("nl", "NL");
                    break;
            }
        } else {
            // Starts from the default locale, so on N and later an unknown code sets the list to
            // the default rather than keeping the current one.
            LocaleList localeList = new LocaleList(Locale.getDefault());
            switch (language) {
                case "en":
                    localeList = new LocaleList(Locale.ENGLISH);
                    break;
                case "fr":
                    localeList = new LocaleList(Locale.FRANCE);
                    break;
                case "de":
                    localeList = new LocaleList(Locale.GERMANY);
                    break;
                case "us":
                    localeList = new LocaleList(Locale.US);
                    break;
                case "nl":
                    localeList = new LocaleList(new Locale("nl", "NL"));
                    break;
            }
            configuration.setLocales(localeList);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return createConfigurationContext(configuration);

    }
}
