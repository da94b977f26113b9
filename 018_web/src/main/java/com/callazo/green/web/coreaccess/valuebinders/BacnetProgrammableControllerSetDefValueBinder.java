/*
 * Builds the list of BACnet controllers offered as the parent of equipment at a location. The list
 * holds the location's own entry plus each non-virtual controller below the program limit, found
 * by walking sites and networks from the network location, and is sorted by address.
 * getKeyValuePairs turns these into path and device-name pairs. As a side effect it records a
 * default controller key: the location's own entry if listed, or the sole entry.
 * getDefaultControllerKey is therefore meaningful only after getKeyValuePairs. The remaining
 * SetDefinitionValueBinder methods do nothing or return null.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDeviceDataEntry;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.discovery.bacnet.DiscoveryDataAttribute;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class BacnetProgrammableControllerSetDefValueBinder implements SetDefinitionValueBinder,
                                                                     NoCoreNodeSetDefinitionValueBinder {

    /**
     * Orders entries by their Address attribute, compared with StringWithNumbersComparator for the
     * system locale.
     */
    public final Comparator ADDRESS_SORTER = new Comparator<DataEntry>() {
        StringWithNumbersComparator stringComparator = new StringWithNumbersComparator(LanguageManager.getSystemLocale());

        @Override
        public int compare(DataEntry node1, DataEntry node2) {
            String address1 = (String) node1.getAttribute(DiscoveryDataAttribute.Address.attr());
            String address2 = (String) node2.getAttribute(DiscoveryDataAttribute.Address.attr());

            return stringComparator.compare(address1, address2);
        }
    };

    CoreNode location;
    CoreNode networkLocation;
    /**
     * Set only by getKeyValuePairs and never cleared, so a value from an earlier call stays if
     * neither default case applies later.
     */
    String defaultController;
    /**
     * Creates a binder to produce a list of possible controller parents.
     * @param location The location of the Equipment node being edited.
     */
    public BacnetProgrammableControllerSetDefValueBinder(CoreNode location, String networkLocation) {
        CoreNode networkLocationNode = null;
        // A non-null networkLocation is parsed as a dbid. With null, the parent of the location's
        // device is used. Any failure, such as a non-numeric string or no device, is swallowed and
        // leaves the network location null.
        try {
            if (networkLocation != null) {
                Long networkLocationDbid = new Long(networkLocation);
                networkLocationNode = location.getSession().getNode(networkLocationDbid);
            } else {
                networkLocationNode = location.findMyDevice().getParent();
            }
        } catch (Throwable t) {
          //couldnt get parent
        }
        this.networkLocation = networkLocationNode;
        this.location=location;
    }

    /**
     * Gets list of the location's controller and all programmable controllers under the network location.
     * @param node The node whose session is used.
     * @return List<DataEntry> The list of programmable controllers.
     */
    public synchronized List getProgrammableControllers(CoreNode node){
        BacnetDiscoveryDataAccessLayer dataAccess = new BacnetDiscoveryDataAccessLayer(node.getSession());
        List childCache = new ArrayList();
        DataEntry locationEntry=null;
        DataEntry networkEntry=null;
        try {
        // The location's entry goes in first, replaced by its virtual entry when it is virtual. A
        // failed lookup just leaves it out.
        try {
          locationEntry = dataAccess.queryById(location.getDbidObject());
          if(locationEntry.isVirtual()) {
            childCache.add(locationEntry.getVirtualEntry());
          } else {
            childCache.add(locationEntry);
          }
        } catch (CJException e) {
        //couldn't get entry for location for some reason
        }
        
        try {
          if (networkLocation != null) {
            networkEntry = dataAccess.queryById(networkLocation.getDbidObject());
          }
        } catch (CJException e) {
          //couldn't get entry for network location for some reason
        }
        
        // Called with a null start when there is no network entry. The result is not deduplicated
        // against the location entry added above.
        childCache.addAll(getProgrammableDevices(networkEntry,dataAccess));
        } finally {
        // The data access layer is closed even if a query throws, and the list is sorted only
        // afterwards.
        dataAccess.close();
        }
        Collections.sort(childCache,ADDRESS_SORTER);
        return childCache;
      
    }

    /**
     *
     * @param start the node to start searching from
     * @param dataAccess the dataAccess to use to get the device entries
     * @return all controllers under start that are below the program limit
     */
    private List<DataEntry> getProgrammableDevices(DataEntry start, DataAccessLayer dataAccess) {
      // The start entry counts when it is below the program limit and not virtual. Sites and
      // networks are searched recursively, while other children are checked but not descended
      // into.
      List<DataEntry> children = dataAccess.getChildren(start);
      List<DataEntry> programmable = new ArrayList<DataEntry>();
      if(start!=null) {
        if(isBelowProgramLimit(start) && !start.isVirtual()) {
          programmable.add(start);
        }
      }
      for(DataEntry dataEntry:children) {
        if(isNetwork(dataEntry) || isSite(dataEntry)) { //need to enter site and network to look for devices
          programmable.addAll(getProgrammableDevices(dataEntry,dataAccess));
        } else {
          if(isBelowProgramLimit(dataEntry) && !dataEntry.isVirtual()) {
            programmable.add(dataEntry);
          }
        }
      }
      return programmable;
     
    }

  private boolean isNetwork(DataEntry entry) {
    // The attribute must be Boolean.TRUE, so a missing or null value counts as false. The same
    // holds for the two checks below.
    return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()));
  }

  private boolean isSite(DataEntry entry) {
    return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsSite.attr()));
  }
  
  private boolean isBelowProgramLimit(DataEntry entry) {
    return Boolean.TRUE.equals(entry.getAttribute(DiscoveryDataAttribute.IsBelowProgramLimit.attr()));
  }
  
  @Override
  public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
        List<DataEntry> progDevEntries = getProgrammableControllers(location);
        List<SetDefinitionEntry> pairs = new ArrayList<SetDefinitionEntry>();
        // Keys are compared as String.valueOf paths, so the location matches an entry whose path
        // renders to the same text.
        String locationKey = String.valueOf(location.getPath());
        for (DataEntry dataEntry:progDevEntries) {
          // Entries that are not BacnetDeviceDataEntry instances are dropped from the pairs.
          if(dataEntry instanceof BacnetDeviceDataEntry) { //only support controllers for right now
            String key = String.valueOf(dataEntry.getPath()) ;
            String display = String.valueOf(dataEntry.getAttribute(DiscoveryDataAttribute.DeviceName.attr()));
            if(locationKey.equals(key)) {
              defaultController = key;            
            }
            pairs.add(new SetDefinitionEntry(key,display));
          }
        }

        // A single pair always becomes the default, overriding any location match. With several
        // pairs and no match, the default keeps its earlier value.
        if (pairs.size() == 1) {
          defaultController = pairs.get(0).getKey();
        }

        return pairs;
    }

    @Override
    public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
        // For example, the expression "x" gives "x_setdef".
        return assoc.getExpression() + "_setdef";
    }

    public String getDefaultControllerKey() {
        return this.defaultController;
    }

    @Override
    public NodeAttribute getAttributeForKey() {
        // The key and display attributes, the allowed rule and getElements are not used by this
        // binder. Getters return null and setters ignore their arguments.
        return null;  
    }

    @Override
    public NodeAttribute getAttributeForDisplay() {
        return null;  
    }

    @Override
    public void setAttributeForKey(NodeAttribute attributeForKey) {

    }

    @Override
    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {

    }

    @Override
    public String getAllowedRuleString() {
        return null;  
    }

    @Override
    public void setAllowedRuleString(String allowedRuleString) {
        
    }

    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        return null;  
    }
}
