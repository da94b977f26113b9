package com.callazo.logicbuilder.foundation.services;

/**
 * The service that makes the images of a program's pages for the compiled formats. The formats
 * are made with it; the headless foundation offers none, and the formats then paint their preview
 * themselves.
 */
public class GenerateImagesService {
}
