package com.callazo.green.addonsupport.web.menus;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu being built: each entry added is placed first, last, or after or before the entry of a
 * key (which may be added later); an entry not placed goes after those placed first. The order
 * is worked out when the entries are asked for: an entry placed relative to a key the menu never
 * gets stands with the entries not placed. A key added again replaces the earlier entry.
 */
public class MenuInternal {
    private enum Kind { FIRST, MIDDLE, LAST, AFTER, BEFORE }

    /** Where an entry just added goes. */
    public class Placement {
        private final MenuEntry entry;
        private Kind kind = Kind.MIDDLE;
        private String reference;

        Placement(MenuEntry entry) {
            this.entry = entry;
        }

        public void first() {
            kind = Kind.FIRST;
        }

        public void last() {
            kind = Kind.LAST;
        }

        public void after(String key) {
            kind = Kind.AFTER;
            reference = key;
        }

        public void before(String key) {
            kind = Kind.BEFORE;
            reference = key;
        }
    }

    private final List<Placement> placements = new ArrayList<Placement>();

    MenuInternal() {
    }

    public Placement addMenuEntry(MenuEntry entry) {
        placements.removeIf(placement -> placement.entry.getKey().equals(entry.getKey()));
        Placement placement = new Placement(entry);
        placements.add(placement);
        return placement;
    }

    /** The entries in menu order. */
    public List<MenuEntry> getMenuEntries() {
        List<String> keys = new ArrayList<String>();
        for (Placement placement : placements)
            keys.add(placement.entry.getKey());
        // entries relative to a key the menu never gets stand with those not placed
        List<MenuEntry> order = new ArrayList<MenuEntry>();
        List<Placement> pending = new ArrayList<Placement>();
        for (Kind kind : new Kind[]{Kind.FIRST, Kind.MIDDLE, Kind.LAST}) {
            for (Placement placement : placements) {
                boolean relative = placement.kind == Kind.AFTER || placement.kind == Kind.BEFORE;
                if (relative && keys.contains(placement.reference)) {
                    if (kind == Kind.FIRST)
                        pending.add(placement);
                } else if (placement.kind == kind || relative && kind == Kind.MIDDLE) {
                    order.add(placement.entry);
                }
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Placement placement : new ArrayList<Placement>(pending)) {
                int index = indexOf(order, placement.reference);
                if (index < 0)
                    continue;
                order.add(placement.kind == Kind.AFTER ? index + 1 : index, placement.entry);
                pending.remove(placement);
                progress = true;
            }
        }
        // entries in a circle of references go before those placed last
        int lasts = 0;
        for (Placement placement : placements)
            lasts += placement.kind == Kind.LAST ? 1 : 0;
        for (Placement placement : pending)
            order.add(order.size() - lasts, placement.entry);
        return order;
    }

    private static int indexOf(List<MenuEntry> entries, String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getKey().equals(key))
                return i;
        }
        return -1;
    }
}
