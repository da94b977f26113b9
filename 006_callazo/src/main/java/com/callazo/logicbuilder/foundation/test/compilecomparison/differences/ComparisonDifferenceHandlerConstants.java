/*
 * Keeps one shared instance of each comparison difference handler and finds them by their toString
 * text or by compile version. Every lookup starts from a fresh list that
 * getAvailableComparisonDifferenceHandlers builds in a fixed order. The no-differences handler is
 * the fallback for name lookups and stays in every version-filtered list, but the per-version pick
 * for Eikons output leaves it out.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComparisonDifferenceHandlerConstants {
    public static final NoDifferencesAcceptedDifferencesHandler NO_DIFFERENCES_ALLOWED = new NoDifferencesAcceptedDifferencesHandler();
    public static final LogicBuilderThreeZeroEquipmentExportDifferenceHandler LOGIC_BUILDER_THREE_ZERO_EQUIPMENT_EXPORT = new LogicBuilderThreeZeroEquipmentExportDifferenceHandler();
    public static final LogicBuilderFourZeroDifferenceHandler LOGIC_BUILDER_FOUR_ZERO_LOGIC = new LogicBuilderFourZeroDifferenceHandler();
    public static final LogicBuilderFiveZeroDifferenceHandler LOGIC_BUILDER_FIVE_ZERO_LOGIC = new LogicBuilderFiveZeroDifferenceHandler();

    /**
     * Builds a new mutable list on each call, so callers can remove entries without touching
     * shared state. The insertion order decides which handler wins when two match.
     */
    public static List<ComparisonDifferenceHandler> getAvailableComparisonDifferenceHandlers() {
        List<ComparisonDifferenceHandler> handlers = new ArrayList<>();

        handlers.add(NO_DIFFERENCES_ALLOWED);
        handlers.add(LOGIC_BUILDER_THREE_ZERO_EQUIPMENT_EXPORT);
        handlers.add(LOGIC_BUILDER_FOUR_ZERO_LOGIC);
        handlers.add(LOGIC_BUILDER_FIVE_ZERO_LOGIC);

        return handlers;
    }

    /**
     * Matches on toString text, so a handler's toString must be unique. A null or unknown string
     * matches nothing and gives NO_DIFFERENCES_ALLOWED.
     */
    public static ComparisonDifferenceHandler get(final String toStringFromComparisonDifferenceHandler) {

        final List<ComparisonDifferenceHandler> handlers = getAvailableComparisonDifferenceHandlers();

        for (final ComparisonDifferenceHandler handler : handlers) {
            if (handler.toString().equals(toStringFromComparisonDifferenceHandler)) {
                return handler;
            }
        }

        return NO_DIFFERENCES_ALLOWED;
    }

    public static List<ComparisonDifferenceHandler> getAvailableComparisonDifferenceHandlers(final CompileVersion compileVersion) {
        final List<ComparisonDifferenceHandler> availableComparisonDifferenceHandlers = getAvailableComparisonDifferenceHandlers();

        // Uses the iterator's own remove so that removing entries during the loop does not throw
        // ConcurrentModificationException.
        final Iterator<ComparisonDifferenceHandler> iterator = availableComparisonDifferenceHandlers.iterator();
        while (iterator.hasNext()) {
            final ComparisonDifferenceHandler comparisonDifferenceHandler = iterator.next();

            if (!supportsVersion(comparisonDifferenceHandler, compileVersion)) {
                iterator.remove();
            }
        }

        return availableComparisonDifferenceHandlers;
    }

    private static boolean supportsVersion(ComparisonDifferenceHandler comparisonDifferenceHandler, CompileVersion soughtVersion) {
        // Compares by reference. The no-differences handler counts as supporting every version.
        if (comparisonDifferenceHandler == NO_DIFFERENCES_ALLOWED) {
            return true;
        }

        return comparisonDifferenceHandler.getCompileVersion() == soughtVersion;
    }

    public static ComparisonDifferenceHandler getComparisonDifferenceHandlerForComparingEikonsOutput(final CompileVersion compileVersion) {
        final List<ComparisonDifferenceHandler> comparisonDifferenceHandlers = getAvailableComparisonDifferenceHandlers();

        // Removed first so it can never be returned, even if its compile version matches.
        comparisonDifferenceHandlers.remove(NO_DIFFERENCES_ALLOWED);

        for (final ComparisonDifferenceHandler comparisonDifferenceHandler : comparisonDifferenceHandlers) {
            if (comparisonDifferenceHandler.getCompileVersion() == compileVersion) {
                return comparisonDifferenceHandler;
            }
        }

        // Returns null when no versioned handler matches, so callers must check for it.
        return null;
    }
}
