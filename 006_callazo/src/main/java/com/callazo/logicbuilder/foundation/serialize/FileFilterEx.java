/*
 * Describes a file type by a translatable description, a list of extensions and the FileSerializer
 * that handles it. isAcceptedFile tests a file name against every extension through
 * Utility.hasExtension, and getMatchingFileFiter uses it to pick the first filter in a list that
 * accepts a given non-directory file. Two filters are equal when they hold the same serializer
 * instance, equal description keys, and extension lists of the same length whose entries all
 * appear in the other list, ignoring case.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * This class is similar to javax.swing.filechooser.FileFilter with the display
 * name replaced by a key into the resources file and the ability to query for
 * the set of valid extensions.
 */
public class FileFilterEx {
    /**
     * The constructor keeps the given array itself rather than a copy, so later changes to it show
     * up here.
     */
    private String[] extensions;
    private InternationalizedText descriptionResourceKey;
    private FileSerializer fileSerializer;


    public FileFilterEx(InternationalizedText descriptionResourceKey, FileSerializer fileSerializer, String... extensions) {
        this.extensions = extensions;
        this.descriptionResourceKey = descriptionResourceKey;
        this.fileSerializer = fileSerializer;
    }

    public FileFilterEx( String extension, InternationalizedText descriptionResourceKey, FileSerializer fileSerializer){
        this.fileSerializer = fileSerializer;
        extensions = new String[]{extension};
        this.descriptionResourceKey = descriptionResourceKey;
    }

    public String[] getExtensions(){
        return extensions;
    }

    public InternationalizedText getDescriptionResourceKey(){
        return descriptionResourceKey;
    }

    /**
     * Get the description in the given language.
     */
    public String getDescription( final LanguageInfo languageInfo ){
        return descriptionResourceKey.getText( languageInfo );
    }

    public FileSerializer getFileSerializer() {
        return fileSerializer;
    }

    /**
     * A directory gets the acceptDirectories answer whatever its name; a file is accepted when any
     * one extension matches.
     */
    public boolean isAcceptedFile(File file, boolean acceptDirectories){
        if(file.isDirectory()){
            return acceptDirectories;
        }
        else{
            String fileName = file.getName();
            boolean found = false;
            String extension;
            for(int i = 0 ; i < extensions.length ; i++ ){
                extension = extensions[i];
                if( Utility.hasExtension( fileName, extension  )){
                    found = true;
                }
            }
            return found;
        }
    }

    public boolean equals(Object o){
        if(! (o instanceof FileFilterEx )){
            return false;
        }
        FileFilterEx c = (FileFilterEx) o;
        // Serializers are compared by identity, not by equals.
        if(this.fileSerializer != c.fileSerializer){
            return false;
        }
        if(! this.descriptionResourceKey.equals( c.descriptionResourceKey )){
            return false;
        }
        else if(extensions.length != c.extensions.length){
            return false;
        }
        else{
            boolean same = true;
            String extension;
            // Checks that each of this filter's extensions appears in the other's list, ignoring
            // case, and stops at the first one missing.
            for( int i = 0 ; ( (i < extensions.length) && same ) ; i++ ){
                extension = extensions[i];
                same = containsExtension(extension, c.extensions );
            }
            return same;
        }
    }

    /**
     * Case-insensitive linear search that stops at the first hit; "ABC" matches "abc".
     */
    static private boolean containsExtension( String extension, String[] extensions){
        boolean ret = false;
        for( int i = 0; (i < extensions.length) && (! ret) ; i++ ){
            String s = extensions[i];
            if(s.equalsIgnoreCase( extension )){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the first filter in list order that accepts the file, or null when none does; a
     * directory always gives null because it is tested with acceptDirectories false.
     */
    static public FileFilterEx getMatchingFileFiter( File file, List<FileFilterEx> availableFilters){
        FileFilterEx ret = null;
        Iterator<FileFilterEx> iterator = availableFilters.iterator();
        while ( iterator.hasNext() && (ret == null) ) {
            FileFilterEx fileFilterEx =  iterator.next();
            if(! fileFilterEx.isAcceptedFile( file, false ) ){
                fileFilterEx = null;
            }
            else{
                ret = fileFilterEx;
            }
        }
        return ret;
    }

}
