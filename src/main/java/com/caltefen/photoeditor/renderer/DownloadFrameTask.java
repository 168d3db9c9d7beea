/*
 * Fetches one frame or mask image by file name, keeping a copy in a frames folder under the app's
 * external files directory. get checks that folder and the network, downloads the file only when
 * it is not already there, and decodes it into a Bitmap, all on the calling thread. Progress goes
 * to an optional Handler as UPD_FRAME_DOWNLOADING messages whose Bundle carries a step label and a
 * percent.
 */
package com.caltefen.photoeditor.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFrameTask{
	private Context m_context;
	private Handler m_handler;
	static final String BASE_URL = "http://downloads.example/a-frames/";
	static final String DOWNLOADING_STEP = "Downloading frame";
	static final String LOADING_STEP = "Loading frame";
	static final int CONNECTION_TIMEOUT = 30000;
	static final String FRAMES_DIR="frames";
	public static final int DOWNLOADING_FRAME=0;
	public static final int DOWNLOADING_MASK=1;
	/**
	 * DOWNLOADING_FRAME or DOWNLOADING_MASK; the frame fills 0 to 50 percent and the mask 50 to
	 * 100, so a frame and its mask report as one download.
	 */
	private int m_mode;
	public static final int UPD_FRAME_DOWNLOADING=44556;
	public static final String KEY_FRAME_DOWNLOADING_PERCENT="percent";
	public static final String KEY_FRAME_DOWNLOADING_STEP="step";
	private File m_framesDir;
	private boolean m_isOnline=false;
	public DownloadFrameTask(Context context, Handler handler, int mode){
		m_mode=mode;
		m_handler=handler;
		m_context=context;
	}
	/**
	 * Maps its argument to a message: 0 or more is a downloading percent, -1 is the downloading
	 * step with percent -1, and any other negative value is the loading step with percent -1.
	 */
	protected void publishProgress(Integer progress) {
		if (m_handler!=null){
			Bundle b=new Bundle();
			if (progress>=0){
				b.putString(KEY_FRAME_DOWNLOADING_STEP, DOWNLOADING_STEP);
				b.putInt(KEY_FRAME_DOWNLOADING_PERCENT, progress);
			} else if (progress==-1){
				b.putString(KEY_FRAME_DOWNLOADING_STEP, DOWNLOADING_STEP);
				b.putInt(KEY_FRAME_DOWNLOADING_PERCENT, -1);
			}else{
				b.putString(KEY_FRAME_DOWNLOADING_STEP, LOADING_STEP);
				b.putInt(KEY_FRAME_DOWNLOADING_PERCENT, -1);
			}
			Message msg=m_handler.obtainMessage(UPD_FRAME_DOWNLOADING);
			msg.setData(b);
			m_handler.sendMessage(msg);
		}
	}

	public Bitmap get( String fileName){
		// Получаем директорию фреймов
		m_framesDir = new File(m_context.getExternalFilesDir(null), FRAMES_DIR);
		if (m_framesDir==null) m_isOnline=false;
		else {
			// mkdir returns false when the folder already exists, so isDirectory tells an existing
			// folder apart from a failure.
			if (!m_framesDir.mkdir()&&!m_framesDir.isDirectory()){
				m_isOnline=false;
			} else{ 
				
				ConnectivityManager conn_manager = (ConnectivityManager) m_context.getSystemService( Context.CONNECTIVITY_SERVICE );
	            NetworkInfo net_info = conn_manager.getActiveNetworkInfo();
	            if( ( net_info != null ) && net_info.isConnected() )
	            {
	            	m_isOnline=true;
	            }else
	            {
	            	m_isOnline=false;
	            }

				Bitmap frame=null;
				File file=new File(m_framesDir, fileName);
				InputStream input=null;
				OutputStream output=null;
				try{
					// A cached file is decoded even when offline; only a missing file needs the
					// network.
					if (!file.exists()){
						if (!m_isOnline) return null;
						if (m_mode==DOWNLOADING_FRAME){
							publishProgress(-1);
						}
						URL url = new URL(BASE_URL+fileName);
						Log.i("FRAME_DOWNLOAD","url= "+url.toString());
						URLConnection connection=url.openConnection();
						connection.setReadTimeout(CONNECTION_TIMEOUT);
						connection.connect();					
						int lenghtOfFile = connection.getContentLength();
						input = new BufferedInputStream(connection.getInputStream());
						output = new FileOutputStream(file);
			             
						byte data[] = new byte[1024];
			 
						long total = 0;
			 
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							// publishing the progress....
							if (lenghtOfFile>0&&m_mode==DOWNLOADING_FRAME){
								// Example: 1024 of 2048 bytes gives 1024*100/2048/2 = 25 for a
								// frame and 75 for a mask after the +50; when the length is
								// unknown (-1) nothing is posted.
								publishProgress((int)(total*100/lenghtOfFile/2));
							}else if (lenghtOfFile>0){
								publishProgress((int)(total*100/lenghtOfFile/2)+50);
							}
							output.write(data, 0, count);
						}
			 
						output.flush();
						output.close();
						input.close();
					}
					// Mask mode posts the loading step before decoding; frame mode does not.
					if (m_mode!=DOWNLOADING_FRAME) publishProgress(-2);
					frame=BitmapFactory.decodeFile(file.getAbsolutePath());
				}catch (Exception e){
					// A download cut short is closed and its part removed, so the next call
					// downloads the file again.
					try{
						if (output!=null) output.close();
						if (input!=null) input.close();
					}catch (Exception e1){}
					// output is set only once the file was opened for writing, so a failure while
					// connecting deletes nothing.
					if (output!=null) file.delete();
					return frame;
				}
				m_framesDir=null;
				Runtime.getRuntime().gc();
				return frame;
	        }
	    }
	    return null;
	}

}
