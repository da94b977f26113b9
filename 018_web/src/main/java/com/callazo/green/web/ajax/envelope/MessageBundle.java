/*
 * Holds a dom4j document with a MESSAGES root, plus MessageEnvelope wrappers for the MESSAGE
 * elements found when that document is parsed. The stream constructor parses with external
 * entities turned off. If the input cannot be read, it logs the error and falls back to an empty
 * MESSAGES root with realmId "unknown" instead of failing. The no-argument constructor starts with
 * a bare MESSAGES root. Both addEnvelope methods append MESSAGE elements to the document only. One
 * builds the element from a payload and its filtered content, and the other attaches an existing
 * envelope's element.
 */
package com.callazo.green.web.ajax.envelope;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageBundleAddEnvelopeException;
import com.callazo.green.web.ajax.MessageBundleInstantiationException;
import com.callazo.green.web.ajax.conversion.PayloadConversionException;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.DomHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.util.UserDataElement;

public class MessageBundle
{
    private static final CJTrace trace = new CJTrace(MessageBundle.class);

    /**
     * The live document; envelopes and the add methods change it in place, and toString serializes
     * it.
     */
    private Document messageBundleDoc;
    /**
     * Filled only from the parsed input; envelopes added later are not put in this list.
     */
    private List messageEnvelopes = new ArrayList();

    public MessageBundle(InputStream sourceOfDefiningXml)
        throws MessageBundleInstantiationException
    {
        try
        {
            try
            {
                SAXReader reader = new SAXReader();
                // Do not resolve external entities from request content
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // When reading fails, this document stays null and the inner catch logs the error,
                // so the bundle is empty instead of the constructor throwing.
                messageBundleDoc = reader.read(sourceOfDefiningXml);
                // content() also returns text and comment nodes, which is why only Element
                // children are wrapped.
                List messages = messageBundleDoc.getRootElement().content();
                Iterator iterator = messages.iterator();
                while (iterator.hasNext())
                {
                    Node nextChild = (Node) iterator.next();
                    if (nextChild instanceof Element)
                    {
                        messageEnvelopes.add(new MessageEnvelope(this, (Element) nextChild));
                    }
                }
            }
            catch (DocumentException e)
            {
                if (trace.general)
                    trace.error("Error reading query input stream - creating an empty bundle:", e);
            }

            // This is null only after a failed read, and it is replaced by a fallback root whose
            // realmId is "unknown".
            if (messageBundleDoc == null)
                messageBundleDoc = DocumentHelper.parseText("<MESSAGES realmId=\"unknown\"/>");

        }
        catch (DocumentException e)
        {
            // Reached only when parsing the built-in fallback text fails.
            if (trace.general)
                 trace.error("Error reading message bundle input stream:", e);
            throw new MessageBundleInstantiationException("Error reading query input stream:", e);
        }
        catch (Throwable th)
        {
            // Any other failure, such as a SAXException from setFeature or an exception from
            // MessageEnvelope, is wrapped with its cause.
            if (trace.general)
                 trace.error("Unexpected exception:", th);
            throw new MessageBundleInstantiationException("Unexpected exception:",th);
        }
    }
// Create from scratch
    public MessageBundle()
    {
        // This root has no realmId or channelId attribute.
        Element rootElement = new UserDataElement("MESSAGES");
        messageBundleDoc = DocumentHelper.createDocument(rootElement);
    }

// A public method to allow adding for a pay load
    public void addEnvelope(MessagePayload payload)
        throws MessageBundleAddEnvelopeException
    {
        Element messageElement = new UserDataElement(MessageEnvelope.MESSAGE_TAG.toString());
        // The element is attached before filtering. If runFilter throws, it is removed from the
        // document again.
        messageBundleDoc.getRootElement().add(messageElement);

        // The attributes are copied from the payload's source envelope, and priority is not among
        // them; the nav flag is written by name and falls back to "unKnown" when the source
        // attribute is missing or unmatched.
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.MESSAGE_TYPE_ATTR.toString(), payload.getMessageTypeId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.CONSUMER_ID_ATTR.toString(), payload.getSourceEnvelope().getConsumerId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.MESSAGE_ID_ATTR.toString(), payload.getSourceEnvelope().getMessageId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.FORM_ATTR.toString(), payload.getSourceEnvelope().getMessageForm());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.SEQNUM_ATTR.toString(), payload.getSourceEnvelope().getMessageSeqNum());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.REALMCOUNT_ATTR.toString(), payload.getSourceEnvelope().getMessageRealmCount());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.NAVFLAGTYPE_ATTR.toString(), payload.getSourceEnvelope().getFlagNavigationOnResponse().eval());

        try
        {
            // The payload is filtered using its source envelope's form, and the resulting node
            // becomes the MESSAGE element's content.
            Node convertedPayloadNode = payload.runFilter(payload.getSourceEnvelope().getMessageForm());
            messageElement.add(convertedPayloadNode);
        }
        catch (PayloadConversionException e)
        {
            messageBundleDoc.getRootElement().remove(messageElement);
            // Keeps the conversion message and the original exception as the cause.
            throw new MessageBundleAddEnvelopeException(e.getMessage(),e);
        }
    }

//  similar to the DOM4J add method called in MessageEnvelope
    public void addEnvelope(MessageEnvelope envelope)
    {
        // dom4j rejects adding an element that already has a parent, so the envelope's element
        // must be detached.
        messageBundleDoc.getRootElement().add(envelope.getMessageEnvelopeElement());
    }

    /**
     * MessageEnvelope's payload constructor uses this to attach its new element to the root.
     */
    protected Document getMessageBundleDoc()
    {
        return messageBundleDoc;
    }

    public String toString()
    {
        return messageBundleDoc.asXML();
    }

    public String asPrettyXml()
    {
        return DomHelper.asPrettyXml(messageBundleDoc);
    }

    public String getRealmId()
    {
        // attribute() returns null when realmId is absent, as on a bundle made by the no-argument
        // constructor, so this call throws NullPointerException in that case.
        return messageBundleDoc.getRootElement().attribute("realmId").getValue();
    }

    public String getChannelId()
    {
        // Null when the root has no channelId, as a bundle made here or the fallback bundle.
        return messageBundleDoc.getRootElement().attributeValue("channelId");
    }

    public java.util.List getMessageEnvelopes()
    {
        // Returns the internal list itself, not a copy.
        return messageEnvelopes;
    }
}
