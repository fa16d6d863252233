/*
 * Shows a title-less dialog listing example adventure strings from a string-array resource, one
 * centred, tappable text row each. A tap calls exampleClicked, which dismisses the dialog, hands
 * the string to the listener and logs a selection event through the hosting BaseActivity. Every
 * dismissal also logs a "Done Clicked" event, so the context must be a BaseActivity or the casts
 * throw ClassCastException.
 */
package com.garneren.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.android.BaseActivity;
import com.garneren.android.R;

public class ExampleAdventuresDialog extends Dialog {

	private OnExampleClickedListener mOnExampleClickedListener;
	private Context mCtx;

	public ExampleAdventuresDialog(Context context,
			OnExampleClickedListener onExampleClickedListener) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_examples);

		mCtx = context;
		mOnExampleClickedListener = onExampleClickedListener;

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ExamplesAdapter(context));

		// The listener fires on any dismissal, including the one a selection triggers, so a pick
		// logs both this event and the selection event.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				((BaseActivity) context).sendEvent("ui",
						"Done Clicked On Adventure Examples");
			}
		});
	}

	public void exampleClicked(String example) {
		dismiss();
		mOnExampleClickedListener.onExampleClicked(example);
		((BaseActivity) mCtx).sendEvent("ui", "Select Adventure Example", example);
	}
	
	/**
	 * getItem returns null and getItemId 0, so the ListView's item callbacks carry no data; clicks
	 * are handled by each row's own listener instead.
	 */
	class ExamplesAdapter extends BaseAdapter implements ListAdapter {

		Context mCtx;
		String[] mExamples;

		public ExamplesAdapter(Context ctx) {
			mCtx = ctx;
			mExamples = mCtx.getResources().getStringArray(
					R.array.adventure_examples);
		}

		@Override
		public int getCount() {
			return mExamples.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on each call, and its click listener captures this row's
			// string, so a tap reports exactly the text shown.
			TextView exampleText = new TextView(mCtx);
			exampleText.setTextSize(22);
			exampleText.setGravity(Gravity.CENTER);

			final String example = mExamples[position];
			exampleText.setText(example);
			// The same padding_med dimension is used for both the horizontal and vertical padding.
			int sideMargin = (int) mCtx.getResources().getDimension(
					R.dimen.padding_med);
			int topMargin = (int) mCtx.getResources().getDimension(
					R.dimen.padding_med);
			exampleText.setPadding(sideMargin, topMargin, sideMargin,
					topMargin);
			exampleText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exampleClicked(example);
				}
			});

			return exampleText;
		}

	}

	/**
	 * Receives the chosen example's text after the dialog has been dismissed.
	 */
	public interface OnExampleClickedListener {
		public void onExampleClicked(String adventure);
	}
}
