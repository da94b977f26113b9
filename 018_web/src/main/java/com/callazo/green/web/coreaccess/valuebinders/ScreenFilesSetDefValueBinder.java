package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.core.utility.ScreenFileHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  This SetDefValueBinder creates a SetDefinition with a list of the available
 *  screen files (or only the .kpd files).  This can be assigned to a stringAssociation to 
 *  allow the user to choose from the preexisting screen files.
 *
 */
public class ScreenFilesSetDefValueBinder implements NoCoreNodeSetDefinitionValueBinder, SetDefinitionValueBinder, NoCoreNodeValueBinder, Closeable {
    private static final CJTrace trace = new CJTrace(ScreenFilesSetDefValueBinder.class);
    String defaultDisplayText;
    boolean kpdOnly = false;//Flag for if it should use only kpd files or both .kpd and .screen files, by default use both.

    private class BACviewChangeWatcher implements CJFileHelper.FileChangeListener {
        public void fileChanged() {
            // Set by the file helper's callback and cleared by hasChanged. One flag is shared by
            // every association using this binder.
            hasChanged = true;
        }
    }

    BACviewChangeWatcher watcher = new BACviewChangeWatcher();
    boolean hasChanged = false;

    /**
     *  Constructor for ScreenFilesSetDefValueBinder
     * @param defaultDisplayText  The display string for the empty key
     *      that should be displayed when no key is set.  If this is set
     *      to null, then the blank listvalue is not displayed.  If not null,
     *      show the list value at the top of the drop down and set it as the first entry
     * @param kpdOnly  whether to list only .kpd files
     */
    public ScreenFilesSetDefValueBinder(String defaultDisplayText, boolean kpdOnly) {
        this.defaultDisplayText = defaultDisplayText;
        this.kpdOnly = kpdOnly;
        // Registering here keeps this binder referenced by the screen file helper until close
        // removes the listener.
        CJFileType.screenfile.getHelper().addFileChangeListener(watcher);
    }


    /**
     *  Get the elements to go into this set definition as key/display pairs.
     */
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
        List setDefEntries = new ArrayList();
        Map elements = getElements(setDefAssoc);
        Set keySet = elements.keySet();
        for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Pairs follow the order of getElements, since its map keeps insertion order.
            setDefEntries.add(new SetDefinitionEntry(key, (String) elements.get(key)));
        }
        return setDefEntries;
    }

    /**
     *  Returns the SetDefinition name for this Association.  Placed here to make sure the id
     *  is added when needed
     *
     * @param assoc The association to be used as the basis of the set defintion
     *
     * @return the Set definition expression that should be evaluated against this
     * 	association to find the definition entries
     */
    public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
        // For example, id 12 gives "setdef_12".
        return "setdef_" + assoc.getId();
    }

    /**
     *  This implementation maps the path of each available screen file
     *  to its file name.
     */
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {

        LinkedHashMap linkMap = new LinkedHashMap();
        List fileList = null;
        // LinkedHashMap keeps insertion order, so the blank "" key, when present, comes first,
        // ahead of the files in the helper's order. Duplicate paths collapse into one entry.
        if (defaultDisplayText != null)
            linkMap.put("", defaultDisplayText);

        if (this.kpdOnly)
            fileList = ScreenFileHelper.getAvailableKpdPaths();
        else
            fileList = ScreenFileHelper.getAvailableScreenFilePaths();


        String base = "";

        base = ScreenFileHelper.createRelativePath(ScreenFileHelper.getBacviewSaveDirectory()) + "/";

        for (Iterator iter = fileList.iterator(); iter.hasNext();) {
            String display;
            String view = (String) iter.next();
            display = view;
            // The display is the text after the last "/", e.g. "x/y/main.kpd" shows "main.kpd". A
            // path with no "/" is shown whole.
            display = view.substring(view.lastIndexOf("/") + 1, view.length());
            linkMap.put(view, display);
        }
        return linkMap;
    }


    /**
     *  Returns true once after the screen files have changed.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Reports a change only once: the first call after a change returns true and resets the
        // flag, whatever association is passed.
        if (hasChanged) {
            hasChanged = false;
            return true;
        }
        return false;
    }


    public void close() {
        CJFileType.screenfile.getHelper().removeFileChangeListener(watcher);
    }

    // Following setters and getters are required by interface NoCoreNodeValueBinder
    public NodeAttribute getAttributeForKey() {
        // Entries come from screen file paths, not core node attributes, so these accessors return
        // null and the setters do nothing.
        return null;
    }


    public NodeAttribute getAttributeForDisplay() {
        return null;
    }


    public void setAttributeForKey(NodeAttribute attributeForKey) {
    }


    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
    }


    public void setupAssociation(Association assoc) {
    }


    public String getAllowedRuleString() {
        return null;
    }


    public void setAllowedRuleString(String allowedRuleString) {
    }
}
