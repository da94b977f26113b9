/*
 * Represents one program spec in memory: an identifier, a resource row whose bytes hold its text
 * per locale, and a link to an option or an ICE through which the owning equipment is found. Text
 * is stored in numeric entity form, and setText bumps the equipment version when the stored text
 * changes. Delete bumps the version, then removes the resource row and the spec row. Copy
 * recreates the spec from the text in one locale under a new ICE and option.
 */
package com.callazo.salamander.foundation.datastore.xdatabase.objects;

import com.callazo.green.addonsupport.xdatabase.DatabaseException;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.StringUtility;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.ProgramSpecDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ICEMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.OptionMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ProgramSpecMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;

import java.util.Locale;

import org.dom4j.Element;

public class ProgramSpecDefInstance implements ProgramSpecDef {
    private SALCrossDatabase database;
    private long programSpecID;
    /**
     * Key of the resource row whose per-locale bytes hold the spec text.
     */
    private long resource;
    private ProgramSpecIdentifier identifier;
    /**
     * Option and ICE are both nullable; when both are set, the option wins in
     * incrementEquipmentVersions and getEquipment.
     */
    private Long option;
    private Long ice;

    public ProgramSpecDefInstance(SALCrossDatabase database) {
        this.database = database;
    }

    public long getID() {
        return programSpecID;
    }

    public void setID(long ID) {
        this.programSpecID = ID;
    }

    public String getDBTableName() {
        return database.programSpecTable.tableSchema.getName();
    }

    public void save() {
        try {
            ProgramSpecMapper.save(this.database, this);
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean delete() {
        try {
            // Order is version bump, resource row, then spec row; if the resource delete throws,
            // the spec row is kept and false is returned.
            incrementEquipmentVersions();
            ResourceMapper.delete(database, getResourceID());
            ProgramSpecMapper.delete(database, getID());
            return true;
        } catch (DatabaseException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ProgramSpecDef copy(Locale locale, ICEDef iceDef, OptionDef optionDef) {
        ProgramSpecDef newSpec;
        try {
            // Only the text for the given locale is carried over; it is already in entity form,
            // and createProgramSpec receives it as given.
            newSpec = ProgramSpecMapper.createProgramSpec(database, locale, this.getText(locale), iceDef, optionDef, this.getIdentifier());
        } catch (DatabaseException e) {
            e.printStackTrace();
            return null;
        }
        return newSpec;
    }

    public Long getOptionID() {
        return option;
    }

    public void setOptionID(Long option) {
        this.option = option;
    }

    public OptionDef getOptionDef() {
        return OptionMapper.findByID(database, option);
    }

    @Override
    public void setOption(OptionDef optionDef) {
        this.option = optionDef.getID();
    }

    public long getResourceID() {
        return resource;
    }

    /**
     * Takes a boxed Long but stores a primitive long, so passing null throws NullPointerException
     * on unboxing.
     */
    public void setResourceID(Long resource) {
        this.resource = resource;
    }

    public ProgramSpecIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public void setIdentifier(ProgramSpecIdentifier identifier) {
        this.identifier = identifier;
    }

    public Long getICEID() {
        return ice;
    }

    public void setICEID(Long ice) {
        this.ice = ice;
    }

    public void setICE(ICEDef iceDef) {
        this.ice = iceDef.getID();
    }

    public ICEDef getICE() {
        return ICEMapper.findByID(database, ice);
    }

    /**
     * Delegates to the option when one is set, otherwise to the ICE; when neither is set, no
     * version is bumped.
     */
    @Override
    public void incrementEquipmentVersions() {
        if (option != null) {
            getOptionDef().incrementEquipmentVersions();
        } else if (ice != null) {
            getICE().incrementEquipmentVersions();
        }
    }

    @Override
    public EquipmentDef getEquipment() {
        if (this.option != null) {
            return getOptionDef().getEquipment();
        } else if (this.ice != null) {
            return getICE().getEquipment();
        }

        return null;
    }

    @Override
    public String getText(Locale locale) {
        // The bytes are decoded with the platform default charset, the same one setText uses when
        // it calls getBytes.
        byte[] data = ResourceMapper.getResourceData(database, locale, getResourceID());

        return new String(data);
    }

    @Override
    public void setText(Locale locale, String data) {
        // Characters are turned into numeric entities before storage, so getText returns the
        // converted form. The input in that form is compared with the stored text. The bump
        // happens before the write.
        data = StringUtility.stringToNumericEntity(data);
        if (!data.equals(getText(locale))) {
            incrementEquipmentVersions();
        }
        ResourceMapper.setResourceData(this.database, locale, getResourceID(), data.getBytes());
    }

    @Override
    public String getTextFormattedForEditor(Locale locale) {
        String rawHtml = getText(locale);

        // Escapes each single quote with a backslash for the editor. Example: it's becomes it\'s.
        return rawHtml.replaceAll("'", "\\\\'");
    }

    @Override
    public Element getTextAsElement(Locale locale) {
        // Parses the stored text, in its entity-encoded form, as an XML document.
        return Dom4JUtility.loadXMLDocumentFromString(getText(locale));
    }
}
