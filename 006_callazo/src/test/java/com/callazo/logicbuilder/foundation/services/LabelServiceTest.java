/*
 * Exercises the label service's two renames on a page of three labels: renaming every label that
 * has a given name, and renaming one label alone. The fields stand in for the program's change
 * tracking and window. The modifiable records each change type passed to setModified in call
 * order, and the undo list collects the mementos the service hands to its undo sink. Labels are
 * built on a definition whose skin is a dynamic proxy, so no real drawing code runs.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Renaming labels links them by name, as one change that the undo takes back. */
class LabelServiceTest {
    /**
     * Receives each memento the service pushes; restoring one pushes its redo onto this same list.
     */
    private final List<Memento> undoList = new ArrayList<>();
    /**
     * Change types in the order setModified received them; the test reads the last one.
     */
    private final List<Integer> changes = new ArrayList<>();
    private final Modifiable modifiable = new Modifiable() {
        public void setModified(boolean modified, int changeType) {
            changes.add(changeType);
        }

        public boolean isModified() {
            return !changes.isEmpty();
        }

        public int getModifiedType() {
            // Only valid once a change has been recorded, since it reads the last element.
            return changes.get(changes.size() - 1);
        }
    };

    /**
     * Does nothing; renameSingleLabel needs an editor interaction, while renameMatchingLabels is
     * passed null.
     */
    private final EditorInteraction repaint = new EditorInteraction() {
        public void needsRepainting(DirtyRegion dirtyRegion) {
        }

        public void editingStopped(DirtyRegion dirtyRegion) {
        }
    };

    private static Label label(LabelDefinition definition, String name) {
        Label label = new Label(definition, true, new LanguageInfo(Locale.US));
        label.setDisplayName(name);
        return label;
    }

    @Test
    void renamesMatchingLabelsAndLinksThemAndTheUndoNamesThemBack() {
        // The proxy skin answers 8 for every method returning int and null for every other method.
        LabelDefinition definition = new LabelDefinition((LabelSkin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LabelSkin.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 8 : null), true);
        Label fan = label(definition, "FAN"), fanToo = label(definition, "FAN"), pump = label(definition, "PUMP");
        LogicListInstance page = new LogicListInstance();
        page.addLabels(Arrays.asList(fan, fanToo, pump));
        LabelService labelService = new LabelService();

        labelService.renameMatchingLabels(page, "FAN", "PUMP", undoList::add, modifiable, null);
        assertEquals("PUMP", fan.getDisplayName());
        assertEquals("PUMP", fanToo.getDisplayName());
        assertEquals(3, pump.getEquivalentLabels().size(), "the renamed labels join the label of their new name");
        assertEquals(1, undoList.size());

        // a rename that changes nothing is no change
        labelService.renameMatchingLabels(page, "PUMP", "PUMP", undoList::add, modifiable, null);
        // Old and new name are equal, so no memento is added and the list still has one.
        assertEquals(1, undoList.size());

        // Restoring removes the memento from the list and pushes its redo, so the size returns to
        // 1.
        undoList.remove(0).restore(undoList::add, modifiable);
        assertEquals("FAN", fan.getDisplayName());
        assertEquals("FAN", fanToo.getDisplayName());
        assertEquals("PUMP", pump.getDisplayName());
        assertEquals(1, undoList.size(), "the undo leaves its redo");

        // Renames fanToo alone; it joins pump and leaves fan without equivalents.
        labelService.renameSingleLabel(page, fanToo, "PUMP", undoList::add, modifiable, repaint);
        assertEquals("FAN", fan.getDisplayName());
        assertTrue(pump.getEquivalentLabels().contains(fanToo));
        assertEquals(Arrays.asList(fan), fan.getEquivalentLabels(), "the label left behind is alone");
        // The change type reported for a single rename is read from the last recorded setModified
        // call.
        assertEquals(5, (int) changes.get(changes.size() - 1));
        labelService.renameSingleLabel(page, fan, "PUMP", undoList::add, modifiable, repaint);
        assertEquals(7, (int) changes.get(changes.size() - 1), "a label alone that now has others of its name is connected now");
    }
}
