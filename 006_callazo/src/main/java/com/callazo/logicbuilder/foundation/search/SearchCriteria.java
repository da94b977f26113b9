/*
 * Holds one search's text and scope flags and decides, field by field, whether a displayed value
 * contains the text. When case is ignored, the constructor lowers the search text once, so
 * isTextuallyAMatch lowers only each value, and getFindWhat then returns the lowered text. The
 * static helper maps SearchMatch objects to their displayed fields.
 */
package com.callazo.logicbuilder.foundation.search;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;

import java.util.ArrayList;
import java.util.List;

/**
 * What is searched for, and where. Without case sensitivity the text searched for is kept in lower
 * case, and values are compared lowered too.
 */
public class SearchCriteria {
    private final String findWhat;
    private final boolean caseSensitive;
    private final boolean searchMicroblocks;
    private final boolean searchLabels;
    private final boolean searchTextFigures;
    private final boolean searchInsideMultiblocks;

    public SearchCriteria(String findWhat, boolean caseSensitive, boolean searchMicroblocks, boolean searchLabels, boolean searchTextFigures,
                          boolean searchInsideMultiblocks) {
        // findWhat must not be null; both sides are lowered with the default locale, so "Pump"
        // becomes "pump" and matches a value "MainPump".
        this.findWhat = caseSensitive ? findWhat : findWhat.toLowerCase();
        this.caseSensitive = caseSensitive;
        this.searchMicroblocks = searchMicroblocks;
        this.searchLabels = searchLabels;
        this.searchTextFigures = searchTextFigures;
        this.searchInsideMultiblocks = searchInsideMultiblocks;
    }

    public String getFindWhat() {
        return findWhat;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean searchMicroblocks() {
        return searchMicroblocks;
    }

    public boolean searchLabels() {
        return searchLabels;
    }

    public boolean searchTextFigures() {
        return searchTextFigures;
    }

    public boolean searchInsideMultiblocks() {
        return searchInsideMultiblocks;
    }

    /** True when the field's value holds the text searched for. */
    public boolean isTextuallyAMatch(DisplayedField displayedField) {
        String value = displayedField.getValue();
        // A null value or an empty search text never counts as a match, although contains would
        // accept an empty text.
        if (value == null || findWhat.isEmpty())
            return false;
        return (caseSensitive ? value : value.toLowerCase()).contains(findWhat);
    }

    /** The displayed fields of the matches, in order. */
    public static List<DisplayedField> convertSearchMatchesToDisplayedFields(List searchMatches) {
        List<DisplayedField> displayedFields = new ArrayList<DisplayedField>();
        // The list is raw: each element must be a SearchMatch, or the cast throws
        // ClassCastException.
        for (Object searchMatch : searchMatches)
            displayedFields.add(((SearchMatch) searchMatch).getDisplayedField());
        return displayedFields;
    }
}
