/*
 * Renames labels and then rewires their connections, recording an undo memento for each rename. A
 * single-label rename changes the name, drops and remakes the label's connection through
 * ConnectionAssistant, flags the change on the Modifiable and repaints the label's bounds. A bulk
 * rename finds the labels matching the old name and renames all of them before reconnecting any.
 * It then records one memento and repaints a dirty region built from their bounds. Each memento
 * undoes by running the same internal rename with the names swapped, so undoing also adds a new
 * memento to the undo list it is given and marks the document modified again.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegion;
import com.callazo.logicbuilder.foundation.RectangularDirtyRegionSmarter;
import com.callazo.logicbuilder.foundation.connection.ConnectionAssistant;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import java.util.Iterator;
import java.util.List;

public class LabelService {

    public LabelService() {
    }
    
    /**
     * Repaints only the label's bounds, read after the rename and reconnection. The mementos call
     * the internal method directly, so undoing a single rename requests no repaint of its own.
     */
    public void renameSingleLabel(LogicList logicList,Label label,
                                  String newDisplayName, UndoList undoList, 
                                  Modifiable modifiable,
                                  EditorInteraction interaction) {
        renameSingleLabelInternal(logicList, label, newDisplayName, undoList, modifiable);
        interaction.needsRepainting(new RectangularDirtyRegion(label.getBounds()));
    }
    
    private void renameSingleLabelInternal(LogicList logicList, Label label,
                          String newDisplayName, UndoList undoList, 
                          Modifiable modifiable) {
        String originalName = label.getDisplayName();
        label.setDisplayName(newDisplayName);

        //Connect this label if it isn't already connected and if it can be.
        boolean wasNotConnectedBeforeRename = label.getEquivalentLabels().size() == 1;
        // The old connection is always removed before connectLabel runs, so the label's links are
        // rebuilt from its new name rather than added to the old ones.
        ConnectionAssistant.removeLabelConnection(label);
        ConnectionAssistant.connectLabel(logicList, label);
        boolean isNotConnectedAfterRename = label.getEquivalentLabels().size() == 1;
        
        // The change type starts at 5 and gains the 2 bit only when the connected state flipped.
        // An unconnected label that now joins others gives 7, and so does a connected one that is
        // left alone. A label whose state is unchanged gives 5.
        int changeType = 5;
        if (wasNotConnectedBeforeRename != isNotConnectedAfterRename) {
            changeType |= 2;
        }
        modifiable.setModified(true,changeType);

        // Both names are kept so that restoring can rename back to originalName and describe the
        // step with both names.
        Memento memento = new RenameSingleLabelMemento(logicList,label, newDisplayName, originalName);
        undoList.add(memento);
    }

    /**
     * Restoring reruns renameSingleLabelInternal with originalName, which adds to the given undo
     * list a fresh memento that has the two names swapped.
     */
    private class RenameSingleLabelMemento implements Memento {
        
        private LogicList logicList;
        private String newName;
        private Label label;
        private String originalName;
        
        public RenameSingleLabelMemento(LogicList logicList,Label label, String newName, String originalName) {
            this.label = label;
            this.originalName = originalName;
            this.newName = newName;
            this.logicList = logicList;
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Rename_single_label", new Object[]{originalName, newName});
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            renameSingleLabelInternal(logicList,label, originalName, undoList, modifiable);
        }
    }
    
    public void renameMatchingLabels(LogicList logicList,String originalName, String newName, 
                                     UndoList undoList, 
                                     Modifiable modifiable,
                                     EditorInteraction editorInteraction) {
        // Matching labels are looked up by originalName before anything is renamed. The internal
        // method does the renaming and records the undo step.
        List<Label> matchingLabels = ConnectionAssistant.getLabelsWithMatchingNames(originalName, logicList);
        
        renameMatchingLabelsInternal(logicList, matchingLabels, originalName, newName, undoList, modifiable, editorInteraction);
    }
    
    /**
     * When every label already carries newName, this changes nothing, marks nothing modified,
     * records no memento and requests no repaint.
     */
    private void renameMatchingLabelsInternal(LogicList logicList,
                                             List<Label> matchingLabels, 
                                             String originalName, 
                                             String newName, 
                                             UndoList undoList, 
                                             Modifiable modifiable,
                                             EditorInteraction editorInteraction) {
        boolean wasActuallyChanged = false;
        RectangularDirtyRegionSmarter dirtyRegion = new RectangularDirtyRegionSmarter();

        //We do this in two separate passes.
        //Go through and change them all. some of them may need to connect with other labels that are being changed.
        for (Iterator<Label> iterator = matchingLabels.iterator(); iterator.hasNext();) {
            Label label = iterator.next();
            // Labels already named newName are neither renamed nor added to the dirty region, and
            // their connection is not removed. The second pass still calls connectLabel on them.
            if(label.getDisplayName().equals(newName)) {
                continue;
            }
            wasActuallyChanged = true;
            label.setDisplayName(newName);
            dirtyRegion.add(label.getBounds());

            //We don't connect them now.  Doing so now might create subtle order dependencies.
            //Remove the connection if any
            ConnectionAssistant.removeLabelConnection(label);
        }

        //now go through again and reconnect them.
        if(wasActuallyChanged) {
            // Reconnection waits until every label has its new name, so a label can pair with
            // others renamed in the same call. Connecting inside the first loop would make the
            // result depend on list order.
            for (Iterator<Label> iterator = matchingLabels.iterator(); iterator.hasNext();) {
                Label label = iterator.next();
                ConnectionAssistant.connectLabel(logicList,label);
            }
        
            modifiable.setModified(true, 5);
        
            // The memento keeps a reference to matchingLabels itself, so undo works on exactly the
            // labels gathered here.
            Memento memento = new RenameMultipleLabelsMemento(logicList,matchingLabels, originalName, newName);
            undoList.add(memento);
            // Undo passes a null interaction here, so only a user-driven rename asks for a
            // repaint.
            if(editorInteraction != null) {
                editorInteraction.needsRepainting(dirtyRegion);
            }
        }
    }

    /**
     * Restores by running renameMatchingLabelsInternal over the same labels, with newName and
     * originalName swapped and no EditorInteraction. It then notifies DisplayedFieldService about
     * each label.
     */
    private class RenameMultipleLabelsMemento implements Memento {
        private LogicList logicList;
        private String newName;
        private List<Label> labels;
        private String originalName;
        
        public RenameMultipleLabelsMemento(LogicList logicList,List<Label> labels, String originalName,String newName) {
            this.labels = labels;
            this.originalName = originalName;
            this.newName = newName;
            this.logicList = logicList;
        }

        public String getDescription(LanguageInfo languageInfo) {
            return languageInfo.getText("Rename_multiple_labels", new Object[]{originalName, newName});
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            renameMatchingLabelsInternal(logicList,labels, newName, originalName, undoList, modifiable, null);
            
            // Notifications go out only after every label has been renamed back and reconnected.
            // Each call passes null as the first argument.
            for (Iterator iterator = labels.iterator(); iterator.hasNext();) {
                Label label = (Label) iterator.next();
                DisplayedFieldService.notifyDisplayedFieldChanged(null,label);
            }
            
        }
    }
}
