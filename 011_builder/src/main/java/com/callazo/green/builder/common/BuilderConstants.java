/*
 * Holds the builder's shared constants: labels for who created or edited an item, keys for button
 * and document titles, XML element and attribute names, XPath-style fragments for image and slider
 * settings, file extensions and directory layouts. Nearly all of them are plain strings that
 * callers compare or join directly. Two fields differ: one holds a java.awt.Color and one holds a
 * File. Multi-level directory paths are joined with File.separator, so their text depends on the
 * platform, while the resource zip paths use a fixed forward slash.
 */
package com.callazo.green.builder.common;

import com.callazo.green.common.CJProduct;

import java.awt.Color;
import java.io.File;

public class BuilderConstants {
    /**
     * Labels for who created or last edited an item. They are literal text, one with a space in
     * it, not dotted resource keys like the button titles below.
     */
    public static final String CREATED_BY_EQUIPMENT_BUILDER = "EquipmentBuilder";
    public static final String CREATED_BY_CCN_AUTODISCOVER = "CcnAutoDiscover";
    public static final String CREATED_BY_END_USER = "End User";
    public static final String LAST_EDITED_BY_TEST_FRAMEWORK = "Test Framework";
    public static final String CREATED_BY_VIEWBUILDER_EXPRESS = "ViewBuilderExpress";
    public static final String CREATED_BY_FRONTPAGE_JSP_IMPORT = "FrontPageJSPImport";

    /**
     * Dotted keys, not display text, for the standard dialog button titles.
     */
    public static final String OK_BUTTON_TITLE = "general.ok";
    public static final String CANCEL_BUTTON_TITLE = "general.cancel";
    public static final String BROWSE_BUTTON_TITLE = "general.browse";
    public static final String TEST_BUTTON_TITLE = "general.test";
    public static final String SELECT_BUTTON_TITLE = "general.select";

    /**
     * Element and attribute names for the XML structure; XML_MANIFEST_FILENAME is the only file
     * name in this group.
     */
    public static final String APPLICATION = "application";
    public static final String VERSION = "version";
    public static final String XML_MANIFEST_FILENAME = "main.xml";
    public static final String LIBRARY_DEFINITION = "library-definition";
    public static final String FILE_PATH = "file-path";
    public static final String REFERENCE_NAME = "reference-name";
    public static final String VIEW_LIBRARIAN = "view-librarian";
    public static final String ELEMENT_DEFINITION = "element-definition";
    public static final String DEFINITION = "definition";
    public static final String TYPE = "type";
    public static final String CLASS = "class";
    public static final String STRUCTURE = "structure";
    public static final String BLOCK = "block";
    public static final String PROJECT = "project";
    public static final String ELEMENT = "element";
    public static final String ELEMENTS = "elements";
    public static final String DOCUMENT = "document";

    public static final String CONTAINER = "container";
    public static final String PARAGRAPH = "paragraph";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String EDITOR = "editor";
    public static final String PROPERTY = "property";
    public static final String EXPRESSION = "expression";
    public static final String PREVIEW_TEXT = "preview-text";
    public static final String CURRENT_DOCUMENT = "current-document";
    public static final String CURRENT_PROJECT = "current-project";
    public static final String INSTANCE = "instance";
    public static final String FONT = "font";
    public static final String TEXT = "text";
    public static final String VALUE = "value";
    public static final String LIST = "list";

    public static final String TABLE = "table";
    public static final String ROW = "row";
    public static final String COLUMN = "column";
    public static final String INDEX = "index";

    public static final String DEFINITION_LIST = "definition-list";
    /**
     * ELEMENT_LIST holds the same text as ELEMENTS, so the two cannot be told apart by value.
     */
    public static final String ELEMENT_LIST = "elements";
    public static final String DOCUMENT_LIST = "document-list";
    public static final String PROJECT_LIST = "project-list";

    public static final String POSITION_LEFT = "position-left";
    public static final String POSITION_TOP = "position-top";
    public static final String POSITION_WIDTH = "position-width";
    public static final String POSITION_HEIGHT = "position-height";

    public static final String LANGUAGE = "language";
    public static final String NEEDS_TRANSLATION = "needs-translation";

    /**
     * Keys for document title resources; GRAPHIC_VIEW_DOCUMENT_NAME and BACVIEW_VIEW_DOCUMENT_NAME
     * in these groups are plain names, not keys.
     */
    public static final String EQUIPMENT_TOUCHVIEW_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.touchview";
    public static final String SYSTEM_TOUCHVIEW_VIEW_DOCUMENT_TITLE_RESOURCE_KEY =
        "document-definition.systemtouchview";
    public static final String GRAPHIC_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.graphic";
    public static final String GRAPHIC_VIEW_DOCUMENT_NAME = "graphic";
    public static final String AREA_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.area-view";
    public static final String CONTROLLER_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.controller-view";

    public static final String BACVIEW1_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.bacview1";
    public static final String BACVIEW2_VIEW_DOCUMENT_TITLE_RESOURCE_KEY = "document-definition.bacview2";
    public static final String BACVIEW_VIEW_DOCUMENT_NAME = "bacview";

    public static final String IS_MODIFIED = "is-modified";
    public static final String LOCATION = "location";
    public static final String DIMENSION = "dimension";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    /**
     * These match what Boolean.toString returns, so boolean settings can be written and compared
     * as text.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String UNIT_CONTROL_NAME = "DroplistControl";
    public static final String UNITS_PROPERTY = "units";

    public static final String IMAGE_LIST_LIST_ID = "image-list/list-image[@path]";
    public static final String IMAGE_LIST_EXPRESSION_PATH = "image-list/list-image/expression[@value]";
    public static final String IMAGE_LIST_DEFAULT_IMAGE_PATH = "/default-image[@path]";
    public static final String IMAGE_MOUSEOVER_IMAGE_PATH = "/over-image[@path]";

    public static final String IMAGE_WIDTH_PATH = "[@width]";
    public static final String IMAGE_HEIGHT_PATH = "[@height]";

    /**
     * Slider settings are attributes on a slider child, and the slider images sit on grandchildren
     * under slider.
     */
    public static final String SLIDER_ORIENTATION_PATH = "slider[@vertical]";
    public static final String SLIDER_MINIMUM_RANGE_PATH = "slider[@desired-minimum]";
    public static final String SLIDER_MAXIMUM_RANGE_PATH = "slider[@desired-maximum]";
    public static final String SLIDER_TICK_INTERVAL_PATH = "slider[@tick-interval]";
    public static final String SLIDER_BAR_IMAGE_PATH = "slider/bar-image[@path]";
    public static final String SLIDER_SLIDE_CONTROL_IMAGE_PATH = "slider/control-image[@path]";
    public static final String SLIDER_TICK_IMAGE_PATH = "slider/tick-image[@path]";
    public static final String SLIDER_MINIMUM_END_IMAGE_PATH = "slider/minimum-end-image[@path]";
    public static final String SLIDER_MAXIMUM_END_IMAGE_PATH = "slider/maximum-end-image[@path]";

    /**
     * A regular expression for resource file names with a {0} slot. The escaped dot matches a
     * literal dot and the trailing $ anchors at the end, so with en in the slot, a path ending in
     * resources_en.properties matches.
     */
    public static final String RESOURCE_FILE_MASK = ".*resources_{0}\\.properties$";

    /**
     * Built once when the class initializes, by calling CJProduct.getPropertiesDir(); if that call
     * throws, initialization of BuilderConstants fails and every later use of the class fails with
     * it.
     */
    public static final File VIEWBUILDER_PROPERTIES_FILE = new File(CJProduct.getPropertiesDir(),
        "viewbuilder.properties");

    public static final String DOCUMENT_DEFINITION_DIRECTORY = "documents";
    public static final String ENTITY_DEFINITION_DIRECTORY = "definitions";
    public static final String COMMON_DIRECTORY = "_common";
    public static final String WEB_INF_DIRECTORY = "WEB-INF";

    /**
     * With a slash separator this is _common/symbols, and the two library paths below extend it to
     * _common/symbols/graphics/viewsymbol/standard/v4 and the same path with carrier.
     */
    public static final String SYMBOLS_DIRECTORY = COMMON_DIRECTORY + File.separator + "symbols";
    public static final String SYMBOLS_LIBRARY_DIRECTORY_STANDARD =
        SYMBOLS_DIRECTORY + File.separator + "graphics"
            + File.separator + "viewsymbol" + File.separator + "standard" + File.separator + "v4";
    public static final String SYMBOLS_LIBRARY_DIRECTORY_CARRIER =
        SYMBOLS_DIRECTORY + File.separator + "graphics"
            + File.separator + "viewsymbol" + File.separator + "carrier" + File.separator + "v4";
    /**
     * Image libraries sit under _common/lvl5 rather than under the symbols directory, split into
     * standard and carrier with the same v4 leaf.
     */
    public static final String IMAGES_LIBRARY_DIRECTORY_STANDARD =
        COMMON_DIRECTORY + File.separator + "lvl5" + File.separator + "graphics"
            + File.separator + "image-library" + File.separator + "standard"
            + File.separator + "v4";
    public static final String IMAGES_LIBRARY_DIRECTORY_CARRIER =
        COMMON_DIRECTORY + File.separator + "lvl5" + File.separator + "graphics"
            + File.separator + "image-library" + File.separator + "carrier"
            + File.separator + "v4";


    /**
     * With a slash separator this is resources/viewbuilder; the other defaults here are single
     * names.
     */
    public static final String DEFAULT_RESOURCE_DIRECTORY = "resources" + File.separator + "viewbuilder";
    public static final String DEFAULT_WEBROOT_DIRECTORY = "webroot";
    public static final String DEFAULT_CORE_PROPERTIES_PATH = "core.properties";
    /**
     * Same file name as VIEWBUILDER_PROPERTIES_FILE but with no directory, so it resolves against
     * whatever base it is joined to.
     */
    public static final String DEFAULT_VIEWBUILDER_PROPERTIES_PATH = "viewbuilder.properties";

    /**
     * Extensions here and below carry no leading dot, so a full name is the base, a dot and then
     * the extension.
     */
    public static final String LOGIC_FILE_EXTENSION = "logic";
    public static final String EQUIPMENT_FILE_EXTENSION = "equipment";
    public static final String LINKED_DIRECTORY_NAME = "linked_resources";
    public static final String RELATIVE_PATH_INDICATOR = "..";
    /**
     * Gives ../_common on a slash system: up one directory, then into the common directory.
     */
    public static final String UP_TO_COMMON = RELATIVE_PATH_INDICATOR + File.separator + COMMON_DIRECTORY;
    public static final String VIEW_BUILDER_EXPORT_FILE_PREFIX = "viewbuilder_database_extract";

    public static final String CURRENT_LOCALE = "current-locale";

    /**
     * VIEW_FILE_TYPE further down has the same text, view, but names a file category rather than
     * an extension.
     */
    public static final String BUILDER_VIEW_SOURCE_FILE_EXTENSION = "view";
    public static final String BUILDER_VIEW_SOURCE_ONLY_FILE_EXTENSION = "viewsource";
    public static final String BUILDER_SYMBOL_FILE_EXTENSION = "viewsymbol";
    public static final String BUILDER_TEMPLATE_FILE_EXTENSION = "viewtemplate";
    public static final String BUILDER_JSP_FILE_EXTENSION = "jsp";
    public static final String BUILDER_BV_HTM_FILE_EXTENSION = "htm";
    public static final String BUILDER_GRAPHIC_FILE_EXTENSION = "graphic";
    public static final String BUILDER_BACVIEW_SOURCE_FILE_EXTENSION = "bacview";

    public static final String VIEWS_DIRECTORY = "views";
    public static final String IMAGES_DIRECTORY = "images";

    /**
     * A token wrapped in dollar signs so it stands apart from ordinary path text. The prefixes
     * below end in a period so a name can be appended directly.
     */
    public static final String LOCALE_X_PATH_VARIABLE = "$locale$";
    public static final String ACTION_PORTION_OF_X_PATH = "actions.";
    public static final String MENU_MNEMONIC_PORTION_OF_X_PATH = "menu-mnemonics.";
    public static final String MENU_ACCELERATOR_PORTION_OF_X_PATH = "accelerators.";
    public static final String MENU_TOOLTIP_PORTION_OF_X_PATH = "tooltips.";

    /**
     * Suffixes that start with a period, to be added after an accelerator entry to name its
     * modifier flags.
     */
    public static final String MENU_ACCELERATOR_CONTROL_ATTRIBUTE = ".control";
    public static final String MENU_ACCELERATOR_ALT_ATTRIBUTE = ".alt";
    public static final String MENU_ACCELERATOR_SHIFT_ATTRIBUTE = ".shift";

    public static final String VIEW_FILE_TYPE = "view";
    public static final String IMAGE_FILE_TYPE = "image";
    public static final String IMPORT_FILE_TYPE = "import";

    // Validation Types
    public static final String VALIDATION = "validation";
    /**
     * The kind names use underscores, unlike the hyphenated XML names above.
     */
    public static final String VALIDATION_GQL_EXPRESSION = "gql_expression";
    public static final String VALIDATION_BACNET_PATH = "bacnet_path";
    public static final String VALIDATION_BACNET_DEVICE_ID = "bacnet_device_id";
    public static final String VALIDATION_CJV_PATH = "cjv_path";
    public static final String VALIDATION_FACET_INSTANCE_CATEGORY = "facet_instance_category";
    public static final String VALIDATION_PASSWORD = "password";

    public static final String RESOUCES_DIRECTORY = "resources";
    /**
     * These forms end in a slash and do not use File.separator, so SIGN_INFO_DIRECTORY is
     * resources/sign/ on every platform.
     */
    public static final String RESOUCES_ZIP_DIRECTORY = RESOUCES_DIRECTORY + "/";
    public static final String SIGN_INFO_DIRECTORY = RESOUCES_ZIP_DIRECTORY + "sign/";

    //View Themes
    public static final String VIEW_THEME_VIEWBUILDER_NAME = "viewbuilder";
    /**
     * The display names at the end belong to the viewbuilder and front-page themes; the legacy
     * theme has no display name here.
     */
    public static final String VIEW_THEME_FRONTPAGE_JSP_NAME = "front-page";
    public static final String VIEW_THEME_LEGACY_GRAPHIC_NAME = "legacy";
    /**
     * Color.BLACK is an immutable shared instance, so every user of this constant sees the same
     * value.
     */
    public static final Color VIEW_DEFAULT_BACKGROUND_COLOR = Color.BLACK;

    public static final String VIEW_THEME_FRONTPAGE_DISPLAY_NAME = "FrontPage JSP";
    public static final String VIEW_THEME_VIEWBUILDER_DISPLAY_NAME = "ViewBuilder";
    /**
     * Ends in a slash so a file name can follow directly.
     */
    public static final String RESOURCE_ADDITIONS_DIRECTORY = "additions/";
}
