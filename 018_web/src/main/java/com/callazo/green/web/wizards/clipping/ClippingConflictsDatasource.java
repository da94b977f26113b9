package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.controller.proxy.ImportConflict;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.wizards.WebWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Datasource class for list of import conflicts. This datasource creates a dataset for viewing and interacting with
 * the list of import conflicts. Filtering is controlled by the "filter" query parameter.
 * 
 * <p>Anatomy:<ul>
 * <li>Member Values</li>
 * 	<ul>
 *  <li>ISSUE_FIELD</li>
 *  <li>IMPORTED_NODE_FIELD</li>
 * 	<li>DETAILS_FIELD</li>
 *  <li>ID_PREFIX</li>
 * 	</ul> 
 * <li>Methods</li>
 *  <ul>
 *  <li>ClippingConflictsDatasource(XmlTemplate xmltemplate, PrimitiveAssociator assocset)</li>
 *  <li>getValue(Association assoc)</li>
 * 	<li>getValue(Association assoc, QueryParameters qparms)</li> 
 *  <li>setValueImpl(Association assoc, XmlChangeSet changeSetFromClient)</li>
 *  <li>updateRowCallback(OperationUpdate update, HierarchicalDatasetRow currentRow)</li>
 *  <li>validate(Association assoc, String primaryKey)</li>
 * 	<li>ensureEditability(Association assoc) </li>
 *  <li>isConflictResolvable(ImportConflict conflict)</li>
 *  <li>createConflictResolutionCell(ImportConflict conflict)</li>
 *  <li>updateDetails(HierarchicalDatasetRow currentRow, ImportConflict conflict)</li>
 *  <li>setReferenceName(CoreNode node, String value)</li>
 *  <li>setSiteNumber(CoreSiteNode site, String value)</li>
 *  <li>setNetworkNumber(CoreNetwork network, String value)</li>
 *  <li>setDeviceId(CoreHWDevice device, String value)</li>
 *  <li>setMacAddress(CoreHWDevice device, String value)</li>
 *  <li>addRestrictionsToCell(HierarchicalDatasetCell cell, CoreNode node)</li>
 *  </ul> 
 * </ul> </p>
 *  
 */
public class ClippingConflictsDatasource extends AbstractDataSource {
	
    /**Wizard controller*/
    private ClippingImportWebWizard wizard;
    /**Issue field*/
    public static final String ISSUE_FIELD = "issue";
    /**Node being imported*/
    public static final String IMPORTED_NODE_FIELD = "importedNode";
    /**Issue details*/
    public static final String DETAILS_FIELD = "details";
    /**Conflict identifier*/
    public static final String ID_PREFIX = "conflict";
	
	/**
	 * Initializes object with expected primitive binder.
	 */
	public ClippingConflictsDatasource(XmlTemplate xmltemplate,
			PrimitiveAssociator assocset) {
		super(xmltemplate, assocset);
		// The wizard is looked up from the user session behind the associator's core data session.
		// The cast requires that session's wizard to be a ClippingImportWebWizard.
		wizard = (ClippingImportWebWizard) WebWizard.getInstance((WebBrowserSession) assocset.getCoreDataSession().getUserSession());
	}

    /**
     * Simple utility method that just calls getValue(assoc, null).
     */
    public String getValue(Association assoc) throws CoreExpressionException
    {
    	// With no query parameters there is no filter, so the filter code is 0 and only severity
    	// level 0 conflicts are listed.
    	return getValue(assoc, null);
    }


	/**
	 *  <b>Method Overview: </b><br>  Gets an XML document representing the HierarchicalDataset. The query parameters
	 *  are used to honor filtering control settings.
	 */
	public String getValue(Association assoc, QueryParameters qparms)
			throws CoreExpressionException {
        LibraryInfo libraryInfo = wizard.getLibraryContainer();
		HierarchicalDataset hds = getDatasourceHds();

        // Runs before the rows are built so that edits to a config-tree association can be written
        // back later.
        ensureEditability(assoc);
		
		/* Reset the data source for this call. */
		hds.reset();
		/* When the XML is actually streamed, we do not want sub entities included */
		hds.setRecurse(false);

       /*
        * Scan through the list of conflicts to determine which qualify for inclusion in the 
        * dataset to be returned. Every entry in the list will be a conflict object; the
        * need for the filter will arise when the user tab back and forth between the basic 
        * location panel and this panel. Conflict object are generated based on the basic
        * location data.
        */
		QueryParameter filterParam = null;
		if (null != qparms)
			filterParam = qparms.getParameter("filter");
		// Counts only accepted rows, so ids run conflict0, conflict1 and so on without gaps when
		// entries are filtered out.
		int currentIndex = 0;
		
		List<ImportConflict> list = libraryInfo.getPostConflicts().getConflicts();
		Iterator<ImportConflict> iter = list.iterator();
		
		while(iter.hasNext()) {
			ImportConflict conflict = iter.next();
			ProxyConflictConstant code = conflict.getCode();
			int level = ProxyConflictConstant.getImportSeverityLevel(code);
			int filterCode;

			// A missing or empty filter means 0. A non-numeric value throws NumberFormatException.
			// For example, "-1" lists everything and "2" lists only level 2.
			if (null != filterParam && null != filterParam.getValue() && !"".equalsIgnoreCase(filterParam.getValue()))
				filterCode = Integer.parseInt(filterParam.getValue());
			else
				filterCode = 0;
			
			// Runs once per conflict, so with an empty conflict list the wizard's stored filter is
			// left unchanged.
			wizard.setPostImportFilter(filterCode);
			
			/*  Negative filter code: accept everything. Otherwise only accept entries whose severity level matches the filter code. */ 
			if (filterCode < 0 || filterCode == level) {
				HierarchicalDatasetRow conflictRow = null;
				/* Create the row conflict row instance.*/
				conflictRow = hds.createRow(ClippingConflictsDatasource.ID_PREFIX + currentIndex++);
				/*
				 * To attach the conflict object to this pass. The conflict object is needed for editing. The suggested
				 * technique is to create a mapping between the row (within the Datasource object) and the ImportConflict
				 * instance used when iterating through the conflict list. 
				 */
			    LinearMapEntryId mapEntryId = new LinearMapEntryId(conflictRow.getId());
			   
			    // updateRowCallback casts the row mapping back to ConflictLinearHdsMapEntry to
			    // reach the conflict, so every row must carry this type.
			    LinearHdsMapEntry entry = new ConflictLinearHdsMapEntry(mapEntryId, conflict);
			   
			    conflictRow.setDataSourceMapping(entry);
				/* Create each of the cells. */
			    HierarchicalDatasetCell issueCell = hds.createCell(ClippingConflictsDatasource.ISSUE_FIELD); 
				HierarchicalDatasetCell importedNodeCell = hds.createCell(ClippingConflictsDatasource.IMPORTED_NODE_FIELD);
				HierarchicalDatasetCell detailsCell = hds.createCell(ClippingConflictsDatasource.DETAILS_FIELD);
				
				/* now set the values for the cells */
				issueCell.setValue(conflict.getUserMessage());
				// A conflict without a node shows an empty imported-node name.
				importedNodeCell.setValue(conflict.getCoreNode() == null ? "" : conflict.getCoreNode().getDisplayName());
				detailsCell.setValue(conflict.getDetails());
				
				/* This conflict will appear as a row in the data source. */
				conflictRow.append(issueCell).append(importedNodeCell).append(detailsCell);
				
				// Only resolvable conflicts get a fourth, editable cell.
				if (isConflictResolvable(conflict)) 
					conflictRow.append(createConflictResolutionCell(conflict));
				  
				hds.append(conflictRow);
			}
			else
				continue;
		}
		
		return hds.asPrettyXml();
	}

	/**
	 * Makes the association writable when it refers to the config tree and is not writable yet.
	 * @param assoc - Primitive association containing node information
	 */
	private void ensureEditability(Association assoc) {
		if (assoc instanceof PrimitiveAssociation) {
			PrimitiveAssociation primAssoc = (PrimitiveAssociation) assoc;
			// Only the config tree node qualifies, and its path is matched case-insensitively. An
			// association that is already writable is left as it is.
			if ("/trees/config".equalsIgnoreCase(primAssoc.getNode().getPath()) && !primAssoc.isWritable())
				primAssoc.setWritable();
		}
	}

	/**
	 *  <b>Method Overview: </b><br> Given that the conflict object is bound to a list that may include lines pertaining to improper default values, further filter the set 
	 *  of non-conflicts. At present, there are five categories of user actionable conflicts:
	 *  <ol><li>REFERENCE_NAME</li><li>SITE_NUMBER</li><li>NETWORK_NUMBER</li><li>DEVICE_ID</li><li>MAC_ADDRESS</li></ol>
	 * 
	 * @param conflict - Instance of ImportConflict
	 * @return Boolean value indicating if the conflict matches one of the actionable conflict categories.
	 */
	private boolean isConflictResolvable(ImportConflict conflict) {
		ProxyConflictConstant code = conflict.getCode();
		
		// The null check comes first because the resolution cell and every setter dereference the
		// node. Exactly five codes are editable.
		return (conflict.getCoreNode() != null && (code == ProxyConflictConstant.REFERENCE_NAME || 
				code == ProxyConflictConstant.SITE_NUMBER || code == ProxyConflictConstant.NETWORK_NUMBER || 
				code == ProxyConflictConstant.DEVICE_ID || code == ProxyConflictConstant.MAC_ADDRESS));
	}

	/**
	 *  <b>Method Overview: </b><br>  This routine is called when the conflict may be resolved.
	 * @param conflict - Instance of ImportConflict
	 * @return This the cell in the conflict resolution column associated with a row.
	 */
	private HierarchicalDatasetCell createConflictResolutionCell(ImportConflict conflict) {
		ProxyConflictConstant code = conflict.getCode();
		// The cell is named by the code string. updateRowCallback routes changes by comparing
		// primitive ids with these same strings, so the two must stay in step.
		HierarchicalDatasetCell conflictCell = getDatasourceHds().createCell(code.toString());
		
		addRestrictionsToCell(conflictCell, conflict.getCoreNode());
		
		// DEVICE_ID shows the INSTANCE_NUMBER attribute, while setDeviceId writes through
		// setDeviceNumber.
		if (code == ProxyConflictConstant.REFERENCE_NAME)
			conflictCell.setValue(conflict.getCoreNode().getReferenceName());
		else if (code == ProxyConflictConstant.SITE_NUMBER)
			conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.SITE_NUMBER));
		else if (code == ProxyConflictConstant.NETWORK_NUMBER)
			conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.NETWORK_NUMBER));
		else if (code == ProxyConflictConstant.DEVICE_ID)
			conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.INSTANCE_NUMBER));
		else if (code == ProxyConflictConstant.MAC_ADDRESS)
			conflictCell.setValue(conflict.getCoreNode().getAttribute(CoreNode.MAC_ADDRESS));
		return conflictCell;
	}

	/**
	 * <b>Method Overview: </b><br> Applies the client's change set to the dataset.
	 */
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
    	getDatasourceHds().applyChanges(changeSetFromClient);
    }

	public boolean updateRowCallback(OperationUpdate update, HierarchicalDatasetRow currentRow) 
    	throws AbstractDataSourceCallbackException {
    	  	    	
       	// Reset once per call, not per change. One failing change leaves the result failed even if
       	// later changes in the same update succeed.
       	updateFailed = ValidationDetails.VALID;
        ImportConflict conflict = ((ConflictLinearHdsMapEntry) currentRow.getDataSourceMapping()).conflict;
        XmlChangeValue[] updatedCells = update.getLinearValueList();
        
        for(int i = 0; i < updatedCells.length; i++)
        {
            XmlChangeValue change = updatedCells[i];
            // The primitive id is the resolution cell's name, that is, the conflict code string.
            String code = change.getPrimitiveId();
            String value = change.getPrimitiveValue();
            	
            try {
                if(code.equals(ProxyConflictConstant.REFERENCE_NAME.toString())) {
               		setReferenceName(conflict.getCoreNode(), value);
                }
                else if(code.equals(ProxyConflictConstant.SITE_NUMBER.toString())) { 
                    // The casts require the node type to match the code. Only
                    // AbstractDataSourceCallbackException becomes a client message below. A
                    // ClassCastException leaves this method.
                    setSiteNumber((CoreSiteNode) conflict.getCoreNode(), value);
                }
                else if(code.equals(ProxyConflictConstant.NETWORK_NUMBER.toString())) {
                    setNetworkNumber((CoreNetwork) conflict.getCoreNode(), value);
                }
                else if(code.equals(ProxyConflictConstant.DEVICE_ID.toString())) {
                    setDeviceId((CoreHWDevice) conflict.getCoreNode(), value);
                }
                else if(code.equals(ProxyConflictConstant.MAC_ADDRESS.toString())) {
                    setMacAddress((CoreHWDevice) conflict.getCoreNode(), value);
                }
                
                /* Record the new value and refresh the details cell. */
                conflict.setNewValue(value);
                
                // Runs after setNewValue so that the details cell shows the conflict's updated
                // text. The new value is recorded even when the setter returned early because the
                // value was unchanged.
                updateDetails(currentRow, conflict);
            }
            catch (AbstractDataSourceCallbackException e) {
             	List<JscriptMsg> errorHandler = new ArrayList<JscriptMsg>();
               	// The message is escaped with CJIO.js for the script string. The row id is
               	// inserted as it is; it has the form conflict3.
               	errorHandler.add(new JscriptSimple("window.parent.handleError(\"" + currentRow.getId() + "\", \"" + CJIO.js(e.getMessage())+ "\");"));
                /* Makes the following validation report the failure to the client. */
                updateFailed = new ValidationDetails(errorHandler);
            }
        }
        // The binder is told this datasource changed even when every change failed.
        List<String> changed = new ArrayList<String>();
        changed.add(getDatasourceId());
        ((PrimitiveBinder)getAssociator()).changedPrimIds(changed);
        
        // Always returns true. Failures reach the client only through validate().
        return true; 
    }

    /**
	 * Method targeted to update the user-facing details portion of the conflict resolution mechanism.
	 */
    private void updateDetails(HierarchicalDatasetRow currentRow, ImportConflict conflict) {
        try {
			// Marks both the cell and the row as changed. A row without a details cell is skipped
			// silently.
			currentRow.getCell(ClippingConflictsDatasource.DETAILS_FIELD).setValue(conflict.getDetails()).setChanged(true);
			currentRow.setChanged(true);
		} catch (CellNotFoundException e1) {
		}
    }
    
    /** Validation result of the last row update. */
    ValidationDetails updateFailed = ValidationDetails.VALID;

    /** 
     * Returns the validation result of the last row update.
     */
	public ValidationDetails validate(Association assoc, String primaryKey) {
	    // Returns the result of the most recent update, whatever association or key is asked
	    // about.
	    return updateFailed;
	}

	private void setReferenceName(CoreNode node, String value) throws AbstractDataSourceCallbackException {
	    // An unchanged value returns early, so resubmitting the current name does not fail the
	    // uniqueness check against the node itself.
	    if (value.equals(node.getReferenceName())) return;

        try { // reference names have to be unique!
            // If the name resolves under the parent, it is taken. A CoreExpressionException means
            // no node has that name, so the name is set.
            node.getParent().evalToNode(value);
            throw new AbstractDataSourceCallbackException("Reference name " + value + " is not unique for " + node.getParent());
        } catch (CoreExpressionException e) { // good, there's no node with the reference name
            node.setReferenceName(value);
        }
	}

	private int parseNumber(String label, String value) throws AbstractDataSourceCallbackException {
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        throw new AbstractDataSourceCallbackException(label + " " + value + " is not a number", e);
	    }
	}

	private void setSiteNumber(CoreSiteNode site, String value) throws AbstractDataSourceCallbackException {
	    int siteNumber = parseNumber("Site number", value);
	    // As with reference names, an unchanged number skips the uniqueness check, which would
	    // otherwise find this site itself.
	    if (siteNumber == site.getIntAttribute(CoreNode.SITE_NUMBER)) return;

        if (CoreSiteNode.isUniqueSiteNumber(site.getSession(), siteNumber))
            site.setIntAttribute(CoreNode.SITE_NUMBER, siteNumber);
        else
            throw new AbstractDataSourceCallbackException("Site number " + value + " is not unique for " + site);
	}

	private void setNetworkNumber(CoreNetwork network, String value) throws AbstractDataSourceCallbackException {
	    int networkNumber = parseNumber("Network number", value);
	    if (networkNumber == network.getNetworkNumber()) return;

	    // Network numbers only have to be unique among networks of the same node type.
	    if (CoreNetwork.isUniqueNetworkNumber(network.getSession(), network.getNodeType(), networkNumber))
		    network.setNetworkNumber(networkNumber);
	    else
		    throw new AbstractDataSourceCallbackException("Network number " + value + " is not unique for " + network);
	}

	private void setDeviceId(CoreHWDevice device, String value) throws AbstractDataSourceCallbackException {
	    int deviceId = parseNumber("Device Id", value);

	    if (deviceId == device.getDeviceNumber()) return;

	    if (CoreHWDevice.isUniqueDeviceNumber(device.getSession(), deviceId))
	        device.setDeviceNumber(deviceId);
	    else
	        throw new AbstractDataSourceCallbackException("Device Id " + value + " is not unique for " + device);
	}

	private void setMacAddress(CoreHWDevice device, String value) throws AbstractDataSourceCallbackException {
	    // MAC addresses are checked for validity against the parent network's media type, not for
	    // uniqueness. The parent must be a CoreNetwork.
	    if (value.equals(device.getAttribute(CoreNode.MAC_ADDRESS))) return;

	    CoreNetwork network = (CoreNetwork) device.getParent();
	    try {
	        if(CoreNetworkUtility.isValidMacAddress(value, network.getMediaType()))
	            device.setAttribute(CoreNode.MAC_ADDRESS, value);
	        else
	            throw new AbstractDataSourceCallbackException("Mac Address " + value + " is not valid for " + device);
	    } catch (CJDataValueException e) {
	        // Wrapped so that updateRowCallback reports the failure to the client like any other
	        // rejected value.
	        throw new AbstractDataSourceCallbackException("Failed to set Mac Address", e);
	    }
	}

	ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();
	
    private void addRestrictionsToCell(HierarchicalDatasetCell cell, CoreNode node) {
        // Numeric bounds and resolution come from the helper. Length, charset and the null flag
        // come straight from node attributes.
        ControlDataAccessHelper.NumberRestrictions restrictions = dataAccessHelper.getNumberRestrictions(node);
        cell.setMinimum(restrictions.primitiveMinimum);
        cell.setMaximum(restrictions.primitiveMaximum);
        cell.setResNumerator(restrictions.primitiveResNum);
        cell.setResDenominator(restrictions.primitiveResDenom);
        cell.setResTolerance(restrictions.primitiveResTolerance);
        cell.setPrecision(restrictions.primitivePrecision);
        cell.setMaxLength(node.getAttribute(CoreNode.MAXLENGTH));
        cell.setCharset(node.getAttribute(CoreNode.CHARSET));
        cell.setAllowNull(node.getAttribute(CoreNode.ALLOWNULL));
    }
    
    /**
     *  <b>Method Overview: </b><br>  This class provides the mechanism by which non-contiguous data object may be 
     *  associated with a row within the dataset.
     *  <ul> 
     *  <li><b>ConflictLinearHdsMapEntry</b>(LinearMapEntryId mapEntryId, ImportConflict conflict)</li>
     *  <li>conflict</li> 
     *  </ul>
     * 
     */
	private static class ConflictLinearHdsMapEntry extends LinearHdsMapEntry {
		/**The ImportConflict object to bind to the dataset row*/
		public ImportConflict conflict;
		
		/**
		 * Initializes object with data set row id and ImportConflict object.
		 * @param mapEntryId - LinearMapEntryId object
		 * @param conflict - ImportConflict object
		 */
		private ConflictLinearHdsMapEntry(LinearMapEntryId mapEntryId, ImportConflict conflict) {
			super(mapEntryId);
			this.conflict = conflict;
		}
	}
}
