package com.caltefen.photoeditor.filters;

/**
 * A picture filter that renders through GL.
 */
public interface IGLPictureFilter extends IPicturesFilter, IGLBasePictureFilter
{
}
