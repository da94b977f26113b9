package com.callazo.green.core.data;

/**
 * The attributes of nodes. VALUE is a node's own value and REFERENCE_NAME its name; any other
 * attribute is kept in a hidden child of the node named "~" and the attribute's key (see
 * CoreNode.getAttribute); DISPLAY_NAME is "~displayname", NODE_TYPE "~nodetype".
 */
public interface CoreNodeConstants {
    /** The node's own value. */
    NodeAttribute VALUE = NodeAttribute.constant("value");
    /** The node's name, the last element of its path. */
    NodeAttribute REFERENCE_NAME = NodeAttribute.constant("referencename");
    /** The BACnet network number of a network node ("~networknumber"). */
    NodeAttribute NETWORK_NUMBER = NodeAttribute.constant("networknumber");
    /** A device's MAC address as text, e.g. "192.168.1.10:47808" on BACnet/IP ("~macaddress"). */
    NodeAttribute MAC_ADDRESS = NodeAttribute.constant("macaddress");
    /** Whether a device is a BBMD of its network, "true" or "false" ("~bbmdrouter"). */
    NodeAttribute BBMD_ROUTER = NodeAttribute.constant("bbmdrouter");
    /** The file a mount point's nodes are read from, relative to the data directory ("~mount"; see RootNode). */
    NodeAttribute MOUNT = NodeAttribute.constant("mount");
    /** The path of an equipment's definition node ("~definition"). */
    NodeAttribute DEFINITION = NodeAttribute.constant("definition");
    /** The path of the device that controls an equipment ("~controldevice"). */
    NodeAttribute CONTROL_DEVICE = NodeAttribute.constant("controldevice");
    /** The node's display name ("~displayname"). */
    NodeAttribute DISPLAY_NAME = NodeAttribute.constant("displayname");
    /** The node's type number ("~nodetype", see NodeType). */
    NodeAttribute NODE_TYPE = NodeAttribute.constant("nodetype");
    /** A download task node's flags (see core.download.DownloadTaskMasker, "~task"). */
    NodeAttribute TASK = NodeAttribute.constant("task");
    /** A download task node's wait state (see core.download.api.NetworkWaitState, "~waitstate"). */
    NodeAttribute WAIT_STATE = NodeAttribute.constant("waitstate");
    /** A download task node's priority, a number ("~priority"). */
    NodeAttribute PRIORITY = NodeAttribute.constant("priority");
    /** Whether a download task node's task runs, "true" or "false" ("~isbeingdownloaded"). */
    NodeAttribute IS_BEING_DOWNLOADED = NodeAttribute.constant("isbeingdownloaded");
    /** The node's place among its siblings, a number ("~sort"). */
    NodeAttribute SORT = NodeAttribute.constant("sort");
    /** The path of the node a link node stands for ("~target"). */
    NodeAttribute TARGET = NodeAttribute.constant("target");
    /** A key: an operator's login name, a privilege's number, a state's number ("~key"). */
    NodeAttribute KEY = NodeAttribute.constant("key");
    NodeAttribute ACCESS = NodeAttribute.constant("access");
    NodeAttribute ACTION = NodeAttribute.constant("action");
    NodeAttribute ACTION_CATEGORY = NodeAttribute.constant("actioncategory");
    NodeAttribute ACTION_INSTANCE = NodeAttribute.constant("actioninstance");
    NodeAttribute ACTION_SET = NodeAttribute.constant("actionset");
    NodeAttribute ALLOWED = NodeAttribute.constant("allowed");
    NodeAttribute ALLOWNULL = NodeAttribute.constant("allownull");
    NodeAttribute ALTURL = NodeAttribute.constant("alturl");
    NodeAttribute ALT_DISPLAY_NAME = NodeAttribute.constant("altdisplayname");
    NodeAttribute ALT_ICON = NodeAttribute.constant("alticon");
    NodeAttribute CHARSET = NodeAttribute.constant("charset");
    NodeAttribute DEFAULT = NodeAttribute.constant("default");
    NodeAttribute DEFAULT_GATEWAY = NodeAttribute.constant("defaultgateway");
    NodeAttribute DISABLED = NodeAttribute.constant("disabled");
    NodeAttribute DOMAIN_PRIV = NodeAttribute.constant("domainpriv");
    NodeAttribute DOWNLOADABLE = NodeAttribute.constant("downloadable");
    /** When a device's memory (firmware) was last downloaded; "-1" forces a firmware download ("~memorydownloadtimestamp"). */
    NodeAttribute MEMORY_DOWNLOAD_TIMESTAMP = NodeAttribute.constant("memorydownloadtimestamp");
    NodeAttribute EXPRESSION = NodeAttribute.constant("expression");
    NodeAttribute FACET = NodeAttribute.constant("facet");
    NodeAttribute GCP_TEXT = NodeAttribute.constant("gcptext");
    NodeAttribute HIDDEN = NodeAttribute.constant("hidden");
    NodeAttribute HOVER_TEXT_KEY = NodeAttribute.constant("hovertextkey");
    NodeAttribute INSTANCE_NUMBER = NodeAttribute.constant("instancenumber");
    NodeAttribute IS_SERVLET = NodeAttribute.constant("isservlet");
    /** When a discovery last scanned the node ("~lastscan"); only discovered nodes have it. */
    NodeAttribute LAST_SCAN = NodeAttribute.constant("lastscan");
    NodeAttribute LEVEL = NodeAttribute.constant("level");
    NodeAttribute LOCATION = NodeAttribute.constant("location");
    NodeAttribute MAXLENGTH = NodeAttribute.constant("maxlength");
    NodeAttribute MEDIA_TYPE = NodeAttribute.constant("mediatype");
    NodeAttribute MODEL_NAME = NodeAttribute.constant("modelname");
    NodeAttribute MODEL_NUMBER = NodeAttribute.constant("modelnumber");
    NodeAttribute NAT_ADDRESS = NodeAttribute.constant("nataddress");
    NodeAttribute NEEDS_DISCOVERY = NodeAttribute.constant("needsdiscovery");
    NodeAttribute PARAMETERS = NodeAttribute.constant("parameters");
    /** The privilege needed to change the node, a number ("~privedit"). */
    NodeAttribute PRIV_EDIT = NodeAttribute.constant("privedit");
    /** The privilege needed to see the node, a number ("~privview"). */
    NodeAttribute PRIV_VIEW = NodeAttribute.constant("privview");
    NodeAttribute PROCESS_TYPE = NodeAttribute.constant("processtype");
    NodeAttribute ROTARY_ADDRESS = NodeAttribute.constant("rotaryaddress");
    NodeAttribute SHOW_IN_MODE = NodeAttribute.constant("showinmode");
    NodeAttribute SITE_NUMBER = NodeAttribute.constant("sitenumber");
    NodeAttribute SUBNET_MASK = NodeAttribute.constant("subnetmask");
    NodeAttribute TABLE = NodeAttribute.constant("table");
    NodeAttribute TEXT = NodeAttribute.constant("text");
    NodeAttribute URL = NodeAttribute.constant("url");
    /** Whether a trend log logs a color ("~colortrend", "true" or "false"). */
    NodeAttribute COLOR_TREND = NodeAttribute.constant("colortrend");
    /** A wire end in a control program: "out" a microblock's output, "in" an input ("~wiretrace", see core.field.WireTracerBACnet). */
    NodeAttribute WIRETRACE = NodeAttribute.constant("wiretrace");
    /** The node, relative to the equipment, whose trend is a node's trend ("~wt_reference", see core.field.WireTracer). */
    NodeAttribute WT_REFERENCE = NodeAttribute.constant("wt_reference");
}
