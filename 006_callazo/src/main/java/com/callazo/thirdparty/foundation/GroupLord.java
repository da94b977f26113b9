package com.callazo.thirdparty.foundation;

/**
 * Something that holds discovered objects as members of a group.
 */
public interface GroupLord {
}
