/*
 * Drives the microblock builder's actions as a user would, against a two-definition library built
 * from XML strings. The actions come from one DefinitionActionLord and share an observable that
 * holds the current definition editor, which the test reads after each step. Before any action
 * that shows a dialog, answerDialog starts a watcher thread that answers the dialog on the event
 * thread. The action itself is then run through perform, which waits until it returns. The paths
 * helper flattens the editor's piece tree into property paths so that the assertions can compare
 * plain strings.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibraryFiles;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.contexts.LogicBuilderApplicationContext;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PathableDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditor;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.commonfield.CommonDisplayedFieldsToAdd;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.ReplacePathPrefixAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SaveMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectMicroblockDefinitionAction;
import com.callazo.logicbuilder.userinterface.microblockbuilder.actions.SelectNextDefinitionAction;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The microblock builder's actions, made by the lord over a library: pick a definition, add the
 * alarm fields to its page, save (the page goes into the definition; the library is not written,
 * and the user is told why), pick it again, move to the next one, replace a path prefix.
 * Needs a display (Xvfb); the dialogs are answered as a user would.
 */
class DefinitionActionLordTest {
    /**
     * The path of the alarm directory in m$ai's properties; the expected field paths are built
     * from it, and it is also the prefix that gets replaced later.
     */
    private static final String ALARM = "DIR[@reference-name='alarm']";

    @Test
    void selectAddCommonFieldsSaveAndReselect() throws Exception {
        // Without a display the test is skipped rather than failed.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Map<String, String> library = new LinkedHashMap<>();
        // The manifest lists m$ai before m$bi, and the test relies on that order: get(0) is m$ai,
        // the definition after m$ai is m$bi, and m$bi is the last one.
        library.put("manifest.xml", "<manifest><definition path='m$ai.xml'/><definition path='m$bi.xml'/></manifest>");
        // Only m$ai has an alarm directory, with one BOOL and one REAL property, so the alarm
        // fields added later come from here. The properties of m$bi are empty.
        library.put("m$ai.xml", "<microblock-definition name='m$ai' reference-name-prefix='ai'><output name='out'/><properties>"
                + "<DIR reference-name='alarm'><BOOL reference-name='alarm_source' value='true'/><REAL reference-name='high_limit' value='80.0'/></DIR>"
                + "</properties></microblock-definition>");
        library.put("m$bi.xml", "<microblock-definition name='m$bi' reference-name-prefix='bi'><output name='out'/><properties/></microblock-definition>");
        // Libraries are cleared before this one is written, so the definitions offered to the
        // actions are the two in this map.
        LibraryFiles.clearLibraries();
        LibraryFiles.writeLibrary("inputs.mbs", library);
        InternationalizationLord lord = new InternationalizationLord();
        Foundation foundation = new Foundation(new LogicBuilderApplicationContext());
        foundation.initialize(lord.getResourceLord(), lord.getLanguageFontRelations(), lord.getCurrentApplicationLanguageInfo(), false, null);
        ControlProgram program = new ControlProgram(new LogicBlock(new LogicListInstance()), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        JFrame frame = new JFrame();
        CurrentMicroblockDefinitionEditorObserverable current = new CurrentMicroblockDefinitionEditorObserverable();
        DefinitionActionLord actions = new DefinitionActionLord();
        // The predicate passed here accepts every definition.
        actions.initialize(frame, foundation, current, lord.getCurrentApplicationLanguageInfo(), true, new FrameParentHTMLViewer("help/", frame),
                Collections.<String>emptyList(), definition -> true, program.getValueSetLord().getDefaultValueSetIdentifier());
        try {
            // Save stays disabled until a definition has been picked.
            assertFalse(actions.getAction(SaveMicroblockDefinitionAction.class).isEnabled(), "nothing to save before a definition is picked");

            // pick m$bi... then m$ai in the select dialog
            answerDialog(dialog -> {
                // The combo box is found by a depth-first search of the dialog. The item whose
                // text is m$ai is selected, and if none matches, the dialog's own selection stays.
                JComboBox<?> choices = find(dialog, JComboBox.class);
                for (int i = 0; i < choices.getItemCount(); i++)
                    if (choices.getItemAt(i).toString().equals("m$ai"))
                        choices.setSelectedIndex(i);
                ok(dialog).doClick();
            });
            // The watcher above is already running, so the select dialog is answered while perform
            // waits.
            perform(actions.getAction(SelectMicroblockDefinitionAction.class));
            MicroblockDefinitionEditor editor = current.getCurrentMicroblockDefinitionEditor();
            assertEquals("m$ai", editor.getMicroblockDefinitionDisplayedFieldEditor().getDefinition().getDefinitionName());
            assertTrue(actions.getAction(SaveMicroblockDefinitionAction.class).isEnabled());

            // the page view's part: the alarm fields are added to the page's panel
            editor.getMicroblockDefinitionDisplayedFieldEditor().addCommonFields(editor.getEditorDefinitionPieces().get(0), new AlarmPicker());
            // The picker chooses the Alarm group, and both alarm properties land on the page in
            // tree order. This also marks the editor modified.
            assertEquals(List.of(ALARM + "/BOOL[@reference-name='alarm_source']", ALARM + "/REAL[@reference-name='high_limit']"),
                    paths(editor.getEditorDefinitionPieces()));
            assertTrue(editor.isModified());

            // save: the user is told the library is not written; the page goes into the definition
            AtomicReference<Object> told = new AtomicReference<>();
            // The option pane's message is captured before OK is clicked, so the test can check
            // that a message was shown.
            answerDialog(dialog -> {
                told.set(find(dialog, JOptionPane.class).getMessage());
                ok(dialog).doClick();
            });
            perform(actions.getAction(SaveMicroblockDefinitionAction.class));
            assertNotNull(told.get(), "the user is told the library file is not written");
            assertFalse(editor.isModified());
            // The root librarian's copy of m$ai now holds both paths, which shows that the page
            // went into the definition.
            assertEquals(2, paths(foundation.getRootLibrarian().getDefinition("m$ai").getEditorDefinitionPieces()).size());

            // picked again, the definition shows the saved page
            ((SelectMicroblockDefinitionAction) actions.getAction(SelectMicroblockDefinitionAction.class))
                    .selectDefinition(foundation.getRootLibrarian().getAllMicroblocks().get(0));
            // The definition is selected directly, without a dialog; the new editor must show the
            // two saved fields.
            MicroblockDefinitionEditor reopened = current.getCurrentMicroblockDefinitionEditor();
            assertEquals(2, paths(reopened.getEditorDefinitionPieces()).size());

            // the fields follow a renamed directory
            answerDialog(dialog -> {
                // Three dialogs follow in turn: the old prefix, the new prefix, and a message.
                // Each next watcher is started from inside the previous answer, so they are
                // answered in that order.
                find(dialog, JTextField.class).setText(ALARM);
                ok(dialog).doClick();
                answerDialog(next -> {
                    find(next, JTextField.class).setText("DIR[@reference-name='alarms']");
                    ok(next).doClick();
                    answerDialog(message -> ok(message).doClick());
                });
            });
            perform(actions.getAction(ReplacePathPrefixAction.class));
            // Both fields now sit under 'alarms'; the reopened editor counts as modified because
            // nothing has been saved since.
            assertEquals(List.of("DIR[@reference-name='alarms']/BOOL[@reference-name='alarm_source']", "DIR[@reference-name='alarms']/REAL[@reference-name='high_limit']"),
                    paths(reopened.getEditorDefinitionPieces()));
            assertTrue(reopened.isModified());

            // next is m$bi; past the last one nothing changes
            perform(actions.getAction(SelectNextDefinitionAction.class));
            // The definition after m$ai is m$bi.
            MicroblockDefinitionEditor last = current.getCurrentMicroblockDefinitionEditor();
            assertEquals("m$bi", last.getMicroblockDefinitionDisplayedFieldEditor().getDefinition().getDefinitionName());
            perform(actions.getAction(SelectNextDefinitionAction.class));
            // At the last definition, next keeps the very same editor object rather than making a
            // new one.
            assertSame(last, current.getCurrentMicroblockDefinitionEditor());
        } finally {
            // The frame is disposed on the event thread even when an assertion fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Picks the alarm group and the first property offered. */
    private static class AlarmPicker implements MicroblockDefinitionDisplayedFieldEditor.CommonFieldsInteraction {
        /**
         * Returns the first group whose name starts with "Alarm", or null when there is none.
         */
        public CommonDisplayedFieldsToAdd selectACommonDisplayedFieldsToAdd(List<CommonDisplayedFieldsToAdd> choices) {
            for (CommonDisplayedFieldsToAdd choice : choices)
                if (choice.getName().startsWith("Alarm"))
                    return choice;
            return null;
        }

        public MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo selectACommonProperty(String prompt,
                List<MicroblockDefinitionDisplayedFieldEditor.CommonPropertyInfo> commonProperties) {
            // Always takes the first property offered, and throws if the list is empty.
            return commonProperties.get(0);
        }

        public void reportError(String error) {
            // Any error the editor reports fails the test at once.
            throw new AssertionError(error);
        }
    }

    private static void perform(javax.swing.Action action) throws Exception {
        // The action gets a null event. invokeAndWait blocks the test thread until actionPerformed
        // returns, including any dialog it shows.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
    }

    /** Answers the next dialog shown, on the event thread. */
    private static void answerDialog(Consumer<JDialog> answer) {
        // Polls the open windows every 50 ms, up to 200 times (about 10 seconds). If no dialog
        // shows in that time, the thread ends quietly and leaves it unanswered.
        Thread thread = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    // Any showing JDialog matches, not only one opened after the watcher started.
                    if (window instanceof JDialog && window.isShowing()) {
                        // The answer is posted to the event thread because Swing components must
                        // be touched there; the watcher returns right away.
                        SwingUtilities.invokeLater(() -> answer.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a watcher still polling does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The dialog's first button with a text (its OK button, not a combo box's arrow). */
    private static JButton ok(Container container) {
        // Depth-first search: a button with non-empty text wins over anything nested after it. An
        // untexted button, such as a combo box arrow, is skipped.
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && ((JButton) component).getText() != null && !((JButton) component).getText().isEmpty())
                return (JButton) component;
            // A container that holds a match is searched a second time to return it.
            if (component instanceof Container && ok((Container) component) != null)
                return ok((Container) component);
        }
        return null;
    }

    /**
     * Depth-first search that returns the first component of the given type, or null if there is
     * none.
     */
    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Pre-order walk: a pathable piece's own path comes before its children's paths. Any other
     * piece adds only the paths of its children.
     */
    private static List<String> paths(List<EditorDefinitionPiece> pieces) {
        List<String> paths = new ArrayList<>();
        for (EditorDefinitionPiece piece : pieces) {
            if (piece instanceof PathableDisplayedFieldPiece)
                paths.add(((PathableDisplayedFieldPiece) piece).getPropertyPath().getPath());
            paths.addAll(paths(piece.getChildPieces()));
        }
        return paths;
    }
}
