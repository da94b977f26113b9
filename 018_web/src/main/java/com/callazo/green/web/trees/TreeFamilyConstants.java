package com.callazo.green.web.trees;

/**
 * The constants that are used consistently throughout this package
 * 
 */
public final class TreeFamilyConstants {

    // no instances allowed
    private TreeFamilyConstants() {}

    /**
     * The value of this constant is to be used whenever referring to the "dbid" attribute.
     */
    public final static String STORE_BY_ATTRIBUTE = "dbid";
    
    /**
     * The constant used for storeOrder since sort order is determined by actual CCS sort order
     */
    public final static String CORE_SORT = "sort";

    /**
     * The pseudo-item identifier that is used for the special CCN group elements.
     */
	public final static String CCN_GROUP = "#ccn_group";

	/**
	 * The pseudo-item identifier that is used for the special CCN gateway element.
	 */
	public final static String CCNGATEWAY = "#ccngateway";

    /**
     * The following constants are the values of Grid Change events (i.e. "action:") that are to be sent to and from
     * the Web UI and the server.
     */

    // Those that come from the Web UI code
    public static final String WEBUI_REQCHILDREN = "reqchildren";
    /**
     * These values are strings exchanged with the Web UI. Changing a value breaks matching with
     * the client even if the constant name stays.
     */
    public static final String WEBUI_ADD = "add";
    public static final String WEBUI_MOVE = "move";
    public static final String WEBUI_UPDATE = "update";
    public static final String WEBUI_DELETE="delete";
    public static final String WEBUI_UNASSIGN="unassign";               // used with point set change of member
    public static final String WEBUI_DELETE_CONTROLLER="deleteController";  // used when deleting a net hw device node
    public static final String WEBUI_OPENCONFIG="openconfig";
    public static final String WEBUI_SELECT="select";
    /**
     * The action string on the wire is "goto".
     */
    public static final String WEBUI_JUMP="goto";
    public static final String WEBUI_SELECTBYADDRESS="selectbyaddress";
	public static final String WEBUI_GETVALUE = "getvalue";
	public static final String NO_COMMIT = "no_commit";

    /**
     * Action strings for committing or discarding pending tree edits.
     */
    public static final String WEBUI_COMMIT="commit";
    public static final String WEBUI_RESET="reset";

    /**
     * These name flags and ids carried with tree items, not actions.
     */
    public static final String WEBUI_HAS_CHILDREN = "hasChildren";
    public static final String WEBUI_TRANSPARENT = "transparent";
    public static final String WEBUI_REQUESTED_CHILDREN = "requestedChildren";
    public static final String WEBUI_HAS_VISIBLE_CHILDREN = "hasVisibleChildren";
    public static final String WEBUI_TREEID = "treeid";                 // similar to dbid, but this is the id used by the exposed tree
    public static final String WEBUI_PERIODIC_UPDATE = "periodic_update";
    public static final String WEBUI_LINK_ID = "link";
    public static final String WEBUI_LINK_PARENTAGE = "linkParentage";

    /**
     * Those that the client sends to the server
     */
    public final static String CLIENT_REPLACING = "replacing";
    public final static String CLIENT_PARENTID = "parentid";
    public final static String CLIENT_ID = "id";
    public final static String CLIENT_CLONE = "clone";
    /**
     * Must match the client's spelling exactly, including "preceeding".
     */
    public final static String CLIENT_PREVSIBLING = "preceeding_sibling";
}
