/*
 * Converts between integer date keys (yyyyMMdd or yyyyMMddHHmm), epoch millis and localized
 * labels, styles TextViews and spans, and derives file names, URI kinds, sort keys and word
 * counts. Most date methods read and overwrite one shared static Calendar, so each must set or
 * clear every field it later reads. The SimpleDateFormat fields stay null until initDateFormats
 * runs, and only formatDateKey builds them on demand, so initDateFormats must be called before the
 * other formatting methods. initDateFormats ends with refreshToday, which fills todayDateKey and
 * currentYear; relativeDateLabel and formatReminderTime use currentYear to decide when to print a
 * year.
 */
package com.belrafen.notemanager.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.model.NoteItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class NoteUtils
{
    /**
     * Null also marks that initCalendarNames has not run yet; that method fills it with seven
     * short weekday names, with index 0 being Sunday.
     */
    public static String[] dayNames = null;
    /**
     * Twelve short month names, January at index 0, filled by initCalendarNames in the same pass
     * as dayNames.
     */
    public static String[] monthNames;
    /** Holds -1 until refreshToday runs, then today's yyyyMMdd key (e.g. 20240305). */
    public static long todayDateKey = -1;
    /**
     * Year of the last refreshToday call; dates in another year get a year prefix only when they
     * also lie more than three months ahead.
     */
    public static int currentYear;
    /**
     * Scratch Calendar shared by the date methods. Calendar.set(year, month, day) leaves the time
     * fields as the previous call left them, so methods that compare instants clear or set the
     * time explicitly.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * This and the formatters below are null until initDateFormats builds them with the chosen
     * locale; each keeps that locale until initDateFormats runs again.
     */
    private static SimpleDateFormat shortDateFormat;
    private static SimpleDateFormat dateWithWeekdayFormat;
    private static SimpleDateFormat slashDateFormat;
    private static SimpleDateFormat yearDateFormat;
    private static SimpleDateFormat yearDateWeekdayFormat;
    private static SimpleDateFormat compactDateFormat;
    private static SimpleDateFormat compactDateTimeFormat;
    private static SimpleDateFormat monthFormat;
    private static SimpleDateFormat yearMonthFormat;
    private static SimpleDateFormat weekdayShortFormat;
    private static SimpleDateFormat weekdayFormat;
    private static SimpleDateFormat slashDateTimeFormat;
    private static SimpleDateFormat yearDateTime24Format;
    private static SimpleDateFormat yearDateTime12Format;
    /**
     * Used only on SDK 16 and below; counts down from 0xFFFFFF so generated ids stay positive.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(0xFFFFFF);
    /**
     * Compiled once on the first parseMarkdownStyles call and reused afterwards.
     */
    private static Pattern markdownPattern = null;
    /**
     * Maps a font reference to its Typeface; "0" to "5" are preloaded by ensureTypefaces and any
     * other key is added on first lookup, including the SANS_SERIF fallback, so a failed lookup is
     * not retried.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

    /**
     * Above SDK 16 the platform generator is used; otherwise ids run 0xFFFFFE, 0xFFFFFD and so on
     * down to 1, so the first call returns 16777214.
     */
    public static int newViewId() {
        int id;
        if (Build.VERSION.SDK_INT > 16) {
            id = View.generateViewId();
        } else {
            id = viewIdCounter.decrementAndGet();
            // Zero is never returned: the counter is reset to the top and the next value,
            // 0xFFFFFE, is handed out again.
            if (id == 0) {
                id = 0xFFFFFF;
                viewIdCounter.set(id);
                id = viewIdCounter.decrementAndGet();
            }
        }
        return id;
    }

    // fecha entera (yyyymmdd) desplazada por días y meses; 0 es hoy
    public static int offsetDateAsInt(int fechaInt, int numDiasDesplaz, int numMesesDesplazRec) {
        // Shifts an eight-digit key by months first and then days, and returns the result as an
        // eight-digit key; a shorter value makes substring throw.
        Calendar calendar = NoteUtils.calendar;
        int anio; int mes; int dia;
        // A zero key stands for today, via compactDateKey(0).
        if (fechaInt == 0) { fechaInt = compactDateKey(0); }
        String fechaString = String.valueOf(fechaInt);
        anio = Integer.parseInt(fechaString.substring(0, 4));
        mes = Integer.parseInt(fechaString.substring(4, 6)) - 1;
        dia = Integer.parseInt(fechaString.substring(6, 8));
        calendar.set(anio, mes, dia);
        // Months go first, and Calendar clamps the day: 20240131 plus 1 month and 1 day becomes
        // Feb 29, then Mar 1, giving 20240301.
        calendar.add(Calendar.MONTH, numMesesDesplazRec);
        calendar.add(Calendar.DAY_OF_YEAR, numDiasDesplaz);
        // Only the date is formatted, so whatever time the shared calendar holds does not reach
        // the result.
        return Integer.parseInt(compactDateFormat.format(calendar.getTimeInMillis()));
    }

    /**
     * Returns local midnight of today shifted by months and then days; days -1 and months 0 give
     * the start of yesterday.
     */
    public static long todayOffsetMillis(int days, int months) {
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns a key as a long, yyyyMMdd or, with incluirHora, yyyyMMddHHmm; 5 Mar 2024 14:07 gives
     * 20240305 or 202403051407. A zero input means now.
     */
    public static long formatDateKey(long dateMillis, boolean incluirHora) {
        if (dateMillis == 0) { dateMillis = (new Date()).getTime(); }
        SimpleDateFormat formatFecha = compactDateFormat;
        if (incluirHora) { formatFecha = compactDateTimeFormat; }
        // The formatter is checked after it is chosen, so one null check covers both formats; they
        // are built together, and this also runs refreshToday.
        if (formatFecha == null) {
            initDateFormats();
            formatFecha = compactDateFormat;
            if (incluirHora) { formatFecha = compactDateTimeFormat; }
        }
        return Long.parseLong(formatFecha.format(dateMillis));
    }

    /**
     * The first ';' field picks the step added to currentReminder: 1 a day, 2 a week, 3 a month, 4
     * a year. Any other number returns currentReminder unchanged, and a non-numeric field throws
     * NumberFormatException.
     */
    public static long nextRepeatTime(String stringRepeat, long currentReminder) {
        int repeatKind = Integer.parseInt(stringRepeat.split(";")[0]);
        calendar.setTimeInMillis(currentReminder);
        if (repeatKind == 1) // daily
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        else if (repeatKind == 2) // weekly
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        else if (repeatKind == 3) // monthly
            calendar.add(Calendar.MONTH, 1);
        else if (repeatKind == 4) // yearly
            calendar.add(Calendar.YEAR, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Fields 2 and 3 of repeatSpec give hour and minute, so the spec needs at least four fields.
     * Only the first eight digits of dateKey are read, so a twelve-digit key works too and its
     * time is ignored.
     */
    public static long reminderBoundaryMillis(String repeatSpec, long dateKey, boolean start) {
        String dateString = String.valueOf(dateKey);
        String hashToken = repeatSpec.split(";")[2];
        int hour = Integer.parseInt(hashToken);
        hashToken = repeatSpec.split(";")[3];
        int min = Integer.parseInt(hashToken);
        int anio = Integer.parseInt(dateString.substring(0, 4));
        int mes = Integer.parseInt(dateString.substring(4, 6)) - 1;
        int dia = Integer.parseInt(dateString.substring(6, 8));
        // The start bound is hh:mm:00.000 and the end bound is hh:mm:59.999, so together they
        // cover the whole minute; for 20240305 with 8 and 30 the start is 5 Mar 2024 08:30:00.000
        // local time.
        if (start) {
            calendar.set(anio, mes, dia, hour, min, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.set(anio, mes, dia, hour, min, 59);
            calendar.set(Calendar.MILLISECOND, 999);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Fills the cache with the built-in fonts on first use, then resolves any other reference as a
     * font resource name of this package.
     */
    public static Typeface loadTypeface(Context context, String fontRef) {
        if (typefaceCache.isEmpty()) { ensureTypefaces(context); }
        Typeface typeface = typefaceCache.get(fontRef);
        // A name with no matching resource makes getFont throw NotFoundException, and that case
        // falls back to SANS_SERIF.
        if (typeface == null) {
            try {
                typeface = ResourcesCompat.getFont(context,
                        context.getResources().getIdentifier(fontRef, "font",
                                context.getPackageName()));
            } catch (Resources.NotFoundException | NullPointerException e) {
                typeface = Typeface.SANS_SERIF;
            }
            // Whatever was resolved, the fallback included, is cached so the resource lookup runs
            // once per reference.
            typefaceCache.put(fontRef, typeface);
        }
        return typeface;
    }

    /**
     * Marks every match of optionSearch in highlightable with the theme highlight color, changing
     * the passed SpannableString in place and returning it.
     */
    public static SpannableString highlightMatches(Context context, SpannableString highlightable, String optionSearch) {
        // Only '*' and '?' are made literal, so "what?" searches for a literal "what?"; other
        // regex characters in the search still work as regex, and a pattern that fails to compile
        // leaves the text unmarked.
        optionSearch = optionSearch.replace("*", "\\*").replace("?", "\\?");
        try {
            Pattern searchTermPattern = Pattern.compile(optionSearch.toLowerCase());
            // Both the pattern and the text are lowercased, which makes the match
            // case-insensitive.
            Matcher matcher = searchTermPattern.matcher(highlightable.toString().toLowerCase());
            BackgroundColorSpan highlightSpan = new BackgroundColorSpan(AppSettings.resolveAttrColor(
                    context, R.attr.themeColorHighlight));
            // A span object can be attached to a Spannable only once, so CharacterStyle.wrap gives
            // each match its own wrapper around the shared color span.
            while (matcher.find())
                { highlightable.setSpan(CharacterStyle.wrap(highlightSpan), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
        } catch (PatternSyntaxException pse) {
            // invalid search pattern: nothing highlighted
        }
        return highlightable;
    }

    /**
     * Sets the day of year inside whatever year the shared calendar last held: day 60 prints "Feb
     * 29" in a leap year and "Mar 1" otherwise.
     */
    public static String formatDayOfYearShort(int dayOfYear) {
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        return shortDateFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Despite its name, dateMillis is a date key: eight digits yyyyMMdd or twelve digits
     * yyyyMMddHHmm.
     */
    public static String formatDateTimeLabel(long dateMillis) {
        String dateString = String.valueOf(dateMillis);
        int mes = Integer.parseInt(dateString.substring(4, 6)) - 1;
        int anio = Integer.parseInt(dateString.substring(0, 4));
        int dia = Integer.parseInt(dateString.substring(6, 8));
        // Keys without a time are shown at 07:30.
        int min = 30; int hour = 7;
        if (dateString.length() > 8) { // hora y minuto
            hour = Integer.parseInt(dateString.substring(8, 10));
            min = Integer.parseInt(dateString.substring(10, 12));
        }
        // 202403051407 prints "2024 Mar 5, 14:07" in 24-hour mode, or "2024 Mar 5, 2:07 PM" with
        // an English locale in 12-hour mode.
        calendar.set(anio, mes, dia, hour, min);
        if (AppSettings.time24h)
            return yearDateTime24Format.format(calendar.getTime());
        else
            return yearDateTime12Format.format(calendar.getTime());
    }

    /**
     * Picks the string by comparing the two counts: ancla greater gives backup_more, smaller gives
     * less, equal gives same_number.
     */
    public static String compareCountLabel(Context context, int ancla, int nueva) {
        String resultado;
        if (ancla > nueva)
            resultado = context.getString(R.string.backup_more);
        else if (ancla < nueva)
            resultado = context.getString(R.string.less);
        else
            resultado = context.getString(R.string.same_number);
        return resultado;
    }

    /**
     * For a future instant, builds text for the time still to go, with the reminder_time_in
     * prefix; any other value is used as given, as a duration.
     */
    public static String timeUntilLabel(Context context, long millis) {
        String restine = "";
        boolean future = false;
        if (millis > (new Date()).getTime()) {
            future = true;
            millis = millis - (new Date().getTime());
        }
        // Hours are taken out first and the rest is converted to whole minutes, so seconds are
        // dropped: 7,500,000 ms gives 2 hours and 5 minutes.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis = millis - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (future) { restine = context.getString(R.string.reminder_time_in) + " "; }
        if (hours > 0)
            { restine = restine + hours + " " + context.getString(R.string.hours_short) + " "; }
        if (hours > 0 && minutes > 0)
            { restine = restine + context.getString(R.string.and) + " "; }
        // With hours and minutes both zero, meaning under a minute, the text ends in "< 1" plus
        // the minutes string; whole hours get no minute part.
        if (minutes > 0)
            { restine = restine + minutes + " " + context.getString(R.string.minutes_short); }
        else if (hours == 0 && minutes == 0)
            { restine = restine + "< 1 " + context.getString(R.string.minutes_short); }
        return restine;
    }

    /**
     * The first value larger than the second gives newer, smaller gives older, and equal gives
     * same_date.
     */
    public static String compareDateLabel(Context context, long ltlt, long ggtt) {
        if (ltlt > ggtt) {
            return context.getString(R.string.newer);
        } else if (ltlt < ggtt) {
            return context.getString(R.string.older);
        }
        return context.getString(R.string.same_date);
    }

    /**
     * Accepts -1, which gives the pinned string, date keys of 8 or 12 digits, or epoch millis,
     * which have 13 digits for dates from 2001 on.
     */
    public static String relativeDateLabel(Context context, long millis, boolean descriptive, boolean retornoWeekday) {
        String stringDate = String.valueOf(millis);
        int hour = 0;
        int min = 0;
        if (millis != -1) {
            // Fewer than 13 digits means a date key; its optional hour and minute are read from
            // digits 8 to 11.
            if (stringDate.length() < 13) {
                int mes;
                int anio;
                int dia;
                if (stringDate.length() > 8) {
                    hour = Integer.parseInt(stringDate.substring(8, 10));
                    min = Integer.parseInt(stringDate.substring(10, 12));
                }
                mes = Integer.parseInt(stringDate.substring(4, 6)) - 1;
                anio = Integer.parseInt(stringDate.substring(0, 4));
                dia = Integer.parseInt(stringDate.substring(6, 8));
                // Clearing first also zeroes the milliseconds, which set(year, month, day, hour,
                // minute, second) would otherwise keep from an earlier use.
                calendar = clearTime(calendar);
                calendar.set(anio, mes, dia, hour, min, 0);
            } else {
                // Millis are cut to local midnight so they can be compared with today's midnight.
                calendar.setTimeInMillis(millis);
                calendar = clearTime(calendar);
            }
            // realHoy is a separate Calendar that walks to the comparison days while the shared
            // calendar keeps the target date.
            Calendar realHoy = Calendar.getInstance();
            realHoy.setTime(new Date());
            realHoy = clearTime(realHoy);
            // Exactly today's midnight gives the today string, capitalized when descriptive.
            if (calendar.getTimeInMillis() == realHoy.getTimeInMillis()) {
                stringDate = context.getString(R.string.today);
                if (descriptive)
                    stringDate = stringDate.substring(0, 1).toUpperCase() + stringDate.substring(1);
            } else if (calendar.getTimeInMillis() < realHoy.getTimeInMillis()) {
                // realHoy is now yesterday's midnight; a match gives yesterday, and when
                // descriptive it is capitalized and followed by ", MMM d".
                realHoy.add(Calendar.DAY_OF_YEAR, -1);
                if (calendar.getTimeInMillis() == realHoy.getTimeInMillis()) { // ayer
                    stringDate = context.getString(R.string.yesterday);
                    if (descriptive) {
                        String diaFecha = shortDateFormat.format(calendar.getTimeInMillis());
                        stringDate = stringDate.substring(0, 1).toUpperCase() + stringDate.substring(1) + ", " + diaFecha;
                    }
                } else {
                    // Older dates get "MMM d", or "MMM d, EE" with retornoWeekday, unless the next
                    // check finds them more than a month back.
                    if (retornoWeekday) {
                        stringDate = dateWithWeekdayFormat.format(calendar.getTimeInMillis());
                    } else {
                        stringDate = shortDateFormat.format(calendar.getTimeInMillis());
                    }
                    // realHoy goes back to today and then one month earlier. With today 2024-03-15
                    // the limit is 2024-02-15, so 2024-02-14 prints "2024/02/14" ("yyyy MMM d, EE"
                    // when descriptive) and 2024-02-20 prints "Feb 20".
                    realHoy.add(Calendar.DAY_OF_YEAR, 1);
                    realHoy.add(Calendar.MONTH, -1);
                    if (calendar.getTimeInMillis() < realHoy.getTimeInMillis()) {
                        stringDate = slashDateFormat.format(calendar.getTimeInMillis());
                        if (descriptive)
                            stringDate = yearDateWeekdayFormat.format(calendar.getTimeInMillis());
                    }
                }
            } else {
                // Future dates default to "MMM d", and tomorrow gets its own string.
                stringDate = shortDateFormat.format(calendar.getTimeInMillis());
                realHoy.add(Calendar.DAY_OF_YEAR, 1);
                if (calendar.getTimeInMillis() == realHoy.getTimeInMillis())
                    { stringDate = context.getString(R.string.tomorrow); }
                else {
                    // The limit becomes today plus three months. With today 2024-11-10, 2025-01-05
                    // stays "Jan 5", while 2025-03-01 has both a different year and a later date,
                    // so it prints "2025 Mar 1".
                    realHoy.add(Calendar.DAY_OF_YEAR, -1);
                    realHoy.add(Calendar.MONTH, 3);
                    if (calendar.get(Calendar.YEAR) != currentYear && calendar.getTimeInMillis() > realHoy.getTimeInMillis())
                        { stringDate = yearDateFormat.format(calendar.getTimeInMillis()); }
                }
            }
        } else { stringDate = context.getString(R.string.reminder_pinned); }
        return stringDate;
    }

    /**
     * Asks the content resolver for name columns and returns the first non-empty value, reduced to
     * its last path segment; if nothing usable comes back, the name is taken from the URI string
     * itself.
     */
    public static String fileNameFromUri(Context context, Uri uri) {
        String[] columns;
        // From SDK 29 the "_data" path column is not requested; before that it comes first, so a
        // file path wins over the display name.
        if (Build.VERSION.SDK_INT >= 29) {
            columns = new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.TITLE};
        } else {
            columns = new String[] {"_data", OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.TITLE};
        }
        String result = null;
        Cursor cursor = null;
        // A provider that rejects the query or the permission leaves cursor null, which leads to
        // the fallback from the URI string.
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
        } catch (IllegalArgumentException | SecurityException e) {
            // ignore
        }
        if (cursor != null && cursor.moveToFirst()) {
            for (String column : columns) {
                int columnPos = cursor.getColumnIndex(column);
                if (columnPos > -1) {
                    result = cursor.getString(columnPos);
                    // Values holding a '/' are full paths, so only the part after the last
                    // separator is kept.
                    if (result != null && result.contains("/"))
                        { result = fileNameFromPath(result); }
                }
                // Columns are tried in array order and the first non-empty value stops the loop.
                if (result != null && !result.isEmpty()) { break; }
            }
        }
        // The cursor is closed before the fallback, on every path where the query returned one.
        if (cursor != null) { cursor.close(); }
        if (result == null || result.isEmpty())
            { result = fileNameFromPath(uri.toString()); }
        return result;
    }

    /**
     * Builds a lowercase regex fragment in which every vowel, plain or accented, becomes a class
     * of its variants, and '*' and '?' become literal classes: "Café" gives "c[aáàäâã]f[eéèëê]".
     */
    public static String accentInsensitivePattern(String inputPart) {
        // The chained replacements cannot hit each other's output, because each inserted class
        // holds only variants of its own vowel. In the replacement strings, \\[ and \\] produce
        // literal brackets.
        return inputPart.toLowerCase().replaceAll("[aáàäâã]", "\\[aáàäâã\\]")
                .replaceAll("[eéèëê]", "\\[eéèëê\\]")
                .replaceAll("[iíìî]", "\\[iíìî\\]").replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]")
                .replaceAll("[uúùüû]", "\\[uúùüû\\]").replace("*", "[*]").replace("?", "[?]");
    }

    public static String formatMonth(Calendar mCurrentCalendar) {
        return monthFormat.format(mCurrentCalendar.getTime());
    }

    /**
     * Splits on reg as literal text, not as a regex, and keeps empty pieces at the start, middle
     * and end: "a||b|" split on "|" gives "a", "", "b", "". reg must not be empty, or the loop
     * cannot advance.
     */
    public static List<String> splitKeepEmpty(String text, String reg) {
        List<String> list = new ArrayList<String>();
        int index = text.indexOf(reg);
        while (index >= 0) {
            if (index > 0) {
                list.add(text.substring(0, index));
            } else {
                list.add("");
            }
            // When the separator ends the text, the remainder becomes empty, and that empty piece
            // is added after the loop.
            if (text.length() > index + reg.length()) {
                text = text.substring(index + reg.length());
            } else {
                text = "";
            }
            index = text.indexOf(reg);
        }
        // The part after the last separator is always added, so text without the separator comes
        // back as a one-item list.
        list.add(text);
        return list;
    }

    /**
     * Runs only while the cache is empty. Keys "0" to "2" are the platform families, and "3" to
     * "5" are copied from TextViews of an inflated layout, so fonts set in XML are reused without
     * loading them again.
     */
    static void ensureTypefaces(Context c) {
        if (typefaceCache.isEmpty()) {
            typefaceCache.put("0", Typeface.SANS_SERIF);
            typefaceCache.put("1", Typeface.SERIF);
            typefaceCache.put("2", Typeface.MONOSPACE);
            // the remaining typefaces are taken from the views of a layout
            View minifacer = View.inflate(c, R.layout.absurd_text_font, null);
            typefaceCache.put("3", ((TextView) minifacer.findViewById(R.id.font_serif_mono)).getTypeface());
            typefaceCache.put("4", ((TextView) minifacer.findViewById(R.id.font_casual)).getTypeface());
            typefaceCache.put("5", ((TextView) minifacer.findViewById(R.id.font_cursive)).getTypeface());
        }
    }

    /**
     * Same as the four-argument form with no size offset.
     */
    public static void applyStyle(Context cx, String FORMATOChaine, TextView objetoTV) {
        applyStyle(cx, FORMATOChaine, objetoTV, 0);
    }

    /**
     * Does nothing for an empty string. The underline is applied to the text the view holds now,
     * so the text must be set before this call; a later setText drops it.
     */
    public static void applyStyle(Context cx, String FORMATOChaine, TextView objetoTV, int sizeOffset) {
        // FORMATO: nombreFont|sizeTamFont|posColorCELL|alineaJustif|negrita|cursiva|subraya
        if (!FORMATOChaine.isEmpty()) {
            String[] FORMATO = FORMATOChaine.split("\\|");
            int estelo = 0; // estilo de Typeface: normal, negrita, cursiva, ambas
            String namegad = FORMATO[0];
            // The size field is a step from a base of 17 units of AppSettings.text1Sp: step 2 with
            // offset 1 gives 18 × text1Sp pixels.
            int coordsize = Integer.parseInt(FORMATO[1]) - sizeOffset;
            int coordcolor = Integer.parseInt(FORMATO[2]);
            objetoTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    AppSettings.text1Sp * (17 + coordsize));
            // Field 2 is an index into ColorPalette's list colors.
            objetoTV.setTextColor(ColorPalette.getListColor(coordcolor));
            // Strings with only three fields fall back to view-start alignment; field 3, when
            // present, is passed directly to setTextAlignment as the alignment constant.
            if (FORMATO.length > 3) {
                if (Build.VERSION.SDK_INT >= 17)
                    { objetoTV.setTextAlignment(Integer.parseInt(FORMATO[3])); }
                // Once a fifth field exists, fields 5 and 6 are read as well, so such strings need
                // all seven fields.
                if (FORMATO.length > 4) {
                    estelo = Integer.parseInt(FORMATO[4]); // negrita
                    // Typeface defines BOLD as 1, ITALIC as 2 and BOLD_ITALIC as 3, so adding 2
                    // for italic to the bold flag (0 or 1) yields the combined style.
                    if (Integer.parseInt(FORMATO[5]) == 1) { estelo += 2; } // cursiva
                    if (Integer.parseInt(FORMATO[6]) == 1) { // subrayado
                        CharSequence textSt = objetoTV.getText(); //obtener texto
                        SpannableString spanString = new SpannableString(textSt);
                        spanString.setSpan(new UnderlineSpan(), 0, textSt.length(), 0);
                        objetoTV.setText(spanString); //pone a texto creado
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= 17)
                    { objetoTV.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START); }
            }
            // The style is given to setTypeface together with the cached face, so a font without a
            // bold or italic variant is drawn with a synthetic one.
            objetoTV.setTypeface(loadTypeface(cx, namegad), estelo);
        }
    }

    /**
     * Clears each data source whose code is in appliedSources, working from the last entry to the
     * first. It returns false if any directory or storage clear reported false; code 0 never
     * affects the result, and unknown codes are skipped.
     */
    public static boolean ensureSourcesReady(Context context, List<Integer> appliedSources) {
        boolean all = true;
        for (int i = appliedSources.size() - 1; i >= 0; i--) {
            switch (appliedSources.get(i)) {
                // Resets the database, inserts the default category, reloads the category cache,
                // deletes work files and sets the AppSettings flags below.
                case 0: // db
                    NoteDatabase dbHelper = NoteDatabase.getInstance(context);
                    dbHelper.resetDatabase();
                    AppSettings.setDbEmpty(context, true);
                    String defaultCatName = context.getString(R.string.default_cat_0);
                    dbHelper.insertCategory(new NoteItem(defaultCatName, 0, 0));
                    CategoryCache.loadCategories(dbHelper);
                    NoteStorage.deleteWorkFiles(context);
                    AppSettings.reserved = true;
                    AppSettings.initialized = true;
                    AppSettings.dbWasEmpty = true;
                    AppSettings.pendingReload = true;
                    AppSettings.pendingSync = true; break;
                case 1: // files
                    // Code 1 clears the directory passed as null and the media directory; codes 2
                    // and 3 clear the named subdirectories.
                    all &= NoteStorage.clearDirectory(context, null);
                    all &= NoteStorage.clearMediaDir(context); break;
                case 2: // saved
                    all &= NoteStorage.clearDirectory(context, context.getString(R.string.saved_notes_dir));
                    break;
                case 3:
                    all &= NoteStorage.clearDirectory(context, "thumbs"); break;
                case 4:
                    all &= NoteStorage.clearStorage(context);
            }
        }
        return all;
    }

    /**
     * weekday is a Calendar constant, SUNDAY (1) to SATURDAY (7); the day is moved within the week
     * the shared calendar holds, and the full name is returned.
     */
    public static String weekdayName(int weekday) {
        calendar.set(Calendar.DAY_OF_WEEK, weekday);
        return weekdayFormat.format(calendar.getTimeInMillis());
    }

    public static String formatWeekdayName(long time) {
        return weekdayFormat.format(time);
    }

    /**
     * Like relativeDateLabel for epoch millis, but it adds "at h:mm" for reminders today,
     * tomorrow, or less than a month ahead; -1 gives the pinned string.
     */
    public static String formatReminderTime(Context context, long reminderTime) {
        String stringDate = String.valueOf(reminderTime);
        Boolean todayCase = false;
        if (reminderTime != -1) {
            // The date is truncated only for the day comparisons; the real time is reloaded
            // further down.
            calendar.setTimeInMillis(reminderTime);
            calendar = clearTime(calendar);
            // Any time earlier today still counts as today and shows its time.
            Calendar realHoy = Calendar.getInstance();
            realHoy.setTime(new Date());
            realHoy = clearTime(realHoy);
            if (calendar.getTimeInMillis() == realHoy.getTimeInMillis()) {
                stringDate = context.getString(R.string.today);
                todayCase = true;
            } else if (calendar.getTimeInMillis() < realHoy.getTimeInMillis()) {
                realHoy.add(Calendar.DAY_OF_YEAR, -1);
                if (calendar.getTimeInMillis() == realHoy.getTimeInMillis()) { // ayer
                    stringDate = context.getString(R.string.yesterday);
                } else {
                    // Past days before yesterday print "MMM d, EE", or "yyyy/MM/dd" when they are
                    // more than one month back.
                    stringDate = dateWithWeekdayFormat.format(calendar.getTimeInMillis());
                    realHoy.add(Calendar.DAY_OF_YEAR, 1);
                    realHoy.add(Calendar.MONTH, -1);
                    if (calendar.getTimeInMillis() < realHoy.getTimeInMillis()) {
                        stringDate = slashDateFormat.format(calendar.getTimeInMillis());
                    }
                }
            } else {
                stringDate = shortDateFormat.format(calendar.getTimeInMillis());
                realHoy.add(Calendar.DAY_OF_YEAR, 1);
                if (calendar.getTimeInMillis() == realHoy.getTimeInMillis()) {
                    stringDate = context.getString(R.string.tomorrow);
                    todayCase = true;
                } else {
                    realHoy.add(Calendar.DAY_OF_YEAR, -1);
                    // realHoy becomes today plus one month, and only dates strictly before it get
                    // a time.
                    realHoy.add(Calendar.MONTH, 1);
                    if (calendar.getTimeInMillis() < realHoy.getTimeInMillis())
                        { todayCase = true; }
                    // Two more months make the limit three months, the same year rule as in
                    // relativeDateLabel.
                    realHoy.add(Calendar.MONTH, 2);
                    if (calendar.get(Calendar.YEAR) != currentYear && calendar.getTimeInMillis() > realHoy.getTimeInMillis())
                        { stringDate = yearDateFormat.format(calendar.getTimeInMillis()); }
                }
            }
            // Restores the full instant that clearTime removed, so the hour and minute can be
            // read.
            calendar.setTimeInMillis(reminderTime);
            if (todayCase) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int min = calendar.get(Calendar.MINUTE);
                String minuteString = String.valueOf(min);
                // Minutes are padded to two digits: 9:05 rather than 9:5.
                if (minuteString.length() < 2) { minuteString = "0" + minuteString; }
                String labelAmPm = "";
                // In 12-hour mode, hour 0 shows as 12 with the am string, 12 stays 12 with pm, and
                // 13 to 23 drop by 12 with pm.
                if (!AppSettings.time24h) {
                    if (hour >= 12) {
                        if (hour > 12) { hour = hour - 12; }
                        labelAmPm = context.getString(R.string.time_pm);
                    }
                    else { if (hour == 0) { hour = 12; } labelAmPm = context.getString(R.string.time_am); }
                }
                stringDate = stringDate + " " + context.getString(R.string.reminder_time_at)
                        + " " + hour + ":" + minuteString + labelAmPm;
            }
        } else {
            stringDate = context.getString(R.string.reminder_pinned);
        }
        return stringDate;
    }

    /**
     * Maps lowercase accented vowels to plain ones; uppercase is left as it is, since sortKey
     * lowercases before calling this.
     */
    private static String stripAccents(String s) {
        return s.replace("á", "a").replace("à", "a").replace("ä", "a").replace("â", "a").replace("ã", "a")
                .replace("é", "e").replace("è", "e").replace("ë", "e").replace("ê", "e")
                .replace("í", "i").replace("ì", "i").replace("ï", "i").replace("î", "i")
                .replace("ó", "o").replace("ò", "o").replace("ö", "o").replace("ô", "o").replace("õ", "o")
                .replace("ú", "u").replace("ù", "u").replace("ü", "u").replace("û", "u");
    }

    public static String formatShortDate(Calendar calendarValue) {
        return shortDateFormat.format(calendarValue.getTime());
    }

    /**
     * Needs initDateFormats to have run, for the weekday and month formats, and builds the arrays
     * only once.
     */
    public static void initCalendarNames() {
        if (dayNames == null) {
            dayNames = new String[7];
            // Setting DAY_OF_WEEK to SUNDAY and stepping one day at a time makes index 0 Sunday,
            // whatever day the locale starts its week on.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            for (int i = 0; i < 7; i++) {
                dayNames[i] = weekdayShortFormat.format(calendar.getTime());
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            monthNames = new String[12];
            // Adding whole months keeps each step in the next month even when the day of month is
            // clamped, so index i holds month i.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            for (int i = 0; i < 12; i++) {
                monthNames[i] = monthFormat.format(calendar.getTime());
                calendar.add(Calendar.MONTH, 1);
            }
        }
    }

    /**
     * Returns the 1-based month of an eight-digit key: 20240305 gives 3, unlike Calendar's 0-based
     * months.
     */
    public static int extractMonth(int yyyymmdd) {
        return Integer.parseInt(String.valueOf(yyyymmdd).substring(4, 6));
    }

    /**
     * Counts a word for non-empty text plus one for each separator (whitespace, newline or '↩')
     * followed by a non-separator: "a  b\nc" gives 1 + 2 = 3.
     */
    public static int countWords(String text) {
        final String WORD_SEPARATOR = "[\\s\n↩][^\\s\n↩]";
        int wordCount = text.isEmpty() ? 0 : 1;
        try {
            Pattern wordPat = Pattern.compile(WORD_SEPARATOR);
            Matcher matcher = wordPat.matcher(text);
            while (matcher.find()) { wordCount += 1; }
        } catch (PatternSyntaxException pse) {
            // ignore
        }
        return wordCount;
    }

    public static String formatSlashDateTime(long millis) {
        return slashDateTimeFormat.format(millis);
    }

    /**
     * Builds every formatter with one locale: the app language when one is set, otherwise the
     * system locale if AppSettings accepts it, and otherwise Locale.US.
     */
    public static void initDateFormats() {
        Locale eloca = Locale.getDefault();
        if (AppSettings.langCode != null && !AppSettings.langCode.isEmpty()) {
            eloca = new Locale(AppSettings.langCode);
        } else { // system language
            if (!AppSettings.isEnglishGroup(eloca) && !AppSettings.isExtendedLocale(eloca))
                { eloca = Locale.US; }
        }
        shortDateFormat = new SimpleDateFormat("MMM d", eloca);
        dateWithWeekdayFormat = new SimpleDateFormat("MMM d, EE", eloca);
        yearDateFormat = new SimpleDateFormat("yyyy MMM d", eloca);
        yearDateWeekdayFormat = new SimpleDateFormat("yyyy MMM d, EE", eloca);
        slashDateFormat = new SimpleDateFormat("yyyy/MM/dd", eloca);
        compactDateFormat = new SimpleDateFormat("yyyyMMdd", eloca);
        compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmm", eloca);
        monthFormat = new SimpleDateFormat("MMM", eloca);
        yearMonthFormat = new SimpleDateFormat("yyyy MMM", eloca);
        weekdayShortFormat = new SimpleDateFormat("E", eloca);
        weekdayFormat = new SimpleDateFormat("EEEE", eloca);
        slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", eloca);
        yearDateTime24Format = new SimpleDateFormat("yyyy MMM d, HH:mm", eloca);
        yearDateTime12Format = new SimpleDateFormat("yyyy MMM d, h:mm a", eloca);
        // today's key and year are refreshed under the same call, so they match the new
        // formatters.
        refreshToday();
    }

    /**
     * Compares by local midnight. This also zeroes the time of the caller's calendarNota and
     * overwrites the shared calendar.
     */
    public static boolean isSameDayAsToday(Calendar calendarNota) {
        NoteUtils.calendar.setTimeInMillis((new Date()).getTime());
        NoteUtils.calendar.set(Calendar.HOUR_OF_DAY, 0); NoteUtils.calendar.set(Calendar.MINUTE, 0);
        NoteUtils.calendar.set(Calendar.SECOND, 0); NoteUtils.calendar.set(Calendar.MILLISECOND, 0);
        calendarNota.set(Calendar.HOUR_OF_DAY, 0); calendarNota.set(Calendar.MINUTE, 0);
        calendarNota.set(Calendar.SECOND, 0); calendarNota.set(Calendar.MILLISECOND, 0);
        return NoteUtils.calendar.getTimeInMillis() == calendarNota.getTimeInMillis();
    }

    /**
     * Reads only the year and month digits, so the key needs at least six digits. The day is set
     * to 1 so the month cannot roll over: 20240315 gives "2024 Mar".
     */
    public static String formatYearMonth(int date) {
        String sDate = String.valueOf(date);
        int anio = Integer.parseInt(sDate.substring(0, 4));
        int mes = Integer.parseInt(sDate.substring(4, 6)) - 1;
        calendar.set(anio, mes, 1);
        return yearMonthFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Year of the instant in the default time zone, as text.
     */
    public static String yearOf(long dateMillis) {
        calendar.setTimeInMillis(dateMillis);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    public static String fileNameFromPath(String path) {
        // A trailing '/' is dropped first so that the last segment is not empty.
        if (path.endsWith("/")) { path = path.substring(0, path.length() - 1); }
        String result = path.substring(path.lastIndexOf("/") + 1);
        try { // the last segment may be URL-encoded
            result = URLDecoder.decode(result, "UTF-8");
            // Decoding can expose ':' and '/' that were encoded inside the segment, so the name is
            // cut again after each one.
            if (result.contains(":")) { // keep the part after the last ':'
                result = result.substring(result.lastIndexOf(":") + 1);
            }
            if (result.contains("/")) { // keep the part after the last '/'
                result = result.substring(result.lastIndexOf("/") + 1);
            }
        } catch (UnsupportedEncodingException e) {
            result = result.replace("%20", " ");
            if (result.contains("%2F"))
                { result = result.substring(result.lastIndexOf("%2F") + 3); }
        }
        return result;
    }

    /**
     * Zeroes hour, minute, second and millisecond in place and returns the same instance so calls
     * can be chained.
     */
    private static Calendar clearTime(Calendar instance) {
        instance.set(Calendar.HOUR_OF_DAY, 0); instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0); instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }

    /**
     * Call again after midnight so todayDateKey and currentYear follow the date.
     */
    public static void refreshToday() {
        // When the formats are still null, formatDateKey builds them, and initDateFormats calls
        // refreshToday again before returning; that inner call finds the formats set, so the
        // nesting stops after one level.
        todayDateKey = formatDateKey(0, false);
        calendar.setTime(new Date());
        currentYear = calendar.get(Calendar.YEAR);
    }

    /**
     * Converts an eight-digit key to millis at local midnight through compactDateFormat; if that
     * parse fails, it reads the digits by hand instead.
     */
    public static long parseCompactDate(int date) {
        Long milis = null;
        try {
            calendar.setTime(compactDateFormat.parse(String.valueOf(date)));
            milis = calendar.getTimeInMillis();
        } catch (ParseException p) {
            p.printStackTrace();
        }
        if (milis == null) {
            String custStr = String.valueOf(date);
            int anio = Integer.parseInt(custStr.substring(0, 4));
            int mes = Integer.parseInt(custStr.substring(4, 6)) - 1;
            int dia = Integer.parseInt(custStr.substring(6, 8));
            calendar.set(anio, mes, dia);
            milis = calendar.getTimeInMillis();
        }
        return milis;
    }

    /**
     * Converts a twelve-digit key to millis at second zero: 202403051407 gives 5 Mar 2024
     * 14:07:00.000 local time; an eight-digit key makes substring throw.
     */
    public static long toMinuteMillis(long input) {
        String dateStr = String.valueOf(input);
        int anio = Integer.parseInt(dateStr.substring(0, 4));
        int mes = Integer.parseInt(dateStr.substring(4, 6)) - 1;
        int dia = Integer.parseInt(dateStr.substring(6, 8));
        int hour = Integer.parseInt(dateStr.substring(8, 10));
        int min = Integer.parseInt(dateStr.substring(10, 12));
        calendar.set(anio, mes, dia, hour, min, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // acent insensitiva; elimina signos no alfanuméricos al principio, y los números y palabras foreign al final
    public static String sortKey(String txt) {
        // Builds a key where plain comparison sorts groups in this order: text starting with a–z,
        // then other letters, then digits, then text with no letter or digit, then blank text. The
        // groups come from 0, 5, 6, 7 or 8 leading FINo characters followed by the text.
        String FINo = "\uFEFC"; // ordena después de las letras
        if (txt != null && !txt.isEmpty()) {
            // quitar otros signos de formateo de texto de los primeros chars
            txt = txt.toLowerCase().replace("**", "").replace("__", "");
            txt = txt.replace("↩", " ").replace("|", " ").trim();
            if (!txt.isEmpty()) {
                // a partir del primer caracter alfanumérico
                int startref = 0;
                // Leading symbols are skipped: "¡hola" sorts as "hola".
                while (startref < txt.length() && !Character.isLetterOrDigit(txt.charAt(startref))) {
                    startref = startref + 1;
                }
                if (startref < txt.length()) {
                    txt = txt.substring(startref);
                    // Only the first 40 characters, counted after the skipped symbols, take part
                    // in the key.
                    if (txt.length() > 40) txt = txt.substring(0, 40);
                    txt = stripAccents(txt);
                    // A digit start adds six FINo: "3 peras" sorts after every letter.
                    if (Character.isDigit(txt.charAt(0))) {
                        txt = FINo + FINo + FINo + FINo + FINo + FINo + txt;
                    } else if ((int) txt.charAt(0) > 122) { // beyond 'z'
                        txt = FINo + FINo + FINo + FINo + FINo + txt;
                    }
                } else {
                    // Text with no letter or digit keeps its symbols behind seven FINo, so at the
                    // seventh position FINo sorts it after digit entries.
                    txt = FINo + FINo + FINo + FINo + FINo + FINo + FINo + txt;
                }
            } else {
                // Text made only of markers, spaces, '|' or '↩', as well as null or empty input,
                // gets eight FINo and sorts last.
                txt = FINo + FINo + FINo + FINo + FINo + FINo + FINo + FINo;
            }
        } else {
            txt = FINo + FINo + FINo + FINo + FINo + FINo + FINo + FINo;
        }
        return txt;
    }

    /**
     * Local midnight of the day that contains dayMillis, in the default time zone.
     */
    public static long startOfDay(long dayMillis) {
        calendar.setTimeInMillis(dayMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * True for media URIs, in plain or encoded form, and for URIs of the downloads provider.
     */
    public static boolean isMediaOrDownloadUri(String uri) {
        return NoteUtils.isMediaUri(uri) ||
                uri.startsWith("content://com.android.providers.downloads");
    }

    /**
     * Today's or the given instant's key as an int: 5 Mar 2024 gives 20240305. Unlike
     * formatDateKey, it does not build the formats itself.
     */
    public static int compactDateKey(long optionMillis) {
        if (optionMillis == 0) { optionMillis = (new Date()).getTime(); }
        return Integer.parseInt(compactDateFormat.format(optionMillis));
    }

    /**
     * Also matches the URL-encoded form "content%3A%2F%2Fmedia", which appears when a media URI is
     * embedded in another string.
     */
    public static boolean isMediaUri(String uri) {
        return uri.startsWith("content://media") || uri.contains("content%3A%2F%2Fmedia");
    }

    /**
     * Local midnight of the instant's day, through clearTime.
     */
    public static long truncateToDay(long input) {
        calendar.setTimeInMillis(input);
        calendar = clearTime(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Any content URI except those starting with the external-media or downloads-provider
     * prefixes.
     */
    public static boolean isExternalContentUri(String uri) {
        return uri.startsWith("content://")
                && !uri.startsWith("content://media/external")
                && !uri.startsWith("content://com.android.providers.downloads");
    }

    /**
     * Drops seconds and milliseconds and keeps the minute.
     */
    public static long truncateToMinute(long input) {
        calendar.setTimeInMillis(input);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isContentUri(String uri) {
        return uri.startsWith("content://");
    }

    /**
     * Turns the markers **text** (bold), __text__ (italic) and --text-- (underline), plus four
     * two-marker combinations, into spans and removes the markers. Text between markers must not
     * contain that marker's character; anything unmatched stays as typed.
     */
    public static SpannableString parseMarkdownStyles(String input) {
        StyleSpan styleBold = new StyleSpan(Typeface.BOLD);
        StyleSpan styleItalics = new StyleSpan(Typeface.ITALIC);
        UnderlineSpan styleUnderline = new UnderlineSpan();
        if (markdownPattern == null) {
            // Combinations come first so "**__x__**" is not taken as plain bold. Each alternative
            // begins with the start of input or one character that is not the marker, and that
            // character is part of the match.
            markdownPattern = Pattern.compile("(?:^|[^*])\\*{2}_{2}([^_]+)_{2}\\*{2}|(?:^|[^_])_{2}\\*{2}([^*]+)\\*{2}_{2}|(?:^|[^*])\\*{2}-{2}([^-]+)-{2}\\*{2}|(?:^|[^*])_{2}-{2}([^-]+)-{2}_{2}|(?:^|[^*])\\*{2}([^*]+)\\*{2}|(?:^|[^_])_{2}([^_]+)_{2}|(?:^|[^-])-{2}([^-]+)-{2}");
        }
        Matcher matcher = markdownPattern.matcher(input);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // beginIndex is the input index from which text has not yet been copied into the output.
        int beginIndex = 0;
        // difLem counts the marker characters removed so far, which turns an input index into an
        // output index.
        int difLem = 0;
        while (matcher.find()) {
            String some1 = matcher.group(1); // bold italics
            String some2 = matcher.group(2); // bold italics
            String some3 = matcher.group(3); // bold underline
            String some4 = matcher.group(4); // italics underline
            String some5 = matcher.group(5); // bold
            String some6 = matcher.group(6); // italics
            String some7 = matcher.group(7); // underline
            if (some1 != null || some2 != null) {
                // A combination has four marker characters on each side, and matcher.start()
                // usually points at the preceding character, hence +5 for the text start and -4
                // for its end.
                int b = matcher.start() + 5; int e = matcher.end() - 4;
                // For a match at input start there is no preceding character, so b is one too far.
                // b == e catches the case of one character of text: "**__y__**" gives b 5 and e 5,
                // corrected to 4.
                if (b == e) {
                    b = b - 1;
                } else if (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == (some1 != null ? '*' : '_')) {
                    b = b - 1;
                }
                // Copies the text before the opening markers, including the preceding character,
                // then only the styled text.
                stringBuilder.append(input.substring(beginIndex, b - 4));
                stringBuilder.append(input.substring(b, e));
                // The four opening markers are counted before spans are placed and the four
                // closing markers after, so later matches shift by all eight.
                difLem = difLem + 4; b = b - difLem; e = e - difLem;
                // Each range gets its own wrapper, because one span object can be attached to a
                // Spannable only once.
                stringBuilder.setSpan(CharacterStyle.wrap(styleBold), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(CharacterStyle.wrap(styleItalics), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 4;
            } else if (some3 != null) {
                int b = matcher.start() + 5; int e = matcher.end() - 4;
                if (b == e || (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == '*')) {
                    b = b - 1;
                }
                stringBuilder.append(input.substring(beginIndex, b - 4));
                stringBuilder.append(input.substring(b, e));
                difLem = difLem + 4; b = b - difLem; e = e - difLem;
                stringBuilder.setSpan(CharacterStyle.wrap(styleBold), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(CharacterStyle.wrap(styleUnderline), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 4;
            } else if (some4 != null) {
                int b = matcher.start() + 5; int e = matcher.end() - 4;
                if (b == e || (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == '_')) {
                    b = b - 1;
                }
                stringBuilder.append(input.substring(beginIndex, b - 4));
                stringBuilder.append(input.substring(b, e));
                difLem = difLem + 4; b = b - difLem; e = e - difLem;
                stringBuilder.setSpan(CharacterStyle.wrap(styleItalics), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(CharacterStyle.wrap(styleUnderline), b, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 4;
            } else if (some5 != null) {
                // Single styles have two markers per side. For "x **y** z", the match starts at
                // index 1, b is 4 and e is 5; "x " and "y" are copied, and the span lands at
                // output 2 to 3 in "x y z".
                int b = matcher.start() + 3; int e = matcher.end() - 2;
                if (b == e || (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == '*')) {
                    b = b - 1;
                }
                stringBuilder.append(input.substring(beginIndex, b - 2));
                stringBuilder.append(input.substring(b, e));
                difLem = difLem + 2;
                stringBuilder.setSpan(CharacterStyle.wrap(styleBold), b - difLem, e - difLem, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 2;
            } else if (some6 != null) {
                int b = matcher.start() + 3; int e = matcher.end() - 2;
                if (b == e || (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == '_')) {
                    b = b - 1;
                }
                stringBuilder.append(input.substring(beginIndex, b - 2));
                stringBuilder.append(input.substring(b, e));
                difLem = difLem + 2;
                stringBuilder.setSpan(CharacterStyle.wrap(styleItalics), b - difLem, e - difLem, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 2;
            } else if (some7 != null) {
                int b = matcher.start() + 3; int e = matcher.end() - 2;
                if (b == e || (beginIndex == 0 && matcher.start() == 0 && input.charAt(0) == '-')) {
                    b = b - 1;
                }
                stringBuilder.append(input.substring(beginIndex, b - 2));
                stringBuilder.append(input.substring(b, e));
                difLem = difLem + 2;
                stringBuilder.setSpan(CharacterStyle.wrap(styleUnderline), b - difLem, e - difLem, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                difLem = difLem + 2;
            }
            // The next copied slice starts after the closing markers.
            beginIndex = matcher.end();
        }
        // The text after the last match is copied unchanged, so input with no markers comes back
        // as plain text.
        stringBuilder.append(input.substring(beginIndex));
        return new SpannableString(stringBuilder);
    }

}
