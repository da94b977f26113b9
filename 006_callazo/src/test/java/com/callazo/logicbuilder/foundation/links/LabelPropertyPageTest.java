/*
 * Builds a label's property page with DisplayedFieldFactory and drives LabelDisplayedFieldEditor
 * through it. Every collaborator is a recording proxy that logs method names into one list, so the
 * test can check the order of UI calls and side effects. Three labels share one page, two with the
 * same name. Renaming, a blank name and a direction change are then checked on the labels.
 */
package com.callazo.logicbuilder.foundation.links;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.LabelDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.shape.skins.LabelSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.CannotBeEmptyError;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class LabelPropertyPageTest {

    /**
     * Method names in call order, filled by every recorder; cleared to check a later step alone.
     */
    private final List<String> calls = new ArrayList<>();

    /** Answers every method of the interface, noting its name (and a boolean argument). */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> kind, Object answer) {
        // toString, hashCode, equals and getReceptacleSize are answered without being logged.
        // Other calls are logged and return false for boolean, 8 for int, a new recorder for a UI
        // interaction, null for void, and otherwise the given answer.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{kind}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("toString")) return kind.getSimpleName();
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("getReceptacleSize")) return 8;
            // A single boolean argument is logged with the name, e.g. "setEditable(true)".
            calls.add(args != null && args.length == 1 && args[0] instanceof Boolean ? name + "(" + args[0] + ")" : name);
            if (method.getReturnType() == boolean.class) return false;
            if (method.getReturnType() == int.class) return 8;
            if (method.getReturnType() == DisplayedField.DisplayedFieldUIInteraction.class) return recorder(DisplayedField.DisplayedFieldUIInteraction.class, null);
            return method.getReturnType() == void.class ? null : answer;
        });
    }

    private Label label(LabelDefinition definition, String text) {
        Label label = new Label(definition, true, new LanguageInfo(Locale.US));
        label.setDisplayName(text);
        return label;
    }

    @Test
    void labelPageRenamesAndRedirectsLabels() {
        LabelDefinition definition = new LabelDefinition(recorder(LabelSkin.class, null), true);
        Label edited = label(definition, "FAN");
        // Shares the edited label's name, so rename-all must change it while "PUMP" stays.
        Label sameName = label(definition, "FAN");
        Label other = label(definition, "PUMP");
        LogicListInstance page = new LogicListInstance();
        page.addLabels(Arrays.asList(edited, sameName, other));

        LabelDisplayedFieldEditor editor = new LabelDisplayedFieldEditor(recorder(EditorInteraction.class, null), null, edited, page,
                recorder(Modifiable.class, null), null, null, recorder(LockedFromUser.class, null), recorder(DesignTimeEnabled.class, null));
        // Non-null answers let the factory build components from the returned objects.
        DisplayedFieldFactory.Interaction ui = recorder(DisplayedFieldFactory.Interaction.class, new Object());
        List<? extends DisplayedField> fields = DisplayedFieldFactory.build(editor, definition.getEditorDefinitionPieces(), null, ui, null, null);

        // one panel: text row, spacer, rename button, spacer, direction row
        assertEquals(3, fields.size());
        assertEquals(Arrays.asList("createDisplayedFieldComponent", "createRow", "createVerticalSpacer", "createDisplayedFieldComponent",
                "createVerticalSpacer", "createDisplayedFieldComponent", "createRow", "createBlankPanel", "setRootUIObjects"), calls);

        calls.clear();
        // Null means accepted; the logged calls are setModified, then setEditable(true).
        assertNull(editor.setText("FAN2"));
        assertEquals(Arrays.asList("setModified", "setEditable(true)"), calls);
        // Labels named "FAN" take the new name, and the last logged call is setEditable(false).
        editor.renameAllLabels();
        assertEquals("FAN2", sameName.getDisplayName());
        assertEquals("PUMP", other.getDisplayName());
        assertEquals("setEditable(false)", calls.get(calls.size() - 1));

        // Whitespace-only text returns CannotBeEmptyError and leaves the name as it was.
        assertInstanceOf(CannotBeEmptyError.class, editor.setText("   "));
        assertEquals("FAN2", edited.getDisplayName());
        // "false" makes the edited label no longer an input.
        editor.setDirection("false");
        assertFalse(edited.isInput());
    }
}
