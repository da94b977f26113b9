package com.callazo.green.core.utility;

import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Locale;

/**
 * Makes new nodes as copies of template nodes (such as "/defs/core/new_area").
 */
public class CloneNodeHelper {
    private CloneNodeHelper() {
    }

    /**
     * A copy of the template below the parent, named after the template.
     * @throws com.callazo.green.core.data.CoreIntegrityException when there is no template, or the name is taken
     */
    public static CoreNode createChildByClone(CoreNode parent, String templatePath, boolean makeUnique) {
        try {
            return createChildByClone(parent, templatePath, null, makeUnique);
        } catch (CoreNotFoundException e) {
            throw new com.callazo.green.core.data.CoreIntegrityException(e.getMessage(), e);
        }
    }

    /**
     * A copy of the template below the parent.
     * @param name the new node's reference name; null for the template's
     * @param makeUnique whether a number is added to the name when the parent has a child of that
     *                   name; without it such a name fails
     * @throws CoreNotFoundException when there is no template, or the name is taken
     */
    public static CoreNode createChildByClone(CoreNode parent, String templatePath, String name, boolean makeUnique) throws CoreNotFoundException {
        CoreNode template;
        try {
            template = parent.evalToNode(templatePath);
        } catch (CoreExpressionException e) {
            throw new CoreNotFoundException("No template " + templatePath);
        }
        String refName = name != null ? name : template.getReferenceName();
        if (makeUnique)
            refName = parent.makeUniqueRefName(refName);
        else if (parent.hasChild(refName))
            throw new CoreNotFoundException(parent.getPath() + " already has a child " + refName);
        return template.clone(parent, refName);
    }

    /**
     * A reference name made from a display name: lower case, every character that a reference name
     * cannot hold replaced by '_', after the prefix, cut to maxLength, and starting with a letter or
     * '_' (see RefName).
     */
    public static String getReferenceNameBasedOnName(String name, String prefix, int maxLength) {
        StringBuilder result = new StringBuilder(prefix == null ? "" : prefix);
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray())
            result.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        if (result.length() == 0 || Character.isDigit(result.charAt(0)))
            result.insert(0, '_');
        int max = Math.min(maxLength, RefName.MAX_LENGTH);
        return result.length() > max ? result.substring(0, max) : result.toString();
    }
}
