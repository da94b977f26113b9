package com.taltevex.clientmanager.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** A widget which draws a list of checkboxes, one checkbox per item of a
 ** ListModel.  The text of each checkbox is the toString() value of the
 ** entry.  Text which starts with "&lt;html&gt;" is used as it is;
 ** any other text is escaped and shown as plain text, with newlines
 ** turned into line breaks.  Header entries are shown as labels. **/
public class CheckboxListWidget extends JPanel implements Scrollable {
  /** The underlying model; may be any ListModel. **/
  private ListModel _model;
  /** Keeps track of whether our checkbox items are on or off. **/
  private HashSet   _checkedItems;
  /** HashMap between the items and the actual checkboxes used to represent
   ** them.  This is used in setCheckedItems() to actually select the
   ** checkboxes. **/
  private HashMap   _checkboxes;
  /** The ModelListener we add and remove from the model. **/
  private _ModelListener _listener;

  /** Margin of each checkbox. **/
  private static final Insets _itemMargin = new Insets(2, 2, 2, 2);
  /** An item is inset by 10 pixels on the left. **/
  private static final Border _itemBorder = BorderFactory.createEmptyBorder(2, 10, 2, 2);
  /** A header line gets additional vertical spacing. **/
  private static final Border _headerBorder = BorderFactory.createEmptyBorder(10, 2, 2, 2);

  /** Used to hold a simple text header, separating items which may be in
   ** different categories. **/
  public static class Header {
    /** The title of the header, a single line. **/
    private String _title;

    public Header(String title) {
      _title = title;
    }

    /** Getter for the title. **/
    public String title() {
      return _title;
    }

    public String toString() {
      return this.title();
    }
  }

  /** Creates an empty list backed by a new DefaultListModel. **/
  public CheckboxListWidget() {
    this(new DefaultListModel());
  }

  /** Creates the list from an initial model, which could be empty. **/
  public CheckboxListWidget(ListModel listItems) {
    _model        = null;
    _listener     = new _ModelListener();
    _checkedItems = new HashSet();
    _checkboxes   = new HashMap();

    this.setBackground(Color.WHITE);
    this.setOpaque(true);
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    setModel(listItems);
  }

  /** Lets the user select a different ListModel.  The model might be a
   ** DefaultListModel, in which case the user can just use the ListModel
   ** functionality to add and remove items after the ListModel is set. **/
  public void setModel(ListModel listItems) {
    if (_model != null) {
      _model.removeListDataListener(_listener);
    }
    _model = listItems;
    _model.addListDataListener(_listener);

    _refreshList();
  }

  /** Returns the underlying ListModel. **/
  public ListModel getModel() {
    return _model;
  }

  /** Returns an array list of all checked items.  The list is sorted
   ** so as to be the same order as the items in the model. **/
  public List getCheckedItems() {
    ArrayList items = new ArrayList(_checkedItems.size());
    int       n     = _model.getSize();

    for (int i = 0; i < n; i++) {
      Object item = _model.getElementAt(i);

      // Items are matched by equals/hashCode, so equal model entries are checked or unchecked
      // together.
      if (_checkedItems.contains(item)) {
        items.add(item);
      }
    }

    return items;
  }

  /** Sets the list of checked items based on items in the set. **/
  public void setCheckedItems(Set items) {
    // Only items that currently have a checkbox are kept, so entries in items that are not in the
    // model are dropped.
    Iterator i = _checkboxes.entrySet().iterator();

    _checkedItems.clear();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry)i.next();

      if (items.contains(e.getKey())) {
        ((JCheckBox)e.getValue()).setSelected(true);
        _checkedItems.add(e.getKey());
      } else {
        ((JCheckBox)e.getValue()).setSelected(false);
      }
    }
  }

  /** Scrollable method. **/
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /** Scrollable method. **/
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    if (orientation == SwingConstants.HORIZONTAL) {
      return (int)(visibleRect.getWidth());
    } else {
      return (int)(visibleRect.getHeight());
    }
  }

  /** Scrollable method. **/
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    if (orientation == SwingConstants.HORIZONTAL) {
      return (1);
    } else {
      // Scroll by the height of the first row, assuming the rows are
      // about the same size.
      if (this.getComponentCount() > 0 && this.getComponent(0) != null) {
        return this.getComponent(0).getHeight();
      } else {
        return 1;
      }
    }
  }

  /** Scrollable method. **/
  public boolean getScrollableTracksViewportWidth() {
    // The width follows the viewport; no horizontal scrolling.
    return true;
  }

  /** Scrollable method. **/
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /** Rebuilds all rows from the model contents.  Items which are
   ** currently checked are displayed as checked. **/
  private void _refreshList() {
    int n = _model.getSize();

    // Every change to the model rebuilds all rows; checked state lives in _checkedItems so it
    // survives the rebuild.
    this.removeAll();
    _checkboxes.clear();

    for(int i = 0; i < n; i++) {
      Object entry = _model.getElementAt(i);

      // Headers get a label and no checkbox, so they can never be checked.
      if (entry instanceof Header) {
        final JLabel hdr = new JLabel(entry.toString());

        hdr.setBorder(_headerBorder);
        this.add(hdr);
      } else {
        final _Checkbox le = new _Checkbox(entry);

        le.setSelected(_checkedItems.contains(entry));
        this.add(le);
        // Duplicate entries share one map key, so only the last checkbox is updated by
        // setCheckedItems.
        _checkboxes.put(entry, le);
      }
    }
    this.revalidate();
    this.repaint();
  }
  
  /** Escapes a piece of text by replacing all HTML entities with their safe
   ** equivalents. **/
  private static String _escape(String txt) {
    StringBuffer buf   = new StringBuffer(txt.length());
    char[]       chars = txt.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      switch (chars[i]) {
      case '&': buf.append("&amp;"); break;
      case '<': buf.append("&lt;"); break;
      case '>': buf.append("&gt;"); break;
      case '"': buf.append("&quot;"); break;
      // Newlines become <br> because the text is always shown as HTML.
      case '\n': buf.append("<br>\n"); break;
      default: buf.append(chars[i]); break;
      }
    }

    return buf.toString();
  }

  /** A checkbox showing one model item as HTML text. **/
  private class _Checkbox extends JCheckBox {
    Object item;

    _Checkbox(Object item) {
      String text = item.toString();

      // "<html>".length() == 6.
      if ((text.length() > 6) && (text.substring(0, 6).toLowerCase().equals("<html>"))) {
        this.setText(text);
      } else {
        this.setText("<html>" + CheckboxListWidget._escape(text) + "</html>");
      }
      this.item = item;

      this.setOpaque(false);
      this.setVerticalTextPosition(SwingConstants.TOP);
      this.setMargin(_itemMargin);
      this.setBorder(_itemBorder);
      this.setFont(this.getFont().deriveFont(Font.PLAIN));

      addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent evt) {
          if (isSelected()) {
            // Clicking updates the shared set directly, and that set is what getCheckedItems reads
            // back in model order.
            _checkedItems.add(item);
          } else {
            _checkedItems.remove(item);
          }
        }
      });
    }
  }

  private class _ModelListener implements ListDataListener {
    // Any change to the model rebuilds the whole list.
    public void contentsChanged(ListDataEvent e) {
      _refreshList();
    }

    public void intervalAdded(ListDataEvent e) {
      _refreshList();
    }

    public void intervalRemoved(ListDataEvent e) {
      _refreshList();
    }
  }
}
