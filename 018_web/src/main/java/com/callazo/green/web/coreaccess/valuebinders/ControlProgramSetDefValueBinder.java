/*
 * Supplies the choice list for a definition picker on one equipment or device node and signals
 * when that list may need rebuilding. The constructor registers one inner listener on the children
 * of /defs/equipment and on program file changes. Either event sets isEquipmentDefsChanged under
 * changeLock, and hasChanged returns and clears that flag when polled. getElements rebuilds the
 * choices on each call: the available drivers for a device, or otherwise the user's available
 * equipment definitions plus special handling of the node's current definition. getKeyValuePairs
 * wraps that map in SetDefinitionEntry objects, and close removes both registrations.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlProgramSetDefValueBinder implements NoCoreNodeSetDefinitionValueBinder,
                                                        SetDefinitionValueBinder,
                                                        NoCoreNodeValueBinder
{
	private static final CJTrace trace = new CJTrace(ControlProgramSetDefValueBinder.class);
	public static final String PATH_TO_DEFS_EQUIPMENT = "/defs/equipment";
	private CoreNode locationNode;
	
	/**
	 * Overwritten by each getElements call, so it only holds the names from the most recent build.
	 */
	private List definitionList = null;	// list of names of defs 

	/* Set when the equipment definitions or the program files change;
	 * hasChanged(Association, boolean) reports and clears it when polled.
	 */
	private Boolean isEquipmentDefsChanged = Boolean.FALSE;
	/**
	 * Guards isEquipmentDefsChanged between the listener callbacks, which may arrive on other
	 * threads, and polling in hasChanged.
	 */
	private final Object changeLock = new Object();
	boolean isDriver = false;
	String defaultDisplayText;
	
	ChangeWatchContext notifier;
    ChangeListener watcher = new ChangeListener();
    
    /**
     * One instance serves as both core change watcher and file listener. Both callbacks only raise
     * the flag, and the list itself is rebuilt later by getElements.
     */
    private class ChangeListener extends AbstractChangeWatcher implements CJFileHelper.FileChangeListener
    {
 	   public void childChange(Object parentKey, Long parentDbid)
 	   {
 		   synchronized(changeLock)
 		   {
 			   isEquipmentDefsChanged = true;
 		   }
 	   }

		public void fileChanged() 
		{
			synchronized(changeLock)
			{
				isEquipmentDefsChanged = true;
			}
		}

    }

    /**
     * Watches the equipment definitions and the program files for changes.
     *
     * @param node the CoreNode whose available definitions are listed.
     * @param isDriver true to list the available drivers of a device instead of equipment definitions.
     */
    public ControlProgramSetDefValueBinder(CoreNode node, boolean isDriver)
    {
        locationNode = node;
        notifier = ChangeWatchContext.getWatchContext(locationNode.getSession());
        CoreNode equipmentDefs = locationNode.getSession().getExpectedNode(PATH_TO_DEFS_EQUIPMENT);
        // The same watcher is also added as a program file listener on the next line, so close has
        // to undo both registrations.
        notifier.addWatch(null, equipmentDefs.getDbidObject(), Collections.EMPTY_SET, watcher, true);
        CJFileType.program.getHelper().addFileChangeListener(watcher);
        this.isDriver = isDriver;
        PropertyResource pResource = new PropertyResource(locationNode.getSession().getOperator().getUserLocale(), "StaticText");
        // The text shown for an auto-assigned default is looked up once, in the operator's locale,
        // when the binder is built.
        defaultDisplayText = pResource.lookup("Autoassigned_Default_List_Text");
    }

    /**
     * Marks the association's value as type 14.
     */
    public void setupAssociation(Association assoc)
    {
        ((SingleValuedAssociation) assoc).setValueType((short) 14);
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
    	boolean origEquipmentDefsChanged = false;
    	
    	// Without polling, false is returned and the flag is left set, so a pending change is kept
    	// for the next poll.
    	if ( pollForUpdates ) 
    	{
    		synchronized(changeLock)
    		{
				// Reading and clearing happen under one lock, so a change arriving between the two
				// steps cannot be lost.
				origEquipmentDefsChanged = isEquipmentDefsChanged;
				isEquipmentDefsChanged = Boolean.FALSE;
    		}
    	}
    	
		return origEquipmentDefsChanged;
    }

    /**
     * Returns the SetDef expression for the given association.
     * @param assoc the Association for which the set definition is stored
     * @return "setdef_" followed by the association id
     */
    public String getSetDefinitionExpression(SingleValuedAssociation assoc)
    {
        return "setdef_" + assoc.getId();
    }

    /**
     * Returns the list of key-display pairs, determined based on the provided
     * association, to be used as the domain of the SetDef.
     *
     * @param setDefAssoc the SetDefinitionAssociation
     * @return the list of SetDefinitionEntry objects
     */
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
    {
    	// Entries follow the LinkedHashMap's insertion order: the sorted definitions first, then
    	// any auto-default entry.
    	List setDefEntries = new ArrayList();
    	Map elements = getElements ( setDefAssoc );
    	Set keySet = elements.keySet();
    	Iterator iterator = keySet.iterator();
    	while ( iterator.hasNext() )
    	{
    		String key = (String) iterator.next();
    		setDefEntries.add( new SetDefinitionEntry(key, (String) elements.get(key)) );
    	}
        return setDefEntries;
    }

    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
    	LinkedHashMap linkMap = new LinkedHashMap();
    	String autoDefault = null;
    	// The casts require locationNode to be a CoreHWDevice when listing drivers and a
    	// CoreEquipmentNode otherwise; any other node type throws ClassCastException.
    	if (isDriver)
    	{
    		DeviceNodeHelper helper = new DeviceNodeHelper((CoreHWDevice) locationNode);
    		definitionList = helper.getAvailableDrivers();
    	}
    	else
    	{
	    	EquipmentNodeHelper eqHelper = new EquipmentNodeHelper((CoreEquipmentNode)locationNode);
	    	definitionList = eqHelper.getAvailableEquipmentForUser();
	    	String currentDef = eqHelper.getDefinition();
	    	// When the current definition is not offered, it becomes the auto default if its
	    	// program file exists and the equipment was not user created. Otherwise it is appended
	    	// so the current value still appears. A null definition or a phantom node adds
	    	// nothing.
	    	if (!definitionList.contains(currentDef))
	    	{
	    		if (currentDef != null && !((CoreEquipmentNode)locationNode).isPhantom())
	    		{
	    			if (CJFileType.program.getHelper().createFileFromString(currentDef).exists() &&
	    					!eqHelper.isUserCreated())
	    				autoDefault = currentDef;
	    			else
	    				definitionList.add(currentDef);
	    		}
	    	}
    	}
    	// Sorting uses the names as stored and happens before lowercasing, with numbers inside
    	// names compared by StringWithNumbersComparator in the system locale.
    	Collections.sort(definitionList, new StringWithNumbersComparator(LanguageManager.getSystemLocale()));
    	Iterator iter = definitionList.iterator();
    	while ( iter.hasNext() )
    	{
    		String def = (String)iter.next();
    		// Both key and display text are the lowercased name, so names differing only in case
    		// collapse into one entry.
    		def = def.toLowerCase();
    		linkMap.put ( def, def);
    	}
    	// The auto default goes last, keyed by its name in original case and displayed with
    	// defaultDisplayText instead of the name.
    	if (autoDefault != null)
    	{
    		linkMap.put( autoDefault, defaultDisplayText );
    	}
    	return linkMap;
    }
    
    /**
     * Closes the watch context and removes the file listener that were both registered in the
     * constructor.
     */
    public void close()
    {
        notifier.close();
        CJFileType.program.getHelper().removeFileChangeListener(watcher);
    	
    }

	/**
	 * This binder defines no key or display attribute and no allowed rule, so these getters return
	 * null and the setters discard their input.
	 */
	public NodeAttribute getAttributeForKey()
	{
		return null;
	}

	public NodeAttribute getAttributeForDisplay()
	{
		return null;
	}

	public void setAttributeForKey(NodeAttribute attributeForKey)
	{
		
	}

	public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
	{
		
	}

	public String getAllowedRuleString()
	{
		return null;
	}

	public void setAllowedRuleString(String allowedRuleString)
	{
		
	}
    
}
