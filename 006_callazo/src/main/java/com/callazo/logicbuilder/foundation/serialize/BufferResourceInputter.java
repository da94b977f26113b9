package com.callazo.logicbuilder.foundation.serialize;

/**
 * Resources of a program read from a buffer: all of them are inside it, none beside it.
 */
public class BufferResourceInputter implements ResourceInputter {
}
