package com.callazo.logicbuilder.foundation.interfaces;

/**
 * The kind of a logic item, known by its identity (the add wire editor's collidable has one of
 * its own).
 */
public interface ObjectType {
}
