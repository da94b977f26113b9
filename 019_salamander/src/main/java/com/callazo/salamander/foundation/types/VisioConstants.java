package com.callazo.salamander.foundation.types;

/**
 * Constants of Visio schematics. The Visio schematic writer takes it on; none of its callers
 * reads a member yet.
 */
public interface VisioConstants {
}
