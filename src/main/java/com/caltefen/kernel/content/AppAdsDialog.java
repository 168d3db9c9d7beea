package com.caltefen.kernel.content;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.caltefen.kernel.R;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

/**
 * Ad dialog that swaps child fragments inside one container: the start page, then download
 * progress, then a finish message. Downloads go through ResourcesDownloader.
 */
public class AppAdsDialog extends DialogFragment implements ResourcesDownloader.IDownloadingFinishListener{

	/**
	 * Keys read from the arguments bundle given to newInstance.
	 */
	public static final String IMAGE_DATA = "data";
	public static final String IMAGE_SIZE = "size";
	public static final String IMAGE_DOMAIN_NAME = "domain";
	public static final String IMAGE_DESCRIPTION = "descr";
	public static final String PACKAGE_NAME = "packagename";

	private View contentView;
	Button cancelBtn;

	private OnClickListener m_appAdsListener = new OnClickListener() {
		public void onClick(View v) {
			String packageName = getArguments().getString(PACKAGE_NAME);
			// Opens the store page of the package named in the arguments.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			dismiss();
		}
	};

	public static AppAdsDialog newInstance(Bundle args){
		AppAdsDialog frag = new AppAdsDialog();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		contentView = inflater.inflate(R.layout.app_ads_main_container, null);
		cancelBtn = (Button) contentView.findViewById(R.id.appads_cancel_frame_Btn);
		// The apply listener starts the download, and the banner listener opens the store. A start
		// page restored with the dialog has neither, so this one replaces it.
		Fragment df = AppAdsStartFragment.newInstance(getArguments().getString(IMAGE_DESCRIPTION), m_applyBtnListener, m_appAdsListener);      //Начальный фрагмент
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.appads_main_contaner, df);
		transaction.addToBackStack(null);
		transaction.commit();
		return contentView;

	}

	private OnClickListener m_applyBtnListener = new OnClickListener() {
		public void onClick(View v) {

			DownloadingProgressFragment df = new DownloadingProgressFragment();      // Запускаем фрагмент с прогрессбаром, для отображения прогресса скачивания

			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.appads_main_contaner, df);
			transaction.addToBackStack(null);
			transaction.commit();      //Replace FrameStartFragment by DownloadingProgress fragment

			cancelBtn = (Button)contentView.findViewById(R.id.appads_cancel_frame_Btn);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					ResourcesDownloader.getInstance().cancelDownloading();
					dismiss();
				}
			});        //Запускаем отображение кнопки для отмены скачивания

			// While downloading, back and outside taps no longer close the dialog. Only the cancel
			// button ends it, and it stops the download first.
			setCancelable(false);  // Возможность отмены диалога
			ResourcesDownloader.getInstance().setDownloadingFinishListener(AppAdsDialog.this);    //Indicate the finish listener
			// The informer may be handed over before the progress fragment has a view; it ignores
			// updates until then.
			ResourcesDownloader.getInstance().downloadFrames(getArguments().getString(IMAGE_DATA), 
					getArguments().getInt(IMAGE_SIZE), 
					getArguments().getString(IMAGE_DOMAIN_NAME), df.informer);       //Start the downloading
		}
	};

	@Override
	public void onDownloadingFinish(){      
		// A dialog the launcher made anew while the download ran has no activity any more.
		if (getActivity() == null) return;
		Fragment df = new DlgMsgFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.appads_main_contaner, df);
		transaction.addToBackStack(null);
		// The download may end while the app is away, after its state was saved.
		transaction.commitAllowingStateLoss();      //Заменяем DownloadingProgressFragment на DlgMessageFragment
		cancelBtn.setText("Close");      //Вместо кнопки cancel, делаем close
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Bare dialog without a title bar; its content comes from onCreateView.
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
}
