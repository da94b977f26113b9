/*
 * Holds one image placed on the logic page. The constructor decodes the given bytes once into a
 * BufferedImage. getBounds derives the drawn size from that image and the scale factor, and paint
 * and print only stretch the image into those bounds. addResources and removeResources tie the
 * figure to the program's resources by its resource name, which addResources may change to avoid a
 * clash.
 */
package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.graphics.patterns.StrokePattern;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An image on the logic page, drawn at its own size from its origin (the top left corner). The
 * image's bytes are kept in the program's resources under the figure's resource name.
 */
public class ImageFigureInstance implements ImageFigure {
    private final Definition definition;
    private String referenceName;
    private final Point origin;
    private String resourceName;
    private final byte[] data;
    private final BufferedImage image;
    /**
     * Multiplies the image's pixel size in getBounds; a value of 1 draws the image at its own
     * size.
     */
    private float scaleFactor = 1;
    private Color foreground = Color.black;
    private Color background = Color.white;
    private StrokePattern linePattern;

    /**
     * @param data the bytes of an image file (PNG, GIF, JPEG, BMP)
     * @throws IOException when the bytes are no image
     */
    public ImageFigureInstance(Definition definition, Point origin, String resourceName, byte[] data) throws IOException {
        this.definition = definition;
        // The Point is copied so the caller's Point and this figure's origin never move each
        // other. getLocation hands out copies for the same reason.
        this.origin = new Point(origin);
        this.resourceName = resourceName;
        this.data = data;
        // ImageIO.read returns null rather than throwing when no installed reader knows the
        // format, which is why the null check follows.
        this.image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null)
            throw new IOException("The file " + resourceName + " holds no image");
    }

    /**
     * Used by getScaledCopy. The copy gets its own origin but shares the byte array and the
     * decoded image with this figure.
     */
    private ImageFigureInstance(ImageFigureInstance toCopy) {
        definition = toCopy.definition;
        referenceName = toCopy.referenceName;
        origin = new Point(toCopy.origin);
        resourceName = toCopy.resourceName;
        data = toCopy.data;
        image = toCopy.image;
        scaleFactor = toCopy.scaleFactor;
        foreground = toCopy.foreground;
        background = toCopy.background;
        linePattern = toCopy.linePattern;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Point getLocation() {
        return new Point(origin);
    }

    public void setLocation(Point location) {
        origin.setLocation(location);
    }

    public Rectangle getBounds() {
        // The size is the image's pixel size times the scale, rounded and at least 1. A 40x20
        // image at scale 0.5 gives 20x10; at 0.01 it gives round(0.4) = 0, which is raised to 1.
        // The origin is not scaled.
        return new Rectangle(origin.x, origin.y, Math.max(1, Math.round(image.getWidth() * scaleFactor)),
                Math.max(1, Math.round(image.getHeight() * scaleFactor)));
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        Rectangle bounds = getBounds();
        graphics.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);
    }

    public void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        paint(graphics, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    /**
     * Keeps the image in the program's resources. Another image kept under the same name makes
     * the figure take a free name ("name(2)" and so on).
     */
    public void addResources(ResourceDirector resourceDirector) {
        byte[] kept = resourceDirector.getResource(resourceName);
        // Loops while the name is taken by different bytes; finding the same bytes ends the loop.
        // If "pic.png" is taken, count 2 gives "pic(2).png". If that is taken too, "(2)" is
        // stripped from the base before "(3)" is added, giving "pic(3).png". A name without a dot,
        // such as "logo", becomes "logo(2)".
        for (int count = 2; kept != null && !Arrays.equals(kept, data); count++) {
            int dot = resourceName.lastIndexOf('.');
            String base = dot < 0 ? resourceName : resourceName.substring(0, dot);
            resourceName = base.replaceAll("\\(\\d+\\)$", "") + "(" + count + ")" + (dot < 0 ? "" : resourceName.substring(dot));
            kept = resourceDirector.getResource(resourceName);
        }
        // Adds only under a free name. When equal bytes are already kept under the name, that
        // resource is reused.
        if (kept == null)
            resourceDirector.addResource(resourceName, data);
    }

    public void removeResources(ResourceDirector resourceDirector) {
        // Looks the resource up under the current name, which addResources may have changed.
        // Nothing is removed when no resource is kept under that name.
        if (resourceDirector.getResourceInfo(resourceName) != null)
            resourceDirector.removeResource(resourceDirector.getResourceInfo(resourceName));
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public Definition getDefinition() {
        return definition;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public StrokePattern getLinePattern() {
        return linePattern;
    }

    public void setLinePattern(StrokePattern linePattern) {
        this.linePattern = linePattern;
    }

    public Figure getScaledCopy(float scaleFactor) {
        ImageFigureInstance copy = new ImageFigureInstance(this);
        // Scales multiply: a 0.5 copy of a 0.5 copy has scale 0.25. The origin stays where it was.
        copy.scaleFactor = this.scaleFactor * scaleFactor;
        return copy;
    }

    /** @return the name of the image's file, as the user knows the figure */
    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return resourceName;
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return referenceName;
    }
}
