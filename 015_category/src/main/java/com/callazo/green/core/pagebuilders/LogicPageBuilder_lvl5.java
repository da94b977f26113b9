package com.callazo.green.core.pagebuilders;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Logic pages of the desktop web UI. A control program's logic image can be too large for a
 * browser to show at once, so it is served in parts: horizontal bands of PART_HEIGHT rows, part 0
 * at the top (the last part may be lower).
 */
public class LogicPageBuilder_lvl5 {
    /** The height in pixels of one part of a logic image. */
    public static final int PART_HEIGHT = 1024;

    private LogicPageBuilder_lvl5() {
    }

    /**
     * One part of a logic image; only that part is decoded.
     * @throws IllegalArgumentException when the image has no such part
     * @throws IOException when the file is no readable image
     */
    public static BufferedImage getPartialImage(File imageFile, int part) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(imageFile)) {
            if (in == null)
                throw new IOException("Cannot read " + imageFile);
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
                throw new IOException("Not an image: " + imageFile);
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                int top = part * PART_HEIGHT;
                if (part < 0 || top >= height)
                    throw new IllegalArgumentException("No part " + part + " in an image " + height + " pixels high");
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceRegion(new java.awt.Rectangle(0, top, width, Math.min(PART_HEIGHT, height - top)));
                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        }
    }
}
