package com.callazo.salamander.foundation.project;

import java.util.ArrayList;
import java.util.List;

/**
 * The bidders named in the specification. Bidders count as modified once the user has added,
 * removed or changed one; the flag is kept in the project file.
 */
public class Bidders {
    private final List<String> bidders = new ArrayList<String>();
    private boolean modified;

    public List<String> getBidders() {
        return bidders;
    }

    /** Adds a bidder as read from a file; this does not count as a modification. */
    public void loadBidder(String name) {
        bidders.add(name);
    }

    public void addBidder(String name) {
        bidders.add(name);
        modified = true;
    }

    public boolean removeBidder(String name) {
        boolean removed = bidders.remove(name);
        modified |= removed;
        return removed;
    }

    public void setBidder(int index, String name) {
        if (!name.equals(bidders.get(index))) {
            bidders.set(index, name);
            modified = true;
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
