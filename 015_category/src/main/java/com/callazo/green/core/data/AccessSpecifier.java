package com.callazo.green.core.data;

import com.callazo.green.core.access.AccessMethod;

/**
 * How a node's value is reached in its device (its ACCESS attribute, see
 * com.callazo.green.core.access.AccessSpecifierImpl for the form): the method ("bprop" a BACnet
 * property, "bfile" octets of a BACnet file, "sub" a part of the node above, "par" a parameter),
 * the BACnet object, and where in it the value lies.
 */
public interface AccessSpecifier {
    /** The method's name; "" when the node has no access. */
    String getMethod();

    AccessMethod getMethodAsEnum();

    /** The BACnet object ("type:instance"); null when there is none. */
    String getObject();

    /** Where the value starts: its octet offset in a file, or the property id of a property. */
    int getOffset();

    /** The value's size in octets; 0 when not given. */
    int getSize();

    /** The id ("8:instance") of the device the node's value lies in; "8:-1" when the node lies in no device. */
    String getDevice();
}
