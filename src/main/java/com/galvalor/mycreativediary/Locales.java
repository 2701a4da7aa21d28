/*
 * Sets the app language from a screen of buttons and applies it at once. language maps the clicked
 * view's id to a language code and saves it under "locale" in the app's shared preferences. It
 * then applies the locale to the base context's resources and as the default locale. Finally it
 * reloads the page type names and closes the screen. The "default" choice, taken for any id
 * outside the switch, follows the system locale instead.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class Locales extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locales);
    }

    /**
     * Only the clicked view's id picks the code, so a button whose id has no case falls to
     * "default".
     */
    public void language(View view) {
        SharedPreferences spData = this.getSharedPreferences("com.galvalor.mycreativediary", Context.MODE_PRIVATE);
        String lang;
        switch (view.getId()) {
            case R.id.english:
                lang = "en";
                break;
            case R.id.russian:
                lang = "ru";
                break;
            case R.id.french:
                lang = "fr";
                break;
            case R.id.german:
                lang = "de";
                break;
            case R.id.polish:
                lang = "pl";
                break;
            case R.id.hungary:
                lang = "hu";
                break;
            case R.id.korean:
                lang = "ko";
                break;
            case R.id.italian:
                lang = "it";
                break;
            case R.id.czech:
                lang = "cs";
                break;
            case R.id.slovak:
                lang = "sk";
                break;
            case R.id.serbian:
                lang = "sr";
                break;
            case R.id.spanish:
                lang = "es";
                break;
            case R.id.portuguese:
                lang = "pt";
                break;
            case R.id.ukrainian:
                lang = "uk";
                break;
            case R.id.turkish:
                lang = "tr";
                break;
            case R.id.indonesian:
                lang = "in";
                break;
            case R.id.dutch:
                lang = "nl";
                break;
            case R.id.romanian:
                lang = "ro";
                break;
            default:
                lang = "default";
                break;
        }
        // The raw code is stored, including the literal "default" for the system choice.
        spData.edit().putString("locale", lang).apply();
        // The configuration object is changed in place and then passed back through
        // updateConfiguration, so resources load for the new locale.
        Configuration config = getBaseContext().getResources().getConfiguration();
        // appLocale keeps the chosen code, "default" included, while languageCode below holds the
        // resolved language.
        VariableStorage.appLocale = lang;
        if (!lang.equals("default")) {
            // new Locale(lang) takes a bare language code, so the chosen locale carries no region.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            // The default option goes back to the system's language.
            config.locale = Resources.getSystem().getConfiguration().locale;
            Locale.setDefault(config.locale);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        // After the default branch this holds the system's language, for example "ru" on a Russian
        // system, rather than the word default.
        VariableStorage.languageCode = config.locale.getLanguage();
        // The type names are reloaded so lists such as the page chooser show them in the new
        // language.
        Utils.initSnames(getApplicationContext());
        this.finish();
    }
}
