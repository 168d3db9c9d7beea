/*
 * Shows the device's JPEG and PNG images from the media store in a staggered grid, newest first,
 * and opens a tapped image in the photo editor. Each onCreateView queries image ids into a cursor
 * and copies them into two parallel lists that the adapter indexes by grid position. For each new
 * cell the adapter either fills the image from a soft-reference cache when a cached thumbnail file
 * exists, or submits a GalleryTask to a priority executor. The task loads a media store thumbnail
 * off the main thread and hands it through m_handler, which shows it and writes it as the cache
 * file. onDestroy sets isDestroyed so tasks that start afterwards skip loading, then stops the
 * executor and clears the cached bitmaps.
 */
package com.caltefen.kernel.content;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.R;
import com.caltefen.kernel.SoftReferencesSmalls;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.caltefen.sharlibs.Utils;
import com.caltefen.sharlibs.kernel.PriorityCallable;
import com.caltefen.sharlibs.kernel.PriorityExecutor;
import com.caltefen.sharlibs.views.ScaleImageView;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LocalGalleryFragment extends Fragment {

	private StaggeredGridView sdcardImages;
	private static final String CAMERA_IMAGE_BUCKET_NAME = "Camera";
	private static final String FULL = "full";
	private static final String TEMP = ".temp";

	/**
	 * Cell width in pixels, computed in setColumns from the screen width and column count.
	 */
	private int previewSize = 0;
	
	/**
	 * Index of the _ID column in cursor, set in onCreateView and used when copying ids into paths
	 * and pathsIdx.
	 */
	private int columnIndex;
	private int dateAddedColumnIndex;
	/**
	 * Result of the gallery query; row order matches grid positions, so the click handler can move
	 * to a row by position.
	 */
	private Cursor cursor;
	
	/**
	 * Read by GalleryTask.call on executor threads; once true, tasks return without loading a
	 * thumbnail.
	 */
	boolean isDestroyed = false;
	
	private PriorityExecutor m_priorExecutor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The executor is built per fragment instance and shut down in onDestroy, so tasks never
		// outlive the fragment's onDestroy for long.
		m_priorExecutor = new PriorityExecutor( new PriorityBlockingQueue<Runnable>() );
		isDestroyed = false;
	}

	
	public void setColumns(android.content.Context context){
		if (context!=null){
		final WindowManager wm = (WindowManager) context.getSystemService(android.content.Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		if (wm!=null){
			wm.getDefaultDisplay().getMetrics(metrics);

			// Screen width in inches, squared: pixels divided by horizontal dots per inch. Only
			// this width term picks the column count; the diagonal is just logged.
			final double x = Math.pow(metrics.widthPixels/metrics.xdpi, 2);
			final double y = Math.pow(metrics.heightPixels/metrics.ydpi, 2);
			final double screenInches = Math.sqrt(x+y);
			android.util.Log.d("debug", "Screen inches : " + screenInches+" "+x+" "+y);
			int columnCount = 2;
			// Example: 1080 px at 420 dpi is about 2.57 in, so x is about 6.6 and the grid gets 3
			// columns. A zero or negative x keeps the default of 2.
			if (x > 0 && x < 5){
				columnCount = 2;
			}else if (x >= 5 && x < 10){
				columnCount = 3;
			}else if (x>=10){
				columnCount = 4;
			}
			// Splits the width minus an 8 px margin evenly, less 10 px per cell; for 1080 px and 3
			// columns this gives (1072 / 3) - 10 = 347.
			previewSize = (metrics.widthPixels  - 8) / columnCount -10;
			// sdcardImages must already be assigned, so this is only reached after onCreateView
			// has looked up the grid.
			sdcardImages.setColumnCount(columnCount);
		}
		}
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container, android.os.Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.sdcard_2, container, false);

			if (Utils.externalStorageIsMounted()) {
				// Only the id and date are fetched; file paths are resolved per item later through
				// getRealPathFromURI.
				String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED };
				// The selection keeps rows whose file path contains ".jp" or ".pn" anywhere, which
				// covers .jpg, .jpeg and .png, and the sort puts the newest additions first.
				cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				MediaStore.Images.Media.DATA + " like '%.jp%' or "+ MediaStore.Images.Media.DATA + " like '%.pn%'",
				null, MediaStore.Images.Media.DATE_ADDED + " DESC");

				// getColumnIndexOrThrow throws if the column is absent, so a query without these
				// columns fails here rather than later in the adapter.
				columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				dateAddedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
				
				sdcardImages = (StaggeredGridView) view.findViewById(R.id.sdcard_2);
				sdcardImages.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
					@Override
					public void onItemClick(StaggeredGridView parent, View view,
							int position, long id) {
						boolean externalStorageIsMounted = Utils.externalStorageIsMounted();
						try {
							if (externalStorageIsMounted) {
									if (Utils.externalStorageIsMounted()) {
										LocalGalleryFragment.this.getActivity().getExternalFilesDir(TEMP);
									} else {
										LocalGalleryFragment.this.getActivity().getDir("data", Context.MODE_PRIVATE);
									}
									
									// The row at the clicked position gives the media store id;
									// this works because the adapter's positions are the cursor's
									// row positions.
									int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
									cursor.moveToPosition(position);
									int imageID = cursor.getInt(columnIndex);
									
									// Builds the content URI of that single image by appending the
									// id to the external images URI.
									Uri uri = Uri.withAppendedPath(
											  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageID);
									
									
									File pic = null;
									String hash = "";
									String picPath = getRealPathFromURI(uri);
									// An empty path means the media store has no file path for the
									// id, so pic stays null and only the "pic null" log runs.
									if (picPath.length()!=0){
										pic = new File(picPath);
										android.util.Log.d("DEBUG",pic.getAbsolutePath());
										// The hash mixes the path with the current time, so
										// tapping the same image twice gives two different hash
										// values.
										hash = Utils.takeHash(pic.getAbsolutePath() + System.currentTimeMillis());
									}
									if (pic!=null){
										if (pic.exists()){
											Intent intent = new Intent(getActivity(),PhotoEditorActivity.class);
											if (Utils.externalStorageIsMounted()) {
												// The editor saves into a "photoeditor" folder of
												// the app's external files when storage is mounted,
												// otherwise into the app's private "data" directory.
												intent.putExtra("key_save_path", getActivity().getExternalFilesDir("photoeditor").getAbsolutePath());
											} else {
												intent.putExtra("key_save_path", getActivity().getDir("data", Context.MODE_PRIVATE).getAbsolutePath());
											}
											android.util.Log.d("DEBUG",pic.exists()+" "+pic.getAbsolutePath());
											intent.putExtra("key_source", pic.getAbsolutePath());
											intent.putExtra("key_hash", hash);
											intent.putExtra("key_uid","empty");
											// Time is passed in whole seconds since the epoch, as
											// a string.
											intent.putExtra("key_time",Long.toString(System.currentTimeMillis()/1000L));
											intent.putExtra("key_token","empty");
											intent.putExtra("resclassname", MainContext.resourcesClassName);
											// The request is started from the hosting activity, so
											// its result goes to the activity's onActivityResult
											// rather than this fragment's.
											getActivity().startActivityForResult(intent, VoteActivity.PHOTOEDITOR_REQUEST);

											new Thread(new UIInteractionHandler(getActivity(),UIInteractionHandler.AWW_EDIT)).start();

										}
									}else{
										android.util.Log.d("DEBUG", "pic null");
									}

							}
						}catch(Exception e){
							android.util.Log.d("DEBUG", "testtestsetset");
						}
					}

				});
				
				// Both lists are cleared first because onCreateView can run again for the same
				// fragment after the view is destroyed.
				paths.clear();
				pathsIdx.clear();
				for (int i=0; i<cursor.getCount(); i++){
					cursor.moveToPosition(i);
					// Both values come from the _ID column: paths keeps it as text for hashing and
					// URIs, pathsIdx as an integer for the thumbnail lookup, at the same index.
					String path = cursor.getString(columnIndex);
					Integer in = new Integer(cursor.getInt(columnIndex));
					pathsIdx.add(in);
					paths.add(path);
				}
				sdcardImages.setAdapter(new ImageAdapter(getActivity()));
				// Called after the adapter is set; the adapter's constructor also calls it, so the
				// column count is set twice with the same result.
				setColumns(getActivity());

			} else  {
				// Without external storage no query is made, so the cursor and the lists stay
				// empty and only the "no photos" text is shown.
				TextView tv;
				tv = (TextView)view.findViewById(R.id.sdcard_nophotos_2);
				tv.setVisibility(View.VISIBLE);
				
				sdcardImages = (StaggeredGridView) view.findViewById(R.id.sdcard_2);
				sdcardImages.setVisibility(View.INVISIBLE);
			}
		return view;
	}
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<Integer> pathsIdx = new ArrayList<Integer>();

	/**
	 * Returns an empty string when the DATA column is not in the result, the row is gone or its
	 * DATA is null. The cursor is closed before returning.
	 */
	public String getRealPathFromURI(Uri contentUri) {

        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query( contentUri,
                        proj, // Which columns to return
                        null,       // WHERE clause; which rows to return (all rows)
                        null,       // WHERE clause selection arguments (none)
                        null); // Order-by clause
        int column_index=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = "";
        if (column_index>-1){
	        if (cursor.moveToFirst() && !cursor.isNull(column_index))
	        	result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
}
	
	public static List<String> getCameraImages(Context context) {
		final String[] projection = { MediaStore.Images.Media.DATA };
		final String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
		final String[] selectionArgs = { CAMERA_IMAGE_BUCKET_NAME };
		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs, null);
		// The list is sized to the row count up front; when there are no rows moveToFirst fails
		// and an empty list is returned.
		ArrayList<String> result = new ArrayList<String>(cursor.getCount());
		if (cursor.moveToFirst()) {
			final int dataColumn = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			do {
				final String data = cursor.getString(dataColumn);
				android.util.Log.d("DEBUG", data);
				result.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}


	/**
	 * A Handler built without a Looper is tied to the thread creating the fragment, so
	 * handleMessage runs there and may touch the views.
	 */
	private Handler m_handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try{
			int position = msg.arg1;
			// The payload is built in GalleryTask.call: the first pair holds the thumbnail and its
			// cache file, the second the time text view and the target image view.
			Pair<Pair<Bitmap, File>,Pair <TextView, ScaleImageView> > p = (Pair<Pair<Bitmap, File>, Pair<TextView, ScaleImageView>>)msg.obj;
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setInterpolator(new AccelerateInterpolator());
			fadeIn.setDuration(300);
			p.second.second.setAnimation(fadeIn);
			p.second.second.setImageBitmap(p.first.first);
			if (Utils.externalStorageIsMounted()) {
				// The thumbnail is written as JPEG at quality 70 to the cache file; the next
				// getView for this image then finds the file and skips the load.
				FileOutputStream out = new FileOutputStream(p.first.second);
				try {
					p.first.first.compress(Bitmap.CompressFormat.JPEG, 70, out);
				} finally {
					out.close();
				}
			}
			}catch(Exception e){
				// Any failure here, including in setting the image, is only logged, so one bad
				// thumbnail does not affect the others.
				android.util.Log.d("DEBUG", "Something wron in saving small thumb...");
			}
		}
	};
	
	/**
	 * Loads one grid cell's thumbnail on an executor thread, with its priority taken from the cell
	 * position.
	 */
	private class GalleryTask extends PriorityCallable<String> {

		private File resultFile;
		private int position;
		private ScaleImageView iv;
		private String hash;
		private TextView timeTv;

		public GalleryTask(String url, int position,
				ScaleImageView iv, File resultFile, TextView timeTv) {
			super(url);
			this.position = position;
			this.iv = iv;
			this.resultFile = resultFile;
			// The url argument is the hash of the image id, and it doubles as the task's id and
			// the value call returns.
			this.hash = url;
			this.timeTv = timeTv;
		}

		@Override
		public String call() throws Exception {
			Bitmap thumbnail = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
			options.inSampleSize = 2;
			if ( !isDestroyed ) {
				
				if (getActivity()!=null && cursor!=null){
					// pathsIdx is indexed by grid position and holds the media store id that the
					// thumbnail lookup needs.
					thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(),
							pathsIdx.get(position), MediaStore.Images.Thumbnails.MINI_KIND, options);
					
				}
				// When no thumbnail comes back, nothing is posted and the cell keeps its current
				// image.
				if (thumbnail != null) {
					Message msg = new Message();
					msg.obj = new Pair<Pair<Bitmap, File>, Pair<TextView, ScaleImageView>>(new Pair<Bitmap, File>(
							thumbnail, resultFile), new Pair<TextView, ScaleImageView>(timeTv, iv));
					msg.arg1 = position;
					m_handler.sendMessage(msg);
				}
			}
			return hash;
		}

		@Override
		public int getPriority() {
			// m_priority is the field inherited from PriorityCallable; getView sets it to the
			// cell's position.
			return m_priority;
		}

		@Override
		public void setPriority(int priority) {
			m_priority = priority;
		}

		@Override
		public String getHashAsId() {
			return hash;
		}

		@Override
		public int compareTo(PriorityCallable<String> another) {
			int another_p = another.getPriority();
			int this_p = this.getPriority();
			// Larger priority sorts first: for this = 3 and another = 7, res = 4 and the method
			// returns 1, so this task sorts after the one with 7.
			int res = another_p - this_p;
			if (res == 0)
				return 0;
			return (res < 0) ? -1 : 1;
		}
	}


	
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater =
			(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/**
		 * Chosen once in the constructor: external "temp" files when storage is mounted, the
		 * private "data" directory otherwise.
		 */
		private File m_cachedir;
		
		public ImageAdapter(Context localContext) {
			if (Utils.externalStorageIsMounted()) {
				m_cachedir = getActivity().getExternalFilesDir(TEMP);
			} else {
				m_cachedir = getActivity().getDir("data", Context.MODE_PRIVATE);
			}
			setColumns(getActivity());
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			final ScaleImageView iv;
			TextView tvCaption;
			LinearLayout tvLikes;
			TextView tvTime;

			// paths hold the media store image ids
			final String path = paths.get(position);
			final Uri uri = Uri.withAppendedPath(
		              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + path);
			
			android.util.Log.d("DEBUG", position+" path: " + path);
			
			if (v == null) {
				v = inflater.inflate(R.layout.grid_item_2, parent, false);
				iv = (ScaleImageView) v.findViewById(R.id.grid_item_iv_2);
				tvCaption = ((TextView) v.findViewById(R.id.grid_item_2_caption));
				tvLikes = (LinearLayout) v.findViewById(R.id.grid_item_2_likes_parent);
				tvTime = (TextView) v.findViewById(R.id.grid_item_2_time);
				v.setTag(iv);
				v.setTag(R.id.tvCaption, tvCaption);
				v.setTag(R.id.tvLikes, tvLikes);
				v.setTag(R.id.tvTime, tvTime);
				// The loader tag "id position" marks which item this view was built for; a
				// recycled view is reused as is only when it matches the same id and position.
				v.setTag(R.id.loader, path + " " + position);
				v.setTag(R.id.position, position);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else if (v.getTag(R.id.loader).equals(path + " "
					+ position)) {
				iv = (ScaleImageView) v.getTag();
				tvCaption = ((TextView) v.getTag(R.id.tvCaption));
				tvLikes = (LinearLayout) v.getTag(R.id.tvLikes);
				tvTime = (TextView) v.getTag(R.id.tvTime);
			} else {
				v = inflater.inflate(R.layout.grid_item_2, parent, false);
				iv = (ScaleImageView) v.findViewById(R.id.grid_item_iv_2);
				tvCaption = ((TextView) v.findViewById(R.id.grid_item_2_caption));
				tvLikes = (LinearLayout) v.findViewById(R.id.grid_item_2_likes_parent);
				tvTime = (TextView) v.findViewById(R.id.grid_item_2_time);
				v.setTag(iv);
				v.setTag(R.id.tvCaption, tvCaption);
				v.setTag(R.id.tvLikes, tvLikes);
				v.setTag(R.id.tvTime, tvTime);
				v.setTag(R.id.loader, path + " " + position);
				v.setTag(R.id.position, position);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Makes sure the cache directory exists before a cache file in it is checked or
			// written.
			if (Utils.externalStorageIsMounted()) {
				if (!getActivity().getExternalFilesDir(TEMP).exists()) {
					getActivity().getExternalFilesDir(TEMP).mkdir();
				}
			} else {
				if (!getActivity().getDir("data", Context.MODE_PRIVATE).exists()) {
					getActivity().getDir("data", Context.MODE_PRIVATE).mkdir();
				}
			}

			tvLikes.setVisibility(View.GONE);
			tvCaption.setVisibility(View.GONE);
			
			// The starter tag is set once per inflated view, so a matching reused view keeps its
			// image and does not start a second load.
			if (v.getTag(R.id.starter) == null) {
				
				v.setTag(R.id.starter, new Boolean(true));

				// The cache file name is the hash of the image id, so the same image maps to the
				// same cache file across launches.
				final String hash = Utils.takeHash(path);
				File resultFile = new File(m_cachedir, hash);

				String rpath = getRealPathFromURI(uri);
				File origFile = new File(rpath);
				if (!origFile.exists()) {
					android.util.Log.d("DEBUG", "HOBA ");
				}
				android.util.Log.d("DEBUG", "lastMod " + origFile.lastModified());
				android.util.Log.d("DEBUG", "curtm " + System.currentTimeMillis());
				android.util.Log.d("DEBUG", "curtm-lastMod " + Utils.getHumanReadableTime((System.currentTimeMillis() - origFile.lastModified())/1000));

				// Shows the age of the file in seconds, rendered by getHumanReadableTime; for a
				// missing file lastModified is 0, so the age counts from the epoch.
				tvTime.setText(Utils.getHumanReadableTime((System.currentTimeMillis() - origFile.lastModified())/1000));

				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new AccelerateInterpolator());
				fadeIn.setDuration(300);
				v.setAnimation(fadeIn);
				
				// A cache file on disk is taken to mean the bitmap can be fetched by hash from
				// SoftReferencesSmalls.
				if (resultFile.exists()) {
						Bitmap bitmap = SoftReferencesSmalls.get(hash);
						iv.setImageBitmap(bitmap);
						android.util.Log.d("DEBUG", position+" "+rpath+" "+uri);
				} else {

					PriorityCallable<String> callable = new GalleryTask(Utils
							.takeHash(path), position, iv, resultFile, tvTime);
					// Priority equals position, and compareTo sorts larger priorities first, so
					// cells further down the grid rank ahead of earlier ones.
					callable.setPriority(position);
					m_priorExecutor.submit(callable);
				}
			}
			return v;
		}
	}
	@Override
	public void onDestroyView() {
		// onCreateView queries a new cursor when the view is made again.
		if (cursor != null) cursor.close();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Set before shutdown so that queued tasks which still start skip loading the thumbnail.
		isDestroyed = true;
		// Executor shutdown runs on a thread of its own. It allows 100 ms for running tasks
		// before forcing them to stop.
		new Thread() {
		    @Override
		    public void run() {
		    	
		        m_priorExecutor.shutdown();
		        try {
					if (!m_priorExecutor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
						m_priorExecutor.shutdownNow();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
		}.start();
		// Drops the bitmaps from the grid cells still on screen before the shared cache is
		// cleared.
		if (sdcardImages!=null){
			for (int i=0; i<sdcardImages.getChildCount(); i++){
				ScaleImageView iv = (ScaleImageView)sdcardImages.getChildAt(i).findViewById(R.id.grid_item_iv_2);
				iv.setImageBitmap(null);
			}
		}

		SoftReferencesSmalls.clear();
		System.gc();
		
		super.onDestroy();
	}

}
