/*
 * Builds an ICollageBackground from a JSON raw resource. getCollageDescription reads the resource
 * as UTF-8 text and takes the pattern name, picture, width, height and areas array. getAreas turns
 * each area into a CollageArea, using getPoint for the close and add button positions and getRect
 * for the square and every visible rect. JSON and I/O errors are caught and logged rather than
 * thrown, so callers see null values instead of exceptions.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.caltefen.photoeditor.collage.ICollageBackground.ICollageBgArea;

public class BackgroundDescriptionParser {

	private Context m_context;
	
	public BackgroundDescriptionParser(Context context)
	{
		super();
		m_context = context;
	}
	
	private final String NAME_PARAM = "patternName";
	private final String COLOR_PARAM = "bgColor";
	private final String PICTURE_PARAM = "bgPicture";
	private final String WIDTH_PARAM = "width";
	private final String HEIGHT_PARAM = "height";
	private final String AREAS_COUNT_PARAM = "countAreas";
	private final String AREAS_ARRAY_PARAM = "areas";
	
	private final String ZINDEX_PARAM = "zindex";
	private final String POLYGON_PARAM = "polygon";
	private final String CIRCLE_PARAM = "circle";
	private final String SQUARE_PARAM = "square";
	private final String POINTS_PARAM = "points";
	private final String ANGLE_PARAM = "angle";
	
	private final String POINT_X_PARAM = "x";
	private final String POINT_Y_PARAM = "y";
	
	private final String RECTS_PARAM = "rects";
	private final String ADD_BTN_PARAM = "add";
	private final String CLOSE_BTN_PARAM = "close";
	
	/**
	 * Returns null when x or y is missing or not an int, and getAreas passes that null straight
	 * into CollageArea.
	 */
	protected Point getPoint(JSONObject pnt){
		Point point = null;
		try {
			point = new Point(pnt.getInt(POINT_X_PARAM), pnt.getInt(POINT_Y_PARAM));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return point;
	}
	
	/**
	 * The JSON stores an origin and a size, while Rect takes right and bottom edges; for example x
	 * 10, y 20, width 100, height 50 gives Rect(10, 20, 110, 70).
	 */
	protected Rect getRect(JSONObject rect){
		Rect r = null;
		try {
			int x = rect.getInt(POINT_X_PARAM);
			int y = rect.getInt(POINT_Y_PARAM);
			int endx = x + rect.getInt(WIDTH_PARAM);
			int endy = y + rect.getInt(HEIGHT_PARAM);
			r = new Rect(x, y, endx, endy);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Each element needs "add", "close" and "square" objects and a "rects" array. One missing or
	 * malformed element makes the whole result null, and an empty array gives a zero-length array.
	 */
	protected ICollageBgArea []getAreas(JSONArray array){
		ICollageBgArea []areas = null;
		try {
			int countAreas = array.length();
			areas = new ICollageBgArea[countAreas];		
			for (int i = 0; i < countAreas; i++){
				JSONObject area = array.getJSONObject(i);
				
				JSONObject addBtn = area.getJSONObject(ADD_BTN_PARAM);
				JSONObject close = area.getJSONObject(CLOSE_BTN_PARAM);
				JSONObject square = area.getJSONObject(SQUARE_PARAM);
				JSONArray va = area.getJSONArray(RECTS_PARAM);
				int vaSize = va.length();
				Rect []vAreas = new Rect[vaSize];
				for (int h = 0; h < vaSize; h++){
					vAreas[h] = this.getRect(va.getJSONObject(h));
				}
				// The constructor takes the close position before the add position.
				areas[i] = new CollageArea(getPoint(close), getPoint(addBtn), getRect(square), vAreas);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			areas = null;
		}
		return areas;
	}
	
	public ICollageBackground getCollageDescription(int jsonID){
		
		ICollageBackground cb = null;
		
		try {
			// Lines are joined without their line breaks, which leaves the JSON meaning unchanged
			// because JSON treats them as whitespace.
			BufferedReader buf = new BufferedReader(
					new InputStreamReader(m_context.getResources().openRawResource(jsonID), "UTF-8")
							);
			String s;
			StringBuilder sbuf = new StringBuilder();
			while ((s = buf.readLine()) != null){
				sbuf.append(s);
			}
			buf.close();
			JSONObject collage = new JSONObject(sbuf.toString());
			
			String patternName = collage.getString(NAME_PARAM);
			String bgPicture = collage.getString(PICTURE_PARAM);
			int width = collage.getInt(WIDTH_PARAM);
			int height = collage.getInt(HEIGHT_PARAM);
			JSONArray areas = collage.getJSONArray(AREAS_ARRAY_PARAM);
			// May be null when any area fails to parse; the background is still built, and
			// CollageBackground.getAreasCount then reports 0.
			ICollageBgArea []areasList = getAreas(areas);			
			
			// The colour is passed as 0 rather than read from the JSON.
			cb = new CollageBackground(patternName, 0, bgPicture, areasList,
					width, height);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return cb;
	}
}
