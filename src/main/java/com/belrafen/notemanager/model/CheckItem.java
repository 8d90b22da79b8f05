package com.belrafen.notemanager.model;

import android.content.Context;

import com.belrafen.notemanager.R;

public class CheckItem {
    private boolean checked;
    private String text;

    // Stored form is "<0|1>=<text>", with '=' in the text escaped as "&equals;"
    public CheckItem(String str) {
        // split drops trailing empty strings, so "1=" yields one part and an empty text. Only a
        // leading "1" means checked; any other flag is unchecked.
        String[] split = str.split("=");
        this.checked = split[0].equals("1");
        if (split.length == 1) {
            this.text = "";
        } else {
            this.text = split[1].replaceAll("&equals;", "=");
        }
    }

    public CheckItem(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public String toStorageString() {
        String str;
        StringBuilder sb = new StringBuilder();
        if (checked) {
            str = "1";
        } else {
            str = "0";
        }
        sb.append(str);
        sb.append("=");
        // Escaping '=' keeps the text from adding parts when the string is split on reload, e.g.
        // unchecked "a=b" is stored as "0=a&equals;b".
        sb.append(this.text.replaceAll("=", "&equals;"));
        return sb.toString();
    }

    public void toggle() {
        checked = !checked;
    }

    public String toDisplayText(Context ctx) {
        String prefix;
        if (checked) {
            prefix = ctx.getString(R.string.checkitem_selected);
        } else {
            prefix = ctx.getString(R.string.checkitem_empty);
        }
        return prefix + " " + text;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }
}
