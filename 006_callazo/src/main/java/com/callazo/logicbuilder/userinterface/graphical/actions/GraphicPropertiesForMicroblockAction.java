/*
 * Builds a non-modal dialog with one check box for each property path of each selected microblock,
 * and on OK rewrites the current program's list of graphic properties from the ticks. The offered
 * helper finds an existing entry by microblock identity and path. Each box is mapped either to
 * that existing property object or to a fresh GraphicPropertyInstance. The OK task keeps every
 * existing property that no box stands for, appends the ticked ones, and passes the whole list
 * with the current comments to GraphicPropertiesChange.set. It then closes the dialog and calls
 * editingStopped.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyInstance;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses which properties of the selected microblocks the program offers for use in graphics (its
 * graphic properties), as one change that can be undone.
 */
public class GraphicPropertiesForMicroblockAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable {
    private final JFrame parent;
    private final LanguageInfo languageInfo;
    private final ControlProgramViewInfoLord controlProgramViewInfoLord;
    private final EditorInteraction editorInteraction;
    private final Application application;

    public GraphicPropertiesForMicroblockAction(JFrame parent, LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                                EditorInteraction editorInteraction, Application application) {
        super(languageInfo, "graphic-properties-for-microblock", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInteraction = editorInteraction;
        this.application = application;
    }

    public void actionPerformed(ActionEvent e) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        // With no logic block shown, or an empty selection, the action ends without opening a
        // dialog.
        if (logicBlock == null || logicBlock.getSelectionLord().getMicroblocks().isEmpty())
            return;
        final List<Microblock> microblocks = new ArrayList<Microblock>(logicBlock.getSelectionLord().getMicroblocks());
        // one check box a property, checked when the program offers it already
        final Map<JCheckBox, GraphicPropertyService.GraphicProperty> choices = new LinkedHashMap<JCheckBox, GraphicPropertyService.GraphicProperty>();
        // Zero rows and one column lets the grid grow to any number of rows, so the boxes stack
        // vertically, one for each microblock and path pair.
        JPanel boxes = new JPanel(new GridLayout(0, 1));
        for (Microblock microblock : microblocks) {
            for (Path path : application.getPropertyPaths(microblock)) {
                // The box starts ticked exactly when offered finds a graphic property for this
                // microblock and path.
                JCheckBox box = new JCheckBox(microblock.getReferenceName() + " " + path.getPath(), offered(controlProgram, microblock, path) != null);
                // The component name joins the reference name and the path with a colon, while the
                // visible label joins them with a space.
                box.setName(microblock.getReferenceName() + ":" + path.getPath());
                GraphicPropertyService.GraphicProperty offered = offered(controlProgram, microblock, path);
                // Reusing the found object matters: the OK task's containsValue must find it among
                // the program's properties to leave out the old copy. A fresh instance, with an
                // empty multiblock list and null for the rest, is only added if its box is ticked.
                choices.put(box, offered != null ? offered
                        : new GraphicPropertyInstance(microblock, new ArrayList<Multiblock>(), path, null, null, null));
                boxes.add(box);
            }
        }
        // The final false makes the dialog non-modal, so actionPerformed returns as soon as the
        // dialog is shown and the OK task runs later.
        final JDialog dialog = new JDialog(parent, languageInfo.getText("graphic-properties-for-microblock"), false);
        dialog.setName(getClass().getSimpleName());
        JPanel buttons = new JPanel();
        buttons.add(MicroblockOrderDialog.button("ok", languageInfo, () -> {
            List<GraphicPropertyService.GraphicProperty> properties = new ArrayList<GraphicPropertyService.GraphicProperty>();
            // The program's properties that no box stands for are kept first and in their order,
            // for example those of microblocks outside the selection.
            for (GraphicPropertyService.GraphicProperty property : controlProgram.getGraphicInfo().getGraphicProperties()) {
                if (!choices.containsValue(property))
                    properties.add(property);
            }
            // Ticked boxes follow in the order they were built, since LinkedHashMap keeps
            // insertion order. An already offered property that stays ticked therefore moves after
            // all the untouched ones.
            for (Map.Entry<JCheckBox, GraphicPropertyService.GraphicProperty> choice : choices.entrySet()) {
                if (choice.getKey().isSelected())
                    properties.add(choice.getValue());
            }
            // The existing comments are passed back unchanged, so only the property list differs.
            GraphicPropertiesChange.set(controlProgram, properties, controlProgram.getGraphicInfo().getComments());
            dialog.dispose();
            editorInteraction.editingStopped(null);
        }));
        buttons.add(MicroblockOrderDialog.button("cancel", languageInfo, dialog::dispose));
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(boxes), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(420, 360);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** The program's graphic property of the microblock's property, or null. */
    private static GraphicPropertyService.GraphicProperty offered(ControlProgram controlProgram, Microblock microblock, Path path) {
        // The microblock is matched by reference (==) and the path by equals. The first match is
        // returned, so any later duplicate is never seen.
        for (GraphicPropertyService.GraphicProperty property : controlProgram.getGraphicInfo().getGraphicProperties()) {
            if (property.getMicroblock() == microblock && path.equals(property.getPath()))
                return property;
        }
        return null;
    }
}
