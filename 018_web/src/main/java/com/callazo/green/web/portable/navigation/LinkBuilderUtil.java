/*
 * Builds the navigation links for the small-text pages by turning core nodes, point-pane sections
 * and menu entries into OptionLink objects. Most URLs go to the "action-set" location request and
 * carry the caller's current location id as oldlocation. getLinkForNode returns either a plain
 * OptionLink or an OptionLinkValue that also shows a read-only rendering of the node's value, made
 * by running a non-editable DataControl on the node's path. Node types 66, 67 and 68 instead get
 * an absolute https login URL on the server that node refers to. The parent-link code walks the
 * gcp "display" children in order, following separators and nested expandable begin/end blocks, to
 * find which section holds a microblock.
 */
package com.callazo.green.web.portable.navigation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ResourceProcessor;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.portable.controls.DataControl;
import com.callazo.green.web.portable.controls.Droplist;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class LinkBuilderUtil {
    /**
     * Query parameter names shared with the other navigation classes: s holds a section's
     * reference name, and oldlocation holds the id of the location the link was built from.
     */
    public static final String SECTION_PARAMETER = "s";
    public static final String OLD_LOCATION = "oldlocation";
    public static final String OPTION_TYPE_PARAMETER = "optiontype";
    public static final String SHOW_MORE_POINTS = "morepts";
    public static final String PREVIOUS_PARAMETER = "previous";

    /**
     * Child links are addressed by the node's reference name rather than its full path; see the
     * branch near the end of the private overload.
     */
    public OptionLink getLinkForChildNode(CoreNode nextNode, String serverIp, SmallTextUserSession user) throws CJException {
       return getLinkForNode(nextNode, serverIp, user, true);
    }

    public OptionLink getLinkForNode(CoreNode nextNode, String serverIp, SmallTextUserSession user) throws CJException {
       return getLinkForNode(nextNode, serverIp, user, false);
    }
    /**
     * Picks the link class by node category. Category 64 nodes are read through a
     * BACnetMicroblockAdapter. Category 8192 nodes that are not also in 524288 show their
     * equipment prime value. Every other node gets a plain link with no value.
     */
    private OptionLink getLinkForNode(CoreNode nextNode, String serverIp, SmallTextUserSession user, boolean child) throws CJException{
       OptionLink link = null;
       if (nextNode.isInCategory(64)) {
           BACnetMicroblockAdapter mb = new BACnetMicroblockAdapter(nextNode);
           String valueStr = getPointInfo(mb, user);
           // getPointInfo returns null only when the adapter has no value node. On a CJException
           // it returns an empty string, so a failed read falls to the else branch and shows an
           // empty value.
           if (valueStr == null && mb.hasNestedAdapters()) {
               // A microblock container with no value of its own gets a plain link, except node
               // type 269, which shows the value of its zone_temp child instead.
               if (mb.getNode().getNodeType() != 269)
                   link = new OptionLink();
               else {
                   link = new OptionLinkValue();
                   valueStr = getPointInfo(new BACnetMicroblockAdapter(mb.getNode().getExpectedChild("zone_temp")), user);
                   ((OptionLinkValue)link).setValue(valueStr);
               }
           } else {
               link = new OptionLinkValue();
               ((OptionLinkValue)link).setValue(valueStr);
           }
       } else if (nextNode.isInCategory(8192) && !nextNode.isInCategory(524288)){
           link = new OptionLinkValue();
           // This cast relies on every category 8192 node outside category 524288 being a
           // CoreEquipmentNode; any other node type throws ClassCastException here.
           String valueStr = getEquipmentInfo((CoreEquipmentNode)nextNode, user);
           ((OptionLinkValue)link).setValue(valueStr);
       } else {
           link = new OptionLink();
       }

       // The name is set after the branch so that both link classes get the same display name.
       link.setName(nextNode.getDisplayName());
       short nextNodeType = nextNode.getNodeType();
       // hierarchical server nodes link to their own server
       if (nextNodeType == 68 || nextNodeType == 67
               || nextNodeType == 66)
           link.setUrl(getHSLinkUrl(nextNode, serverIp, user.getOperator()));
       else {
           // A child link uses the reference name and is resolved from the current location;
           // otherwise the full path is used.
           if (child)
             link.setUrl(getLinkUrl(nextNode.getReferenceName(), user));
           else
             link.setUrl(getLinkUrl(nextNode.getPath(), user));
       }   
       return link;
    }

    public OptionLink getLinkForSection(CoreNode gcpBlock, String equipmentName, SmallTextUserSession user) {
        // The section text comes from the block's text child, or from the reference name if that
        // lookup fails. The link stays on the current location and only adds s=<reference name>.
        String text = getSectionDisplayText(gcpBlock, equipmentName);
        return getLink(text, gcpBlock.getReferenceName(), user);
    }

    /**
     * Passes an empty path, so the URL points at the current location. A null section leaves out
     * the s parameter, which createShowMorePointsLink relies on.
     */
    public OptionLink getLink(String name, String section, SmallTextUserSession user) {
        OptionLink link = new OptionLink();
        link.setName(name);
        link.setUrl(getLinkUrl("", section, user));
        return link;
    }

    /**
     * Returns null when the equipment has no ~prime node and an empty string on CJException.
     * Otherwise it returns the prime value rendered by a read-only Number control with at most 2
     * digits after the point.
     */
    private String getEquipmentInfo(CoreEquipmentNode eqNode, SmallTextUserSession user) {
        try {
            CoreNode primeNode = eqNode.evalToNode("~prime");
            if (primeNode == null)
                return null;
            com.callazo.green.web.portable.controls.Number control = new com.callazo.green.web.portable.controls.Number();
            control.setMaxRightDigits("2");
            control.setPrimname(eqNode.getPath() + "/~prime");
            control.setEditable(false);
            control.execute(null, user);
            return control.getValue();
        } catch (CJException e) {
            return "";
        }
    }


    /**
     * Returns null only when there is no value node and an empty string on CJException. Otherwise
     * it returns the rendered value, or "?" when rendering yields null, followed by a space and
     * the units text when a units node exists. For example, value 21.5 with units text "°C" gives
     * "21.5 °C".
     */
    private String getPointInfo(BACnetMicroblockAdapter mb, SmallTextUserSession user)  {
       try {
           String value = null;
           CoreNode valueNode = mb.getValueNode();

           if (valueNode == null)
              return null;

           // A value node that has display value strings is rendered through a Droplist control,
           // so the shown text is the control's value rather than the raw stored value.
           if (valueNode.hasDisplayValueString()) {
               DataControl control = new Droplist();
               control.setPrimname(valueNode.getPath());
               control.setEditable(false);
               control.execute(null, user);
               value = control.getValue();
           } else {
               short type = DataType.getDataType(valueNode.getNodeType());
               // Data types 3 to 6 are rendered with a Number control. Any other type is refreshed
               // with makeFresh(1) and its raw value string is read directly.
               switch (type) {
               case 3:
               case 4:
               case 5:
               case 6: {
                   DataControl control = new com.callazo.green.web.portable.controls.Number();
                   control.setPrimname(valueNode.getPath());
                   control.setEditable(false);
                   control.execute(null, user);
                   value = control.getValue();
                   break;
               }

               default:
                   valueNode.makeFresh(1);  //cannot use DataControl for such node
                   value = valueNode.getValueString();
               }
           }
           // The "?" placeholder keeps an unreadable value visible, and gives the units text
           // something to follow.
           if (value == null)
               value = "?";
           
           CoreNode unitsNode = mb.getUnitsNode();
           if (unitsNode != null) {
               DataControl control = new Droplist();
               control.setPrimname(unitsNode.getPath());
               control.setEditable(false);
               control.execute(null, user);
               value = value + " " + control.getValue();
            }
            return value;
       } catch (CJException e) {
           return "";
       }
   }

    /**
     * With no section, the parent is the current location's parent node; with a section, the link
     * stays on the current node and moves up to the enclosing section. The method returns null
     * unless that target is in category 33554432, or when a CJException is thrown. The label is
     * the Up_One_Level resource only when the screen width is over 15; a width of 12, for example,
     * gives "...".
     */
    public OptionLink buildParentOptionLink(String section, SmallTextUserSession user, ClientProfile clientProfile, I18NTextHelper helper, String resource) {
        CoreNode child = user.getCurrentLocation();
        CoreNode parent = child;
        if (section == null)
            parent = child.getParent();
        if (parent.isInCategory(33554432)) {
            try {
                String name = clientProfile.getScreenWidth() > 15 ? helper.getTextByResource("Up_One_Level", null,  resource, user.getOperator().getUserLocale()) : "...";
                // For a microblock whose parent is equipment, the link goes to the parent path and
                // opens the section that holds this microblock, so the user comes back to where
                // they were.
                if (child.isInCategory(64) && parent.isInCategory(8192)) {
                    String parentSection = getParentSection(child.getReferenceName(), user);
                    OptionLink link = new OptionLink();
                    link.setUrl(getLinkUrl(parent.getPath(), parentSection, user));
                    link.setName(name);
                    return link;
                } else if (section == null) {
                    OptionLink link = getLinkForNode(parent, clientProfile.getServerIp(), user);
                    link.setName(name);
                    return link;

                } else {
                    // Inside a section the link stays on the same location. If no enclosing
                    // section is found, the s parameter is left out, which leads back to the root
                    // of the point pane.
                    String parentSection = getParentSection(section, user);
                    return getLink(name, parentSection, user);
                }
            } catch (CJException e) {
                return null;
            }
        } else
            return null;
    }

    private String getParentSection(String mbName, SmallTextUserSession user) {
        try {
            // The current location must have equipment whose gcp has a "display" child. If any
            // lookup throws CoreNotFoundException, the result is null.
            CoreEquipmentNode equipment = (CoreEquipmentNode)user.getCurrentLocation().findMyEquipment();
            CoreNode gcpDisplay = equipment.findMyGcp().getExpectedChild("display");
            List<CoreNode> displayChildren = gcpDisplay.getSortedChildren();
            return getParentSection(displayChildren.iterator(), mbName, null);
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    //returns the section for the selected microblock name
    //returns NULL if the microblock is at the root of the point pane,
    //or if its parent section cannot be determined
    private String getParentSection(Iterator displayIterator, String mbName, String currentSection) {
        // Holds the reference name of the latest separator at this nesting level whose text is not
        // blank. When the microblock is found, this name is returned in place of currentSection.
        String separatorName = null;
        while (displayIterator.hasNext()) {
            try {
                CoreNode displayChild = (CoreNode)displayIterator.next();
                // Any exception thrown here or below, such as a missing target or a null
                // definition, is caught at the end of the loop, and only this child is skipped.
                CoreNode gcpBlock = displayChild.getCoreNodeAttribute(CoreNode.TARGET);
                String mbDefPath = gcpBlock.getAttribute(CoreNode.DEFINITION).toLowerCase();
                if (mbName.equals(displayChild.getReferenceName())) {
                    if (separatorName != null)
                        return separatorName;
                    else
                        return currentSection;
                } else if (isTextMb(mbDefPath)) {
                    if (isTextMbSeparator(mbDefPath) && isSectionTextDefined(gcpBlock)) {
                        separatorName = displayChild.getReferenceName();
                    } else if (isTextMbSectionBegin(mbDefPath)) {
                        String myName = displayChild.getReferenceName();
                        if (!isSectionTextDefined(gcpBlock))
                            myName = currentSection;
                        // The recursive call consumes the same iterator up to the block's end
                        // marker. A null result means the microblock is not in that block, and the
                        // outer loop resumes after it. For children [begin A, mb1, end, mb2],
                        // searching for mb1 returns "A", while searching for mb2 skips the block
                        // and returns the top-level currentSection, which is null.
                        String parentMb = getParentSection(displayIterator, mbName, myName);
                        if (parentMb != null)
                            return parentMb;
                    } else if (isTextMbSectionEnd(mbDefPath)) {
                        // An end marker closes the current nesting level. At the top level, an end
                        // marker with no matching begin stops the search with null.
                        return null;
                    }
                }
            } catch (Exception e) {
                //just try to find the parent
            }
        }
        return null;
    }

    /**
     * The caller lowercases the definition path, so these checks compare against lowercase text
     * only.
     */
    public boolean isTextMb(String mbDefPath) {
        return mbDefPath.contains("m$text$");
    }
    public boolean isTextMbSectionBegin(String mbDefPath) {
        return mbDefPath.endsWith("m$text$expandablebeginopen") || mbDefPath.endsWith("m$text$expandablebeginclosed");
    }

    public boolean isTextMbSectionEnd(String mbDefPath) {
        return mbDefPath.endsWith("m$text$expandableend");
    }
    public boolean isTextMbSeparator(String mbDefPath) {
        return mbDefPath.endsWith("m$text$sep");
    }
    /**
     * Uses the text child's GCP_TEXT attribute first, then its TEXT attribute, and otherwise keeps
     * the reference name. The result is false when the text is blank or any exception is thrown,
     * for example when there is no text child.
     */
    public boolean isSectionTextDefined(CoreNode gcpBlock) {
        String text = gcpBlock.getReferenceName();
        try {
            CoreNode textNode = gcpBlock.getChild("text");
            if (textNode.hasAttribute(CoreNode.GCP_TEXT)) {
                text = textNode.getAttribute(CoreNode.GCP_TEXT);
            } else if (textNode.hasAttribute(CoreNode.TEXT))
                text = textNode.getAttribute(CoreNode.TEXT);
            if (text == null || text.trim().length() <= 0)
                return false;
            else
                return true;
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * Uses the same lookup order as isSectionTextDefined, but GCP_TEXT is resolved through
     * ResourceProcessor with the equipment name and the system locale. Any failure keeps the
     * reference name.
     */
    public String getSectionDisplayText(CoreNode gcpBlock, String equipmentName) {
        String text = gcpBlock.getReferenceName();
        try {
            CoreNode textNode = gcpBlock.getChild("text");
            if (textNode.hasAttribute(CoreNode.GCP_TEXT)) {
                text = new ResourceProcessor().convertKey(textNode, textNode.getAttribute(CoreNode.GCP_TEXT), equipmentName, LanguageManager.getSystemLocale().toString());
            } else if (textNode.hasAttribute(CoreNode.TEXT))
                text = textNode.getAttribute(CoreNode.TEXT);
        } catch (Exception ex) {
            //just use reference name
        }
        return text;
    }

    private String getLinkUrl(String path, SmallTextUserSession user) {
        return getLinkUrl(path, null, user);
    }
    /**
     * The result has the form <encoded path with "action-set">&oldlocation=<current location id>,
     * with &s=<section> added only when a section is given.
     */
    private String getLinkUrl(String path, String section, SmallTextUserSession user) {
        String url = LocationRequest.encodeLocationUri(path, "action-set", null, null, null, null)
                + "&" + LinkBuilderUtil.OLD_LOCATION + "=" + user.getCurrentLocId();
        if (section != null)
            url += "&" + SECTION_PARAMETER + "=" + section;
        return url;
    }
    private String getHSLinkUrl(CoreNode hsNode, String currentServer, Operator operator) throws CJException {
        // The target path passed to the login URL is the hierarchical node's own encoded location
        // URI.
        return getHSLinkUrl(hsNode, currentServer, operator,
                LocationRequest.encodeLocationUri(hsNode));
    }

    /**
     * If the session is invalid, the user stays null, and the URL is built without the oldlocation
     * parameter.
     */
    public static String getMenuLinkUrl(HttpServletRequest request) {
        SmallTextUserSession user = null;
        try {
            user = SmallTextUserSession.verifySession(request);
        } catch (CJInvalidSessionException e) {
            //just leave it null
        }
        return getMenuLinkUrl(request, user);
    }
    /**
     * Points at the options page with optiontype=menu. Any section parameter on the incoming
     * request is copied, URL-encoded, so the menu keeps the user's place.
     */
    public static String getMenuLinkUrl(HttpServletRequest request, SmallTextUserSession user) {
        String url = LocationRequest.encodeLocationUri("", null, null, null, null, null)
                + "&page=/_common/servlet/wap/options"
                + "&" + OPTION_TYPE_PARAMETER + "=" + OptionIteratorType.menu;
        if (user != null)
            url += "&" + LinkBuilderUtil.OLD_LOCATION + "=" + user.getCurrentLocId();
        String sectionStr = request.getParameter(LinkBuilderUtil.SECTION_PARAMETER);
        if (sectionStr != null)
            url += "&" + LinkBuilderUtil.SECTION_PARAMETER + "=" + CJIO.urlQuery(sectionStr);
        return url;
    }
    /**
     * Builds the same URL as getMenuLinkUrl, but writes each separator as &amp; so the result can
     * be placed directly inside markup.
     */
    public static String getMenuLinkUrlEscaped(HttpServletRequest request, SmallTextUserSession user) {
        String url = LocationRequest.encodeLocationUri("", null, null, null, null, null)
                + "&amp;page=/_common/servlet/wap/options"
                + "&amp;" + OPTION_TYPE_PARAMETER + "=" + OptionIteratorType.menu;
        if (user != null)
            url += "&amp;" + LinkBuilderUtil.OLD_LOCATION + "=" + user.getCurrentLocId();
        String sectionStr = request.getParameter(LinkBuilderUtil.SECTION_PARAMETER);
        if (sectionStr != null)
            url += "&amp;" + LinkBuilderUtil.SECTION_PARAMETER + "=" + CJIO.urlQuery(sectionStr);

        return url;
    }

    public static String getHSLinkUrl(CoreNode hsNode, String currentServer, Operator operator, String path) throws CJException {
        // only hierarchical server nodes can be linked to
        if (hsNode.getNodeType() != 67 &&
            hsNode.getNodeType() != 68 &&
            hsNode.getNodeType() != 66) {
                throw new CJException("Invalid hierarchical server node");
        }

        String serverIp = HSUtil.getServerIP(hsNode);
        StringBuffer url = new StringBuffer("https://");
        url.append(serverIp);
        url.append("/_common/servlet/wap/login");
        url.append("?user=").append(CJIO.urlQuery(operator.getLoginName()));
        url.append("&epwd=").append(CJIO.urlQuery(operator.getEncryptedPassword()));
        url.append("&path=").append(CJIO.urlQuery(path));
        url.append("&prv=").append(CJIO.urlQuery(currentServer));
        url.append("&spwd=").append(CJIO.urlQuery(PolicyUtils.AESencrypt(HSUtil.getPassword(hsNode.getSession()), PolicyUtils.KeyType.SYSTEM)));

        return url.toString();

    }

}
