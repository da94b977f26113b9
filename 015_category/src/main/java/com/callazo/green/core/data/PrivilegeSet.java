package com.callazo.green.core.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The privileges an operator can hold, by number. Web security roles name them by member name:
 * either "privilege" followed by the number (e.g. "privilege217") or one of the names below.
 */
public class PrivilegeSet {
    private static final Map<String, Integer> MEMBER_NAMES = new HashMap<String, Integer>();

    static {
        MEMBER_NAMES.put("processnoncriticalalarms", 207);
        MEMBER_NAMES.put("processcriticalalarms", 208);
        MEMBER_NAMES.put("deletenoncriticalalarms", 209);
        MEMBER_NAMES.put("deletecriticalalarms", 210);
        MEMBER_NAMES.put("remotefilemanagement", 217);
        MEMBER_NAMES.put("forcenoncriticalalarms", 218);
        MEMBER_NAMES.put("forcecriticalalarms", 219);
    }

    private PrivilegeSet() {
    }

    /**
     * @return the privilege number, or -1 when the name is no privilege (for example "login")
     */
    public static int getNumberFromMemberName(String memberName) {
        if (memberName == null)
            return -1;
        String name = memberName.toLowerCase(Locale.ROOT);
        Integer known = MEMBER_NAMES.get(name);
        if (known != null)
            return known;
        if (name.startsWith("privilege") && name.length() > "privilege".length()) {
            try {
                int number = Integer.parseInt(name.substring("privilege".length()));
                return number > 0 ? number : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** The name of the privilege to show users: its member name, or "privilege" and its number. */
    public static String getPrivilegeDisplayName(int privilege) {
        for (Map.Entry<String, Integer> entry : MEMBER_NAMES.entrySet()) {
            if (entry.getValue() == privilege)
                return entry.getKey();
        }
        return "privilege" + privilege;
    }
}
