/*
 * Holds the sticker catalogue as a lazily created singleton. getInstance builds the one instance
 * on its first call. The constructor creates two LinkedHashMap indexes, one keyed by tool ID and
 * one by sticker name, before initialization puts every sticker into both. Lookups by ID and by
 * name are direct map reads, while getStickerByNum walks the ID map in insertion order, so the
 * order in initialization is the numbering callers see. getToolCount counts the ID map, so it
 * equals the number of stickers only while their IDs are distinct.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MultiStickersCollection implements IStickersCollection
{
	/**
	 * Primary index by tool ID; its insertion order drives getStickerByNum and its size drives
	 * getToolCount.
	 */
	protected LinkedHashMap<Integer, ISticker> m_stickersArray;
	/**
	 * Second index over the same sticker objects, keyed by getStickerName(); it is only looked up,
	 * never walked by position.
	 */
	protected LinkedHashMap<String, ISticker> m_stickersArrayByName;
	protected Context m_context;
	/**
	 * Set once by the constructor, from the arguments of the first getInstance call.
	 */
	protected IPictureUpdater m_updater;
	
	/**
	 * Shared by every caller; once set, later getInstance calls return it unchanged.
	 */
	protected static IStickersCollection instance;
	public static IStickersCollection getInstance(Context context, IPictureUpdater updater)
	{
		// Only the first call's context and updater are used; on later calls the arguments are
		// ignored because the existing instance is returned as is.
		if (instance == null)
		{
			instance = new MultiStickersCollection(context, updater);
		}

		return instance;
		
	}
	
	/**
	 * Registers 56 stickers, each under its ID and its name. If a later sticker repeats a key, it
	 * replaces the earlier value, but LinkedHashMap keeps that key's first position, so a repeated
	 * ID both lowers getToolCount and shifts the numbering of later stickers.
	 */
	protected void initialization()

	{
		ISticker tooladded;
		
		// The order of these blocks sets sticker numbers: hsticker1 is number 0, and balloon1, the
		// 20th entry, is number 19 provided all earlier IDs differ.
		tooladded = new hsticker1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker2(m_context);		
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker3(m_context);	
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker4(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker5(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker6(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker7(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker8(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker9(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker10(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker11(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker12(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker13(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker14(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker15(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker16(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker17(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker18(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hsticker19(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		
		tooladded = new balloon1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new balloon2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new bouquet(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new burger1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new clown1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new flower1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new funnyface1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new gift_bag1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new gift_box1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new gift_box2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new glass1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new glasses1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new glasses2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hair1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hat1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new hat2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		
		tooladded = new heart1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new heart2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new heart3(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		
		tooladded = new horn(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		
		tooladded = new hotdog1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new ice1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new mustache1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new mustache2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new party_hat1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new party_hat2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new party_hat3(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new say_blue(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new say_green(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_2(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_5(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_7(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_12(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new sm1_15(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		
		tooladded = new tie1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);
		tooladded = new wineglass1(m_context);
		m_stickersArrayByName.put(tooladded.getStickerName(), tooladded);
		m_stickersArray.put(tooladded.getToolID(), tooladded);		
		
		  
	}

	/**
	 * Protected, so instances come from getInstance or a subclass.
	 */
	protected MultiStickersCollection(Context context, IPictureUpdater updater)
	{
		m_updater = updater;
		m_context = context;		
		// Both maps must exist before initialization() runs, since it writes into them straight
		// away.
		m_stickersArray = new LinkedHashMap<Integer, ISticker>();
		m_stickersArrayByName = new LinkedHashMap<String, ISticker>();
		initialization();
	}
	
	@Override
	public int getToolCount()
	{		
		// Counts distinct IDs, so two stickers that share an ID count once.
		return m_stickersArray.size();
	}
	@Override
	public ISticker getStickerByNum(int toolnum) 
	{
		ISticker toolReturned = null;
		// Rejects any number from the size upward: with 56 stickers, 56 returns null and 55
		// returns the last one. A negative number passes this check, but the loop below never
		// runs, so it also yields null.
		if (toolnum > m_stickersArray.size()-1)
			return null; 
		
		// LinkedHashMap keeps insertion order, so this iterator walks stickers in the order
		// initialization() added them.
		Iterator<Integer> iterator = m_stickersArray.keySet().iterator();
		
		int n = 0;
		// Steps toolnum + 1 times and keeps the last value; for toolnum 2 it reads the first three
		// keys and returns the third sticker, so the cost grows with the position.
		while (n <= toolnum)
		{
			toolReturned = m_stickersArray.get(iterator.next()); 
			n++;
		}		
		
		return toolReturned;
		
	}
	@Override
	public ISticker getStickerByID(int id) 
	{

		// The int is boxed to an Integer key, and an ID that was never registered gives null.
		return m_stickersArray.get(id);
		
	}
	@Override
	public ISticker getStickerByName(String name) {
		// Exact string match on getStickerName(); an unknown name, null included, gives null.
		return m_stickersArrayByName.get(name);
	}	
	
}
