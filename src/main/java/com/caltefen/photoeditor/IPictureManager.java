/*
 * Declares saving the edited picture, optionally closing once it is saved.
 */
package com.caltefen.photoeditor;

public interface IPictureManager {
    void savePicture(boolean closeAfterSaving);
}
