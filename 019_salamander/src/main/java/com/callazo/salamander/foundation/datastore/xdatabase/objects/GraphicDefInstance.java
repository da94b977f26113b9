/*
 * Holds one stored graphic symbol: its raw bytes, name, size flag and identifier, linked to an
 * option, an ICE or an equipment through nullable IDs that are resolved through the mappers on
 * every call. Whenever the code needs a parent, it checks the option first, then the ICE, then the
 * direct equipment. Edits and deletes raise the equipment version through that parent. The
 * three-argument update stages a source-control entry, which save writes after the graphic row and
 * then clears. Copy, delete and i18n processing create or remove the graphic's key usages
 * alongside the row.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.green.common.salamander.EquipmentVersionHandler;
import com.callazo.green.common.salamander.i18n.SymbolLocalizer;
import com.callazo.green.common.salamander.i18n.ViewSymbolLocalizer;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.GlobalICEReferenceDef;
import com.callazo.salamander.foundation.datastore.definitions.GraphicDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SourceControlDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyDef;
import com.callazo.salamander.foundation.datastore.definitions.i18n.KeyUsageDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.GraphicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.I18NKeyUsageMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SourceControlMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GraphicDefInstance implements GraphicDef {
	private SALCrossDatabase database;

	private long id;
	/**
	 * Null means no link of that kind. All three can be set at once, and the getters then pick the
	 * first one in the option, ICE, equipment order.
	 */
	private Long equipmentID;
	private Long iceID;
	private Long optionID;
	private String symbolName;
	private byte[] data;
	private boolean largeSize;
	private GraphicIdentifier identifier;

	private String comment;
	/**
	 * Staged data for the next source-control record. A null parent_name means nothing is pending,
	 * and saveSourceControl treats -1 in parent_id as cleared.
	 */
	private long parent_id;
	private String parent_name;
	private String source_id;

	public GraphicDefInstance(SALCrossDatabase database) {
		this.database = database;
	}

	/******************************
	 *  GraphicDef Interface methods...
	 *******************************/

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getDBTableName() {
		return database.graphicTable.tableSchema.getName();
	}

	public Long getEquipmentID() {
		return equipmentID;
	}

	public void setEquipmentID(Long equipmentID) {
		this.equipmentID = equipmentID;
	}

	public void setEquipment(EquipmentDef equipment) {
		this.equipmentID = equipment.getID();
	}

	/**
	 * Each call queries the database again. A graphic with both an optionID and an equipmentID
	 * reports the option's equipment, and the direct equipmentID is ignored.
	 */
	public EquipmentDef getEquipment() {
		if (optionID != null) {
			return getOption().getEquipment();
		} else if (iceID != null) {
			return getICE().getEquipment();
		} else if (equipmentID != null) {
			return EquipmentMapper.findByID(database, equipmentID);
		} else {
			return null;
		}
	}

	public Long getICEID() {
		return iceID;
	}

	public void setICEID(Long iceID) {
		this.iceID = iceID;
	}

	public void setICE(ICEDef ice) {
		this.iceID = ice.getID();
	}

	public ICEDef getICE() {
		if (iceID == null) {
			return null;
		} else {
			return ICEMapper.findByID(database, iceID);
		}
	}

	public String getSymbolName() {
		return symbolName;
	}

	public void setSymbolName(String symbolName) {
		this.symbolName = symbolName;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isLargeSize() {
		return largeSize;
	}

	public void setIsLargeSize(boolean largeSize) {
		this.largeSize = largeSize;
	}

	public Long getOptionID() {
		return optionID;
	}

	public void setOptionID(Long optionID) {
		this.optionID = optionID;
	}

	public OptionDef getOption() {
		if (optionID == null) {
			return null;
		} else {
			return OptionMapper.findByID(database, optionID);
		}
	}

	public void setOption(OptionDef optionDef) {
		this.optionID = optionDef.getID();
	}

	public GraphicIdentifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(GraphicIdentifier identifier) {
		this.identifier = identifier;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public void setParentID(long parent_id) {
		this.parent_id = parent_id;
	}

	public long getParent_id() {
		return parent_id;
	}

	public void setParentName(String parent_name) {
		this.parent_name = parent_name;
	}

	public String getParentName() {
		return parent_name;
	}

	public void setSourceID(String sourceID) {
		source_id = sourceID;
	}

	public String getSource_id() {
		return source_id;
	}

	/**
	 * The check runs before the setters, so it compares against the stored values. No
	 * source-control fields are staged here, so save writes a history record only if an earlier
	 * call left one pending.
	 */
	public void update(String symbolName, boolean isLargeSize) {
		if (shouldUpdateEquipmentVersion(symbolName, isLargeSize)) {
			incrementEquipmentVersions();
		}
		setSymbolName(symbolName);
		setIsLargeSize(isLargeSize);
		save();
	}

	public void update(String symbolName, boolean isLargeSize, String comment) {
		if (shouldUpdateEquipmentVersion(symbolName, isLargeSize)) {
			incrementEquipmentVersions();
		}
		setSymbolName(symbolName);
		setIsLargeSize(isLargeSize);
		setComment(comment);
		// The parent is chosen in the same order as getEquipment, and each getOption, getICE or
		// getEquipment call is a separate lookup. If nothing is linked, the staged fields stay as
		// they were. getIdentifier must be non-null in every branch, or toString throws a
		// NullPointerException.
		if(getOption() != null) {
			setSourceID(getIdentifier().toString());
			setParentID(getOption().getID());
			setParentName(database.optionTable.tableSchema.getName());
		}
		else if(getICE() != null) {
			setSourceID(getIdentifier().toString());
			setParentID(getICE().getID());
			setParentName(database.iceTable.tableSchema.getName());
		}
		else if(getEquipment() != null) {
			setSourceID(getIdentifier().toString());
			setParentID(getEquipment().getID());
			setParentName(getEquipment().getDBTableName());
		}
		save();
	}

	/**
	 * A null symbolName argument throws a NullPointerException. For example, a stored "Pump" with
	 * largeSize false, updated to "Pump" with largeSize true, returns true because only the size
	 * differs.
	 */
	private boolean shouldUpdateEquipmentVersion(String symbolName, boolean isLargeSize) {
		if (!symbolName.equals(getSymbolName())) {
			return true;
		}
		if (isLargeSize != isLargeSize()) {
			return true;
		}
		return false;
	}

	/**
	 * The source-control record is written only after the graphic row saved without error. A
	 * DatabaseException is rethrown unchecked, so callers are told about the failure.
	 */
	public void save() {
		try {
			GraphicMapper.save(database, this);
			saveSourceControl();
		} catch (DatabaseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * After the record is written, the staged fields are reset, so a second save does not write a
	 * duplicate entry. The comment is cleared too, even though it is also part of the graphic row.
	 */
	public void saveSourceControl() throws DatabaseException {
		if(parent_name != null) {
			SourceControlMapper.createSourceControlDef(database, parent_id, parent_name, SourceControlDef.Type.Graphic, source_id, database.getCurrentUserName(), comment, symbolName, data);

			comment = null;
			parent_id = -1;
			parent_name = null;
			source_id = null;
		}
	}

	public boolean delete() {
		// Versions are raised first, while the parent links can still be resolved. Key usages are
		// removed before the row. If the row delete then fails, those usages stay deleted, and the
		// method returns false instead of throwing.
		incrementEquipmentVersions();
		List<KeyUsageDef> keyUsageDefs = I18NKeyUsageMapper.findByParentIDAndTable(database, getID(), database.graphicTable.tableSchema.getName());
		for (KeyUsageDef keyUsageDef : keyUsageDefs) {
			keyUsageDef.delete();
		}
		try {
			GraphicMapper.delete(database, id);
		} catch (DatabaseException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public GraphicDef copy(EquipmentDef equipmentDef, ICEDef iceDef, OptionDef optionDef) {
		try {
			// The copy's comment names the source equipment as "Copied from: <reference
			// name>-<full version>", built from its major and minor versions.
			EquipmentDef equipment = getEquipment();
			String comment;
			if(equipment != null) {
				EquipmentVersionHandler versionHandler = new EquipmentVersionHandler(equipment.getMajorVersion(), equipment.getMinorVersion());
				comment = "Copied from: " + equipment.getReferenceName() + "-" + versionHandler.getFullVersion();
			} else {
				comment = "copied from unknown equipment";
			}

			GraphicDef newGraphicDef =
					GraphicMapper.createGraphicDef(database, getData(), comment, getSymbolName(), optionDef, equipmentDef,
							iceDef, isLargeSize(), getIdentifier());
			// Usages are looked up under this graphic's ID and recreated against the new graphic's
			// ID in the same table.
			List<KeyUsageDef> keyUsageDefs = I18NKeyUsageMapper.findByParentIDAndTable(database, getID(), getDBTableName());
			if (!keyUsageDefs.isEmpty()) {
				// With no equipment given, it is taken from the option, or failing that from the
				// ICE. It stays null if neither was passed.
				if (equipmentDef == null) {
					if (optionDef != null) {
						equipmentDef = optionDef.getEquipment();
					} else if (iceDef != null) {
						equipmentDef = iceDef.getEquipment();
					}
				}
				for (KeyUsageDef keyUsageDef : keyUsageDefs) {
					keyUsageDef.copy(newGraphicDef.getID(), getDBTableName(), equipmentDef);
				}
			}
			return newGraphicDef;
		} catch (DatabaseException e) {
			// A DatabaseException is printed and swallowed, and the caller receives null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the first parent found has its versions raised. Option and ICE parents delegate to
	 * their own incrementEquipmentVersions.
	 */
	public void incrementEquipmentVersions() {
		if (null != getOption()) {
			getOption().incrementEquipmentVersions();
		} else if (null != getICE()) {
			getICE().incrementEquipmentVersions();
		} else if (null != getEquipment()) {
			getEquipment().incrementVersion();
		}
	}

	public void processInternationalizedResources() {
		// The symbol bytes are parsed with the database's default locale. Each non-blank text
		// becomes a key, with one usage per equipment reference. Blank or whitespace-only strings
		// are skipped.
		Locale defaultLocale = SupportedLocaleMapper.getDefaultLocale(database);
		SymbolLocalizer symbolLocalizer = new ViewSymbolLocalizer(getData(), defaultLocale);
		List<EquipmentDef> equipmentDefs = getI18NEquipmentReferences();
		try {
			Collection<String> staticTextList = symbolLocalizer.getLocalizableText();
			for (String string : staticTextList) {
				if (string.trim().length() > 0) {
					KeyDef keyDef = I18NKeyMapper.createKeyDef(database, string);
					for (EquipmentDef equipmentDef : equipmentDefs) {
						I18NKeyUsageMapper.createKeyUsageDef(database, id, database.graphicTable.tableSchema.getName(), equipmentDef, keyDef);
					}
					// getEquipment resolves through the option or ICE, so this extra usage with
					// null equipment is added only when no parent yields an equipment.
					if (null == getEquipment()) {
						// also add a key usage with no equipment for symbols that stand alone
						I18NKeyUsageMapper.createKeyUsageDef(database, id, database.graphicTable.tableSchema.getName(), null, keyDef);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Could not process i18n info for graphic symbol - " + getSymbolName() + " where graphic_id = " + getID());
			e.printStackTrace();
		}
	}

	/**
	 * The ICE's global references are used only when getEquipment finds nothing, which for an
	 * ICE-linked graphic means the ICE itself has no equipment. The list is empty when neither
	 * source gives anything.
	 */
	private List<EquipmentDef> getI18NEquipmentReferences() {
		List<EquipmentDef> iceList = new ArrayList<>();
		EquipmentDef equipmentDef = getEquipment();
		if(equipmentDef != null) {
			iceList.add(equipmentDef);
		} else {
			ICEDef ice = getICE();
			if(ice != null) {
				List<GlobalICEReferenceDef> iceReferences = ice.getGlobalICEReferences();
				for (GlobalICEReferenceDef iceReference : iceReferences) {
					iceList.add(iceReference.getEquipmentDef());
				}
			}
		}
		return iceList;
	}

	public String toString() {
		// The byte array is rendered through SALDefinitionUtility instead of the array's identity
		// string.
		return "id=" + id +
				" equipmentID=" + equipmentID +
				" iceID=" + iceID +
				" optionID=" + optionID +
				" symbolName='" + symbolName + '\'' +
				" data=" + SALDefinitionUtility.dumpToStringForData(data) +
				" largeSize=" + largeSize +
				" identifier=" + identifier +
				" comment='" + comment + '\'' +
				" parent_id=" + parent_id +
				" parent_name='" + parent_name + '\'' +
				" source_id='" + source_id + '\'';
	}

	@Override
	public boolean equals(Object object) {
		// The comment and the staged source-control fields are not compared. other.getIdentifier()
		// must be non-null, or this throws a NullPointerException.
		if (!(object instanceof GraphicDef)) {
			return false;
		} else {
			GraphicDef other = (GraphicDef) object;
			return (other.getID() == id) &&
					SALDefinitionUtility.areEqual(other.getEquipmentID(), equipmentID) &&
					SALDefinitionUtility.areEqual(other.getOptionID(), optionID) &&
					SALDefinitionUtility.areEqual(other.getICEID(), iceID) &&
					other.getIdentifier().equals(identifier) &&
					(other.isLargeSize() == largeSize) &&
					SALDefinitionUtility.areEqual(other.getSymbolName(), symbolName) &&
					SALDefinitionUtility.areEqual(other.getData(), data);
		}
	}
}
