package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a microblock definition keeps its well-known properties (display name, description,
 * alarm texts, ...): each by the name of the well-known property.
 */
public class WellKnownProperties {
    private final Map<String, Path> paths;

    /** @param paths the path of each well-known property the definition has, by its name */
    public WellKnownProperties(Map<String, Path> paths) {
        this.paths = new LinkedHashMap<String, Path>(paths);
    }

    /**
     * @return the paths of the well-known property, each with the property's name as the name
     *         the user sees; empty when the definition has none
     */
    public List<PathWithDisplayName> getAsList(WellKnownProperty wellKnownProperty) {
        Path path = paths.get(wellKnownProperty.getName());
        if (path == null)
            return Collections.emptyList();
        List<PathWithDisplayName> list = new ArrayList<PathWithDisplayName>();
        list.add(new PathWithDisplayName(path.getPath(), path.getAttribute(), wellKnownProperty.getName()));
        return list;
    }
}
