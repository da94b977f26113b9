/*
 * Builds the Favorites menu: a fixed first item bound to the action that adds the selection to
 * favorites, then, after a separator, one item per kept favorite. When a favorites lord is given,
 * the menu subscribes to its change notice and rebuilds the list on each change, and once at
 * construction. Choosing a favorite reads it by name and hands it to the paste action, with a
 * message dialog if reading fails. The menu and its first item are registered as language
 * observers so their texts follow the application language.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;

import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The Favorites menu: keeping the selection as a favorite, and the favorites kept, each of which
 * is taken up to be dropped on the page as pasted items are. The list follows the favorites kept.
 */
public class FavoritesMenuFacility {
    private final InternationalizedMenu menu;
    private final FavoritesLord favoritesLord;
    private final ActionLord actionLord;

    public FavoritesMenuFacility(BlockingParent blockingParent, UIEditorLord uiEditorLord, EditorInterpretorLord editorInterpretorLord,
                                 EditorInteraction editorInteraction, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                 ControlProgramLord controlProgramLord, ControlProgramUI controlProgramUI, ServiceDirector serviceDirector,
                                 InternationalizationLord internationalizationLord, FavoritesLord favoritesLord, ActionLord actionLord,
                                 LogicBlockCanvas logicBlockCanvas, FileChooserAssistant fileChooserAssistant) {
        menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "favorites-menu", "favorites-menu-mnemonic", null);
        internationalizationLord.addInternationalizationObserver(menu, true);
        InternationalizedMenuItem addSelection = new InternationalizedMenuItem(actionLord.getAction(AddSelectionToFavoritesAction.class),
                internationalizationLord.getCurrentApplicationLanguageInfo(), 3);
        internationalizationLord.addInternationalizationObserver(addSelection, true);
        menu.add(addSelection);
        this.favoritesLord = favoritesLord;
        this.actionLord = actionLord;
        // With no favorites lord the menu keeps only the add-selection item; refresh is never
        // reached, so it never dereferences a null lord.
        if (favoritesLord != null) {
            favoritesLord.addFavoritesObserver(new FavoritesLord.FavoritesObserver() {
                public void favoritesChanged() {
                    refresh();
                }
            });
            refresh();
        }
    }

    /** Lists the favorites kept below the item that keeps the selection. */
    private void refresh() {
        // Removes from the end down to index 1, so the add-selection item at index 0 stays; with a
        // separator and three favorites the count is 5 and four components go.
        while (menu.getMenuComponentCount() > 1)
            menu.remove(menu.getMenuComponentCount() - 1);
        List<String> names = favoritesLord.getFavoriteNames();
        // The separator is added only when there is at least one favorite, so an empty list leaves
        // the lone first item with nothing under it.
        if (!names.isEmpty())
            menu.addSeparator();
        for (final String name : names) {
            JMenuItem item = new JMenuItem(name);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // The favorite is read at click time rather than during refresh, so the
                        // paste uses what the lord holds at that moment under this name.
                        actionLord.getAction(PasteAction.class).paste(favoritesLord.getFavorite(name));
                    } catch (IOException ex) {
                        // A failed read shows a dialog over the menu instead of propagating, so
                        // the menu stays usable for the other favorites.
                        JOptionPane.showMessageDialog(menu, "The favorite " + name + " can't be read: " + ex.getMessage());
                    }
                }
            });
            menu.add(item);
        }
    }

    public JMenu getMenu() {
        return menu;
    }
}
