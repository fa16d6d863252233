/*
 * Collects a username, either to finish a new sign-up with the profile details passed in the
 * arguments or to add a username to an existing account. It then offers phone verification by text
 * message before restarting the main screen. newInstance chooses the mode through the
 * already-signed-up flag, and saveInfo sends the matching request to AuthenticationManager. The
 * success callbacks store the verification code and show a dialog, and dismissing that dialog by
 * either button leads to MainActivity. mSavingInfo and mSavedInfo carry progress across view
 * recreation, so a rebuilt view shows the spinner or reopens the dialog.
 */
package com.garneren.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.api.AuthenticationManager;
import com.garneren.util.ContactUtils;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Lg;
import com.garneren.util.Prefs;

import java.util.ArrayList;
import java.util.List;

public class UsernameFragment extends SherlockFragment implements AuthenticationManager.OnSignUpListener {
    /**
     * Argument keys shared by newInstance and onCreate; the two must stay in step or stored values
     * will not be read back.
     */
    private static final String PASSWORD = "password";
    private static final String EMAIL = "email";
    private static final String AVATAR = "avatar";
    private static final String LAST_NAME = "last name";
    private static final String FIRST_NAME = "first name";
    private static final String FB_ID = "fb id";
    private static final String FRIEND_IDS = "fb friend ids";
    private static final String ALREADY_SIGNED_UP = "already signed up";

    /**
     * Usernames shorter than this, for example "ab" with length 2, are rejected in saveInfo before
     * any request is sent.
     */
    private static final int MIN_USERNAME_LENGTH = 3;

    /**
     * Destination number for the verification text built in sendSms.
     */
    private static final String PHONE_NUMBER = "+1 555-010-0199";

    private String mFirstName;
    private String mLastName;
    private String mEmail;
	private String mPassword;
	private String mAvatar;
    private String mFbId;
    private List<String> mFriendIds;
    private boolean mAlreadySignedUp;

    private String mVerificationCode;
    private Dialog mSmsDialog;

    private Dialog mWhatsNewDialog;

    private View mViewProgress;
    private EditText mEditUsername;

    /**
     * mSavingInfo is set when a request starts and cleared on failure, blocking repeat taps on
     * Next. mSavedInfo is set once sign-up succeeds so onCreateView can reopen the verification
     * dialog.
     */
    private boolean mSavingInfo;
    private boolean mSavedInfo;

    /**
     * Stores the full sign-up profile and marks the account as not yet signed up; the friend id
     * list is stored exactly as passed, including null.
     */
    public static UsernameFragment newInstance(String firstName, String lastName, String email, String password, String avatar, String fbId,
            ArrayList<String> friendIds) {
        Bundle params = new Bundle();
        params.putString(FIRST_NAME, firstName);
        params.putString(LAST_NAME, lastName);
		params.putString(EMAIL, email);
		params.putString(PASSWORD, password);
		params.putString(AVATAR, avatar);
        params.putString(FB_ID, fbId);
        params.putStringArrayList(FRIEND_IDS, friendIds);
        params.putBoolean(ALREADY_SIGNED_UP, false);
        UsernameFragment fragment = new UsernameFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * Used for existing accounts: only the flag is stored, so every profile field stays null and
     * only saveUsername is used later.
     */
    public static UsernameFragment newInstance() {
        Bundle params = new Bundle();
        params.putBoolean(ALREADY_SIGNED_UP, true);
        UsernameFragment fragment = new UsernameFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();
        // getArguments must be non-null, which holds whenever one of the newInstance factories
        // built the fragment.
        mAlreadySignedUp = params.getBoolean(ALREADY_SIGNED_UP);
        if (!mAlreadySignedUp) {
            mFirstName = getArguments().getString(FIRST_NAME);
            mLastName = getArguments().getString(LAST_NAME);
			mEmail = getArguments().getString(EMAIL);
			mPassword = getArguments().getString(PASSWORD);
			mAvatar = getArguments().getString(AVATAR);
            mFriendIds = getArguments().getStringArrayList(FRIEND_IDS);
            mFbId = getArguments().getString(FB_ID);
        } else {
            // Existing accounts see the what's-new dialog each time onCreate runs.
            showWhatsNewDialog();
        }
    }

    private void showWhatsNewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setTitle("Welcome to the New Insync");
        builder.setMessage("Facebook is no longer required.\n\nNow we have usernames and let you find your friends from your address book.");
        builder.setPositiveButton("Cool!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mWhatsNewDialog = builder.create();
        mWhatsNewDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.view_authenticate_username, container, false);

        mViewProgress = layout.findViewById(R.id.progress);

        mEditUsername = (EditText) layout.findViewById(R.id.edit_username);
        // Posting defers showing the keyboard until the field is attached to the window and can
        // take focus.
        mEditUsername.post(new Runnable() {
			@Override
			public void run() {
				GeneralUtils.showKeyboard(getSherlockActivity(), mEditUsername);
			}
		});

        View next = layout.findViewById(R.id.nav_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSavingInfo) {
                    saveInfo();
                }
            }
        });

        // Restores state on a recreated view: after a successful sign-up the verification dialog
        // reopens with the stored code, while a request still in flight keeps the spinner visible.
        if (mSavedInfo) {
            mViewProgress.setVisibility(View.GONE);
            showPhoneNumberDialog(mVerificationCode);
        } else if (mSavingInfo) {
            mViewProgress.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    private void saveInfo() {
        String username = mEditUsername.getText().toString();
        // Length is measured on the raw text, so spaces count toward the minimum.
        if (username.length() < MIN_USERNAME_LENGTH) {
            Toast.makeText(getSherlockActivity(), "Username must be at least " + MIN_USERNAME_LENGTH + " characters long.",
                    Toast.LENGTH_LONG).show();
        } else {
            mSavingInfo = true;
            mViewProgress.setVisibility(View.VISIBLE);
            // An existing account saves only the username; a new one sends the whole profile
            // gathered in onCreate.
            if (mAlreadySignedUp) {
                AuthenticationManager.saveUsername(getSherlockActivity(), username, this);
            } else {
                AuthenticationManager.signUp(getSherlockActivity(), username, mEmail, mPassword, mFirstName, mLastName, mFbId, mFriendIds, this);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Both dialogs are dismissed with the view so they do not outlive its window; either
        // reference may still be null if that dialog was never shown. The verification dialog
        // loses its listener first, so only Send or Cancel moves on to the main screen;
        // onCreateView shows it again.
        if (mSmsDialog != null) {
            mSmsDialog.setOnDismissListener(null);
        }
        GeneralUtils.safelyDismiss(mSmsDialog);
        GeneralUtils.safelyDismiss(mWhatsNewDialog);
        super.onDestroyView();
    }

    @Override
    public void onSignedUp(String verificationCode) {
        mSavedInfo = true;
        mVerificationCode = verificationCode;
		// The avatar upload runs only for a non-empty value, and it runs before the attached
		// check, so it still starts if the fragment has detached.
		if (mAvatar != null && mAvatar.length() > 0) {
			AuthenticationManager.savePicture(getSherlockActivity(), mAvatar);
		}
        // UI work is skipped while detached; mSavedInfo lets onCreateView show the dialog when a
        // view exists again.
        if (getSherlockActivity() != null) {
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getSherlockActivity(), "Signed up!", Toast.LENGTH_LONG).show();
            showPhoneNumberDialog(verificationCode);
        }
    }

    private void showPhoneNumberDialog(String verificationCode) {
        mSmsDialog = getPhoneVerificationDialog(getSherlockActivity(), verificationCode);
        // Send and Cancel both dismiss the dialog, so either choice ends in moveToMain.
        mSmsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                moveToMain();
            }
        });
        mSmsDialog.show();
    }

    /**
     * Static and given its own context so any screen can build it. It does no navigation itself,
     * leaving that to whatever dismiss listener the caller attaches.
     */
    public static Dialog getPhoneVerificationDialog(final Context context, final String verificationCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Number");
        builder.setMessage("Help your friends find you by confirming your number.\nPress send to send a text to Insync and confirm your number.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Contacts are saved only when the user presses Send, and before the text goes
                // out.
                ContactUtils.saveContacts(context);

                sendSms(verificationCode);
                dialog.dismiss();
            }
        });
        return builder.create();

    }

    private static void sendSms(String verificationCode) {
        SmsManager sms = SmsManager.getDefault();
        // The code is appended in parentheses at the end of the message, so a code X gives a text
        // ending in "(X)".
        String message = "Send this text to verify your phone number. (" + verificationCode + ")";
        Lg.d("Sending phone verification text");
        // With null service center and pending intents, the default SMS center is used and no sent
        // or delivery result comes back to this code.
        sms.sendTextMessage(PHONE_NUMBER, null, message, null, null);
    }

    private void moveToMain() {
        goToMain();
    }

    @Override
    public void onSignUpFailed(String message) {
        mSavingInfo = false;
        if (getSherlockActivity() != null) {
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getSherlockActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void goToMain() {
        Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
        // The host activity is finished after the start, so Back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getSherlockActivity().finish();
    }

    @Override
    public void onUsernameSaved(String verificationCode) {
        mVerificationCode = verificationCode;
        if (getSherlockActivity() != null) {
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getSherlockActivity(), "Signed up!", Toast.LENGTH_LONG).show();
            // If contacts were saved before, verification is skipped and the user goes straight to
            // the main screen; otherwise the dialog offers to send the text.
            if (!Prefs.with(getSherlockActivity()).hasSavedContacts()) {
                showPhoneNumberDialog(verificationCode);
            } else {
                goToMain();
            }
        }
    }

    @Override
    public void onUsernameSaveFailed(String message) {
        // Clearing the flag lets the next tap on Next send the request again.
        mSavingInfo = false;
        if (getSherlockActivity() != null) {
            mViewProgress.setVisibility(View.GONE);
            Toast.makeText(getSherlockActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
