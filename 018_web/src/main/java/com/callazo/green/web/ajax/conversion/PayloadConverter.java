package com.callazo.green.web.ajax.conversion;

import com.callazo.green.web.ajax.payload.MessagePayload;

import org.dom4j.Node;

/**
 * Turns a payload into another form for its consumer (the form a message asks for names the
 * converter: form "TreeJson" is TreeJsonConverter of this package).
 */
public interface PayloadConverter {

    Node convert(MessagePayload payloadToConvert, String formKey) throws PayloadConversionException;
}
