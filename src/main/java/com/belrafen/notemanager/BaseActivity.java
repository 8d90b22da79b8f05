/*
 * Base for the app's screens that applies the theme, night mode, language and layout direction
 * stored in AppSettings. onCreate applies those settings and snapshots them into the saved fields.
 * onResume reloads the settings and compares them with the snapshot. On any difference it clears
 * canRefresh, so subclasses skip their own refresh, and then rebuilds the activity.
 */
package com.belrafen.notemanager;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * Screen size in pixels, filled only by measureScreen.
     */
    int minSideSize, screenWidth, screenHeight;
    boolean landscape, savedDarkMode, savedRtl, canRefresh = true,
            configChanged = false, lockEnabled = true;
    int savedThemeId;
    String savedLanguage;

    void measureScreen() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        landscape = screenHeight > screenWidth;
        // The smaller side minus ten times dp12Px; for example, 1080 by 1920 with dp12Px 36 gives
        // 1080 - 360 = 720.
        minSideSize = Math.min(screenWidth, screenHeight) - AppSettings.dp12Px * 10;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are loaded before setTheme, so the stored theme applies to the views that
        // subclasses inflate after this call.
        AppSettings.loadSettings(this);
        savedThemeId = AppSettings.themeId;
        setTheme(savedThemeId);

        // On Android 10, a colorScheme of 0 maps to following the system. Otherwise the value is
        // passed straight to AppCompatDelegate as the night mode.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && AppSettings.colorScheme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        }

        savedDarkMode = AppSettings.darkTheme;
        savedLanguage = AppSettings.langCode;
        AppSettings.setLanguage(this, savedLanguage);

        savedRtl = AppSettings.useRTL;
        if (Build.VERSION.SDK_INT >= 17) {
            Resources resources = getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            // The Persian locale gives a right-to-left layout and the US locale a left-to-right
            // one.
            configuration.setLayoutDirection(AppSettings.useRTL ? new Locale("fa") : Locale.US);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        canRefresh = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppSettings.loadSettings(this);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && AppSettings.colorScheme == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppSettings.colorScheme);
        }
        AppSettings.refreshColors(this);
        // Computed before the comparison because a direction change is handled by a full restart
        // rather than recreate.
        configChanged = savedRtl != AppSettings.useRTL;
        // rebuild the activity when theme, language or layout direction changed meanwhile
        if (savedDarkMode != AppSettings.darkTheme || savedThemeId != AppSettings.themeId ||
                !savedLanguage.equals(AppSettings.langCode) || configChanged) {
            canRefresh = false;
            if (configChanged) {
                // Restarting with the same intent and finishing, without a transition animation,
                // rebuilds the screen under the new layout direction.
                startActivity(getIntent());
                finish();
                overridePendingTransition(0, 0);
            } else if (Build.VERSION.SDK_INT < 21) {
                // Below API 21, recreate is posted 50 ms later instead of being called inside
                // onResume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 50);
            } else {
                recreate();
            }
            // Date formats are rebuilt because the language may have changed.
            NoteUtils.initDateFormats();
        }
    }

}
