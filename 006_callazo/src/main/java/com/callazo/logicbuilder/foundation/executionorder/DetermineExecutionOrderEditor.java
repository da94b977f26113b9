package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Receptacle;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.services.LinkService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generates a execution order for microblocks in a control program.
 */
public class DetermineExecutionOrderEditor
{
  /**
   * The undefined list and the defined list are singly linked through MBlock.next, and a block
   * sits on only one of them. GmbUnlinkMB appends to the defined list, so its order is the
   * execution order.
   */
  MBlock firstUMB = null; //beginning of undefined block list
  MBlock firstDMB = null; //beginning of defined block list

  /**
   * Positions in this table are the hotp ids stored in MBlock.iHP and MBlock.oHP.
   */
  private List<Hotp> hpTable = new ArrayList<Hotp>(); //hotp table LIST
  private int hpMax; //count of HPs
  int TRUE = 1;
  int FALSE = 0;

  private static final String PID_RA = "m$pid2ra"; // reverse acting pid

  /**
   * Generate the execution order
   * @param microblocksInDisplayOrder - microblocks in display order that need to be in the execution order
   * @param errorInteraction
   * @param controlProgram
   * @return list of microblock links in correct execution order
   */
  public List<MicroblockLink> generateExecutionOrder(LogicBlock microblocksInDisplayOrder, SerializeErrorInteraction errorInteraction, ControlProgram controlProgram)
  {
    HotpInitializer hotpInitializer = new HotpInitializer();
    firstUMB = hotpInitializer.buildConnections(microblocksInDisplayOrder, hpTable);
    // This must be read after buildConnections has filled hpTable, because the scans over hotps
    // stop at hpMax.
    hpMax = hpTable.size();  //count of HPs
    // Analysis must finish before the defined list is read.
    GmbAnalyzeGMB();  // anlyze the micro block list
    List<Microblock> executionOrderList = createExecutionOrderList();
    return createMicroblockLinks(executionOrderList, errorInteraction, controlProgram);
  }

  /**
   * Create execution order list based on defined detemine list.
   * @return list of microblocks in execution order
   */
  private List<Microblock> createExecutionOrderList()
  {
    ReorderableList<Microblock> executionOrder = new ReorderableList<Microblock>();
    for (MBlock pmb = firstDMB; pmb != null; pmb = pmb.next)
    {
      executionOrder.add(pmb.microblock);
    }
    // This runs on the finished order, so the moves it makes are final.
    correctIfFourReversePidsInARow(executionOrder);
    return executionOrder;
  }

  /**
   * Break up four reverse acting pid inputs in a row by moving one microblock from another list
   * @param list list of microblocks in the execution order
   */
  private void correctIfFourReversePidsInARow(ReorderableList<Microblock> list)
  {
    Iterator<Microblock> iterator = list.iterator();
    List<Microblock> microblockList = new ArrayList<Microblock>();
    List<Microblock> pidList = new ArrayList<Microblock>();
    // -99 marks that no reverse pid has been found yet.
    int lastIndex = -99;
    // Blocks are taken into the run only from start to end: between it and the reverse pids
    // nearest it, and never the one next to such a pid, so that no two runs join.
    int start = 0;
    int end = list.size();
    while (iterator.hasNext())
    {
      Microblock microblock = iterator.next();
      if (PID_RA.equalsIgnoreCase(microblock.getDefinitionName()))
      {
        int index = list.indexOf(microblock);
        // The first run of four or more adjacent reverse pids is collected: a shorter run before a
        // gap is dropped, and a reverse pid after a gap in a longer one is skipped.
        if (index == lastIndex + 1 || pidList.size() <= 3)
        {
          if (index != lastIndex + 1 && lastIndex != -99)
          {
            pidList.clear();
            start = lastIndex + 1;
          }
          pidList.add(microblock);
          lastIndex = index;
          continue;
        }
        if (end == list.size()) end = index - 1;
      }
    }
    // Runs of three or fewer are left alone.
    if (pidList.size() > 3)
    {
      // One block is inserted for every third pid. For example, a run of 7 needs 2 blocks, and i
      // takes the values 4 and 1.
      int numberNeeded = pidList.size()/3;
      int firstPidIndex = list.indexOf(pidList.get(0));
      int lastPidIndex = list.indexOf(pidList.get(pidList.size()-1));
      microblockList = getMicroblocksToMerge(list.subList(start, end), numberNeeded, firstPidIndex - start, lastPidIndex - start);
      // If neither side of the run has enough blocks, the order stays unchanged.
      if (microblockList.isEmpty())
        return;
      for (int i = pidList.size()-3; i >= 0 ; i = i - 3)
      {
        Microblock pid = pidList.get(i);
        // The index is looked up again on each pass because every move shifts positions.
        int indexOfPid = list.indexOf(pid);
        // The block nearest the run is taken first.
        Microblock microblockToMove = microblockList.remove(microblockList.size() - 1);
        List<Microblock> addList = new ArrayList<Microblock>();
        addList.add(microblockToMove);
        list.moveTo(addList, indexOfPid);
      }
      // This scans again for the next run of four or more, and stops when none is left or no
      // blocks can be taken.
      correctIfFourReversePidsInARow(list); // recurs for more than 3 reverse pids in a row
    }
  }

  /**
   * Get microblocks to merge into list of pids
   * @param list
   * @param numberNeeded - number of microblocks needed to merge
   * @param firstPidIndex - first pid index
   * @param lastPidIndex - last pid index
   * @return list of microblocks to merge with pids
   */
  private List<Microblock> getMicroblocksToMerge(List<Microblock> list, int numberNeeded, int firstPidIndex, int lastPidIndex)
  {
    List <Microblock> microblockList = new ArrayList<Microblock>();
    // The test is strict, so exactly numberNeeded blocks before the run is not enough. For
    // example, with the run at 2..6 and numberNeeded 1, index 1 is taken.
    if (numberNeeded < firstPidIndex)
    {
      int start = firstPidIndex - numberNeeded;
      for (int index = start; index < firstPidIndex; index++)
      {
        microblockList.add(list.get(index));
      }
    }
    else if (numberNeeded < list.size() - lastPidIndex)
    {
      int start = list.size() - 1;
      for (int index = start; index > lastPidIndex; index--)
      {
        microblockList.add(list.get(index));
      }
    }
    return microblockList;
  }

  /**
   * Create a microblock link for each microblock in execution order
   * @param microblocksList list of microblocks in execution order
   * @param errorInteraction
   * @param controlProgram
   * @return microblock list in execution order
   */
  private List<MicroblockLink> createMicroblockLinks(List<Microblock> microblocksList, SerializeErrorInteraction errorInteraction, ControlProgram controlProgram)
  {
    List<MicroblockLink> microblockLinks = new ArrayList<MicroblockLink>();
    for (Iterator iterator = microblocksList.iterator(); iterator.hasNext();)
    {
      Microblock microblock = (Microblock) iterator.next();
      MicroblockLink link = new MicroblockLink();
      link.microblock = microblock;
      List<Receptacle> inputs = microblock.getInputReceptacles();
      // Each input must have exactly one source. Zero or several sources report a FATAL error, but
      // the link is still added.
      for (Receptacle destinationReceptacle : inputs)
      {
        List<Receptacle> inputReceptacles = LinkService.findReceptacleSourceOfLink(destinationReceptacle);
        int numberOfInputs = inputReceptacles.size();
        if (numberOfInputs == 1)
        {
          Receptacle sourceReceptacle = inputReceptacles.get(0);
          link.add(sourceReceptacle, destinationReceptacle);
        }
        else if (numberOfInputs == 0)
        {
          if (link.microblock.getInputReceptacles().size() != 0)
          {
            ErrorHolder error = new ErrorHolder(errorInteraction.getLanguageInfo().getText("error-no-inputs"), ErrorLevel.FATAL);
            MultiblockHeritageStack multiblockHeritageStack = ErrorHolder.getMultiblockHeritageStack(link.microblock, controlProgram);
            error.addSource(link.microblock, multiblockHeritageStack);
            errorInteraction.reportSerializationError(error);
          }
        }
        else
        {
          ErrorHolder error = new ErrorHolder(errorInteraction.getLanguageInfo().getText("error-too-many-inputs"), ErrorLevel.FATAL);
          MultiblockHeritageStack multiblockHeritageStack = ErrorHolder.getMultiblockHeritageStack(link.microblock, controlProgram);
          error.addSource(link.microblock, multiblockHeritageStack);
          errorInteraction.reportSerializationError(error);
        }
      }
      microblockLinks.add(link);
    }
    return microblockLinks;
  }

  /**
   * Move microblocks from the undefined list to the defined list in execution order,
   * temporarily defining inputs where no block can be fully defined.
   */
  private void GmbAnalyzeGMB()
  {
    MBlock pmb, pnext;
    MBlock ptmb = null;

    //classify and list input/undefined microblocks

    for (pmb = firstUMB; pmb != null; pmb = pnext)
    {
      // The next block is saved first because GmbUnlinkMB sets next to null.
      pnext = pmb.next;
      // Blocks with no inputs come first, in display order, and their outputs define their nets.
      if (MB_NINPUTS(pmb) == 0)
      {
        // microblock has no inputs; mark net defined and unlink
        for (int i = 0; i < MB_NOUTPUTS(pmb); i++)
        {
          GmbMarkNet(HPNV(MB_OHP (i,pmb)), ExecutionOrderConstants.HPF_DEFINED);
        }
        GmbUnlinkMB(pmb);
      }
    }

    for (; ; )
    {
      // The loop ends only when no block is left waiting on an undefined input.
      if (GmbAnalyzeGMBList() == 0)
      {
        break;
      }

      /* calculate how many undefines each block has, and pick
       * the block with the fewest (but more than 0)
       */
      int minuk = 32767;
      for (pmb = firstUMB; pmb != null; pmb = pmb.next)
      {
        minuk = Math.min(minuk, ((MB_NINPUTS(pmb) - MB_NDEFINED(pmb))));
      }

      /* call GmbAnalyzeGMBList() once with each of the blocks
       * which have undefines, program remembers the one which
       * when marked results in the fewest undefines; pick it.
       */
      int minun = 32767;
      for (pmb = firstUMB; pmb != null; pmb = pmb.next)
      {
        if (MB_NINPUTS(pmb) - MB_NDEFINED(pmb) == minuk)
        {
          // This is a trial only. GmbClearTempDefs below removes every TEMPDEF bit, so no trial
          // lasts.
          GmbMarkTempDefs(pmb);
          int un = GmbAnalyzeGMBList();
          /* with least undefines so far? */
          if (un < minun)
          {
            minun = un;
            ptmb = pmb;
          }
          /* restore undefined status */
          GmbClearTempDefs();
        }
      }
      /* change all undefined inputs of chosen block to
       * temporary defined status
       */
      GmbMarkTVar(ptmb);
    }
  }

  /**
   * Unlink fully defined microblocks until nothing changes.
   * @return  undefined nets remaining
   */
  private int GmbAnalyzeGMBList()
  {
    int n2;

    int n1 = GmbCountUNets();
    for (; ; )
    {
      int redo = FALSE;
      for (MBlock pmb = firstUMB; pmb != null; pmb = pmb.next)
      {
        // The counts are rebuilt on every pass because flags change between passes.
        pmb.nDefined = 0;
        pmb.nTemp = 0;

        /* count number of input hotps which are defined or temp-defined */
        int i;
        for (i = 0; i < MB_NINPUTS(pmb); i++)
        {
          if ((HPFLAGS(MB_IHP(i,pmb)) & ExecutionOrderConstants.HPF_DEFINED) != 0)
          {
            pmb.nDefined++;
          }
          if ((HPFLAGS(MB_IHP(i,pmb)) & ExecutionOrderConstants.HPF_TEMPDEF) != 0)
          {
            pmb.nTemp++;
          }
        }
        /* if all inputs have a temp-defined value, then output hotps should be marked temp-defined */
        if (MB_NINPUTS(pmb) == MB_NDEFINED(pmb) + MB_NTEMP(pmb))
        {
          for (i = 0; i < MB_NOUTPUTS(pmb); i++)
          {
            // A single temp-defined input makes the outputs temp-defined. The whole net is marked
            // so every input on the same connection sees it.
            GmbMarkNet(HPNV(MB_OHP(i,pmb)), MB_NTEMP(pmb) != 0 ? ExecutionOrderConstants.HPF_TEMPDEF : ExecutionOrderConstants.HPF_DEFINED);
          }
        }
        /* input fully-defined, can unlink it, restore loop ptrs */
        if (MB_NINPUTS(pmb) == MB_NDEFINED(pmb))
        {
          // After an unlink the scan must start again from firstUMB, because GmbUnlinkMB clears
          // pmb.next.
          GmbUnlinkMB(pmb);
          redo = TRUE;
          break;
        }
      }
      /* sanity check - did we move something out of the undefined list??? */
      n2 = GmbCountUNets();
      // Any change in the count also forces another pass.
      redo |= n2 != n1 ? TRUE : FALSE;
      n1 = n2;
      if (redo != TRUE)
      {
        break;
      }
    }
    return n1;
  }

  private void GmbClearTempDefs()
  {
    // Every hotp is cleared, not only those set by the last trial.
    for (int hp = 0; hp < hpMax; hp++)
    {
      Hotp hotp = hpTable.get(hp);
      hotp.flags &= ~ExecutionOrderConstants.HPF_TEMPDEF;
    }
  }

  private void GmbMarkTempDefs(MBlock pmb)
  {
    int i;
    int hp;

    for (i = 0; i < MB_NINPUTS(pmb); i++)
    {
      hp = MB_IHP(i,pmb);
      // Inputs that are already defined keep their status.
      if ((HPFLAGS(hp) & ExecutionOrderConstants.HPF_DEFINED) == 0)
      {
        GmbMarkNet(HPNV(hp), ExecutionOrderConstants.HPF_TEMPDEF);
      }
    }
  }

  private void GmbMarkTVar(MBlock pmb)
  {
    int i;
    int hp;

    for (i = 0; i < MB_NINPUTS(pmb); i++)
    {
      hp = MB_IHP(i,pmb);
      if ((HPFLAGS(hp) & ExecutionOrderConstants.HPF_DEFINED) == 0)
      {
        GmbMarkNet(HPNV(hp), ExecutionOrderConstants.HPF_TVAR | ExecutionOrderConstants.HPF_DEFINED);
      }
    }
  }

  /**
   * Set the given flag bits on every hotp of a net.
   * @param nv
   * @param bits
   */
  private void GmbMarkNet(int nv, int bits)
  {
    // This is a linear scan over all hotps, because a net is identified only by the shared nv
    // value.
    for (int hp = 0; hp < hpMax; hp++)
    {
      if (HPNV(hp) == nv)
      {
        Hotp hotp = hpTable.get(hp);
        hotp.flags |= bits;
      }
    }
  }

  /**
   * @return number of undefined microblocks whose inputs are not all defined or temp-defined
   */
  private int GmbCountUNets()
  {
    MBlock pmb;
    int n;

    for (n = 0, pmb = firstUMB; pmb != null; pmb = pmb.next)
    {
      if (MB_NINPUTS(pmb) != (MB_NDEFINED(pmb) + MB_NTEMP(pmb)))
      {
        n++;
      }
    }
    return n;
  }

  /**
   * Move a block from the undefined list to the end of the defined list.
   * @param mblock
   */
  void GmbUnlinkMB(MBlock mblock)
  {
    MBlock pmb, pprev;

    // If the block is not on the undefined list, this does nothing.
    for (pmb = firstUMB, pprev = null; pmb != null; )
    {
      if (pmb == mblock)
      {
        break;
      }
      pprev = pmb;
      pmb = pmb.next;
    }
    if (pmb != null)
    {
      if (pprev != null)
      {
        pprev.next = mblock.next;
      }
      else if (mblock == firstUMB)
      {
        firstUMB = mblock.next;
      }
      mblock.next = null;
      if (firstDMB != null)
      {
        // The tail is found by walking the list, so each append costs the length of the defined
        // list.
        MBlock _pmb = firstDMB;
        while (_pmb.next != null)
        {
          _pmb = _pmb.next;
        }
        _pmb.next = mblock;
      }
      else
      {
        firstDMB = mblock;
      }
    }
  }
  
  /** private method to get the flags of a hotp in hotp table (Java replacement for C Macro) */
  private int HPFLAGS(int hp)
  {
    Hotp hotp = hpTable.get(hp);
    return hotp.flags;
  }
  
  /** private method to get net value of a hotp in hotp table */
  private int HPNV(int hp)
  {
    // nv is the connection id, so it is shared by every receptacle on the same connection.
    Hotp hotp = hpTable.get(hp);
    return (hotp.nv);
  }
  
  /** private method to get number of input hotps defined*/
  private int MB_NDEFINED(MBlock pmb)
  {
    return pmb.nDefined;
  }

  /** private method to get number of input hotps temp defined*/
  private int MB_NTEMP(MBlock pmb)
  {
    return pmb.nTemp;
  }

  /** private method to get number of output hotps*/
  private int MB_NOUTPUTS(MBlock pmb)
  {
    return pmb.nOutputs;
  }

  /** private method to get number of input hotps*/
  private int MB_NINPUTS(MBlock pmb)
  {
    return pmb.nInputs;
  }

  /** private method to get id of output hotp*/
  private int MB_OHP(int i, MBlock pmb)
  {
    return pmb.oHP.get(i);
  }

  /** private method to get id of input hotp*/
  private int MB_IHP(int i, MBlock pmb)
  {
    return pmb.iHP.get(i);
  }

  public interface  ExecutionOrderInteraction 
  {
      void selectNextMicroblockInExecutionOrder(List microblocks);
      Microblock getMicroblock();
      void finished(List microblocks);
  }

  
  /** link of microblock and data receptacle links */
  public class MicroblockLink
  {
    private Microblock microblock;
    private List<ReceptacleLink> receptacleLinks = new ArrayList<ReceptacleLink>();
    private List<Microblock> inputMicroblocks = new ArrayList<Microblock>();

    /**
     * Add a source receptacle of a link and the destination receptacle of the link
     */
    public void add(Receptacle sourceReceptacle, Receptacle destinationReceptacle)
    {
      receptacleLinks.add(new ReceptacleLink(sourceReceptacle, destinationReceptacle));
      // This list stays parallel to receptacleLinks, with one entry per add.
      inputMicroblocks.add(sourceReceptacle.getMicroblock());
    }

    /**
     * Get the microblock in the microblock link
     * @return microblock
     */
    public Microblock getMicroblock()
    {
      return microblock;
    }

    /**
     * Get the source receptacle of a link from the destination receptacle
     * @param destinationReceptacle destination receptacle
     * @return source receptacle
     */
    public Receptacle getSourceReceptacle(Receptacle destinationReceptacle)
    {
      ReceptacleLink receptacleLink = null;
      Iterator<ReceptacleLink> iterator = receptacleLinks.iterator();
      // Matching is by object identity. The first matching link wins, and null is returned when
      // none matches.
      while (iterator.hasNext() && receptacleLink == null)
      {
        receptacleLink = iterator.next();
        if (receptacleLink.destinationReceptacle != destinationReceptacle)
          receptacleLink = null;
      }
      if (receptacleLink != null)
      {
        return receptacleLink.sourceReceptacle;
      }
      return null;
    }

    /**
     * Get string name for the object
     * @return string name
     */
    public String toString()
    {
      // With no microblock set, this returns null, not a string.
      if (microblock == null)
        return null;
      else
        return microblock.toString();
    }

  }

  public class ReceptacleLink
  {
    public Receptacle sourceReceptacle;
    public Receptacle destinationReceptacle;

    public ReceptacleLink(Receptacle sourceReceptacle, Receptacle destinationReceptacle)
    {
      this.sourceReceptacle = sourceReceptacle;
      this.destinationReceptacle = destinationReceptacle;
    }
  }

}
