package com.callazo.salamander.renderer.services.view.compactor;

import com.callazo.salamander.common.renderer.ViewEntity;
import com.callazo.salamander.foundation.connection.SalConnection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Closes the gaps a view's symbols leave when some are marked for deletion: every movable symbol
 * that stays moves straight up until it sits SPACING below the symbols above it that share some of
 * its width (or at the top of the page). Symbols move only up, in top-to-bottom order; fixed
 * symbols stay where they are. Each move is reported to the step interaction.
 */
public class ViewSymbolCompactor {

    public static final int SPACING = 4;

    /**
     * Told of each step of the compaction, for example to show it.
     */
    public interface StepInteraction {
        public void symbolMoved(ViewEntity entity, Rectangle from, Rectangle to);
    }

    /**
     * Takes no notice of the steps.
     */
    public static class DummyStepInteraction implements StepInteraction {
        @Override
        public void symbolMoved(ViewEntity entity, Rectangle from, Rectangle to) {
        }
    }

    private final SalConnection connection;
    private final StepInteraction stepInteraction;

    public ViewSymbolCompactor(SalConnection connection, StepInteraction stepInteraction) {
        this.connection = connection;
        this.stepInteraction = stepInteraction;
    }

    public SalConnection getConnection() {
        return connection;
    }

    public void execute(List<ViewEntity> viewEntities) {
        List<Rectangle> placed = new ArrayList<Rectangle>();
        List<ViewEntity> movable = new ArrayList<ViewEntity>();
        for (ViewEntity entity : viewEntities) {
            if (entity.isMarkForDelete()) {
                continue;
            }
            if (entity.isMovable()) {
                movable.add(entity);
            } else {
                placed.add(new Rectangle(entity.getExtents()));
            }
        }
        movable.sort(Comparator.comparingInt((ViewEntity e) -> e.getExtents().y).thenComparingInt(e -> e.getExtents().x));
        for (ViewEntity entity : movable) {
            Rectangle from = new Rectangle(entity.getExtents());
            int top = 0;
            for (Rectangle other : placed) {
                boolean sharesWidth = other.x < from.x + from.width && from.x < other.x + other.width;
                int bottom = other.y + other.height;
                if (sharesWidth && other.y <= from.y) {
                    top = Math.max(top, bottom + SPACING);
                }
            }
            Rectangle to = new Rectangle(from.x, Math.min(from.y, top), from.width, from.height);
            if (to.y != from.y) {
                entity.setLocation(to.x, to.y);
                stepInteraction.symbolMoved(entity, from, to);
            }
            placed.add(to);
        }
    }
}
