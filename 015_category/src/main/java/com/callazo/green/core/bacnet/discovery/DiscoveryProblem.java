package com.callazo.green.core.bacnet.discovery;

/**
 * A problem a discovery met on one of the server's networks: its type (the key of its text in the
 * network-messages bundle) and the details the text is filled in with.
 */
public class DiscoveryProblem {
    private final String problemType;
    private final Object[] specifics;
    private final int serverNetwork;

    public DiscoveryProblem(String problemType, int serverNetwork, Object... specifics) {
        this.problemType = problemType;
        this.serverNetwork = serverNetwork;
        this.specifics = specifics.clone();
    }

    public String getProblemType() {
        return problemType;
    }

    public Object[] getSpecifics() {
        return specifics.clone();
    }

    /** The number of the server's network the problem was met on. */
    public int getServerNetwork() {
        return serverNetwork;
    }
}
