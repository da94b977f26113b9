package com.callazo.green.web.ajax.payload;

import com.callazo.green.web.ajax.conversion.PayloadConversionException;
import com.callazo.green.web.ajax.conversion.PayloadConverter;
import com.callazo.green.web.ajax.envelope.MessageEnvelope;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The content of a message between a page and a registrant: an XML element. A reply carries the
 * envelope of the request it answers, which says who consumes it and in what form.
 */
public abstract class MessagePayload {

    private MessageEnvelope sourceEnvelope;

    /**
     * @return the root element of the content
     */
    public abstract Element getContentRoot();

    /**
     * @return the content as sent, before any conversion
     */
    public Node getCanonicalPayload() {
        return getContentRoot();
    }

    /**
     * @return the content root (the body of the message)
     */
    public Element getBody() {
        return getContentRoot();
    }

    public MessageEnvelope getSourceEnvelope() {
        return sourceEnvelope;
    }

    public void setSourceEnvelope(MessageEnvelope sourceEnvelope) {
        this.sourceEnvelope = sourceEnvelope;
    }

    /**
     * @return the type of the message, as its envelope gives it (null without one)
     */
    public String getMessageTypeId() {
        return sourceEnvelope == null ? null : sourceEnvelope.getMessageTypeId();
    }

    /**
     * @param form the form the consumer asked for: none for the XML as it is, else the name of a
     *             converter of the conversion package ("TreeJson" for TreeJsonConverter)
     * @return the content in that form, detached from this payload
     */
    public Node runFilter(String form) throws PayloadConversionException {
        if (form == null || form.length() == 0) {
            return (Node) getCanonicalPayload().clone();
        }
        String className = PayloadConverter.class.getPackage().getName() + "." + form + "Converter";
        PayloadConverter converter;
        try {
            converter = (PayloadConverter) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new PayloadConversionException("No converter for the form " + form, e);
        }
        return converter.convert(this, form);
    }
}
