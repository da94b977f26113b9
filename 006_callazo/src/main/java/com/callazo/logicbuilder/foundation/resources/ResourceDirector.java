package com.callazo.logicbuilder.foundation.resources;

/**
 * Gives the resources (images, texts) of a control program.
 */
public interface ResourceDirector {
}
