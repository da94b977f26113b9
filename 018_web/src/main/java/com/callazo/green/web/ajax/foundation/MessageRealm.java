package com.callazo.green.web.ajax.foundation;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageRegistrantCreationException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The registrants that answer the messages of one page (a realm, by id) of a browser session,
 * made on first use from the registrant map (registrants.properties beside this class: registrant
 * id = class, a Registrant made with the browser session). A strong realm outlives the page that
 * made it; the count tells the pages of a realm apart (each page gets the next one).
 */
public class MessageRealm {
    private static final CJTrace trace = new CJTrace(MessageRealm.class);

    static final String REGISTRANT_MAP = "registrants.properties";

    private static Properties classMapping;

    private final WebBrowserSession wbs;
    private final String realmId;
    private final Map<String, Registrant> registrants = new HashMap<String, Registrant>();
    private boolean strong = false;
    private int count = 0;

    private MessageRealm(WebBrowserSession wbs, String realmId) {
        this.wbs = wbs;
        this.realmId = realmId;
    }

    public static synchronized void loadRegistrantProperties() throws MessageRegistrantCreationException {
        Properties mapping = new Properties();
        try (InputStream in = MessageRealm.class.getResourceAsStream(REGISTRANT_MAP)) {
            if (in == null) {
                throw new MessageRegistrantCreationException("The registrant map " + REGISTRANT_MAP + " is missing");
            }
            mapping.load(in);
        } catch (IOException e) {
            throw new MessageRegistrantCreationException("The registrant map could not be read", e);
        }
        classMapping = mapping;
    }

    /**
     * @return the registrant map as last read (empty before loadRegistrantProperties)
     */
    public static synchronized Properties getClassMapping() {
        return classMapping == null ? new Properties() : classMapping;
    }

    /**
     * @return the session's realm of that id, made if it has none; its count goes up by one
     */
    public static MessageRealm getMessageRealm(WebBrowserSession wbs, String realmId) throws CJInvalidSessionException {
        synchronized (wbs) {
            MessageRealm realm = wbs.getMessageRealm(realmId);
            if (realm == null) {
                realm = new MessageRealm(wbs, realmId);
                wbs.addMessageRealm(realmId, realm);
            }
            realm.count++;
            return realm;
        }
    }

    public String getRealmId() {
        return realmId;
    }

    public int getCount() {
        return count;
    }

    public boolean isStrong() {
        return strong;
    }

    public void setStrong(boolean strong) {
        this.strong = strong;
    }

    /**
     * @return the realm's registrant of that id, made (from the registrant map) if it has none
     */
    public synchronized Registrant getRegistrant(String registrantId) throws MessageRegistrantCreationException {
        Registrant registrant = registrants.get(registrantId);
        if (registrant == null) {
            synchronized (MessageRealm.class) {
                if (classMapping == null) {
                    loadRegistrantProperties();
                }
            }
            String className = getClassMapping().getProperty(registrantId);
            if (className == null) {
                throw new MessageRegistrantCreationException("No registrant is named " + registrantId);
            }
            try {
                registrant = (Registrant) Class.forName(className.trim())
                        .getConstructor(WebBrowserSession.class).newInstance(wbs);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new MessageRegistrantCreationException("The registrant " + registrantId + " could not be made", e);
            }
            registrants.put(registrantId, registrant);
        }
        return registrant;
    }

    /**
     * Closes the realm's registrants.
     */
    public synchronized void close() {
        for (Iterator<Registrant> it = registrants.values().iterator(); it.hasNext();) {
            Registrant registrant = it.next();
            try {
                registrant.close();
            } catch (RuntimeException e) {
                if (trace.general) trace.error("Failed to close a registrant of realm " + realmId, e);
            }
        }
        registrants.clear();
    }
}
