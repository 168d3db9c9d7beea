package com.caltefen.photoeditor.collage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts. The app ships no collage description (R has no raw JSON for one), so the
 * list is empty.
 */
public class CollageDescrCollection implements ICollageDescrCollection {

	private List<ICollageDescription> m_collages = new ArrayList<ICollageDescription>();

	public CollageDescrCollection(Context context) {
	}

	@Override
	public int getToolCount() {
		return m_collages.size();
	}

	@Override
	public ICollageDescription getCollageByNum(int num) {
		return m_collages.get(num);
	}
}
