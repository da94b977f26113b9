package com.callazo.green.gcp;

/**
 * Describes one property of a compiled OCL program.
 */
public interface PropertyDescriptor
{
}
