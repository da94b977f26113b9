package com.callazo.thirdparty.foundation.filters;

import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.VisibilityLord;

/**
 * Picks the discovered objects to show or use.
 */
public interface ObjectFilter {

    /**
     * @param object         a discovered object.
     * @param visibilityLord what the user has chosen to see.
     * @return true when the object passes the filter.
     */
    boolean matches(DiscoveredObject object, VisibilityLord visibilityLord);
}
