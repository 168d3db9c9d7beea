/*
 * Base for frames whose image and mask come from DownloadFrameTask instead of app resources. A
 * caller sets a Handler through setDownloadingInformer, then getBitmap or getMask builds a file
 * name from getToolID and runs the task synchronously, which decodes a cached file or downloads it
 * first while posting progress to that Handler.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.caltefen.photoeditor.renderer.DownloadFrameTask;

public abstract class DownloadablePicturesFrame implements IPicturesFrame, IGLPicturesFrame{
	protected Bitmap m_frame;
	protected Bitmap m_mask;
	protected boolean m_scalable = false;
	protected boolean m_isPremium = false;
	protected Context m_context;
	protected boolean is_downloaded=false;
	/**
	 * Null until setDownloadingInformer(Handler) is called; with null the task posts no progress
	 * messages.
	 */
	Handler m_handler;
	public DownloadablePicturesFrame(Context context){
		m_context=context;
	}
	protected void downloadFrame(){
		DownloadFrameTask task=new DownloadFrameTask(m_context, m_handler, DownloadFrameTask.DOWNLOADING_FRAME);
		StringBuilder fileName = new StringBuilder();
        // For tool ID 7 this yields frame7_pic.jpg, the name used both for the cached file and for
        // the download.
        fileName.append("frame").append(this.getToolID()).append("_pic").append(".jpg");
		m_frame=task.get(fileName.toString());
	}
	protected void downloadMask(){
		DownloadFrameTask task=new DownloadFrameTask(m_context, m_handler, DownloadFrameTask.DOWNLOADING_MASK);
		StringBuilder fileName = new StringBuilder();
        fileName.append("frame").append(this.getToolID()).append("_mask_pic").append(".jpg");
		m_mask=task.get(fileName.toString());
	}
	/**
	 * Ignored here; only the Handler form is stored.
	 */
	@Override
	public void setDownloadingInformer(IDownloadingInformer informer) {
	}
	@Override
	public void setDownloadingInformer(Handler informer) {
		m_handler=informer;
	}
	@Override
	public boolean isScalable() {
		return m_scalable;
	}
	@Override
	public boolean isPremium() {
		return m_isPremium;
	}
	@Override
	public Bitmap getBitmap(){
		// Runs the task on every call, so nothing is kept in memory between calls; after the first
		// download the file on disk is decoded again.
		downloadFrame();
		return m_frame;
	}
	@Override
	public Bitmap getMask(){
		downloadMask();
		return m_mask;
	}
}
