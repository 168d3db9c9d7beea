/*
 * Draws one user-edited line of text over the picture as a textured, transformed quad. The UI side
 * (the text field, font list, colour grid and setFilterOptions) only writes volatile fields, sets
 * m_textChanged and asks for a repaint. The drawing side, applyFilter, runs after initialize has
 * built the GL programs. It rebuilds the text texture only when m_textChanged is set, then renders
 * into the destination texture through a temporary framebuffer. The flag is the sole hand-off
 * between the two sides, and an empty text means no texture, so only the copied picture is drawn.
 */
package com.caltefen.photoedit_touch_enhance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.TouchManagedEnhance;
import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor_filters.R;

import java.nio.FloatBuffer;

/**
 * The note tool ("label"): one line of text, rendered to a bitmap with Canvas and drawn as a
 * textured quad over the picture. One finger moves it, two fingers turn and pinch it. Options:
 * text String, color Integer (ARGB), font Integer (index into FONT_NAMES), x, y, angle, scale
 * Float; setFilterOptions also takes them as strings.
 */
public class LabelEnhance extends TouchManagedEnhance implements View.OnClickListener
{
    private static final int FILTER_ID = 11006;
    private static final String FILTER_NAME = "label";

    private static final String PARAM_TEXT = "text";
    private static final String PARAM_COLOR = "color";
    private static final String PARAM_FONT = "font";
    private static final String PARAM_X = "x";
    private static final String PARAM_Y = "y";
    private static final String PARAM_ANGLE = "angle";
    private static final String PARAM_SCALE = "scale";

    /** Text size as a part of the picture's shorter side. */
    private static final float TEXT_SIZE = 0.08f;

    /**
     * These twelve colours fill the grid in showColorDialog in this order; a chosen index is
     * stored as the ARGB value itself, not as the index.
     */
    private static final int[] PRESET_COLORS = { Color.WHITE, Color.BLACK, Color.RED, Color.GREEN,
            Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, 0xFFFF8800, 0xFF8800FF, 0xFF804000 };

    /** Fonts 0..3 are FONT_FAMILIES as they are, 4..7 their bold variants. */
    private static final String[] FONT_NAMES = { "Default", "Sans serif", "Serif", "Monospace",
            "Default bold", "Sans serif bold", "Serif bold", "Monospace bold" };
    /**
     * m_font % 4 picks the family from this array. For example, font 6 gives SERIF, and since 6 >=
     * 4 it is drawn bold.
     */
    private static final Typeface[] FONT_FAMILIES = { Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF,
            Typeface.MONOSPACE };

    /** The bitmap's top row is t = 0, so the quad's upper corners take t = 0. */
    private static final float[] QUAD_TEX_COORDS = { 0, 1, 0, 0, 1, 1, 1, 0 };

    /**
     * These fields are volatile because UI callbacks and setFilterOptions write them while
     * applyFilter reads them during drawing.
     */
    private volatile String m_text;
    private volatile int m_color;
    private volatile int m_font;
    /**
     * Set by every edit and by initialize; applyFilter clears it before rebuilding, so an edit
     * arriving mid-rebuild sets it again and is picked up on the next draw.
     */
    private volatile boolean m_textChanged;

    private int m_labelProgram;
    /**
     * -1 means no text texture exists; applyFilter draws nothing over the picture while it holds
     * -1.
     */
    private int m_textTexture = -1;
    /**
     * This is assigned only by createTextTexture and is sized to the last rendered bitmap; it is
     * read only when a texture exists.
     */
    private FloatBuffer m_quadCoords;
    private final FloatBuffer m_quadTexCoords = GLRenderer.buffer(QUAD_TEX_COORDS);
    /**
     * These matrices are reused on every draw rather than allocated per frame.
     */
    private final float[] m_projMtx = new float[16];
    private final float[] m_modelMtx = new float[16];
    private final float[] m_mvpMtx = new float[16];

    public LabelEnhance(Context context)
    {
        super(context);
        // Sets the defaults, which makes m_text non-null before applyFilter reads its length.
        setFilterOptions(null);
    }

    /** Opening the notes toolbar starts a new, empty note. */
    @Override
    public void reInitialize()
    {
        super.reInitialize();
        setFilterOptions(null);
    }

    @Override
    public void initialize()
    {
        super.initialize();
        // Both programs are created against the current GL context, so initialize must run before
        // applyFilter and again after the context is recreated.
        m_glProgram = createProgram(simpleVertexShader, simpleFragmentShader);
        m_labelProgram = createProgram(normalDrawingVertexShader, simpleFragmentShader);
        // a new context has none of the old textures
        m_textTexture = -1;
        // Forces the next applyFilter to rebuild the texture from the current text.
        m_textChanged = true;
    }

    /**
     * Copies the picture into the destination, then blends the note over it. The quad lives in the
     * stickers' picture space: the picture spans glWidth x glHeight around the origin.
     */
    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params)
    {
        super.applyFilter(params);

        setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight,
                params.texWidth, params.texHeight);
        // GL units per screen pixel, so that the note follows the finger
        m_gl2ScrWidthFactor = params.glWidth / params.viewPortWidth;
        // For example, a glWidth of 2.0 over a 1000-pixel-wide viewport gives 0.002 GL units per
        // pixel.
        m_gl2ScrHeightFactor = params.glHeight / params.viewPortHeight;

        if (m_textChanged)
        {
            m_textChanged = false;
            // The old texture is deleted before the id is reset, so each text change leaves at
            // most one texture alive.
            if (m_textTexture != -1)
                GLES20.glDeleteTextures(1, new int[] { m_textTexture }, 0);
            m_textTexture = -1;
            // The volatile field is read once, so the length check and the rendering use the same
            // string even if the UI changes it meanwhile.
            String text = m_text;
            if (text.length() > 0)
                createTextTexture(params, text);
        }
        if (m_textTexture == -1)
            return;

        // The framebuffer targets the destination texture, so the quad is blended over the picture
        // that super.applyFilter placed there; the framebuffer is deleted at the end of this
        // method.
        int[] fb = createFrameBufer(params.texArray.get(params.destTexture).intValue());
        // The current blending state is saved so that blending is switched off again afterwards
        // only if it was off on entry.
        boolean blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Android bitmaps are uploaded with premultiplied alpha
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(m_labelProgram);

        int positionHandle = GLES20.glGetAttribLocation(m_labelProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        // A stride of 12 bytes is three floats of four bytes each, matching the x, y, z layout
        // built in createTextTexture.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, m_quadCoords);
        int texCoordHandle = GLES20.glGetAttribLocation(m_labelProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, m_quadTexCoords);

        // Unit 6 matches both the sampler value set on the next lines and the unit that was active
        // when createTextTexture uploaded the texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(m_labelProgram, "inputImageTexture"), 6);

        // scale, then move, then turn, as TouchManagedEnhance's gestures assume
        Matrix.orthoM(m_projMtx, 0, -params.glWidth / 2, params.glWidth / 2, -params.glHeight / 2, params.glHeight / 2, -10, 10);
        Matrix.setIdentityM(m_modelMtx, 0);
        Matrix.scaleM(m_modelMtx, 0, m_scale, m_scale, 1.0f);
        // Because the matrices multiply in the order scale · translate · rotate, the offset is
        // scaled too: with m_scale 2 and m_offsetX 0.1, the quad's centre lands at x = 0.2.
        Matrix.translateM(m_modelMtx, 0, m_offsetX, m_offsetY, 0);
        Matrix.rotateM(m_modelMtx, 0, m_angle, 0, 0, 1.0f);
        // The projection spans the picture's GL size around the origin, so a vertex at (glWidth/2,
        // glHeight/2) maps to the top-right edge of the viewport.
        Matrix.multiplyMM(m_mvpMtx, 0, m_projMtx, 0, m_modelMtx, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_labelProgram, "uMVPMatrix"), 1, false, m_mvpMtx, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glFinish blocks until the draw has completed, before the framebuffer is deleted at the
        // end of the method.
        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);
        // The blend function is set to straight alpha here rather than to whatever was set on
        // entry; only the enabled state is actually restored.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (!blend)
            GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDeleteFramebuffers(1, fb, 0);
    }

    /** Renders the text with Canvas; one bitmap pixel covers one picture pixel. */
    private void createTextTexture(IGLBasePictureFilter.FilterParams params, String text)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(m_color);
        // A negative m_font makes the modulo negative and the array access throw, so fonts are
        // expected to be in 0..7.
        paint.setTypeface(Typeface.create(FONT_FAMILIES[m_font % 4], m_font < 4 ? Typeface.NORMAL : Typeface.BOLD));
        // For example, a 1000 x 800 picture gives a text size of 0.08 * 800 = 64 pixels.
        paint.setTextSize(TEXT_SIZE * Math.min(params.texWidth, params.texHeight));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The width is the measured advance rounded up plus one pixel, and the height runs from
        // ascent to descent. Drawing at baseline -ascent puts the tallest glyph tops on row 0.
        Bitmap bmp = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text)) + 1,
                (int) Math.ceil(fm.descent - fm.ascent), Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawText(text, 0, -fm.ascent, paint);

        // These are half-sizes in GL units. A 200-pixel-wide bitmap on a 1000-pixel texture with a
        // glWidth of 2 gives w = 200 * 2 / 1000 / 2 = 0.2, so the quad spans -0.2..0.2.
        float w = bmp.getWidth() * params.glWidth / params.texWidth / 2;
        float h = bmp.getHeight() * params.glHeight / params.texHeight / 2;
        // The vertex order for the triangle strip is bottom-left, top-left, bottom-right,
        // top-right, which pairs one to one with QUAD_TEX_COORDS.
        m_quadCoords = GLRenderer.buffer(-w, -h, 0, -w, h, 0, w, -h, 0, w, h, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        m_textTexture = GLRenderer.newTexture(0, 0, bmp);
        // The bitmap is recycled as soon as newTexture returns, so nothing after this point may
        // use it.
        bmp.recycle();
    }

    private void changed()
    {
        // This only flags the change and asks for a repaint; the texture itself is rebuilt in the
        // next applyFilter, on the drawing side.
        m_textChanged = true;
        m_updater.repaint();
    }

    @Override
    public View getToolbar()
    {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_toolbar = inflater.inflate(R.layout.photoeditor_notestoolbar_fragment, null, false);

        EditText text = (EditText) m_toolbar.findViewById(R.id.phedt_note_text);
        // The text is filled in before the watcher is added, so loading the current note does not
        // count as an edit.
        text.setText(m_text);
        text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                m_text = s.toString();
                changed();
                // The state listener is told whether the note now has any text; it may be absent,
                // which is why it is checked for null.
                if (m_chngStateListener != null)
                    m_chngStateListener.OnChangedState(m_text.length() > 0);
            }
        });
        // Both buttons share onClick, which treats any view other than the colour button as the
        // font button.
        m_toolbar.findViewById(R.id.phedt_color_btn).setOnClickListener(this);
        m_toolbar.findViewById(R.id.phedt_font_btn).setOnClickListener(this);
        return m_toolbar;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.phedt_color_btn)
        {
            showColorDialog();
        }
        else
        {
            // which is the chosen index into FONT_NAMES, 0..7, and createTextTexture decodes it
            // with % 4 and < 4.
            new AlertDialog.Builder(m_context).setItems(FONT_NAMES, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    m_font = which;
                    changed();
                }
            }).show();
        }
    }

    /** A grid of preset colours; a tap takes the colour and closes the dialog. */
    private void showColorDialog()
    {
        View v = LayoutInflater.from(m_context).inflate(R.layout.photoeditor_colopickerdialog_main, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(m_context).setView(v).create();
        // This converts 40 dp to pixels; for example, a density of 2.0 gives 80-pixel rows.
        final int cellSize = (int) (40 * m_context.getResources().getDisplayMetrics().density);

        GridView grid = (GridView) v.findViewById(R.id.phedt_colors_grid);
        grid.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return PRESET_COLORS.length;
            }

            @Override
            public Object getItem(int position)
            {
                return PRESET_COLORS[position];
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled cell is reused and only recoloured, so scrolling creates no extra
                // views.
                View cell = convertView != null ? convertView : new View(m_context);
                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
                cell.setBackgroundColor(PRESET_COLORS[position]);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                m_color = PRESET_COLORS[position];
                changed();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions()
    {
        // Numbers are autoboxed, so setFilterOptions receives them back as objects and reads them
        // through toString.
        return new Pair[] {
                new Pair<String, Object>(PARAM_TEXT, m_text),
                new Pair<String, Object>(PARAM_COLOR, m_color),
                new Pair<String, Object>(PARAM_FONT, m_font),
                new Pair<String, Object>(PARAM_X, m_offsetX),
                new Pair<String, Object>(PARAM_Y, m_offsetY),
                new Pair<String, Object>(PARAM_ANGLE, m_angle),
                new Pair<String, Object>(PARAM_SCALE, m_scale) };
    }

    /** Null gives an empty white note in the default font, centred, unturned, unscaled. */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options)
    {
        // Everything is reset before parsing, so any key absent from options keeps its default and
        // unknown keys are ignored. Because every value passes through toString, Integer, Float
        // and String values are all accepted. A value that fails to parse throws
        // NumberFormatException, leaving the earlier entries already applied.
        m_text = "";
        m_color = Color.WHITE;
        m_font = 0;
        m_offsetX = m_offsetY = m_angle = 0;
        m_scale = 1.0f;
        // This makes the next applyFilter rebuild, or drop, the texture so it matches the restored
        // text.
        m_textChanged = true;
        if (options == null)
            return;
        for (Pair<String, Object> option : options)
        {
            String value = option.second.toString();
            if (option.first.equals(PARAM_TEXT))
                m_text = value;
            else if (option.first.equals(PARAM_COLOR))
                m_color = Integer.parseInt(value);
            else if (option.first.equals(PARAM_FONT))
                m_font = Integer.parseInt(value);
            else if (option.first.equals(PARAM_X))
                m_offsetX = Float.parseFloat(value);
            else if (option.first.equals(PARAM_Y))
                m_offsetY = Float.parseFloat(value);
            else if (option.first.equals(PARAM_ANGLE))
                m_angle = Float.parseFloat(value);
            else if (option.first.equals(PARAM_SCALE))
                m_scale = Float.parseFloat(value);
        }
    }

    @Override
    public String getFilterName()
    {
        return FILTER_NAME;
    }

    @Override
    public int getToolID()
    {
        return FILTER_ID;
    }

    /** The note has no enhance button: the main toolbar's notes button opens it. */
    @Override
    public Drawable getButtonImage()
    {
        return null;
    }
}
