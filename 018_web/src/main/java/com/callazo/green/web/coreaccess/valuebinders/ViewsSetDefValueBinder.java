/*
 * Builds the list of selectable view files for a node's set-definition field and reports when that
 * list may be out of date. The constructor registers one watcher on the node's action-set file set
 * node and as a view-file listener; either event sets a shared flag that hasChanged returns once
 * and then clears. getElements rebuilds an ordered key-to-label map from the available view files
 * filtered by the binder's UI type, and getKeyValuePairs wraps it as entries. close undoes both
 * registrations.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CjvActionInfo;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.util.SetDefinitionEntry;
import com.callazo.green.web.util.ViewFileUpdateHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewsSetDefValueBinder
        implements NoCoreNodeSetDefinitionValueBinder, SetDefinitionValueBinder, NoCoreNodeValueBinder, Closeable {
   /**
    * No per-association setup is needed; all state is prepared in the constructor.
    */
   @Override
   public void setupAssociation(Association assoc) {
   }

   /**
    * Watch context from the node's session, obtained in the constructor and closed in close().
    */
   ChangeWatchContext notifier;

   /**
    * Reports a pending change at most once: a true result resets the flag, so a second call
    * without a new event returns false. Both parameters are ignored.
    */
   @Override
   public boolean hasChanged(Association assoc, boolean pollForUpdates) {
      if (hasChanged) {
         hasChanged = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A single watcher serves both registrations, so close can remove the same listener instance.
    */
   ViewChangeWatcher watcher = new ViewChangeWatcher();
   boolean hasChanged = false;

   /**
    * Callbacks only mark the binder changed without saying what changed, so the whole list is
    * rebuilt by the next getElements call.
    */
   private class ViewChangeWatcher extends AbstractChangeWatcher implements CJFileHelper.FileChangeListener {
      public void childChange(Object parentKey, Long parentDbid) {
         ViewsSetDefValueBinder.this.hasChanged = true;
      }

      public void fileChanged() {
         ViewsSetDefValueBinder.this.hasChanged = true;
      }
   }

   private static final CJTrace trace = new CJTrace(ViewsSetDefValueBinder.class);
   protected static ViewHelper.ViewInfoUpdateInterface updateInterface = new ViewHelper.ViewInfoUpdateInterface() {
      @Override
      public void updateViewInfo() {
      }
   };

   private CoreNode locationNode;
   private String uiType = null;
   /**
    * Decides whether the "default" entry is added and whether the equipment's default view name is
    * looked up.
    */
   private Boolean isEquipmentNode = Boolean.FALSE;
   /**
    * Localized label used for the default entries in getElements.
    */
   String defaultDisplayText;

   public ViewsSetDefValueBinder(CoreNode node, String uiType) {
      locationNode = node;
      this.uiType = uiType;

      // equipment node types
      isEquipmentNode = (locationNode.getNodeType() == 207) ||
            (locationNode.getNodeType() == 302);

      final PropertyResource pResource = new PropertyResource(locationNode.getSession().getOperator().getUserLocale(), "StaticText");

      defaultDisplayText = pResource.lookup("Autoassigned_Default_List_Text");

      // register to watch for file system changes so any view file add/delete can be reflected in the list
      notifier = ChangeWatchContext.getWatchContext(locationNode.getSession());
      // If no action-set file set node exists, the exception is swallowed and only the view-file
      // listener registered below reports changes.
      try {
         // add watch on file set node
         final CoreNode fileSetNode = ActionSetHelper.getFileSetNode(locationNode, "action-set");
         notifier.addWatch(fileSetNode.getDbidObject(), fileSetNode.getDbidObject(), Collections.emptySet(), watcher, true);
      } catch (CoreNotFoundException e) {
         // ignored
      }

      // save this instance within the user session
      locationNode.getSession().getUserSession().put(getClass().getName(), this, true);

      // register listener for view file additions/deletions/modifications
      CJFileType.view.getHelper().addFileChangeListener(watcher);
   }

   @Override
   public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
      // Unique per association id; for example, id 42 yields "setdef_42".
      return "setdef_" + assoc.getId();
   }

   @Override
   public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc) {
      // Entries keep the map's insertion order: sorted view files first, then the attached view,
      // then "default".
      List<SetDefinitionEntry> setDefEntries = new ArrayList<>();
      Map<String, String> elements = getElements(setDefAssoc);
      Set<String> keySet = elements.keySet();
      Iterator it = keySet.iterator();

      String key;
      while (it.hasNext()) {
         key = (String) it.next();
         setDefEntries.add(new SetDefinitionEntry(key, elements.get(key)));
      }

      return setDefEntries;
   }

   @Override
   public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
      // Stays null unless the node is equipment and single view assignment is on; then
      // equals(null) in the loop is false and no default-view entry is produced.
      String equipmentsDefaultView = null;
      if (isEquipmentNode && CoreProduct.doesSingleViewAssignment())
         equipmentsDefaultView = (new EquipmentNodeHelper((CoreEquipmentNode) locationNode)).getDefaultViewName();

      final LinkedHashMap<String, String> linkMap = new LinkedHashMap<>();

      // Copied into a list so it can be sorted; File ordering is by pathname, which keeps the map
      // order stable between calls.
      final List<File> viewFileList = new ArrayList(CJFileType.view.getHelper().findAvailable());
      Collections.sort(viewFileList);

      for (File view : viewFileList) {
         ActionSetFileInfo fileInfo;
         try {
            fileInfo = ActionSetFileInfo.getFileInfo(view);

            // only append UI info of whats DEFINED in the view file
            String locUiType = fileInfo.getSupportedUiString();
            // Files whose supported UI string differs from uiType, ignoring case, are skipped
            // entirely.
            if (locUiType.equalsIgnoreCase(uiType)) {
               // Valid view files map the helper's string form of the file to its file name. Any
               // other file is kept only if it is the equipment's default view and still exists,
               // labelled with the default text.
               if ((fileInfo instanceof ViewFileInfo) && isValidViewFile(fileInfo)) {
                  String value = fileInfo.getFile().getName(); // use the file name as the value
                  String key = CJFileType.view.getHelper().createStringFromFile(view);
                  linkMap.put(key, value);
               } else {
                  boolean isDefaultView = fileInfo.getFile().getName().equals(equipmentsDefaultView);
                  if (isDefaultView && fileInfo.getFile().exists()) {
                     String key = ViewFileUpdateHelper.getViewKey(fileInfo);
                     linkMap.put(key, defaultDisplayText);
                  }
               }
            }
         } catch (CJInvalidFileException e) {
            // An unreadable file is logged and skipped; the loop continues with the next file.
            trace.error("Could not create view file info for " + view.getName());
         }
      }

      // The view currently attached to the node is added even if the filter above left it out, so
      // the current selection stays displayable; containsKey keeps any existing label.
      ActionSetFileInfo equipmentsCurrentView = ViewFileUpdateHelper.getSingleAttachedViewFile(locationNode);
      if (equipmentsCurrentView != null) {
         String key = ViewFileUpdateHelper.getViewKey(equipmentsCurrentView);
         if (!linkMap.containsKey(key))
            linkMap.put(key, equipmentsCurrentView.getNameRelativeToHomeDirectory());
      }

      // Equipment nodes instead show their default through the default view file entry above.
      if (!isEquipmentNode) {
         // Add the default option for non-equipment nodes.
         linkMap.put("default", defaultDisplayText);
      }

      return linkMap;
   }

   /**
    * Without single view assignment every ViewFileInfo passes. With it, only the first action info
    * is checked, and it must be signed correctly and selectable; a file with no action info
    * passes.
    */
   private boolean isValidViewFile(ActionSetFileInfo fileInfo) {
      boolean isValid = true; // default

      // with single view assignment, only the first action info decides whether the view is valid and selectable
      if (CoreProduct.doesSingleViewAssignment()) {
         final List<CjvActionInfo> actionInfoList = fileInfo.getActionInfo();
         Iterator actionInfoIterator = actionInfoList.iterator();
         if (actionInfoIterator.hasNext()) {
            CjvActionInfo info = (CjvActionInfo) actionInfoIterator.next();
            return info.isSignedCorrectly() && ViewFileInfo.isViewSelectable(info);
         }
      }
      return isValid;
   }

   /**
    * Values come from view files rather than node attributes, so the attribute and rule accessors
    * return null and the setters store nothing.
    */
   @Override
   public NodeAttribute getAttributeForKey() {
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
   public void close() {
      if (notifier != null)
         notifier.close();
      if (watcher != null)
         CJFileType.view.getHelper().removeFileChangeListener(watcher);
   }
}
