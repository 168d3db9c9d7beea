/*
 * Presents one downloaded frame to the editor by reading its image files from storage on demand.
 * The constructor takes the paths of the main, mask and button images. Each getter decodes its
 * file anew with BitmapFactory, so nothing is cached and every call costs a full decode.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

class DownloadedFrame implements IPicturesFrame, IGLPicturesFrame
{

    public DownloadedFrame(Context context, int frmNum, String frmPath, String frmMaskPath, String frmBtnImgPath, boolean isScalable)
    {
        m_context = context;
        m_id = frmNum;
        m_mainPic = frmPath;
        m_maskPic = frmMaskPath;
        m_buttonPic = frmBtnImgPath;
        m_isScalable = isScalable;
    }

    @Override
    public boolean isScalable()
    {
        return m_isScalable;
    }

    /**
     * The files are already local, so there is no download progress to report; the Handler
     * overload is likewise a no-op.
     */
    @Override
    public void setDownloadingInformer(IDownloadingInformer informer)
    {
        // do nothing        
    }

    @Override
    public Drawable getButtonImage()
    {
        // Stays null when the button file is missing or cannot be decoded, because decodeFile then
        // returns null.
        Drawable imgDraw = null;
        Bitmap bm = BitmapFactory.decodeFile(m_buttonPic);
        if(bm != null)
            imgDraw = new BitmapDrawable(m_context.getResources(), bm);
        return imgDraw;
    }

    @Override
    public int getToolID()
    {
        return m_id;
    }

    @Override
    public boolean isPremium()
    {
        // Downloaded frames are never marked premium.
        return false;
    }

    @Override
    public Bitmap getBitmap()
    {
        return BitmapFactory.decodeFile(m_mainPic);
    }

    @Override
    public Bitmap getMask()
    {
        return BitmapFactory.decodeFile(m_maskPic);
    }

    @Override
    public void setDownloadingInformer(Handler informer)
    {
        // it doesn't need
    }

    private Context m_context;
    private int m_id;
    private String m_mainPic;
    private String m_maskPic;
    private String m_buttonPic;
    
    private boolean m_isScalable;
}
