/*
 * Holds the result of one symbol preview: the image file for a logic or a graphic symbol, the
 * microblocks found in a logic symbol and the symbol's offset. URL getters turn the image paths
 * into URLs.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.common.renderer.MicroblockDescriptor;

import java.awt.Point;
import java.io.File;
import java.util.List;
import java.util.Vector;

public class PreviewData  {
    private File logicImage;
    private File viewImage;
    /**
     * Package-private and never reassigned, so getMicroblocks hands out this live list itself.
     */
    List<MicroblockDescriptor> microblocks = new Vector<MicroblockDescriptor> ();
    private Point symbolOffset;


    public File getLogicImage() {
        return logicImage;
    }

    public void setLogicImage(File logicImage) {
        this.logicImage = logicImage;
    }

    public File getViewImage() {
        return viewImage;
    }

    public void setViewImage(File viewImage) {
        this.viewImage = viewImage;
    }

    /**
     * Needs a logic image to have been set; isLogicPreview tells whether one has.
     */
    public String getLogicImageUrl() {
        return StringUtility.getURLFromPath(logicImage.getAbsolutePath());
    }

    /**
     * Appends rather than replaces, so calling it twice collects both lists.
     */
    public void setMicroblocks(List<MicroblockDescriptor> microblocks) {
        this.microblocks.addAll(microblocks);
    }

    public List<MicroblockDescriptor> getMicroblocks() {
        return microblocks;
    }

    public boolean isLogicPreview() {
        return logicImage != null;
    }

    public String getViewImageUrl() {
        return StringUtility.getURLFromPath(viewImage.getAbsolutePath());
    }

    public Point getSymbolOffset() {
        return symbolOffset;
    }

    public void setSymbolOffset(Point symbolOffset) {
        this.symbolOffset = symbolOffset;
    }
}
