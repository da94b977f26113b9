package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Asks the user for the name (a resource key) of a piece of a definition's page.
 */
public interface RenameInteraction {

    /**
     * @param displayNameKey the key the piece has now, or null for a new piece
     * @param resourceEditor the texts the keys stand for
     * @return the key chosen, or null when the user cancelled
     */
    String promptForNewDisplayNameKey(String prompt, String displayNameKey, LanguageInfo resourceEditor);
}
