/*
 * Shows a non-cancelable strip of friend thumbnails while a background loop fetches and caches
 * their profile pictures. The friend ids come from a comma-separated preference. A single worker
 * thread builds a picture URL for each id and keeps a JPEG copy in a file named by the URL's hash.
 * It passes each file path through a Handler, which adds an ImageView and keeps at most ids.length
 * thumbnails by dropping the oldest. The worker goes around the id list again and again until it
 * is interrupted, either by shutdownNow in onDestroy or by its own 180000 ms timeout, which also
 * dismisses the dialog.
 */
package com.caltefen.kernel.content;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caltefen.kernel.R;
import com.caltefen.kernel.Storage;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FriendsProgressDialog extends DialogFragment
{
	/**
	 * Split on commas; an empty "friends" preference yields a single empty id, so one picture URL
	 * is still tried.
	 */
	private String[] ids;
	private ExecutorService m_simpleExcecutor;
	private LinearLayout m_progressContainer;
	private RelativeLayout m_main;
	private HorizontalScrollView m_horizScroll;
	private static final int MAX = 10;
	private static final String FB_PART1 = "http://graph.facebook.com/";
	private static final String FB_PART2 = "/picture";
	
	/**
	 * Start time taken in onCreate; the worker dismisses the dialog once 180000 ms (three minutes)
	 * have passed since then.
	 */
	long time = 0;

	/**
	 * While true, the worker skips its sleeps and the timeout check, so the first thumbnail
	 * appears without delay.
	 */
	private boolean isFirst = true;
	/**
	 * The type is only stored in the arguments; setCancelable(false) keeps back presses and
	 * outside touches from closing the dialog.
	 */
	public static FriendsProgressDialog newInstance(int type)
	{
		FriendsProgressDialog f = new FriendsProgressDialog();
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ids = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString("friends", "").split("\\,");
		
		// One thread, so pictures are fetched one at a time in id order; it is shut down in
		// onDestroy.
		m_simpleExcecutor = Executors.newSingleThreadExecutor();		
		setStyle(STYLE_NO_TITLE, R.style.DialogNoBorder);
		
		time = System.currentTimeMillis();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{		
		m_main = (RelativeLayout) inflater.inflate(R.layout.friends_loader_indicator, container, true);		
		m_horizScroll = (HorizontalScrollView) m_main.findViewById(R.id.horizontalScrollView1);
		m_progressContainer = (LinearLayout) m_horizScroll.findViewById(R.id.friends_loader_main_layout);
		// Animates thumbnails as they are added and removed; LayoutTransition exists only from
		// Honeycomb on.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			LayoutTransition lt = new LayoutTransition();
			m_progressContainer.setLayoutTransition(lt);
		}
		
		// The worker starts only after m_progressContainer is found, because the handler adds
		// views to it.
		m_simpleExcecutor.execute(new LoaderRun());
		
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return m_main;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// state is intentionally not saved
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy()
	{
		// shutdownNow interrupts the worker: a pending Thread.sleep throws, and friendIterate
		// returns with the flag set, which ends run's loop.
		m_simpleExcecutor.shutdownNow();
		
		if(m_progressContainer != null)
		{
			// Each thumbnail's bitmap is detached before the views are removed, and queued what=0
			// messages are dropped so no view is added after teardown.
			for(int i = 0; i < m_progressContainer.getChildCount(); i++)
			{			
				((ImageView)m_progressContainer.getChildAt(i)).setImageBitmap(null);
			}
			m_progressContainer.removeAllViews();
		}
		
		handler.removeMessages(0);
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	
	
	private class LoaderRun implements Runnable
	{
		public LoaderRun()
		{
			// Runs in the constructor, before the worker starts, so the cache directory exists
			// before any file is written to it.
			if(!Storage.FACEBOOK_USER_AVATAR_PATH.exists())
			{
				Storage.FACEBOOK_USER_AVATAR_PATH.mkdirs();
			}
		}
		
		@Override
		public void run()
		{
			// runs until the executor is shut down or the dialog times out
			while(!Thread.currentThread().isInterrupted())
			{			
				friendIterate();
			}
		}		
		
		private void friendIterate()
		{
			// For each id, a cached file is published after a 700 ms pause. A missing one is
			// fetched after a 200 ms pause, saved as JPEG at quality 70 and published only if
			// compress succeeded. After the timeout, interrupt() makes the next sleep throw, which
			// ends the loop.
			for (String s : ids)
			{				
				try
				{
					String url = FB_PART1+s+FB_PART2;
					String hash = Utils.takeHash(url);
					File f = new File(Storage.FACEBOOK_USER_AVATAR_PATH, hash);
					if(f.exists())
					{
						if(!isFirst)
						{
							Thread.sleep(700);
							if(System.currentTimeMillis()-time > 180000)
							{
								if(FriendsProgressDialog.this.getDialog() != null)
								{
									FriendsProgressDialog.this.getDialog().dismiss();
									Thread.currentThread().interrupt();
								}
							}
						}
						
						publishProgress(f.getAbsolutePath());
					}
					else
					{
						if(!isFirst)
						{
							Thread.sleep(200);
							if(System.currentTimeMillis() - time > 180000)
							{
								if(FriendsProgressDialog.this.getDialog() != null)
								{
									FriendsProgressDialog.this.getDialog().dismiss();
									
									Thread.currentThread().interrupt();
								}								
							}
						}			
						
						InputStream in = new URL(url).openConnection().getInputStream();
						// decodeStream returns null for data it cannot decode, in which case
						// nothing is written or published for that id.
						Bitmap b = BitmapFactory.decodeStream(in);
						in.close();
						
						boolean ok = false;
						if(b != null)
						{
							FileOutputStream out = new FileOutputStream(f);
							ok = b.compress(Bitmap.CompressFormat.JPEG, 70, out);
							out.close();
						}
						
						if (ok)
						{
							publishProgress(f.getAbsolutePath());
						}						
					}
					
					// Cleared once an id is handled, or its fetch failed, so that the next ones wait
					// and the timeout is checked.
					if(isFirst) {isFirst = false;}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();					
				}
				catch (IOException e)
				{
					e.printStackTrace();
					isFirst = false;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag so that run's while loop stops as well.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		
		
		
		/**
		 * Hands the path to handler only while the dialog is showing, so the handler adds the view
		 * on its own looper's thread.
		 */
		private void publishProgress(String s)
		{
			if(FriendsProgressDialog.this.getDialog()!=null)
			{
				if(FriendsProgressDialog.this.getDialog().isShowing())
				{
					Message msg = new Message();
					msg.obj = s;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Ignores messages once the dialog is gone or hidden, since the worker can still post between
	 * checks.
	 */
	Handler handler = new Handler()
	{
		int addedViews = 0;
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if((getDialog() == null))
			{
				return;
			}
			if(!getDialog().isShowing())
			{
				return;
			}
							
			// addedViews counts added views. At ids.length, the oldest view is dropped and the count
			// is held at the cap. With 3 ids, the 4th message removes view 0 and adds a new one,
			// leaving the count at 3.
			if (addedViews>=ids.length)
			{
				addedViews--;
				// With no child to remove, the message is dropped; the count has already gone down
				// by one, so the next message adds without removing.
				if (m_progressContainer != null && m_progressContainer.getChildCount() != 0)
				{
					m_progressContainer.removeViewAt(0);
				}
				else
				{
					return;
				}
			}
				
			ImageView iv = new ImageView(getActivity());			
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			iv.setPadding(5, 0, 5, 0);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// 50 dp converted to pixels, e.g. densityDpi 320 gives 50 × 2 = 100 px per side.
			int sz = (int)(50.0f*(metrics.densityDpi/160.0f));
			
			iv.setLayoutParams(new ViewGroup.LayoutParams(sz, sz));			
			iv.setImageBitmap(BitmapFactory.decodeFile((String)msg.obj));
			m_progressContainer.addView(iv);
			addedViews++;
			
			m_main.invalidate();
		}
	};
}
