/*
 * Models a named connection tag on a logic page: an input or output box whose size follows its
 * displayed text and whose one junction point sits at mid-height on the left edge for inputs or
 * the right edge for outputs. Changing the name or direction resizes the box through
 * calculateBounds, which then moves the box so the junction goes back to its previous spot,
 * subject to grid snapping. setLocation snaps that junction to the grid and refreshes the text
 * offsets and collision rectangle. Painting goes to the definition's label skin, junction
 * bookkeeping to a BasicJunctionContainer, and test setup code is emitted as one formatted line of
 * Java.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.LogicPageBoundable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;
import com.callazo.logicbuilder.foundation.interfaces.Movable;
import com.callazo.logicbuilder.foundation.interfaces.Paintable;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.BasicJunctionContainer;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.LabelTextRule;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Label implements Movable, TestSetupGenerator, ReferenceNameable, Selectable, Highlightable, Debuggable, JunctionContainer, Definitionable, Paintable, Mistakable, Collidable, UserDisplayable, LogicPageBoundable {
    private static final LabelTextRule LABEL_TEXT_RULE = new LabelTextRule();
    private LabelDefinition definition;
    private BasicJunctionContainer basicJunctionContainer;
    private String referenceName;
    private String displayName;
    private Rectangle bounds = new Rectangle();
    private boolean isInput;
    private Point junctionPoint;
    private Point junctionOffset = new Point();     //location relative to the upper left
    /**
     * Replaced wholesale by setEquivalentLabels, so callers of getEquivalentLabels may hold the
     * list object that was passed in.
     */
    private List<Label> equivalentLabels = new ArrayList<Label>();
    private Point textOffset = new Point();
    /**
     * Extra horizontal space beside the receptacle; it is added to the box width and to the text x
     * offset of input labels.
     */
    private static final int NIB_OFFSET = 8;
    private Color color = new Color(168, 168, 168);
    private static final int MINIMUM_HEIGHT = 10;
    private static final int MINIMUM_WIDTH = 10;
    private GlyphSet glyphSet;
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);
    /**
     * Holds exactly the one collisionRectangle, added in the constructor; that rectangle is
     * updated in place, so the returned list always reflects the current junction position.
     */
    private List collisionRectangles = new ArrayList(1);
    private Rectangle collisionRectangle = new Rectangle();
    /**
     * Vertical gap that centres the text in the box: (box height - text height) / 2, e.g. (12 -
     * 10) / 2 = 1.
     */
    private int textYOffset;
    private static final String LABEL_FORMAT = "Label {0}{1} = {2}.addLabel( {3}, \"{4}\", {5}, controlProgram, new Point( {6}, {7} ), true );\n";

    /**
     * definition, glyphSet and junctionPoint must be set before setDisplayName, because it runs
     * calculateBounds, which reads the skin's receptacle size, measures text with the glyph set
     * and copies the junction point.
     */
    public Label(LabelDefinition definition, boolean isInput, LanguageInfo languageInfo) {
        this.definition = definition;
        this.isInput = isInput;
        basicJunctionContainer = new BasicJunctionContainer(false);
        glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 5);
        junctionPoint = new Point();
        setDisplayName(languageInfo.getText("LABEL"));
        collisionRectangles.add(collisionRectangle);
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * Labels carry no Type: this returns null and hasType returns false.
     */
    public Type getType() {
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        return getDisplayName();
    }

    /**
     * Compares display names only, ignoring direction, location and reference name.
     */
    public boolean isEquivalent(Label label) {
        return displayName.equals(label.displayName);
    }

    /**
     * Null or empty names become "?" before validation; if the rule rejects the name its error is
     * returned and the old name and bounds are kept, otherwise null is returned after the box is
     * resized.
     */
    public DisplayedFieldError setDisplayName(String displayName) {
        if (displayName == null || displayName.equals("")) {
            displayName = "?";
        }

        DisplayedFieldError displayedFieldError = LABEL_TEXT_RULE.validate(displayName, null);
        if (displayedFieldError != null) {
            return displayedFieldError;
        }

        this.displayName = displayName;
        calculateBounds();

        return null;
    }

    public boolean isInput() {
        return isInput;
    }

    public boolean hasType() {
        return false;
    }

    public void setInput(boolean input) {
        isInput = input;
        calculateBounds();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Snaps the junction corner rather than the upper-left corner: with junction offset (1,6) and
     * newLocation (13,20) the anchor is (14,26); if snapping moves it to (10,30) the box goes to
     * (9,24) and the junction to (10,30).
     */
    public void setLocation(Point newLocation) {
        // snap the "junction corner" to be on the grid
        Point anchorOffsetToNewLocation = new Point(newLocation.x + junctionOffset.x, newLocation.y + junctionOffset.y);
        Utility.snapPointToGrid(anchorOffsetToNewLocation);
        Point trueLocation = new Point(anchorOffsetToNewLocation.x - junctionOffset.x, anchorOffsetToNewLocation.y - junctionOffset.y);

        //update the location of our elements
        bounds.setLocation(trueLocation.x, trueLocation.y);
        junctionPoint.setLocation(trueLocation.x + junctionOffset.x, trueLocation.y + junctionOffset.y);

        Dimension textDimension = glyphSet.getDimension(displayName, DEFAULT_FRC);
        textYOffset = (bounds.height - textDimension.height) / 2;

        int receptacleSize = ((LabelDefinition) getDefinition()).getLabelSkin().getReceptacleSize();
        if (isInput) {
            // The offset's y is the text baseline, text height plus the centring gap.
            textOffset.setLocation(receptacleSize + NIB_OFFSET, textDimension.height + textYOffset);
        } else {
            textOffset.setLocation(receptacleSize - 1, textDimension.height + textYOffset);
        }

        calculateCollisionRectangle();
    }

    // ALWAYS snaps to nearest grid point
    public void setLocationViaJunction(Point newJunctionLocation) {
        Point newLocation = new Point(newJunctionLocation.x - junctionOffset.x, newJunctionLocation.y - junctionOffset.y);
        setLocation(newLocation);
    }

    /**
     * Rectangle.getLocation returns a new Point, so changing it does not move the label.
     */
    public Point getLocation() {
        return bounds.getLocation();
    }

    public Point getJunctionOffset() {
        return junctionOffset;
    }

    public Junction getJunctionAt(Point point) {
        return basicJunctionContainer.getJunctionAt(point);
    }

    public void addJunction(Junction junction) {
        basicJunctionContainer.addJunction(junction);
    }

    public java.util.List<Junction> getJunctions() {
        return basicJunctionContainer.getJunctions();
    }

    public void removeJunction(Junction junction) {
        basicJunctionContainer.removeJunction(junction);
    }

    public boolean isConnectedTo(JunctionContainer junctionContainer) {
        return basicJunctionContainer.isConnectedTo(junctionContainer);
    }

    public boolean isTerminator() {
        return false;
    }

    /**
     * Returns a junction only when exactly one is attached; with none or several the result is
     * null.
     */
    public Junction getJunction() {
        if (basicJunctionContainer.getJunctions().size() == 1) {
            return basicJunctionContainer.getJunctions().get(0);
        }

        return null;
    }

    /**
     * Returns the live junction point when point is within bias of it, else null; with the
     * junction at (10,10) and point (13,14) the distance is 5, so a bias of 5 matches and 4 does
     * not.
     */
    public Point getJunctionLocation(Point point, double bias) {
        double distance = junctionPoint.distance(point);
        if (distance > bias) {
            return null;
        }
        return junctionPoint;
    }

    public boolean isLabel() {
        return true;
    }

    public java.util.List<Label> getEquivalentLabels() {
        return equivalentLabels;
    }

    public void setEquivalentLabels(List<Label> equivalentLabels) {
        this.equivalentLabels = equivalentLabels;
    }

    /**
     * Returns the live bounds rectangle, which setLocation and calculateBounds update in place.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public boolean contains(Point point) {
        return bounds.contains(point);
    }

    public void paint(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        definition.getLabelSkin().paint(graphics, this, glyphSet, color);
    }

    /**
     * Same skin painting as paint, but always in black instead of the label's colour.
     */
    public void print(Graphics2D graphics, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        definition.getLabelSkin().paint(graphics, this, glyphSet, Color.BLACK);
    }

    /**
     * Draws a handle at each of the four corners of the bounds.
     */
    public void paintHandles(Graphics2D g2D, float zoomFactor, Color fillColor, LanguageInfo languageInfo) {
        g2D.setColor(fillColor);
        Utility.paintHandle(g2D, bounds.x, bounds.y);
        Utility.paintHandle(g2D, bounds.x, bounds.y + bounds.height);
        Utility.paintHandle(g2D, bounds.x + bounds.width, bounds.y);
        Utility.paintHandle(g2D, bounds.x + bounds.width, bounds.y + bounds.height);
    }

    public void highlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        ((LabelDefinition) getDefinition()).getLabelSkin().highlight(graphics, this, color);
    }

    public void strongerHighlight(Graphics2D graphics, float zoomFactor, Color color, ValueSetIdentifier valueSetIdentifier) {
        ((LabelDefinition) getDefinition()).getLabelSkin().strongerHighlight(graphics, this, color);
    }

    /**
     * Sizes the box from the text: text 40x12 with receptacle size 6 gives width 40+6+8 = 54 and
     * height 12, each raised to at least 10, then re-places the box so the junction keeps its
     * former position.
     */
    private void calculateBounds() {
        Point oldAnchorPoint = new Point(junctionPoint);
        java.awt.Dimension textDimension = glyphSet.getDimension(displayName, DEFAULT_FRC);
        // Uses the height from before resizing; setLocation, called below, recomputes textYOffset
        // and textOffset from the new size.
        textYOffset = (bounds.height - textDimension.height) / 2;
        int receptacleSize = ((LabelDefinition) getDefinition()).getLabelSkin().getReceptacleSize();
        if (isInput) {
            textOffset.setLocation(receptacleSize + NIB_OFFSET, textDimension.height + textYOffset);
        } else {
            textOffset.setLocation(0, textDimension.height + textYOffset);
        }

        int height = textDimension.height;
        int width = textDimension.width + receptacleSize + NIB_OFFSET;

        if (height < MINIMUM_HEIGHT) {
            height = MINIMUM_HEIGHT;
        }
        if (width < MINIMUM_WIDTH) {
            width = MINIMUM_WIDTH;
        }

        bounds.setSize(width, height);
        calculateReceptaclePosition();

        //now we have to fix-up the location based on where they previously thought the anchor point was
        int xDifference = oldAnchorPoint.x - junctionPoint.x;
        int yDifference = oldAnchorPoint.y - junctionPoint.y;
        Point newPoint = new Point(bounds.x + xDifference, bounds.y + yDifference);
        setLocation(newPoint);
        calculateCollisionRectangle();
    }

    /**
     * Puts the junction at mid-height, one pixel inside the left edge for inputs or the right edge
     * for outputs: box (0,0,54,12) gives (1,6) for an input and (53,6) for an output.
     */
    private void calculateReceptaclePosition() {
        int startY = bounds.height / 2 + bounds.y;
        int rectX;
        if (isInput) {
            rectX = bounds.x + 1;
        } else {
            rectX = bounds.x + bounds.width - 1;
        }

        junctionOffset.setLocation(rectX - bounds.x, startY - bounds.y);
        junctionPoint.setLocation(rectX, startY);
    }

    public String toString() {
        return "Label '" + getDisplayName() + "'(" + getReferenceName() + ") " + (isInput() ? "input" : "output") + " (" + getBounds().x + ", " + getBounds().y + ") ";
    }

    public String getDebugInfo() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Bounds: (" + bounds.x + ", " + bounds.y + ", " + (bounds.x + bounds.width) + ", " + (bounds.y + bounds.height) + ") [w=" + bounds.width + ", h=" + bounds.height + "]\n");
        buffer.append("Junction Location: (" + junctionPoint.x + ", " + junctionPoint.y + ") offset (" + junctionOffset.x + "," + junctionOffset.y + ")\n");

        if (basicJunctionContainer.getJunctionAt(junctionPoint) != null) {
            buffer.append("Has Junction");
        } else {
            buffer.append("Doesn't Have Junction");
        }

        return buffer.toString();
    }

    public Point getJunctionPoint() {
        return junctionPoint;
    }

    /**
     * Emits one line of Java that re-creates this label at its junction point; selected labels get
     * the variable base "selectedLabel", others "label".
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, GeneratorInteraction interaction, LogicBlock parentLogicBlock) {
        Point point = getJunctionPoint();

        String labelVariableBaseName;
        if (interaction.isSelected(this, parentLogicBlock)) {
            labelVariableBaseName = "selectedLabel";
        } else {
            labelVariableBaseName = "label";
        }

        String[] arguments = new String[8];
        arguments[0] = labelVariableBaseName;
        arguments[1] = Integer.toString(interaction.getVariableIndex(labelVariableBaseName));
        // Incremented after reading, so the next label with the same base name gets the following
        // number.
        interaction.incrementVariableIndex(labelVariableBaseName);
        arguments[2] = testFoundationName;
        arguments[3] = isInput() ? "true" : "false";
        arguments[4] = getDisplayName();
        arguments[5] = logicBlockName;
        arguments[6] = Integer.toString(point.x);
        arguments[7] = Integer.toString(point.y);

        // Example: base "label", index 2, foundation "tf", input, name "A", block "lb", junction
        // (30,40) gives: Label label2 = tf.addLabel( true, "A", lb, controlProgram, new Point( 30,
        // 40 ), true );
        String result = MessageFormat.format(LABEL_FORMAT, (Object[]) arguments);
        interaction.addString(result);
    }

    public Definition getDefinition() {
        return definition;
    }

    public Color getColor() {
        return color;
    }

    public Point getTextOffset() {
        return textOffset;
    }

    //Captures the label's current location so it can be restored later
    public LabelToken getLabelToken() {
        return new LabelToken(this);
    }

    /**
     * Snapshot of a label's upper-left location, taken as a copy so later moves do not change it.
     */
    public class LabelToken {
        private Point originalLocation;
        private Label label;

        private LabelToken(Label label) {
            this.label = label;
            originalLocation = new Point(label.getLocation());
        }

        /**
         * Goes through setLocation, so the restored position is snapped to the grid again.
         */
        public void restore() {
            label.setLocation(originalLocation);
        }

        public Label getLabel() {
            return label;
        }

        public boolean hasChanged() {
            return !label.getLocation().equals(originalLocation);
        }
    }

    /**
     * Recomputes the single collision rectangle around the current junction point; callers run it
     * after the junction moves.
     */
    private void calculateCollisionRectangle() {
        Utility.setCollisionRectangle(junctionPoint, collisionRectangle);
    }

    public List<Rectangle> getCollisionRectangles() {
        return collisionRectangles;
    }

    public int getCollidableType() {
        return Collidable.CONNECTOR;
    }

    /**
     * Overloads rather than overrides Object.equals; direction, colour and display name are always
     * compared, location and reference name only when not ignored.
     */
    public boolean equals(Label otherLabel, boolean ignoreLocation, boolean ignoreReferenceName) {
        if (!ignoreLocation && !getLocation().equals(otherLabel.getLocation())) {
            return false;
        }

        // Calls equals on this label's reference name, so it must have been set unless
        // ignoreReferenceName is true.
        if (!ignoreReferenceName && !referenceName.equals(otherLabel.referenceName)) {
            return false;
        }

        if (isInput != otherLabel.isInput()
                || !color.equals(otherLabel.color)
                || !displayName.equals(otherLabel.displayName)) {
            return false;
        }

        return true;

    }

    /**
     * Fills the localized "Label_0_1" pattern with the display name and the localized word for
     * input or output.
     */
    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        String inputType;
        if (isInput()) {
            inputType = valueSetIdentifier.getLanguageInfo().getText("input");
        } else {
            inputType = valueSetIdentifier.getLanguageInfo().getText("output");
        }
        String pattern = valueSetIdentifier.getLanguageInfo().getText("Label_0_1");
        String[] arguments = new String[2];
        arguments[0] = displayName;
        arguments[1] = inputType;
        return MessageFormat.format(pattern, (Object[]) arguments);
    }

    /**
     * Builds a new rectangle 5 wider and 2 shorter than the bounds, e.g. (0,0,54,12) gives
     * (0,0,59,10).
     */
    public Rectangle getLogicPageBounds() {
        return new Rectangle(bounds.x, bounds.y, bounds.width + 5, bounds.height - 2);
    }
}
