/*
 * Builds the paged navigation list of option links for a small-text session's current location.
 * When the location is equipment, links come from the display children of the equipment's GCP.
 * These are walked recursively so that section begin/end and separator text blocks fold groups of
 * microblock links into single section or separator links. Otherwise the links are the visible,
 * sorted child nodes of the location. In both cases a parent link can lead the list, and
 * OptionLinkIterator cuts the result into pages of maxChildren links.
 */
package com.callazo.green.web.portable.navigation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pagebuilders.PageBuilderHelper;
import com.callazo.green.web.AccessibilityMapper;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NavigationLinkIteratorBuilder {
    private static final CJTrace trace = new CJTrace(NavigationLinkIteratorBuilder.class);
    /**
     * The text helper and resource name are only passed on to buildParentOptionLink.
     */
    private I18NTextHelper helper;
    private String resource;

    /**
     * Builds every link this class produces: parent, child node, section and separator links.
     */
    LinkBuilderUtil linkBuilder = new LinkBuilderUtil();


    NavigationLinkIteratorBuilder(I18NTextHelper helper, String resource) {
        this.resource = resource;
        this.helper = helper;
    }

    /**
     * Equipment locations keep the section name on the iterator so that its scroll links carry it.
     * Other locations page their child nodes with no section.
     */
    OptionLinkIterator getIterator(String sectionName, boolean showMorePoints, SmallTextUserSession user, ClientProfile clientProfile, int maxChildren) {

        if (user.getCurrentLocation() instanceof CoreEquipmentNode) {

            List allLinks = getSectionLinks(sectionName, clientProfile, user, showMorePoints);
            return new OptionLinkIterator(OptionIteratorType.nav, sectionName, allLinks, maxChildren);

        }

        List allLinks = getLinks(user, clientProfile, showMorePoints);
        return new OptionLinkIterator(OptionIteratorType.nav, null, allLinks, maxChildren);

    }


    private List getLinks(SmallTextUserSession user, ClientProfile clientProfile, boolean showMorePoints) {
        List allLinks = new ArrayList();
        // The parent link is only offered when the session index is 0. buildParentOptionLink may
        // return null, and then no parent link is added.
        if (user.getIndex() == 0) {

            OptionLink parentLink = linkBuilder.buildParentOptionLink(null, user, clientProfile, helper, resource);
            if (parentLink != null) {
                allLinks.add(parentLink);
            }
        }

        // Child links always follow the parent link, so the parent link stays first on the first
        // page.
        allLinks.addAll(getChildLinks(user, clientProfile.getServerIp(), showMorePoints));
        return allLinks;
    }


    private List<OptionLink> getChildLinks(SmallTextUserSession user, String serverIp, boolean showMorePoints) {
        CoreNode parent = user.getCurrentLocation();
        // Only children in category 33554432 are listed, in the order CoreNodeUtility.sort gives.
        // isNodeVisible checks the same category again, together with access rights.
        List<CoreNode> geoChildren = CoreNodeUtility.sort(parent.getChildrenByCategory(33554432));
        AccessibilityMapper mapper = user.getAccessibilityMapper();

        List<OptionLink> links = new ArrayList<OptionLink>();

        for (CoreNode child : geoChildren) {
            if (isNodeVisible(child, mapper, showMorePoints)) {
                try {
                    OptionLink link = linkBuilder.getLinkForChildNode(child, serverIp, user);
                    links.add(link);
                } catch (CJException e) {
                    // A child whose link cannot be built is logged and left out, so one failing
                    // node does not lose the rest of the list.
                    trace.error("Can't create link for " + child, e);
                }
            }
        }

        return links;
    }

    private List<OptionLink> getSectionLinks(String section, ClientProfile clientProfile, SmallTextUserSession user, boolean showMorePoints) {
        List<OptionLink> links = new ArrayList<OptionLink>();
        // Same parent link rule as getLinks, but the section name is passed so the parent link can
        // refer to it.
        if (user.getIndex() == 0) {

            OptionLink parentLink = linkBuilder.buildParentOptionLink(section, user, clientProfile, helper, resource);
            if (parentLink != null) {
                links.add(parentLink);
            }
        }

        // A CoreNotFoundException anywhere in the walk is logged, and the links gathered so far,
        // the parent link included, are returned.
        try {
            CoreEquipmentNode equipment = (CoreEquipmentNode) user.getCurrentLocation();
            CoreNode gcpDisplay = equipment.findMyGcp().getExpectedChild("display");
            List<CoreNode> displayChildren = gcpDisplay.getSortedChildren();
            for (Iterator displayIter = displayChildren.iterator(); displayIter.hasNext();) {

                // With a section name, display children are consumed here until one whose
                // reference name matches, so the recursive call starts just after it and collects
                // that section's contents. With no section name nothing is consumed here. The
                // recursive call then walks the display from the start and is called again after
                // each top-level section end until the iterator is exhausted.
                if (section != null) {
                    CoreNode displayChild = (CoreNode) displayIter.next();
                    if (!section.equals(displayChild.getReferenceName())) {
                        continue;
                    }
                }

                // walk over these children to get all the mbs underneath this section that should be on the small text page.
                links.addAll(getSectionLinks(displayIter, equipment, clientProfile.getServerIp(), user, showMorePoints));

            }
        } catch (CoreNotFoundException e) {
            trace.error("Error finding visible sections", e);
        }
        return links;


    }

    /**
     * Consumes display children from the shared iterator until a section end or the end of the
     * display. Nested calls therefore advance the same iterator, and the caller resumes just after
     * the nested section's end.
     */
    private List<OptionLink> getSectionLinks(Iterator displayIterator, CoreEquipmentNode equipment, String serverIp, SmallTextUserSession user, boolean showMorePoints) {
        List<OptionLink> links = new ArrayList<OptionLink>();
        //we are collecting links for a separator link, so if we need to make a separator link later on, we
        //know which links to group in it.
        OptionLink separatorLink = null;
        // Links gathered while a separator is open only decide whether the separator link is
        // shown. They are then cleared and never added to the result.
        List<OptionLink> separatorLinks = new ArrayList<OptionLink>();

        while (displayIterator.hasNext()) {

            try {

                // next() is the first step of the try, so a child that throws later is already
                // consumed and simply skipped by the catch below.
                CoreNode displayChild = (CoreNode) displayIterator.next();
                CoreNode gcpBlock = displayChild.getCoreNodeAttribute(CoreNode.TARGET);
                String mbDefPath = gcpBlock.getAttribute(CoreNode.DEFINITION).toLowerCase();

                // A non-text microblock maps to the equipment child with the same reference name.
                // It gets a link only if visible and, unless showMorePoints is set, shown on the
                // large properties page. Under an open separator the link goes into
                // separatorLinks; otherwise it goes straight into links.
                if (!linkBuilder.isTextMb(mbDefPath)) {
                    CoreNode instanceMb = equipment.getChild(gcpBlock.getReferenceName());
                    if (isNodeVisible(instanceMb, user.getAccessibilityMapper(), showMorePoints) && isMbOnPropertiesPage(instanceMb, gcpBlock, showMorePoints)) {
                        OptionLink link = linkBuilder.getLinkForChildNode(instanceMb, serverIp, user);
                        if (separatorLink != null) {
                            separatorLinks.add(link);
                        } else {
                            links.add(link);
                        }
                    }
                    continue;
                }

                // A separator opens a new group only when its section text is defined, and the
                // previous group is closed first.
                if (linkBuilder.isTextMbSeparator(mbDefPath) && linkBuilder.isSectionTextDefined(gcpBlock)) {
                    //we've found a new separator link. Add the old one , if it needs it,  to the links we have so far,
                    //and start collecting new sublist for the new link.
                    handleSeparatorLink(separatorLink, separatorLinks, links);
                    separatorLink = linkBuilder.getLinkForSection(gcpBlock, equipment.getDefinitionName(), user);
                    continue;
                }

                // A section begin closes any open separator group, then recurses to collect links
                // up to the matching end. A section without section text has its links merged into
                // this level. A titled section becomes one section link, and only when it produced
                // at least one link.
                if (linkBuilder.isTextMbSectionBegin(mbDefPath)) {
                    //we've found a section, so start another round of recursive calls to collect links and sublinks.
                    handleSeparatorLink(separatorLink, separatorLinks, links);
                    separatorLink = null;
                    List<OptionLink> sectionLinks = getSectionLinks(displayIterator, equipment, serverIp, user, showMorePoints);
                    if (!linkBuilder.isSectionTextDefined(gcpBlock)) {
                        links.addAll(sectionLinks);
                        continue;
                    }
                    if (!sectionLinks.isEmpty()) {
                        OptionLink link = linkBuilder.getLinkForSection(gcpBlock, equipment.getDefinitionName(), user);
                        links.add(link);
                    }
                    continue;
                }

                // A section end returns control to the call made for the enclosing section begin,
                // or ends the top-level walk.
                if (linkBuilder.isTextMbSectionEnd(mbDefPath)) {
                    break;
                }
            } catch (Exception e) {
                // just continue, we don't want to error out
            }
        }
        // Closes the last separator group when the section ends or the display runs out.
        handleSeparatorLink(separatorLink, separatorLinks, links);
        separatorLink = null;
        return links;
    }

    /**
     * Adds the separator link only when it exists and gathered at least one link. A separator
     * followed by two visible points adds one link; a separator followed only by hidden points
     * adds none. The group list is always cleared for the next separator.
     */
    private void handleSeparatorLink(OptionLink separatorLink, List<OptionLink> separatorLinks, List<OptionLink> links) {
        if (separatorLink != null && !separatorLinks.isEmpty()) {  // if there is a link to group sublinks for and the sublist has values
            links.add(separatorLink);
        }
        separatorLinks.clear();
    }

    private boolean isMbOnPropertiesPage(CoreNode instanceNode, CoreNode gcpBlockNode, boolean showMorePoints) {
        // With showMorePoints every microblock counts as on the page. Otherwise PageBuilderHelper
        // decides for the "large" page, and a CJException from it also counts as on the page.
        if (!showMorePoints) {

            try {
                return PageBuilderHelper.contributeToPropertyPage(gcpBlockNode, "large");
            } catch (CJException e) {
                return true;
            }
        }
        return true;
    }

    private boolean isNodeVisible(CoreNode nextNode, AccessibilityMapper mapper, boolean showMorePoints) {
        // A node is listed only if it is in category 33554432, accessible through the mapper, not
        // unattached equipment and not a hidden point.
        return nextNode.isInCategory(33554432) &&
                mapper.isNodeAccessible(nextNode) &&
                !isUnattachedEquipment(nextNode) &&
                !isHiddenPoint(nextNode, showMorePoints);
    }

    private boolean isUnattachedEquipment(CoreNode nextNode) {
        return nextNode instanceof CoreEquipmentNode && !((CoreEquipmentNode) nextNode).isAttached();
    }

    private boolean isHiddenPoint(CoreNode nextNode, boolean showMorePoints) {
        // Only nodes in category 64 can be hidden, and only when showMorePoints is false. A
        // disabled point is hidden, except that one with nested adapters is hidden only when its
        // node type is 241.
        if (nextNode.isInCategory(64) &&
                !showMorePoints) {
            BACnetMicroblockAdapter mb = new BACnetMicroblockAdapter(nextNode);
            if (!mb.isEnabledPoint()) {

                if (mb.hasNestedAdapters()) {
                    return nextNode.getNodeType() == 241;
                }
                return true;
            }
        }
        return false;
    }


}
