/*
 * Shows the signed-in user's adventures in a list. When there are none it shows a fallback panel
 * with a list of example titles, and it launches the screens that create adventures and stories.
 * onCreate builds both adapters and starts three asynchronous loads: the logged-in adventurer, the
 * examples and the adventures. Their callbacks fill the adapters and switch between the adventure
 * list, the empty panel and the progress bar. mHasRefreshed records that an adventure load has
 * finished, so a view built later starts with the progress bar hidden. Results from the launched
 * activities either send the host to the feed or reload the adventures.
 */
package com.garneren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.garneren.adapter.ExamplesAdapter;
import com.garneren.adapter.ShareAdapter;
import com.garneren.android.BaseActivity;
import com.garneren.android.CreateAdventureActivity;
import com.garneren.android.CreateStoryActivity;
import com.garneren.android.MainActivity;
import com.garneren.android.R;
import com.garneren.api.AdventureManager;
import com.garneren.api.AuthenticationManager;
import com.garneren.api.ShareManager;
import com.garneren.model.Adventure;

import java.util.List;

public class ShareFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdventureManager.OnAdventuresListener,
		ShareManager.OnExamplesListener, AuthenticationManager.OnLoggedInAdventurerListener {
	private ShareAdapter mShareAdapter;
	private ExamplesAdapter mExamplesAdapter;

	private View mNoAdventures;
	private ListView mListView;
	private ListView mExamplesListView;
	/**
	 * Set by both adventure callbacks, on success or failure, and read in onCreateView so a view
	 * recreated after loading does not show the spinner again.
	 */
	private boolean mHasRefreshed;
	private ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShareAdapter = new ShareAdapter(getActivity(), this);
		mExamplesAdapter = new ExamplesAdapter(getActivity(), this);
		// Loads start before any view exists, so their callbacks may arrive first; onCreateView
		// therefore rebuilds its state from the adapter count and mHasRefreshed.
		refresh();
	}

	public List<Adventure> getAdventures() {
		return mShareAdapter.getAdventures();
	}

	/**
	 * The three requests are independent and may finish in any order; each callback updates only
	 * its own part of the screen.
	 */
	public void refresh() {
		AuthenticationManager.getLoggedInAdventurer(getSherlockActivity(), this);
		ShareManager.getExamples(getSherlockActivity(), this);
		AdventureManager.getAdventures(getSherlockActivity(), this);
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.view_share, null);
		mNoAdventures = layout.findViewById(R.id.linear_no_adventures);
		mExamplesListView = (ListView) layout.findViewById(R.id.list_examples);
		mListView = (ListView) layout.findViewById(R.id.list);
		mProgress = (ProgressBar) layout.findViewById(R.id.progress);
		
		if (mHasRefreshed) {
			mProgress.setVisibility(View.GONE);
		} else {
			mProgress.setVisibility(View.VISIBLE);
		}

		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mShareAdapter);
		mExamplesListView.setAdapter(mExamplesAdapter);

		// An empty adapter, whether adventures have not arrived yet or none exist, shows the
		// no-adventures panel instead of the list.
		if (mShareAdapter.getCount() == 0) {
			setupAdventureExamples();
		} else {
			mNoAdventures.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}

		return layout;
	}

	private void setupAdventureExamples() {
		mNoAdventures.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}

	/**
	 * The example's list position is sent as the event value, then creation opens with that
	 * example's title prefilled.
	 */
	public void exampleClicked(int position, String example) {
		((BaseActivity) getSherlockActivity()).sendEvent("ui", "Go To Create Adventure", "example", Long.valueOf(position));
		createAdventure(example);
	}

	public void createAdventure() {
		Intent intent = new Intent(getSherlockActivity(), CreateAdventureActivity.class);
		startActivityForResult(intent, 0);
	}

	public void createAdventure(String exampleTitle) {
		Intent intent = new Intent(getSherlockActivity(), CreateAdventureActivity.class);
		// The title travels under the key "adventure title", which the receiving activity must
		// read with the same key.
		intent.putExtra("adventure title", exampleTitle);
		startActivityForResult(intent, 0);
	}

	public void createStory(Adventure adventure) {
		Intent intent = new Intent(getSherlockActivity(), CreateStoryActivity.class);
		intent.putExtra("adventure extra", adventure);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is inspected; every launch from this fragment uses request code 0.
		// Both branches require an attached activity, and the first casts it to MainActivity, so
		// this fragment must be hosted there.
		if (resultCode == 1292 && getSherlockActivity() != null) {
			((MainActivity) getSherlockActivity()).goToFeed();
		} else if (resultCode == CreateAdventureFragment.CREATED_ADVENTURE && getSherlockActivity() != null) {
			AdventureManager.getAdventures(getSherlockActivity(), this);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View list, int position, long id) {
		((BaseActivity) getSherlockActivity()).sendEvent("ui", "Go To Create Story");
		// A null item falls back to creating a new adventure rather than a story; which positions
		// yield null is decided by ShareAdapter.
		Adventure adventure = (Adventure) mShareAdapter.getItem(position);
		if (adventure != null) {
			createStory((Adventure) mShareAdapter.getItem(position));
		} else {
			createAdventure();
		}
	}

	@Override
	public void onAdventuresLoaded(List<Adventure> adventures) {
		mHasRefreshed = true;
		// Null and empty lists both show the examples panel, and in that case the adapter keeps
		// whatever it held before. Before onCreateView there are no views; it reads the adapter.
		if (adventures == null || adventures.size() <= 0) {
			if (mListView != null) {
				setupAdventureExamples();
			}
		} else {
			mShareAdapter.setAdventures(adventures);
			mShareAdapter.notifyDataSetChanged();
			if (mListView != null) {
				mNoAdventures.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAdventuresLoadFailed() {
		mHasRefreshed = true;
		if (getSherlockActivity() != null) {
			// The toast and progress change happen only while attached, since the toast needs a
			// live context, and the progress change only once onCreateView has built it.
			Toast.makeText(getActivity(), "FAILED", Toast.LENGTH_LONG).show();
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onExamplesLoaded(List<String> examples) {
		mExamplesAdapter.setExamples(examples);
		// The examples adapter is attached here and in onCreateView, so examples that arrive
		// before the view exists show once it is built.
		if (mExamplesListView != null) {
			mExamplesListView.setAdapter(mExamplesAdapter);
			mProgress.setVisibility(View.GONE);
		}
		mExamplesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onExamplesLoadFailed() {
		// On failure the adapter is still attached, showing whatever examples it already holds,
		// possibly none.
		if (mExamplesListView != null) {
			mExamplesListView.setAdapter(mExamplesAdapter);
		}
		mExamplesAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onLoggedInAdventurerLoaded() {
		// Tells the host MainActivity that the signed-in adventurer is available; skipped while
		// detached.
		if (getSherlockActivity() != null) {
			((MainActivity) getSherlockActivity()).adventurerReceived();
		}
	}

	@Override
	public void onLoggedInAdventurerLoadFailed() {

	}
}
