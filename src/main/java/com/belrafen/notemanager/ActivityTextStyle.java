/*
 * Edits a seven-field text style in a live preview and hands it back to the caller. onCreate fills
 * the style array from saved state or the intent extra, registers every button with onClick, and
 * shows the preview. Each click changes one field of that array and calls showStyle, which
 * reapplies the whole joined string to the preview. onSaveInstanceState and returnStyle join the
 * same array with "|", so a restored screen and the returned result carry the same format.
 */
package com.belrafen.notemanager;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrafen.notemanager.model.ColorPalette;
import com.belrafen.notemanager.utils.NoteUtils;

/**
 * Edits one text style, "font|size|color|alignment|bold|italic|underline" as NoteUtils.applyStyle
 * reads it. The "section" and "textStyle" extras come back with RESULT_OK. With "requireConfirm"
 * only the save button returns the style; otherwise leaving with back returns it too.
 */
public class ActivityTextStyle extends BaseActivity implements View.OnClickListener {
    /**
     * Cycle order for the alignment button; a stored alignment not in this array restarts the
     * cycle at its first entry.
     */
    private static final int[] ALIGNMENTS = {View.TEXT_ALIGNMENT_VIEW_START, View.TEXT_ALIGNMENT_CENTER, View.TEXT_ALIGNMENT_VIEW_END};
    /**
     * Defaults for fields the given style lacks: a style with only three fields keeps the last
     * four of these.
     */
    private final String[] style = {"0", "0", "0", String.valueOf(View.TEXT_ALIGNMENT_VIEW_START), "0", "0", "0"};
    private int section;
    private boolean requireConfirm;
    private TextView preview;
    private CharSequence sample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_style);
        // The colour button takes the palette size, so the palette must exist before the first
        // click.
        if (ColorPalette.colors == null) ColorPalette.init(this);
        Intent intent = getIntent();
        section = intent.getIntExtra("section", 0);
        requireConfirm = intent.getBooleanExtra("requireConfirm", false);
        // Saved state wins over the extra, so edits made before a configuration change are kept.
        String given = savedInstanceState != null ? savedInstanceState.getString("textStyle")
                : intent.getStringExtra("textStyle");
        if (given != null && !given.isEmpty()) {
            String[] fields = given.split("\\|");
            // Fields past the seventh are dropped.
            System.arraycopy(fields, 0, style, 0, Math.min(fields.length, style.length));
        }
        preview = findViewById(R.id.text_style_preview);
        // Kept so that showStyle can start each preview from the layout's own text.
        sample = preview.getText();
        int[] ids = {R.id.text_style_font, R.id.text_style_smaller, R.id.text_style_bigger, R.id.text_style_color,
                R.id.text_style_align, R.id.text_style_bold, R.id.text_style_italic, R.id.text_style_underline, R.id.text_style_save};
        for (int id : ids) findViewById(id).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.text_style_bold)).setChecked("1".equals(style[4]));
        ((CheckBox) findViewById(R.id.text_style_italic)).setChecked("1".equals(style[5]));
        ((CheckBox) findViewById(R.id.text_style_underline)).setChecked("1".equals(style[6]));
        showStyle();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.text_style_font) {
            // Fonts "0" to "5" are the built-in ones; a named font resource goes back to "0".
            int font = style[0].length() == 1 ? "012345".indexOf(style[0]) : -1;
            // For example "3" becomes "4" and "5" wraps to "0".
            style[0] = String.valueOf((font + 1) % 6);
        } else if (id == R.id.text_style_smaller || id == R.id.text_style_bigger) {
            int size = Integer.parseInt(style[1]) + (id == R.id.text_style_bigger ? 1 : -1);
            // Size steps are clamped to -5..15, so pressing bigger at 15 leaves 15 and smaller at
            // -5 leaves -5.
            style[1] = String.valueOf(Math.max(-5, Math.min(15, size)));
        } else if (id == R.id.text_style_color) {
            // Steps through the palette indices and wraps to 0 after the last one.
            style[2] = String.valueOf((Integer.parseInt(style[2]) + 1) % ColorPalette.colors.size());
        } else if (id == R.id.text_style_align) {
            int next = 0;
            // Finds the current alignment's index and takes the next: CENTER at index 1 gives
            // VIEW_END, and VIEW_END wraps to VIEW_START.
            for (int i = 0; i < ALIGNMENTS.length; i++)
                if (String.valueOf(ALIGNMENTS[i]).equals(style[3])) next = (i + 1) % ALIGNMENTS.length;
            style[3] = String.valueOf(ALIGNMENTS[next]);
        } else if (id == R.id.text_style_save) {
            returnStyle();
            return;
        } else {
            // Only the three check boxes reach this branch, so the cast holds; field 4 is bold, 5
            // italic and 6 underline.
            String value = ((CheckBox) v).isChecked() ? "1" : "0";
            style[id == R.id.text_style_bold ? 4 : id == R.id.text_style_italic ? 5 : 6] = value;
        }
        showStyle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textStyle", TextUtils.join("|", style));
    }

    @Override
    public void onBackPressed() {
        // Without setResult the caller gets RESULT_CANCELED and no style.
        if (requireConfirm) super.onBackPressed();
        else returnStyle();
    }

    private void showStyle() {
        preview.setText(sample);
        NoteUtils.applyStyle(this, TextUtils.join("|", style), preview);
    }

    private void returnStyle() {
        Intent data = new Intent();
        data.putExtra("section", section);
        data.putExtra("textStyle", TextUtils.join("|", style));
        setResult(RESULT_OK, data);
        finish();
    }
}
