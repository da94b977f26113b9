package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.connection.ConnectionWalker;
import com.callazo.logicbuilder.foundation.junction.JunctionContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockIOPoint;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Initialize hotp list and connections.
 */
public class HotpInitializer
{
  /**
   * Determine network value (connection ID) for each output hotp
   * Construct each MBLOCK from the logic block in display order, hooking it up to
   *   the previous MBLOCK in the list. Also add to HP table the HP:network value
   *   for each hotp on the block.
   * @param logicBlock - microblocks to hook together
   * @param hotpList - hotp list to build
   * @return MBLOCK list built from microblocks in display order
   */
  public MBlock buildConnections(LogicBlock logicBlock, List<Hotp> hotpList)
  {
    MyConnectionWalker connectionWalker = new MyConnectionWalker();
    // The walk must run before buildHotpList, because every receptacle lookup relies on the map it
    // fills.
    ConnectionWalker.walkConnections(logicBlock.getLogicList(),connectionWalker);
    List<Microblock> flattenedMicroblocks = new ArrayList<Microblock>();
    // Blocks in edit order come first, then any blocks left in the logic list. Multiblocks are
    // expanded in place.
    flattenOutMultiblocks(logicBlock.getEditOrder(), logicBlock.getLogicList().getMicroblocks(),flattenedMicroblocks);
    return buildHotpList(flattenedMicroblocks, connectionWalker, hotpList);
  }

  /**
   * Convert multiblocks into microblocks.
   * Combine two list of microblocks, flatten the multiblocks in the first list.
   * Do not include microblocks that are specifically tracked as Multiblock I/O points
   * since they are only present as a guide during editing, not for execution.
   *
   * @param sourceMicroblocksInEditOrder order in which microblocks were actually edited
   * @param allSourceMicroblocks list containing the same microblocks as microblocksInEditOrder.
   *      Microblock order in this is arbitrary
   * @param flattenedMicroblocks microblocks that will contain the flattened microblocks
   */
  private void flattenOutMultiblocks(List<Microblock> sourceMicroblocksInEditOrder, List<Microblock> allSourceMicroblocks, List<Microblock> flattenedMicroblocks)
  {
    Iterator<Microblock> iterator = sourceMicroblocksInEditOrder.iterator();
    while (iterator.hasNext())
    {
      Microblock microblock = iterator.next();
      flattenOutSingleMicroblock(microblock, flattenedMicroblocks);
    }

    iterator = allSourceMicroblocks.iterator();
    while (iterator.hasNext())
    {
      Microblock microblock = iterator.next();
      // These contains checks keep a block from being added twice. Each check is a linear search.
      if (!sourceMicroblocksInEditOrder.contains(microblock) && !flattenedMicroblocks.contains(microblock))
      {
        flattenOutSingleMicroblock(microblock, flattenedMicroblocks);
      }
    }
  }

  /**
   * Flatten a single microblock. Recursive to handle multi layers of multiblocks
   * @param microblock microblock to start with - if it is a multiblock then it will call this method for each
   * underlying microblocks.
   * @param flattenedMicroblocks flattened microblocks for return.
   */
  private void flattenOutSingleMicroblock(Microblock microblock, List<Microblock> flattenedMicroblocks)
  {
    if (microblock.isMultiblock())
    {
      Multiblock multiblock = (Multiblock) microblock;
      // A nested multiblock is expanded using its own edit order, then its leftover blocks.
      flattenOutMultiblocks(multiblock.getLogicBlock().getEditOrder(), multiblock.getLogicBlock().getLogicList().getMicroblocks(), flattenedMicroblocks);
    }
    else
    {
      // skip multiblock IO points instead of adding inputs and outputs to list
      if (!(microblock instanceof MultiblockIOPoint))
      {
        flattenedMicroblocks.add(microblock);
      }
    }
  }

  /**
   * Walker for walking a list of microblocks and assigning connection IDs to the receptacles on those microblocks.
   */
  private class MyConnectionWalker implements ConnectionWalker.ConnectionInteraction
  {
    int connectionID = 0;
    private HashMap<JunctionContainer, Connection> junctionContainerToConnectionMap = new HashMap<JunctionContainer, Connection>();
    private Connection currentConnection;

    public void startNewConnection()
    {
      // The id is increased before use, so the first connection gets 1.
      connectionID += 1;
      currentConnection = new Connection(connectionID);
    }

    public void addJunctionContainerToConnection(JunctionContainer junctionContainer)
    {
      currentConnection.add(junctionContainer);
      // A container added to a later connection replaces its earlier mapping.
      junctionContainerToConnectionMap.put(junctionContainer, currentConnection);
    }

    public void completedWalkingConnections()
    {
    }

    public boolean keepWalking()
    {
      return true;
    }

    public boolean stepThroughMultiblocks()
    {
      // This steps into multiblocks so that their inner receptacles get ids, which matches the
      // flattening.
      return true;
    }

    /**
     * Get connection for the given receptacle.
     * @param receptacle receptacle for which to get connection
     * @return Connection for receptacle
     */
    public Connection getConnection(Receptacle receptacle)
    {
      // The lookup succeeds only if the receptacle is the same object that was added as a junction
      // container.
      return junctionContainerToConnectionMap.get(receptacle);
    }
  }

  /**
   * Connection not currently used except for connection ID
   */
  private class Connection
  {
    int connectionID;

    public Connection(int connectionID)
    {
      this.connectionID = connectionID;
    }

    public void add(JunctionContainer junctionContainer)
    {
    }
  }

  /**
   * Create list of hotps in the order they need to be serialized
   * @param microblocksInDisplayOrder microblocks to be serialized in display order - determines order hotps are added.
   * @param connectionWalker for finding receptacle connections
   * @return MBLOCK list corresponding to microblocks
   */
  private MBlock buildHotpList(List microblocksInDisplayOrder, MyConnectionWalker connectionWalker, List<Hotp> hotpList)
  {
    MBlock firstMBlock = null;
    MBlock lastVisitedMBlock = null;
    for (Iterator iterator = microblocksInDisplayOrder.iterator(); iterator.hasNext();)
    {
      Microblock microblock = (Microblock) iterator.next();
      MBlock mBlock = new MBlock(microblock);

      // Inputs are added before outputs, so each block's hotp ids are consecutive. For example, a
      // block with 2 inputs and 1 output, added to an empty table, gets iHP [0,1] and oHP [2].
      addReceptaclesToHotpList(microblock.getInputReceptacles(), mBlock.iHP, connectionWalker, hotpList);
      addReceptaclesToHotpList(microblock.getOutputReceptacles(), mBlock.oHP, connectionWalker, hotpList);
      if (firstMBlock == null)
        firstMBlock = mBlock;
      if (lastVisitedMBlock != null)
        lastVisitedMBlock.next = mBlock;
      lastVisitedMBlock = mBlock;
    }
    return firstMBlock;
  }

  /**
   * Add receptacles to the given list.  Gets the connection ID for the receptacle and creates a hotp for each receptacle.
   * @param receptacles
   * @param mBlockHotpIndexList list to add to.
   * @param connectionWalker walker to get connections for receptacle
   */
  private void addReceptaclesToHotpList(List receptacles, List<Integer> mBlockHotpIndexList, MyConnectionWalker connectionWalker, List<Hotp> hotpList)
  {
    for (Iterator iterator = receptacles.iterator(); iterator.hasNext();)
    {
      Receptacle receptacle = (Receptacle) iterator.next();
      // find network value (connection ID) of receptacle from the walker
      Connection connection = connectionWalker.getConnection(receptacle);
      // Every receptacle needs a net value, so a missing connection stops the whole build.
      if (connection == null)
        throw new RuntimeException("Unable to locate connection for receptacle on " + receptacle.getMicroblock() + " ... " + receptacle);
      // The size before the add is the new hotp's index.
      mBlockHotpIndexList.add(new Integer(hotpList.size()));
      Hotp hotp = new Hotp(receptacle, connection.connectionID);
      hotpList.add(hotp);
    }
  }

}
