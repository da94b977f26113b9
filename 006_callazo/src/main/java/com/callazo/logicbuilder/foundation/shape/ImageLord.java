package com.callazo.logicbuilder.foundation.shape;

/**
 * Hands out the images of a library (menu and palette images, images on microblock shapes); the
 * librarian keeps one for what reads its definitions.
 */
public class ImageLord {
}
