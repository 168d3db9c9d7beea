/*
 * Shared base for adjustable picture filters: it stores the repaint updater and state-change
 * listener that callers supply, plus two flags that subclasses read to decide when to redo their
 * setup.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.content.Context;
import android.view.View;

import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public abstract class PictureEnhance extends SimplePictureFilter implements IGLPictureFilter,  IPictureEnhance
{
	protected View m_toolbar = null; 
	
	protected IPictureUpdater m_updater;
	protected OnEnchanceChangedState m_chngStateListener;
	
	public PictureEnhance(Context context) 
	{
		super(context);
	}
	
	protected boolean m_needInit = true;
	protected boolean m_clearBaseParams = false;
		
	public void setUpdeter(IPictureUpdater updeter)
	{
		m_updater = updeter;
	}
	
	public void setOnEnchanceChangedStateListener(OnEnchanceChangedState listener)
	{
		m_chngStateListener = listener;
	}
	
	/**
	 * Raises both flags together, so the next setup also clears base parameters, unlike the first
	 * setup, where m_clearBaseParams starts false.
	 */
	public void reInitialize()
	{
		m_needInit = true;
		m_clearBaseParams = true;
	}
}
