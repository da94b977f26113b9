/*
 * Holds one property of a microblock chosen for graphics: the microblock, the multiblocks around
 * it, the path or view builder control it is found by, its type and its comment. It never
 * overrides the GQL expression, so isEquivalent compares such properties on the other fields.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.util.ArrayList;
import java.util.List;

/**
 * One property of a microblock chosen for use in graphics, with the microblock's own GQL
 * expression.
 */
public class GraphicPropertyInstance implements GraphicPropertyService.GraphicProperty {
    private final Microblock microblock;
    private final List<Multiblock> multiblockHeritage;
    private final Path path;
    private final String type;
    private final String viewBuilderControl;
    private final String comment;

    public GraphicPropertyInstance(Microblock microblock, List<Multiblock> multiblockHeritage, Path path, String type, String viewBuilderControl,
                                   String comment) {
        this.microblock = microblock;
        // Copies the heritage so that later changes to the caller's list leave this property
        // unchanged; a null list throws here.
        this.multiblockHeritage = new ArrayList<Multiblock>(multiblockHeritage);
        this.path = path;
        this.type = type;
        this.viewBuilderControl = viewBuilderControl;
        this.comment = comment;
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public List<Multiblock> getMultiblockHeritage() {
        return multiblockHeritage;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Always null, so the microblock's own GQL expression is used.
     */
    public String getOverridenGqlExpression() {
        return null;
    }

    public String getType() {
        return type;
    }

    public String getViewBuilderControl() {
        return viewBuilderControl;
    }

    public String getComment() {
        return comment;
    }
}
