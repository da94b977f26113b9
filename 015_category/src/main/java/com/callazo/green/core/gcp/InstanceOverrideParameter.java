package com.callazo.green.core.gcp;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a device that its driver's definition points at by key: each child of the
 * definition's "driver_info/instance_overrides" has a KEY (the parameter's key) and an EXPRESSION
 * (the node of the setting, from the device). Parameters of one purpose form a group ("DST": the
 * daylight saving dates and offsets).
 */
public enum InstanceOverrideParameter {
    DS_START_TIME("DST"), DS_OFFSET("DST"), UTC_OFFSET("DST"), USESDAYLIGHTSAVINGS("DST"),
    DS_START_DATE_0("DST"), DS_END_DATE_0("DST"), DS_START_DATE_1("DST"), DS_END_DATE_1("DST"),
    DS_START_DATE_2("DST"), DS_END_DATE_2("DST"), DS_START_DATE_3("DST"), DS_END_DATE_3("DST"),
    DS_START_DATE_4("DST"), DS_END_DATE_4("DST"), DS_START_DATE_5("DST"), DS_END_DATE_5("DST"),
    DS_START_DATE_6("DST"), DS_END_DATE_6("DST"), DS_START_DATE_7("DST"), DS_END_DATE_7("DST"),
    DS_START_DATE_8("DST"), DS_END_DATE_8("DST"), DS_START_DATE_9("DST"), DS_END_DATE_9("DST"),
    BACNET_MSTP_NETWORK("NETWORK"), BACNET_IP_NETWORK("NETWORK"), BACNET_ARCNET_NETWORK("NETWORK"),
    BACNET_ETHERNET_NETWORK("NETWORK");

    private final String group;

    InstanceOverrideParameter(String group) {
        this.group = group;
    }

    /** The KEY of the parameter's instance override: its name in lower case, e.g. "ds_start_date_0". */
    public String key() {
        return name().toLowerCase();
    }

    /** The parameters of the group, in their order. */
    public static List<InstanceOverrideParameter> getParameterGroup(String group) {
        List<InstanceOverrideParameter> parameters = new ArrayList<InstanceOverrideParameter>();
        for (InstanceOverrideParameter p : values()) {
            if (p.group.equals(group))
                parameters.add(p);
        }
        return parameters;
    }
}
