package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Equipment does not fit its definition.
 */
public class EquipmentValidationException extends CJException {
    public EquipmentValidationException(String message) {
        super(message);
    }
}
