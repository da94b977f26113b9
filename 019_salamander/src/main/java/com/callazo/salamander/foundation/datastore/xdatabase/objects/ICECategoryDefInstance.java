/*
 * Holds one ICE category of an equipment: its flags and sort order are stored in the row, and its
 * display name is a localized resource under resourceID. The ICE children are fetched by category
 * ID through the mapper on each call and are never cached. update compares the incoming values
 * with the current ones, raises the equipment version on any difference, and then writes the name
 * resource and the row. delete and copy cascade over the children, the linked CCN properties and,
 * for delete, the name resource.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICECategoryDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICECategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ICECategoryDefInstance implements ICECategoryDef {
	private SALCrossDatabase database;

	private long id;
	private boolean multiselect;
	/**
	 * A primitive long, so the category always points at some equipment ID. getEquipment and
	 * incrementEquipmentVersions look it up on each call.
	 */
	private long equipmentID;
	private long resourceID;
	private long sortOrder;
	private boolean showInSpec;
	private boolean showInEngineering;
	private boolean publish;

	public ICECategoryDefInstance(SALCrossDatabase database) {
		this.database = database;
	}

	/******************************
	 * ICECategoryDef Interface Methods
	 *******************************/
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getDBTableName() {
		return database.iceCategoryTable.tableSchema.getName();
	}

	public boolean isMultiSelect() {
		return multiselect;
	}

	public void setIsMultiSelect(boolean multiselect) {
		this.multiselect = multiselect;
	}

	public long getEquipmentID() {
		return equipmentID;
	}

	public void setEquipmentID(long equipmentID) {
		this.equipmentID = equipmentID;
	}

	public EquipmentDef getEquipment() {
		return EquipmentMapper.findByID(database, equipmentID);
	}

	public void setEquipment(EquipmentDef equipmentDef) {
		this.equipmentID = equipmentDef.getID();
	}

	public long getResourceID() {
		return resourceID;
	}

	public void setResourceID(long resourceID) {
		this.resourceID = resourceID;
	}

	public long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isShowInSpec() {
		return showInSpec;
	}

	public void setShowInSpec(boolean showInSpec) {
		this.showInSpec = showInSpec;
	}

	public boolean isShowInEngineering() {
		return showInEngineering;
	}

	public void setShowInEngineering(boolean showInEngineering) {
		this.showInEngineering = showInEngineering;
	}

	public boolean isPublish() {
		return publish;
	}

	public void setPublish(boolean publish) {
		this.publish = publish;
	}

	/**
	 * Unlike the one-argument setter, this saves the row at once. With includeChildren, each ICE
	 * receives the same flag and includeChildren, so the change cascades down through the ICEs as
	 * well.
	 */
	public void setPublish(boolean publish, boolean includeChildren) {
		setPublish(publish);
		if (includeChildren) {
			List<ICEDef> iceList = getICE();
			for (ICEDef iceDef : iceList) {
				iceDef.setPublish(publish, includeChildren);
			}
		}
		try {
			ICECategoryMapper.save(database, this);
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	public List<ICEDef> getICE() {
		return ICEMapper.findByIceCategoryID(database, id);
	}

	public List<ICEDef> getICE(SalPreferences salPreferences) {
		return ICEMapper.findByICECategory(database, id, salPreferences);
	}

	public String getDisplayName(Locale locale) {
		return ResourceMapper.getResourceString(database, locale, getResourceID());
	}

	public void setDisplayName(Locale locale, String displayName) {
		ResourceMapper.setResourceString(database, locale, getResourceID(), displayName);
	}

	/**
	 * The version check must run before the setters, because it reads the current state.
	 * setDisplayName writes the resource immediately, and setPublish saves the row, so the final
	 * save writes it a second time.
	 */
	public void update(Locale locale, String displayName, boolean isMultiSelect, long sortOrder, boolean showInSpec,
	                   boolean showInEngineering, boolean publish, boolean publishChildren) {
		if (shouldUpdateEquipmentVersion(locale, displayName, isMultiSelect, sortOrder, showInSpec, showInEngineering,
				publish)) {
			incrementEquipmentVersions();
		}
		setDisplayName(locale, displayName);
		setIsMultiSelect(isMultiSelect);
		setSortOrder(sortOrder);
		setShowInSpec(showInSpec);
		setShowInEngineering(showInEngineering);
		setPublish(publish, publishChildren);
		save();
	}

	private boolean shouldUpdateEquipmentVersion(Locale locale, String displayName,
	                                             boolean isMultiSelect, long sortOrder, boolean showInSpec,
	                                             boolean showInEngineering, boolean publish) {
		// A null displayName throws a NullPointerException. Only the name in the given locale is
		// compared, so for example an unchanged English name counts as equal even if other locales
		// differ.
		if (!displayName.equals(getDisplayName(locale))) {
			return true;
		}
		if (isMultiSelect != isMultiSelect()) {
			return true;
		}
		if (sortOrder != getSortOrder()) {
			return true;
		}
		if (showInSpec != isShowInSpec()) {
			return true;
		}
		if (showInEngineering != isShowInEngineering()) {
			return true;
		}
		if (publish != isPublish()) {
			return true;
		}
		return false;
	}

	public void save() {
		try {
			ICECategoryMapper.save(database, this);
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A child that fails to delete sets the result to false but does not stop the loop. Any
	 * exception afterwards skips the remaining steps, so a failed category delete leaves the
	 * resource in place.
	 */
	public boolean delete() {
		boolean result = true;
		try {
			Iterator iterator = getICE().iterator();
			while (iterator.hasNext()) {
				ICEDef iceDef = (ICEDef) iterator.next();
				if (!iceDef.delete()) {
					result = false;
				}
			}
			CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
			if (ccnPropertiesDef != null) {
				ccnPropertiesDef.delete();
			}
			// Versions are raised while the category row still exists. getEquipment itself does
			// not depend on that row.
			incrementEquipmentVersions();
			ICECategoryMapper.delete(database, id);
			ResourceMapper.delete(database, resourceID);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public ICECategoryDef copy(Locale locale, EquipmentDef equipmentDef, boolean copySortOrder) {
		// When the sort order is not copied, a value that is unique among the target equipment's
		// categories is chosen instead.
		long sortOrder = getSortOrder();
		if (!copySortOrder) {
			sortOrder = SALDefinitionUtility.getUniqueSortOrder(equipmentDef.getICECategories());
		}
		ICECategoryDef copiedIceCategoryDef = null;
		try {
			copiedIceCategoryDef =
					ICECategoryMapper.createICECategoryDef(database, locale, getDisplayName(locale), isMultiSelect(),
							equipmentDef, sortOrder,
							isShowInSpec(), isShowInEngineering(), isPublish());
		} catch (DatabaseException e) {
			e.printStackTrace();
			// If the new category cannot be created, null is returned and no CCN properties or
			// children are copied.
			return null;
		}

		CcnPropertiesDef ccnPropertiesDef = CCNPropertiesMapper.findByRelatedObject(database, this);
		if (ccnPropertiesDef != null) {
			ccnPropertiesDef.copy(copiedIceCategoryDef);
		}

		List<ICEDef> iceDefs = getICE();
		for (ICEDef iceDef : iceDefs) {
			// Each child ICE is copied under the new category, with true passed as the third
			// argument.
			iceDef.copy(locale, copiedIceCategoryDef, true);
		}
		return copiedIceCategoryDef;
	}

	public void incrementEquipmentVersions() {
		// If no equipment matches equipmentID and the mapper returns null, this throws a
		// NullPointerException.
		getEquipment().incrementVersion();
	}

	/*****************************
	 * Standard Modeled Object Methods
	 *******************************/

	public String toString() {
		return "id=" + id + " equipmentID=" + equipmentID + " resourceID=" + resourceID + " multiselect=" + multiselect + " sortOrder=" + sortOrder + " showInSpec=" + showInSpec + " showInEngineering=" + showInEngineering + " publish=" + publish;
	}

	public boolean equals(Object object) {
		if (!(object instanceof ICECategoryDef)) {
			return false;
		} else {
			ICECategoryDef otherObject = (ICECategoryDef) object;
			// Compares only the row fields. The display name lives in the resource table and is
			// not part of equality. hashCode uses the same fields, so the two stay consistent.
			return (otherObject.getID() == id) &&
					(otherObject.getEquipmentID() == equipmentID) &&
					(otherObject.getResourceID() == resourceID) &&
					(otherObject.isMultiSelect() == multiselect) &&
					(otherObject.isShowInSpec() == showInSpec) &&
					(otherObject.isShowInEngineering() == showInEngineering) &&
					(otherObject.isPublish() == publish) &&
					(otherObject.getSortOrder() == sortOrder);
		}
	}

	public int hashCode() {
		return Objects.hash(id, equipmentID, resourceID, multiselect, showInSpec, showInEngineering, publish, sortOrder);
	}
}
