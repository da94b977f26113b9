/*
 * Opens a modeless dialog listing the program's graphic properties, with a comment field above
 * them. Remove only takes the selected entries out of the dialog's list model; nothing reaches the
 * program until OK, which writes the remaining entries and the trimmed comment through
 * GraphicPropertiesChange.set and then tells the editor interaction that editing stopped. Cancel
 * disposes the dialog and leaves the program untouched.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Edits the graphic properties of the program shown: their comment, and which of the properties
 * chosen for graphics stay (one change that can be undone).
 */
public class GraphicPropertiesForControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction editorInteraction;

    public GraphicPropertiesForControlProgramAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                    EditorInteraction editorInteraction) {
        super(languageInfo, "graphic-properties", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInteraction = editorInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null)
            return;
        // The model is filled with the program's current properties and is the working copy that
        // every button acts on.
        final DefaultListModel<GraphicPropertyService.GraphicProperty> model = new DefaultListModel<GraphicPropertyService.GraphicProperty>();
        for (GraphicPropertyService.GraphicProperty property : controlProgram.getGraphicInfo().getGraphicProperties())
            model.addElement(property);
        final JList<GraphicPropertyService.GraphicProperty> list = new JList<GraphicPropertyService.GraphicProperty>(model);
        list.setName("properties");
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            public java.awt.Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                GraphicPropertyService.GraphicProperty property = (GraphicPropertyService.GraphicProperty) value;
                // Each row reads as the microblock's reference name, a space, then the property's
                // path or, when it has none, its view builder control.
                String text = property.getMicroblock().getReferenceName() + " " + (property.getPath() == null ? property.getViewBuilderControl() : property.getPath().getPath());
                return super.getListCellRendererComponent(jList, text, index, isSelected, cellHasFocus);
            }
        });
        final JTextField comment = new JTextField(controlProgram.getGraphicInfo().getComments(), 30);
        comment.setName("comment");
        // The false argument makes the dialog modeless, so actionPerformed returns right after
        // setVisible and the buttons do the rest.
        final JDialog dialog = new JDialog(parent, languageInfo.getText("graphic-properties"), false);
        dialog.setName(getClass().getSimpleName());
        JPanel buttons = new JPanel();
        buttons.add(MicroblockOrderDialog.button("remove", languageInfo, () -> {
            // Several selected rows can be removed in one click; the program sees the removal only
            // if OK follows.
            for (GraphicPropertyService.GraphicProperty property : list.getSelectedValuesList())
                model.removeElement(property);
        }));
        buttons.add(MicroblockOrderDialog.button("ok", languageInfo, () -> {
            // A comment of only spaces trims to empty and is stored as null, so "  " and "" both
            // clear it, while "  pump  " becomes "pump".
            String comments = comment.getText().trim();
            // Collections.list turns the model's Enumeration into a list in display order, and
            // that list becomes the new property list.
            GraphicPropertiesChange.set(controlProgram, java.util.Collections.list(model.elements()), comments.isEmpty() ? null : comments);
            dialog.dispose();
            // The editor interaction is told only after the change is applied and the dialog is
            // gone.
            editorInteraction.editingStopped(null);
        }));
        buttons.add(MicroblockOrderDialog.button("cancel", languageInfo, dialog::dispose));
        JPanel content = new JPanel(new BorderLayout(4, 4));
        // An 8-pixel empty border and 4-pixel gaps separate the comment field, the scrollable list
        // and the button row.
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(comment, BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(420, 320);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
