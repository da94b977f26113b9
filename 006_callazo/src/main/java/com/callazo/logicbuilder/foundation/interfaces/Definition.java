package com.callazo.logicbuilder.foundation.interfaces;

/**
 * What a kind of logic item (a microblock, a label, a figure) is made from.
 */
public interface Definition {

    /**
     * @return the name the definition is known by in libraries and files, for example "m$pid2ra".
     */
    String getDefinitionName();

    /**
     * @return the resource key of the name shown to the user.
     */
    String getDisplayNameResourceKey();

    /**
     * @return the resource key of the definition's menu and palette image.
     */
    String getMenuImageResourceKey();

    /**
     * @return the start of the reference names made for new items of this definition.
     */
    String getReferenceNamePrefix();
}
