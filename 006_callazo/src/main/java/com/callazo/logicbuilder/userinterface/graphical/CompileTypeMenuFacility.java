package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.actions.CompileTypeAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * This class provides the Compile Type menu.
 * It installs all of its subcomponents automatically at the time of creation.
 * Class manages the check marks of selected items.
 */
public class CompileTypeMenuFacility implements ActiveControlProgramObserver, InternationalizationObserver, CompileTypeService.CompileTypeObserver, LockedControlProgramService.LockedStateObserver {

    /**
     * This is the menu parent structure of control program compile types.
     */
    private InternationalizedMenu menu;

    /**
     * This is all compile type items in the Set Compile Type menu, in order.
     */
    private List<JMenuItem> menuItems;

    /**
     * Collection of available compile types.
     */
    private List<EquipmentClassification> availableClassifications = new ArrayList<EquipmentClassification>();

    /**
     * Collection of equipment classification menu items
     */
    private List<InternationalizedMenuItem> equipmentClassificationMenuItems = new ArrayList<InternationalizedMenuItem>();

    /**
     * Menu item used for unknown type
     */
    private JMenuItem unknownClassificationMenuItem;

    /**
     * Image used for checked for in menu items
     */
    private ImageIcon checkedImage;

    /**
     * Image used for unchecked for in menu items
     */
    private ImageIcon emptyImage;

    /**
     * This is the ControlProgramViewInfoLord this facility is listening to for active control program changes
     */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    /**
     * Whether this menu is enabled or disabled
     */
    private boolean isEnabled = true;

    /**
     * Constructor. Creates everything necessary to be a part of the user interface.
     *
     * @param controlProgramViewInfoLord The associated ControlProgramViewInfoLord.
     * @param internationalizationLord   The internationalization lord.
     * @param menu                       The menu to install on.
     * @param serviceDirector            our ServiceDirector
     */
    public CompileTypeMenuFacility(ControlProgramViewInfoLord controlProgramViewInfoLord,
                                   InternationalizationLord internationalizationLord,
                                   InternationalizedMenu menu,
                                   ServiceDirector serviceDirector) {

        // These fields are assigned before any observer is registered, because every callback
        // reads controlProgramViewInfoLord or menuItems.
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.menu = menu;

        menuItems = new ArrayList<JMenuItem>();

        // register as observer
        internationalizationLord.addInternationalizationObserver(this, true);
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, true);

        LockedControlProgramService lockedControlProgramService = serviceDirector.getService(LockedControlProgramService.class);
        lockedControlProgramService.addLockedStateObserver(this, true);

        CompileTypeService compileTypeService = serviceDirector.getService(CompileTypeService.class);
        compileTypeService.addCompileTypeObserver(this, true);

        // setupUI runs after all observers are registered. It builds the items those callbacks
        // iterate over, and it loads the check images they set.
        setupUI(controlProgramViewInfoLord, internationalizationLord, compileTypeService);

        // isEnabled starts out true and the items are created enabled. This call disables them
        // when no program is active or the active one may not change classification. Otherwise it
        // leaves them unchanged.
        enableAppropriately();
    }

    /**
     * Called when a control program becomes active. Updates enabled state and check marks.
     *
     * @param controlProgramViewInfo The newly active control program view info
     */
    @Override
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // This does nothing when no program is active. In that case enableAppropriately below
        // disables the items.
        enableCompileTypeMenuItems(controlProgramViewInfo);
        indicateCurrentCompileType();
        enableAppropriately();
    }

    /**
     * Enable/disable each of the MenuItems based on whether the equipment classification
     * of the current control program can be changed.
     *
     * @param controlProgramViewInfo The current control program
     */
    private void enableCompileTypeMenuItems(ControlProgramViewInfo controlProgramViewInfo) {
        // The items are written directly here, bypassing setEnabled and its cached isEnabled. Both
        // paths use the same predicate, so they agree.
        if (controlProgramViewInfo != null) {
            for (InternationalizedMenuItem menuItem : equipmentClassificationMenuItems)
                menuItem.setEnabled(equipmentClassificationCanBeChanged(controlProgramViewInfo.getControlProgram()));
        }
    }

    /**
     * Returns true if the program's equipment classification can be changed according to the specified program.
     * Returns false if the control program is locked, factory protected, editable by key, or has a protected
     * classification and was created by one of the equipment tools.
     *
     * @param controlProgram the program to be considered.
     * @return true if the control programs equipment classification can be changed.
     */
    private boolean equipmentClassificationCanBeChanged(ControlProgram controlProgram) {

        // allow any option to be selected for the application engineer
        if (CJProduct.isInternalApplicationEngineer())
            return true;


        // equals is called on createdBy, so getCreatedBy must not return null here.
        String createdBy = controlProgram.getCreatedBy();

        boolean isLocked = controlProgram.isLockedFromUser();

        boolean isFactoryProtected = License.isFactoryProtected(controlProgram.getMarker());


        // This is an exact, case-sensitive match on the tool name that created the program.
        boolean isCreatedByEquipmentBuilder = createdBy.equals("EquipmentBuilder") ||
                createdBy.equals("ApplicationBuilder") ||
                createdBy.equals("CcnAutoDiscover") ||
                createdBy.equals("OpenUpdate") ||
                createdBy.equals("FactoryTool");
        // The classification protection applies only to programs created by one of the tools
        // above. A user-created program with a protected classification can still be changed
        // unless another condition blocks it.
        return !isLocked && !isFactoryProtected &&
                (!(isCreatedByEquipmentBuilder && isProtectedClassification(controlProgram))) &&
                !controlProgram.isEditableByKey();

    }

    /**
     * A classification is protected when isFromCarrierChannel or isPSM holds.
     */
    private boolean isProtectedClassification(ControlProgram controlProgram) {
        return (controlProgram.getEquipmentClassification().isFromCarrierChannel() ||
                controlProgram.getEquipmentClassification().isPSM());
    }


    /**
     * Enable/disable each of the MenuItems based on the type of control program it is.
     * Checks compile type.
     */
    @Override
    public void availableControlProgramsChanged() {
        indicateCurrentCompileType();
        enableAppropriately(); //Control Program or others that depends on Control Program may change.
    }

    public static List<EquipmentClassification> getAllEquipmentClassifications() {
        // The list offered depends on the licensed value read for LOGICBUILDER under
        // EquipmentClassification.LICENSE_KEY.
        return EquipmentClassification.getAllForMenu(CJProduct.getSecuredProperty(CJProduct.Product.LOGICBUILDER, EquipmentClassification.LICENSE_KEY));
    }

    /**
     * Initialize the UI associated with this facility
     *
     * @param controlProgramViewInfoLord The associated ControlProgramViewInfoLord.
     * @param internationalizationLord   The internationalization lord.
     * @param compileTypeService         The compileTypeService to use
     */
    private void setupUI(
            ControlProgramViewInfoLord controlProgramViewInfoLord,
            InternationalizationLord internationalizationLord,
            CompileTypeService compileTypeService
    ) {

        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();

        List<EquipmentClassification> allEquipmentClassifications = getAllEquipmentClassifications();

        // This is filled before the loop so that hasActualChoices sees the full count on the first
        // iteration.
        availableClassifications.addAll(allEquipmentClassifications);

        for (EquipmentClassification equipmentClassification : allEquipmentClassifications) {

            // create the action for this equipment classification and assign it to the menuitem
            CompileTypeAction action = new CompileTypeAction(languageInfo, controlProgramViewInfoLord, compileTypeService, equipmentClassification);
            InternationalizedMenuItem menuItem = new InternationalizedMenuItem(action, languageInfo, 3);
            equipmentClassificationMenuItems.add(menuItem);
            // Items are tracked for checking and enabling even when they are not added to the
            // menu.
            menuItems.add(menuItem);
            // With zero or one classification, no classification item is placed in the menu.
            if (hasActualChoices())
                menu.add(menuItem);

        }

        /*
         * The unknownClassificationMenuItem is shown checked when the current classification matches
         * none of the menu items. It is only used to display something.
         */
        unknownClassificationMenuItem = new InternationalizedMenuItem(new InternationalizedAbstractAction(languageInfo, EquipmentClassification.UNKNOWN_CLASSIFICATION_RESOURCE_KEY) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // action does nothing
            }
        }, languageInfo, 3);
        unknownClassificationMenuItem.setVisible(false);
        menu.add(unknownClassificationMenuItem);

        // The images are loaded before indicateCurrentCompileType below, which assigns them as
        // icons.
        checkedImage = languageInfo.getImageIcon("check.gif");
        emptyImage = languageInfo.getImageIcon("empty.gif");

        indicateCurrentCompileType();

    }

    /**
     * Called whenever a control program's compile type is changed.
     *
     * @param controlProgram The control program that was changed. Note that it may not be the active one.
     * @param compileType    The new compile type.
     */
    @Override
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification compileType) {

        // The changed program is not checked against the active one. The marks are always
        // recomputed for the active program, so a change to another program just redraws the same
        // state.
        indicateCurrentCompileType();

    }

    /**
     * This puts a check mark next to the current compile type
     */
    private void indicateCurrentCompileType() {
        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        if (controlProgramViewInfo == null) {
            // With no active program, icons and the unknown item keep their previous state.
            return;
        }

        EquipmentClassification equipmentClassification = controlProgramViewInfo.getControlProgram().getEquipmentClassification();
        boolean isRealEquipmentClassification = false;
        for (JMenuItem menuItem : menuItems) {
            CompileTypeAction action = (CompileTypeAction) menuItem.getAction();
            // This is an identity comparison. The program's classification must be the same
            // instance as one from getAllEquipmentClassifications, or it shows as unknown.
            if (action.getEquipmentClassification() == equipmentClassification) {
                menuItem.setIcon(checkedImage);
                isRealEquipmentClassification = true;
            } else {
                menuItem.setIcon(emptyImage);
            }
        }

        // When nothing matched, the hidden unknown item is shown and checked so the menu still
        // indicates a current value.
        if (!isRealEquipmentClassification) {
            // Display empty item "selected".
            unknownClassificationMenuItem.setVisible(true);
            unknownClassificationMenuItem.setIcon(checkedImage);
        } else {
            unknownClassificationMenuItem.setVisible(false);
            unknownClassificationMenuItem.setIcon(emptyImage);
        }
    }

    /**
     * Implement the InternationalizationObserver interface
     */
    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        menu.languageInfoChanged(languageInfo);
        // Only the classification items get the new font. The unknown item is not in menuItems.
        for (JMenuItem menuItem : menuItems)
            menuItem.setFont(languageInfo.getFont());
    }

    @Override
    public void lockedStateChanged(ControlProgram controlProgram) {
        // The argument is ignored; the state of whichever program is currently active is
        // re-evaluated.
        enableAppropriately();
    }

    private void enableAppropriately() {

        // This local shadows the field. The field changes only inside setEnabled.
        boolean isEnabled = false;

        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();

        if (controlProgramViewInfo != null) {
            isEnabled = equipmentClassificationCanBeChanged(controlProgramViewInfo.getControlProgram());
        }

        setEnabled(isEnabled);
    }

    private void setEnabled(boolean isEnabled) {
        // This skips the loop when the state is unchanged. It also means direct setEnabled calls
        // on items elsewhere are not reflected in this flag.
        if (this.isEnabled == isEnabled) {
            return;
        }

        this.isEnabled = isEnabled;

        for (JMenuItem menuItem : menuItems) {
            menuItem.setEnabled(isEnabled);
        }
    }

    public boolean hasActualChoices() {
        // A single classification is not a choice. For example, one available type gives false,
        // and two give true.
        return availableClassifications.size() > 1;
    }
}
