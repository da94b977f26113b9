package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.ArrayList;
import java.util.List;

/**
 * MBlock wraps microblocks in a list
 * For determining execution order.
 */
class MBlock
{
  MBlock      next;			// next block in list
  Microblock microblock;   // microblock this wraps
  int nOutputs;			// number of outputs
  /**
   * The counts are fixed from the receptacle lists, and iHP and oHP are later filled with the same
   * number of entries.
   */
  int nInputs;			// number of inputs
  /**
   * These are recomputed on each analysis pass.
   */
  int nDefined;		// number of defined inputs
  int nTemp;			// number of temp-defined inputs
  List<Integer>    oHP = new ArrayList<Integer>();			// output hotps
  List<Integer>    iHP = new ArrayList<Integer>();			// input hotps


  /**
   * Create an MBlock.
   * 
   * @param microblock - microblock wrapped by this instance
   */
  public MBlock(Microblock microblock)
  {
    this.microblock = microblock;
    this.nInputs = microblock.getInputReceptacles().size();
    this.nOutputs = microblock.getOutputReceptacles().size();
  }

  /**
   * This leaves the microblock null and all counts at zero.
   */
  MBlock()
  {
  }
}
