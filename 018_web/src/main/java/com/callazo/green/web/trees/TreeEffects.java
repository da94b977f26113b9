package com.callazo.green.web.trees;

import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.util.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a tree does beyond showing its data (see TreeFamily.defineTree): the displacers that move
 * entries to other places of its view (they take priority in their order), and what it does when
 * the children of an item are read.
 */
public class TreeEffects {

    private final List<TreeNodeDisplacer> displacers;

    public TreeEffects(TreeNodeDisplacer... displacers) {
        this.displacers = new ArrayList<TreeNodeDisplacer>(Arrays.asList(displacers));
    }

    public List<TreeNodeDisplacer> getDisplacers() {
        return displacers;
    }

    /**
     * Called before the children of the item are read into the tree; nothing by default.
     */
    public void onRetrieveChildren(Item parentItem) {
    }

    /**
     * Whether the entry is shown with children whatever its data holds: when a displacer shows
     * entries of other places below it.
     */
    public boolean hasChildrenAlways(DataEntry entry) {
        for (TreeNodeDisplacer displacer : displacers) {
            if (displacer.hasDisplaced(entry)) {
                return true;
            }
        }
        return false;
    }
}
