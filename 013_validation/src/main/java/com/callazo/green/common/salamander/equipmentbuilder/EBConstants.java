package com.callazo.green.common.salamander.equipmentbuilder;

/**
 * Constants shared by the equipment-builder tools. The pic-def writer takes it on; none of its
 * callers reads a member yet.
 */
public interface EBConstants {
}
