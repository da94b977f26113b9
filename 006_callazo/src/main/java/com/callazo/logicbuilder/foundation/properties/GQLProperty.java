package com.callazo.logicbuilder.foundation.properties;

import com.callazo.logicbuilder.foundation.interfaces.Path;

/**
 * A microblock property as the controller sees it: its GQL expression (the name used in compiled
 * output) and the path and attribute that hold its value.
 */
public class GQLProperty {

    private final String gqlExpression;
    private final Path path;

    public GQLProperty(String gqlExpression, String path, String attribute) {
        this.gqlExpression = gqlExpression;
        this.path = new PathInstance(path, attribute);
    }

    public String getGqlExpression() {
        return gqlExpression;
    }

    public Path getPath() {
        return path;
    }
}
