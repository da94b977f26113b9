package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.LogicBlock;

/**
 * Edits the edit order (the order the property pages list the microblocks in) of a logic block.
 */
public class EditOrderEditor {
    private final LogicBlock logicBlock;

    EditOrderEditor(LogicBlock logicBlock) {
        this.logicBlock = logicBlock;
    }
}
