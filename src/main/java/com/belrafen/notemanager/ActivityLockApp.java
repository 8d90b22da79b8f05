/*
 * Runs the password lock screen: it takes a password, checks it through a PasswordCheckTask, and
 * on success opens the screen that was waiting behind the lock. launch() stores the target intent
 * in the static pendingIntent before starting this activity. onUnlockResult() reads that intent
 * once the check reports back. Listeners set up in onCreate() show and hide the header, the unlock
 * button, the contact button and the instructions as focus and text change. submitPassword() hides
 * the input while the check runs, and onUnlockResult() either leaves or restores the form. A
 * contact button offers an email dialog, or falls back to copying the account name and opening a
 * web link.
 */
package com.belrafen.notemanager;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.PasswordCheckTask;

public class ActivityLockApp extends BaseActivity
{
	ActivityLockApp activity = ActivityLockApp.this;

    private View container;
	private View unlockedMargin;
	private View lockHeader;
	private EditText passwordField;
	private View unlockButton;
	private View contactButton;
	TextView instructionsText;
	TextView contactCodeText;
	InputMethodManager inputMethodManager;
	/**
	 * Cached account name, filled on first use by getAccountName().
	 */
	private String accountName = null;

	/**
	 * Target screen to open after a successful unlock. It is static, so it is shared by every
	 * instance and overwritten by each launch() call.
	 */
	public static Intent pendingIntent;

    /*** ACTIVITY METHODS ***/

	private void initViews()
    {
        // Must run before setListeners(), which attaches listeners to these fields.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        container = findViewById(R.id.container);
		unlockedMargin = findViewById(R.id.unlocked_margin);
		lockHeader = findViewById(R.id.lock_header);
		instructionsText = findViewById(R.id.lock_instructions);
		passwordField = findViewById(R.id.edit_lock_pwd);
		unlockButton = findViewById(R.id.unlock_button);
		contactButton = findViewById(R.id.contact_button);
		contactCodeText = findViewById(R.id.contact_code);
	}

	/**
	 * Reads the name from AppSettings only while the cache is null, so later calls reuse the first
	 * value.
	 */
	private String getAccountName() {
		if( accountName == null )
			accountName = AppSettings.getAccountName(activity);
		return accountName;
	}

	/**
	 * Hides the keyboard for the focused view, then moves focus to the container. It repeats the
	 * hide 100 ms later for whatever view holds focus at that point.
	 */
	private void hideKeyboard()
    {
        if( getCurrentFocus() != null )
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        container.requestFocus();
        new Handler().postDelayed(new Runnable() {
			public void run() {
				if( getCurrentFocus() != null )
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}, 100);
    }

	/**
	 * Every listener is attached to views found by initViews(), so onCreate() calls that first.
	 */
	private void setListeners() {

        container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideKeyboard();
            }
        });


	    // While the password field has focus the header is removed to make room. When focus
	    // leaves, the header returns and the keyboard is closed.
	    passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (passwordField.hasFocus())
					lockHeader.setVisibility(View.GONE);
				else {
					lockHeader.setVisibility(View.VISIBLE);
				    hideKeyboard();
                }
			}
		});

		/* Cuando el campo de password no esté vacío, mostrar el botón */
		passwordField.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// The unlock button is shown only while the field holds at least one character, so an
			// empty password cannot be submitted from it.
			public void afterTextChanged (Editable s) {
				if( s.length() > 0 )
					unlockButton.setVisibility(View.VISIBLE);
				else
					unlockButton.setVisibility(View.GONE);
			}
		});

		// The Done key submits only a non-empty password. Returning false leaves the event
		// unconsumed, so the keyboard's default handling still runs.
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( actionId == EditorInfo.IME_ACTION_DONE && passwordField.getText().length() > 0 )
					submitPassword();
				return false;
			}
		});

		unlockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				submitPassword();
			}
		});

		// Tries to reach an email app first. If none resolves, it copies the account name, opens
		// the contact link and shows the account name on screen.
		contactButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if( activity != null ) {

					String address = "contact+" + getAccountName() + "@mail.example";
					String subject = "Notebox " + activity.getString(R.string.app_name) + " 4.11.2";
					String message = activity.getString( R.string.contact_email_body );

					// The mailto selector limits resolution to email handlers, while the
					// ACTION_SEND intent carries the address, subject and body extras.
					Intent selectorIntent = new Intent( Intent.ACTION_SENDTO );
					selectorIntent.setData(Uri.parse("mailto:"));

					final Intent emailIntent = new Intent( Intent.ACTION_SEND );
					emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{address} );
					emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
					emailIntent.putExtra( Intent.EXTRA_TEXT, message );

					emailIntent.setSelector( selectorIntent );
					ComponentName cn = emailIntent.resolveActivity(activity.getPackageManager());
					// A null component, or the platform's fallback placeholder class, means no
					// real email app can take the intent.
					if (cn != null && !cn.getClassName().equals("com.android.fallback.Fallback")) {
						FeedbackDialog instDialog = new FeedbackDialog();
						instDialog.setEmailIntent(emailIntent);
						instDialog.setCancelable(true);
						instDialog.show(activity.getSupportFragmentManager(), "DialogEmailInstructions");
					}
					else {
						// The account name goes on the clipboard as plain text, labelled with the
						// app name, so it can be pasted into the web form.
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
						if (clipboard != null)
							clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getAccountName()));

						// If no app can open the link, a toast names the link instead.
						Intent webIntent = new Intent(Intent.ACTION_VIEW);
						webIntent.setData(Uri.parse(getString(R.string.contact_link)));
						if (webIntent.resolveActivity(activity.getPackageManager()) != null)
							activity.startActivity(webIntent);
						else
							Toast.makeText(activity,  activity.getString(R.string.no_app_for_intent,
									getString(R.string.contact_link)), Toast.LENGTH_LONG).show();

						contactCodeText.setText(getAccountName());
						contactCodeText.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Hides the button and instructions and starts the background check with the typed text. The
	 * field is then cleared and hidden. onUnlockResult() shows the form again if the password is
	 * wrong.
	 */
	private void submitPassword() {
		
		unlockButton.setVisibility( View.GONE );
		instructionsText.setVisibility( View.INVISIBLE );
		
		PasswordCheckTask task = new PasswordCheckTask();
		task.setProgressMessage( this, getString(R.string.processing) );
		task.setActivity( this );
		task.execute( passwordField.getText().toString() );
		
		// Clearing happens after execute() has already received the password as a String, so it
		// does not change what the task checks.
		passwordField.setText( "" );
		passwordField.setVisibility( View.INVISIBLE );
        passwordField.clearFocus();
        hideKeyboard();
	}


	/*** ACTIVITY METHODS ***/	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_app);
		initViews();
		setListeners();
	}

	@Override
    protected void onResume()
	{
		// Set before super.onResume() runs, so the inherited field is already false during that
		// call.
		lockEnabled = false;
		super.onResume();
		// Resets the screen to the input state each time it becomes visible, including after
		// returning from another app.
		unlockedMargin.setVisibility(View.GONE);
		instructionsText.setVisibility(View.VISIBLE);
		passwordField.setVisibility(View.VISIBLE);
        hideKeyboard();
	}

	
	/*** CALLBACKS ***/
	
	public void onUnlockResult(boolean isCorrect) {
		
		// isCorrect true clears the global lock flag and shows a processing message while the
		// pending screen opens.
		if( isCorrect )
		{
			AppSettings.appLocked = false;
			unlockedMargin.setVisibility(View.VISIBLE);
			contactButton.setVisibility(View.GONE);
			instructionsText.setText( R.string.processing );
			instructionsText.setVisibility(View.VISIBLE);
			// Abrir intent pendiente y finalizar
			Intent intent = ActivityLauncher.resolveIntent(this, pendingIntent);
			// With a resolved intent, that screen starts and this one finishes. With null,
			// finishAffinity() closes this activity and the ones beneath it in the task.
			if( intent != null )
			{
				startActivity(intent);
				hideKeyboard();
				finish();
			}
			// Si no, salir (pero antes cerrar activities previas del task)
			else
				finishAffinity();
		}
		else
		{
			// On a wrong password, a toast is centred vertically, and the contact button and the
			// input are shown again.
			Toast toast = Toast.makeText(this, R.string.error_pwd_wrong, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			contactButton.setVisibility(View.VISIBLE);
			instructionsText.setVisibility(View.VISIBLE);
			passwordField.setVisibility(View.VISIBLE);
			unlockedMargin.setVisibility(View.GONE);
		}
	}


	/*** LAUNCHER ***/

	public static void launch(Activity fromActivity, Intent toIntent)
	{
		Intent intent = new Intent();
		intent.setClass(fromActivity, ActivityLockApp.class);
		// Stored before startActivity() so that onUnlockResult() in the new instance can read it.
		ActivityLockApp.pendingIntent = toIntent;
		fromActivity.startActivity(intent);
	}
}
