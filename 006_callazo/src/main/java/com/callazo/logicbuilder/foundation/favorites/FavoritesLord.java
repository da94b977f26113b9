package com.callazo.logicbuilder.foundation.favorites;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the user's favorites: items kept to be added to programs again. A favorite is a
 * selection of a logic page in the native format, as copy puts it on the clipboard, kept by name.
 */
public interface FavoritesLord {

    /** Told when a favorite is added, so that the Favorites menu lists it. */
    interface FavoritesObserver {
        void favoritesChanged();
    }

    /** Keeps the items under the name, in place of a favorite of the same name. */
    void addFavorite(String name, byte[] items) throws IOException;

    /** @return the names of the favorites kept, in alphabetical order */
    List<String> getFavoriteNames();

    /** @return the items kept under the name */
    byte[] getFavorite(String name) throws IOException;

    void addFavoritesObserver(FavoritesObserver observer);
}
