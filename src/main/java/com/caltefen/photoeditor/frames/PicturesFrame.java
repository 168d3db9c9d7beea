/*
 * Base for frames whose images are bundled with the app: it keeps the Context and the scalable and
 * premium flags that subclasses set, and ignores both downloading-informer setters because nothing
 * is downloaded.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.os.Handler;

public abstract class PicturesFrame implements IPicturesFrame, IGLPicturesFrame {

    protected boolean m_isSelected; 
    protected boolean m_scalable = false;
    protected boolean m_isPremium = false;
    protected Context m_context;
    
    public PicturesFrame(Context context) {
    	m_context = context;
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
	public void setDownloadingInformer(IDownloadingInformer informer) {
	}

	@Override
	public void setDownloadingInformer(Handler informer) {
	}

}
