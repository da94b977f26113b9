/*
 * Drives a view renderer. It starts and stops, and it creates, opens, saves and closes a view. It
 * adds symbols, content, text controls and alarms to the active view, and it sizes the view by
 * type or by an explicit width and height. Most operations report success as a boolean, while the
 * text-control methods return a Rectangle. Creating and saving take the callback objects
 * ViewCreatorInteraction and ViewSaveInteraction. GenericBacviewAlarm describes one alarm by its
 * ID, description and horn flag.
 */
package com.callazo.salamander.common.renderer;

import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.foundation.project.Equipment;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public interface ViewRendererAPI {

    public String getWebrootLocation();
    public boolean initialize();
    public boolean stop();
    public boolean createNewView(ViewCreatorInteraction viewCreatorInteraction);
    public boolean addSymbolToActiveView(InputStream symbolInputStream, Locale locale);
    /**
     * Besides the save callbacks, this takes flags for recompiling logic, saving synchronously and
     * creating from a symbol, plus a language code.
     */
    public boolean saveView(ViewSaveInteraction viewSaveInteraction, boolean recompileLogic, String languageCode, boolean synchronousSave, boolean isCreatingFromSymbol);
    public boolean closeView();

    public void embedEquipmentXml(Equipment equipment);
    public void setPermissions(SupportedVendors supportedVendor, PermissionsId permissionsId, Permissions permissions);

    boolean openView(File fileToOpen, String locale, ViewType openAs);

    List<ViewEntity> getViewEntities();

    public boolean setViewSizeWithNavigationTree(ViewType viewType);

    public boolean setViewSizeWithoutNavigationTree(ViewType viewType);

    public boolean setViewSize(ViewType viewType, int width, int height);

    public void addContentToBacview(InputStream content) throws Exception ;

    public Rectangle createTextControl(Point location, String label);

    public Rectangle createSingleLineTextControl(Point location, String label,
                                                                    String textColor, String fontSize);

    public Rectangle createSingleLineTextControlWithLink(Point location, String label,
                                                                         String textColor, String fontSize, String linkLabel, String linkReference);

    public boolean addSingleAlarmToActiveBacview(GenericBacviewAlarm genericBacviewAlarm);

    public boolean addListOfAlarmsToActiveBacview(List<GenericBacviewAlarm> genericBacviewAlarms);

    public List<String> getImagePaths();

    public void showUI();

    public interface GenericBacviewAlarm {

        public String getAlarmID();
        public void setAlarmID(String alarmID);

        public String getDescription();

        public boolean useHorn();
    }
}
