package com.callazo.logicbuilder.foundation.connection;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.junction.Junction;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.links.Label;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPointReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacle;
import com.callazo.logicbuilder.foundation.microblock.MultiblockReceptacleDefinition;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Groups junction containers into connections. Each container is reported to the interaction at
 * most once per walk, because the visited lists are shared across the whole walk.
 */
public class ConnectionWalker {

    /**
     * Walks every connection in logicList, reporting each unique JunctionContainer the walker comes across to the
     * interaction, and then tells the interaction that the walk is complete.
     */
    public static void walkConnections( LogicList logicList, ConnectionInteraction interaction ) {
     
        walkConnectionsInternally( logicList, interaction );
        
        // Called even when keepWalking stopped the walk early.
        interaction.completedWalkingConnections();
    }

    /**
     * Walks the single connection that the given JunctionContainer belongs to.
     */
    public static void walkLinkConnection( LogicList logicList, JunctionContainer junctionContainer, ConnectionInteraction interaction ) {
        // These lists are fresh on every call, so walking the same connection again reports it
        // again.
        List<Junction> alreadyVisitedJunctions = new LinkedList<>();
        List<JunctionContainer> alreadyVisitedJunctionContainers = new LinkedList<>();
        startConnection( logicList, interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
    }

    private static void walkConnectionsInternally( LogicList logicList, ConnectionInteraction interaction ) {
        // One pair of visited lists serves microblocks, labels and wires alike. A container
        // already reached through a microblock's connection does not start another connection
        // later.
        List<Junction> alreadyVisitedJunctions = new LinkedList<>();
        List<JunctionContainer> alreadyVisitedJunctionContainers = new LinkedList<>();
        Iterator iterator = logicList.getMicroblocks().iterator();

        // walking through each microblock in the list
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Microblock microblock = ( Microblock ) iterator.next();
            // Outputs are walked before inputs, so where a connection has both, an output
            // receptacle is the one that starts it.
            walkMicroblockReceptacles( logicList, interaction, microblock.getOutputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            walkMicroblockReceptacles( logicList, interaction, microblock.getInputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );

            // Nested logic lists are entered only when the interaction asks to cross multiblock
            // boundaries.
            if ( interaction.stepThroughMultiblocks() ) {
                walkMultiblockConnections( interaction, microblock, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            }
        }

        // walking through each label in the list
        iterator = logicList.getLabels().iterator();
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Label label = ( Label ) iterator.next();
            startConnection( logicList, interaction, label, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }

        // walking through each wire in the list
        iterator = logicList.getWires().iterator();
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Wire wire = ( Wire ) iterator.next();
            startConnection( logicList, interaction, wire, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }
    }

    /**
     * Walk the connections of a logicblock within the context of a multiblock
     */
    private static void walkMultiblockConnections( final ConnectionInteraction interaction, Microblock microblockInQuestion, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        // Non-multiblocks end the recursion. Each nested multiblock is entered through its own
        // logic list, with no depth limit.
        if ( ! microblockInQuestion.isMultiblock() ) return;
        Multiblock multiblock = ( Multiblock ) microblockInQuestion;
        LogicList logicList = multiblock.getLogicBlock().getLogicList();

        Iterator iterator = logicList.getMicroblocks().iterator();

        // walking through each microblock in the list
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Microblock microblock = ( Microblock ) iterator.next();
            walkMicroblockReceptacles( logicList, interaction, microblock.getOutputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            walkMicroblockReceptacles( logicList, interaction, microblock.getInputReceptacles(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );

            // Multiblocks can contain multiblocks
            walkMultiblockConnections( interaction, microblock, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );

        }
    }

    private static void walkMicroblockReceptacles( LogicList logicList, final ConnectionInteraction interaction, List<Receptacle> receptacles, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        Iterator iterator = receptacles.iterator();
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Receptacle receptacle = ( Receptacle ) iterator.next();
            startConnection( logicList, interaction, receptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }
    }

    private static void startConnection( LogicList logicList, final ConnectionInteraction interaction, JunctionContainer junctionContainer, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        // A container already reached during an earlier connection is skipped, so
        // startNewConnection fires once per distinct connection.
        if ( !alreadyVisitedJunctionContainers.contains( junctionContainer ) ) {
            // Marked visited before walking, so cycles through junctions back to this container
            // stop here.
            alreadyVisitedJunctionContainers.add( junctionContainer );

            // startNewConnection must come before the first addJunctionContainerToConnection so
            // the member is recorded under the new connection.
            interaction.startNewConnection();
            interaction.addJunctionContainerToConnection( junctionContainer );
            walkJunctions( interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );

            //Special case for labels:
            if ( junctionContainer.isLabel() ) {
                walkLabelConnections( interaction, ( Label ) junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            }
        }
    }

    private static void walkJunctions( final ConnectionInteraction interaction, JunctionContainer junctionContainer, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        Iterator iterator = junctionContainer.getJunctions().iterator();
        while ( iterator.hasNext() && interaction.keepWalking() ) {
            Junction junction = ( Junction ) iterator.next();
            // Junctions are tracked separately from containers, so a junction shared by several
            // containers is expanded only once.
            if ( ! alreadyVisitedJunctions.contains( junction ) ) {
                alreadyVisitedJunctions.add( junction );
                walkJunctionContainerList( interaction, junction.getJunctionContainers(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            }

        }

        // Border crossings are tried after all of this container's junctions. The members found
        // there are added to the current connection rather than starting a new one.
        if ( interaction.stepThroughMultiblocks() ) {
            walkMultiblockReceptacleJunction( interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
            walkMultiblockIOPointReceptacleJunction( interaction, junctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }
    }

    /**
     * If the given JunctionContainer is within the context of a multiblock (we can tell this because it is a
     * MultiblockReceptacle) then walk to the MultiblockIOPointReceptacle at the border of this multiblock
     * and indicate that it is also part of this connection, and continue from its Junctions.
     */
    private static void walkMultiblockReceptacleJunction( ConnectionInteraction interaction, JunctionContainer junctionContainer, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        // Only inner receptacles cross outward, to the IO point receptacle on the multiblock's
        // border.
        if ( ! ( junctionContainer instanceof MultiblockReceptacle ) ) return;
        MultiblockReceptacle multiblockReceptacle = ( MultiblockReceptacle ) junctionContainer;
        MultiblockReceptacleDefinition multiblockReceptacleDefinition = multiblockReceptacle.getMultiblockReceptacleDefinition();
        MultiblockIOPoint multiblockIOPoint = multiblockReceptacleDefinition.getMultiblockIOPoint();
        MultiblockIOPointReceptacle multiblockIOPointReceptacle = multiblockIOPoint.getMultiblockReceptacle();

        if ( ! alreadyVisitedJunctionContainers.contains( multiblockIOPointReceptacle ) ) {
            alreadyVisitedJunctionContainers.add( multiblockIOPointReceptacle );
            interaction.addJunctionContainerToConnection( multiblockIOPointReceptacle );
            walkJunctions( interaction, multiblockIOPointReceptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }
    }

    /**
     * If the given JunctionContainer is the IO receptacle of some Multiblock, (we can tell this because it is a
     * MultiblockIOPointReceptacle) then find the MultiblockReceptacle on the other side of the border, and indicate
     * that it is also part of this connection. Then walk from that receptacle's Junctions.
     */
    private static void walkMultiblockIOPointReceptacleJunction( ConnectionInteraction interaction, JunctionContainer junctionContainer, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        if ( ! ( junctionContainer instanceof MultiblockIOPointReceptacle )) return;
        MultiblockIOPointReceptacle multiblockIOPointReceptacle = ( MultiblockIOPointReceptacle ) junctionContainer;
        MultiblockReceptacle multiblockReceptacle = multiblockIOPointReceptacle.getMultiblockReceptacle();

        // A null receptacle means there is nothing on the other side of the border, and nothing is
        // added.
        if ( multiblockReceptacle != null && ! alreadyVisitedJunctionContainers.contains( multiblockReceptacle ) ) {
            alreadyVisitedJunctionContainers.add( multiblockReceptacle );
            interaction.addJunctionContainerToConnection( multiblockReceptacle );
            walkJunctions( interaction, multiblockReceptacle, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
        }
    }

    private static void walkJunctionContainerList( final ConnectionInteraction interaction, List<? extends JunctionContainer> junctionContainersToWalk, List<Junction> alreadyVisitedJunctions, List<JunctionContainer> alreadyVisitedJunctionContainers ) {
        Iterator junctionContainerIterator = junctionContainersToWalk.iterator();
        while ( junctionContainerIterator.hasNext() && interaction.keepWalking() ) {
            JunctionContainer otherJunctionContainer = ( JunctionContainer ) junctionContainerIterator.next();

            // Each newly reached container is reported and marked visited before recursing, so the
            // recursion cannot revisit it.
            if ( ! alreadyVisitedJunctionContainers.contains( otherJunctionContainer ) ) {
                interaction.addJunctionContainerToConnection( otherJunctionContainer );
                alreadyVisitedJunctionContainers.add( otherJunctionContainer );
                walkJunctions( interaction, otherJunctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );

                // Special case where labels need to walk their equivalents
                if ( otherJunctionContainer.isLabel() ) {
                    walkLabelConnections( interaction, ( Label ) otherJunctionContainer, alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
                }
            }
        }
    }

    /**
     * Equivalent labels go through the same visited checks as any other reached container.
     */
    private static void walkLabelConnections( final ConnectionInteraction interaction, Label label, List alreadyVisitedJunctions, List alreadyVisitedJunctionContainers ) {
        walkJunctionContainerList( interaction, label.getEquivalentLabels(), alreadyVisitedJunctions, alreadyVisitedJunctionContainers );
    }

    public interface ConnectionInteraction {

        /**
         * Called each time the walker begins a new connection
         */
        void startNewConnection();

        /**
         * Called at most once per container during a walk that shares one pair of visited lists.
         */
        void addJunctionContainerToConnection( JunctionContainer connectedMember );

        /**
         * This method is only called when walking all connections
         */
        void completedWalkingConnections();

        /**
         * Return true to continue the walk, return false to stop
         */
        boolean keepWalking();

        /**
         * Return true if the walker should jump through multiblock boundaries (and continue walking on the other side)
         */
        boolean stepThroughMultiblocks();

    }

}
