/*
 * Downloads a batch of frame images over HTTP on a background thread and records each frame in the
 * local frames table. onPreExecute checks that the frames directory is usable and a network is
 * connected, and stores the result in m_isOnline. doInBackground then parses the JSON list,
 * fetches each frame's images through downloadBitmap and inserts one row per frame. Files and ids
 * are collected in m_downloadedFiles and m_downloadedIds so that onCancelled can undo a partial
 * batch, while onPostExecute tells the finish listener after a run that was not cancelled.
 */
package com.caltefen.photoeditor.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class DownloadFrameTask extends AsyncTask<String, Integer, Void>
{
    final String BASE_URL;
    
    static final String DOWNLOADING_STEP = "Downloading frame";
    static final String IS_SCALABLE_VALUE = "1";
    static final int CONNECTION_TIMEOUT = 30000;
    
    public DownloadFrameTask(Context context, int contentSize, String host, IPicturesFrame.IDownloadingInformer informer, ResourcesDownloader.IDownloadingFinishListener listener)
    {
        m_context = context;
        m_informer = informer;
        m_database = DatabaseManager.getInstance().openDatabase();
        m_contentSize = contentSize;
        BASE_URL = "http://" + host + "/frames/";
        m_finishListener = listener;
    }

    @Override
    protected void onPreExecute() 
    {
        // Runs on the UI thread before doInBackground, under the app's external files directory,
        // which is the same base that DownloadedFrames reads from.
        m_framesDir = new File(m_context.getExternalFilesDir(null), ResourcesDownloader.FRAMES_DIR);
        if(m_framesDir == null)
        {
            m_isOnline = false;
        }
        else
        {
            // mkdir returns false when the directory already exists, so the isDirectory check
            // keeps an existing directory from counting as a failure.
            if(!m_framesDir.mkdir() && !m_framesDir.isDirectory())
                m_isOnline = false;
            else
            {
                // -- check Internet connection
                ConnectivityManager conn_manager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = conn_manager.getActiveNetworkInfo();
                if(netInfo != null && netInfo.isConnected()) 
                    m_isOnline = true;
                else
                    m_isOnline = false;
            }
        }
    }

    @Override
    protected void onPostExecute(Void v)
    {
        // clear 
        m_framesDir = null;
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        
        // AsyncTask calls this only when the task was not cancelled, so a cancelled run never
        // reaches the finish listener.
        if(m_finishListener != null)
            m_finishListener.onDownloadingFinish();
    }

    @Override
    protected void onCancelled(Void result)
    {
        // Runs instead of onPostExecute after a cancel, and removes every recorded file, including
        // one cut short mid-download.
        for(File f : m_downloadedFiles)
        {
            if(f.exists())
                f.delete();
        }
        // the frames this task has started go with their files, also one stored before whose
        // files it replaced
        for(String id : m_downloadedIds)
            m_database.delete(FramesDbHalper.TABLE_NAME, FramesDbHalper.COLUMN_NAME_ID + " = ?", new String[]{id});
    }

    @Override
    protected void onProgressUpdate(Integer... progress) 
    {
        if(m_informer != null)
        {
            // Scales the value against m_contentSize, so 100 of 400 reports 25; the -1 sent at the
            // start goes through the same integer division.
            m_informer.infoChange(DOWNLOADING_STEP, progress[0] * 100 / m_contentSize);
        }
    }
    
    private static boolean isInsideDir(File dir, File f) throws IOException
    {
        // The trailing separator stops a sibling such as "frames2" from passing the prefix test,
        // and canonical paths resolve any ".." inside an id before the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }

    private void downloadBitmap(File f, String source) throws IOException
    {
        URL url = new URL(source);
        Log.i("FRAME_DOWNLOAD", "url= " + url.toString());
        URLConnection ucon = url.openConnection();
        ucon.setReadTimeout(CONNECTION_TIMEOUT);
        ucon.connect();
        InputStream is = new BufferedInputStream(ucon.getInputStream());
        OutputStream os = new FileOutputStream(f);
        try
        {
            byte data[] = new byte[1024];
            int count;
            // Copies in 1 KB chunks and stops early once cancelled, which leaves a partial file.
            // m_downloadedInfoSize is never reset between files, so progress counts bytes for the
            // whole batch.
            while ((count = is.read(data)) != -1  && !isCancelled())
            {
                m_downloadedInfoSize += count;
                publishProgress(m_downloadedInfoSize);
                os.write(data, 0, count);
            }

            os.flush();
        }
        finally
        {
            os.close();
            is.close();
        }
    }

    @Override
    protected Void doInBackground(String... params)
    {
        if(!m_isOnline)
            return null;
        
        publishProgress(-1);
        try
        {
            // params[0] is an array of arrays, each holding the id at index 0 and the scalable
            // flag at index 1, e.g. [["12","1"],["15","0"]].
            JSONArray framesArray = new JSONArray(params[0]);
            
            StringBuffer sb = null;
            File imgF = null;
            String partUrl = BASE_URL;
            m_downloadedInfoSize = 0;
            
            for(int i = 0; i < framesArray.length(); ++i)
            {
                JSONArray frame = framesArray.getJSONArray(i);
                String id = frame.getString(0);
                // The id is recorded before its images are fetched, so a cancel during any of its
                // downloads also removes its row.
                m_downloadedIds.add(id);
                // download frame images (frame picture, mask picture and button image)
                for(int j = 0; j < ResourcesDownloader.FRM_IMGS_TYPES_COUNT; ++j)
                {
                    sb = new StringBuffer();
                    sb.append(id);
                    sb.append(ResourcesDownloader.getInstance().getFrameImgSuffix(j));
                    // For id 12 on a high-density screen the loop writes 12.jpg, 12_mask.jpg and
                    // 12_h.png, replacing any older copies.
                    imgF = new File(m_framesDir, sb.toString());
                    if(!isInsideDir(m_framesDir, imgF))
                        throw new IOException("Frame file is outside of frames directory: " + sb.toString());
                    if(imgF.exists())
                        imgF.delete();
                    sb.insert(0,partUrl);
                    downloadBitmap(imgF, sb.toString());
                    
                    m_downloadedFiles.add(imgF);
                    if(isCancelled())
                        return null;
                }
                // add frame info in database 
                m_database.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put(FramesDbHalper.COLUMN_NAME_ID, id);
                // Only the string "1" sets the flag; any other value leaves the column at its
                // default of 0.
                if(frame.getString(1).equals(IS_SCALABLE_VALUE))
                    cv.put(FramesDbHalper.COLUMN_NAME_SCALABLE_FLAG, 1);
                // An id already in the table conflicts with the primary key, so insert adds no row
                // for it.
                m_database.insert(FramesDbHalper.TABLE_NAME, null, cv);
                m_database.setTransactionSuccessful();
                m_database.endTransaction();
                
            }
            // A JSON or IO failure skips this final report and ends the batch at the failing
            // frame, but rows already inserted stay.
            publishProgress(m_contentSize);
            
        }
        catch(JSONException jeex)
        {
            jeex.printStackTrace();
        }
        catch(IOException ioex)
        {
            ioex.printStackTrace();
        }
        return null;
    }
    
    private boolean m_isOnline = false;
    private int m_contentSize = 0;
    private int m_downloadedInfoSize = 0;
    private Context m_context;
    private ArrayList<File> m_downloadedFiles = new ArrayList<File>();
    private ArrayList<String> m_downloadedIds = new ArrayList<String>();
    private IPicturesFrame.IDownloadingInformer m_informer; 
    
    private SQLiteDatabase m_database;
    private File m_framesDir;
    private ResourcesDownloader.IDownloadingFinishListener m_finishListener;
}
