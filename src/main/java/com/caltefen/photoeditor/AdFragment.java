/*
 * Shows a smart banner ad inside its inflated layout and loads an ad as soon as the view is built.
 * The ad unit id comes from the shared preferences, or "" when none is stored. The AdView's pause,
 * resume and destroy follow the fragment's lifecycle.
 */
package com.caltefen.photoeditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caltefen.sharlibs.Const;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner below the editor's toolbars; the ad unit id is the default_admob_id preference.
 */
public class AdFragment extends Fragment {
	private AdView m_adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.photoeditor_ad_fragment,
				container, false);
		// A new AdView is created for each view and destroyed in onDestroyView, so the two stay
		// paired.
		m_adView = new AdView(getActivity());
		m_adView.setAdUnitId(getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
				.getString(Const.DEFAULT_ADMOB_ID, ""));
		m_adView.setAdSize(AdSize.SMART_BANNER);
		v.addView(m_adView);
		m_adView.loadAd(new AdRequest.Builder().build());
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		m_adView.resume();
	}

	@Override
	public void onPause() {
		m_adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		m_adView.destroy();
		super.onDestroyView();
	}
}
