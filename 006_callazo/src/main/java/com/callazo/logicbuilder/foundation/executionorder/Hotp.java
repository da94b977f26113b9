package com.callazo.logicbuilder.foundation.executionorder;

import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.awt.Point;

/**
 * Hotp - hot point in algorithm editor
 * For determining encounter order of receptacles in logic blocks.
 */
class Hotp
{
  /**
   * This is the connection id from HotpInitializer. Flags start at 0, so a new hotp is undefined.
   */
  int  nv;   // net value (or feeding output id)
  int flags; // flags
  int osoff; // output saved file offset (or net num, when nv is an input)
  Point pt;

  /**
   * Create Hotp
   */
  public Hotp(Receptacle receptacle, int nv)
  {
    this.nv = nv;
    this.pt = receptacle.getLocation();
  }
  
}
