/*
 * Collects up to six web addresses, of images or, in file mode, of any files, and returns the
 * non-empty ones to the hosting activity. Before showing, the caller sets how many fields to
 * display and may switch on file mode; both settings and the text of every field survive
 * recreation through onSaveInstanceState(). Each edit checks all six fields again and colours the
 * Save button accent or gray. Save does nothing while a field is invalid. Otherwise it gathers the
 * trimmed non-empty texts into urls in field order, hides the keyboard, calls onOnlineMediaSaved()
 * and dismisses.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.belrafen.notemanager.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class OnlineMediaDialog extends DialogFragment {

    public interface OnlineMediaListener {
        void onOnlineMediaSaved(DialogFragment dialog);
    }

    OnlineMediaListener listener5;
    Dialog dialog = null;
    /**
     * inputValid holds the latest result of updateSaveButton() and decides whether a Save click
     * acts; fileMode relaxes the ending check in isValidUrl().
     */
    private boolean inputValid = false, fileMode = false;
    private InputMethodManager inputMethodManager;
    Context context2;
    /**
     * Number of visible fields. Values 1 to 5 hide the rest, and any other value, including 0 or
     * 6, leaves all six shown.
     */
    private int fieldCount;
    View contentView2;
    private EditText urlField0, urlField1, urlField2, urlField3, urlField4, urlField5;
    TextView saveButton;
    /**
     * Filled only by the Save click; getUrls() returns this same list object.
     */
    private List<String> urls = new ArrayList<>();
    /**
     * Scratch holder reused while each field is read in the Save click.
     */
    private String currentUrl;

    // An empty field counts as valid
    private boolean isValidUrl(String url) {
        if (url.isEmpty()) return true;
        if (!(url.length() > 12 && url.contains(".") && url.contains("/")))
            return false;
        // In file mode any address of that shape passes, whatever it ends with.
        if (fileMode)
            return true;
        // Lower-casing makes the ending check case-insensitive, so ".../PHOTO.JPG" passes, but an
        // address with anything after the extension, such as a query string, fails.
        url = url.toLowerCase();
        if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") ||
                url.endsWith(".gif"))
            return true;
        return false;
    }

    private void updateSaveButton() {
        // All six fields are checked, hidden or not, so text left in a hidden field still counts.
        boolean valid = (isValidUrl(urlField0.getText().toString().trim()) &&
                isValidUrl(urlField1.getText().toString().trim()) &&
                isValidUrl(urlField2.getText().toString().trim()) &&
                isValidUrl(urlField3.getText().toString().trim()) &&
                isValidUrl(urlField4.getText().toString().trim()) &&
                isValidUrl(urlField5.getText().toString().trim())
        );
        if (valid) {
            inputValid = true;
            // The colour is the only visible cue; the button stays clickable and its click handler
            // checks inputValid itself.
            saveButton.setTextColor(AppSettings.accentColor);
        } else {
            inputValid = false;
            saveButton.setTextColor(AppSettings.grayColor);
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // All fields start empty, which counts as valid, so on a fresh dialog this call shows Save
        // in the accent colour.
        updateSaveButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener5 = (OnlineMediaListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    void setFieldCount(int count) {
        // Must be set before the dialog is built; onCreateDialog() reads it once to hide fields.
        fieldCount = count;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The trimmed text of every field is saved, including hidden ones, and onCreateDialog() writes it back
        // into the same fields.
        savedInstanceState.putString("url0", urlField0.getText().toString().trim());
        savedInstanceState.putString("url1", urlField1.getText().toString().trim());
        savedInstanceState.putString("url2", urlField2.getText().toString().trim());
        savedInstanceState.putString("url3", urlField3.getText().toString().trim());
        savedInstanceState.putString("url4", urlField4.getText().toString().trim());
        savedInstanceState.putString("url5", urlField5.getText().toString().trim());
        savedInstanceState.putBoolean("fileMode", fileMode);
        savedInstanceState.putInt("fieldCount", fieldCount);
    }

    List<String> getUrls() {
        return urls;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context2 = requireContext();
        if (savedInstanceState != null) {
            // The current values are the defaults, so a bundle without these keys keeps the
            // caller's settings.
            fileMode = savedInstanceState.getBoolean("fileMode", fileMode);
            fieldCount = savedInstanceState.getInt("fieldCount", fieldCount);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context2);

        contentView2 = View.inflate(getActivity(), R.layout.dialog_online_media, null);

        // Kept for hiding the keyboard after Done and after Save.
        inputMethodManager = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView negativeButton = contentView2.findViewById(R.id.dialog_button_negative);
        saveButton = contentView2.findViewById(R.id.dialog_button_positive);
        urlField0 = contentView2.findViewById(R.id.dialog_url_edit);
        urlField1 = contentView2.findViewById(R.id.dialog_url_edit1);
        urlField2 = contentView2.findViewById(R.id.dialog_url_edit2);
        urlField3 = contentView2.findViewById(R.id.dialog_url_edit3);
        urlField4 = contentView2.findViewById(R.id.dialog_url_edit4);
        urlField5 = contentView2.findViewById(R.id.dialog_url_edit5);

        builder.setView(contentView2);
        ConstraintLayout dialogTitle = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
        final TextView dialogTitleText = dialogTitle.findViewById(R.id.dialog_title);
        final ImageView dialogIcon = dialogTitle.findViewById(R.id.dialog_title_icon);
        // The icon is always visible here; only its image depends on fileMode.
        dialogIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(dialogTitle);
        // fileMode must be set through setFileMode before the dialog is built. It only changes
        // the explanation, title and icon.
        if (fileMode) {
            TextView explanation = contentView2.findViewById(R.id.online_media_explanation);
            explanation.setText(R.string.online_media_explanation_files);
            dialogTitleText.setText(R.string.add_online_file);
            dialogIcon.setImageResource(R.drawable.ic_media_online_file);
        } else {
            dialogTitleText.setText(R.string.online_media_title);
            dialogIcon.setImageResource(R.drawable.ic_media_online_pic);
        }

        // The text is restored before the watchers are attached, so no validation runs here. onStart()
        // updates the button instead.
        if (savedInstanceState != null) {
            urlField0.setText(savedInstanceState.getString("url0"));
            urlField1.setText(savedInstanceState.getString("url1"));
            urlField2.setText(savedInstanceState.getString("url2"));
            urlField3.setText(savedInstanceState.getString("url3"));
            urlField4.setText(savedInstanceState.getString("url4"));
            urlField5.setText(savedInstanceState.getString("url5"));
        }

        // Fields are hidden from the end. Example: fieldCount 3 hides fields 3 to 5 and leaves 0
        // to 2, so Save reads the visible fields in order.
        switch (fieldCount) {
            case 1:
                urlField1.setVisibility(View.GONE);
                urlField2.setVisibility(View.GONE);
                urlField3.setVisibility(View.GONE);
                urlField4.setVisibility(View.GONE);
                urlField5.setVisibility(View.GONE);
                break;
            case 2:
                urlField2.setVisibility(View.GONE);
                urlField3.setVisibility(View.GONE);
                urlField4.setVisibility(View.GONE);
                urlField5.setVisibility(View.GONE);
                break;
            case 3:
                urlField3.setVisibility(View.GONE);
                urlField4.setVisibility(View.GONE);
                urlField5.setVisibility(View.GONE);
                break;
            case 4:
                urlField4.setVisibility(View.GONE);
                urlField5.setVisibility(View.GONE);
                break;
            case 5:
                urlField5.setVisibility(View.GONE);
                break;
        }

        // One watcher serves all six fields, since any change validates every field again.
        TextWatcher inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }
        };
        urlField0.addTextChangedListener(inputWatcher);
        urlField1.addTextChangedListener(inputWatcher);
        urlField2.addTextChangedListener(inputWatcher);
        urlField3.addTextChangedListener(inputWatcher);
        urlField4.addTextChangedListener(inputWatcher);
        urlField5.addTextChangedListener(inputWatcher);

        TextView.OnEditorActionListener inputActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the keyboard and drops focus; any other action returns false so its
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        };

        urlField0.setOnEditorActionListener(inputActionListener);
        urlField1.setOnEditorActionListener(inputActionListener);
        urlField2.setOnEditorActionListener(inputActionListener);
        urlField3.setOnEditorActionListener(inputActionListener);
        urlField4.setOnEditorActionListener(inputActionListener);
        urlField5.setOnEditorActionListener(inputActionListener);

        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the input is invalid the click is ignored and the dialog stays open.
                if (inputValid) {
                    // Empty fields are skipped, so urls can hold fewer entries than there are
                    // visible fields, or none at all when every field is blank.
                    currentUrl = urlField0.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlField1.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlField2.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlField3.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlField4.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    currentUrl = urlField5.getText().toString().trim();
                    if (!currentUrl.isEmpty())
                        urls.add(currentUrl);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // urls is complete before the listener runs, and the dialog is dismissed only
                    // after it returns.
                    listener5.onOnlineMediaSaved(OnlineMediaDialog.this);
                    dialog.dismiss();
                }
            }
        });

        return builder.create();
    }

    /**
     * True only after setFileMode() has been called.
     */
    boolean isFileMode() {
        return fileMode;
    }

    void setFileMode() {
        // This also changes validation: isValidUrl() then accepts any address of the right shape,
        // whatever its ending.
        fileMode = true;
    }
}
