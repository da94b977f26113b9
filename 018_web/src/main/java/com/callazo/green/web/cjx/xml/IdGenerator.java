package com.callazo.green.web.cjx.xml;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives the ids of generated page elements: the prefix and a number that grows with each id
 * ("AOI1", "AOI2", ...), unique for the server's run.
 */
public class IdGenerator {

    private final String prefix;
    private final AtomicLong next = new AtomicLong();

    public IdGenerator(String prefix) {
        this.prefix = prefix;
    }

    public String generateId() {
        return prefix + next.incrementAndGet();
    }
}
