/*
 * Marks a downloadable frame as premium and reports whether it was bought, as given to the
 * constructor; the coin icon comes from app resources.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public abstract class DownloadablePremiumPicturesFrame extends DownloadablePicturesFrame implements IPremiumPictureFrame{
	protected boolean m_hasBeenBought=false;
	public DownloadablePremiumPicturesFrame(Context context,boolean hasBeenBought) {
		super(context);
		m_hasBeenBought=hasBeenBought;
		m_isPremium=true;
	}

	@Override
	public boolean hasBeenBought() {
		return m_hasBeenBought;
	}
	@Override
	public Drawable getButtonImage(){
		return null;
	}
	@Override
	public int getToolID(){
		// Unless a subclass overrides this, the download names become frame0_pic.jpg and
		// frame0_mask_pic.jpg.
		return 0;
	}
	@Override
	public Drawable getCoinIcon() {
		return m_context.getResources().getDrawable(R.drawable.coin);
	}

}
