package com.galvovo.model;

/**
 * One node of the toroidal doubly linked DLX lists; a node with no column is its own vertical
 * ring, as in the header and root.
 */
public class DataObject
{

  /** The column of this dataobject (which is part of a 1 or null position of the DLX data matrix). */
  public ColumnObject c;

  /** The data element below this data element in the same column. */
  public DataObject d;

  /** The data element left of this data element. */
  public DataObject l;

  /** The data element following this data element in the same row.. */
  public DataObject r;

  /** The data element above this data element in the same column. */
  public DataObject u;

  /**
   * Constructor for a new dataobject.
   *
   * @param aLeft
   *          The dataobject to the left of this new data element.
   * @param aColumn
   *          The associated column object of this.
   */
  public DataObject(final DataObject aLeft, final ColumnObject aColumn)
  {
    if (aColumn == null)
    {
      c = null;
      u = this;
      d = this;
    }
    else
    {
      c = aColumn;
      // The new node goes just above the column header, which puts it at the bottom of the column,
      // and the column's count is raised.
      c.sum += 1;
      d = c;
      u = c.u;
      u.d = this;
      d.u = this;
    }
    if (aLeft == null)
    {
      l = this;
      r = this;
    }
    else
    {
      l = aLeft;
      // The new node is inserted right of aLeft, so creating a row's nodes left to right keeps
      // their order in the circular row.
      r = l.r;
      l.r = this;
      r.l = this;
    }
  }
}
