/*
 * Shows a staggered grid of photo thumbnails built from a JSON array, read either from a cached
 * JSON file or from a ContentManager obtained by binding to MainService. The service is bound in
 * onStart and unbound in onStop. Once connected, an AdapterDataLoader fetches the array off the
 * main thread and hands it to a new MyAdapter. The adapter fills each cell's caption, likes and
 * time, then either shows a thumbnail already cached on disk or queues a download task on a
 * priority executor. Finished downloads return through m_handler, which reveals the cell, sets the
 * bitmap and saves it to the cache; the column count follows the screen's physical width.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.kernel.ContentManager;
import com.caltefen.kernel.DataLoader;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.MainService;
import com.caltefen.kernel.R;
import com.caltefen.kernel.SoftReferencesSmalls;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;
import com.caltefen.sharlibs.kernel.PriorityCallable;
import com.caltefen.sharlibs.kernel.PriorityExecutor;
import com.caltefen.sharlibs.views.ScaleImageView;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnPhotoItemClickListener. The fragment is itself the
 * ServiceConnection passed to bindService and unbindService.
 */
public class PhotosFragment extends Fragment
  implements ServiceConnection
{
  private static final String CACHE = ".temp";
  private static final int MESSAGE_THUMB_READY = 1000;
  private static int m_itemsColumNumber;
  /**
   * True from a loader's onPreExecute until its onPostExecute or onCancelled; a new load cancels
   * the current loader only while this is set.
   */
  private boolean isAdapterRun;
  /**
   * Set in onDestroy and read by download tasks on executor threads, which then skip the network
   * fetch.
   */
  private boolean isDestroyed;
  private boolean isStopped;
  private MainService.LocalBinder m_boundService;
  private AdapterDataLoader m_dataLoader;
  public TextView m_emptyView;
  private StaggeredGridView m_grid;
  private ContentManager m_manager;
  private OnPhotoItemClickListener m_photoClickListener;
  public ProgressBar m_pb;
  /**
   * Created in onCreate and shut down in onDestroy; it runs the PhotoSmallDownloadTask thumbnail
   * downloads.
   */
  private PriorityExecutor m_priorExecutor;
  private boolean mIsBound = false;
  /**
   * The no-argument Handler uses the looper of the thread that creates the fragment, so download
   * results reach the cell views on that thread rather than on executor threads.
   */
  private Handler m_handler = new Handler() {
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try
      {
        switch (msg.what){
        case MESSAGE_THUMB_READY:

                 int pos = msg.arg1;
                
                 // Layout as built in PhotoSmallDownloadTask.call: ((bitmap, cache file), item
                 // view).
                 Pair<Pair<Bitmap, File>, View> p = (Pair<Pair<Bitmap, File>, View>) msg.obj;
                
                 Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                 fadeIn.setInterpolator(new AccelerateInterpolator());
                 fadeIn.setDuration(300L);
                 // getView hid this cell before queueing its download, so it appears only once the
                 // bitmap is ready.
                 p.second.setVisibility(View.VISIBLE);
                 p.second.setAnimation(fadeIn);
                 ((ScaleImageView)p.second.findViewById(R.id.grid_item_iv_2)).setImageBitmap(p.first.first);
            // cache the downloaded thumbnail on external storage
            if (Utils.externalStorageIsMounted()) {
                 // Saved at JPEG quality 100 under the hashed name getView chose. When storage is
                 // not mounted, the bitmap is shown but not saved. Any write failure is only
                 // logged, because the image is already on screen.
                 try (FileOutputStream out = new FileOutputStream(p.first.second)) {
                   p.first.first.compress(Bitmap.CompressFormat.JPEG, 100, out);
                 }
            }
                 break;
        }      
      }
      catch (Exception e)
      {
        Log.d("DEBUG", "Something wron in saving small thumb...");
      }
    }
  };

  /**
   * Throws ClassCastException if the host activity does not implement OnPhotoItemClickListener, so
   * item clicks can later go to it without a check.
   */
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof OnPhotoItemClickListener))
    {
      throw new ClassCastException(activity.toString() + " must implemenet MyListFragment.OnItemSelectedListener");
    }

    this.m_photoClickListener = ((OnPhotoItemClickListener)activity);
  }

  /**
   * Item clicks pass only the grid position to the host; the host must map it to data itself.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.trending_2, container, false);
    this.m_grid = ((StaggeredGridView)rl.findViewById(R.id.trending_gridview_2));
    this.m_emptyView = ((TextView)rl.findViewById(R.id.trending_empty_tv_2));
    this.m_pb = ((ProgressBar)rl.findViewById(R.id.trending_bar_2));
    this.m_grid.setOnItemClickListener(new StaggeredGridView.OnItemClickListener() {
      public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
        PhotosFragment.this.m_photoClickListener.onItemClicked(position);
      }
    });
    setColumns(getActivity());

    return rl;
  }

  /**
   * Always updates the shared static order and type. A reload starts only while bound, and it
   * passes isUpdate true, so the data comes from the manager and not from the cached JSON file.
   */
  public void exploreMore(ContentManager.Type type, ContentManager.Order order)
  {
    Log.d("DEBUG", "exploreMore " + ContentManager.s_order.getValue() + " " + order.getValue() + ";" + ContentManager.s_type.getValue() + " " + type.getValue());
    ContentManager.s_order = order;
    ContentManager.s_type = type;

    if (this.mIsBound) {
      // Cancels only a loader that is still between onPreExecute and its finish, so two loads do
      // not race to set the adapter.
      if ((this.m_dataLoader != null) && (this.isAdapterRun)) {
        this.m_dataLoader.cancel(true);
      }

      this.m_dataLoader = new AdapterDataLoader(this.m_grid, type, order, true);
      this.m_dataLoader.execute();
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The executor draws tasks from a PriorityBlockingQueue, which applies
    // PhotoSmallDownloadTask.compareTo.
    this.m_priorExecutor = new PriorityExecutor(new PriorityBlockingQueue());
    this.isDestroyed = false;
  }

  public void onStart()
  {
    super.onStart();
    Log.d("DEBUG", "onStart");
    this.isStopped = false;
    doBindService();
  }

  /**
   * The flag is cleared before unbinding, because onServiceConnected will not run again until the
   * next onStart.
   */
  public void onStop()
  {
    Log.d("DEBUG", "onStop");
    this.isStopped = true;
    doUnbindService();
    super.onStop();
  }

  /**
   * Teardown order: stop the loader, stop the downloads, release the bitmaps, then detach the
   * adapter.
   */
  public void onDestroy()
  {
    this.isDestroyed = true;
    if (this.m_dataLoader != null) {
      this.m_dataLoader.cancel(true);
    }
    // The executor is shut down on a thread of its own, so the main thread does not wait. Tasks
    // still queued see isDestroyed and skip the download instead.
    new Thread()
    {
      public void run()
      {
        PhotosFragment.this.m_priorExecutor.shutdown();
        try
        {
          // Waits at most 100 ms for running downloads; shutdownNow then interrupts whatever is
          // still running.
          if (!PhotosFragment.this.m_priorExecutor.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
            Log.d("DEBUG", "SHTDWN1");
            PhotosFragment.this.m_priorExecutor.shutdownNow();
          }
          Log.d("DEBUG", "SHTDWN2");
        }
        catch (InterruptedException e) {
          e.printStackTrace();
          Log.d("DEBUG", "SHTDWN3");
        }
      }
    }.start();
    // Clears the bitmaps in the visible cells so they no longer hold the images.
    if (this.m_grid != null)
      for (int i = 0; i < this.m_grid.getChildCount(); i++) {
        ScaleImageView v = (ScaleImageView)this.m_grid.getChildAt(i).findViewById(R.id.grid_item_iv_2);
        v.setImageBitmap(null);
      }
    SoftReferencesSmalls.clear();
    System.gc();
    super.onDestroy();
    if (this.m_grid != null) {
      // The adapter's array is dropped before the adapter is detached.
      PhotosFragment.MyAdapter ma = (PhotosFragment.MyAdapter)this.m_grid.getAdapter();
      if (ma != null) {
        ma.clearArray();
      }
      this.m_grid.setAdapter(null);
    }
    System.gc();
  }

  /**
   * Each new connection resets type and order to ME and LATEST, replacing anything exploreMore set
   * while unbound, and then starts a fresh load.
   */
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    ContentManager.s_type = ContentManager.Type.ME;
    ContentManager.s_order = ContentManager.Order.LATEST;
    this.m_boundService = ((MainService.LocalBinder)service);
    this.m_manager = this.m_boundService.getContentManager();
    if ((this.m_dataLoader != null) && (this.isAdapterRun))
      this.m_dataLoader.cancel(true);
    // isUpdate is true only when the cached JSON file is missing. With the file present, the
    // loader reads the file and shows no progress dialog.
    this.m_dataLoader = new AdapterDataLoader(this.m_grid, ContentManager.s_type, ContentManager.s_order, !MainContext.s_jsonFile.exists());

    this.m_dataLoader.execute();
  }

  public void onServiceDisconnected(ComponentName name)
  {
    this.m_boundService = null;
  }

  void doBindService()
  {
    if (!this.mIsBound) {
      // Set before binding so a repeated onStart does not bind twice.
      this.mIsBound = true;
      getActivity().bindService(new Intent(getActivity(), MainService.class), this, Context.BIND_AUTO_CREATE);
    }
  }

  void doUnbindService()
  {
    if (this.mIsBound) {
      getActivity().unbindService(this);
      this.mIsBound = false;
    }
  }
  
  /**
   * Example: 1080 px wide at xdpi 420 gives 2.57 inches, squared 6.61, which falls in [5, 10) and
   * yields 3 columns. A squared width of 4.0 (2 inches) yields 2 columns, and 12.0 yields 4.
   */
  public void setColumns(Context context) {
	    if (context != null) {

	      // m_grid must already be set by onCreateView.
	      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	      DisplayMetrics metrics = new DisplayMetrics();
	      if (wm != null) {
	        wm.getDefaultDisplay().getMetrics(metrics);

	        // squared physical width and height in inches
	        double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2.0D);
	        double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2.0D);
	        double screenInches = Math.sqrt(x + y);
	        Log.d("debug", "Screen inches : " + screenInches + " " + x + " " + y);
	        // The default of 2 also covers x == 0, which none of the ranges below match.
	        int numColums = 2;
	        if ((x > 0.0D) && (x < 5.0D))
	          numColums = 2;
	        else if ((x >= 5.0D) && (x < 10.0D))
	          numColums = 3;
	        else if (x >= 10.0D) {
	          numColums = 4;
	        }

	        // Called again from onConfigurationChanged, so rotating the screen recomputes the
	        // count from the new width.
	        this.m_grid.setColumnCount(numColums);
	      }

	    }
	  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    setColumns(getActivity());
  }

  public static abstract interface OnPhotoItemClickListener
  {
    public abstract void onItemClicked(int position);
  }

  /**
   * Loads the photo JSON array in doInBackground. It toggles the grid, the empty view and the
   * progress dialog on the main-thread callbacks, and records whether it is running in
   * isAdapterRun.
   */
  private class AdapterDataLoader extends DataLoader
  {
	    private static final String PROGRESS_DIALOG = "dialog_progress";
	    FriendsProgressDialog m_progressDialog;
	    ProgressDialog pd;
	    int prevOrientation;
	    StaggeredGridView m_gd;
	    ContentManager.Type m_type;
	    ContentManager.Order m_order;
	    boolean isUpdate;
	    private boolean isSimple;
	    int screenWidth, screenHeight;

    /**
     * The screen size is read here, on the creating thread, and passed to getData later from the
     * background thread.
     */
    public AdapterDataLoader(StaggeredGridView gd, ContentManager.Type type, ContentManager.Order order, boolean isUpdate)
    {
    	this.isSimple = false;
      this.m_gd = gd;
      this.m_type = type;
      this.m_order = order;
      this.isUpdate = isUpdate;
      Log.d("DEBUG", "async run " + isUpdate);
      // Without an activity, the width and height stay 0 and are passed to getData as such.
      if(getActivity()!=null) {
    	  Display display = getActivity().getWindowManager().getDefaultDisplay();
          screenWidth = display.getWidth();
          screenHeight = display.getHeight();
      }
      isSimple = !getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).contains("extra");
      Log.d("DEBUG", type.getValue() + " AND " + order.getValue());
    }

    /**
     * Both views stay hidden until onPostExecute decides between the grid and the empty text. The
     * blocking dialog appears only for a fetch from the manager.
     */
    protected void onPreExecute()
    {
      super.onPreExecute();
      isAdapterRun = true;
      if (!isCancelled()) {
    	 m_gd.setVisibility(View.INVISIBLE);
      	 m_emptyView.setVisibility(View.INVISIBLE);
          if (isUpdate) {
            showProgressDialog();
          }
      }
    }

    /**
     * A null or empty result, or an activity that is already gone, shows the empty text instead of
     * the grid. The flag reset and the dialog dismissal below run even if the loader was
     * cancelled.
     */
    protected void onPostExecute(JSONArray result)
    {
      super.onPostExecute(result);
      if (!isCancelled()) {
	      if (result != null) {
	        if (result.length() == 0) {
		    	 m_gd.setVisibility(View.INVISIBLE);
		        	 m_emptyView.setVisibility(View.VISIBLE);
	      } else if(PhotosFragment.this.getActivity()!=null){
	        MyAdapter adapter = new MyAdapter(result);
	        m_gd.setAdapter(adapter);
	        m_gd.setVisibility(View.VISIBLE);
	        m_emptyView.setVisibility(View.INVISIBLE);
	      } else {
	    	  m_gd.setVisibility(View.INVISIBLE);
	    		  m_emptyView.setVisibility(View.VISIBLE);
	      }
	        } else {
		    	  m_gd.setVisibility(View.INVISIBLE);
		    	  m_emptyView.setVisibility(View.VISIBLE);
	      }
	      setColumns(PhotosFragment.this.getActivity());
      }
      isAdapterRun = false;
      hideProgressDialog();
    }

    /**
     * Returns null when the load was cancelled before it started, or when no manager is connected
     * yet; onPostExecute then shows the empty view.
     */
    protected JSONArray doInBackground(Void[] params)
    {
        if (!isCancelled()) {
	      if (this.isUpdate) {
	        if (PhotosFragment.this.m_manager != null) {
	          return PhotosFragment.this.m_manager.getData(this.m_type, this.m_order, this.screenWidth, this.screenHeight);
	          }
	      } else if (MainContext.s_jsonFile.exists()) {
	        return Utils.getJSONFromFile(MainContext.s_jsonFile);
	      } else if (PhotosFragment.this.m_manager != null) {
	        return PhotosFragment.this.m_manager.getData(this.m_type, this.m_order, this.screenWidth, this.screenHeight);
	      } 
	    }
      return null;
    }
    
    /**
     * Clears the running flag and the dialog just as onPostExecute does, so a cancelled load
     * leaves no dialog on screen.
     */
    protected void onCancelled() {
	    super.onCancelled();
	    isAdapterRun = false;
	    Log.d("DEBUG", "isCanceled Photos");
        if (PhotosFragment.this.m_manager != null) {
          // A cancelled load still ends its request; this only closes idle connections.
          PhotosFragment.this.m_manager.cancelRequest();
        }
	    hideProgressDialog();
	  }
	    
	  /**
	   * Any earlier dialog is dismissed first, so at most one is showing. It cannot be cancelled
	   * by the user and closes only when the load finishes or is cancelled.
	   */
	  private void showProgressDialog() {
		  if(pd!=null&&pd.isShowing()) pd.dismiss();
		  pd = new ProgressDialog(PhotosFragment.this.getActivity());
		  pd.setMessage("Building gallery...\nPlease wait");
		  pd.setCancelable(false);
		  pd.show();
	  }
	  
	  private void hideProgressDialog() {
		  if(pd!=null&&pd.isShowing()) pd.dismiss();
	  }
  }

  /**
   * Binds each JSON object to a grid cell. Thumbnail files are named by the hash of their "small"
   * url and kept in m_cachedir.
   */
  class MyAdapter extends BaseAdapter
  {
    private LayoutInflater inflater;
    private File m_cachedir;
    private JSONArray m_array;

    /**
     * The cache directory is the ".temp" external files dir when external storage is mounted, and
     * the private "data" dir otherwise.
     */
    public MyAdapter(JSONArray array)
    {
      this.m_array = array;
      this.inflater = ((LayoutInflater)PhotosFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
      if (Utils.externalStorageIsMounted())
        this.m_cachedir = PhotosFragment.this.getActivity().getExternalFilesDir(CACHE);
      else {
        this.m_cachedir = PhotosFragment.this.getActivity().getDir("data", Context.MODE_PRIVATE);
      }
      setColumns(PhotosFragment.this.getActivity());
    }

    public void clearArray()
    {
      this.m_array = null;
    }

    /**
     * Returns null, after printing the stack trace, when the entry cannot be read as an object.
     */
    public JSONObject getItem(int position)
    {
      JSONObject jsonObject = null;
      try {
        jsonObject = this.m_array.getJSONObject(position);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return jsonObject;
    }

    public long getItemId(int position)
    {
      return position;
    }

    /**
     * Rebinds a recycled cell only if it already shows the same url; otherwise it inflates a new
     * cell, so an old thumbnail never lingers under a new url.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      JSONObject o;
      String url;
      View v = convertView;
      try {
        // A missing url throws JSONException, and convertView is returned as passed in; a missing
        // caption, likes count or time reads as empty.
        o = this.m_array.getJSONObject(position);
        url = o.getString("small");
        Log.d("DEBUG", url);
        String caption = o.optString("caption");
        String likes = o.optString("likes_count");
        String when = o.optString("when");
        if (url == null) {
          return v;
        }

        ScaleImageView iv = null;
        TextView tvCaption = null;
        TextView tvLikes = null;
        TextView tvTime = null;
        // Views and the url are stored as tags, so a recycled cell can be matched and rebound
        // without findViewById.
        if (v == null) {
          v = this.inflater.inflate(R.layout.grid_item_2, parent, false);
          iv = (ScaleImageView)v.findViewById(R.id.grid_item_iv_2);
          tvCaption = (TextView)v.findViewById(R.id.grid_item_2_caption);
          tvLikes = (TextView)v.findViewById(R.id.grid_item_2_likes_count);
          tvTime = (TextView)v.findViewById(R.id.grid_item_2_time);
          v.setTag(iv);
          v.setTag(R.id.tvCaption, tvCaption);
          v.setTag(R.id.tvLikes, tvLikes);
          v.setTag(R.id.tvTime, tvTime);
          v.setTag(R.id.loader, url);
          v.setTag(R.id.position, Integer.valueOf(position));
        } else if (v.getTag(R.id.loader).equals(url)) {
          // recycled view already shows this url
          iv = (ScaleImageView)v.getTag();
          tvCaption = (TextView)v.getTag(R.id.tvCaption);
          tvLikes = (TextView)v.getTag(R.id.tvLikes);
          tvTime = (TextView)v.getTag(R.id.tvTime);
        } else {
          // The new cell has no starter tag, so its thumbnail load runs below.
          v = this.inflater.inflate(R.layout.grid_item_2, parent, false);
          iv = (ScaleImageView)v.findViewById(R.id.grid_item_iv_2);
          tvCaption = (TextView)v.findViewById(R.id.grid_item_2_caption);
          tvLikes = (TextView)v.findViewById(R.id.grid_item_2_likes_count);
          tvTime = (TextView)v.findViewById(R.id.grid_item_2_time);
          v.setTag(iv);
          v.setTag(R.id.tvCaption, tvCaption);
          v.setTag(R.id.tvLikes, tvLikes);
          v.setTag(R.id.tvTime, tvTime);
          v.setTag(R.id.loader, url);
          v.setTag(R.id.position, Integer.valueOf(position));
        }

        // A JSON null arrives as the text "null"; such captions are hidden.
        if ((!caption.isEmpty()) && (!caption.contains("null"))) {
          tvCaption.setText(caption);
        } else {
          tvCaption.setVisibility(View.GONE);
        }
        tvLikes.setText(likes);
        tvTime.setText(when);

        // Ensures the cache directory exists before its files are checked or written.
        if (Utils.externalStorageIsMounted()) {
          if (!PhotosFragment.this.getActivity().getExternalFilesDir(CACHE).exists())
            PhotosFragment.this.getActivity().getExternalFilesDir(CACHE).mkdir();
        }
        else if (!PhotosFragment.this.getActivity().getDir("data", Context.MODE_PRIVATE).exists()) {
          PhotosFragment.this.getActivity().getDir("data", Context.MODE_PRIVATE).mkdir();
        }

        // load the thumbnail only once per view
        if (v.getTag(R.id.starter) == null) {
          v.setTag(R.id.starter, Boolean.valueOf(true));
          // The same hash names the cache file and keys the bitmap lookup in SoftReferencesSmalls.
          String hash = Utils.takeHash(url);
          File resultFile = new File(this.m_cachedir, hash);

          if (resultFile.exists())
          {

            final Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(300);
            v.setAnimation(fadeIn);

            // A cache hit fades the cell in at once, taking its bitmap from SoftReferencesSmalls
            // by hash.
            iv.setImageBitmap(SoftReferencesSmalls.get(hash));
          } else {
            // Hidden until m_handler receives the downloaded bitmap.
            v.setVisibility(View.INVISIBLE);
            PriorityCallable<String> callable = new PhotoSmallDownloadTask(position, resultFile, hash, url, v);
            // Priority equals grid position, and compareTo decides which position runs first.
            callable.setPriority(position);
            m_priorExecutor.submit(callable);
          }
        }
      }
      catch (JSONException e)
      {
      }
      return v;
    }

    public int getCount()
    {
      return this.m_array.length();
    }
    
    /**
     * Downloads one thumbnail on an executor thread and posts the result to m_handler; its return
     * value is always null.
     */
    private class PhotoSmallDownloadTask extends PriorityCallable<String>
    {
      private int m_pos;
      private View m_itemView;
      private File m_file;
      private String m_url;

      public PhotoSmallDownloadTask(String hash) {
        super(hash);
      }

      /**
       * m_hash is set both through the hash-only constructor and directly here.
       */
      public PhotoSmallDownloadTask(int position, File file, String hash, String url, View itemView) {
        this(hash);
        this.m_pos = position;
        this.m_file = file;
        this.m_hash = hash;
        this.m_url = url;
        this.m_itemView = itemView;
      }

      /**
       * Posts a message only for a decoded bitmap. A failed download leaves the cell invisible,
       * and no retry happens unless the cell is inflated again.
       */
      public String call()throws Exception {
        if (!PhotosFragment.this.isDestroyed) {
          Bitmap bmp = getColumnedBitmapFromUrl(this.m_url);
          if (bmp != null) {
            Message msg = new Message();
            msg.what = PhotosFragment.MESSAGE_THUMB_READY;
            msg.obj = new Pair(new Pair(bmp, this.m_file), this.m_itemView);
            msg.arg1 = this.m_pos;
            PhotosFragment.this.m_handler.sendMessage(msg);
          }
        }
        return null;
      }

      public int getPriority() {
        return this.m_priority;
      }

      public void setPriority(int priority) {
        this.m_priority = priority;
      }

      public String getHashAsId() {
        return this.m_hash;
      }

      /**
       * A higher priority value compares as smaller. For this=3 and other=7, res=4 and the method
       * returns 1, so the task for position 7 sorts ahead of position 3 in the queue.
       */
      public int compareTo(PriorityCallable<String> other) {
        int res = other.getPriority() - getPriority();
        return res == 0 ? 0 : res < 0 ? -1 : 1;
      }

      /**
       * A new DefaultHttpClient per call. The whole body is buffered before decoding, and any
       * exception, including a body that is not an image, yields null.
       */
      private Bitmap getBMP(String imageURL)
      {
        Bitmap bm = null;
        try
        {
          HttpGet httpRequest = new HttpGet(imageURL.toString());
          HttpClient httpclient = new DefaultHttpClient();
          HttpResponse response = httpclient.execute(httpRequest);
          HttpEntity entity = response.getEntity();
          BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

          bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());

          // Aborting the request releases its connection once the bitmap has been decoded from the
          // buffered copy.
          httpRequest.abort();
        } catch (Exception e) {
        }
        return bm;
      }

      /**
       * Currently just returns getBMP's result for the url.
       */
      public Bitmap getColumnedBitmapFromUrl(String src)
      {
        return getBMP(src);
      }
    }
  }
}
