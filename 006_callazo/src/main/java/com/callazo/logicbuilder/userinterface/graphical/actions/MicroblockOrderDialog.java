package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.Memento;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that reorders one of a program's ordered microblock lists (the edit order, the RNet
 * menu order): the selected block moves up or down, and OK sets the order as one change that can
 * be undone; a locked program's order is only shown. Blocks of the page the list lacks are shown
 * after those it holds.
 */
class MicroblockOrderDialog {
    private final JDialog dialog;
    private final DefaultListModel<Microblock> model = new DefaultListModel<Microblock>();
    private final JList<Microblock> list = new JList<Microblock>(model);

    /**
     * @param name         the dialog's name (its action's class), and the key of its title
     * @param order        the list reordered
     * @param option       a check box of a setting kept with the order, or null
     * @param optionSetter sets that setting (on OK, undo and redo), or null
     */
    MicroblockOrderDialog(JFrame parent, LanguageInfo languageInfo, String name, String titleKey, final ControlProgram controlProgram,
                          final List<Microblock> order, List<Microblock> pageMicroblocks, Microblock selected, final JCheckBox option,
                          final OptionSetter optionSetter, final EditorInteraction editorInteraction) {
        for (Microblock microblock : order)
            model.addElement(microblock);
        for (Microblock microblock : pageMicroblocks) {
            if (!order.contains(microblock))
                model.addElement(microblock);
        }
        list.setName("order");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            public java.awt.Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(jList, ((Microblock) value).getReferenceName(), index, isSelected, cellHasFocus);
            }
        });
        if (selected != null)
            list.setSelectedValue(selected, true);

        dialog = new JDialog(parent, languageInfo.getText(titleKey), false);
        dialog.setName(name);
        JPanel moves = new JPanel(new GridLayout(0, 1, 4, 4));
        moves.add(button("up", languageInfo, new Runnable() {
            public void run() {
                move(-1);
            }
        }));
        moves.add(button("down", languageInfo, new Runnable() {
            public void run() {
                move(1);
            }
        }));
        JPanel buttons = new JPanel();
        buttons.add(button("ok", languageInfo, new Runnable() {
            public void run() {
                List<Microblock> newOrder = new ArrayList<Microblock>();
                for (int i = 0; i < model.size(); i++)
                    newOrder.add(model.get(i));
                boolean newOption = option != null && option.isSelected();
                OrderMemento undo = new OrderMemento(order, new ArrayList<Microblock>(order), optionSetter,
                        optionSetter != null && optionSetter.get(), dialog.getTitle());
                undo.set(newOrder, newOption, controlProgram);
                controlProgram.getUndoLord().add(undo);
                dialog.dispose();
                editorInteraction.editingStopped(null);
            }
        }));
        buttons.add(button("cancel", languageInfo, new Runnable() {
            public void run() {
                dialog.dispose();
            }
        }));
        // a program locked from its user is shown, not changed
        for (java.awt.Component component : moves.getComponents())
            component.setEnabled(!controlProgram.isLockedFromUser());
        buttons.getComponent(0).setEnabled(!controlProgram.isLockedFromUser());
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(moves, BorderLayout.EAST);
        if (option != null)
            content.add(option, BorderLayout.NORTH);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(320, 360);
        dialog.setLocationRelativeTo(parent);
    }

    void show() {
        dialog.setVisible(true);
    }

    /** A dialog's button of the name (its text's key), running the task. */
    static JButton button(String key, LanguageInfo languageInfo, final Runnable runnable) {
        JButton button = new JButton(languageInfo.getText(key));
        button.setName(key);
        button.addActionListener(e -> runnable.run());
        return button;
    }

    private void move(int by) {
        int index = list.getSelectedIndex();
        if (index < 0 || index + by < 0 || index + by >= model.size())
            return;
        Microblock microblock = model.remove(index);
        model.add(index + by, microblock);
        list.setSelectedIndex(index + by);
    }

    /** A setting kept with the order (the RNet menu's showing of a sensor's first value). */
    interface OptionSetter {
        boolean get();

        void set(boolean value);
    }

    /** Puts an order (and its setting) back; restoring records the order it replaced. */
    private static class OrderMemento implements Memento {
        private final List<Microblock> order;
        private final List<Microblock> previous;
        private final OptionSetter optionSetter;
        private final boolean previousOption;
        private final String description;

        OrderMemento(List<Microblock> order, List<Microblock> previous, OptionSetter optionSetter, boolean previousOption, String description) {
            this.order = order;
            this.previous = previous;
            this.optionSetter = optionSetter;
            this.previousOption = previousOption;
            this.description = description;
        }

        void set(List<Microblock> newOrder, boolean option, Modifiable modifiable) {
            order.clear();
            order.addAll(newOrder);
            if (optionSetter != null)
                optionSetter.set(option);
            modifiable.setModified(true, 0);
        }

        public void restore(UndoList undoList, Modifiable modifiable) {
            undoList.add(new OrderMemento(order, new ArrayList<Microblock>(order), optionSetter, optionSetter != null && optionSetter.get(), description));
            set(previous, previousOption, modifiable);
        }

        public String getDescription(LanguageInfo languageInfo) {
            return description;
        }
    }
}
