/*
 * Connects a web form of CCN and BACnet addressing settings to the stored server, gateway and
 * router settings, one form field per Field constant. The constructor finds the gateway, loads
 * router settings, maps each Field to its Value buffer and fills every buffer from the current
 * settings. getValue re-reads live settings but keeps any pending user edit, and setValue only
 * records an edit in a buffer. validate runs cross-field checks, refuses while the network is
 * busy, then passes the edited buffer to each commit method. Each commit method writes only when
 * that buffer belongs to it and a buffer in its group has changed, then accepts and resets its
 * buffers.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.ccn.CVuDiscovery;
import com.callazo.green.core.ccn.CcnGatewaySettings;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.utility.Value;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.HashMap;
import java.util.Map;

public class CcnAddressingValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeNumberRestriction {
    /**
     * CCN gateway device found by setupGateway; null when the product has no CCN protocol or the
     * lookup or driver check throws, and commitAllDeviceIds passes it as the device whose BACnet
     * id is set.
     */
    private CoreHWDevice gateway = null;
    CoreDataSession cds;
    /**
     * Localized text for the operator's locale, used for the loopback warning, the busy message
     * and the post-commit warnings.
     */
    private PropertyResource staticText;

    /**
     * Constant names must match association expressions exactly, because associations are resolved
     * with Field.valueOf on the expression; an expression with no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public enum Field
    {
        gateway_element,
        workstation_element,
        baud_rate,
        gateway_address,
        time_broadcaster,
        ccn_alarm_acknowledger,
        ip_alarm_acknowledger,
        server_bacnet_device_id,
        gateway_network_number,
        gateway_bacnet_device_id,
        ip_address_config_message,
        ccn_retries,
        bacnet_comm_timeout,
        bacnet_comm_retries,
        bacnet_router_ip_address,
        bacnet_router_device_id,
        bacnet_router_baud_rate,
        bacnet_router_mstp_network,
        bacnet_router_rotary
    }

    /**
     * One buffer per Field holding the shown value and any pending edit; updateValue refreshes a
     * buffer only while it is unchanged, and the commit methods accept and reset it.
     */
    Value gateway_element =new Value((short) 4);
    Value workstation_element =new Value((short) 4);
    Value baud_rate =new Value((short) 4);
    Value server_bacnet_device_id =new Value((short) 4);
    Value gateway_bacnet_device_id =new Value((short) 4);
    Value gateway_address =new Value((short) 14);
    Value gateway_network_number =new Value((short) 4);
    Value time_broadcaster =new Value((short) 1);
    Value ccn_alarm_acknowledger= new Value((short) 1);
    Value ip_alarm_acknowledger = new Value((short) 1);
    Value ccn_retries = new Value((short) 4);
    Value bacnet_comm_timeout = new Value((short) 4);
    Value bacnet_comm_retries = new Value((short) 4);
    Value ip_address_config_message = new Value((short) 8);
    Value bacnet_router_ip_address = new Value((short) 8);
    Value bacnet_router_device_id = new Value((short) 4);
    Value bacnet_router_baud_rate = new Value((short) 4);
    Value bacnet_router_mstp_network = new Value((short) 4);
    Value bacnet_router_rotary = new Value((short) 4);

    /**
     * Field to buffer lookup used by setValue, setupAssociation and validate; a new Field needs an
     * entry in initializeMap, or lookups return null and those callers fail on it.
     */
    private final Map<Field, Value> fields = new HashMap<Field, Value>();

    /**
     * Router settings; stays null when none exist, and then the router fields read as null and
     * commitBacnetRouterSettings writes nothing.
     */
    DeviceSettings settings;

    /**
     * Order matters: staticText and settings must be set before initializeValues, because getValue
     * reads both (the loopback warning and the router fields).
     */
    public CcnAddressingValueBinder(CoreDataSession cds)
    {
        this.cds = cds;
        setupGateway(cds);
        staticText  = new PropertyResource(cds.getOperator().getUserLocale(), "StaticText");
        try
        {
        // CoreNotFoundException leaves settings null, which every router branch checks.
        settings = DeviceSettings.getSettings(cds);
        }
        catch(CoreNotFoundException cnf)
        {
        //fine
        }
        initializeMap();
        initializeValues();
    }

    private void initializeMap()
    {
        fields.put(Field.gateway_element, gateway_element);
        fields.put(Field.workstation_element, workstation_element);
        fields.put(Field.baud_rate, baud_rate);
        fields.put(Field.gateway_address, gateway_address);
        fields.put(Field.time_broadcaster, time_broadcaster);
        fields.put(Field.ccn_alarm_acknowledger, ccn_alarm_acknowledger);
        fields.put(Field.ip_alarm_acknowledger, ip_alarm_acknowledger);
        fields.put(Field.server_bacnet_device_id, server_bacnet_device_id);
        fields.put(Field.gateway_network_number, gateway_network_number);
        fields.put(Field.gateway_bacnet_device_id, gateway_bacnet_device_id);
        fields.put(Field.ccn_retries, ccn_retries);
        fields.put(Field.bacnet_comm_timeout, bacnet_comm_timeout);
        fields.put(Field.bacnet_comm_retries, bacnet_comm_retries);
        fields.put(Field.ip_address_config_message, ip_address_config_message);
        fields.put(Field.bacnet_router_ip_address, bacnet_router_ip_address);
        fields.put(Field.bacnet_router_device_id, bacnet_router_device_id);
        fields.put(Field.bacnet_router_baud_rate, bacnet_router_baud_rate);
        fields.put(Field.bacnet_router_mstp_network, bacnet_router_mstp_network);
        fields.put(Field.bacnet_router_rotary, bacnet_router_rotary);
    }

    /**
     * Calls getValue only for its side effect of loading each buffer, so the first render shows
     * stored values instead of empty buffers.
     */
    private void initializeValues()
    {
        getValue(Field.gateway_address);
        getValue(Field.time_broadcaster);
        getValue(Field.ccn_alarm_acknowledger);
        getValue(Field.ip_alarm_acknowledger);
        getValue(Field.gateway_element);
        getValue(Field.workstation_element);
        getValue(Field.baud_rate);
        getValue(Field.server_bacnet_device_id);
        getValue(Field.gateway_network_number);
        getValue(Field.gateway_bacnet_device_id);
        getValue(Field.ccn_retries);
        getValue(Field.bacnet_comm_timeout);
        getValue(Field.bacnet_comm_retries);
        getValue(Field.ip_address_config_message);
        getValue(Field.bacnet_router_ip_address);
        getValue(Field.bacnet_router_device_id);
        getValue(Field.bacnet_router_baud_rate);
        getValue(Field.bacnet_router_mstp_network);
        getValue(Field.bacnet_router_rotary);
    }

    private Value getValueObjectForAssociation(Association assoc)
    {
        // The association must be a SingleValuedAssociation, or the cast throws
        // ClassCastException.
        return fields.get(Field.valueOf(((SingleValuedAssociation) assoc).getExpression()));
    }

    private void setupGateway(CoreDataSession cds)
    {
        // The lookup runs only for products with the CCN protocol; otherwise gateway stays null.
        if(CJProduct.doesCcnProtocol())
        {
            try
            {
                gateway =  CcnGatewaySettings.findCcnGatewayInBNet(cds);
                // A CJException from either the lookup or this driver check clears gateway, so a
                // gateway that fails the check counts as absent.
                ParameterUpload.checkNodeAgainstField(gateway.getDriver());

            }
            catch (CJException e)
            {
                gateway = null;
            }
        }
    }

    public boolean hasGateway()
    {
        return gateway != null;
    }
    
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        Field field = Field.valueOf(((SingleValuedAssociation)assoc).getExpression());
        return getValue(field);
    }

    public String getValue(Field field)
    {
       // Revalidates the gateway before each read so values reflect a current gateway
       // configuration.
       fixupGateway();
       try
       {
        // Each case reads the live setting, turns it into a string and passes it through
        // updateValue, which returns the pending edit instead when the user has changed the field.
        switch (field)
        {
            case gateway_address:
                return updateValue(gateway_address, getCCNGatewayAddress());
            case time_broadcaster:
                return updateValue(time_broadcaster, String.valueOf(CcnGatewaySettings.isCCNTimeBroadcaster()));
            case ccn_alarm_acknowledger:
                return updateValue(ccn_alarm_acknowledger, String.valueOf(CcnGatewaySettings.isCCNAlarmAcknowledger()));
            case ip_alarm_acknowledger:
                return updateValue(ip_alarm_acknowledger, String.valueOf(CcnGatewaySettings.isIPAlarmAcknowledger()));

            case gateway_element:
                return updateValue(gateway_element, String.valueOf(CcnGatewaySettings.getElementNumber(cds)));
            case workstation_element:
                return updateValue(workstation_element, String.valueOf(ServerSettings.getWorkstationElementNumber(cds)));
            case baud_rate:
                return updateValue(baud_rate, String.valueOf(CcnGatewaySettings.getCCNBaudRate()));
            case server_bacnet_device_id:
                return updateValue(server_bacnet_device_id, ServerSettings.getServerDeviceId());
            case gateway_network_number:
                return updateValue(gateway_network_number, String.valueOf(CcnGatewaySettings.getBACnetNetworkNumber(cds)));
            case gateway_bacnet_device_id:
                return updateValue(gateway_bacnet_device_id, CcnGatewaySettings.getIntegratorDeviceId());
            case ccn_retries:
                return updateValue(ccn_retries, String.valueOf(CcnGatewaySettings.getCcnRetries(cds)));
            case bacnet_comm_timeout:
                return updateValue(bacnet_comm_timeout, String.valueOf(ServerSettings.getBacnetCommTimeout()));
            case bacnet_comm_retries:
                return updateValue(bacnet_comm_retries, String.valueOf(ServerSettings.getBacnetCommRetries()));
            case bacnet_router_ip_address:
                // Router values are null when no router settings exist, so the buffer is loaded
                // with null.
                return updateValue(bacnet_router_ip_address,settings == null ? null : settings. getIpAddress());
            case bacnet_router_device_id:
                return updateValue(bacnet_router_device_id,settings == null ? null : String.valueOf(settings.getDeviceId()));
            case bacnet_router_baud_rate:
                return updateValue(bacnet_router_baud_rate,settings == null ? null : String.valueOf(settings.getBaudRate()));
            case bacnet_router_mstp_network:
                return updateValue(bacnet_router_mstp_network,settings == null ? null : String.valueOf(settings.getMstpNetwork()));
            case bacnet_router_rotary:
                return updateValue(bacnet_router_rotary,settings == null ? null : String.valueOf(settings.getRotaryAddress()));

            case ip_address_config_message:
                try
                {
                    // When the gateway IP is the loopback address, the message field shows a
                    // localized warning; any other address, or a CJException, gives an empty
                    // message.
                    if ("127.0.0.1".equals(CcnGatewaySettings.getIPAddress(cds)))
                    {
                        return updateValue(ip_address_config_message,
                            staticText.lookup("Configure_ip_warning_message"));
                    }
                }
                catch (CJException e)
                {
                    // ignore
                }
                return updateValue(ip_address_config_message, "");
        }
        // Reached only by a Field with no case above.
        return null;
       }
       catch(Exception e)
       {
           // Any exception from a settings read is swallowed and the field reads as null, so one
           // failing setting does not break the whole form.
           return null;
       }
    }

    private String getCCNGatewayAddress()
    {
        try
		{
            String addr = CcnGatewaySettings.getIPAddress(cds);
            // The loopback address is shown as an empty string, so an unconfigured gateway shows a
            // blank field; a lookup failure also gives "".
            if ("127.0.0.1".equals(addr))
                return "";
            else
                return addr;
		}
		catch (CJException e)
		{
			return "";
		}
    }


    private String updateValue(Value valueObject, String value)
    {
        // Only an unchanged buffer is reloaded. For example, if the user typed 12 into
        // gateway_element and the stored value is still 5, the buffer stays changed and getStr
        // returns "12" until a commit resets it.
        if (!valueObject.changed())
            valueObject.init(value);
        return valueObject.getStr();
    }

    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        // Records the edit in the buffer only; nothing reaches the settings until validate runs
        // the commit methods.
        Value associatedValue = getValueObjectForAssociation(assoc);
        associatedValue.set(value);
    }

    @Override
    public void setupAssociation(Association assoc)
    {
        Value val = getValueObjectForAssociation(assoc);
        SingleValuedAssociation association = (SingleValuedAssociation) assoc;
        association.setValueType(val.getDataType());
        // The field is writable only for operators holding functional privilege 214; otherwise it
        // stays read-only.
        if (cds.getOperator().hasFunctionalPrivilege(214))
            association.setWritable();
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        // Reports changes only when polling; a null reading compared with a null last value counts
        // as unchanged, and null against any string counts as changed.
        if (pollForUpdates)
        {
            try
            {
                String value = getValue(assoc);
                String lastValue =((SingleValuedAssociation) assoc).getLastValue();
                return (value == null) ? lastValue != null : !value.equals(lastValue);
            }
            catch (CoreExpressionException cee)
            {
                return false;
            }
        }
        return false;
    }
    /**
     * Called on every validate. The finally block resets gateway_address or
     * gateway_network_number only when val is that field, so other fields' validates keep their
     * pending edits.
     */
    private void commitGatewayAddress(Value val) throws CJException
    {
        CoreDataSession gw_cds = null;
        try
        {
            // The address is written through a separate session opened from cds, committed here
            // and closed in the finally block, even when the write throws.
            if(val ==gateway_address && gateway_address.changed())
            {
                gw_cds = CoreDataSession.open(cds);
                new CcnWeb2ConnectionManager(getWbs().getCurrentLocation()).setCcnIpAddress(gateway_address.getStr(), gw_cds);
                gw_cds.commit();
                gateway_address.accept();
            }
            if(val == gateway_network_number && gateway_network_number.changed())
            {
                // The network number is written directly, without the separate session.
                CcnGatewaySettings.setBACnetNetworkNumber(gateway_network_number.getInt());
                gateway_network_number.accept();
            }
        }
        finally
        {
            if (gw_cds != null)
                gw_cds.close();
            if (val == gateway_address)
                gateway_address.reset();
            if (val == gateway_network_number)
                gateway_network_number.reset();
        }
    }
    /**
     * Same pattern as the other single-field commits: write, accept, then reset in finally, which
     * runs whether or not the setter throws.
     */
    private void commitCcnRetries(Value val) throws CJException
    {
        if( val == ccn_retries && ccn_retries.changed())
        {
            try
            {
                CcnGatewaySettings.setCcnRetries(ccn_retries.getInt());
                ccn_retries.accept();
            }
            finally
            {
                ccn_retries.reset();
            }
        }
    }
    private void commitBacnetCommTimeout(Value val) throws CJException
    {
        if( val == bacnet_comm_timeout && bacnet_comm_timeout.changed())
        {
            try 
            {
                ServerSettings.setBacnetCommTimeout(bacnet_comm_timeout.getInt());
                bacnet_comm_timeout.accept();
            }
            finally
            {
                bacnet_comm_timeout.reset();
            }
        }
    }
    private void commitBacnetCommRetries(Value val) throws CJException
    {
        if( val == bacnet_comm_retries && bacnet_comm_retries.changed())
        {
            try
            {
                ServerSettings.setBacnetCommRetries(bacnet_comm_retries.getInt());
                bacnet_comm_retries.accept();
            }
            finally
            {
                bacnet_comm_retries.reset();
            }
        }
    }
    /**
     * The three CCN values are written by one combined setter, so an edit to any one of them
     * writes all three; the unchanged ones supply the stored values loaded by updateValue.
     */
    private void commitCcnParameters(Value val)throws CJException
    {
        if((val == gateway_element || val == workstation_element || val == baud_rate ) &&
                (gateway_element.changed() || workstation_element.changed() || baud_rate.changed()) )
        {
            try
            {
                // The argument order here is workstation, gateway, baud, which differs from the
                // field order in the condition above.
                ServerSettings.setCCNParameters(workstation_element.getInt(), gateway_element.getInt(), baud_rate.getInt());
                gateway_element.accept();
                workstation_element.accept();
                baud_rate.accept();
            }
            finally
            {
                gateway_element.reset();
                workstation_element.reset();
                baud_rate.reset();
            }
        }
    }
    /**
     * Four separate blocks, each guarded by settings being present and by val being its own
     * buffer, so only the validated router field is written.
     */
    private void commitBacnetRouterSettings(Value val) throws CJException
    {
        if(settings != null && val == bacnet_router_baud_rate && bacnet_router_baud_rate.changed())
        {
            try
            {
                settings.setBaudRate(bacnet_router_baud_rate.getInt());
                bacnet_router_baud_rate.accept();
            }
            finally
            {
            bacnet_router_baud_rate.reset();
            }
        }
        if(settings != null && val == bacnet_router_mstp_network && bacnet_router_mstp_network.changed())
        {
            try
            {
                settings.setMstpNetwork(bacnet_router_mstp_network.getInt());
                bacnet_router_mstp_network.accept();
            }
            finally
            {
            bacnet_router_mstp_network.reset();
            }
        }
        if(settings != null && val == bacnet_router_rotary && bacnet_router_rotary.changed())
        {
            try
            {
                settings.setRotaryAddress(bacnet_router_rotary.getInt());
                bacnet_router_rotary.accept();
            }
            finally
            {
            bacnet_router_rotary.reset();
            }
        }
        if(settings != null && val == bacnet_router_device_id && bacnet_router_device_id.changed())
        {
            try
            {
                // The router's BACnet device id is set through ServerSettings on the open router
                // node, cast to CoreHWDevice.
                ServerSettings.setBACnetDeviceId((CoreHWDevice) settings.getOpenRouterNode(), bacnet_router_device_id.getInt());
                bacnet_router_device_id.accept();
            }
            finally
            {
            bacnet_router_device_id.reset();
            }
        }
    }
    /**
     * Server and gateway ids form one group: only the changed ones are written, but both buffers
     * are accepted and reset together.
     */
    private void commitAllDeviceIds(Value val) throws CJException
    {
        if( (val == gateway_bacnet_device_id || val == server_bacnet_device_id) &&
                (gateway_bacnet_device_id.changed() || server_bacnet_device_id.changed()))
        {
           try
           {
               if(server_bacnet_device_id.changed())
                    ServerSettings.setServerAndEventRecipientIds( server_bacnet_device_id.getStr());
               if ( gateway_bacnet_device_id.changed())
                    ServerSettings.setBACnetDeviceId(gateway, gateway_bacnet_device_id.getInt());
               gateway_bacnet_device_id.accept();
               server_bacnet_device_id.accept();
            }
            finally
            {
                gateway_bacnet_device_id.reset();
                server_bacnet_device_id.reset();
            }
         }
    }
    private void commitIpAlarmAcknowledger(Value val) throws CJException
    {
        if( val == ip_alarm_acknowledger && ip_alarm_acknowledger.changed() )
        {
            try
            {
                // The alarm-acknowledger and time-broadcaster commits write a boolean read from
                // the buffer with getBool.
                CcnGatewaySettings.setIPAlarmAcknowledger(ip_alarm_acknowledger.getBool());
                ip_alarm_acknowledger.accept();
            }
            finally
            {
                ip_alarm_acknowledger.reset();
            }
       }
    }
    private void commitCcnAlarmAcknowledger(Value val) throws CJException
    {
        if( val == ccn_alarm_acknowledger && ccn_alarm_acknowledger.changed() )
        {
            try
            {
                CcnGatewaySettings.setCCNAlarmAcknowledger(ccn_alarm_acknowledger.getBool());
                ccn_alarm_acknowledger.accept();
            }
            finally
            {
                ccn_alarm_acknowledger.reset();
            }
       }
    }
    private void commitTimeBroadcaster(Value val) throws CJException
    {
        if( val == time_broadcaster && time_broadcaster.changed() )
        {
            try
            {
                CcnGatewaySettings.setCCNTimeBroadcaster(time_broadcaster.getBool());
                time_broadcaster.accept();
            }
            finally
            {
                time_broadcaster.reset();
            }
       }
    }
    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc)
    {
        switch(Field.valueOf(assoc.getExpression()))
        {
            case workstation_element:
            case gateway_element:
                // Limits are passed as strings for fields that have them; the three device-id
                // fields share the same limits, and fields without a case get null.
                return new ControlDataAccessHelper.NumberRestrictions("239", "1", null, null, null, null);
            case server_bacnet_device_id:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "-1", null, null, null, null);
            case gateway_network_number:
                return new ControlDataAccessHelper.NumberRestrictions("65534", "1", null, null, null, null);
            case gateway_bacnet_device_id:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "-1", null, null, null, null);
            case ccn_retries:
                return new ControlDataAccessHelper.NumberRestrictions("5", "1", null, null, null, null);
            case bacnet_router_device_id:
                return new ControlDataAccessHelper.NumberRestrictions("4194303", "-1", null, null, null, null);
            case bacnet_router_rotary:
                return new ControlDataAccessHelper.NumberRestrictions("99", "0", null, null, null, null);
            default:
                return null;
        }
    }

    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        Value val = getValueObjectForAssociation(assoc);

        // A failed cross-field check discards the validated edit and returns details carrying an
        // empty message, without committing anything.
        if(!preValidation(assoc))
        {
            val.reset();
            return new ValidationDetails(assoc.getId(), value, "");
        }
        try
        {
            // Both warning flags are read before the commits, because the commits accept and reset
            // the buffers they inspect.
            boolean affectsNonCommDevices = server_bacnet_device_id.changed();
            boolean affectsCommunications = gateway_network_number.changed() || bacnet_router_mstp_network.changed();

            // While the network is busy, nothing is committed and the buffers keep their pending
            // edits.
            if(new NetworkStatus().isAnythingBusy())
                return new ValidationDetails(staticText.lookup("System_Changes_in_Progress_try_later"), false);
            // Each commit is a no-op unless val is one of its buffers, so at most one group is
            // written per validate.
            commitTimeBroadcaster(val);
            commitCcnAlarmAcknowledger(val);
            commitIpAlarmAcknowledger(val);
            commitAllDeviceIds(val);
            commitCcnParameters(val);
            commitCcnRetries(val);
            commitBacnetCommTimeout(val);
            commitBacnetCommRetries(val);
            commitBacnetRouterSettings(val);
            commitGatewayAddress(val);
            // Set after every commit pass, even one that wrote nothing.
            getWbs().setDownloadableChange(true);

            // The communications warning takes precedence when both flags are set.
            if(affectsCommunications)
                return new ValidationDetails(staticText.lookup("Addressing_changes_may_affect_communcations"), false, true);
            else if(affectsNonCommDevices)
                return new ValidationDetails(staticText.lookup("Addressing_changes_non_communcations"), false, true);
            else
                return ValidationDetails.VALID;
        }
        catch (CJException e)
        {
            // The commit that threw has already reset its buffers in its finally block; the error
            // is shown to the user and returned as the message.
            getWbs().notifyUserOfError(e.getErrorNumber(), e.getMessage());
            return new ValidationDetails(assoc.getId(), value, e.getMessage());
        }
    }

    private boolean preValidation(Association assoc)
    {
        // Device-id fields go through the id uniqueness check, element fields through the element
        // check, and every other field passes.
        fixupGateway();
        Field assocValue = Field.valueOf(((SingleValuedAssociation)assoc).getExpression());

        if( assocValue.equals(Field.server_bacnet_device_id)  || assocValue.equals(Field.gateway_bacnet_device_id) ||
            assocValue.equals(Field.bacnet_router_device_id))
        {
            return validateAllDeviceIds();
        }
        else if(assocValue.equals(Field.workstation_element) || assocValue.equals(Field.gateway_element))
        {
            return validateCcnParameters(assocValue);
        }
        return true;
    }

    private boolean validateAllDeviceIds()
    {
        // The server id must differ from both the gateway and router ids, and the router id from
        // the gateway id; a null id skips its comparisons. For example, server "100" with gateway
        // "100" fails and resets the server and gateway buffers, while the router buffer is kept.
        boolean valid = server_bacnet_device_id.getStr() == null ||
                       (!server_bacnet_device_id.getStr().equals(gateway_bacnet_device_id.getStr()) && !server_bacnet_device_id.getStr().equals(bacnet_router_device_id.getStr()));

        valid &=  bacnet_router_device_id.getStr() == null ||  !bacnet_router_device_id.getStr().equals(gateway_bacnet_device_id.getStr());
         
        if(!valid)
        {
            server_bacnet_device_id.reset();
            gateway_bacnet_device_id.reset();
        }
        return valid;
    }
    private boolean validateCcnParameters(Field field)
    {
        boolean valid = true;
        try
        {
            // Equal workstation and gateway elements, such as 5 and 5, reset both buffers and
            // fail.
            if(workstation_element.getInt() == gateway_element.getInt())
            {
                workstation_element.reset();
                gateway_element.reset();
                return false;
            }
            // Only the element being validated is checked for uniqueness; the switch has no
            // default, so other fields keep valid as true.
            switch(field)
            {
                case gateway_element:
                    valid = isGatewayValid();
                    break;
                case workstation_element:
                    valid = isWorkstationValid();
            }
            return valid;
        }
        catch (CJException cje)
        {
            getWbs().notifyUserOfError(cje.getErrorNumber(), "unable to validate addressing field");
        }
        return valid;
    }
    private boolean isWorkstationValid() throws CJException
    {
        // An unchanged element number passes; a new number must be unique on bus 0, or the buffer
        // is reset.
        if(ServerSettings.getWorkstationElementNumber(cds) != workstation_element.getInt() &&
                !CoreHWDevice.isUniqueCcnBusAndElement(cds, 0, workstation_element.getInt(), false,false))
        {
            workstation_element.reset();
            return false;
        }
        return true;
    }
    private boolean isGatewayValid() throws CJException
    {
        // Same rule as isWorkstationValid, applied to the gateway element and its stored number.
        if(CcnGatewaySettings.getElementNumber(cds) != gateway_element.getInt() && !CoreHWDevice.isUniqueCcnBusAndElement(cds, 0, gateway_element.getInt(), false ,false))
        {
            gateway_element.reset();
            return false;
        }
        return true;
    }

    private void fixupGateway()
    {
        try
        {
            // The gateway is revalidated only when CCN is in use, a CCN group exists and no
            // discovery is running; any CJException is ignored so reads and validation still
            // continue.
            if(ServerSettings.isUseCcn(cds) &&  CoreCcnGroup.exists() &&   !CVuDiscovery.isDiscoveryInProgress(getWbs()))
                CcnGatewaySettings.validateCcnGateway(false);
        }
        catch(CJException cje)
        {
        }
    }

    private WebBrowserSession getWbs()
    {
        // The session's user session must be a WebBrowserSession, or the cast throws
        // ClassCastException.
        return (WebBrowserSession) cds.getUserSession();
    }
}
