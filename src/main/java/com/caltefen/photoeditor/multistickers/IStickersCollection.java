/*
 * Looks up stickers in a tool collection by position, by tool id or by name.
 */
package com.caltefen.photoeditor.multistickers;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IStickersCollection extends IPicturesToolsCollection {
    ISticker getStickerByNum(int num);
    ISticker getStickerByID(int id);
    ISticker getStickerByName(String name);
}
