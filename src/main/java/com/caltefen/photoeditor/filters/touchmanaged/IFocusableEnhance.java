package com.caltefen.photoeditor.filters.touchmanaged;

/**
 * A touch-managed enhance that draws a focus (selection) mark, which is switched off before the
 * result is committed.
 */
public interface IFocusableEnhance extends ITouchManagedEnhance
{
    void permitDrawingFocus();
    void forbidDrawingFocus();
    boolean isFocusDrawing();
}
