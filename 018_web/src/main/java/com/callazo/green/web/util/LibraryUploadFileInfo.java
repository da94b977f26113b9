/*
 * Handles an uploaded library file as an UploadFileInfo. determineAction chooses the copy and
 * apply actions according to whether EquipmentBuilderDelegate.isReady succeeds. assign then either
 * restarts the equipment builder, or hands the uploaded file to a library client and checks that
 * the library now appears among the loaded ones. The static getLoadedLibraries gives loaded
 * library names as HTML text, postAssignFailureHandler deletes the upload, and getFileDestination
 * reports where determineAction decided the file belongs.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.green.core.ccn.CcnDiscoveryException;
import com.callazo.green.core.ccn.EquipmentBuilderDelegate;
import com.callazo.green.core.ccn.SetupPageContext;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LibraryUploadFileInfo extends UploadFileInfo {

    LibraryUploadFileInfo(final WebBrowserSession wbs, final File temporaryUploadedFile) {
        super(wbs);
        this.temporaryUploadedFile = temporaryUploadedFile;
        // The destination starts as the uploaded file itself and is replaced only when
        // determineAction takes the CcnDiscoveryException path.
        this.intendedDestinationFile = temporaryUploadedFile;
        filter = CJFileType.library.getHelper();
    }

    public static String getLoadedLibraries() {
        try {
            EquipmentBuilderDelegate.LibraryClient libraryClient = EquipmentBuilderDelegate.createLibraryClient();
            List<String> libraries = libraryClient.getCurrentLibraries();
            // Names are joined with "<br> ", so ["A", "B"] gives "A<br> B". An empty list gives
            // "".
            String str = "";
            for (String library : libraries)
                {
                    if (str.length() > 0)
                         str += "<br> ";

                    str += library;
                }
            return str;

        } catch (IllegalStateException e) {
            // equipment builder must be unavailable
            return "";
        }
    }

    /**
     * Turns each loaded library name into a File under
     * EquipmentBuilderDirectory.getSalsDirectory(). A null list or an IllegalStateException gives
     * an empty list.
     */
    private Collection<File> getLoadedLibraries(EquipmentBuilderDelegate.LibraryClient libraryClient) {
        try {
            List<String> currentLibraries = libraryClient.getCurrentLibraries();

            if (currentLibraries != null) {
                Collection<File> libraries = new ArrayList<File>();
                for (String currentLibrary : currentLibraries) {
                    libraries.add(new File(EquipmentBuilderDirectory.getSalsDirectory(), currentLibrary));
                }

                return libraries;
            }

        } catch (IllegalStateException e) {
            // equipment builder must be unavailable
        }
        return Collections.emptyList();
    }

    private boolean isLibraryLoaded( String libraryName, Collection<File> libraries)
    {
        if(libraryName == null)
        {
            return false;
        }

        // Only the file name is compared, so a library of the same name in any directory counts as
        // loaded. A null name never does.
        for(File file : libraries)
        {
            if(libraryName.equals(file.getName()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void determineAction() throws CJException {
        try {
            // If isReady returns without throwing, assign adds the library to the running builder
            // (RELOAD_ALL), and the destination stays the uploaded file.
            EquipmentBuilderDelegate.isReady();
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.RELOAD_ALL);

        } catch (CcnDiscoveryException e) {
            // When isReady throws CcnDiscoveryException, the file is to go into the
            // getSalsDirectory() directory under its uploaded name. assign will then restart the
            // builder instead of adding the library.
            intendedDestinationFile = new File(EquipmentBuilderDirectory.getSalsDirectory(), temporaryUploadedFile.getName());
            actions = new Actions(CopyAction.OVERLAY_EXISTING, ApplyAction.CHANGE_CURRENT);
        }
    }

    @Override
    protected  String assign() throws CJException {
        // CHANGE_CURRENT is set only by determineAction's exception branch, so determineAction
        // must run before assign.
        if (actions.applyAction == ApplyAction.CHANGE_CURRENT) {
            // Restart the equipment builder so that it picks up the library at its new location.
            SetupPageContext.shutdownEquipmentBuilder();
            SetupPageContext.startUpEquipmentBuilder();
            return null;
        }

        if (!temporaryUploadedFile.exists()) {
            throw new CJException("Could not find uploaded file");
        }

        EquipmentBuilderDelegate.LibraryClient libraryClient = EquipmentBuilderDelegate.createLibraryClient();

        // A false return from addLibrary and a library missing from the loaded list afterwards
        // both throw CJException. The second check catches a library the client accepted but that
        // is not among the current libraries.
        if (libraryClient.addLibrary(temporaryUploadedFile.getPath(), LanguageManager.getSystemLocale(), true))
        {
            final String fileName = temporaryUploadedFile.getName();

            if(!isLibraryLoaded(fileName, getLoadedLibraries(libraryClient)))
            {
                throw new CJException("Failed to load library " + temporaryUploadedFile.getName() + ", reverting to original library");
            }
        } else {
            throw new CJException("Failed to add library " + temporaryUploadedFile.getName() + ", reverting to original library");
        }

        return null;
    }

    /**
     * Removes the temporary upload after a failed assign. The boolean result of File.delete is
     * ignored.
     */
    public void postAssignFailureHandler() {
        temporaryUploadedFile.delete();
    }

    @Override
    public File getFileDestination() {
        return intendedDestinationFile;
    }

    @Override
    public String getRedirectURL() {
        return "/_common/lvl5/config/update_library.jsp";
    }
}
