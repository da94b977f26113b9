/*
 * Wraps a single MESSAGE element and reads its attributes, returning null or an empty-string
 * fallback depending on the attribute. The Constant fields name the tags and attributes that
 * MessageBundle writes when it builds a message. One constructor creates a fresh MESSAGE element
 * and attaches it to the parent bundle's root at once; the other wraps an existing element in
 * place. The navigation flag getter maps a missing or unrecognized value to unKnown instead of
 * throwing.
 */
package com.callazo.green.web.ajax.envelope;

import com.callazo.green.common.Constant;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.DomHelper;

import org.dom4j.Element;
import org.dom4j.util.UserDataElement;

public class MessageEnvelope
{
    public static Constant MESSAGE_TAG = new Constant("MESSAGE");
    public static Constant BODY_TAG = new Constant("BODY");

    public static Constant MESSAGE_TYPE_ATTR = new Constant("messageTypeId");
    public static Constant CONSUMER_ID_ATTR = new Constant("consumerId");
    public static Constant MESSAGE_ID_ATTR = new Constant("messageId");
    public static Constant FORM_ATTR = new Constant("form");
    public static Constant PRIORITY_ATTR = new Constant("priority");

    public static Constant SEQNUM_ATTR = new Constant("seqnum");
    public static Constant REALMCOUNT_ATTR = new Constant("realmCount");

    public static Constant NAVFLAGTYPE_ATTR = new Constant("navigationFlagType");
    
// Attribute names of the MESSAGE element.

	enum EnvelopeAttrs
	{
    	messageTypeId,
    	consumerId,
    	messageId,
    	form,
    	priority,
    	seqnum,
    	pageCount,
    	navigationFlagType;
    	
    	/**
    	 * Returns the constant's name, so EnvelopeAttrs.messageTypeId.eval() yields
    	 * "messageTypeId", the same text as MESSAGE_TYPE_ATTR.
    	 */
    	public String eval()
        {
            return toString();
        }

	};
	

    public static Constant LOW_PRIORITY = new Constant("3");
    public static Constant HIGH_PRIORITY = new Constant("2");
    public static Constant REALTIME_PRIORITY = new Constant("1");

    /**
     * The constant names are the exact attribute values that getFlagNavigationOnResponse matches,
     * and matching is case-sensitive.
     */
    public enum NavFlag
    {
       unKnown,
       none,
       navOnReq,
       navOnResp,
       navOnReqResp;

       public String eval()
        {
            return toString();
        }
    }

    private MessageBundle parentBundle = null;
    private Element messageEnvelopeElement = null;

    /**
     * The element is added to the bundle document straight away, but this envelope is not added to
     * the bundle's envelope list.
     */
    public MessageEnvelope(MessageBundle parentBundle, MessagePayload thisPayload)
    {
        this.parentBundle = parentBundle;

        messageEnvelopeElement = new UserDataElement(MESSAGE_TAG.toString());
        parentBundle.getMessageBundleDoc().getRootElement().add(messageEnvelopeElement);

    }

    /**
     * Reads go straight to the given element, so they reflect whatever document owns it.
     */
    public MessageEnvelope(MessageBundle parentBundle, Element messageEnvelopeElement)
    {
        this.messageEnvelopeElement = messageEnvelopeElement;
    }

    public String getMessageTypeId()
    {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, EnvelopeAttrs.messageTypeId.eval());
    }

    public String getConsumerId()
    {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, CONSUMER_ID_ATTR.toString());
    }

    public String getMessageId()
    {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, MESSAGE_ID_ATTR.toString());
    }

    public String getMessageForm()
    {
        return DomHelper.getAttributeValueNull(messageEnvelopeElement, FORM_ATTR.toString());
    }

    public String getMessagePriority()
    {
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, PRIORITY_ATTR.toString());
    }

    public String getMessageSeqNum()
    {
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, SEQNUM_ATTR.toString());
    }

    public String getMessageRealmCount()
    {
        return DomHelper.getAttributeValueEmptyString(messageEnvelopeElement, REALMCOUNT_ATTR.toString());
    }

    public NavFlag getFlagNavigationOnResponse()
    {
    	NavFlag retVal;
    	String navFlagStr = DomHelper.getAttributeValueNull(messageEnvelopeElement, NAVFLAGTYPE_ATTR.toString());
    	try
		{
    	   // Enum.valueOf throws NullPointerException for a missing attribute and
    	   // IllegalArgumentException for an unmatched name; for example, "navOnResp" gives
    	   // navOnResp, while "navonresp" or no attribute gives unKnown.
    	   retVal = NavFlag.valueOf(navFlagStr);
		}
        catch (IllegalArgumentException e)
        {
        	retVal = NavFlag.unKnown;
        }
        catch (NullPointerException e)
        {
        	retVal = NavFlag.unKnown;
        }

		return retVal;
    }
    
    /**
     * Returns the XML of the first element inside BODY, so <BODY><TREE/></BODY> gives "<TREE/>";
     * it returns null when there is no BODY element or BODY has no child elements.
     */
    public String getPayloadAsString()
    {
        String payloadString = null;
        if (messageEnvelopeElement != null)
        {
            Element bodyElement = messageEnvelopeElement.element(BODY_TAG.toString());
            if (bodyElement != null && !bodyElement.elements().isEmpty())
            {
                payloadString = ((Element) bodyElement.elements().get(0)).asXML();
            }
            return payloadString;
        }
        return null;

    }

    public Element getMessageEnvelopeElement()
    {
        // Returns the live element, so changes made through it alter the bundle document.
        return messageEnvelopeElement;
    }

}
