/*
 * Stores a parsed collage background: its name, colour, picture reference, size and area list,
 * exactly as BackgroundDescriptionParser passes them in.
 */
package com.caltefen.photoeditor.collage;

public class CollageBackground implements ICollageBackground {

	private String m_name;
	/**
	 * Always 0 when the background is built by BackgroundDescriptionParser.
	 */
	private int m_color;
	private String m_picture;
	private ICollageBgArea []m_areasList;
	private int m_width;
	private int m_height;

	public CollageBackground(String patternName,
							int color,
							String picture,
							ICollageBgArea []areasList,
							int width,
							int height){
		super();
		m_name = patternName;
		m_color = color;
		m_picture = picture;
		m_areasList = areasList;
		m_width = width;
		m_height = height;
	}

	@Override
	public String getPatternName() {
		return this.m_name;
	}

	@Override
	public int getColor() {
		return this.m_color;
	}

	@Override
	public String getPicture() {
		return this.m_picture;
	}

	@Override
	public int getAreasCount() {
		// The list is null when parsing the areas failed, so the count reports 0 instead of
		// throwing.
		return m_areasList == null ? 0 : m_areasList.length;
	}

	@Override
	public ICollageBgArea[] getAreasList() {
		return this.m_areasList;
	}

	@Override
	public int getWidth() {
		return this. m_width;
	}

	@Override
	public int getHeight() {
		return this.m_height;
	}
}
