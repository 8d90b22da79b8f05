/*
 * Shows a confirmation dialog built from custom layouts and reports the user's choice to the
 * hosting activity. onAttach casts the host to CloneConfirmListener, and onCreateDialog inflates
 * the message, the buttons and the title. onStart stores the shown Dialog in the dialog field,
 * which the cancel and continue handlers use to dismiss it. A third button that opens
 * ActivityUriPermits appears only if enableSeeMore was called on a new enough API level before the
 * dialog was built. That flag is kept in the saved state, so a recreated dialog shows the same
 * buttons.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class CloneConfirmDialog extends DialogFragment {
    
    /**
     * The host activity, cast in onAttach. The cancel and continue handlers notify it before
     * dismissing.
     */
    private CloneConfirmListener listener2;
    /**
     * Null until onStart assigns getDialog(). The click handlers dereference it, which works
     * because clicks can only arrive once the dialog is showing.
     */
    private Dialog dialog = null;
    
    private boolean seeMoreEnabled = false;
    
    public CloneConfirmDialog() {
    }
    
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the old Dialog from
        // reporting a dismissal when only the view is being torn down.
        if ( (getDialog() != null) && (getRetainInstance()) )
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if ((dialog != null) && (dialog.getWindow() != null)) {
            // Taps outside do not cancel, so the user has to choose one of the buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().clearFlags(131080);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host does not implement the listener, rethrowing with
            // the host's description.
            listener2 = (CloneConfirmListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }
    
    /**
     * Becomes true only on API 19 or newer; on older versions the call leaves the flag false. It
     * only has an effect if it runs before onCreateDialog builds the buttons.
     */
    void enableSeeMore() {
        seeMoreEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("seeMoreEnabled", seeMoreEnabled);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Context context = requireContext();
        
        if (savedInstanceState != null) {
            // Restores the flag after recreation, falling back to the current field value when the
            // key is absent.
            seeMoreEnabled = savedInstanceState.getBoolean("seeMoreEnabled", seeMoreEnabled);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View rootView = View.inflate(context, R.layout.dialog_confirm, null);
    
        TextView confirmMsg = rootView.findViewById(R.id.dialog_confirm_msg);
        confirmMsg.setText(R.string.confirm_clone_msg);
        // getDimension already returns pixels, so the size is applied as PX to avoid scaling the
        // sp value a second time.
        confirmMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_sp17));
        
        //Negative button
        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener2.onCancel(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });
        
        //Positive button
        TextView positiveButton = rootView.findViewById(R.id.dialog_button_positive);
        positiveButton.setText(R.string.continue_);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener2.onReminderSaved(CloneConfirmDialog.this);
                dialog.dismiss();
            }
        });
    
        // Only this branch makes the neutral button visible; otherwise it keeps the visibility the
        // layout gives it.
        if (seeMoreEnabled) {
            //Neutral button
            TextView neutralButton = rootView.findViewById(R.id.dialog_button_neutral);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(R.string.button_see_more);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches ActivityUriPermits from the host activity; this dialog itself is
                    // not dismissed here.
                    Intent i = new Intent(requireActivity(), ActivityUriPermits.class);
                    i.addFlags(131072);
                    i.addFlags(65536);
                    requireActivity().startActivity(i);
                }
            });
        }
        
        builder.setView(rootView);
        
        //Dialog title
        ViewGroup titleView = (ConstraintLayout) View.inflate(context, R.layout.dialog_title, null);
        TextView textTitle = titleView.findViewById(R.id.dialog_title);
        textTitle.setText(R.string.confirm_clone_title);
        builder.setCustomTitle(titleView);
        
        return builder.create();
    }
    
    public interface CloneConfirmListener {
        void onReminderSaved(DialogFragment dialog);
        void onCancel(DialogFragment dialog);
    }
    
}
