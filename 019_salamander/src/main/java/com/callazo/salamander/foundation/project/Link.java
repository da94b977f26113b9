package com.callazo.salamander.foundation.project;

/**
 * A link from one ICE to another of the same equipment: "include" (selecting the source includes
 * the target) or "exclude".
 */
public class Link {
    private final String type;
    private final String sourceReferenceName;
    private final String targetReferenceName;

    public Link(String type, String sourceReferenceName, String targetReferenceName) {
        this.type = type;
        this.sourceReferenceName = sourceReferenceName;
        this.targetReferenceName = targetReferenceName;
    }

    public String getType() {
        return type;
    }

    public String getSourceReferenceName() {
        return sourceReferenceName;
    }

    public String getTargetReferenceName() {
        return targetReferenceName;
    }
}
