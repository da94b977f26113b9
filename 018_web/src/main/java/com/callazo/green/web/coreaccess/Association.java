package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.jsp.controls.DroplistUpdater;
import com.callazo.green.web.jsp.controls.ScriptableUpdater;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class allowing storage and retrieval of information for use by various UI elements.
 * An association broadly handles 2 things : value retrieval for alteration or display; and updating any
 * updaters so that changes are mirrored in the browser.
 *
 * @see Updater
 */
public abstract class Association {
    private static final CJTrace trace = new CJTrace(Association.class);

    /**
     * Sets the value from the user-entered string.
     */
    public abstract void setValue(String userEntered) throws CJDataValueFormatException;

    public final ValueBinder getValueBinder() {
        return valueBinder;
    }

    public final void setValueBinder(ValueBinder valueBinder) {
        this.valueBinder = valueBinder;
    }

    /**
     * Describes the parameter required for validation : the user-entered string.
     *
     * @param userEntered User-entered string to be validated
     * @return Whether the user-entered string can be parsed by this binder and any problem that arose during parsing
     */
    public abstract ValidationDetails validate(String userEntered);

    /**
     * Updaters added to this association; each gets an id derived from this association's id.
     */
    protected List<Updater> associatedUpdaters = new ArrayList<Updater>();
    /**
     * The ID of this association
     */
    protected String id;
    /**
     * Whether the items associated will be changed by the user.
     */
    protected boolean isWritable;
    /**
     * Stays false until setInitialized is called.
     */
    protected boolean isInitialized = false;
    private ValueBinder valueBinder;

    /**
     * ID of this association
     */
    public final String getId() {
        return id;
    }

    /**
     * ID of this association
     *
     * @param id ID of this association
     */
    public final void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the id of the first updater whose id is non-null. Returns null when there are no
     * updaters or all their ids are null.
     */
    public String getUpdateId() {
        String updateid = null;

        if (hasUpdaters()) {
            for (Updater updater : associatedUpdaters) {
                updateid = updater.getId();
                if (updater.getId() != null) {
                    break;
                }
            }

        }

        return updateid;
    }

    /**
     * The list of all Updaters.
     */
    public List<Updater> getUpdaters() {
        return associatedUpdaters;
    }

    /**
     * @return whether there is at least 1 Updater
     */
    public final boolean hasUpdaters() {
        return associatedUpdaters.size() > 0;
    }

    public final int getUpdaterCount() {
        return associatedUpdaters.size();
    }

    /**
     * Updaters run in list order. Only the first ScriptableUpdater writes code, and later ones are
     * skipped; every other updater always runs. A data value failure in one updater is logged, and
     * the rest still run.
     */
    public final void generateUpdate(Writer writer) {
        Updater update;

        boolean scriptableFound = false;
        if (hasUpdaters()) {
            for (Iterator it = associatedUpdaters.iterator(); it.hasNext();) {
                try {
                    update = (Updater) it.next();
                    // only the first scriptable updater generates code
                    if (update instanceof ScriptableUpdater) {
                        if (scriptableFound) {
                            continue;
                        } else {
                            scriptableFound = true;
                        }
                    }
                    update.generateUpdateCode(this, writer);
                } catch (CJDataValueException ex) {
                    trace.error("Could not get update for control", ex);
                }
            }
        }
    }

    public final boolean isInitialized() {
        return isInitialized;
    }

    public final void setInitialized() {
        isInitialized = true;
    }

    /**
     * The updater id is this association's id plus "_ctrlid" plus the 1-based position, e.g. id
     * "temp" and a third updater give "temp_ctrlid3". The id is read at add time, so it must be
     * set before updaters are added; a later setId does not rename them.
     */
    public String addUpdater(Updater updater) {
        associatedUpdaters.add(updater);
        updater.setId(id + "_ctrlid" + associatedUpdaters.size());
        return updater.getId();
    }

    public boolean isWritable() {
        return isWritable;
    }

    public void setReadOnly() {
        isWritable = false;
    }

    public void setWritable() {
        isWritable = true;
    }

    protected final void setInitialized(boolean inited) {
        isInitialized = inited;
    }

    /**
     * Cuts at the first "_ctrlid": "temp_ctrlid3" gives "temp". A string without the marker is
     * returned unchanged.
     */
    public static final String getIdFromUpdaterId(String controlid) {
        if (controlid == null) return null;
        int index = controlid.indexOf("_ctrlid");
        if (index < 0) {
            return controlid;
        }

        return controlid.substring(0, index);
    }

    public final String[] retrieveParameterInfoByControl(String idNum) {
        Updater updater = retrieveUpdater(idNum);
        if (updater == null) return null;

        return updater.getParameterValues();
    }

    public Updater retrieveUpdater(String idNum) {
        // Returns null unless the string starts with this association's id followed by "_ctrlid".
        if (idNum == null || !idNum.startsWith(id + "_ctrlid")) return null;
        // the number after "<id>_ctrlid" is the 1-based updater index
        int updateIndex = Integer.parseInt(idNum.substring(id.length() + 7));
        return (associatedUpdaters.get(updateIndex - 1));
    }

    /**
     * Only droplist updaters with a ListFormatter get the new elements. NoSetDefinitionException
     * leaves that updater's list as it was, and the loop continues.
     */
    public void refreshDropListUpdater(SetDefinitionAssociation setDefAssoc) {
        for (Updater next : associatedUpdaters) {
            if (next instanceof DroplistUpdater) {
                try {
                    DroplistUpdater dUpd = (DroplistUpdater) next;
                    if (dUpd.getFormatter() instanceof ListFormatter) {
                        ListFormatter formatter = (ListFormatter) dUpd.getFormatter();
                        formatter.updateList(setDefAssoc.getSetDefinitionValueBinder().getElements(setDefAssoc));
                    }
                }
                catch (NoSetDefinitionException e) {

                }
            }

        }
    }

    public final String retrieveUpdaterControlType(String idNum) {
        Updater updater = retrieveUpdater(idNum);
        if (updater == null) return null;

        return updater.getControlType();
    }

    @Override
    public String toString() {
        return "id=[" + getId() + "]";
    }

    /*
     * Closes the value binder, if any
     */
    public void close() {
        if (getValueBinder() != null) getValueBinder().close();
    }

}
