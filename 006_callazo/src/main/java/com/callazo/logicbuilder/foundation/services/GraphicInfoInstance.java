package com.callazo.logicbuilder.foundation.services;

import java.util.ArrayList;
import java.util.List;

/**
 * The graphic properties of one control program and the comment on them.
 */
public class GraphicInfoInstance implements GraphicPropertyService.GraphicInfo {

    private final List<GraphicPropertyService.GraphicProperty> graphicProperties = new ArrayList<GraphicPropertyService.GraphicProperty>();
    private String comments;

    public List<GraphicPropertyService.GraphicProperty> getGraphicProperties() {
        return graphicProperties;
    }

    public void addAll(List<GraphicPropertyService.GraphicProperty> properties) {
        graphicProperties.addAll(properties);
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
