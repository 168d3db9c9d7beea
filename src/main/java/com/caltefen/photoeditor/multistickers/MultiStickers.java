/*
 * Lets the user stack bitmap stickers on a picture with OpenGL ES 2.0 and move, scale, rotate,
 * raise or delete them. A toolbar button click stores a pending bitmap and asks for a repaint. The
 * next applyFilter turns that bitmap into a texture and appends a new AnAppliedPictire to
 * m_appliedStickers, whose order is both draw order and stacking order. Only the last list element
 * can be selected. Gestures from the inherited touch handling reach it through
 * m_userActionListener, and single taps go through TapGestureDetectorListener to raise, select or
 * delete stickers. initialize must run on the GL thread before the first applyFilter, which builds
 * the matrices and textures once while m_needInit is set.
 */
package com.caltefen.photoeditor.multistickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.TouchManagedEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MultiStickers extends FocusableEnhance implements IMultiStikers, IFocusableEnhance, View.OnClickListener
{

    private static final String FILTER_NAME = "multysticker";
    private static final int FILTER_ID = 40000;

    /**
     * Key of the single option pair exchanged by getFilterOptions and setFilterOptions.
     */
    private final static String APPLIED_STICKERS_ARRAY_PARAM = "appliedStickers";
	
	/**
	 * Maps each toolbar ImageView to the sticker it adds. getToolbar fills it and onClick reads
	 * it; each getToolbar call adds new entries without removing old ones.
	 */
	private LinkedHashMap<ImageView, ISticker> m_tolbarBottons;
	
	private IStickersCollection m_stickersColl;
	
	/**
	 * Tool ID of the bitmap waiting in m_stickerBitmap, or -1 when none. It is copied into the new
	 * sticker's id so the first-run block of applyFilter can later rebuild its texture with
	 * getStickerByID.
	 */
	private int m_addedStickerID;
	
    /**
     * Index order is draw order. The last element is drawn on top and is the only one that
     * selection, gestures and the close icon act on.
     */
    private List<AnAppliedPictire> m_appliedStickers;
	/**
	 * A non-null value makes the next applyFilter create a sticker from it, then recycle it and
	 * set it to null. During first-run texture rebuilding it also serves as the input of
	 * createStickerTexture.
	 */
	private Bitmap m_stickerBitmap;
	
	/**
	 * Toolbar button currently shown as selected; clicking it again is ignored by onClick.
	 */
	private View m_curView;
	
	private GestureDetectorCompat m_tapDetector;
	/**
	 * True while the last sticker is selected: gestures change it, and applyFilter draws its frame
	 * and close icon.
	 */
	private boolean m_isSelected;
	/**
	 * View height from the latest setMouseParams call, used to flip tap Y into GL window
	 * coordinates.
	 */
	private float m_scrOffsetY;
	
	/**
	 * These four matrices are allocated on the first applyFilter. The model matrix is scratch,
	 * rewritten for every sticker drawn, and createCloseIconModelMatrix reads whatever it last
	 * held.
	 */
	private float[] m_stkModelMtx;
	private float[] m_stkViewMtx;
	private float[] m_stkProjMtx;
	private float[] m_stkMVPMtx;
	
	/**
	 * The close icon bitmap is decoded in initialize and uploaded and recycled on the first
	 * applyFilter. m_cICoords holds its quad, rebuilt by setCloseIconCoords.
	 */
	private float[] m_closeIconModel;
	private float[] m_closeIconMVP;	
	private Bitmap m_closeIcon;
	private FloatBuffer m_cICoords;
	
	/**
	 * Depth step between stacked stickers: each new or raised sticker gets the top sticker's z
	 * plus this, for example 0.02 becomes 0.03.
	 */
	private static final float BASE_STIKERS_DIST = 0.01f;
	/**
	 * The icon quad extends width / ICON_SCALE each side of its centre. For a width of 30 that is
	 * ±20, so the quad is 40 wide.
	 */
	private static final float ICON_SCALE = 1.5f;
	private float m_closeIconWidth = 0;
	private float m_closeIconHeight = 0;
	/**
	 * Four x,y,z vertices in triangle-strip order.
	 */
	private float []m_closeIconCoords = new float[12];
	private int m_closeIconTexture = -1;
	
	private int m_selectionFrameProgram = -1;

    /**
     * Draws the selection frame as flat white at alpha 0.1 over the sticker's quad.
     */
    protected static final String selectionFrameVertexShader =
            "attribute vec4 position;" +
                    "uniform mat4 uMVPMatrix;" +
                    "void main()" +
                    "{" +
                    "gl_Position = uMVPMatrix * position;" +
                    "}";
    protected static final String selectionFrameFragmentShader =
            "void main()" +
                    "{" +
                    "gl_FragColor = vec4(1.0, 1.0, 1.0, 0.1);" +
                    "}";

	protected static final String normalDrawingFragmentShader = 
		"precision highp float;" +		 
		"varying highp vec2 textureCoordinate;" +
		"uniform sampler2D inputImageTexture;" +
		"void main()" +
		"{" +
		"gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
		"}";
	
	/**
	 * Only sets up state. GL objects are created later by initialize and applyFilter.
	 */
	public MultiStickers(Context context, IStickersCollection stickersColl, IPictureUpdater repainter)
	{
	    super(context);
	
	  setUpdeter(repainter);
	        
	  m_tolbarBottons = new LinkedHashMap<ImageView, ISticker>();
	  m_stickersColl = stickersColl;
	  m_addedStickerID = -1;
	  m_appliedStickers = new ArrayList<AnAppliedPictire>();
	  m_selectionFrameProgram = -1;
	  m_stickerBitmap = null;
	  m_isSelected = false;
	  m_scrOffsetY = 0;
	  m_tapDetector = new GestureDetectorCompat(m_context, new TapGestureDetectorListener());

	  m_closeIcon = null;
	  m_closeIconWidth = 0;
	  m_closeIconHeight = 0;
	  m_closeIconCoords = new float[12];
	  m_closeIconTexture = -1;

        // Each callback changes the last sticker only while it is selected, so gestures with
        // nothing selected have no effect on the list.
        m_userActionListener = new TouchManagedEnhance.IUserActionsListener()
        {
            @Override
            public void onScaleChanged(float delta)
            {
                if ( m_isSelected )
                {
                    // Stores the value as the sticker's absolute scale; it is not multiplied into
                    // the old scale.
                    m_appliedStickers.get(m_appliedStickers.size() - 1).scale = delta;
                }
            }

            @Override
            public void onRectAngleChanged(float delta)
            {
                if ( m_isSelected )
                    m_appliedStickers.get(m_appliedStickers.size() - 1).angle = delta;
            }

            @Override
            public void onRectangleMove(float offsetX, float offsetY)
            {
                if ( m_isSelected )
                {
                    AnAppliedPictire sticker = m_appliedStickers.get(m_appliedStickers.size() - 1);

                    // The position comes from the inherited m_offsetX and m_offsetY, which the
                    // base touch handling keeps up to date.
                    sticker.offsetX = m_offsetX;
                    sticker.offsetY = m_offsetY;
                }
            }
        };

	}
	
    /**
     * Returns the index of the topmost sticker under a point in GL coordinates, or -1 if none.
     * Each sticker's model matrix (scale, translate, rotate) is inverted so the point lands in the
     * sticker's unrotated quad space, and is then compared with the corners in mainCoords. When
     * several stickers are hit, the one with the largest z (mainCoords[2]) wins. With the strict >
     * comparison, equal depths keep the lower index.
     */
    private int getSelectedStickerNum(float eX, float eY)
    {
        int resultNum	= -1;
		AnAppliedPictire resultSticker = null;

		float[] localModelM = new float[16];
		AnAppliedPictire sticker;
		
		for (int i = 0; i < m_appliedStickers.size(); i++)
		{
			sticker = m_appliedStickers.get(i);
			
			Matrix.setIdentityM(localModelM, 0);
			Matrix.scaleM(localModelM, 0, sticker.scale, sticker.scale, 1.0f);
			Matrix.translateM(localModelM, 0, sticker.offsetX, sticker.offsetY, 0);
            Matrix.rotateM(localModelM, 0, sticker.angle, 0, 0, 1.0f);
			Matrix.invertM(localModelM, 0, localModelM, 0);
		
			float[] vecIn = { eX, eY, 1.0f, 1.0f };
			Matrix.multiplyMV(vecIn, 0, localModelM, 0, vecIn, 0);
		
			if (vecIn[0] >= sticker.mainCoords[0] && vecIn[0] <= sticker.mainCoords[6]
					&& vecIn[1] <= -sticker.mainCoords[1] && vecIn[1] >= -sticker.mainCoords[10])
			{
				if (resultSticker == null || (resultSticker != null 
                        && sticker.mainCoords[2] > resultSticker.mainCoords[2]))
				{
					resultSticker = sticker;
					resultNum = i;
				}
			}
		}
		
		return resultNum;
	}
	
	/**
	 * The quad is centred on the origin at depth z. Its place beside the sticker comes from the
	 * model matrix built by createCloseIconModelMatrix. Vertices run (-,-), (-,+), (+,-), (+,+)
	 * for a triangle strip.
	 */
	private void setCloseIconCoords(float x, float y, float z)
	{
        m_closeIconCoords[2] = 
		m_closeIconCoords[5] = 
		m_closeIconCoords[8] = 
		m_closeIconCoords[11] = z;
		
		m_closeIconCoords[0] = -m_closeIconWidth / ICON_SCALE;
		m_closeIconCoords[1] = -m_closeIconHeight / ICON_SCALE;
		
		m_closeIconCoords[3] = -m_closeIconWidth / ICON_SCALE;
		m_closeIconCoords[4] = m_closeIconHeight / ICON_SCALE;
		
		m_closeIconCoords[6] = m_closeIconWidth / ICON_SCALE;
		m_closeIconCoords[7] = -m_closeIconHeight / ICON_SCALE;
		
		m_closeIconCoords[9] = m_closeIconWidth / ICON_SCALE;
		m_closeIconCoords[10] = m_closeIconHeight / ICON_SCALE;
		
	    // Uses a direct, native-order buffer with position 0 so glVertexAttribPointer reads the
	    // vertices from the start.
	    ByteBuffer bb = ByteBuffer.allocateDirect(m_closeIconCoords.length * 4);
	    bb.order(ByteOrder.nativeOrder());
	    m_cICoords = bb.asFloatBuffer();	    	    
	    m_cICoords.put(m_closeIconCoords);
	    m_cICoords.position(0);
		
	}
	
    /**
     * Places the close icon just outside one corner of the selected sticker. Without a selection
     * it returns an all-zero matrix; its callers only use it while m_isSelected is true.
     */
    private float[] createCloseIconModelMatrix()
    {
        float[] modelMatrix;

        if (!m_isSelected)
        {
            modelMatrix = new float[16];
        }
        else
        {
            AnAppliedPictire sticker;

            sticker = m_appliedStickers.get(m_appliedStickers.size() - 1);
            float[] basePoint = new float[]{
                sticker.mainCoords[6], sticker.mainCoords[7], 1, 1
            };

            // Maps corner (mainCoords[6], mainCoords[7]) through the model matrix last used to
            // draw, which drawSelectedSticker has just set for the selected sticker.
            Matrix.multiplyMV(basePoint, 0, m_stkModelMtx, 0, basePoint, 0);
            float[] delta = new float[]
            {
                    m_closeIconWidth / ICON_SCALE,
                    m_closeIconHeight / ICON_SCALE, 1.0f, 1.0f
            };

            modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, sticker.angle, 0, 0, 1.0f);
            // Rotating the half-size offset by the sticker's angle keeps the icon diagonal to the
            // corner as the sticker turns. For example, at angle 0 with corner (100, 50) and an
            // icon 30×30, delta is (20, 20) and the centre is (120, 30).
            Matrix.multiplyMV(delta, 0, modelMatrix, 0, delta, 0);
            float x = basePoint[0] + delta[0];
            float y = basePoint[1] - delta[1];

            Matrix.setIdentityM(modelMatrix, 0);
            // Sets z just above the selection frame so the icon is drawn over it, and rotates it
            // to match the sticker's -angle drawing rotation.
            Matrix.translateM(modelMatrix, 0, x, y, sticker.mainCoords[2] + BASE_STIKERS_DIST + 0.001f);
            Matrix.rotateM(modelMatrix, 0, -sticker.angle, 0, 0, 1.0f);
        }
        return modelMatrix;
    }

    /**
     * Maps the tap into the close icon's local space through the inverse of its current model
     * matrix and tests it against the icon quad's corners. The Y value is negated first.
     */
    private boolean isStickerClosed(float eX, float eY)
	{
        float[] invertMat = new float[16];

        m_closeIconModel = createCloseIconModelMatrix();

		Matrix.invertM(invertMat, 0 , m_closeIconModel, 0);
		
		float[] vecIn = {eX, -eY, 1.0f, 1.0f};
		Matrix.multiplyMV(vecIn, 0, invertMat, 0, vecIn, 0);
		
		return ( vecIn[0] >= m_closeIconCoords[0] && vecIn[0] <= m_closeIconCoords[6]
				&& vecIn[1] <= -m_closeIconCoords[1] && vecIn[1] >= -m_closeIconCoords[10] );
	}

	/**
	 * Uploads m_stickerBitmap, which must be non-null, into a new texture on unit 6 with linear
	 * filtering and clamped edges, and returns its ID. Runs on the GL thread; the caller recycles
	 * the bitmap afterwards, and glFinish blocks until the GL work is done before that happens.
	 */
	private int createStickerTexture()
	{
	    IntBuffer textureIDs = IntBuffer.allocate(1);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE6);

		GLES20.glGenTextures(1, textureIDs);

		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs.get(0));
	
		GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_stickerBitmap, 0);
		
		GLES20.glFinish();
		
		return textureIDs.get(0);
		
	}

	/**
	 * Builds a one-row table of image buttons, one for each tool in the collection. Each button
	 * gets this class as its click listener and is recorded in m_tolbarBottons so onClick can find
	 * its sticker.
	 */
	@Override
	public View getToolbar()
	{
		LayoutInflater inflator = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.photoeditor_toolbar_fragment, null, false);
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);

		TableLayout tableLayout = new TableLayout(m_context);
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(tableParams);
		tableLayout.setStretchAllColumns(true);
		btnsLo.addView(tableLayout);

		TableRow tableRow = new TableRow(m_context);
		tableRow.setLayoutParams(tableParams);
		tableLayout.addView(tableRow);

		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		int leftTopBottom = (int) m_context.getResources().getDimension(R.dimen.photoeditor_buttons_margin);
		// Left, top and bottom margins only, so buttons are separated by their left margins.
		rowParams.setMargins(leftTopBottom, leftTopBottom, 0, leftTopBottom);

		int count = m_stickersColl.getToolCount();
		for (int i = 0; i < count; i++)
		{
			ISticker stiker = m_stickersColl.getStickerByNum(i);
			ImageView btn = new ImageView(m_context);
			btn.setImageDrawable(stiker.getButtonImage());
			btn.setOnClickListener(this);
			tableRow.addView(btn, rowParams);
			m_tolbarBottons.put(btn, stiker);
		}

		return v;
	}
	
	/**
	 * Clicking a different button moves the highlight to it and queues its bitmap. The repaint
	 * triggers the applyFilter that turns the bitmap into a new sticker, and the listener is told
	 * the filter now has a change.
	 */
	@Override
	public void onClick(View v)
	{
		if (m_curView != v)
		{
			if (m_curView != null)
				m_curView.setSelected(false);
			
			
			ISticker sticker = m_tolbarBottons.get(v);
			m_stickerBitmap = sticker.getSticker();
			m_addedStickerID = sticker.getToolID();
			m_curView = v;
			m_curView.setSelected(true);
			
			m_updater.repaint();
			
	        if (m_chngStateListener != null)
	        {
	            m_chngStateListener.OnChangedState(true);
	
	        }
		}
	}
	
	/**
	 * Stores the height before passing the event to the tap detector so a tap can flip Y. The base
	 * class then handles drag, scale and rotate, which reach m_userActionListener.
	 */
	@Override
	public void setMouseParams(MotionEvent evt, int height)
	{
	    m_scrOffsetY = height;
	    m_tapDetector.onTouchEvent(evt);

        super.setMouseParams( evt, height );
    }
	
	@Override
	public String getFilterName()
	{
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage()
	{	
		return null;
	}

	@Override
	public int getToolID()
	{		
		return FILTER_ID;
	}

	/**
	 * The pair holds the live m_appliedStickers list itself, so later changes to the list appear
	 * in it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions()
	{
		Pair<String, Object>[] resParams = (Pair<String, Object>[]) new Pair[1];
		resParams[0] = new Pair<String, Object>(APPLIED_STICKERS_ARRAY_PARAM, m_appliedStickers );
		return resParams;
	}

	/**
	 * A null array clears all stickers and drops the selection. Otherwise, only the first pair is
	 * checked, and a matching key replaces the list with the passed object; m_isSelected keeps its
	 * value. Textures for restored stickers are only created by the first-run block of
	 * applyFilter.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setFilterOptions(Pair<String, Object>[] option)
	{
		if (option == null)
		{
			m_appliedStickers.clear();
			m_isSelected = false;
			return;
		}
		
		if (option[0].first.equals(APPLIED_STICKERS_ARRAY_PARAM))
		{
			m_appliedStickers = (ArrayList<AnAppliedPictire>)option[0].second;
		}
		
	}

    /**
     * Builds two programs: one textured program for the stickers and close icon, and one flat
     * program for the selection frame. m_vertexShader and m_fragmentShader end up holding the
     * frame shaders. The icon bitmap decoded here is used by the first applyFilter, so this must
     * run before it.
     */
    @Override
    public void initialize()
    {
        super.initialize();

        //create program for stickers
        {
            m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, normalDrawingVertexShader);
            m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, normalDrawingFragmentShader);

            m_glProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(m_glProgram, m_vertexShader);
            GLES20.glAttachShader(m_glProgram, m_fragmentShader);
            GLES20.glLinkProgram(m_glProgram);
        }

        //create program for selection rectangle
        {
            m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, selectionFrameVertexShader);
            m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, selectionFrameFragmentShader);

            m_selectionFrameProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(m_selectionFrameProgram, m_vertexShader);
            GLES20.glAttachShader(m_selectionFrameProgram, m_fragmentShader);
            GLES20.glLinkProgram(m_selectionFrameProgram);
        }

        m_closeIcon = BitmapFactory.decodeResource(m_context.getResources(),
                com.caltefen.photoeditor.R.drawable.close_icon);



    }

    /**
     * Copies the source texture into the bound framebuffer using the params' MVP matrix. The
     * texture unit and the sampler value both equal srcTexture; for srcTexture 1 both are unit 1.
     */
    private void drawBaseTexture(IGLBasePictureFilter.FilterParams params)
    {
        GLES20.glUseProgram(m_glProgram);

        int ph = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(ph);
        GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT,
                false, 3 * 4, params.canvasCoords);
        int th = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray.get(params.srcTexture));
        GLES20.glUniform1i(th, params.srcTexture);

        int ta = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(ta);
        GLES20.glVertexAttribPointer(ta, 2, GLES20.GL_FLOAT,
                false, 0, params.texCoords);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(ta);
        GLES20.glDisableVertexAttribArray(ph);

        GLES20.glFinish();

        GLES20.glUseProgram(0);
    }

    /**
     * Draws one sticker's quad with its own texture on unit 6. A fresh direct buffer is filled
     * from mainCoords on each call. When grow is true, the sticker is lifted to the top sticker's
     * z plus BASE_STIKERS_DIST. For example, a top z of 0.03 gives 0.04, which places it above all
     * the others.
     */
    private void drawNormalSticker(IGLBasePictureFilter.FilterParams params, AnAppliedPictire sticker, boolean grow)
    {
        ByteBuffer bb = ByteBuffer.allocateDirect(sticker.mainCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer mainCoords = bb.asFloatBuffer();
        mainCoords.put(sticker.mainCoords);
        mainCoords.position(0);

        // Uses ONE / ONE_MINUS_SRC_ALPHA blending for the sticker; the end of the method restores
        // SRC_ALPHA / ONE_MINUS_SRC_ALPHA for later drawing such as the selection frame.
        GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(m_glProgram);
        int ph = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(ph);
        GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT,
                false, 3 * 4, mainCoords);

        int th = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sticker.textureID);
        GLES20.glUniform1i(th, 6);

        // texCoords is shared with other draws, so its position is reset before use.
        params.texCoords.position(0);
        int ta = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(ta);
        GLES20.glVertexAttribPointer(ta, 2, GLES20.GL_FLOAT,
                false, 0, params.texCoords);


        int lastStickerNum = m_appliedStickers.size() - 1;

        Matrix.setIdentityM(m_stkModelMtx, 0);
        Matrix.scaleM(m_stkModelMtx, 0, sticker.scale, sticker.scale, 1.0f);
        // Y offset and angle are negated for drawing. The MVP below is projection × view × model.
        Matrix.translateM(m_stkModelMtx, 0, sticker.offsetX, -sticker.offsetY, grow ? m_appliedStickers.get(lastStickerNum).mainCoords[2] + BASE_STIKERS_DIST : 0);
        Matrix.rotateM(m_stkModelMtx, 0, -sticker.angle, 0, 0, 1.0f);

        Matrix.multiplyMM(m_stkMVPMtx, 0, m_stkViewMtx, 0, m_stkModelMtx, 0);
        Matrix.multiplyMM(m_stkMVPMtx, 0, m_stkProjMtx, 0, m_stkMVPMtx, 0);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, m_stkMVPMtx, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(ta);
        GLES20.glDisableVertexAttribArray(ph);

        GLES20.glUseProgram(0);
        GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Draws in three passes: the lifted sticker, a translucent frame 0.001 above it, and the close
     * icon. The frame pass leaves its model matrix in m_stkModelMtx, and
     * createCloseIconModelMatrix then reads that matrix to place the icon. Moving the icon pass
     * earlier would place the icon from the wrong matrix.
     */
    private void drawSelectedSticker(IGLBasePictureFilter.FilterParams params, AnAppliedPictire sticker)
    {
        drawNormalSticker(params, sticker, true);

        ByteBuffer bb = ByteBuffer.allocateDirect(sticker.mainCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer mainCoords = bb.asFloatBuffer();
        mainCoords.put(sticker.mainCoords);
        mainCoords.position(0);

        GLES20.glUseProgram(m_selectionFrameProgram);
        int ph = GLES20.glGetAttribLocation(m_selectionFrameProgram, "position");
        GLES20.glEnableVertexAttribArray(ph);
        GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT,
                false, 3 * 4, mainCoords);

        int lastStickerNum = m_appliedStickers.size() - 1;

        Matrix.setIdentityM(m_stkModelMtx, 0);
        Matrix.scaleM(m_stkModelMtx, 0, sticker.scale, sticker.scale, 1.0f);
        Matrix.translateM(m_stkModelMtx, 0, sticker.offsetX, -sticker.offsetY, m_appliedStickers.get(lastStickerNum).mainCoords[2] + BASE_STIKERS_DIST + 0.001f);
        Matrix.rotateM(m_stkModelMtx, 0, -sticker.angle, 0, 0, 1.0f);

        Matrix.multiplyMM(m_stkMVPMtx, 0, m_stkViewMtx, 0, m_stkModelMtx, 0);
        Matrix.multiplyMM(m_stkMVPMtx, 0, m_stkProjMtx, 0, m_stkMVPMtx, 0);

        int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_selectionFrameProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, m_stkMVPMtx, 0);

        // The frame shader samples no texture, so none is bound for this draw.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);


        GLES20.glDisableVertexAttribArray(ph);

        GLES20.glUseProgram(0);

        GLES20.glUseProgram(m_glProgram);

        ph = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(ph);
        GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT,
                false, 3 * 4, m_cICoords);

        int th = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_closeIconTexture);
        GLES20.glUniform1i(th, 6);

        params.texCoords.position(0);
        int ta = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(ta);
        GLES20.glVertexAttribPointer(ta, 2, GLES20.GL_FLOAT,
                false, 0, params.texCoords);

        m_closeIconModel = createCloseIconModelMatrix();
        Matrix.multiplyMM(m_closeIconMVP, 0, m_stkViewMtx, 0, m_closeIconModel, 0);
        Matrix.multiplyMM(m_closeIconMVP, 0, m_stkProjMtx, 0, m_closeIconMVP, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, m_closeIconMVP, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(ta);
        GLES20.glDisableVertexAttribArray(ph);

        GLES20.glUseProgram(0);
    }

    /**
     * Renders one frame into destTexture: the base picture, then the stickers in list order, with
     * the last one drawn as selected when applicable. A sticker queued by onClick is created here
     * first.
     */
    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params)
    {
        setImageParams(params.viewPortX0, params.viewPortY0,
                params.viewPortWidth, params.viewPortHeight,
                params.texWidth, params.texHeight);

        // Converts texture pixels to GL units. For example, glWidth 2.0 and texWidth 1000 give
        // 0.002, so a sticker 200 px wide becomes 0.4 wide.
        m_gl2ScrWidthFactor = params.glWidth / params.texWidth;
        m_gl2ScrHeightFactor = params.glHeight / params.texHeight;

        if (m_needInit)
        {
            m_needInit = false;

            //matrixies
            {
                m_stkProjMtx = new float[16];
                m_stkViewMtx = new float[16];
                m_stkModelMtx = new float[16];
                m_stkMVPMtx = new float[16];
                m_closeIconMVP = new float[16];
                // The orthographic projection is centred on the origin, spans glWidth × glHeight,
                // and covers depth -10 to 10. The camera sits at z = 1 looking at the origin with
                // Y up.
                Matrix.orthoM(m_stkProjMtx, 0, -params.glWidth / 2.0f, params.glWidth / 2.0f, -params.glHeight / 2.0f, params.glHeight / 2.0f, -10, 10);
                Matrix.setLookAtM(m_stkViewMtx, 0, 0, 0, 1, 0, 0, 0, 0, 1.0f, 0.0f);
                Matrix.scaleM(m_stkModelMtx, 0, m_scale, m_scale, 1.0f);

                m_closeIconModel = new float[16];
                Matrix.setIdentityM(m_closeIconModel, 0);
                Matrix.multiplyMM(m_closeIconMVP, 0, m_stkViewMtx, 0, m_closeIconModel, 0);
                Matrix.multiplyMM(m_closeIconMVP, 0, m_stkProjMtx, 0, m_closeIconMVP, 0);
            }

            //input textures
            {
                IntBuffer textureIDs = IntBuffer.allocate(1);

                int iW = m_closeIcon.getWidth();
                int iH = m_closeIcon.getHeight();
                // Icon width is in GL units and height keeps the bitmap's aspect ratio. For
                // example, 64×32 px at a factor of 0.002 gives 0.128 × 0.064.
                m_closeIconWidth = iW * m_gl2ScrWidthFactor;
                m_closeIconHeight = m_closeIconWidth / ((float)iW / iH);
                GLES20.glGenTextures(1, textureIDs);
                m_closeIconTexture = textureIDs.get(0);

                GLES20.glBindTexture(GL10.GL_TEXTURE_2D, m_closeIconTexture);
                GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_closeIcon, 0);
                GLES20.glFinish();

                // The bitmap is freed after upload, so this upload cannot be repeated without
                // decoding the icon again in initialize.
                m_closeIcon.recycle();
                m_closeIcon = null;

                // Rebuilds textures for stickers restored by setFilterOptions by looking up each
                // stored id. getStickerByID must return a sticker for every id in the list.
                if ( m_appliedStickers.size() > 0)
                {
                    for (AnAppliedPictire sticker : m_appliedStickers)
                    {
                        m_stickerBitmap = m_stickersColl.getStickerByID ( sticker.id ).getSticker();

                        sticker.textureID = createStickerTexture ();
                        GLES20.glFinish();

                        m_stickerBitmap.recycle();
                        m_stickerBitmap = null;
                    }
                }
            }
        }

        // Recomputed every frame so the projection follows the current glWidth and glHeight.
        Matrix.orthoM(m_stkProjMtx, 0, -params.glWidth / 2.0f, params.glWidth / 2.0f, -params.glHeight / 2.0f, params.glHeight / 2.0f, -10, 10);

        int lastStickerNum;

        if ( m_stickerBitmap != null )
        {
            int iW = m_stickerBitmap.getWidth();
            int iH = m_stickerBitmap.getHeight();

            float pW = iW * m_gl2ScrWidthFactor;
            float pH = pW / ((float) iW / iH);

            lastStickerNum = m_appliedStickers.size() - 1;

            AnAppliedPictire sticker = new AnAppliedPictire(2.0f);
            // The first sticker gets z = BASE_STIKERS_DIST; each later one gets the top sticker's
            // z plus that step.
            sticker.setCoordinates( pW, pH, lastStickerNum == -1 ? BASE_STIKERS_DIST : m_appliedStickers.get(lastStickerNum).mainCoords[2] + BASE_STIKERS_DIST);
            sticker.textureID = createStickerTexture();

            sticker.id = m_addedStickerID;

            m_appliedStickers.add(sticker);
            setCloseIconCoords(sticker.mainCoords[6], sticker.mainCoords[7], sticker.mainCoords[11]);

            m_stickerBitmap.recycle();
            m_stickerBitmap = null;
            m_addedStickerID = -1;

            // Resets the inherited gesture state so the new, selected sticker starts untransformed
            // and later gestures build from zero.
            m_angle = m_offsetX = m_offsetY = 0;
            m_scale = 1.0f;

            m_isSelected = true;
        }

        // Draws into destTexture with a depth buffer; the framebuffer is deleted again at the end
        // of every frame.
        createFrameBuferWithDepth(params.texArray.get(params.destTexture),
                params.texWidth, params.texHeight);

        drawBaseTexture(params);

        lastStickerNum = m_appliedStickers.size() - 1;

        //hold previous stickers
        for (int i = 0; i < lastStickerNum; i++)
        {
            drawNormalSticker(params, m_appliedStickers.get(i), false);
        }

        //draw last applied sticker
        if ( lastStickerNum != -1)
        {
            // m_isFocusDrawing is inherited state; when it is false, the selected sticker is drawn
            // without its frame or close icon.
            if ( m_isSelected && m_isFocusDrawing)
            {
                drawSelectedSticker(params, m_appliedStickers.get(lastStickerNum));
            }
            else
            {
                drawNormalSticker(params, m_appliedStickers.get(lastStickerNum), false);
            }
        }

        deleteFrameBufferWithDepth();


        GLES20.glFinish();
    }

    //tap detections
	private class TapGestureDetectorListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Converts the tap to GL coordinates, then raises and selects the sticker under it. If no
		 * sticker is hit, it deletes the selected sticker when the close icon was hit, and clears
		 * the selection in every miss.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
            float eX = e.getX();
            // Window coordinates for gluUnProject have Y growing upward, so Y is measured from the
            // view height.
            float eY = m_scrOffsetY - e.getY();

            float []zVec = new float[4];
            float [] modelMatrix = new float[16];

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.scaleM(modelMatrix, 0, 1.0f, 1.0f, 1.0f);
            Matrix.multiplyMM(modelMatrix, 0, m_stkViewMtx, 0, modelMatrix, 0);

            // getWinZ supplies the depth used to unproject the tap through the view and projection
            // into zVec.
            float winZ = getWinZ(eX, eY, m_stkProjMtx, modelMatrix);

            int[] params = {imgX0, imgY0, viewPortW, viewPortH};
            GLU.gluUnProject(eX, eY, winZ, modelMatrix, 0,
                    m_stkProjMtx, 0, params, 0, zVec, 0);

            int selectedStickerNum = getSelectedStickerNum(zVec[0], zVec[1]);

            if (selectedStickerNum != -1) //current sticker is selected
            {
                int lastStickerNum = m_appliedStickers.size() - 1;

                float topZ;
                AnAppliedPictire sticker;

                if ( selectedStickerNum != lastStickerNum )
                {
                    topZ = m_appliedStickers.get(lastStickerNum).mainCoords[2] + BASE_STIKERS_DIST;
                    //remove this sticker from applied stickers and apply it on top

                    sticker = m_appliedStickers.remove(selectedStickerNum);

                    // A raised sticker is moved to the end of the list and all four vertex z
                    // values are set above the old top, so later hit tests and draws both treat it
                    // as topmost.
                    sticker.mainCoords[2] = sticker.mainCoords[5] = sticker.mainCoords[8] = sticker.mainCoords[11] = topZ;

                    m_appliedStickers.add(sticker);
                }
                else
                    sticker = m_appliedStickers.get(selectedStickerNum);

                setCloseIconCoords(
                        sticker.mainCoords[6],
                        sticker.mainCoords[7],
                        sticker.mainCoords[11]);

                // Loads the sticker's transform into the inherited gesture state so the next drag,
                // scale or rotate continues from where the sticker is.
                m_offsetX = sticker.offsetX;
                m_offsetY = sticker.offsetY;
                m_scale = sticker.scale;
                m_angle = sticker.angle;

                m_isSelected = true;
            }
            else
            {
                if (m_isSelected) // exist selected sticker, may be hit close?
                {
                    if ( isStickerClosed(zVec[0], zVec[1]))
                    {
                        // The selected sticker is always last, so deleting it removes the last
                        // element.
                        m_appliedStickers.remove(m_appliedStickers.size() - 1);
                    }
                }

                m_isSelected = false;

                // With no stickers left, the listener is told there is nothing to apply.
                if (m_chngStateListener != null && m_appliedStickers.size() == 0)
                {
                    m_chngStateListener.OnChangedState(false);
                }
            }

            return true;
		}
	}

}
