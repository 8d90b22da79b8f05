/*
 * Collects a free-text message to share and hands it to the hosting activity. onAttach() requires
 * the host to implement FeedbackShareListener. Pressing Share copies the typed text into message,
 * calls onFeedbackShared() with this fragment so getMessage() can be read, and then dismisses;
 * Cancel only dismisses.
 */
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
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

public class FeedbackShareDialog extends DialogFragment {

    public interface FeedbackShareListener {
        void onFeedbackShared(DialogFragment dialog);
    }

    /**
     * Set in onAttach() by casting the context, so a host that does not implement the interface
     * fails as soon as the fragment is attached.
     */
    FeedbackShareListener listener;
    /**
     * Null until Share is pressed; it then holds the text exactly as typed, with no trimming.
     */
    String message;
    View contentView;
    EditText messageInput;
    Dialog dialog = null;

    @Override
    public void onDestroyView() {
        // This runs before super.onDestroyView(), so the dismiss message is already cleared when the
        // superclass code runs.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        // Tapping outside does not close it, so a stray touch does not discard a typed message.
        dialog.setCanceledOnTouchOutside(false);
        // Clearing both flags makes the window focusable so the text field can take keyboard
        // input.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (FeedbackShareListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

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
                // The text is copied before the listener runs, so getMessage() already returns it
                // during the callback.
                message = messageInput.getText().toString();
                listener.onFeedbackShared(FeedbackShareDialog.this);
                dialog.dismiss();
            }
        });

        builder.setView(contentView);

        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        dialogTitleText.setText(getString(R.string.feedback_share_title));
        builder.setCustomTitle(dialogTitle);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
