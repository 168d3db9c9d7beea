/*
 * A premium frame with no images of its own: it stores whether it was bought, sets m_isPremium,
 * returns the coin icon from resources, and returns null for the button image, bitmap and mask,
 * with tool ID 0.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.caltefen.photoeditor.R;

public class PremiumPicturesFrame extends PicturesFrame implements IPremiumPictureFrame {

    protected boolean m_hasBeenBought = false;
    
    public PremiumPicturesFrame(Context context, boolean hasBeenBought) {
        super(context);
        m_hasBeenBought = hasBeenBought;
        m_isPremium = true;
    }

    /**
     * Fixed at construction; nothing in this class changes it after a purchase.
     */
    @Override
    public boolean hasBeenBought() {
        return m_hasBeenBought;
    }

    @Override
	public Drawable getButtonImage() {
		return null;
	}

	@Override
	public int getToolID() {
		return 0;
	}

	@Override
	public Bitmap getBitmap() {
		return null;
	}

	@Override
	public Bitmap getMask() {
		return null;
	}

	@Override
	public Drawable getCoinIcon() {
		return m_context.getResources().getDrawable(R.drawable.coin);
	}

	@Override
	public void setDownloadingInformer(Handler informer) {}
	
}
