package com.callazo.green.common.salamander.equipmentbuilder;

/**
 * Constants shared by the equipment-builder tools. The pic-def writer takes it on; it has no
 * members.
 */
public interface EBConstants {
}
