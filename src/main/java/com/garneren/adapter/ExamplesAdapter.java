/*
 * Builds a list with a create-adventure row first, a fixed "Examples" header second, and then one
 * text row per example string. Clicks on the create row and on example rows are forwarded to the
 * ShareFragment given at construction. Every row is inflated fresh and convertView is ignored, so
 * the mixed row layouts never need matching up.
 */
package com.garneren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garneren.android.BaseActivity;
import com.garneren.android.R;
import com.garneren.fragment.ShareFragment;

import java.util.ArrayList;
import java.util.List;

public class ExamplesAdapter extends BaseAdapter {

	private List<String> mExamples = new ArrayList<String>();
	private Context mCtx;
	private LayoutInflater mInflater;
	private ShareFragment mShareFragment;
	
	public ExamplesAdapter(Context ctx, ShareFragment shareFragment) {
		mCtx = ctx;
		mShareFragment = shareFragment;
		mInflater = LayoutInflater.from(mCtx);
	}
	
	public void setExamples(List<String> examples) {
		// Replaces the list by reference without notifying, so the caller must refresh the list
		// after setting it.
		mExamples = examples;
	}
	
	public int getCount() {
		// An empty example list still yields 2 rows: the create row and the header.
		return mExamples.size() + 2; // one for create and one for "examples" divider
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
	    // create adventure
		if(position == 0) {
			view = mInflater.inflate(R.layout.item_create_adventure, null);
			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((BaseActivity) mCtx).sendEvent("ui", "Go To Create Adventure", "list");
					mShareFragment.createAdventure();
				}
			});

        // examples divider and example rows
		} else {
			TextView txtExample = (TextView) mInflater.inflate(R.layout.row_example, null);
			txtExample.setTextColor(mCtx.getResources().getColor(R.color.txt_default));
			
			if(position == 1) {
				txtExample.setText("Examples");
				// The header gets an empty listener, so taps on it do nothing.
				txtExample.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					};
				});
			} else {
				// The two fixed rows are skipped, so position 2 maps to example 0 and position 5
				// to example 3.
				int realPosition = position - 2;
				
				final String example = mExamples.get(realPosition);
				txtExample.setText(example);
				
				// The index is passed along with the text so the fragment can tell which entry was
				// tapped even if two strings are equal.
				final int index = realPosition;
				txtExample.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mShareFragment.exampleClicked(index, example);
					};
				});
			}
			
			view = txtExample;
		}
		
		return view;
	}
}
