/*
 * Maps each view type constant to the reference name it is written as, so toString and getViewType
 * convert between the two in both directions.
 */
package com.callazo.salamander.common.renderer;

/**
 * The valid Salamander view types.
 */
public enum ViewType
{
    bacview1 ("bacview1"),
    bacview2 ("bacview2"),
    graphic ("graphic"),
    equipmentTouch ("equipmentTouch"),
    expressArea ("expressArea");

    private String referenceName;

    ViewType(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public String toString()
    {
        return referenceName;
    }

    /**
     * Matches the name exactly and case-sensitively, so "Graphic" or null falls through every test
     * and yields null rather than an exception.
     */
    public static ViewType getViewType(String referenceName)
    {
        if ("bacview1".equals(referenceName))
        {
            return bacview1;
        }
        if ("bacview2".equals(referenceName))
        {
            return bacview2;
        }
        if ("graphic".equals(referenceName))
        {
            return graphic;
        }
        if ("equipmentTouch".equals(referenceName))
        {
            return equipmentTouch;
        }
        if ("expressArea".equals(referenceName))
        {
            return expressArea;
        }
        return null;
    }
}
