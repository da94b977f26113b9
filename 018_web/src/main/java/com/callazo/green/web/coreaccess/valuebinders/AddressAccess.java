/*
 * Gives one read, validate and write interface over a single address attribute of a hardware
 * device, and construct picks the concrete variant from the expression's attribute. For
 * MAC_ADDRESS the variant depends on the kind of device: a CCN gateway is checked first, then an
 * IP device, and anything else gets plain MAC handling. NAT, subnet mask and default gateway each
 * have their own class. Editability combines operator privilege 214, the variant's isPresent and
 * the shared isConnectionActive check. Most setAddress overrides validate before writing the
 * device attribute, while Gateway hands the address to CcnWeb2ConnectionManager instead.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionManager;

public abstract class AddressAccess {
    private static final CJTrace trace = new CJTrace(AddressAccess.class);
    /**
     * These flags are passed as the second argument of CJCommUtility.validateIpAddress, so the
     * call sites read as allowing or refusing a port.
     */
    private static final boolean ALLOW_PORT = true;
    private static final boolean DONT_ALLOW_PORT = false;

    /**
     * info.node is cast to CoreHWDevice without a check, so a non-device node raises
     * ClassCastException. Attributes are compared with ==, so info.attribute must be the same
     * constant object as the CoreNode field.
     */
    public static AddressAccess construct(CoreNode.ExpInfo info) throws CoreExpressionException {
        CoreHWDevice device = (CoreHWDevice) info.node;

        if (info.attribute == CoreNode.MAC_ADDRESS) {

            // The order matters: a CCN gateway on a BACNET_IP network gets Gateway, not Ip,
            // because the gateway test runs first.
            if (isCcnGateway(device))
                return new Gateway(device);

            else if (isIpDevice(device))
                return new Ip(device);

            return new Mac(device);
        }

        if (info.attribute == CoreNode.NAT_ADDRESS)
            return new Nat((CoreHWDevice) info.node);
        
        if (info.attribute == CoreNode.SUBNET_MASK)
          return new SubnetMask(((CoreHWDevice) info.node));

        if (info.attribute == CoreNode.DEFAULT_GATEWAY)
          return new DefaultGateway(((CoreHWDevice) info.node));
        

        // Any attribute other than the four handled above is rejected here.
        throw new CoreExpressionException("Could not find an address object for " + info.exp);
    }

    public abstract boolean isEditable();

    public abstract String getAddress();

    public abstract void setAddress(String address) throws CJDataValueException;

    public abstract void validateAddress(String address) throws CJDataValueException;

    public abstract MediaType getMediaType();
    
    /**
     * Returns true by default. SubnetMask and Nat override it so that the address is reported
     * absent where it does not apply.
     */
    public boolean isPresent() {
      return true;
    }

    private static boolean isCcnGateway(CoreHWDevice device) {
        try {
            // If isCCNGateway throws, the device is treated as not being a gateway rather than
            // failing construct.
            return device instanceof CoreBACnetHWDevice
                   && ((CoreBACnetHWDevice) device).isCCNGateway();
        }
        catch (CJException e) {
            return false;
        }
    }

    private static boolean isIpDevice(CoreHWDevice device) {
        // A device in this category is never treated as IP, even when its network is BACNET_IP.
        if (device.isInCategory(134221824))
            return false;

        // Assumes the device's parent is a CoreNetwork; any other parent type fails the cast.
        return ((CoreNetwork) device.getParent()).getMediaType() == MediaType.BACNET_IP;
    }

    protected boolean isConnectionActive(CoreNode device) {
        try {
            // A device with no connection, or one whose lookup throws, counts as inactive, so its
            // address stays editable. Only CONNECTED and CONNECTING count as active.
            Connection connection = ConnectionManager.getConnection(device.findMyConnectionPoint());
            if (connection == null)
                return false;
            Connection.State state = connection.getState();
            return state == Connection.CONNECTED || state == Connection.CONNECTING;
        } catch (CJException e) {
            return false;
        }
    }

    /**
     * Checks the value currently stored rather than a new one, and turns a validation failure into
     * false.
     */
    public boolean isValid() {
        try {
            validateAddress(getAddress());
            return true;
        } catch (CJDataValueException e) {
            return false;
        }
    }

    public static class Mac extends AddressAccess {
        CoreHWDevice device;

        public Mac(CoreHWDevice device) {
            this.device = device;
        }


        @Override
        public boolean isEditable() {
            // Editing requires privilege 214 and no live connection. The MAC variant has no
            // isPresent condition.
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                   && !isConnectionActive(device);
        }

        @Override
        public String getAddress() {
            return device.getAttribute(CoreNode.MAC_ADDRESS, "");
        }

        @Override
        public void setAddress(String address) throws CJDataValueException {
            // Validation runs before the attribute is set, so a rejected address never reaches the
            // device.
            validateAddress(address);
            device.setAttribute(CoreNode.MAC_ADDRESS, address);
            if (trace.general)
                trace.info("MAC address set to "+address);
        }

        @Override
        public void validateAddress(String address) throws CJDataValueException {
            //must be a valid non-IP (MAC) address
            try {
                CJCommUtility.validateNonIpAddress(address);
            } catch (CJException e) {
                throw new CJDataValueException(e.getMessage(), e);
            }

            // another device in the network might have this new address
            if (!((CoreNetwork) device.getParent()).isUniqueMacAddress(address, device))
                throw new CJDataValueException(address + " is not a unique address. Addresses must be unique" +
                                               " among the node's siblings on a network.");
        }

        @Override
        public MediaType getMediaType() {
            // The media type is the parent network's, unlike the IP-only variants below, which
            // return a fixed BACNET_IP.
            CoreNetwork myNetwork = (CoreNetwork) device.getParent();
            return myNetwork.getMediaType();
        }
    }

    static public class Ip extends Mac {
        public Ip(CoreHWDevice device) {
            super(device);
        }

        @Override
        public void validateAddress(String address) throws CJDataValueException {
            try {
                CJCommUtility.validateIpAddress(address, true);
            } catch (CJException e) {
                throw new CJDataValueException(e.getMessage(), e);
            }
        }
    }

    public static class Gateway extends Ip {
        public Gateway(CoreHWDevice device) {
            super(device);
        }

        @Override
        public void setAddress(String address) throws CJDataValueException {

            try {
                CcnWeb2ConnectionManager manager = new CcnWeb2ConnectionManager(device);
                manager.setCcnIpAddress(address, device.getSession());
            } catch (CJException e) {
                throw new CJDataValueException("Failed to set address on CCN Gateway", e);
            }
        }
    }

    public static class SubnetMask extends AddressAccess {
      
      CoreHWDevice device;
      
      public SubnetMask(CoreHWDevice device) {
        this.device = device;
      }
      @Override
      public boolean isPresent() {
        // A subnet mask exists only for devices that isIpDevice accepts.
        return isIpDevice(device);
      }
      @Override
      public boolean isEditable() {
        return device.getSession().getOperator().hasFunctionalPrivilege(214)
        && isPresent()
        && !isConnectionActive(device);
      }
      
      @Override
      public String getAddress() {
        return device.getAttribute(CoreNode.SUBNET_MASK,""); 
      }
      
      @Override
      public void setAddress(String nat) throws CJDataValueException {
          // The write is refused when the field is not editable, even for a valid value. Lacking
          // the privilege or having an active connection also produces this "does not support"
          // message.
          if (!isEditable()) {
            throw new CJDataValueException("This location does not support subnet masks");
          }
          
          validateAddress(nat); //throws a CJDataValueException if fail
          device.setAttribute(CoreNode.SUBNET_MASK,nat);
          if(trace.general)
              trace.info("Subnet mask set to "+nat);
      }
      
      @Override
      public void validateAddress(String address) throws CJDataValueException {
          // validated with the same rules as an IP address, without a port
          try {
              // A mask uses the IP address syntax rules but may not carry a port.
              CJCommUtility.validateIpAddress(address, DONT_ALLOW_PORT);
          } catch (CJException e) {
              throw new CJDataValueException("Invalid Subnet mask Address "
                                                   + '"' + address + "\": " + e.getMessage(), e);
          }
      }
      
      @Override
      public MediaType getMediaType() {
          // Always reports BACNET_IP, whatever the device's network actually is.
          return MediaType.BACNET_IP;
      }
      
      
    }
    
    /**
     * Reuses SubnetMask's presence, editability, validation and media type, but reads and writes
     * the DEFAULT_GATEWAY attribute instead.
     */
    public static class DefaultGateway extends SubnetMask {
    
      public DefaultGateway(CoreHWDevice device) {
        super(device);
      }
      
      @Override
      public String getAddress() {
        return device.getAttribute(CoreNode.DEFAULT_GATEWAY, "");
      }
      
      @Override
      public void setAddress(String ip) throws CJDataValueException {
        if (!isEditable()) {
          throw new CJDataValueException("This location does not support default gateway");
        } else {
          validateAddress(ip);
          device.setAttribute(CoreNode.DEFAULT_GATEWAY, ip);
          if(trace.general)
              trace.info("Default gateway set to "+ip);
        }
      }  
        
    }
    
    

    public static class Nat extends AddressAccess {
        CoreHWDevice device;

        public Nat(CoreHWDevice device) {
            this.device = device;
        }

        @Override
        public boolean isPresent() {
            try {
                // findMySite runs before the media check, so a device with no site returns false
                // through the catch. The result is also assumed to be a CoreSiteNode.
                CoreSiteNode site = (CoreSiteNode) device.findMySite();

                if (!isNatPossible(device))
                    return false;

                // NAT is shown only when the network allows it and the site both enables NAT and
                // has devices behind it.
                return site.isNatEnabled() && site.areDevicesBehindNat();
            }
            catch (CoreNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isEditable() {
            return device.getSession().getOperator().hasFunctionalPrivilege(214)
                    && isPresent()
                    && !isConnectionActive(device);
        }

        @Override
        public String getAddress() {
            // Returns an empty string when the device has no NAT address.
            return device.getAttribute(CoreNode.NAT_ADDRESS, ""); // if no value, return empty string
        }

        @Override
        public void setAddress(String nat) throws CJDataValueException {
            if (!isEditable()) {
                throw new CJDataValueException("This location does not support NAT");
            }
            validateAddress(nat); //throws a CJDataValueException if fail
            device.setAttribute(CoreNode.NAT_ADDRESS,nat);
            if(trace.general)
                trace.info("NAT address set to "+nat);
        }

        @Override
        public void validateAddress(String address) throws CJDataValueException {
            if (isNatBad(address))
                throw new CJDataValueException("Invalid NAT Address "
                                                   + '"' + address + '"');

            try {
                // Unlike the subnet mask and default gateway, a NAT address may carry a port.
                CJCommUtility.validateIpAddress(address, ALLOW_PORT);
            } catch (CJException e) {
                throw new CJDataValueException("Invalid NAT Address "
                                                   + '"' + address + "\": " + e.getMessage(), e);
            }

        }

        @Override
        public MediaType getMediaType() {
            return MediaType.BACNET_IP;
        }

        private boolean isNatBad(String natAddr) {
            return natAddr == null || natAddr.length() == 0 || natAddr.equals("0.0.0.0");
        }

        protected static boolean isNatPossible(CoreNode device) {
            // NAT is possible on a BACNET_IP network, or on a CMNET network whose parent has node
            // type 105. A missing network means it is not possible.
            try {
                CoreNetwork myNetwork = (CoreNetwork) device.findMyNetwork();
                final MediaType mediaType = myNetwork.getMediaType();

                return mediaType == MediaType.BACNET_IP
                       || (mediaType == MediaType.CMNET && myNetwork.getParent().getNodeType() == 105);
            }
            catch (CoreNotFoundException e) {
                return false;
            }
        }
    }
}
