package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-time login tokens of the hierarchical server: a peer server that verified an operator gets a
 * token, and the operator's browser then logs in here with it. A token is good for one login,
 * within two minutes.
 */
public class ServerTokenManager {
    static final long LIFETIME_MILLIS = 2 * 60 * 1000;
    private static final ServerTokenManager instance = new ServerTokenManager();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Entry> tokens = new ConcurrentHashMap<String, Entry>();

    private static final class Entry {
        final Operator operator;
        final long expires;

        Entry(Operator operator, long expires) {
            this.operator = operator;
            this.expires = expires;
        }
    }

    private ServerTokenManager() {
    }

    public static ServerTokenManager getInstance() {
        return instance;
    }

    /** A new token for the operator. */
    public String getToken(Operator operator) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long now = System.currentTimeMillis();
        for (Iterator<Entry> it = tokens.values().iterator(); it.hasNext(); ) {
            if (it.next().expires < now)
                it.remove();
        }
        tokens.put(token, new Entry(operator, now + LIFETIME_MILLIS));
        return token;
    }

    /**
     * The operator the token was made for; the token is then used up.
     * @throws CJException 1017 when the token is unknown, used or expired
     */
    public Operator getOperator(String token) throws CJException {
        Entry entry = token == null ? null : tokens.remove(token);
        if (entry == null || entry.expires < System.currentTimeMillis())
            throw new CJException(1017, "Invalid or expired login token");
        return entry.operator;
    }
}
