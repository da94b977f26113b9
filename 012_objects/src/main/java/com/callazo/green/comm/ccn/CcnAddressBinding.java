package com.callazo.green.comm.ccn;

import java.util.Date;

/**
 * Where a CCN device was reached: its CCN address, the gateway that carried its last answer and
 * when that was.
 */
public class CcnAddressBinding {
    private final CcnAddress address;
    private final String gateway;
    private final Date lastAnswer;

    public CcnAddressBinding(CcnAddress address, String gateway, Date lastAnswer) {
        this.address = address;
        this.gateway = gateway;
        this.lastAnswer = lastAnswer;
    }

    public CcnAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address.getUIString() + " via gateway " + gateway + ", last answer " + lastAnswer;
    }
}
