/*
 * Loads color string arrays from resources and turns indexes into parsed color ints, choosing
 * light or dark variants from AppSettings.darkTheme. init must run before any getter, because
 * every array and the colors list start out null. colors is one flat list: two theme-dependent
 * header colors, black, white, then the 400 and 150 resource arrays. resetHeaderColors swaps only
 * the first two entries when the theme changes. The bg50, bg100 and stroke getters wrap the index
 * with modulo; the others do not.
 */
package com.belrafen.notemanager.model;

import android.content.Context;
import android.graphics.Color;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorPalette {
    public static String[] bgColors50;
    private static String[] bgColors100;
    private static String[] bgColors100Dark;
    private static String defaultTextColor = "#FF202020";
    /**
     * Number of header entries at the front of colors that resetHeaderColors replaces; init sets
     * it to 2.
     */
    public static int fixedCount;
    public static List<String> colors;
    private static String[] strokeColors;
    private static String[] strokeColorsDark;
    private static String[] bgColors75Dark;
    private static String[] colors400;

    public static int getBg50Color(int i) {
        return getBg50ColorForTheme(i, AppSettings.darkTheme);
    }

    public static int getBg50ColorForTheme(int i, boolean dark) {
        // Modulo wraps large indexes: with 10 entries, index 12 reads entry 2. A negative index
        // still throws. In dark theme the index is ignored and defaultTextColor is returned for
        // every value.
        String str = bgColors50[i % bgColors50.length];
        if (dark) {
            str = defaultTextColor;
        }
        return Color.parseColor(str);
    }

    // Replaces the two theme-dependent colors at the start of the list
    public static void resetHeaderColors() {
        // Needs init to have run, so that colors holds at least two entries. Removing index 0
        // twice drops the old header pair before the new pair is inserted at 0 and 1.
        colors.remove(0);
        colors.remove(0);
        if (AppSettings.darkTheme) {
            colors.add(0, "#afafaf");
            colors.add(1, "#676767");
            return;
        }
        colors.add(0, "#000000");
        colors.add(1, "#5a5a5a");
    }

    public static synchronized void init(Context context) {
        bgColors50 = context.getResources().getStringArray(R.array.default_bg_colors_50);
        bgColors100 = context.getResources().getStringArray(R.array.default_bg_colors_100);
        bgColors75Dark = context.getResources().getStringArray(R.array.bg_colors_75_dark);
        bgColors100Dark = context.getResources().getStringArray(R.array.default_bg_colors_100_dark);
        strokeColors = context.getResources().getStringArray(R.array.default_stroke_colors_250);
        strokeColorsDark = context.getResources().getStringArray(R.array.default_stroke_colors_250_dark);
        colors400 = context.getResources().getStringArray(R.array.default_colors_400);
        // A new list is built on each call, so a reference to the old list keeps the old contents.
        colors = new ArrayList<>();
        if (AppSettings.darkTheme) {
            colors.add("#afafaf");
            colors.add("#676767");
        } else {
            colors.add("#000000");
            colors.add("#5a5a5a");
        }
        fixedCount = 2;
        // After this, index 2 is black, index 3 is white, and colors400 starts at index 4.
        colors.add("#000000");
        colors.add("#FFFFFF");
        colors.addAll(Arrays.asList(colors400));
        colors.addAll(Arrays.asList(context.getResources().getStringArray(R.array.default_colors_150)));
    }

    public static int randomIndex() {
        // The result runs from 0 to length minus 3, so the last two bg50 entries are never picked;
        // with 10 entries it returns 0 through 7.
        return (int) (Math.random() * ((double) (bgColors50.length - 2)));
    }

    public static int getBg100Color(int i) {
        return getBg100ColorForTheme(i, AppSettings.darkTheme);
    }

    public static int getBg100ColorForTheme(int i, boolean dark) {
        String str = bgColors100[i % bgColors100.length];
        if (dark) {
            str = bgColors100Dark[i % bgColors100Dark.length];
        }
        return Color.parseColor(str);
    }

    public static int getListColor(int i) {
        // Indexes the flat list directly, so i must lie between 0 and colors.size() minus 1; for
        // example, 3 gives white.
        return Color.parseColor(colors.get(i));
    }

    public static int getStrokeColorForTheme(int i, boolean dark) {
        String str = strokeColors[i % strokeColors.length];
        if (dark) {
            str = strokeColorsDark[i % strokeColorsDark.length];
        }
        return Color.parseColor(str);
    }

    public static int getColor400(int i) {
        // An out-of-range index falls back to entry 0 instead of wrapping. In dark theme the same
        // index reads strokeColorsDark, which must have at least as many entries.
        if (i >= colors400.length) {
            i = 0;
        }
        String str = colors400[i];
        if (AppSettings.darkTheme) {
            str = strokeColorsDark[i];
        }
        return Color.parseColor(str);
    }

    public static int getBg75Color(int i) {
        // There is no wrap or fallback here: i must be valid in bgColors50 and, in dark theme,
        // also in bgColors75Dark.
        String str = bgColors50[i];
        if (AppSettings.darkTheme) {
            str = bgColors75Dark[i];
        }
        return Color.parseColor(str);
    }

    public static int getStrokeColor(int i) {
        return getStrokeColorForTheme(i, AppSettings.darkTheme);
    }
}
