/*
 * Single shared entry point that turns an option type, section and screen size into an
 * OptionLinkIterator. It passes nav and menu requests to their builders, which share one text
 * helper and the "SmallText" resource.
 */
package com.callazo.green.web.portable.navigation;

import com.callazo.green.web.ClientProfile;
import com.callazo.green.web.servlets.wap.SmallTextUserSession;
import com.callazo.green.web.util.I18NTextHelper;

import java.util.ArrayList;

/**
 * OptionLinkIteratorBuilder builds the list of options based on the specified requirements.
 * Navigation links and menu links are each delegated to their own builder.
 */
public class OptionLinkIteratorBuilder {

    private I18NTextHelper helper;
    private String resource;
    private NavigationLinkIteratorBuilder navBuilder;
    private MenuLinkIteratorBuilder menuBuilder;
    private static OptionLinkIteratorBuilder instance;

    private OptionLinkIteratorBuilder() {
        helper = new I18NTextHelper();
        resource = "SmallText";
        navBuilder = new NavigationLinkIteratorBuilder(helper, resource);
        menuBuilder = new MenuLinkIteratorBuilder(helper, resource);
    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls do not build two.
     */
    public static synchronized OptionLinkIteratorBuilder getInstance() {
        if (instance == null) {
            instance = new OptionLinkIteratorBuilder();
        }
        return instance;
    }


    public OptionLinkIterator getIterator(OptionIteratorType type, String section, boolean showMorePoints, SmallTextUserSession user, ClientProfile clientProfile) {
        // The page size is the screen height, less two for screens under 10 rows: height 8 gives 6
        // links per page, and height 12 gives 12.
        int maxChildren = clientProfile.getScreenHeight();
        if (maxChildren < 10) {
            maxChildren = clientProfile.getScreenHeight() - 2;
        }
        switch (type) {
            case nav:
                return navBuilder.getIterator(section, showMorePoints, user, clientProfile, maxChildren);
            case menu:
                return menuBuilder.getIterator(section, showMorePoints, user, clientProfile, maxChildren);
            default:
                // detailmenu and alarmmenu get an empty iterator, which has no pages.
                return new OptionLinkIterator(type, new ArrayList());
        }
    }
}
