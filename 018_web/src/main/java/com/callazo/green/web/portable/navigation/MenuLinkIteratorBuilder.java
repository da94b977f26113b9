/*
 * Assembles the ordered menu for the current location and wraps it in an OptionLinkIterator of
 * type menu. The order is: the parent link when there is one, then the action-set entries, go to
 * root, show more or fewer points, and finally logout. The optional entries are built by helpers
 * that throw when they don't apply, and the exception is caught so the entry is simply left out.
 * Action-set entries are flattened into one list, and their nesting depth is stored in the
 * leadingSpaces of each MenuSelection.
 */
package com.callazo.green.web.portable.navigation;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MenuLinkIteratorBuilder {
    private I18NTextHelper helper;
    private String resource;
    /**
     * Holds no state of its own; it is used only to build parent, root and show-points links.
     */
    LinkBuilderUtil linkBuilder = new LinkBuilderUtil();

    MenuLinkIteratorBuilder(I18NTextHelper helper, String resource) {
        this.helper= helper;
        this.resource = resource;
    }

    /**
     * section and maxChildren are passed unchanged to the iterator. showMorePoints only decides
     * which way the points toggle link points.
     */
    OptionLinkIterator getIterator(String section, boolean showMorePoints, SmallTextUserSession user, ClientProfile clientProfile, int maxChildren) {
        List<OptionLink> displayList = new ArrayList<OptionLink>();
        Locale locale = user.getOperator().getUserLocale();
        OptionLink parentLink = linkBuilder.buildParentOptionLink(section, user, clientProfile, helper, resource);
        if (parentLink != null)
            displayList.add(parentLink);

        final CoreNode here = user.getCurrentLocation();

        displayList.addAll(createActionSetLinks(here, user));

        try {
            // createLinkToRoot throws when the location is already the root. Every exception is
            // caught, so any failure just leaves the root entry out.
            OptionLink linkToRoot = createLinkToRoot(here, user, clientProfile, locale);
            displayList.add(linkToRoot);
        } catch (Exception e) {
        }

        try {
            OptionLink linkShowMorePoints = createShowMorePointsLink(here, user, locale, showMorePoints);
            displayList.add(linkShowMorePoints);
        } catch (CJException e) {
            //do nothing
        }
        OptionLink logoutLink = new OptionLink();
        logoutLink.setName(helper.getTextByResource("Logout", null, resource, locale));
        logoutLink.setUrl("/_common/servlet/wap/logout");
        displayList.add(logoutLink);

        return new OptionLinkIterator(OptionIteratorType.menu, section, displayList, maxChildren);
    }

    /**
     * For each action it adds the action link, then for each category an optional category link,
     * each instance link, and that instance's facet links. Without view privilege, only the
     * "navigation" action is listed.
     */
    private List<OptionLink> createActionSetLinks(CoreNode here, SmallTextUserSession user) {
        List<OptionLink> displayList = new ArrayList<OptionLink>();
        final ActionSet actionSet = user.getActionSetCache().getActionSet( here, "action-set");
        final Iterator actionIterator = actionSet.getActions(here).iterator();
        while (actionIterator.hasNext()) {
            final Action action = (Action) actionIterator.next();
            if (here.hasViewPriv() || "navigation".equals(action.getName())) {     // without view privilege only navigation is listed
                displayList.add(createActionLink(action));

                List actionCategories = action.getActionCategories(here);
                // hasMultipleActionInstances and hasMultipleFacets are overwritten for each
                // category and instance, so after the loop they describe only the last category
                // and instance seen.
                boolean hasMultipleCategories = (actionCategories.size() > 1);
                boolean hasMultipleActionInstances = false;
                boolean hasMultipleFacets = false;
                boolean includedInstance = false;
                final Iterator catIter = actionCategories.iterator();
                while (catIter.hasNext()) {
                    // You have to allow for the possibility that this object is NOT
                    // an ActionCategory.
                    final Object catObject = catIter.next();
                    if (catObject instanceof ActionCategory) {
                        final ActionCategory category = (ActionCategory) catObject;
                        boolean includedCategory = false;
                        try {
                            OptionLink categoryLink = createCategoryLink(category, here);
                            displayList.add(categoryLink);
                            includedCategory = true;
                        } catch (CJException e) {
                            // do nothing, we'll check whether an action instance level is needed
                        }
                        List instanceList = category.getActionInstances(here);
                        hasMultipleActionInstances = (instanceList.size() > 1);
                        final Iterator instanceIter = instanceList.iterator();
                        while (instanceIter.hasNext()) {
                            // You have to allow for the possibility that this object is NOT
                            // an ActionInstance.
                            final Object instObject = instanceIter.next();
                            if (instObject instanceof ActionInstance) {
                                ActionInstance actionInst = (ActionInstance) instObject;
                                OptionLink instanceLink = createInstanceLink(actionInst, hasMultipleActionInstances, includedCategory);
                                displayList.add(instanceLink);
                                includedInstance = true;
                                // An instance link was just added, so facets are always indented
                                // by at least 4 spaces: 2 as the base, plus 2 for the instance,
                                // plus 2 more when a category link exists. That gives 4 or 6.
                                int extraPadding = 2;
                                if (includedCategory)
                                    extraPadding += 2;
                                if (includedInstance)
                                    extraPadding += 2;
                                List facetLinks = getFacetLinks(actionInst, here, extraPadding);
                                displayList.addAll(facetLinks);
                                hasMultipleFacets = (facetLinks.size() > 1);
                            }
                        }
                    }
                } // while more action categories

                // With one category, one instance and no facet links, the last entry is that lone
                // instance link, and it is removed. For example, an action with a single category,
                // instance and facet ends up as just the action link.
                if (!hasMultipleCategories && !hasMultipleActionInstances && !hasMultipleFacets) {
                    if (includedInstance)
                        displayList.remove(displayList.size()-1);
                }
            } // if authorized
        }
        return displayList;
    }

    private OptionLink createActionLink(Action action) {
        String actionPath = LocationRequest.encodeLocationUri("", "action-set",
                action.getName(), null, null, null);
        OptionLink actionLink = new OptionLink();
        actionLink.setName(action.getDisplayName());
        actionLink.setUrl(actionPath);
        return actionLink;
    }

    /**
     * Throws when instances are promotable or when there is at most one instance; the caller takes
     * this to mean there is no category level. Category links are indented 2 spaces.
     */
    private OptionLink createCategoryLink(ActionCategory category, CoreNode here) throws CJException {
        // create link to just category level
        // and, only if not promotable and more than one instance
        if (category.areInstancesPromotable() || category.getActionInstances(here).size() <= 1)
            throw new CJException("No ActionCategory for this location " + here);

        final String actionCatPath = LocationRequest.encodeLocationUri("",
                "action-set", category.getParentAction().getName(),
                category.getName(), null, null);
        return new MenuSelection(actionCatPath, category.getDisplayName(), 2);
    }

    /**
     * A single instance is labelled "<category>-<instance>" unless its category's instances are
     * promotable, and is indented 2 spaces. One of several instances shows only its own name,
     * indented 4 spaces under a category link or 2 spaces otherwise.
     */
    private OptionLink createInstanceLink(ActionInstance actionInst, boolean hasMultipleActionInstances, boolean includedCategory) {
        // a single instance is shown with its category name prefixed unless instances are promotable

        final ActionCategory category = actionInst.getParentActionCategory();
        final Action action = category.getParentAction();
        final String actionInstPath = LocationRequest.encodeLocationUri("",
                "action-set", action.getName(),
                category.getName(), actionInst.getName(), null);
        if (!hasMultipleActionInstances)
            return new MenuSelection(actionInstPath, (category.areInstancesPromotable() ? "" : category.getDisplayName() + "-") + actionInst.getDisplayName(), 2);
        else
            return new MenuSelection(actionInstPath, actionInst.getDisplayName(), 2 + (includedCategory ? 2 : 0));
    }

    private List<OptionLink> getFacetLinks(ActionInstance actionInst, CoreNode here, int extraPadding) {
        // must add facet level if more than one facet
        final ActionCategory category = actionInst.getParentActionCategory();
        final Action action = category.getParentAction();
        final List<Facet> facetList = actionInst.getFacets(here);
        List<OptionLink> displayList = new ArrayList<OptionLink>();
        // A single facet adds nothing, so an empty list is returned unless there are at least two
        // facets.
        if (facetList.size() > 1) {
            for (final Facet facet : facetList) {
                final String facetPath = LocationRequest.encodeLocationUri("",
                        "action-set", action.getName(),
                        category.getName(), actionInst.getName(),
                        facet.getName());
                displayList.add(new MenuSelection(facetPath, facet.getDisplayName(), extraPadding));
            }
        }
        return displayList;
    }

    private OptionLink createShowMorePointsLink(CoreNode here, SmallTextUserSession user, Locale locale, boolean showMorePoints) throws CJException {
        // Applies only at category 8192 locations when the operator has functional privilege 222.
        // The link reloads the current location with morepts set to the opposite of the current
        // state.
        if (here.isInCategory(8192) && (user.getOperator().hasFunctionalPrivilege(222))) {
            OptionLink link = linkBuilder.getLink("", null, user);
            if (showMorePoints) {
                link.setName(helper.getTextByResource("Show_Fewer_Points", null, resource, locale));
                link.setUrl(link.getUrl() + "&" + LinkBuilderUtil.SHOW_MORE_POINTS + "=false");
            } else {
                link.setName(helper.getTextByResource("Show_All_Points", null, resource, locale));
                link.setUrl(link.getUrl() + "&" + LinkBuilderUtil.SHOW_MORE_POINTS + "=true");
            }
            return link;
        } else
          throw new CJException("Can't use this option link at " + here);
    }

    private OptionLink createLinkToRoot(CoreNode here, SmallTextUserSession user, ClientProfile clientProfile, Locale locale) throws CJException {
        // The root is the node given by "$geo". The URL is copied from getLinkForNode, so a
        // hierarchical server root still gets its login URL, but the label is replaced with
        // Go_to_Root.
        CoreNode geographicRoot = here.evalToNode("$geo");
        if (!here.equals(geographicRoot)) {
            OptionLink rootLink = new OptionLink();
            rootLink.setName(helper.getTextByResource("Go_to_Root", null, resource, locale));
            OptionLink temp = linkBuilder.getLinkForNode(geographicRoot, clientProfile.getServerIp(), user);
            rootLink.setUrl(temp.getUrl());

            return rootLink;
        }
        throw new CJException("We are already at the root");
    }

}
