package com.callazo.logicbuilder.foundation.favorites;

/**
 * Keeps the user's favorites: items kept to be added to programs again.
 */
public interface FavoritesLord {
}
