/*
 * Loads every privilege defined under PRIVILEGE_LIST_PATH into Privilege objects. It answers which
 * privileges and roles a privilege set, operator or operator group holds, and edits privilege
 * sets. An operator or group holds a privilege when a child of its "roles" node has a TARGET
 * naming a privilege set whose "privilegelist" child has a child named after the privilege with
 * value string "true". Lookups by name or key scan the list built in the constructor.
 * setPrivileges reconciles a set against a wanted list through addPrivilege and removePrivilege.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class PrivilegeSetHelper {

    public static final String PRIVILEGE_LIST_PATH = "/trees/config/privileges/privilegelist";
    /**
     * Category value kept out of getCategories, though privileges in that category stay in
     * getPrivileges.
     */
    public static final String HIDDEN = "hidden";
    public static final String FUNCTIONAL = "Functional_Privileges";
    public static final String PARAMETERS = "Parameter_Privileges";
    public static final String ACCESS     = "Access_Privileges";
    
    /**
     * Held as strings because setPrivileges tests them against Privilege.getKey(), which returns
     * the key as a string.
     */
    public static List ADMIN_PRIV_KEYS = Arrays.asList( new String[] {
            String.valueOf(5),
            String.valueOf(201),
            String.valueOf(105)
    });

    /**
     * Built once in the constructor, in the order of getSortedChildren. Every lookup below scans
     * this list.
     */
    private List<Privilege> privileges;
    /**
     * Distinct categories in order of first appearance, excluding HIDDEN.
     */
    private List<String> categories;

    /**
     * One privilege definition. protocol holds the raw ALLOWED attribute, while allowed records
     * whether the current product supports that protocol.
     */
    public static class Privilege {
        String protocol;
        String category;
        String display;
        String name;
        String path;
        int key;
        int level;
        boolean domain;
        boolean allowed;

        public boolean isAllowed() { return allowed; }
        public String getCategory() { return category; }
        public String getDisplay() { return display; }
        public boolean isDomain() { return domain; }
        public String getKey() { return String.valueOf(key); }
        public int getKeyValue() { return key; }
        public int getLevel() { return level; }
        public String getName() { return name; }
        public String getProtocol() { return protocol; }
        /**
         * Equality is by key alone, so List.contains and the diff in setPrivileges treat two
         * privileges with the same key as equal even if other fields differ.
         */
        public boolean equals(Object obj) {
            if (obj instanceof Privilege)
                 return equals(((Privilege) obj));
            else
                return false;
        }
        public boolean equals(Privilege priv) { return (key == priv.key); }
        public String toString() { return display; }
    }

    public PrivilegeSetHelper(CoreDataSession cds){
        List<CoreNode> privNodes = cds.getExpectedNode(PRIVILEGE_LIST_PATH).getSortedChildren();

        privileges = new ArrayList<Privilege>();
        categories = new ArrayList<String>();

        for (CoreNode privNode : privNodes){
            Privilege priv = createPrivilegeObject(privNode);
            privileges.add(priv);

            // A category is added the first time a privilege carries it, so categories A, A,
            // hidden, B give [A, B].
            if (!HIDDEN.equals(priv.category) && !categories.contains(priv.category))
                categories.add(priv.category);
        }
    }

    private Privilege createPrivilegeObject(CoreNode privNode) {
        Privilege priv = new Privilege();

        priv.path     = privNode.getPath();
        priv.protocol = privNode.getAttribute(CoreNode.ALLOWED);
        priv.category = privNode.getAttribute(CoreNode.TABLE);
        priv.display  = privNode.getDisplayName();
        priv.name     = privNode.getReferenceName();
        priv.key      = privNode.getIntAttribute(CoreNode.KEY);
        priv.level    = privNode.getIntAttribute(CoreNode.LEVEL);
        priv.domain   = privNode.getBooleanAttribute(CoreNode.DOMAIN_PRIV);
        priv.allowed = isAllowedInProduct(privNode);

        return priv;
    }

    /**
     * A missing ALLOWED attribute means allowed in every product. "bacnet", "cmnet" and "ccn" each
     * require the matching CJProduct protocol, and any other value is not allowed.
     */
    private boolean isAllowedInProduct(CoreNode privNode) {
        String allowed = privNode.getAttribute(CoreNode.ALLOWED);

        return ((allowed == null)
            || (allowed.equals("bacnet") && CJProduct.doesBACnetProtocol())
            || (allowed.equals("cmnet") && CJProduct.doesCMnetProtocol())
            || (allowed.equals("ccn") && CJProduct.doesCcnProtocol()));
    }

    /**
     * Returns reference names of operators holding priv through their own roles, or, with
     * searchGroups, through any group that Operator.findGroups returns.
     */
    public List<String> findOperatorsWith(Privilege priv, CoreDataSession cds, boolean searchGroups){
        List<CoreNode> operatorNodes = cds.getExpectedNode("/trees/config/operators/operatorlist").getChildren();
        List<String> operatorNames = new ArrayList<String>();

        for (CoreNode operatorNode : operatorNodes){
            if (operatorHasPrivilege(operatorNode, priv, searchGroups))
                operatorNames.add(operatorNode.getReferenceName());
        }

        return operatorNames;
    }

    /**
     * Checks each group's own roles only; there is no nesting.
     */
    public List<String> findGroupsWith(Privilege priv, CoreDataSession cds){
        List<CoreNode> groups = cds.getExpectedNode("/trees/config/operator_groups").getChildren();
        List<String> groupNames = new ArrayList<String>();

        for (CoreNode group : groups){
            if (groupHasPrivilege(group, priv))
                groupNames.add(group.getReferenceName());
        }

        return groupNames;
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }

    public Privilege getPrivilegeByName(String name) {
        for (Privilege privilege : privileges){
            // Returns the first privilege whose name equals the argument, or null.
            if (privilege.name.equals(name))
                return privilege;
        }
        return null;
    }

    public Privilege getPrivilegeByKey(int key) {
        for (Privilege privilege : privileges){
            if (privilege.key == key)
                return privilege;
        }
        return null;
    }

    public Privilege getPrivilegeByKey(String keyStr) {
        // A non-numeric key string throws NumberFormatException here.
        int key = Integer.parseInt(keyStr);
        return getPrivilegeByKey(key);
    }

    public List<Privilege> getPrivilegesForSet(CoreNode set) {
        // Keeps each loaded privilege that hasPrivilege reports as enabled in set, in load order.
        List<Privilege> filtered = new ArrayList<Privilege>(privileges.size());

        for (Privilege priv : privileges) {
            if (hasPrivilege(priv, set))
                filtered.add(priv);
        }

        return filtered;
    }

    public List<Privilege> getAllowedPrivilegesMatching(String category) {
        List<Privilege> filtered = new ArrayList<Privilege>(privileges.size());
        for (Privilege priv : privileges) {
            // A null category matches every category, so only the allowed flag filters.
            if (priv.allowed && (category == null || category.equals(priv.category)))
                filtered.add(priv);
        }

        return filtered;
    }

    public List<Privilege> getAllowedPrivilegesMatching(String category, boolean domain) {
        List<Privilege> filtered = new ArrayList<Privilege>(privileges.size());
        for (Privilege priv : privileges) {
            // Like the overload above, but the privilege's domain flag must also equal domain.
            if (priv.allowed && (priv.domain == domain) &&
                (category == null || category.equals(priv.category)))
            {
              filtered.add(priv);
            }
        }

        return filtered;
    }

    public boolean operatorHasRole(CoreNode operatorNode, CoreNode roleNode, boolean searchGroups)
    {

        try {
            // A not-found exception from getChild or getChildByAttribute means there is no direct
            // assignment. Either case falls through to the group search.
            operatorNode.getChild("roles").getChildByAttribute(CoreNode.TARGET, roleNode.getPath());
            return true;
        }
        catch ( CoreNotFoundException e ) {
            // Groups are searched only on request, and the first group holding the role returns
            // true.
            if (searchGroups)
            {
                Set<CoreNode> groups = Operator.findGroups(operatorNode);
                for ( CoreNode group : groups)
                {
                    if (groupHasRole(group, roleNode))
                        return true;
                }
            }
        }
        return false;
    }


    public boolean groupHasRole(CoreNode groupNode, CoreNode roleNode){
        try {
            // Same direct check as in operatorHasRole, with no group search.
            groupNode.getChild("roles").getChildByAttribute(CoreNode.TARGET, roleNode.getPath());
            return true;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }


    public boolean operatorHasPrivilege(CoreNode operator, Privilege priv, boolean searchGroups){
        // The direct role check comes first, so groups are looked up only when the operator lacks
        // the privilege itself.
        if (xxxHasPrivilege(operator, priv))
            return true;

        if (searchGroups)
        {
            Set<CoreNode> groups = Operator.findGroups(operator);
            for ( CoreNode group : groups)
            {
                if (groupHasPrivilege(group, priv))
                     return true;
            }
        }
        return false;
    }

    private boolean groupHasPrivilege(CoreNode group, Privilege priv){
        return xxxHasPrivilege(group, priv);
    }

    private boolean xxxHasPrivilege(CoreNode xxx, Privilege priv) {
        List<CoreNode> roles;
        try {
            // A node without a "roles" child holds no privileges.
            roles = xxx.getChild("roles").getChildren();
        } catch (CoreNotFoundException e) {
            return false;
        }

        for (CoreNode role : roles){
            try {
                // Each role's TARGET is the privilege set to test. A role whose target cannot be
                // found is skipped.
                if (hasPrivilege(priv, role.getCoreNodeAttribute(CoreNode.TARGET)))
                    return true;
            } catch (CoreNotFoundException e) {
                // ignore this one and continue looking at other roles
            }
        }
        return false;
    }

    // node type 18 is a privilege set
    public boolean hasPrivilege(Privilege priv, CoreNode privSet) {
        if (privSet.getNodeType() == 18) {
            try {
                // The privilege is looked up by name, not key, and counts only when its value
                // string is exactly "true".
                CoreNode node = privSet.getExpectedChild("privilegelist").getChild(priv.name);
                return "true".equals(node.getValueString());
            } catch (CoreNotFoundException e) {
                return false;
            }
        }
        return false;
    }


    public boolean addPrivilege(Privilege priv, CoreNode privSet) throws CJDataValueException {
        // Nothing is written when privSet is not a privilege set or already grants priv. The false
        // return tells setPrivileges that nothing changed.
        if ((privSet.getNodeType() == 18) && !hasPrivilege(priv, privSet)) {
            try { // first add the child with the right name
                CoreNode newNode = privSet.getExpectedChild("privilegelist").createNewChild(priv.getName());

                // next set the specific key of the privilege
                 newNode.setAttribute(CoreNode.KEY,priv.getKey());

                // finally set the value to true
                newNode.setBooleanAttribute(CoreNode.VALUE, true); // true means enable privilege
                return true;
            } catch (CoreNotFoundException e) {
                throw new CJDataValueException("Failed to add privilege to privilege set", e);
            }

        }
        return false;
    }



    public boolean removePrivilege(Privilege priv, CoreNode privSet) throws CJDataValueException {
        if (privSet.getNodeType() == 18) {
            try {
                // Deletes the child named after the privilege. A CoreDatabaseException makes this
                // return false instead of throwing, so setPrivileges does not count it as a
                // change.
                privSet.getExpectedChild("privilegelist").getChild(priv.name).delete();
                return true;
            } catch (CoreDatabaseException e) {
                return false;
            }
        }
        return false;
    }

    public boolean setPrivileges(List<Privilege> newPrivileges, CoreNode privSet, boolean ignoreAdminPrivs)
        throws CJDataValueException
    {
        // For example, with existing keys {1, 5, 7}, wanted keys {1, 3} and ignoreAdminPrivs set:
        // 3 is added and 7 removed. 1 is kept because it is wanted, and 5 is kept because it is in
        // ADMIN_PRIV_KEYS.
        boolean changed = false;
        // Computed before any change, so privileges added in the first loop are never candidates
        // for removal in the second.
        List<Privilege> existingPrivs = getPrivilegesForSet(privSet);

        // first add all new privileges not already included 
        for (Privilege newPriv : newPrivileges){
            // With ignoreAdminPrivs, keys in ADMIN_PRIV_KEYS are neither added nor removed, so
            // they keep their current state in the set.
            if (ignoreAdminPrivs &&
                ADMIN_PRIV_KEYS.contains(newPriv.getKey()))
                // don't add this priv
              continue;
            if (existingPrivs.contains(newPriv))
              continue;
            if (addPrivilege(newPriv, privSet))
                changed = true;
        }

        // next delete all old privileges not included in the new
        for (Privilege existingPriv : existingPrivs){
            if (ignoreAdminPrivs &&
                ADMIN_PRIV_KEYS.contains(existingPriv.getKey()))
                // don't remove this priv
              continue;

            if (newPrivileges.contains(existingPriv))
                continue;
            if (removePrivilege(existingPriv, privSet))
                changed = true;
        }

        // True if at least one add or remove reported a change.
        return changed;
    }

}
