package com.callazo.logicbuilder.foundation.serialize;

/**
 * Where the resources a program's figures name are read from while the program is read: the
 * folder of its file, its buffer, or the program's own resources.
 */
public interface ResourceInputter {
}
