package com.garneren.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.garneren.fragment.FeedFragment;
import com.garneren.fragment.ShareFragment;

/**
 * The main screen's pages: 0 the adventures (ShareFragment), 1 the stories feed (FeedFragment).
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	private ShareFragment mShareFragment;
	private FeedFragment mFeedFragment;

	public MainPagerAdapter(Context ctx, FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new ShareFragment();
		}
		return new FeedFragment();
	}

	/** Keeps the fragments the pager shows, new or restored, so the screen can reach them. */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);
		if (position == 0) {
			mShareFragment = (ShareFragment) fragment;
		} else {
			mFeedFragment = (FeedFragment) fragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	public ShareFragment getShareFragment() {
		return mShareFragment;
	}

	public FeedFragment getFeedFragment() {
		return mFeedFragment;
	}
}
