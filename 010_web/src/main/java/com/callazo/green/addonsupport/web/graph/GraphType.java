package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.URLBase;

/**
 * A kind of graph an add-on can make at a location.
 */
public interface GraphType {
    String getName();

    String getDisplayName();

    /** The page that makes a new graph of this type; null when the type cannot be made there. */
    URLBase getNewGraphURL();
}
