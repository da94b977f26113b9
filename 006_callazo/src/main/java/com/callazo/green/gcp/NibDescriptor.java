package com.callazo.green.gcp;

/**
 * Describes one nib (input or output point) of a compiled OCL program.
 */
public interface NibDescriptor
{
}
