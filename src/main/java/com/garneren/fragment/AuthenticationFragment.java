/*
 * Runs the sign-up screen, where the user can either register with a name, email, password and
 * optional avatar or open a dialog to log in with existing credentials. Sign-up input is checked
 * locally in a fixed order, stored in inherited fields, and then sent to AuthenticationManager for
 * verification; the loading view stays visible until one of the listener callbacks hides it. The
 * avatar comes from a chooser that offers gallery and camera apps, and the result is resolved in
 * onActivityResult into mOutputFileUri, which onVerifiedAccount later passes on as the avatar
 * path. When Facebook data is present, fillInInfo copies the inherited name, email and avatar URL
 * into the form.
 */
package com.garneren.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.LoginButton;
import com.garneren.android.AuthenticateActivity;
import com.garneren.android.BaseActivity;
import com.garneren.android.FbBaseFragment;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.android.UsernameActivity;
import com.garneren.api.AuthenticationManager;
import com.garneren.dialog.LogInDialog;
import com.garneren.util.BaseTarget;
import com.garneren.util.GeneralUtils;
import com.garneren.util.Lg;
import com.garneren.util.Prefs;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** The authentication fragment that allows the user to sign up. If there is a current Facebook logged in session,
 * it fills in the user details. */
public class AuthenticationFragment extends FbBaseFragment implements LogInDialog.OnLogInClickListener, 
		AuthenticationManager.OnLoginListener, AuthenticationManager.OnVerifyAccountListener {

	/** The minimum length of the password field. */
	public static final int PASSWORD_MIN_LENGTH = 4;

	/** The minimum length of the first name field. */
	private static final int FIRST_NAME_MIN_LENGTH = 2;
	/** The minimum length of the last name field. */
	private static final int LAST_NAME_MIN_LENGTH = 2;
	
	/** The edit text for the full name field. */
	private EditText mEditFullName;
	/** The edit text for the email address field. */
	private EditText mEditEmail;
	/** The edit text for the password field. */
	private EditText mEditPassword;
	
	/** The image view for the optional avatar added by the user. */
	private ImageView mImgAvatar;
	
	/** The view that shows when an asynchronous operation is in progress. */
	private View mViewLoading;
	/** The view that maps to a button to add a photo for the avatar. */
	private View mViewAddPhoto;
	/** The button that maps to the FB login button that allows the user to log in/sign up with Facebook. */
	private View mViewUseFacebook;
	
	/** The log in dialog that allows existing users to log in. */
	private LogInDialog mLogInDialog;
	
	/** The URI of where to put the resulting image. */
	private Uri mOutputFileUri;

	/** Where a camera writes the photo; it becomes mOutputFileUri only when a camera returns. */
	private Uri mCameraFileUri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		final View v = inflater.inflate(R.layout.view_authenticate, null);
		
		final LoginButton logInFacebook = (LoginButton) v.findViewById(R.id.btn_fb_login);
		// Asks Facebook for the basic profile and the email address, which are the values
		// fillInInfo later puts into the form.
		logInFacebook.setReadPermissions(Arrays.asList("basic_info", "email"));
		// Ties the login button to this fragment, so that the Facebook login result comes back
		// through this fragment rather than through the activity.
		logInFacebook.setFragment(this);
		
		mEditFullName = (EditText) v.findViewById(R.id.edit_full_name);
		mEditEmail = (EditText) v.findViewById(R.id.edit_email);
		mEditPassword = (EditText) v.findViewById(R.id.edit_password);
		
		mImgAvatar = (ImageView) v.findViewById(R.id.img_auth_avatar);
		
		mViewLoading = v.findViewById(R.id.progress);
		mViewAddPhoto = v.findViewById(R.id.txt_add_photo);

		mViewUseFacebook = v.findViewById(R.id.btn_use_facebook);
		GeneralUtils.setViewFadeOnTouch(mViewUseFacebook);
		mViewUseFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getSherlockActivity()).sendEvent("ui", "Fill In Sign Up With Fb");
				// The visible Use Facebook view only forwards a click to the Facebook login
				// button, so the whole Facebook flow still runs through that button.
				logInFacebook.performClick();
			}
		});
		
		final View go = v.findViewById(R.id.btn_go);
		// MULTIPLY tints the button's existing background drawable with the colour, so its shape
		// and pressed states are kept.
		go.getBackground().setColorFilter(getSherlockActivity().getResources().getColor(R.color.holo_green), PorterDuff.Mode.MULTIPLY);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});
		
		final TextView login = (TextView) v.findViewById(R.id.txt_login);
		login.setText(Html.fromHtml(getString(R.string.log_in_text)));
		// Inside the anonymous listener, this would be the listener, so the fragment is captured
		// here to act as the dialog's OnLogInClickListener.
		final AuthenticationFragment fragment = this;
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) getSherlockActivity()).sendEvent("ui", "Go To Login");
				// A new dialog is built on every click and kept in the field, so that
				// onDestroyView can dismiss whichever one is showing.
				mLogInDialog = new LogInDialog(getSherlockActivity(), fragment);
				mLogInDialog.show();
			}
		});
		
		mViewAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarChooser();
			}
		});
		
		return v;
	}
	
	/** Validates the entered details and asks the server to verify the account info. */
	private void signUp() {
		((BaseActivity) getSherlockActivity()).sendEvent("ui", "Sign Up");
		
		// Only the first failing check shows a toast, in this order: email, then password, then
		// full name, then first and last name lengths.
		final String email = mEditEmail.getText().toString();
		final String password = mEditPassword.getText().toString();
		final String fullName = mEditFullName.getText().toString();
		
		if (!isEmailValid(email)) {
			Toast.makeText(getSherlockActivity(), "Email is not valid.", Toast.LENGTH_LONG).show();
		} else if (password.trim().length() < PASSWORD_MIN_LENGTH) {
			// The length is measured after trimming, so a password of four spaces counts as 0
			// characters and is rejected, while the untrimmed text is the one sent on.
			Toast.makeText(getSherlockActivity(), "Password is not long enough, must be at least " 
					+ PASSWORD_MIN_LENGTH + " characters long.", Toast.LENGTH_LONG).show();
		} else if (!fullName.contains(" ")) {
			Toast.makeText(getSherlockActivity(), "Full name must contain first name and last name.",
					Toast.LENGTH_LONG).show();
		} else {
			// With a double space, "Jo  Smith" splits into "Jo", "" and "Smith", so lastName is
			// empty and the last-name length check rejects it.
			final String[] names = fullName.split(" ");
			// a trailing space leaves only one part after splitting
			if (names.length < 2) {
				Toast.makeText(getSherlockActivity(), "Full name must contain first name and last name.",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Only the first two parts are used, so "Mary Ann Lee" gives first name "Mary" and
			// last name "Ann".
			final String firstName = names[0];
			final String lastName = names[1];
			
			// For example, "Al Lee" passes, because both parts have at least 2 characters, while
			// "A Lee" fails here on the first name.
			if (firstName.trim().length() < FIRST_NAME_MIN_LENGTH) {
				Toast.makeText(getSherlockActivity(), "First name is not long enough, must be at least " 
						+ FIRST_NAME_MIN_LENGTH + " characters long.", Toast.LENGTH_LONG).show();
			} else if (lastName.trim().length() < LAST_NAME_MIN_LENGTH) {
				Toast.makeText(getSherlockActivity(), "Last name is not long enough, must be at least " 
						+ LAST_NAME_MIN_LENGTH + " characters long.", Toast.LENGTH_LONG).show();
			} else {
				// These are kept in inherited fields because the verification answer arrives
				// later, in onVerifiedAccount, which splits mFullName again and reads mEmail and
				// mPassword.
				mFullName = fullName;
				mEmail = email;
				mPassword = password;
				
				// The loading view stays visible until onVerifiedAccount or onVerifyAccountFailed
				// hides it.
				mViewLoading.setVisibility(View.VISIBLE);
				AuthenticationManager.verifyAccountInfo(getActivity(), email, password, firstName, lastName, this);
			}
		}
	}
	
	/** Allows the user to choose a photo for their avatar. */
	private void showAvatarChooser() {
		final String IMAGE_UNSPECIFIED = "image/*";
		// A fresh temporary URI is made on each opening; camera apps write the photo there, and
		// onActivityResult takes it when the result comes from a camera, so a cancel keeps the
		// earlier choice.
		mCameraFileUri = GeneralUtils.getTempUri(getSherlockActivity());

		Intent chooserIntent;
		
		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getSherlockActivity().getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// One explicit intent is built per activity that can handle image capture, each carrying
		// EXTRA_OUTPUT, so every camera app is listed separately in the chooser.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFileUri);
			cameraIntents.add(intent);
		}

		final Intent galleryIntent = new Intent();
		galleryIntent.setType(IMAGE_UNSPECIFIED);
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// The gallery GET_CONTENT intent is the chooser's main target, and the camera intents are
		// added as extra initial entries.
		chooserIntent = Intent.createChooser(galleryIntent, "Choose Photo From:");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

		// Request code 1 is the value that onActivityResult checks before it treats the result as
		// an avatar.
		startActivityForResult(chooserIntent, 1);
	}

	/** Check if a given email is a valid email by using a regex pattern. 
	 * @return true if valid, false if not */
	public static boolean isEmailValid(String email) { 
		final boolean isValid;
	    // Null, empty and blank input are rejected before matching, and Pattern.matches must match
	    // the whole untrimmed string, so surrounding spaces also fail.
	    if (email != null && email.trim().length() > 0) {
	    	isValid = Pattern.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*", email);
	    } else {
	    	isValid = false;
	    }
	    return isValid;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A dialog still showing when the view is destroyed would leak its window, so it is
		// dismissed here.
		if (mLogInDialog != null && mLogInDialog.isShowing()) {
			mLogInDialog.dismiss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && requestCode == 1) {

			boolean isCamera;
			// A camera that was given EXTRA_OUTPUT may return no intent at all, so a null result
			// is treated as a camera capture.
			if (data == null) {
				isCamera = true;
			} else {
				final String action = data.getAction();
				// A gallery result carries a content URI and no action, so a missing action means
				// the image came from the gallery.
				if (action == null) {
					isCamera = false;
				} else {
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}

			if (!isCamera) {
				// Gallery results give the picked content URI; camera results the file that the
				// camera wrote.
				mOutputFileUri = data == null ? null : data.getData();
			} else {
				mOutputFileUri = mCameraFileUri;
			}
			
			BaseTarget baseTarget = new BaseTarget(mImgAvatar);
			// Picasso holds its targets only weakly, so the target is stored as a view tag to keep
			// it alive until the image loads.
			mEditEmail.setTag(baseTarget);
			Picasso.with(getSherlockActivity())
				.load(mOutputFileUri)
				.resizeDimen(R.dimen.auth_avatar_length, R.dimen.auth_avatar_length)
				.centerCrop()
				.into(baseTarget);
		}
	}
	
	@Override
	protected void fillInInfo() {
		// fill in the info that we get from the FB API
		if (getSherlockActivity() != null && mFbId != null && mFbIds != null) {
			// mFullName, mEmail and mAvatarUrl are inherited values filled from Facebook; the form
			// is written only when the Facebook IDs are present and the fragment is attached.
			mEditFullName.setText(mFullName);
			mEditEmail.setText(mEmail);
			
			BaseTarget baseTarget = new BaseTarget(mImgAvatar);
			mEditEmail.setTag(baseTarget);
			Lg.d("avatar url " + mAvatarUrl);
			Picasso.with(getSherlockActivity())
				.load(mAvatarUrl)
				.resizeDimen(R.dimen.auth_avatar_length, R.dimen.auth_avatar_length)
				.centerCrop()
				.into(baseTarget);
			
			// After the form has been filled from Facebook, the Use Facebook button is disabled so
			// the flow cannot be started again.
			mViewUseFacebook.setEnabled(false);
		}
	}
	
	@Override
	public void onLogInClick(String email, String password) {
		((BaseActivity) getSherlockActivity()).sendEvent("ui", "Log In");
		mViewLoading.setVisibility(View.VISIBLE);
		// The result arrives through onLoggedIn or onLogInFailed, and both hide the loading view.
		AuthenticationManager.login(getActivity(), email, password, this);
	}

	@Override
	public void onLoggedIn() {
		// Each callback checks the activity first because it can arrive after the fragment has
		// been detached; when detached, it does nothing.
		if (getSherlockActivity() != null) {
			mViewLoading.setVisibility(View.GONE);
			
			Toast.makeText(getActivity(), "Log in succeeded!", Toast.LENGTH_LONG).show();
			
			// An empty stored username sends the user to pick one first, and otherwise straight to
			// the main screen; in both cases the activity finishes, so Back does not return to
			// sign-up.
			if (Prefs.with(getSherlockActivity()).getUsername().length() == 0) {
				Intent intent = new Intent(getSherlockActivity(), UsernameActivity.class);
				startActivity(intent);
				getSherlockActivity().finish();
			} else {
				Intent intent = new Intent(getSherlockActivity(), MainActivity.class);
				startActivity(intent);
				getSherlockActivity().finish();
			}
		}
	}

	@Override
	public void onLogInFailed() {
		if (getSherlockActivity() != null) {
			mViewLoading.setVisibility(View.GONE);
			
			Toast.makeText(getActivity(), "Log in failed.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onVerifiedAccount() {
		if (getSherlockActivity() != null) {
			mViewLoading.setVisibility(View.GONE);
			// mFullName was set by signUp only after the split gave at least two parts, so
			// names[0] and names[1] exist here.
			final String[] names = mFullName.split(" ");
			// avatarPath is null when no photo was chosen; otherwise it is the camera temp URI or
			// the picked gallery URI as a string.
			final String avatarPath = mOutputFileUri == null ? null : mOutputFileUri.toString();
			((AuthenticateActivity) getSherlockActivity())
				.showUsernameFragment(names[0], names[1], mEmail, mPassword, avatarPath, mFbId, (ArrayList<String>) mFbIds);
		}
	}

	@Override
	public void onVerifyAccountFailed(String msg) {
		if (getSherlockActivity() != null) {
			mViewLoading.setVisibility(View.GONE);
			// The failure message from the verification call is shown to the user unchanged.
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}
	
}
