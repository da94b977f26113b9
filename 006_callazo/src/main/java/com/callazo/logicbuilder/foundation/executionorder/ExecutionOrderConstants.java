package com.callazo.logicbuilder.foundation.executionorder;

/**
 * Bit masks used by various classes when generating execution order for logic block.
 */
public class ExecutionOrderConstants
{
  /**
   * By convention, NV_OUTPUT means that a hotp is an output, and NV_INPUT means that a hotp is an input
   */
  static final int NV_OUTPUT = 0x1000;
  /**
   * These are single separate bits, so input and output net values cannot collide.
   */
  static final int NV_INPUT = 0x2000;


  // HPFLAGS for hotp normally defined
  static final int HPF_OUTPUT     = 0x0001; // output hotp
  static final int HPF_INPUT      = 0x0002; // input hotp
  static final int HPF_WIREND     = 0x0004; // hotp is a wire point
  static final int HPF_LABEL      = 0x0008; // hotp is a label
  static final int HPF_ONWIRE     = 0x0010; // inp is on wire
  /**
   * Each flag is its own bit, so flags combine with | and are tested with &.
   */
  static final int HPF_DEFINED    = 0x0020; // hotp has a defined value
  static final int HPF_TEMPDEF    = 0x0040; // hotp has temporary status
  static final int HPF_TVAR       = 0x0080; // variable which is being temp defined

  // HPFLAGS with net flags
  static final int HPF_DIGITAL    = 0x0100; // digital hotp
  static final int HPF_ANALOG     = 0x0200; // analog hotp
  static final int HPF_OVERLAPPED = 0x0400; // hp with same name as label
  static final int HPF_MIXED      = 0x0800; // analog and digital nets are connected
  static final int HPF_OPENLABEL  = 0x1000; // is an open label (destination without src)
  static final int HPF_OPENWIRE   = 0x2000; // is an open wire (destination without source)
  static final int HPF_UNDEFINED  = 0x4000; // is an undefined variable
  static final int HPF_SHORTED    = 0x8000; // connected to another varying var

  // HPFLAGS for hotp with duplicate var names
  static final int HPF_DUPLICATE  = 0x10000;
  
  /**
   * Counters start at the input and output base bits.
   */
  int nvNextOutput = NV_OUTPUT;
  int nvNextInput = NV_INPUT;
}
