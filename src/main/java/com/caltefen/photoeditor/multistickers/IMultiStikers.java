package com.caltefen.photoeditor.multistickers;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;

/**
 * The enhance that places several stickers on the picture.
 */
public interface IMultiStikers extends IPictureEnhance {
}
