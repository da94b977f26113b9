package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;

/**
 * The editor of the definition the microblock builder shows (null while none is), and those told
 * when another one is made current.
 */
public class CurrentMicroblockDefinitionEditorObserverable {
    /** Told, on the thread that made the change, of the editor made current. */
    public interface Observer {
        void currentMicroblockDefinitionEditorChanged(MicroblockDefinitionEditor editor);
    }

    private final ObservableOverlord observableOverlord = new ObservableOverlord();
    private MicroblockDefinitionEditor currentMicroblockDefinitionEditor;

    public MicroblockDefinitionEditor getCurrentMicroblockDefinitionEditor() {
        return currentMicroblockDefinitionEditor;
    }

    public void setCurrentMicroblockDefinitionEditor(final MicroblockDefinitionEditor editor) {
        currentMicroblockDefinitionEditor = editor;
        observableOverlord.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((Observer) observer).currentMicroblockDefinitionEditorChanged(editor);
            }
        });
    }

    public void addObserver(Observer observer) {
        observableOverlord.addObserver(observer, false);
    }
}
