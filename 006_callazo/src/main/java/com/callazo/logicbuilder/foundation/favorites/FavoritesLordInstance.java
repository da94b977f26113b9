/*
 * Stores favorites as one file each in a folder given at construction. A name is URL-encoded into
 * a single file name, so "AHU / Fan" becomes "AHU+%2F+Fan.favorite", and decoded again when names
 * are listed. Adding a favorite writes its bytes over any file of the same name and then tells
 * every observer.
 */
package com.callazo.logicbuilder.foundation.favorites;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps each favorite in a file of its own in a folder (the application's "favorites" folder):
 * the file is named after the favorite (URL-encoded) with the suffix ".favorite" and holds the
 * favorite's items as they were given.
 */
public class FavoritesLordInstance implements FavoritesLord {
    private static final String SUFFIX = ".favorite";
    private final File directory;
    private final List<FavoritesObserver> observers = new ArrayList<FavoritesObserver>();

    public FavoritesLordInstance(File directory) {
        this.directory = directory;
    }

    public void addFavorite(String name, byte[] items) throws IOException {
        // Creates the folder on first use, so the first favorite can be saved when the folder
        // doesn't exist yet.
        Files.createDirectories(directory.toPath());
        Files.write(getFile(name).toPath(), items);
        // Iterates over a copy, so an observer that adds an observer while being told does not
        // disturb the loop.
        for (FavoritesObserver observer : new ArrayList<FavoritesObserver>(observers))
            observer.favoritesChanged();
    }

    public List<String> getFavoriteNames() {
        List<String> names = new ArrayList<String>();
        // list() gives null when the folder is missing or unreadable, and the loop condition then
        // yields an empty list.
        String[] files = directory.list();
        for (int i = 0; files != null && i < files.length; i++) {
            // Files without the suffix are not favorites and are skipped.
            if (files[i].endsWith(SUFFIX))
                names.add(URLDecoder.decode(files[i].substring(0, files[i].length() - SUFFIX.length()), StandardCharsets.UTF_8));
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public byte[] getFavorite(String name) throws IOException {
        // An unknown name has no file, so the read fails with an IOException.
        return Files.readAllBytes(getFile(name).toPath());
    }

    public void addFavoritesObserver(FavoritesObserver observer) {
        observers.add(observer);
    }

    private File getFile(String name) {
        return new File(directory, URLEncoder.encode(name, StandardCharsets.UTF_8) + SUFFIX);
    }
}
