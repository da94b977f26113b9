/*
 * An item placed on a view, with extents, an entity position, a type, names, a delete mark, a
 * movable flag and a settable location. getPageSize reports the size of the page the item sits on.
 */
package com.callazo.salamander.common.renderer;

import java.awt.Dimension;
import java.awt.Rectangle;

public interface ViewEntity {
    public Rectangle getExtents();
    public int getEntityPosition();
    public String getType();
    public String getName();
    public String getReferenceName();
    public boolean isMarkForDelete();
    public void markForDelete(boolean markForDelete);
    public void setIsMoveable(boolean isMoveable);
    public boolean isMovable();

    public void setLocation(int x, int y);

    public Dimension getPageSize();
}
