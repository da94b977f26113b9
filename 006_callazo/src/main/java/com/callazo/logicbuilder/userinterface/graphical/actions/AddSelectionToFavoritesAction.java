package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.GenericMessageDialog;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Keeps the selected items as a favorite, to be added to programs again from the Favorites menu:
 * the selection is copied as Copy does (microblocks the licence restricts are left out) and the
 * copy is kept under the name the user gives.
 */
public class AddSelectionToFavoritesAction extends CopyAction {
    private final JFrame parent;
    private final FavoritesLord favoritesLord;
    private final InternationalizationLord internationalizationLord;

    public AddSelectionToFavoritesAction(JFrame parent, InternationalizationLord internationalizationLord, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                         ServiceDirector serviceDirector, FavoritesLord favoritesLord) {
        super(internationalizationLord, controlProgramViewInfoLord, serviceDirector, "add-selection-to-favorites");
        this.parent = parent;
        this.favoritesLord = favoritesLord;
        this.internationalizationLord = internationalizationLord;
    }

    public void actionPerformed(ActionEvent e) {
        if (controlProgramViewInfoLord.getCurrentLogicBlock() == null)
            return;
        Object focused = controlProgramViewInfoLord.getCurrentLogicBlock().getSelectionLord().getFocusedObject();
        String name = JOptionPane.showInputDialog(parent, "Name of the favorite",
                focused instanceof UserDisplayable ? ((UserDisplayable) focused).getReallyShortDescription(null) : "");
        if (name != null && !name.trim().isEmpty()) {
            String problem = addSelectionToFavorites(name.trim());
            if (problem != null)
                GenericMessageDialog.displayMessage(parent, internationalizationLord.getCurrentApplicationLanguageInfo(), problem);
        }
    }

    /**
     * Keeps the selection as the favorite of the name.
     * @return null when it was kept, else why not
     */
    public String addSelectionToFavorites(String name) {
        if (!copy())
            return "Nothing to keep";
        try {
            favoritesLord.addFavorite(name, (byte[]) ClipboardAssistant.getClipboard().getData(PasteService.dataFlavor));
            return null;
        } catch (Exception e) {
            return "The favorite " + name + " is not kept: " + e.getMessage();
        }
    }
}
