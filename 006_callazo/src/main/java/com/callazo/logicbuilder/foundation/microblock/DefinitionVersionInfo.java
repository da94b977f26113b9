package com.callazo.logicbuilder.foundation.microblock;

/**
 * The versions of the builder a definition was made with and needs. The library format of this build gives definitions none, so it carries nothing yet.
 */
public class DefinitionVersionInfo {
}
