package com.callazo.green.web.jsp.wap;

import java.util.Hashtable;

/**
 * A primitive named in a microblock's text: its name and the parameters of its control (the
 * "control" parameter names the kind of control).
 */
public class PrimitiveInfo {

    public String primitiveName;
    public Hashtable parameterList = new Hashtable();

    public PrimitiveInfo(String primitiveName) {
        this.primitiveName = primitiveName;
    }
}
