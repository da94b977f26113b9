/*
 * Resource categories passed to addResource and getResources on a control program.
 */
package com.callazo.salamander.common.renderer;

public enum LogicResourceType {
    SequenceOfOperations,
    EquipmentBuilderInternal;
}
