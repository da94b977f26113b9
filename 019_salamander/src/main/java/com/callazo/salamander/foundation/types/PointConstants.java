package com.callazo.salamander.foundation.types;

/**
 * Constants of point lists. The point summary writers take it on; none of its callers reads a
 * member yet.
 */
public interface PointConstants {
}
