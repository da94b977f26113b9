package com.callazo.green.update;

import com.callazo.green.update.entries.UpdateInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The updates applied to a system.
 */
public class UpdateHistory {
    private final List<UpdateInfo> updates;

    public UpdateHistory(List<UpdateInfo> updates) {
        this.updates = new ArrayList<UpdateInfo>(updates);
    }

    /** The updates of the type, oldest applied first (dates are yyyy-MM-dd HH:mm text); empty when none. */
    public List<UpdateInfo> getSortedUpdateInfoOfType(UpdateType type) {
        List<UpdateInfo> result = new ArrayList<UpdateInfo>();
        for (UpdateInfo update : updates)
            if (update.getType() == type)
                result.add(update);
        Collections.sort(result, new Comparator<UpdateInfo>() {
            public int compare(UpdateInfo a, UpdateInfo b) {
                int byDate = a.getDateApplied().compareTo(b.getDateApplied());
                return byDate != 0 ? byDate : a.getFileName().compareTo(b.getFileName());
            }
        });
        return result;
    }
}
