package com.callazo.thirdparty.foundation;

/**
 * What the generator is to make of a discovered object that belongs to a group.
 */
public interface GeneratorObjectInfo {
}
