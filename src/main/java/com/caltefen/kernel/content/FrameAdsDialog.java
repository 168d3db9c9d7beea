/*
 * Shows a dialog that offers a frame download and walks it through three stages in the child
 * container R.id.banner_flo: a banner, then download progress, then a closing message. The
 * positive button's Integer tag holds the stage, and its click listener reads that tag to decide
 * what a press does. Pressing in the banner stage hands the stored data, domain and total size to
 * the ResourcesDownloader singleton, together with the progress fragment's informer. The
 * downloader then calls onDownloadingFinish, which switches to the message stage. The three offer
 * fields survive re-creation through onSaveInstanceState and onCreate.
 */
package com.caltefen.kernel.content;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caltefen.kernel.R;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.google.android.gms.ads.AdView;

@SuppressLint("ValidFragment")
public class FrameAdsDialog extends DialogFragment implements ResourcesDownloader.IDownloadingFinishListener
{
	/**
	 * These values are only ever stored as the positive button's tag and compared in its click
	 * listener.
	 */
	private static final int BANNER_STATE = 1;
	private static final int DOWNLOADING_STATE = 2;
	private static final int MESSAGE_STATE = 3;
	
	
	private View contentView;
	private Button positiveButton;
	private Button negativeButton;
	
	private AdView adView;
	/**
	 * Filled with the display size in onCreateDialog; onResume uses its width so the dialog window
	 * spans the full screen width.
	 */
	DisplayMetrics metrics = new DisplayMetrics();
	
	
	/**
	 * The arguments later passed to downloadFrames, set by the constructor or restored from the
	 * saved bundle.
	 */
	private String m_data;
	private String m_domain;
	private int m_totalSize;
	
	@SuppressLint("ValidFragment")
	public FrameAdsDialog(int totalSize, String domain, String data)
	{
		this.m_data = data;
		this.m_totalSize = totalSize;
		this.m_domain = domain; 
				
		// The downloader singleton keeps this instance as its finish listener; Apply sets it again,
		// so the dialog whose download runs receives onDownloadingFinish.
		ResourcesDownloader.getInstance().setDownloadingFinishListener(this);
	}
	
	/**
	 * The one the fragment manager makes again when the launcher is re-created; onCreate reads the
	 * offer back from the saved state.
	 */
	public FrameAdsDialog()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The bundle is null on first creation, when the constructor has already set the fields;
		// the keys must match those written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			m_data = savedInstanceState.getString("data");
			m_domain = savedInstanceState.getString("domain");
			m_totalSize = savedInstanceState.getInt("size");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("data", m_data);
		outState.putString("domain", m_domain);
		outState.putInt("size", m_totalSize);
	}
	
	public void loadContent() {
		getDialog().findViewById(R.id.bannerBtn);
	}
	
	/**
	 * Called from onCreateView and again from onConfigurationChanged, so each call puts a fresh
	 * BannerFragment in place, resets the positive button's tag to BANNER_STATE and re-attaches
	 * both listeners.
	 */
	private void setupUI(View v) {
		BannerFragment banner =new BannerFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.banner_flo, banner);
		transaction.addToBackStack(null);
		transaction.commit();
				
		positiveButton = (Button) v.findViewById(R.id.bannerBtn);							
		positiveButton.setTag(BANNER_STATE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						int buttonState = (Integer) v.getTag();
						if(buttonState == BANNER_STATE)
						{
							try
							{	
								positiveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.beige_btn_3d_background));
								
								// df.informer goes to the downloader below, so progress is
								// reported to the fragment that was just put on screen.
								DownloadingProgressFragment df = new DownloadingProgressFragment();
																
								FragmentManager fm = getChildFragmentManager();
								FragmentTransaction transaction = fm.beginTransaction();
								transaction.replace(R.id.banner_flo, df);
								transaction.addToBackStack(null);
								transaction.commit();
																
								// With skip hidden, weight 1 lets the positive button take the
								// whole row, and it becomes the Cancel control.
								negativeButton.setVisibility(View.GONE);
								positiveButton.setTag(DOWNLOADING_STATE);
								positiveButton.setText("Cancel");
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
								params.weight = 1;
								positiveButton.setLayoutParams(params);								
								// Back and outside touches no longer close the dialog during the
								// download; only the Cancel press ends it.
								FrameAdsDialog.this.setCancelable(false);
								
								ResourcesDownloader.getInstance().setDownloadingFinishListener(FrameAdsDialog.this);
								ResourcesDownloader.getInstance().downloadFrames(FrameAdsDialog.this.m_data, FrameAdsDialog.this.m_totalSize, FrameAdsDialog.this.m_domain, df.informer);
								
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else if(buttonState == DOWNLOADING_STATE)
						{
							// The download is stopped before the dialog goes away, so the finish
							// callback is not expected afterwards.
							ResourcesDownloader.getInstance().cancelDownloading();
							FrameAdsDialog.this.dismiss();
						}
						else if(buttonState == MESSAGE_STATE) {
							// After the download has finished, the button only closes the dialog.
							FrameAdsDialog.this.dismiss();
						}
						
					}
				});

		negativeButton = (Button) v.findViewById(R.id.skipBtn);							
		negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						FrameAdsDialog.this.dismiss();						
					}
				});
		
		LinearLayout adViewLo = (LinearLayout) v.findViewById(R.id.lo_adview);
		adViewLo.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.popup_banner, null);
		
		setupUI(contentView);
		
		return contentView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
	    // A plain titleless dialog; the display metrics are captured here because onResume reads
	    // them to size the window.
	    Dialog dialog = new Dialog(getActivity());
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    return dialog;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{	
		// setupUI swaps the banner back in and sets the tag to BANNER_STATE, and the texts are
		// reset to the apply and skip strings, whatever stage the dialog was in.
		setupUI(contentView);
		
		positiveButton.setText(getResources().getString(R.string.dnwld_frame_apply_btn));
		
		negativeButton.setText(getResources().getString(R.string.dnwld_frame_skip_btn));
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy()
	{	
		if(adView != null)
		{
			adView.destroy();
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void onPause()
	{
		if(adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Sets the size after super.onResume, once the dialog window exists: full display width
		// and a height that wraps the content.
		getDialog().getWindow().setLayout(metrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		if(adView != null)
		{
			adView.resume();
		}
	}

	@Override
	public void onDownloadingFinish()
	{
		// A dialog the launcher made anew while the download ran has no activity any more.
		if(getActivity() == null) return;
		
		// From here a press on the positive button only dismisses, per the MESSAGE_STATE branch of
		// its listener.
		positiveButton.setText("Close");
		positiveButton.setTag(MESSAGE_STATE);
		
		Fragment df = new DlgMsgFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.banner_flo, df);
		transaction.addToBackStack(null);
		// The download may end while the app is away, after its state was saved.
		transaction.commitAllowingStateLoss();		
	}
	
	
}
