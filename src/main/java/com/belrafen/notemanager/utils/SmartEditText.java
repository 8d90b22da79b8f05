/*
 * An EditText that records a Back key seen in onKeyPreIme, before the input method handles it, and
 * lets callers read that flag once through consumeBackPressed, which resets it.
 */
package com.belrafen.notemanager.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class SmartEditText extends AppCompatEditText {

    boolean backPressed = false;

    public SmartEditText(Context context) {
        super(context);
    }

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean consumeBackPressed() {
        boolean result = backPressed;
        if (backPressed) {
            backPressed = false;
        }
        return result;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Any Back event, key down or up, sets the flag, and the event still reaches the
        // superclass unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backPressed = true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
