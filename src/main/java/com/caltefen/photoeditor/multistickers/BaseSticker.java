/*
 * Base for stickers described by an ID, a name and two drawable resource IDs given to the
 * constructor. getButtonImage loads the small button drawable and getSticker decodes the full
 * image into a new Bitmap on every call, both through the stored Context's resources.
 */
package com.caltefen.photoeditor.multistickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public abstract class BaseSticker implements ISticker {

    protected Context m_context;
    private int m_stickerID;
    private String m_stickerName;
    /**
     * Resource ID of the full sticker image, decoded only when getSticker is called.
     */
    private int m_fullImgID;
    private int m_btnImgID;
    
    public BaseSticker(Context context, int id, String name, int fullImgID, int btnImgID) {
        m_context = context;
        m_stickerID = id;
        m_stickerName = name;
        m_fullImgID = fullImgID;
        m_btnImgID = btnImgID;
    }

    @Override
    public int getToolID() {
        return m_stickerID;
    }

    @Override
    public String getStickerName() {
        return m_stickerName;
    }

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(m_btnImgID);
    }

    @Override
    public Bitmap getSticker() {
        return BitmapFactory.decodeResource(m_context.getResources(), m_fullImgID);
    }
    
}
