package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ReferenceNameable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The problem: A reference name in a compiled file is automatically prepended with an appropriate
 * characters depending on the type of microblock.  There are some things that we need
 * to compile by reference name from the original file.  In order to do that, we need a reference
 * to what the compiler will be using for a given microblock.
 */
public class ReferenceNameMangler {
    
    private Map<Microblock, String> microblockReferenceNameMap = new HashMap<>();
    /**
     * Static, so every instance shares one counter. Constructing or resetting any instance sets it
     * back to 2 for all of them.
     */
    private static int count = 2;

    public ReferenceNameMangler() {
        reset();
    }
    
    public void buildReferenceNamesMap(LogicList logicList) {
        buildReferenceNamesMapInternal(logicList, false);
    }
    
    /**
     * Returns a reference name that may be used to reference a given microblock.
     * @param microblock The microblock to reference
     * @return The reference name.
     */
    public String getReferenceNameForMicroblock(Microblock microblock) {
        // The result is cached per microblock, so repeated calls return the same name. Caching it
        // also keeps later generated names from reusing it.
        String referenceName = microblockReferenceNameMap.get(microblock);
        if (referenceName == null) {
            referenceName = getUniqueReferenceName(microblock.getReferenceName());
            microblockReferenceNameMap.put(microblock, referenceName);
        }
        return referenceName;
    }
    
    
    
    /**
     * Returns a unique reference name based on the supplied name using the same rules
     * as when mangling saved microblock reference names.
     *
     * This method always returns a unique name, but since there is no microblock associated with the name,
     * this name is NOT added to the internal map.  In other words, you could call this method twice and get
     * two different names.  It is up to the caller to keep track of the returned name if it is to be unique to other
     * generated names used in a single compile.
     *
     * @param oldReferenceName The base reference name to test
     * @return An appropriate unique reference name for the input name
     */
    public String getReferenceNameForMicroblock(String oldReferenceName) {
        // The result is not recorded. Two calls with a name that is still free return that same
        // name both times.
        return getUniqueReferenceName(oldReferenceName);
    }

    
    public void reset() {
        count = 2;
        microblockReferenceNameMap.clear();
    }
    
    private void buildReferenceNamesMapInternal(LogicList logicList, boolean mangleNames) {
        List<Microblock> microblocks = logicList.getMicroblocks();
        for (Microblock microblock : microblocks) {
            // Names in the top-level list are only lowercased, not deduplicated. Each list is
            // recorded before its nested multiblocks, so nested blocks yield to the names of outer
            // blocks.
            String referenceName = microblock.getReferenceName().toLowerCase();
            if (mangleNames) {
                referenceName = getUniqueReferenceName(referenceName);
            }
            microblockReferenceNameMap.put(microblock, referenceName);
        }
        
        List<Multiblock> multiblocks = logicList.getMultiblocks();
        for (Multiblock multiblock : multiblocks) {
            buildReferenceNamesMapInternal(multiblock.getLogicBlock().getLogicList(), true);
        }
    }
    
    private String getUniqueReferenceName(String referenceName) {
        String mangledReferenceName = referenceName.toLowerCase();
        // Case-sensitive linear search over all recorded names, repeated for every candidate.
        while (microblockReferenceNameMap.values().contains(mangledReferenceName)) {
            // Example: "pid" taken and count at 2 gives "pid_2". If that is taken too, the next
            // try is "pid_3". The counter keeps rising across calls, so suffixes can skip numbers.
            mangledReferenceName = referenceName.toLowerCase() + '_' + count++;
        }
        
        return mangledReferenceName;
    }


    /**
     * Generate unique referenceNames for all microblocks in the logicList.
     * sourceLogicList is the list whose microblock reference names need to be uniquified.
     * allMicroblocks is the list of ReferenceNameables with which the sourceLogicList's microblocks must be unified.
     * This allows allMicroblocks to be MORE than sourceLogicList's microblocks.
     */
    public static void generateUniqueReferenceNames(LogicList sourceLogicList, List allMicroblocks, boolean insideMultiblock) {
        for (Microblock mb : sourceLogicList.getMicroblocks()) {
            String referenceName = mb.getReferenceName();
            // A colliding name is renamed only if it has the auto-correcting form or sits inside a
            // multiblock. Any other colliding name is left unchanged.
            if (isReferenceNameInList(referenceName,allMicroblocks)) {
                if (isAutoCorrectingReferenceName(referenceName) || insideMultiblock) {
                    generateUniqueReferenceName(mb, allMicroblocks);
                }
            }
            //  Notice that mb may not be a multiblock so we need insideMultiblock above.
            if (mb.isMultiblock())
                generateUniqueReferenceNames(((Multiblock)mb).getLogicBlock().getLogicList(), allMicroblocks, true);
        }
    }

    /**
     * Give a ReferenceNameable a reference name made of its definition's prefix and a number
     * that is not used by any of its peers.
     * @param referenceNameable - the ReferenceNameable to rename
     * @param peerReferenceNameables - the ReferenceNameables whose names must not be reused
     */
    private static void generateUniqueReferenceName(ReferenceNameable referenceNameable,List peerReferenceNameables) {

        //  If we already HAVE a unique one, then do nothing.
        if (referenceNameable.getReferenceName() != null && !isReferenceNameInList(referenceNameable.getReferenceName(), peerReferenceNameables))
            return;

        // The ReferenceNameable must also be a Definitionable, or this cast throws.
        String prefix = ((Definitionable)referenceNameable).getDefinition().getReferenceNamePrefix();

        // The "000" pattern pads to at least three digits. A number past 999 simply grows to four
        // or more digits.
        NumberFormat formatter = new DecimalFormat("000");
        //  Reference name generated will be CONCATENATION of prefix and formatted number.
        int next = peerReferenceNameables.size()+1;
        // Numbering starts one past the peer count. Example: with 12 peers and prefix "av", the
        // first try is "av013".
        String proposedNewReferenceName = prefix + formatter.format(next);
        // The check ignores case, so "AV013" also blocks "av013".
        while (isReferenceNameInList(proposedNewReferenceName,peerReferenceNameables)) {
            proposedNewReferenceName = prefix + formatter.format(++next);
        }

        //  Now set it as the referenceName.
        referenceNameable.setReferenceName(proposedNewReferenceName);
    }

    /**
     * See if a referenceName is in a list of ReferenceNameables, ignoring case.
     * @param referenceName - the reference name to look for
     * @param referenceNameableList - a list of ReferenceNameables
     * @return true if a match is found, false otherwise
     */
    public static boolean isReferenceNameInList(String referenceName,List referenceNameableList) {
        boolean foundAMatch = false;
        Iterator iterator = referenceNameableList.iterator();
        while (iterator.hasNext() && !foundAMatch) {
            ReferenceNameable referenceNameable = (ReferenceNameable)iterator.next();
            // Every element must be a ReferenceNameable with a non-null name. A null referenceName
            // argument never matches.
            if ( referenceNameable.getReferenceName().equalsIgnoreCase(referenceName) )
                foundAMatch = true;
        }
        return foundAMatch;
    }

    /**
     * Reference names that are auto-corrected have at least four characters: an initial letter,
     * followed only by digits. Other referenceNames are not corrected.
     *
     * @param referenceName
     * @return true if it starts with ONE letter and is followed only by digits
     */
    public static boolean isAutoCorrectingReferenceName(String referenceName) {
        // Examples: "a123" and "x0001" qualify, "a12" is too short, and "av12" has a second
        // letter. Character.isLetter and isDigit also accept non-ASCII letters and digits.
        if (referenceName.length() < 4) {
            return false;
        }
        char firstCharacter = referenceName.charAt(0);
        if (!Character.isLetter(firstCharacter)) {
            return false;
        }
        // The rest MUST be digits
        for (int x = 1; x < referenceName.length(); x++) {
            char c = referenceName.charAt(x);
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }
}
