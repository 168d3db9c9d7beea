/*
 * Shows a progress bar for a running download and exposes informer, whose percent updates move
 * that bar.
 */
package com.caltefen.kernel.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltefen.kernel.R;
import com.caltefen.photoeditor.frames.IPicturesFrame;

public class DownloadingProgressFragment extends Fragment{

	private ProgressBar m_progress;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.downloadin_fragment, container, false);
		m_progress = (ProgressBar)v.findViewById(R.id.downloading_pb);
		return v;
	}

	/**
	 * Created with the fragment, so it can be handed to the downloader before the view exists.
	 */
	public IPicturesFrame.IDownloadingInformer informer = new IPicturesFrame.IDownloadingInformer() {		

		@Override
		public void infoChange(String stepName, int percent) {
			// Updates arriving before onCreateView has found the bar are dropped instead of
			// failing.
			if (m_progress != null){
			m_progress.setProgress(percent);
			Log.d("FRAME", "Downloaded: " + String.valueOf(percent));
			}
		}
	};
}
