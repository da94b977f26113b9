package com.callazo.logicbuilder.foundation.services;

/**
 * The service that keeps the graphic properties (colors, fonts) of logic items.
 */
public interface GraphicPropertyService {

    /**
     * The graphic properties new items are made with.
     */
    interface GraphicInfo {
    }
}
