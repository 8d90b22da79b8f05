package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.c;

/**
 * Dialog that collects a free-text feedback message and passes itself to the host's
 * FeedbackShareListener when the share button is pressed.
 */
public class FeedbackShareDialog extends c {

    public interface FeedbackShareListener {
        void onFeedbackShared(c dialog);
    }

    FeedbackShareListener listener;
    String message;
    View contentView;
    EditText messageInput;
    Dialog dialog = null;

    @Override
    public void P() {
        // This runs before super.P(), so the dismiss message is already cleared when the
        // superclass code runs.
        if (l0() != null && z())
            l0().setDismissMessage(null);
        super.P();
    }

    @Override
    public void T() {
        super.T();
        // Both button handlers dismiss through this field, so they depend on it being set here
        // before any click.
        dialog = l0();
        // An outside tap does not close the dialog, so text already typed is kept.
        dialog.setCanceledOnTouchOutside(false);
        // Clearing both flags makes the window focusable, so the message field can bring up the
        // soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        try {
            // The host context must implement FeedbackShareListener. Otherwise a
            // ClassCastException naming the context is thrown.
            listener = (FeedbackShareListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * Null until share is pressed. After that it holds the untrimmed text, which may be empty.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(g());

        // Get the layout inflater
        LayoutInflater inflater = g().getLayoutInflater();

        contentView = inflater.inflate(R.layout.dialog_feedback_share, null);
        messageInput = contentView.findViewById(R.id.feedback_share_msg);

        TextView negativeBtn = contentView.findViewById(R.id.dialog_button_negative);
        negativeBtn.setText(R.string.cancel);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView positiveBtn = contentView.findViewById(R.id.dialog_button_positive);
        positiveBtn.setText(R.string.share_button);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored before the callback, so getMessage() called from the listener
                // returns this text.
                message = messageInput.getText().toString();
                listener.onFeedbackShared(FeedbackShareDialog.this);
                dialog.dismiss();
            }
        });

        builder.b(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(m(), R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(a(R.string.feedback_share_title));
        builder.a(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.a();
    }
}
