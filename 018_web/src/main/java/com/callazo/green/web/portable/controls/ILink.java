package com.callazo.green.web.portable.controls;

/**
 * A "link" tag.<p>
 * Effectively this is a link to navigate to something in the system. The navigate can be done if it can find
 * the target in the tree or you could use this methods to tell you where to go.
 * This performs much like an <a> html tag: an href, a blob of text and a boolean to navigate or not.
 */
public interface ILink
{
    /**
     * This is the String representation for the link's HREF (or destination). If this value is not present then
     * the link does not go anywhere.
     * @return the String representation for the link`s HREF or null if there is no HREF or if it was not set.
     */
    String getHref();

    /**
     * Determine if this link is navigable or not. A navigable link is one that is going to be pointed to a valid
     * location within the current system.
     * @return true if the link points to a valid location within the system, false otherwise
     */
    boolean isNavigable();

    /**
     * Determine if the resource being linked to exists within the security boundaries of the current system or if
     * it can be navigated to.<p>
     * This really is a helper method for navigable, not intended for use all by itself
     * @return true if the resource being linked to is in the current system, false otherwise
     */
    boolean isSystem();

    /**
     * Retrieve the text that is suppose to appear in the link. This will return null if it was not set or otherwise not found
     * @return the text of the link, or null
     */
    String getBody();

}
