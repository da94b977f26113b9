package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * What a control program's microblocks give the pages made for an equipment.
 */
public class PageBuilderHelper {
    /** The property pages a microblock shows on: their sizes, comma-separated ("small,large"). */
    static final NodeAttribute PROPERTY_PAGES = NodeAttribute.lookup("propertypages");

    private PageBuilderHelper() {
    }

    /**
     * Whether the microblock (its node of the program) shows on the property page of the size:
     * it names the size in its attribute "propertypages", or names none (it shows on every page).
     * @throws CJException when there is no microblock node
     */
    public static boolean contributeToPropertyPage(CoreNode microblock, String pageSize) throws CJException {
        if (microblock == null)
            throw new CJException("No microblock to build a property page of");
        String pages = microblock.getAttribute(PROPERTY_PAGES, "").trim();
        if (pages.isEmpty())
            return true;
        for (String page : pages.split(","))
            if (page.trim().equalsIgnoreCase(pageSize))
                return true;
        return false;
    }
}
