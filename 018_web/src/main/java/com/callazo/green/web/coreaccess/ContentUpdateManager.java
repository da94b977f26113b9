package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJObservableValue;

import java.util.List;

/**
 * Gives a page the changes of its registered primitives since it last asked, and whether its
 * location was deleted or reloaded meanwhile.
 */
public interface ContentUpdateManager {

    boolean isLocationDeleted();

    boolean isLocationReloaded();

    boolean isActionSetChanged();

    boolean needsFirstUpdate();

    /**
     * @return the associations changed since the last call, after reading the field values anew
     */
    List<Association> getPrimitiveValueChangesFromField(boolean updateDeferredValues);

    /**
     * @return the associations changed since the last call; only those without a core node are
     *         polled
     */
    List<Association> getChangesForNoCoreNodeAssociations(boolean pollForUpdates);

    List getObservableChanges();

    String getObservableId(CJObservableValue object);
}
