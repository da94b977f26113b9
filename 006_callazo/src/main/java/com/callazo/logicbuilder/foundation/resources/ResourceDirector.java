package com.callazo.logicbuilder.foundation.resources;

/**
 * Gives the resources (images, texts) of a control program; each program has one.
 */
public class ResourceDirector {
}
