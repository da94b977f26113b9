/*
 * Answers questions about what a link connects to. Most methods walk the link with
 * ConnectionWalker and filter the junction containers that the walker reports through a callback.
 * Output terminators count as sources and input terminators as destinations. The variants differ
 * in whether they keep only receptacles and whether the walk steps through multiblocks. The label
 * queries read a label's equivalent labels directly instead of walking. Matches are wrapped in
 * Result objects so that receptacles and other containers share one list, each result giving one
 * object to highlight and one to select.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.interfaces.Boundable;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.UserDisplayable;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Service for finding things related to a link. This includes:
 * 1. finding connected link labels
 * 2. finding receptacles that source a link
 * 3. finding receptacles that receive a link.
 */
public class LinkService {

    
    /**
     * Find the source for the link that is attached to the specified 
     * junction container.  This can be done by walking the connection.
     */
    public List<Result> findLinkSourceOfLink(final JunctionContainer junctionContainer) {
        final List<Result> sources = new ArrayList<Result>();
        // The walk gets a null first argument, and keepWalking always returns true, so it is never
        // stopped early. stepThroughMultiblocks returns false here, unlike
        // findNonMultiblockReceptacleSourceOfLink and findSingleLabelSource.
        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }
            
            public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
                // An output terminator is a source. A Receptacle is wrapped as a ReceptacleResult,
                // which selects its owning microblock. Any other container is wrapped as a
                // LinkResult, which selects the container itself.
                if(junctionContainer.isTerminator() && !junctionContainer.isInput()) {
                    Result result;
                    if(junctionContainer instanceof Receptacle) {
                        result = new ReceptacleResult((Receptacle) junctionContainer);
                    }
                    else {
                        result = new LinkResult(junctionContainer);
                    }
                    sources.add(result);
                }
            }
            
            public void completedWalkingConnections() {
            }
            
            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return false;
            }
        });
        
        return sources;
    }

    /**
     * Find the source for the link that is attached to the specified 
     * junction container. But only find receptacles.
     */
    public static List<Receptacle> findReceptacleSourceOfLink(final JunctionContainer junctionContainer) {
        final List<Receptacle> sources = new ArrayList<Receptacle>();
        // This is the same walk and filter as findLinkSourceOfLink, but this method is static and
        // returns bare receptacles. Output terminators that are not Receptacles are dropped rather
        // than wrapped.
        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }
            
            public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
                if(junctionContainer.isTerminator() && !junctionContainer.isInput()) {
                    if(junctionContainer instanceof Receptacle) {
                        Receptacle receptacle = (Receptacle) junctionContainer;
                        sources.add(receptacle);
                    }
                }
            }
            
            public void completedWalkingConnections() {
            }
            
            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return false;
            }
        });
        
        return sources;
    }

    /**
     * Find the non-multiblock receptacle sources for the link that is attached to the specified 
     * junction container, stepping through multiblocks.
     */
    public static List<Receptacle> findNonMultiblockReceptacleSourceOfLink(final JunctionContainer startingContainer) {
        final List<Receptacle> sources = new ArrayList<Receptacle>();
        // This walk steps through multiblocks, so it continues past them. The receptacles whose
        // exact class is one of the two multiblock receptacle classes are then filtered out below.
        ConnectionWalker.walkLinkConnection(null, startingContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }
            
            public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
                if (junctionContainer.isTerminator() && !junctionContainer.isInput()) {
                    // Exact class comparison: subclasses of MultiblockIOPointReceptacle or
                    // MultiblockReceptacle are not excluded. Every other output terminator that is
                    // a Receptacle is added; output terminators that aren't receptacles are
                    // skipped.
                    if (junctionContainer instanceof Receptacle &&
                            junctionContainer.getClass() != MultiblockIOPointReceptacle.class &&
                            junctionContainer.getClass() != MultiblockReceptacle.class) {
                        sources.add((Receptacle) junctionContainer);
                    }
                }
            }
            
            public void completedWalkingConnections() {
            }
            
            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return true;
            }
        });
        
        return sources;
    }

    /**
     * Find the destination for the link that is attached to the specified 
     * junction container.  This can be done by walking the connection.
     */
    public static List<Receptacle> findReceptacleDestinationOfLink(final JunctionContainer junctionContainer) {
        // The list is named sources, but it collects destinations: terminators flagged as input
        // that are Receptacles.
        final List<Receptacle> sources = new ArrayList<Receptacle>();
        
        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }
            
            public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
                if(junctionContainer.isTerminator()&& junctionContainer.isInput()) {
                    if(junctionContainer instanceof Receptacle) {
                        Receptacle receptacle = (Receptacle) junctionContainer;
                        sources.add(receptacle);
                    }
                }
            }
            
            public void completedWalkingConnections() {
            }
            
            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return false;
            }
        });
        
        return sources;
    }

    /**
     * Call this with a label, to return a list of equivalent labels
     * that provide input connections.
     */
    public List<Result> findLabelSourcesOfLabel(Label label) {
        List<Result> sources = new ArrayList<Result>();
        
        // No walk happens here. The equivalent labels are scanned in the order getEquivalentLabels
        // gives, and those with isInput true are kept, each as a LinkResult. The walker-based
        // searches do the reverse and take containers whose isInput is false as sources.
        for (Iterator iterator = label.getEquivalentLabels().iterator(); iterator.hasNext();) {
            Label otherLabel = (Label) iterator.next();
            if(otherLabel.isInput()) {
                sources.add(new LinkResult(otherLabel));
            }
        }
        return sources;
    }

    public List<LabelResult> findLabelUsages(Label label) {
        List<LabelResult> sources = new ArrayList<LabelResult>();
        
        // A null label gives an empty list, which the sort below leaves empty.
        if (label != null) {
            for (Iterator<Label> iterator = label.getEquivalentLabels().iterator(); iterator.hasNext(); ) {
                Label otherLabel = iterator.next();
                sources.add(new LabelResult(otherLabel));
            }
        }
        //Sort this so that the inputs come first.
        sortLabelResults(sources);
        
        return sources;
    }

    /**
     * Wraps a label for findLabelUsages and sortLabelResults. getLabel's cast holds because the
     * constructor only accepts a Label. Since this extends LinkResult, it equals any LinkResult
     * that wraps the same label.
     */
    public class LabelResult extends LinkResult {

        public LabelResult(Label label) {
            super(label);
        }
        public Label getLabel() {
            return (Label) junctionContainer;
        }
        
    }
    /**
     * Collections.sort is stable, so two labels with the same input flag and the same y keep their
     * prior order, which the 0 return relies on. For example, an output at y=10 and an input at
     * y=50 sort as the input first. Two inputs at y=80 and y=20 sort as y=20 first.
     */
    public void sortLabelResults(List<LabelResult> labelResults) {
        //Inputs first, then by vertical position.
        Collections.sort(labelResults, new Comparator<LabelResult>() {
            public int compare(LabelResult lr1, LabelResult lr2) {
                
                // When the flags differ, exactly one label is an input, so one of the two branches
                // below always returns. Locations are compared only between labels of the same
                // kind.
                if(lr1.getLabel().isInput() != lr2.getLabel().isInput()) {
                    if(lr1.getLabel().isInput()) {
                        return -1;
                    }
                    else if(lr2.getLabel().isInput()) {
                        return 1;
                    }
                }
                
                int y1 = (lr1.getLabel()).getLocation().y;
                int y2 = (lr2.getLabel()).getLocation().y;
                if (y1 < y2 ) {
                    return -1;
                } else if ( y1 > y2) {
                    return 1;
                } else {
                    return 0;  //if equal, keep the existing order
                }
            }
        });
    }

    /**
     * For the specified junction container, usually a receptacle
     * it finds any connections attached to it, not just links.
     */
    public List<Result> findConnections(final JunctionContainer junctionContainer) {
        final List<Result> sources = new ArrayList<Result>();
        
        // A null container returns the empty list before any walk starts.
        if(junctionContainer == null) {
            return sources;
        }
        
        ConnectionWalker.walkLinkConnection(null, junctionContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }
            
            // Nothing is filtered here. Every container the walker reports is wrapped and added,
            // whether or not it is a terminator and whatever its input flag.
            public void addJunctionContainerToConnection(JunctionContainer container2) {
                    Result result;
                    if(container2 instanceof Receptacle) {
                        result = new ReceptacleResult((Receptacle) container2);
                    }
                    else {
                        result = new LinkResult(container2);
                    }
                    sources.add(result);
            }
            
            public void completedWalkingConnections() {
            }
            
            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return false;
            }
        });
        
        return sources;
    }

    /**
     * Generic support class for allowing us to put really different
     * things in a list and have them look the same.
     */
    public interface Result extends UserDisplayable {
        /**
         * The object to highlight and the object to select need not be the same, as
         * ReceptacleResult shows.
         */
        Highlightable getHighlightable();
        Boundable getSelectable();
    }

    /**
     * Equality compares the wrapped container by identity, so two results for the same container
     * are equal whichever search built them. The description methods cast the container to
     * UserDisplayable, so at run time it has to implement that interface or a ClassCastException
     * follows.
     */
    private class LinkResult implements Result {
        
        protected JunctionContainer junctionContainer;

        public LinkResult(JunctionContainer junctionContainer) {
            this.junctionContainer = junctionContainer;
        }

        public Highlightable getHighlightable() {
            return this.junctionContainer;
        }

        public Boundable getSelectable() {
            return this.junctionContainer;
        }

        public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return ((UserDisplayable)junctionContainer).getShortDescription(valueSetIdentifier);
        }

        public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return ((UserDisplayable)junctionContainer).getReallyShortDescription(valueSetIdentifier); 
        }
        
        public boolean equals(Object obj) {
            if ( !( obj instanceof LinkResult ) ) {
                return false;
            }
            return ((LinkResult) obj).junctionContainer == junctionContainer;
        }
    }
    
    /**
     * Highlights the receptacle itself but selects its owning microblock, so choosing this result
     * selects the whole block. Equality compares the receptacle by identity.
     */
    private class ReceptacleResult implements Result {

        private Receptacle receptacle;

        public ReceptacleResult(Receptacle receptacle) {
            this.receptacle = receptacle;
        }

        public Highlightable getHighlightable() {
            return this.receptacle;
        }

        public Boundable getSelectable() {
            return this.receptacle.getMicroblock();
        }

        public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return receptacle.getShortDescription(valueSetIdentifier);
        }

        public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return receptacle.getReallyShortDescription(valueSetIdentifier);
        }
        
        public boolean equals(Object obj) {
            if ( !( obj instanceof ReceptacleResult ) ) {
                return false;
            }
            return ((ReceptacleResult) obj).receptacle == receptacle;
        }
    }

    private class MicroblockResult implements Result {

        private Microblock microblock;

        public MicroblockResult(Microblock microblock) {
            this.microblock = microblock;
        }

        public Highlightable getHighlightable() {
            return this.microblock;
        }

        public Boundable getSelectable() {
            return this.microblock;
        }

        public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return microblock.getShortDescription(valueSetIdentifier);
        }

        public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
            return microblock.getReallyShortDescription(valueSetIdentifier);
        }
        
        public boolean equals(Object obj) {
            if ( !( obj instanceof MicroblockResult ) ) {
                return false;
            }
            return ((MicroblockResult) obj).microblock == microblock;
        }
    }
    
    /**
     * This function is designed to help locate the source of the link.
     * Normally a link will have only a single label source. If it has
     * more than one, the first one found is returned.
     */
    public static Label findSingleLabelSource(final JunctionContainer startingContainer) {

        final List<Label> sources = new ArrayList<Label>();
        // This walk steps through multiblocks. It keeps any Label not flagged as input, with no
        // terminator check, in the order the walker visits them. Only the first one is returned.
        ConnectionWalker.walkLinkConnection(null, startingContainer, new ConnectionWalker.ConnectionInteraction() {
            public void startNewConnection() {
            }

            public void addJunctionContainerToConnection(JunctionContainer junctionContainer) {
                if (junctionContainer instanceof Label) {
                    if (!junctionContainer.isInput()) {
                        sources.add((Label) junctionContainer);
                    }
                }
            }

            public void completedWalkingConnections() {
            }

            public boolean keepWalking() {
                return true;
            }

            public boolean stepThroughMultiblocks() {
                return true;
            }
        });

        // An empty result returns null, so callers must handle a link that has no label source.
        if(sources.isEmpty()) {
            return null;
        }
        else {
            return sources.get(0);
        }


    }
    
}
