package com.callazo.green.web.portable.navigation;

import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpSession;

/**
 * A OptionLinkIterator represents an iteration over the list of options. A OptionLinkIterator can be stored
 * in the user session, so the next or previous iteration can be fired at a later time, from a user request.
 */
public class OptionLinkIterator {

    private static final String ITERATOR_SESSION_ID = "optionlinkiterator";

    /**
     * -1 means no segment shown yet, so the first next() returns segment 0.
     */
    private int currentSegmentIndex = -1;
    private final List[] segments;
    private final OptionIteratorType type;
    private final String section; 

    OptionLinkIterator(OptionIteratorType type, List list) {
        this(type, null, list, 1);
    }

    OptionLinkIterator(OptionIteratorType type, List list, String section) {
        this(type, section, list, 1);

    }

    /**
     * maxDisplayCount must be at least 1; 0 throws ArithmeticException. Example: 23 links, 10 per
     * page gives div 2, mod 3, so three segments [0,10), [10,20), [20,23). An empty list gives no
     * segments.
     */
    OptionLinkIterator(OptionIteratorType type, String section, List list, int maxDisplayCount) {
        if (type == null) {
            type = OptionIteratorType.nav;
        }
        this.type = type;
        this.section = section; // can be null
        int div = list.size() / maxDisplayCount;
        int mod = list.size() % maxDisplayCount;
        int totalSegments = div + (mod == 0 ? 0 : 1);

        segments = new List[totalSegments];

        for (int i = 0; i < totalSegments; i++) {
            if (i < totalSegments - 1) {
                // Segments are subList views of the passed list, so structurally changing that
                // list later invalidates them.
                segments[i] = list.subList(i * maxDisplayCount, (i + 1) * maxDisplayCount);
            } else {
                segments[i] = list.subList(i * maxDisplayCount, list.size());
            }
        }

    }


    /**
     * Stores the specified iterator in the user session, so that the next
     * or previous iteration can be displayed.
     *
     * @param optionLinkIterator the iterator to store
     * @param session            the session to store it in
     */
    public static void storeIterator(OptionLinkIterator optionLinkIterator, HttpSession session) {
        // One iterator per session; storing replaces the previous one.
        session.setAttribute(ITERATOR_SESSION_ID, optionLinkIterator);
    }

    public static OptionLinkIterator retrieveIterator(HttpSession session) {
        return (OptionLinkIterator) session.getAttribute(ITERATOR_SESSION_ID);
    }


    /**
     * Stores the links in the user session.
     *
     * @param links   links to store
     * @param session to store the list in.
     */
    public static void storeLinks(List<OptionLink> links, HttpSession session) {
        session.setAttribute("links", links);
    }

    /**
     * Gets the links stored in the user session, or an empty list if there are none.
     *
     * @param session to read the list from.
     */
    public static List<OptionLink> retrieveLinks(HttpSession session) {
        List<OptionLink> list = (List<OptionLink>) session.getAttribute("links");
        if (list == null) {
            list = Collections.emptyList();
        }
        return list;
    }

    public static void clearIteration(HttpSession session) {
        session.removeAttribute("links");
        session.removeAttribute(ITERATOR_SESSION_ID);
    }

    public static void storeShowMorePoints(boolean showMorePoints, HttpSession session) {
        // Stored as a string; retrieveShowMorePoints treats a missing value as false.
        session.setAttribute("show_more_points", String.valueOf(showMorePoints));
    }

    public static boolean retrieveShowMorePoints(HttpSession session) {
        return "true".equals(session.getAttribute("show_more_points"));
    }

    /**
     * Gets the current display set of links. If a request is made for the previous set of links,
     * but there is none, the first set of links is returned instead. If a request is made for the
     * next set of links, but there is none, the last set of links is returned instead.
     *
     * @param isPrevious true if the previous list should be returned; false if the next list should be returned
     * @return the current set of links list
     */
    public List getDisplayLinks(boolean isPrevious, SmallTextUserSession user) {
        // Moves the cursor first, then adds the scroll links for the new position: Previous at the
        // top, More at the end. With no segments, getLast throws NoSuchElementException.
        List displayLinks = new ArrayList();
        if (isPrevious) {
            if (hasPrevious()) {
                List previousSegment = previous();
                displayLinks.addAll(previousSegment);
            } else {
                List first = getFirst();
                displayLinks.addAll(first);
            }
        } else {
            // is next
            if (hasNext()) {
                List nextSegment = next();
                displayLinks.addAll(nextSegment);
            } else {
                List last = getLast();
                displayLinks.addAll(last);
            }
        }

        if (hasPrevious()) {
            displayLinks.add(0, createScrollPreviousLink(user));
        }

        if (hasNext()) {
            displayLinks.add(createScrollNextLink(user));
        }


        return displayLinks;
    }

    private OptionLink createScrollPreviousLink(SmallTextUserSession user) {
        I18NTextHelper helper = new I18NTextHelper();
        String name = helper.getTextByResource("Previous", null, "SmallText", user.getOperator().getUserLocale());
        OptionLink link = new LinkBuilderUtil().getLink(name, section, user);
        // The previous flag marks a backward request; a link without it means next.
        String url = link.getUrl() + "&" + "previous" + "=true";
        // optiontype is added only for non-nav types, so a missing parameter means nav.
        if (getType() != OptionIteratorType.nav) {
            url = url + "&page=/_common/servlet/wap/options&optiontype=" + getType().name();
        }
        link.setUrl(url);
        return link;
    }

    private OptionLink createScrollNextLink(SmallTextUserSession user) {
        I18NTextHelper helper = new I18NTextHelper();
        String name = helper.getTextByResource("More", null, "SmallText", user.getOperator().getUserLocale());
        OptionLink link = new LinkBuilderUtil().getLink(name, section, user);
        String url = link.getUrl();
        if (getType() != OptionIteratorType.nav) {
            url = url + "&page=/_common/servlet/wap/options&optiontype=" + getType().name();
        }
        link.setUrl(url);
        return link;
    }


    /**
     * Gets the previous segment of this iterator.
     *
     * @return list of options previous to the options returned during the previous call to this method.
     * @throws java.util.NoSuchElementException
     */
    public List previous() throws NoSuchElementException {
        if (hasPrevious()) {
            return segments[--currentSegmentIndex];
        }
        throw new NoSuchElementException();
    }

    /**
     * Gets the next segment of this iterator.
     *
     * @return list of options following the options returned during the previous call to this method.
     * @throws java.util.NoSuchElementException
     */

    public List next() throws NoSuchElementException {
        if (hasNext()) {
            return segments[++currentSegmentIndex];
        }
        throw new NoSuchElementException();

    }

    public List getFirst() throws NoSuchElementException {
        if (segments.length > 0) {
            currentSegmentIndex = 0;
            return segments[currentSegmentIndex];
        }

        throw new NoSuchElementException();
    }

    public List getLast() throws NoSuchElementException {
        if (segments.length > 0) {
            currentSegmentIndex = segments.length - 1;
            return segments[currentSegmentIndex];
        }

        throw new NoSuchElementException();
    }


    public boolean hasPrevious() {
        // False both before the first segment (-1) and on segment 0.
        return currentSegmentIndex > 0;
    }

    public boolean hasNext() {
        return currentSegmentIndex < (segments.length - 1);
    }

    public OptionIteratorType getType() {
        return type;
    }
    /**
     * Sections match when both are null or equal, and the types must also be equal.
     */
    public boolean isSameSettings(OptionIteratorType type, String section ) {
        boolean isSameSection = false ;
        if ( this.section == null  ) {
            isSameSection = (section == null);
        } else {
            isSameSection = this.section.equals(section);
        }
        return  isSameSection && this.type.equals(type) ;
    }
}
