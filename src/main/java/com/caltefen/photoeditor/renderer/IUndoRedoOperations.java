/*
 * Undo and redo, with checks for whether an operation lies ahead or behind.
 */
package com.caltefen.photoeditor.renderer;

public interface IUndoRedoOperations {
    void undoOperation();
    void redoOperation();
    boolean isNexOperation();
    boolean isPrevOperation();
}
