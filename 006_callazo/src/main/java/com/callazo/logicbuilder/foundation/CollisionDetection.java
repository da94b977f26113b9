package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Collidable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether items may be dropped where they are: two collidables of one type (two
 * microblocks, two connectors) collide when any of their collision rectangles overlap.
 */
public class CollisionDetection {

    /**
     * The first pair that collides: a collidable that is dropped and one it lands on.
     */
    public static class CollisionResults {
        public final Collidable sourceCollidable;
        public final Collidable destinationCollidable;

        public CollisionResults(Collidable sourceCollidable, Collidable destinationCollidable) {
            this.sourceCollidable = sourceCollidable;
            this.destinationCollidable = destinationCollidable;
        }
    }

    private CollisionDetection() {
    }

    /**
     * @return the first collision of an item of the dropped list with an item of the destination
     *         that is not itself dropped, or null when there is none
     */
    public static CollisionResults isColliding(LogicList dropped, LogicList destination) {
        List<Collidable> droppedCollidables = getCollidables(dropped);
        for (Collidable source : droppedCollidables) {
            CollisionResults results = isColliding(source, destination, droppedCollidables);
            if (results != null)
                return results;
        }
        return null;
    }

    /**
     * @return the collision of the collidable with an item of the destination other than itself,
     *         or null when there is none
     */
    public static CollisionResults isColliding(Collidable collidable, LogicList destination) {
        List<Collidable> itself = new ArrayList<Collidable>();
        itself.add(collidable);
        return isColliding(collidable, destination, itself);
    }

    private static CollisionResults isColliding(Collidable source, LogicList destination, List<Collidable> ignored) {
        for (Collidable target : getCollidables(destination)) {
            if (ignored.contains(target) || target.getCollidableType() != source.getCollidableType())
                continue;
            for (Rectangle sourceRectangle : source.getCollisionRectangles()) {
                for (Rectangle targetRectangle : target.getCollisionRectangles()) {
                    if (sourceRectangle.intersects(targetRectangle))
                        return new CollisionResults(source, target);
                }
            }
        }
        return null;
    }

    private static List<Collidable> getCollidables(LogicList logicList) {
        List<Collidable> collidables = new ArrayList<Collidable>();
        collidables.addAll(logicList.getMicroblocks());
        collidables.addAll(logicList.getLabels());
        for (Object wire : logicList.getWires()) {
            if (wire instanceof Collidable)
                collidables.add((Collidable) wire);
        }
        for (Object figure : logicList.getFigures()) {
            if (figure instanceof Collidable)
                collidables.add((Collidable) figure);
        }
        return collidables;
    }
}
