package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.ImageFigureInstance;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import javax.imageio.ImageIO;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The editor that adds an image figure to a logic block: the image is asked for (or given), then
 * added at a location as one undoable change, its bytes kept in the program's resources.
 */
public class AddImageEditor implements DefinitionableEditor {
    /** The image files offered. */
    public static final FileFilterEx IMAGE_FILE_FILTER = new FileFilterEx(new InternationalizedText("image-file-description"), null,
            ".png", ".gif", ".jpg", ".jpeg", ".bmp");

    /**
     * How the editor asks for the image file and tells of one that isn't an image.
     */
    public interface ImageInteraction {
        /** @return the file chosen, or null when the user gave up */
        File promptForImageFile(FileFilterEx fileFilterEx);

        /** @param e why the file couldn't be read, or null when it holds no image */
        void reportInvalidImage(Exception e);
    }

    private final ServiceDirector serviceDirector;
    private final boolean selectAfterAdding;
    private EditorInteraction editorInteraction;
    private final ImageFigureDefinition imageFigureDefinition;
    private final UndoList undoList;
    private final LogicBlock destinationLogicBlock;
    private final Modifiable modifiable;
    private final ResourceDirector resourceDirector;
    private final GraphicPropertyService.GraphicInfo graphicInfo;
    private byte[] imageData;
    private String imageName;

    public AddImageEditor(ServiceDirector serviceDirector, boolean selectAfterAdding, EditorInteraction editorInteraction,
                          ImageFigureDefinition imageFigureDefinition, UndoList undoList, LogicBlock destinationLogicBlock, Modifiable modifiable,
                          ResourceDirector resourceDirector, GraphicPropertyService.GraphicInfo graphicInfo) {
        this.serviceDirector = serviceDirector;
        this.selectAfterAdding = selectAfterAdding;
        this.editorInteraction = editorInteraction;
        this.imageFigureDefinition = imageFigureDefinition;
        this.undoList = undoList;
        this.destinationLogicBlock = destinationLogicBlock;
        this.modifiable = modifiable;
        this.resourceDirector = resourceDirector;
        this.graphicInfo = graphicInfo;
    }

    /**
     * Asks for the image file and reads it.
     * @return true when an image was read; false when the user gave up or the file holds no image
     *         (told to the interaction)
     */
    public boolean startInteractiveEditing(ImageInteraction interaction) {
        File file = interaction.promptForImageFile(IMAGE_FILE_FILTER);
        if (file == null)
            return false;
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (ImageIO.read(file) == null) {
                interaction.reportInvalidImage(null);
                return false;
            }
            imageData = data;
            imageName = file.getName();
            return true;
        } catch (IOException e) {
            interaction.reportInvalidImage(e);
            return false;
        }
    }

    /** The image to add, kept as PNG under the name; a null image is refused when the figure is made. */
    public void setImage(BufferedImage image, String imageName) {
        this.imageName = imageName;
        imageData = null;
        if (image == null)
            return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", bytes);
            imageData = bytes.toByteArray();
        } catch (IOException e) {
            imageData = null;
        }
    }

    /**
     * Adds the image with its top left corner at the origin (on the grid line nearest it when
     * asked) as one undoable change; when asked, it becomes the only thing selected.
     * @return the figure added
     * @throws IllegalStateException when the editor has no image
     */
    public ImageFigure createImage(Point origin, boolean snapToGrid) {
        if (imageData == null)
            throw new IllegalStateException("No image to add");
        Point location = new Point(origin);
        if (snapToGrid)
            Utility.snapPointToGrid(location);
        ImageFigureInstance figure;
        try {
            figure = new ImageFigureInstance(imageFigureDefinition, location, imageName, imageData);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        serviceDirector.getService(AddService.class).addFigure(undoList, destinationLogicBlock.getLogicList(), figure, modifiable,
                destinationLogicBlock, resourceDirector, graphicInfo);
        if (selectAfterAdding) {
            destinationLogicBlock.getSelectionLord().clear();
            destinationLogicBlock.getSelectionLord().addFigure(figure);
        }
        editorInteraction.editingStopped(new RectangularDirtyRegion(figure.getBounds()));
        return figure;
    }

    public void setInteraction(EditorInteraction interaction) {
        this.editorInteraction = interaction;
    }
}
