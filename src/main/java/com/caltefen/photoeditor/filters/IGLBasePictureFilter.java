package com.caltefen.photoeditor.filters;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * The GL side of a filter. Both methods run on the GL thread.
 */
public interface IGLBasePictureFilter
{
    /**
     * What the renderer hands to applyFilter. srcTexture and destTexture are indices into
     * texArray and also the texture units the textures are bound on; the filter draws the source
     * into the destination.
     */
    public static class FilterParams
    {
        public int viewPortX0;
        public int viewPortY0;
        public int viewPortWidth;
        public int viewPortHeight;
        public int texWidth;
        public int texHeight;
        public float glWidth;
        public float glHeight;
        public List<Integer> texArray;
        public int srcTexture;
        public int destTexture;
        /** x, y, z per vertex of a 4-vertex triangle strip */
        public FloatBuffer canvasCoords;
        /** u, v per vertex */
        public FloatBuffer texCoords;
        public float[] mvpMatrix;
        /** RGBA textures when true, RGB 5-6-5 otherwise */
        public boolean useFullColor;
    }

    void initialize();
    void applyFilter(FilterParams params);
}
