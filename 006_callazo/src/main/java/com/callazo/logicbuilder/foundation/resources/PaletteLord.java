package com.callazo.logicbuilder.foundation.resources;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LibrarianInstance;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.PaletteItemRestrictor;

import java.util.List;

/**
 * Keeps the palette sections of the loaded microblock libraries, and withholds the sections and
 * entries of a restriction level the application does not let the user have.
 */
public class PaletteLord implements PaletteItemRestrictor {
    private final LibrarianInstance rootLibrarian;
    private final Foundation.ApplicationContext applicationContext;

    public PaletteLord(LibrarianInstance rootLibrarian, Foundation.ApplicationContext applicationContext) {
        this.rootLibrarian = rootLibrarian;
        this.applicationContext = applicationContext;
    }

    public List<PaletteSectionDefinition> getPaletteSectionDefinitions() {
        return rootLibrarian.getPaletteSectionDefinitions();
    }

    public boolean isRestricted(RestrictionLevel restrictionLevel) {
        return restrictionLevel != null && !applicationContext.supports(restrictionLevel);
    }
}
