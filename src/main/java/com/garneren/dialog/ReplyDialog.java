/*
 * Collects reply text for a given story id in a title-less dialog. The button passes the id and
 * the text, which may be empty, to the listener and then dismisses. The soft keyboard is shown
 * once the field is set up and hidden by the dismiss override on every dismissal.
 */
package com.garneren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.garneren.android.R;
import com.garneren.util.GeneralUtils;

public class ReplyDialog extends Dialog {

	private Context mContext;
	private EditText mReplyText;
	private String mStoryId;

	public interface OnReplyDialogListener {
		public void onDialogReplied(String storyId, String reply);
	}

	public ReplyDialog(Context context, String storyId,
			final OnReplyDialogListener onReplyDialogListener) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_reply);

		mContext = context;
		mStoryId = storyId;

		mReplyText = (EditText) findViewById(R.id.edit_reply);
		Button replyButton = (Button) findViewById(R.id.btn_reply);

		replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onReplyDialogListener.onDialogReplied(mStoryId, mReplyText
						.getText().toString());
				dismiss();
			}
		});

		// Posting defers showing the keyboard until after the constructor returns and the field is
		// attached to the dialog's window.
		mReplyText.post(new Runnable() {

			@Override
			public void run() {
				GeneralUtils.showKeyboard(context, mReplyText);
			}
		});
	}

	@Override
	public void dismiss() {
		// The keyboard is hidden before super.dismiss, while the field still has its window token;
		// overriding dismiss covers the button path and any other dismiss call.
		GeneralUtils.hideKeyboard(mContext, mReplyText.getWindowToken());
		super.dismiss();
	}
}
