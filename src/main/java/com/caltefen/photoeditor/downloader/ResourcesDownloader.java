/*
 * Entry point for downloaded frames: a process-wide instance that starts download tasks and lists
 * the frames recorded in the database. initializeInstance must run first, because it also sets up
 * DatabaseManager with FramesDbHalper, which DownloadFrameTask and getFrames rely on.
 * downloadFrames hands the current finish listener to a new DownloadFrameTask. getFrames rebuilds
 * frame objects from table rows, using the same suffix rules as the download.
 */
package com.caltefen.photoeditor.downloader;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.util.ArrayList;

public class ResourcesDownloader
{
    public final static String FRAMES_DIR = "frames";
    public final static int FRM_IMGS_TYPES_COUNT = 3;
    
    public interface IDownloadingFinishListener
    {
        void onDownloadingFinish();
    }
    
    public static void initializeInstance(Context context) 
    {
        // Later calls keep the first instance and ignore their context.
        if (m_Instance == null)
        {
            m_Instance = new ResourcesDownloader(context);
        }
    }
    
    public static ResourcesDownloader getInstance() 
    {
        if (m_Instance == null) 
        {
            throw new IllegalStateException(ResourcesDownloader.class.getSimpleName() +
            " is not initialized, call initializeInstance(..) method first.");
        }    
        return m_Instance;
    }
    
    protected ResourcesDownloader(Context context)
    {
        m_context = context;
        DatabaseManager.initializeInstance(new FramesDbHalper(m_context));
    }
    
    public void setDownloadingFinishListener(IDownloadingFinishListener listener)
    {
        m_listener = listener;
    }
    
    /**
     * Maps an image index to a file suffix: 0 is the frame picture, 1 the mask and 2 the button
     * image chosen by screen density. Any other index returns null.
     */
    public String getFrameImgSuffix(int index)
    {
        String suffix = null;
        
        switch(index)
        {
        case 0:
            suffix =  ".jpg";
            break;
        case 1:
            suffix = "_mask.jpg";
            break;
        case 2:
            // The context given to initializeInstance must be an Activity, or the cast below
            // throws whenever the button suffix is requested.
            DisplayMetrics metrics = new DisplayMetrics();
              ((Activity)m_context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            switch(metrics.densityDpi)
            {
                case DisplayMetrics.DENSITY_MEDIUM:
                    suffix =  "_m.png";
                  break;
                case DisplayMetrics.DENSITY_HIGH:
                    suffix = "_h.png";
                  break;
                case DisplayMetrics.DENSITY_LOW:
                    suffix = "_l.png";
                  break;
                case DisplayMetrics.DENSITY_XHIGH:
                    suffix = "_xh.png";
                  break;
                // Densities not listed, such as 480 dpi, fall back to the high-density button.
                default:
                    suffix = "_h.png";
                  break;
            }
            break;
        }
        
        return suffix;
    }
    
    public void downloadFrames(String framesInfo, int itemsCount, String domain, IPicturesFrame.IDownloadingInformer informer)
    {
        // The listener is captured here, so setDownloadingFinishListener must be called before
        // this to affect the task. Each call replaces m_task, so cancelDownloading then reaches
        // only the newest task.
        m_task = new DownloadFrameTask(m_context, itemsCount, domain, informer, m_listener);
        m_task.execute(new String[]{framesInfo});
    }
    
    public void cancelDownloading()
    {
        // Passing true interrupts the worker thread if it is running.
        if(m_task != null)
            m_task.cancel(true);
    }
    
    public IDownloadedFrames getFrames()
    {
        IDownloadedFrames frames = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("select * from frames", null);
        // Leaves the result null rather than an empty collection when the table has no rows.
        if(cursor != null && cursor.moveToFirst())
        {
            ArrayList<Pair<Integer, Integer>> frms = new ArrayList<Pair<Integer, Integer>>();
            int idColumnIndex = cursor.getColumnIndexOrThrow(FramesDbHalper.COLUMN_NAME_ID);
            int scalableFlagColumnIndex = cursor.getColumnIndexOrThrow(FramesDbHalper.COLUMN_NAME_SCALABLE_FLAG);
            do 
            {
                int id = cursor.getInt(idColumnIndex);
                int flag = cursor.getInt(scalableFlagColumnIndex);
                Pair<Integer, Integer> frame = new Pair<Integer, Integer>(id, flag);
                frms.add(frame);
            } while (cursor.moveToNext());
            frames = new DownloadedFrames(frms);
        }
        if(cursor != null)
            cursor.close();

        return frames;
    }

    private DownloadFrameTask m_task = null;
    private Context m_context;
    private IDownloadingFinishListener m_listener = null;
    private static ResourcesDownloader m_Instance;
    
    private class DownloadedFrames implements IDownloadedFrames
    {
        public DownloadedFrames(ArrayList<Pair<Integer, Integer>> frames)
        {
            m_frames = frames;
            // This is the same base directory DownloadFrameTask writes to, so the paths built here
            // point at its files.
            m_fullDir = m_context.getExternalFilesDir(null).getAbsolutePath();
        }

        @Override
        public int getResourcesCount()
        {
            return m_frames.size();
        }

        @Override
        public IPicturesFrame getFrameByNum(int num)
        {
            IPicturesFrame frm = null;
            // Indices outside 0 to size-1 return null.
            if(num >= 0 && num <= m_frames.size() - 1)
            {
                Pair<Integer, Integer> frameInfo = m_frames.get(num);
                StringBuilder framePathPrefix = new StringBuilder(m_fullDir);
                framePathPrefix.append("/");
                framePathPrefix.append(FRAMES_DIR);
                framePathPrefix.append("/");
                framePathPrefix.append(frameInfo.first.toString());
                
                String [] framePaths = new String[FRM_IMGS_TYPES_COUNT];

                for(int i = 0; i< FRM_IMGS_TYPES_COUNT;++i)
                {
                    // The button suffix is recomputed from the current density, so it matches the
                    // downloaded file only if the density is unchanged since the download.
                    framePaths[i] = framePathPrefix.toString() + getFrameImgSuffix(i);
                }

                // A column value of 1 means scalable.
                frm = new DownloadedFrame(m_context, frameInfo.first.intValue(), framePaths[0], framePaths[1], framePaths[2], frameInfo.second.intValue() == 1);
                }
            return frm;
        }

        private ArrayList<Pair<Integer, Integer>> m_frames = null;
        private String m_fullDir;
    }
}
