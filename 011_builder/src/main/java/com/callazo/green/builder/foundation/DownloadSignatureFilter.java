/*
 * Decides which XML elements and attributes to keep, using a fixed, ordered list of per-element
 * filters. For a given element, getElementFilter picks the first filter whose element name matches
 * and whose isApplicable test passes. includeElement drops the element only when that filter lists
 * no attribute names. includeAttributes returns the element's attributes minus the names the
 * filter lists. Elements with no applicable filter keep everything. Child lookups use the
 * namespace that CJVSerializerNamespace supplies once, when the class loads.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.serialization.CJVSerializerNamespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

public class DownloadSignatureFilter {

    private static Namespace XMLNS = CJVSerializerNamespace.getXMLNS();

    public static boolean includeElement(Element element) {
        ElementFilter elementFilter = getElementFilter(element);
        if (elementFilter == null) {
            return true;
        }
        // A matched filter with an empty name list, such as the revision-history one, removes the
        // whole element; a filter with names keeps the element and trims only its attributes.
        return elementFilter.getAttributesFilter().size() != 0;
    }

    public static List<Attribute> includeAttributes(Element element) {
        // One copy is iterated and the other is removed from, so removal never disturbs the loop.
        // The returned list is separate from the element's own attribute list, which stays
        // unchanged.
        List<Attribute> includedAttributes = new ArrayList<>(element.getAttributes());
        List<Attribute> loopThroughAttributes = new ArrayList<>(element.getAttributes());
        ElementFilter elementFilter = getElementFilter(element);
        if (elementFilter == null || elementFilter.getAttributesFilter().size() == 0) {
            return includedAttributes;
        }
        AttributesFilter attributesFilter = elementFilter.getAttributesFilter();
        for ( Attribute attribute : loopThroughAttributes ) {
            // Matches on the local attribute name; a region with a table child loses width,
            // height, x-position and y-position, and every other attribute stays.
            if (attributesFilter.contains(attribute.getName())) {
                includedAttributes.remove(attribute);
            }
        }
        return includedAttributes;
    }

    private static ElementFilter getElementFilter(Element element) {
        ElementFilter elementFilter = null;
        // Keeps the latest name match until one also passes isApplicable, then stops. A region
        // with a number child but no table or flow-layout child first matches regionFilter, which
        // fails, so the loop takes styledControlFilter, which passes and is returned. A region
        // with none of those children ends on a failing match and gets null.
        for (int index = 0; index < elementFilters.size(); index++) {
            if (elementFilter == null || !elementFilter.isApplicable(element)) {
                if (elementFilters.get(index).equals(element)) {
                    elementFilter = elementFilters.get(index);
                }
            } else break;
        }
        // The test is repeated because the loop can end on its last index while still holding a
        // match that fails isApplicable.
        if (elementFilter != null && elementFilter.isApplicable(element)) {
            return elementFilter;
        }
        return null;
    }

    private static class ElementFilters extends ArrayList<ElementFilter> {
        private ElementFilters(ElementFilter... filters) {
            super();
            addAll(Arrays.asList(filters));
        }
    }

    private static class AttributesFilter extends ArrayList<String> {
        private AttributesFilter(String... attributeNames) {
            super();
            addAll(Arrays.asList(attributeNames));
        }
    }

    private static class ElementFilter {
        private String nodeName;
        private AttributesFilter attributesFilter;

        private AttributesFilter getAttributesFilter() {
            return attributesFilter;
        }

        /**
         * With only a node name the filter lists no attributes, so includeElement drops any
         * element it applies to.
         */
        private ElementFilter(String nodeName) {
            attributesFilter = new AttributesFilter();
            this.nodeName = nodeName;
        }

        private ElementFilter(String nodeName, AttributesFilter attributesFilter) {
            this.nodeName = nodeName;
            this.attributesFilter = attributesFilter;
        }

        /**
         * The base filter accepts any element whose name matches; subclasses narrow it by checking
         * the element's children.
         */
        protected boolean isApplicable(Element element) {
            return true;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof Element) {
                return ((Element) object).getName().equals(nodeName);
            }
            return false;
        }
    }

    private static final ElementFilter revisionHistoryFilter =
            new ElementFilter("revision-history");

    private static final ElementFilter styleFilter =
            new ElementFilter("style", new AttributesFilter("physical-font-size", "font-family"));

    private static final ElementFilter flowLayoutFilter = new ElementFilter(
            "flow-layout", new AttributesFilter("width","height"));

    private static final ElementFilter textAreaFilter =
            new ElementFilter("text-area", new AttributesFilter("width", "height"));

    private static class RegionElementFilter extends ElementFilter {
        private RegionElementFilter(String nodeName) {
            super(nodeName);
        }

        private RegionElementFilter(String nodeName, AttributesFilter attributesFilter) {
            super(nodeName, attributesFilter);
        }

        @Override
        protected boolean isApplicable(Element element) {
            // getChild looks only at direct children in the XMLNS namespace, so deeper descendants
            // do not count.
            Element tableChildNode = element.getChild("table", XMLNS);
            Element flowLayoutChildNode = element.getChild("flow-layout", XMLNS);
            return tableChildNode != null || flowLayoutChildNode != null;
        }
    }

    private static final ElementFilter regionFilter =
            new RegionElementFilter("region",
                    new AttributesFilter("width", "height", "x-position", "y-position"));

    private static class RegionStyledControlFilter extends ElementFilter {
        private RegionStyledControlFilter(String nodeName) {
            super(nodeName);
        }

        private RegionStyledControlFilter(String nodeName, AttributesFilter attributesFilter) {
            super(nodeName, attributesFilter);
        }

        @Override
        protected boolean isApplicable(Element element) {
            Element styledControlElement = null;
            int index = 0;
            while (index < styledControls.size() && styledControlElement == null) {
                styledControlElement = element.getChild(styledControls.get(index), XMLNS);
                index++;
            }
            return styledControlElement != null;
        }

        public static ArrayList<String> styledControls = new ArrayList<>(Arrays.asList(
                "inline-text",
                "character-string",
                "text-area",
                "text-toggle",
                "number",
                "droplist",
                "date",
                "time",
                "duration",
                "bacnet-object-id"
        ));
    }
    /**
     * Shares the region name with regionFilter but trims only width and height. It comes after
     * regionFilter in the list, so a region with a table or flow-layout child gets the wider
     * regionFilter trimming even when it also holds a styled control.
     */
    private static final ElementFilter styledControlFilter =
            new RegionStyledControlFilter("region", new AttributesFilter("width", "height"));

    /**
     * Order decides which filter wins for a shared name. This field must stay below the filter
     * fields, because static fields initialize in textual order and a filter declared later would
     * still be null here.
     */
    private static final ElementFilters elementFilters = new ElementFilters(
            revisionHistoryFilter,
            styleFilter,
            regionFilter,
            flowLayoutFilter,
            styledControlFilter,
            textAreaFilter
    );
}
