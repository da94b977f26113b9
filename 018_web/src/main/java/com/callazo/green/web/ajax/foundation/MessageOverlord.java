/*
 * Reads one request bundle from the input stream and resolves the session's realm for the bundle's
 * realm id. It then hands each message in turn to its registrant and collects the registrants'
 * replies into a single reply bundle, which is written to the writer. The stream, writer and
 * session are fixed at construction and used by processBundle.
 */
package com.callazo.green.web.ajax.foundation;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageBundleAddEnvelopeException;
import com.callazo.green.web.ajax.MessageBundleInstantiationException;
import com.callazo.green.web.ajax.MessageRegistrantCreationException;
import com.callazo.green.web.ajax.envelope.MessageBundle;
import com.callazo.green.web.ajax.envelope.MessageEnvelope;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

/**
 * Delivers the messages of one bundle a page sent (MESSAGES realmId=... with one MESSAGE each)
 * to the registrants of the page's realm: the message type names the registrant (see
 * registrants.properties), the first element of the message's BODY is its request. The replies
 * go back in one bundle, each in an envelope that carries the request's consumer, id and form.
 */
public class MessageOverlord {
    private static final CJTrace trace = new CJTrace(MessageOverlord.class);

    private final InputStream in;
    private final Writer out;
    private final WebBrowserSession wbs;

    public MessageOverlord(InputStream in, Writer out, WebBrowserSession wbs) {
        this.in = in;
        this.out = out;
        this.wbs = wbs;
    }

    /**
     * Anything thrown while reading the bundle or looking up the realm propagates before any
     * output is written.
     */
    public void processBundle() throws MessageBundleInstantiationException, CJInvalidSessionException, IOException {
        MessageBundle request = new MessageBundle(in);
        MessageRealm realm = MessageRealm.getMessageRealm(wbs, request.getRealmId());
        MessageBundle reply = new MessageBundle();
        for (Iterator it = request.getMessageEnvelopes().iterator(); it.hasNext();) {
            MessageEnvelope envelope = (MessageEnvelope) it.next();
            String registrantId = envelope.getMessageTypeId();
            String body = envelope.getPayloadAsString();
            // A message without a body is logged and dropped: it gets no reply, and the remaining
            // messages still run.
            if (body == null) {
                trace.error("Message " + envelope.getMessageId() + " to " + registrantId + " has no body");
                continue;
            }
            MessagePayload requestPayload = new SimpleXmlStringPayload(body);
            requestPayload.setSourceEnvelope(envelope);
            try {
                Registrant registrant = realm.getRegistrant(registrantId);
                List replies = registrant.process(requestPayload);
                // A registrant may return null to send nothing back for this message.
                if (replies == null) {
                    continue;
                }
                for (Object o : replies) {
                    MessagePayload replyPayload = (MessagePayload) o;
                    // A reply that already names its own envelope keeps it; otherwise it is tied
                    // to the request envelope it answers.
                    if (replyPayload.getSourceEnvelope() == null) {
                        replyPayload.setSourceEnvelope(envelope);
                    }
                    reply.addEnvelope(replyPayload);
                }
            } catch (MessageRegistrantCreationException | MessageBundleAddEnvelopeException | RuntimeException e) {
                trace.error("Message " + envelope.getMessageId() + " to " + registrantId + " failed", e);
            }
        }
        // The reply bundle is written even when it is empty. The writer is flushed but not closed,
        // which leaves closing it to the caller.
        out.write(reply.toString());
        out.flush();
    }
}
