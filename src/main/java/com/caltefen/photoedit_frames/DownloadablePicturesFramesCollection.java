/*
 * Builds and serves an ordered list of picture frames for the editor. The constructor and any
 * later refresh go through updateFrames. It reads a stored purchase flag into m_frmsBought,
 * empties m_framesArray and refills it through initFrames, so the flag is current before any frame
 * is created. initFrames keeps whatever the superclass adds first, then appends a fixed run of 41
 * frames, and getFrameByNum indexes into that order. getToolCount, getFrameByNum and getFrameByID
 * all read the same m_framesArray, so their answers change only when updateFrames rebuilds it.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.photoeditor.frames.BasePictureFramesCollection;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor_filters.R;

public class DownloadablePicturesFramesCollection extends BasePictureFramesCollection implements
		IPicturesFramesCollection 
{
	@Override
	protected void initFrames()
	{
		// Runs the superclass setup first, so any frames it adds come before the 41 appended here;
		// for example, if it leaves 3 entries, DownloadableFrame53 lands at index 3.
		super.initFrames();		

		
		// Each frame is built with the shared context and appended, and its list position, not its
		// class number, decides its index, so DownloadableFrame17 sits ahead of
		// DownloadableFrame1.
		IPicturesFrame tooladded = null;		
		tooladded = new DownloadableFrame53(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame54(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame55(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame56(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame57(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame58(m_context);
		m_framesArray.add(tooladded);		
		tooladded = new DownloadableFrame59(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame60(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame61(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame62(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame63(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame64(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame65(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame66(m_context);
		m_framesArray.add(tooladded);
		
		tooladded = new DownloadableFrame17(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame16(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame4(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame26(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame33(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame9(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame34(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame12(m_context);
		m_framesArray.add(tooladded);

		
		tooladded = new DownloadableFrame6(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame36(m_context);
		m_framesArray.add(tooladded);
		
		tooladded = new DownloadableFrame35(m_context);
		m_framesArray.add(tooladded);	

		
		tooladded = new DownloadableFrame1(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame2(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame5(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame7(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame8(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame10(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame11(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame13(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame14(m_context);
		m_framesArray.add(tooladded);		
		tooladded = new DownloadableFrame3(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame15(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame18(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame19(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame20(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame21(m_context);
		m_framesArray.add(tooladded);
		tooladded = new DownloadableFrame32(m_context);
		m_framesArray.add(tooladded);
	
	}
	
	public DownloadablePicturesFramesCollection(Context context) 
	{
		super(context);
		// Fills the list at once, so a new collection already holds frames and reflects the stored
		// purchase flag.
		updateFrames();
	}

	public int getToolCount() 
	{	
		return m_framesArray.size();
	}

	public IPicturesFrame getFrameByNum(int toolnum) 
	{
		// Only an index at or past the end is rejected: with 45 frames, 44 returns the last one
		// and 45 returns null.
		if (toolnum >= m_framesArray.size())
			return null;
		
		return m_framesArray.get(toolnum);
	}

	@Override
	public IPicturesFrame getFrameByID(int toolid) 
	{
		IPicturesFrame toolReturned = null;
		
		// Scans in list order and returns the first frame whose ID matches, so if two frames share
		// an ID the earlier one wins; when none matches the result stays null.
		for (int i=0; i < m_framesArray.size(); i++)
		{
			if (m_framesArray.get(i).getToolID() == toolid)
			{
				toolReturned = m_framesArray.get(i);
				break;
			}
		}
		
		return toolReturned;
	}

	@Override
	public void updateFrames() 
	{
		// Both the preferences file name and the key come from string resources, so changing
		// either resource changes where the flag is read from.
		String PREMIUM_FRAMES_SETTINGS = m_context
				.getString(R.string.premium_frames_settings);
		String KEY = m_context
				.getString(R.string.premium_frames_bought_key);

		// Restore preferences
		SharedPreferences settings = m_context.getSharedPreferences(
				PREMIUM_FRAMES_SETTINGS, Context.MODE_PRIVATE);
		// When nothing has been stored under the key yet, the flag reads as false.
		m_frmsBought = settings.getBoolean(KEY, false);		
		
		// Clearing before initFrames stops repeated calls from stacking duplicate frames; it also
		// removes anything the superclass had put in the list, which only super.initFrames()
		// inside initFrames can add again.
		m_framesArray.clear();
		initFrames();
	}

}
