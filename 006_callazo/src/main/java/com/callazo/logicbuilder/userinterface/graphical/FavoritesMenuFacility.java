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

import javax.swing.JMenu;

/**
 * The Favorites menu: keeping the selection as a favorite, and the favorites kept.
 */
public class FavoritesMenuFacility {
    private final InternationalizedMenu menu;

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
    }

    public JMenu getMenu() {
        return menu;
    }
}
