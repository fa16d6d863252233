/*
 * Shows a title-less login dialog with email and password fields over a heavily dimmed background.
 * The login button checks the input against AuthenticationFragment's rules; a failed check shows a
 * toast and leaves the dialog open, and a passing one hands both strings to the listener and
 * closes the dialog.
 */
package com.garneren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garneren.android.R;
import com.garneren.fragment.AuthenticationFragment;

public class LogInDialog extends Dialog {

	/**
	 * Called with the entered email and password once they have passed
	 * validation.
	 */
	public interface OnLogInClickListener {
		public void onLogInClick(String email, String password);
	}

	public LogInDialog(Context context, OnLogInClickListener onLogInClickListener) {
		super(context, android.R.style.Theme_Holo_Light_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_log_in);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// dimAmount runs from 0 (no dimming) to 1 (fully dark), so 0.8 darkens the screen behind
		// the dialog strongly.
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);
		
		final EditText editEmail = (EditText) findViewById(R.id.edit_email);
		final EditText editPassword = (EditText) findViewById(R.id.edit_password);
		final View login = findViewById(R.id.btn_login);
		// MULTIPLY keeps the background's own shading and tints it blue.
		login.getBackground().setColorFilter(Color.BLUE,
				PorterDuff.Mode.MULTIPLY);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = editEmail.getText().toString();
				String password = editPassword.getText().toString();

				// Email is checked first, so when both fields are wrong only the email message
				// shows.
				if (!AuthenticationFragment.isEmailValid(email)) {
					Toast.makeText(context, "Email is not valid.", Toast.LENGTH_LONG)
							.show();
				} else if (password.trim().length() < AuthenticationFragment.PASSWORD_MIN_LENGTH) {
					Toast.makeText(context, "Password is not long enough.", Toast.LENGTH_LONG)
					.show();
				} else {
					// Length is measured on the trimmed password but the untrimmed text is passed
					// on; with a minimum of 6, "  abcde " trims to 5 characters and is rejected
					// despite its raw length of 8.
					onLogInClickListener.onLogInClick(email, password);
					dismiss();
				}
			}
		});
	}
}
