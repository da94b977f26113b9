/*
 * Builds the right-click popup for the diagram. initialize must run first: it creates the popup
 * and one menu item per action from actionLord, keyed by the action's class. Each showPopup call
 * empties and refills that same popup from the logic block's current selection and focused object,
 * adding only the items that apply. It then asks each registered external item whether to show
 * itself and appends the ones that agree. External items live in a list kept across popups,
 * changed through addExternalMenuItemInfo and removeExternalMenuItemInfo.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.figures.ArcFigure;
import com.callazo.logicbuilder.foundation.figures.PointFigure;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockInstance;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class ContextMenuLord {

    /**
     * This is the popup menu to display on right click in the diagram
     */
    private JPopupMenu menu;

    /**
     * This is a map of all of the menuItems, keyed by action class
     */
    private HashMap<Object, InternationalizedMenuItem> menuItems;

    /**
     * Set in initialize; gives the language info for new items, and each created item is
     * registered with it so its text follows later language changes.
     */
    private InternationalizationLord internationalizationLord;

    /**
     * Created with the field rather than in initialize, so external items can be added before
     * initialize runs; registration order is the order they appear in the popup.
     */
    private List<ExternalMenuItemInfo> externalMenuItems = new ArrayList<ExternalMenuItemInfo>();

    /**
     * Initialize the ContextMenuLord
     *
     * @param internationalizationLord The internationalizationLord to use
     * @param actionLord               The actionLord to use
     */
    public void initialize(InternationalizationLord internationalizationLord,
                           ActionLord actionLord) {

        this.internationalizationLord = internationalizationLord;

        // The popup and the item map exist only after initialize; showPopup before then fails on
        // menu.removeAll().
        menu = new JPopupMenu();
        menuItems = new HashMap<Object, InternationalizedMenuItem>();

        initializeAllMenuItems(actionLord);
    }

    /**
     * This initializes the entire popup menu.
     */
    private void initializeAllMenuItems(ActionLord actionLord) {
        // Read once here; later language changes reach the items through the observer registration
        // in createMenuItem.
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        /*
         * If you add an item to the popup menu, make sure you add it in setupPopupMenu() appropriately.
         */
        createMenuItem(actionLord.getAction(CutAction.class), languageInfo);
        // Creation order does not set popup order, because items are stored in a map and
        // setupPopupMenu chooses the order.
        createMenuItem(actionLord.getAction(CopyAction.class), languageInfo);
        createMenuItem(actionLord.getAction(PasteAction.class), languageInfo);
        createMenuItem(actionLord.getAction(DeleteAction.class), languageInfo);
        createMenuItem(actionLord.getAction(AddSelectionToFavoritesAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveToFrontAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveForwardAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveBackwardAction.class), languageInfo);
        createMenuItem(actionLord.getAction(MoveToBackAction.class), languageInfo);
        createMenuItem(actionLord.getAction(StepInsideMultiblockAction.class), languageInfo);
        createMenuItem(actionLord.getAction(UnlockMultiblockAction.class), languageInfo);
        createMenuItem(actionLord.getAction(FindLabelUsagesAction.class), languageInfo);
        createMenuItem(actionLord.getAction(GoToSourceAction.class), languageInfo);
        createMenuItem(actionLord.getAction(HighlightConnectionAction.class), languageInfo);
        createMenuItem(actionLord.getAction(EditShapeAction.class), languageInfo);
        createMenuItem(actionLord.getAction(GraphicPropertiesForMicroblockAction.class), languageInfo);
        createMenuItem(actionLord.getAction(ShowInEditOrderAction.class), languageInfo);
    }

    /**
     * a helper function to create a menu item
     *
     * @param action       The action for this menuitem
     * @param languageInfo The language info to use
     * @return The new menuitem, or null if the action passed in was null
     */
    private InternationalizedMenuItem createMenuItem(Action action, LanguageInfo languageInfo) {
        // When actionLord returns no action, nothing is stored for that class, so nothing is found
        // for it in the map later.
        if (action == null) {
            System.out.println("no action!");
            return null;
        }

        // The cast requires every action from actionLord to be an InternationalizedAbstractAction;
        // any other Action type throws ClassCastException here.
        InternationalizedMenuItem menuItem = new InternationalizedMenuItem((InternationalizedAbstractAction) action, languageInfo, 3);
        internationalizationLord.addInternationalizationObserver(menuItem, true);
        // Keyed by the action's runtime class, which addMenuItem looks up with class literals; a
        // second action of the same class would replace the first item.
        menuItems.put(action.getClass(), menuItem);
        return menuItem;
    }

    /**
     * Shows the context menu
     *
     * @param logicBlock      the logicblock on which to show the menu. This should never be null, but it can.
     * @param parentComponent The component that triggered the popup
     * @param x               The x position of the popup within component
     * @param y               The y position of the popup within component
     */
    public void showPopup(LogicBlock logicBlock, JComponent parentComponent, int x, int y) {

        // The same JPopupMenu and the same item instances are reused on every call, refilled for
        // the current selection.
        JPopupMenu menu = setupPopupMenu(logicBlock, x, y);
        if (menu == null)
            return;

        // x and y position the popup and are also passed on to the external items.
        menu.show(parentComponent, x, y);
    }

    /**
     * Adds the proper menuitems to the menu
     * Assumes logicBlock is not null. This method will throw NullPointerException if it is.
     *
     * @param logicBlock the current logicBlock
     */
    private JPopupMenu setupPopupMenu(LogicBlock logicBlock, int x, int y) {
        // Clears the previous showing, so items from an earlier selection do not pile up.
        menu.removeAll();

        int numberOfMicroblockSelected = logicBlock.getSelectionLord().getMicroblocks().size();
        Object focusedObject = logicBlock.getSelectionLord().getFocusedObject();

        // An exact class comparison, so only a focused object whose class is exactly
        // MultiblockInstance gets these items; the cast below relies on it also being a
        // Multiblock.
        if (focusedObject != null && focusedObject.getClass() == MultiblockInstance.class) {
            addMenuItem(menu, StepInsideMultiblockAction.class);
            // Unlock appears only when the multiblock is both locked from the user and unlockable.
            if (((Multiblock) focusedObject).isLockedFromUser() && ((Multiblock) focusedObject).isUnlockable()) {
                addMenuItem(menu, UnlockMultiblockAction.class);
            }
            menu.addSeparator();
        }

        // Cut, copy and paste are added even with nothing selected; whether they are enabled is
        // left to the actions themselves.
        addMenuItem(menu, CutAction.class);
        addMenuItem(menu, CopyAction.class);
        addMenuItem(menu, PasteAction.class);

        // Every item from here to the end of this block needs a non-empty selection.
        if (logicBlock.getSelectionLord().isEmpty() == false) {
            menu.addSeparator();
            addMenuItem(menu, DeleteAction.class);
            menu.addSeparator();
            addMenuItem(menu, AddSelectionToFavoritesAction.class);

            // Only the zero test matters: one or more selected microblocks adds the graphic
            // properties item.
            if (numberOfMicroblockSelected != 0) {
                menu.addSeparator();
                addMenuItem(menu, GraphicPropertiesForMicroblockAction.class);
            }

            // Kept in a variable because the Edit Shape test below uses it again.
            boolean hasFiguresSelected = logicBlock.getSelectionLord().getFigures().isEmpty() == false;
            if (hasFiguresSelected) {
                menu.addSeparator();
                addMenuItem(menu, MoveToFrontAction.class);
                addMenuItem(menu, MoveForwardAction.class);
                addMenuItem(menu, MoveBackwardAction.class);
                addMenuItem(menu, MoveToBackAction.class);
            }

            boolean hasLabelSelected = logicBlock.getSelectionLord().getLabels().isEmpty() == false;
            boolean hasWireSelected = logicBlock.getSelectionLord().getWires().isEmpty() == false;
            // Edit Shape needs selected figures or wires and a focused object whose class is not
            // exactly ArcFigure or PointFigure; for example, figures selected with a PointFigure
            // focused leave it out.
            if ((hasFiguresSelected || hasWireSelected) && logicBlock.getSelectionLord().getFocusedObject() != null &&
                    logicBlock.getSelectionLord().getFocusedObject().getClass() != ArcFigure.class &&
                    logicBlock.getSelectionLord().getFocusedObject().getClass() != PointFigure.class) {
                menu.addSeparator();
                addMenuItem(menu, EditShapeAction.class);
            }

            // With a label selected, Find Label Usages comes first; with only wires selected, just
            // Highlight Connection and Go To Source are added.
            if (hasWireSelected || hasLabelSelected) {
                menu.addSeparator();
                if (hasLabelSelected)
                    addMenuItem(menu, FindLabelUsagesAction.class);
                addMenuItem(menu, HighlightConnectionAction.class);
                addMenuItem(menu, GoToSourceAction.class);
            }
            // Unlike the class comparisons above, instanceof also accepts subclasses of
            // Microblock.
            if (logicBlock.getSelectionLord().getFocusedObject() instanceof Microblock) {
                Microblock focusedMicroblock = (Microblock) logicBlock.getSelectionLord().getFocusedObject();
                // Show In Edit Order is offered only when the microblock's definition flags say it
                // appears on the property page.
                if (focusedMicroblock.getMicroblockDefinition().getMicroblockDefinitionFlags().showsUpOnPropertyPage()) {
                    menu.addSeparator();
                    addMenuItem(menu, ShowInEditOrderAction.class);
                }
            }
        }

        // External items always come after the built-in ones.
        appendExternalMenuItemsToMenu(logicBlock, x, y);
        return menu;
    }

    private void appendExternalMenuItemsToMenu(LogicBlock logicBlock, int x, int y) {
        // With no external items registered, no trailing separator is added.
        if (externalMenuItems.isEmpty())
            return;

        List<ExternalMenuItemInfo> shownMenuItems = new ArrayList<ExternalMenuItemInfo>();

        Iterator<ExternalMenuItemInfo> iterator = externalMenuItems.iterator();
        while (iterator.hasNext()) {
            ExternalMenuItemInfo externalMenuItemInfo = iterator.next();
            // Each item is notified before shouldShow is read, so it can decide from the logic
            // block and click position; an item that does not update the flag keeps its previous
            // value.
            externalMenuItemInfo.popupAboutToBeDisplayed(logicBlock, x, y);
            if (externalMenuItemInfo.shouldShow)
                shownMenuItems.add(externalMenuItemInfo);
        }

        // The separator is added only when at least one external item will be shown.
        if (shownMenuItems.isEmpty())
            return;

        menu.addSeparator();

        iterator = shownMenuItems.iterator();
        while (iterator.hasNext()) {
            ExternalMenuItemInfo externalMenuItemInfo = iterator.next();
            // menuItem is any Component, so outside code may add more than plain menu items.
            menu.add(externalMenuItemInfo.menuItem);
        }
    }

    /**
     * This is a helper that adds the menu item registered for the given action class
     *
     * @param menu        The menu to add to
     * @param actionClass The class to get the menuItem from the map with
     */
    private void addMenuItem(JPopupMenu menu, Class actionClass) {
        // Returns the item created for that action class in createMenuItem, so the same instance
        // is shown every time.
        InternationalizedMenuItem menuItem = menuItems.get(actionClass);
        menu.add(menuItem);
    }

    /**
     * Outside code fills in menuItem and either sets shouldShow directly or overrides
     * popupAboutToBeDisplayed to set it on each showing; the base method does nothing, and
     * shouldShow starts false.
     */
    public static class ExternalMenuItemInfo {
        public Component menuItem;
        public boolean shouldShow;

        public void popupAboutToBeDisplayed(LogicBlock logicBlock, int x, int y) {
        }
    }

    public void addExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {
        // Nothing stops the same info from being added twice.
        externalMenuItems.add(externalMenuItemInfo);
    }

    public void removeExternalMenuItemInfo(ExternalMenuItemInfo externalMenuItemInfo) {
        // Removes the first element equal to the argument; does nothing if it is not in the list.
        externalMenuItems.remove(externalMenuItemInfo);
    }
}
