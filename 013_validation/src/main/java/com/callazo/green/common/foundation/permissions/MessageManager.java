package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * Texts shown to the user when a file's permissions marker refuses an action.
 */
public class MessageManager {
    /** Language key of the refusal; its {0} is the action, {1} the file's author. */
    public static final String PERMISSION_DENIED_KEY = "permissions.permission-denied.message";

    private MessageManager() {
    }

    /**
     * The text telling that the marker does not permit the action, in the user's language when
     * the language has the text, else in English.
     */
    public static String getPermissionDeniedMessage(Marker marker, PermissionsType type, LanguageInfo languageInfo) {
        String author = marker == null || marker.getTargetAuthorId() == null || marker.getTargetAuthorId().getId().length() == 0
                ? "?" : marker.getTargetAuthorId().getId();
        Object[] arguments = {type.name(), author};
        if (languageInfo != null) {
            String text = languageInfo.getText(PERMISSION_DENIED_KEY, arguments);
            if (!PERMISSION_DENIED_KEY.equals(text))
                return text;
        }
        return "The permissions of this file (author " + author + ") do not allow " + type.name() + ".";
    }
}
