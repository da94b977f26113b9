package com.callazo.green.core.download.api;

import java.util.ArrayList;
import java.util.List;

/**
 * What the steps of a network task gave, one line per step done.
 */
public class NetworkResults {
    private final List<String> results = new ArrayList<String>();

    public synchronized void add(String result) {
        results.add(result);
    }

    /** The steps' results, one per line. */
    public synchronized String displayDetailResults() {
        StringBuilder text = new StringBuilder();
        for (String result : results)
            text.append(text.length() == 0 ? "" : "\r\n").append("  ").append(result);
        return text.toString();
    }
}
