package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataEntry;

import java.util.List;

/**
 * Moves entries of a tree's data to another place in its view (see TreeFamily): an entry it
 * displaces is shown below another parent than its data parent, and an entry it does not let be
 * viewed is left out of the view.
 */
public interface TreeNodeDisplacer {

    /** Whether the entry is shown below another parent than its data parent. */
    boolean isDisplaced(DataEntry entry);

    /** Whether entries of other places are shown below the entry. */
    boolean hasDisplaced(DataEntry entry);

    /** Whether the entry is shown at all. */
    boolean isViewable(DataEntry entry);

    /** The parent the entry is shown below; null when it is not displaced. */
    DataEntry getDisplacedParent(DataEntry childEntry);

    /** The entries of other places shown below the entry. */
    List<DataEntry> getDisplacedChildren(DataEntry parentEntry);
}
