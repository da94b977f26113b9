/*
 * Binds four page fields for one router network to web page associations: the number stored in the
 * database, the number read from the field, the writable number, and the auto-configured flag. The
 * constructor picks one NetworkNumbers strategy by media type, and every read and write goes
 * through it. getValue refreshes cached Value objects from that strategy, and setValue only stores
 * the user's text. validate then pushes a changed write or auto value back through the strategy
 * and clears the pending change. A pending user change in a Value survives later reads until
 * validate resets it.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Locale;

/**
 * Gets and sets the "network number" of a router's network for the various protocols
 * (BACnet/IP, MS/TP, ARCNET and BACnet/Ethernet).
 * Exposes the database value, the value read from the field, the writable value and whether
 * the number is auto configured.
 * <p/>
 * Values changed by the user are written during validation, unless the router has not been
 * uploaded or the network is busy.
 */
public class NetworkNumberValueBinder extends ValueBinder implements NoCoreNodeValueBinder {
    private static final CJTrace trace = new CJTrace(NetworkNumberValueBinder.class);
    /**
     * Session of the router, kept so that error notices can reach the browser session through
     * getWbs.
     */
    CoreDataSession cds;
    /**
     * The base isAuto compares the raw parameter field with this using equals, so a null field
     * value never counts as auto configured.
     */
    Integer MAGIC_NUMBER = 65535; // 2 logical bytes 0xFFFF

    /**
     * Each constant must match the last dot-separated segment of an association expression
     * exactly, because Field.valueOf throws IllegalArgumentException for any other suffix.
     */
    public enum Field {
        database, read, write, auto
    }

    /**
     * Each Value holds both the last value shown and any user entry; changed() tells whether a
     * user entry is still pending.
     */
    Value database = new Value((short) 4);
    Value field_read = new Value((short) 4);
    Value field_write = new Value((short) 4);
    Value field_auto = new Value((short) 1);

    /**
     * Assigned once, in the constructor, on every branch that does not throw.
     */
    NetworkNumbers networkNumbers;
    PropertyResource staticText;
    /**
     * Computed once at construction; when false, setupAssociation makes every field read-only.
     */
    boolean hasPrivs;

    /**
     * The media type picks the strategy and its network node. For BACnet/IP the node is the
     * router's parent. For Ethernet it is the router child whose media-type attribute equals
     * type.toString(). For MS/TP and ARCNET it is such a child if one exists, otherwise the
     * router's own network. Any other media type throws CJException.
     */
    public NetworkNumberValueBinder(CoreBACnetHWDevice router, MediaType type) throws CJException {
        Locale locale = router.getSession().getOperator().getUserLocale();
        cds = router.getSession();
        staticText = new PropertyResource(locale, "StaticText");
        hasPrivs = router.getSession().getOperator().hasFunctionalPrivilege(214);

        if (type == MediaType.BACNET_IP)
            networkNumbers = new BACnetIpNetworkNumbers(router, (CoreNetwork) router.getParent());
        else if (type == MediaType.MS_TP) {
            getMstpNetworkNumbers(router, type);
        } else if (type == MediaType.ARCNET) {
            getArcnetNetworkNumbers(router, type);
        } else if (type == MediaType.ETHERNET) {
            CoreNetwork networkNode = (CoreNetwork) router.getChildByAttribute(CoreNode.MEDIA_TYPE, type.toString());
            networkNumbers = new EthernetNetworkNumbers(router, networkNode);
        } else
            throw new CJException("Unknown protocol " + type + " this page can't get those values from the router ");
    }

    /**
     * Prefers a child network with the matching media type and falls back to findMyNetwork when
     * the router has none; the ARCNET helper below works the same way with a different strategy
     * class.
     */
    private void getMstpNetworkNumbers(CoreBACnetHWDevice router, MediaType type) throws CoreNotFoundException {
        CoreNetwork networkNode = null;
        if (router.hasChildByAttribute(CoreNode.MEDIA_TYPE, type.toString())) {
            networkNode = (CoreNetwork) router.getChildByAttribute(CoreNode.MEDIA_TYPE, type.toString());
        } else
            networkNode = router.findMyNetwork();
        networkNumbers = new MstpNetworkNumbers(router, networkNode);
    }

    private void getArcnetNetworkNumbers(CoreBACnetHWDevice router, MediaType type) throws CoreNotFoundException {
        CoreNetwork networkNode = null;
        if (router.hasChildByAttribute(CoreNode.MEDIA_TYPE, type.toString())) {
            networkNode = (CoreNetwork) router.getChildByAttribute(CoreNode.MEDIA_TYPE, type.toString());
        } else networkNode = router.findMyNetwork();
        networkNumbers = new ArcnetNetworkNumbers(router, networkNode);
    }

    /**
     * Returns null until the strategy reports isOk, which for ARCNET and Ethernet is always true.
     * Each call refreshes the requested Value unless the user has a pending change. The auto
     * branch also refreshes database, so that validate can write the database number when auto is
     * switched off without a new write number.
     */
    public String getValue(Association assoc) throws CoreExpressionException {
        if (!networkNumbers.isOk())
            return null; // Prevents problems displaying the network numbers before the page was uploaded.
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        // For example, the expression "net.write" gives the substring "write" and so Field.write;
        // with no dot, lastIndexOf returns -1 and the whole expression is used.
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".") + 1));

        if (type == Field.database) {
            updateValue(database, getDatabaseNumber());
            return database.getStr();
        } else if (type == Field.read) {
            updateValue(field_read, getFieldReadNumber());
            return field_read.getStr();
        } else if (type == Field.write) {
            updateValue(field_write, getFieldWriteNumber());
            return field_write.getStr();
        } else if (type == Field.auto) {
            updateValue(field_auto, isAutoConfigured() ? "true" : "false");
            updateValue(database, getDatabaseNumber());
            return field_auto.getStr();
        } else return null;
    }

    /**
     * Only records the text and marks the Value as changed; nothing reaches the router until
     * validate. Changes to database and read are stored, but validate acts only on auto and write
     * changes.
     */
    public void setValue(Association assoc, String value) {
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".") + 1));
        if (type == Field.database) {
            database.set(value);
        } else if (type == Field.auto)
            field_auto.set(value);
        else if (type == Field.write) {
            field_write.set(value);
        } else if (type == Field.read) {
            field_read.set(value);
        }
    }

    /**
     * Acts only when auto or write has a pending change. A router that is not uploaded, or a busy
     * network, resets all four Values and rejects the change, so the stale entry is not kept.
     * Otherwise auto set to true wins over any write number.
     */
    public ValidationDetails validate(Association assoc, String value) {
        ValidationDetails valid = ValidationDetails.VALID;
        if (field_auto.changed() || field_write.changed()) {
            if (!networkNumbers.isOk()) {
                resetValues();
                return new ValidationDetails(staticText.lookup("Upload_before_changing"), false);
            } else if (networkNumbers.isNetworkBusy()) {
                resetValues();
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            }
            // Example: the user unticks auto and leaves write alone, so field_auto changed,
            // getBool is false, and field_write is unchanged; the database number, say 5, is then
            // written as the network number.
            if (field_auto.getBool())
                valid = setAutoConfigured();
            else if (field_write.changed()) {
                valid = setFieldWriteNumber(field_write.getInt());
            } else {
                valid = setFieldWriteNumber(database.getInt());
            }
            // Both pending flags are cleared whether or not the write succeeded, so the next
            // getValue shows what the field now holds.
            field_write.reset();
            field_auto.reset();
        }
        return valid;
    }

    /**
     * Drops pending user entries on all four fields after a rejected change.
     */
    private void resetValues() {
        database.reset();
        field_read.reset();
        field_write.reset();
        field_auto.reset();
    }


    private WebBrowserSession getWbs() {
        return (WebBrowserSession) cds.getUserSession();
    }

    /**
     * Compares a fresh getValue with the association's last value: null against null counts as
     * unchanged, and null against a value counts as changed. An expression error is reported as no
     * change.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        try {
            String value = getValue(assoc);
            String lastValue = ((SingleValuedAssociation) assoc).getLastValue();
            return value == null ? lastValue != null : !value.equals(lastValue);
        }
        catch (CoreExpressionException e) { return false; }
    }

    /**
     * Gives each association the data type of its backing Value and decides writability. The read
     * field is always read-only. Every field is read-only without the privilege. Auto is also
     * read-only when the router reports isEmbeddedIvuOpenRouter.
     */
    public void setupAssociation(Association assoc) {
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        Field type = Field.valueOf(expression.substring(expression.lastIndexOf(".") + 1));
        Value val = null;
        boolean allowEdit = true;
        if (type == Field.database) {
            val = database;
        } else if (type == Field.read) {
            val = field_read;
        } else if (type == Field.write) {
            val = field_read;
        } else if (type == Field.auto) {
            val = field_auto;
            allowEdit = !networkNumbers.router.isEmbeddedIvuOpenRouter();
        }
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        try {
            association.setValueType(val.getDataType());
        } catch (NullPointerException e) {
            System.out.println("val is null exception:" + e);
        }
        if (type == Field.read || !hasPrivs || !allowEdit) {
            association.setReadOnly();
        } else association.setWritable();
    }

    /**
     * Returns the string to display, which is either the freshly read value or the user's pending
     * entry.
     */
    private String updateValue(Value valueObject, String value) {
        if (!valueObject.changed()) { // a pending user change is not overwritten by the current value
            valueObject.init(value);
        }
        return valueObject.getStr();
    }

    /**
     * A missing value or a CJException both give null, so the page shows an empty field. The error
     * is traced but not shown to the user.
     */
    private String getFieldReadNumber() {
        try {
            Integer value = networkNumbers.getStatus();
            if (value == null) return null;
            return value.toString();
        } catch (CJException e) {
            trace.error(networkNumbers + " failed to get status network number");
            return null;
        }
    }

    /**
     * Same null handling as getFieldReadNumber, applied to the writable value.
     */
    private String getFieldWriteNumber() {
        try {
            Integer value = networkNumbers.getWritable();
            if (value == null)
                return null;
            return value.toString();
        } catch (CJException e) {
            trace.error(networkNumbers + " failed to get writable network number");
            return null;
        }
    }

    /**
     * On failure, traces the error, notifies the browser session, and returns invalid details
     * naming the field and the rejected number.
     */
    private ValidationDetails setFieldWriteNumber(int number) {
        try {
            networkNumbers.setWritable(number);
            return ValidationDetails.VALID;
        } catch (CJException e) {
            trace.error(networkNumbers + " network-number not set to " + number, e);
            getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage());
            return new ValidationDetails(staticText.lookup("Network_Number"), String.valueOf(number), e.getMessage());
        }
    }

    /**
     * Reads the network node's stored attribute; errors are traced and give null.
     */
    private String getDatabaseNumber() {
        try {
            Integer value = networkNumbers.getDatabase();
            if (value == null)
                return null;
            return value.toString();
        } catch (CJException e) {
            trace.error(networkNumbers + " failed to get database network number");
            return null;
        }
    }

    /**
     * On failure, reports like setFieldWriteNumber, but names the looked-up "Auto" text instead of
     * a number.
     */
    private ValidationDetails setAutoConfigured() {
        try {
            networkNumbers.setAuto();
            return ValidationDetails.VALID;
        } catch (CJException e) {
            trace.error(networkNumbers + " network-number not set to auto configured");
            getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage());
            return new ValidationDetails(staticText.lookup("Network_Number"), staticText.lookup("Auto"), e.getMessage());
        }

    }

    /**
     * A CJException is treated as not auto configured.
     */
    private boolean isAutoConfigured() {
        try {
            return networkNumbers.isAuto();
        } catch (CJException e) {
            trace.error(networkNumbers + " failed to determine if network number is autoconfigured");
            return false;
        }
    }

    /**
     * Default strategy that reads field values through expression paths taken from the driver's
     * instance override for the protocol. The subclasses replace most reads and writes with
     * ServerSettings calls. When no override is found, both paths stay null and isValid is false.
     */
    private class NetworkNumbers {
        CoreBACnetHWDevice router;
        CoreNetwork networkNode;
        String statusPath;
        String paramPath;

        public NetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode, InstanceOverrideParameter instanceOverrideParameter) {
            this.router = router;
            this.networkNode = networkNode;
            setPaths(router, instanceOverrideParameter);
        }

        public boolean isValid() {
            return statusPath != null && paramPath != null;
        }

        private void setPaths(CoreBACnetHWDevice router, InstanceOverrideParameter instanceOverrideParameter) {
            CoreNode instanceOverride = getInstanceOverride(router, instanceOverrideParameter);
            setPathsFromInstanceOverride(instanceOverride);
        }

        /**
         * Walks from the router's driver through two DEFINITION links to
         * driver_info/instance_overrides, then picks the child whose KEY equals the parameter's
         * key. Any missing step gives null rather than an exception.
         */
        private CoreNode getInstanceOverride(CoreBACnetHWDevice router, InstanceOverrideParameter instanceOverrideParameter) {
            CoreNode instanceOverridesParent = null;
            CoreNode instanceOverride = null;
            
            try {
                instanceOverridesParent = router.findMyDriver().getCoreNodeAttribute(CoreNode.DEFINITION).
                                                         getCoreNodeAttribute(CoreNode.DEFINITION).
                                                         getChild("driver_info").
                                                         getChild("instance_overrides");
            } catch (CoreNotFoundException e) {
                // ignore
            }
            
            if (instanceOverridesParent != null) {
                if (instanceOverridesParent.hasChildByAttribute(CoreNode.KEY, instanceOverrideParameter.key())) {
                    try {
                        instanceOverride = instanceOverridesParent.getChildByAttribute(CoreNode.KEY, instanceOverrideParameter.key());
                    } catch (CoreNotFoundException e) {
                        // ignore
                    }
                }
            }

            return instanceOverride;
        }

        /**
         * Example: an override expression "A/B/Net1" is lowercased to "a/b/net1", and its last
         * segment "net1" gives the statusPath "driver/sysstat/mpx_stat/awnet/net1". Without any
         * slash the index is -1, and the whole lowercased expression becomes the segment.
         */
        private void setPathsFromInstanceOverride(CoreNode instanceOverride) {
            if (instanceOverride != null) {
                paramPath = instanceOverride.getAttribute(CoreNode.EXPRESSION).toLowerCase();
                int index = paramPath.lastIndexOf("/");
                String sortString = paramPath.substring(index + 1);
                statusPath = "driver/sysstat/mpx_stat/awnet/" + sortString;
            }
        }

        /**
         * Uses the network node's attribute only, so it does not depend on the override paths.
         */
        public Integer getDatabase() throws CJException {
            return networkNode.getIntAttribute(CoreNode.NETWORK_NUMBER);
        }

        public Integer getStatus() throws CJException {
            return isValid() ? getFieldValue(statusPath) : null;
        }

        public Integer getWritable() throws CJException {
            return isValid() ? getFieldValue(paramPath) : null;
        }

        public void setWritable(Integer network) throws CJException {
        }

        /**
         * True only when the parameter field reads exactly 65535.
         */
        public boolean isAuto() throws CJException {
            Integer fieldValue = getFieldValue(paramPath);
            return MAGIC_NUMBER.equals(fieldValue);
        }

        public void setAuto() throws CJException {
        }

        /**
         * Calls makeFresh(0) on the evaluated node before checking isKnown. An unknown node, a
         * null string, or an expression error all give null. A non-numeric string makes new
         * Integer throw NumberFormatException, which is not caught here.
         */
        private Integer getFieldValue(String path) throws CJException {
            try {
                CoreNode node = router.evalToNode(path);
                node.makeFresh(0);
                if (!node.isKnown())
                    return null;
                String val = node.getValueString();
                if (val == null)
                    return null;
                return new Integer(val);
            } catch (CoreExpressionException e) {
                return null;
            }
        }

        /**
         * The base strategy never reports busy; the subclasses ask NetworkStatus.
         */
        public boolean isNetworkBusy() {
            return false;
        }

        /**
         * False while the router is not uploaded; this gates both getValue and validate.
         */
        public boolean isOk() {
            return !router.isNotUploaded();
        }
    }


    /**
     * MS/TP uses ServerSettings only when the instance override paths exist. Without them,
     * writable is null, auto is false, and writes are skipped without error. getStatus is
     * inherited and reads statusPath.
     */
    private class MstpNetworkNumbers extends NetworkNumbers {
        public MstpNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) {
            super(router, networkNode, InstanceOverrideParameter.BACNET_MSTP_NETWORK);
        }

        public Integer getWritable() throws CJException {
            return isValid() ? Integer.valueOf(ServerSettings.getMSTPNetworkNumber(networkNode)) : null;
        }

        public void setWritable(Integer network) throws CJException {
            if (isValid())
                ServerSettings.setMSTPNetworkNumber(networkNode, network);
        }

        public boolean isAuto() throws CJException {
            return isValid() ? ServerSettings.isMSTPNetworkAuto(networkNode) : false;
        }

        public void setAuto() throws CJException {
            if (isValid())
                ServerSettings.setMSTPNetworkNumberToAuto(networkNode);
        }

        public boolean isNetworkBusy() {
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        public String toString() {
            return router + " MS/TP";
        }
    }

    /**
     * BACnet/IP ignores the override paths, so status and writable are the same ServerSettings
     * value. It counts as busy when anything is busy, not just this network.
     */
    private class BACnetIpNetworkNumbers extends NetworkNumbers {
        public BACnetIpNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) {
            super(router, networkNode, InstanceOverrideParameter.BACNET_IP_NETWORK);
        }

        public Integer getStatus() throws CJException {
            return ServerSettings.getBACnetIPNetworkNumber(networkNode);
        }

        public Integer getWritable() throws CJException {
            return ServerSettings.getBACnetIPNetworkNumber(networkNode);
        }

        public void setWritable(Integer network) throws CJException {
            ServerSettings.setBACnetIPNetworkNumber(networkNode, network);
        }

        public boolean isNetworkBusy() {
            return new NetworkStatus().isAnythingBusy();
        }

        public String toString() {
            return router + " BACnet/IP";
        }
    }

    /**
     * ARCNET is always ok, even before upload, and never auto configured; status and writable come
     * from the same ServerSettings value.
     */
    private class ArcnetNetworkNumbers extends NetworkNumbers {
        public ArcnetNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) {
            super(router, networkNode, InstanceOverrideParameter.BACNET_ARCNET_NETWORK);
        }

        public boolean isOk() {
            return true;
        }

        public Integer getStatus() throws CJException {
            return ServerSettings.getArcnetNetworkNumber(networkNode);
        }

        public Integer getWritable() throws CJException {
            return ServerSettings.getArcnetNetworkNumber(networkNode);
        }

        public void setWritable(Integer network) throws CJException {
            ServerSettings.setArcnetNetworkNumber(networkNode, network);
        }

        public boolean isNetworkBusy() {
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        public String toString() {
            return router + " Arcnet";
        }

        public boolean isAuto() throws CJException {
            return false;
        }

        public void setAuto() throws CJException {
            super.setAuto();  // do nothing
        }
    }

    /**
     * Ethernet has the same shape as ARCNET: always ok, never auto, with status and writable from
     * one ServerSettings value and writes through setBACnetEthernetNetworkNumber.
     */
    private class EthernetNetworkNumbers extends NetworkNumbers {
        public EthernetNetworkNumbers(CoreBACnetHWDevice router, CoreNetwork networkNode) {
            super(router, networkNode, InstanceOverrideParameter.BACNET_ETHERNET_NETWORK);
        }

        public boolean isOk() {
            return true;
        }

        public Integer getStatus() throws CJException {
            return ServerSettings.getEthernetNetworkNumber(networkNode);
        }

        public Integer getWritable() throws CJException {
            return ServerSettings.getEthernetNetworkNumber(networkNode);
        }

        public void setWritable(Integer network) throws CJException {
            ServerSettings.setBACnetEthernetNetworkNumber(networkNode, network);
        }

        public boolean isNetworkBusy() {
            return new NetworkStatus().isNetworkBusy(networkNode);
        }

        public String toString() {
            return router + " Ethernet";
        }

        public boolean isAuto() throws CJException {
            return false;
        }

        public void setAuto() throws CJException {
            super.setAuto();  // do nothing
        }
    }


}
