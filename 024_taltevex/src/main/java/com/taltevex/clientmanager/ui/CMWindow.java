package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.SaveFailedException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 ** A generic window to display UI stuff.  Can optionally have default
 ** Cancel/OK buttons.  Automatically handles keeping track of children
 ** windows so that they are raised/shown instead of creating duplicate
 ** a window, and automatically tracks whether the contents has unsaved
 ** data and prompts the user for what they want to do on close.
 **/
public class CMWindow extends JFrame {

  /** The content to actually drawn in the window. **/
  public static interface Contents {
    /** Returns the widget to show in the window. **/
    public JComponent getWidget();

    /** Returns the title of the window. **/
    public String     getTitle();

    /** Returns the size the window gets when it is created. **/
    public Dimension  getInitialSize();
  }

  /** Should be implemented by contents which want default Cancel/OK buttons.
   ** OK closes the window after saving, Cancel closes it without saving. **/
  public static interface DefaultButtons extends Savable { }

  /** Should be implemented by savable contents which handle the question
   ** of unsaved data themselves; the window will not prompt the user to
   ** save when it is closed. **/
  public static interface CustomSavable extends Savable { }

  /** Should be implemented if you want the ability of saving data to a file
   ** during a save() call.  The window will ask "reloadData()" when the window
   ** should be reloaded from disk, hasUnsavedData() when it should prompt the
   ** user for what they want to do during a close, and will call "save()"
   ** at the appropriate times. **/
  public static interface Savable extends Contents {
    /** Called to find out if the window has unsaved data. **/
    public boolean hasUnsavedData();
    
    /** Called for the first time when a window is created, or later when the
     ** window should reload its data. **/
    public void    reloadData();

    /** Writes any changes.  It is a good idea to perform validity checks
     ** before this point, if possible. **/
    public void    save() throws SaveFailedException;
  }

  /** Implement if you want to be notified when your window is about to
   ** close.  onClose() is called before the user is asked about unsaved
   ** data; returning false cancels the close operation.  You will only
   ** get onChildClosed() notifications for immediate children. **/
  public static interface Closable extends Contents {
    public boolean onClose();

    public void onChildClosed(CMWindow child);
  }
  
  /** Implement if you want the contents to know when their CMWindow
   ** has been created.  Note that this is a pretty bad way of creating
   ** references -- in general, the CMWindow knows about the Contents,
   ** not the other way around. **/
  public static interface Adoptable extends Contents {
    public void onAdopted(CMWindow parentWindow);
  }

  /** The contents. **/
  private Contents              _contents;
  /** The contents of the lower-left custom button spacer. **/
  private JPanel                _leftButtons;
  /** The contents of the lower-right (possibly custom) button spacer. **/
  private JPanel                _rightButtons;

  /** The parent window, or null if this one has no parent. **/
  private CMWindow              _parent;
  /** List of children windows, if any. **/
  private LinkedList            _children;

  /** There are various times that we want to make sure we don't do
   ** something twice, in conjunction with events that we can't really
   ** avoid having.  This is set to true whenever a "close" operation is
   ** started, just to make sure we don't have problems with various forms
   ** of recursion. **/
  private boolean               _closing;

  /** Create a new window showing the given contents.  The window has no
   ** parent until setParentWindow() is called. **/
  public CMWindow(Contents contents) {
    super();

    final JPanel center = new JPanel();

    // Initialize and set our title.
    _contents     = contents;
    _parent       = null;
    _children     = new LinkedList();
    _closing      = false;
    this.setTitle(_contents.getTitle());

    // Create the space below the center component for default buttons (if
    // appropriate) or other custom buttons.  Default to a 6-pixel gap
    // between the widgets and the edge of the window.
    center.setLayout(new BorderLayout(6, 6));
    center.add(_contents.getWidget(), BorderLayout.CENTER);
    if (contents instanceof DefaultButtons) {
      final Box     buttons = Box.createHorizontalBox();
      final JButton ok      = new JButton("OK");
      final JButton cancel  = new JButton("Cancel");

      ok.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          close(true);
        }
      });

      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          close(false);
        }
      });

      // The side panels exist only with DefaultButtons; otherwise addLeftButton and addRightButton
      // throw NullPointerException.
      _leftButtons  = new JPanel();
      _rightButtons = new JPanel();

      _leftButtons.setLayout(new BoxLayout(_leftButtons, BoxLayout.X_AXIS));
      _rightButtons.setLayout(new BoxLayout(_rightButtons, BoxLayout.Y_AXIS));

      buttons.add(_leftButtons);
      buttons.add(Box.createHorizontalGlue());
      buttons.add(ok);
      buttons.add(cancel);
      buttons.add(Box.createHorizontalGlue());
      buttons.add(_rightButtons);

      center.add(buttons, BorderLayout.SOUTH);
    }
    
    // Without this the frame would hide itself before close() could ask the children or the user.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    // Use a cardlayout in the frame because it sizes its single card to
    // fill the frame, with a gap to the window edge.
    this.getContentPane().setLayout(new CardLayout(6, 6));
    // CardLayout needs a name for each card; an empty name is enough with only one card.
    this.getContentPane().add(center, "");

    // Get the initial size from the contents.
    this.setSize(((contents).getInitialSize()));

    // Center our window.
    UIUtils.centerWindow(this);

    // Normally, we don't actually want to close our windows just because we
    // get a close event -- we need to ask the user and close differently.
    // Intercept the default close action so that close(false) is called
    // instead.
    this.addWindowListener(new WindowAdapter() {
      // With DO_NOTHING_ON_CLOSE set, the title-bar close button does only this, which makes the
      // window go through the prompt and child checks.
      public void windowClosing(WindowEvent evt) {
        close(false);
      }
    });

    // Finally, report the window as having closed.
    this.addComponentListener(new ComponentAdapter() {
      // componentHidden fires however the window was hidden, not only through close(), so the
      // parent always forgets this child.
      public void componentHidden(ComponentEvent e) {
        // We use this and not windowClosed() because we'll get this notice
        // regardless of how we actually got closed.
        if (_parent != null) {
          _parent.onChildClosed(CMWindow.this);
        }
        dispose();
      }
    });

    // Finally notify the window that it has been created, if the contents
    // need to do things.
    if (contents instanceof CMWindow.Adoptable) {
      ((CMWindow.Adoptable)contents).onAdopted(this);
    }

    // Load the initial data.
    reloadData();
  }

  /** Adds a component to the lower-left corner of the window, followed
   ** by a 6-pixel gap.  Components are laid out left to right in the
   ** order they are added.  Only available with default buttons. **/
  public void addLeftButton(JComponent comp) {
    _leftButtons.add(comp);
    _leftButtons.add(Box.createHorizontalStrut(6));
  }

  /** Adds a component on the lower-right corner of the window, preceded
   ** by a 6-pixel gap.  If you call this multiple times, you will get a
   ** vertical group of components.  Only available with default buttons. **/
  public void addRightButton(JComponent comp) {
    _rightButtons.add(Box.createHorizontalStrut(6));
    _rightButtons.add(comp);
  }

  /** Returns the contents of this window. **/
  public Contents getContents() {
    return _contents;
  }

  /** Returns this window's parent. **/
  public final CMWindow getParentWindow() {
    return _parent;
  }

  /** Sets this window's parent.  If the window already has a parent, it
   ** is removed from that parent's children first. **/
  public final void setParentWindow(CMWindow parent) {
    // Detaching from the old parent runs that parent's Closable.onChildClosed, even though this
    // window stays open.
    if (_parent != null) {
      _parent.onChildClosed(this);
    }
    _parent = parent;
    // parent must not be null, or this throws after _parent has already been cleared.
    parent._children.add(this);
  }

  /** Raises or shows the specified window.  If the window, or a window with
   ** the same title, is already shown under this parent, we just show/raise
   ** that one.  Otherwise, we center the window under the parent and show
   ** it.  Returns the window which is shown. **/
  public CMWindow raiseOrShow(CMWindow frame) {
    Iterator i = _children.iterator();

    // A window may be passed back to its own parent again, but never to a different one.
    if ((frame.getParentWindow() != null) && (frame.getParentWindow() != this)) {
      throw new RuntimeException("Tried to raiseOrShow() an already-shown window");
    }

    while (i.hasNext()) {
      CMWindow f = (CMWindow)i.next();

      // Matching by title lets a new window with the same title as an open child raise the
      // existing one; the new frame is then never shown or parented.
      if ((frame == f) || f.getTitle().equals(frame.getTitle())) {
        f.setVisible(true);
        f.requestFocus();

        return f;
      }
    }

    // The window is centered before it is parented and shown, so it opens over the middle of this
    // window.
    _centerUnderParent(this, frame);
    frame.setParentWindow(this);
    frame.setVisible(true);

    return frame;
  }

  /** Returns whether the contents, or any of the child windows, has
   ** unsaved data. **/
  public boolean hasUnsavedData() {
    // Checks this window's own contents first, then each child recursively.
    Iterator i = _children.iterator();

    if ((_contents instanceof Savable) && (((Savable)_contents).hasUnsavedData())) {
      return true;
    }

    while (i.hasNext()) {
      CMWindow w = (CMWindow)i.next();

      if (w.hasUnsavedData()) {
        return true;
      }
    }

    return false;
  }

  /** Reloads the data of our own contents. **/
  public void reloadData() {
    if (_contents instanceof Savable) {
      ((Savable)_contents).reloadData();
    }
  }

  /** Saves all data, children first, then our own contents. **/
  public final void save() throws SaveFailedException {
    // Saving stops at the first SaveFailedException, which can leave children that were already
    // saved next to ones that were not.
    Iterator i = _children.iterator();

    while (i.hasNext()) {
      CMWindow c = (CMWindow)i.next();

      c.save();
    }

    if (_contents instanceof Savable) {
      ((Savable)_contents).save();
    }
  }

  /** Closes the window.  All children are closed first; if any of them
   ** refuses, the window stays open.  If saveFirst is true, calls save()
   ** next.  Then onClose() is asked, which may prompt the user about
   ** unsaved data.  Returns whether the window was closed. **/
  public final boolean close(boolean saveFirst) {
    try {
      Iterator i = _children.iterator();

      // A nested close of this same window, for instance through a child's onChildClosed or a
      // re-entrant event, returns false at once instead of running the sequence twice.
      if (_closing) {
        return false;
      }

      _closing = true;
      // Children are closed before anything else; the first child that refuses stops the loop, and
      // children already closed stay closed.
      while (i.hasNext()) {
        CMWindow f = (CMWindow)i.next();

        // A child that closes hides itself, which calls onChildClosed and removes it from
        // _children while this iterator is still walking that list.
        if (!f.close(saveFirst)) {
          return false;
        }
      }

      // OK saves the whole tree once more here, although each child already saved itself in its
      // own close(true).
      if (saveFirst) {
        try {
          save();
        } catch (SaveFailedException e) {
          return false;
        }
      }

      // After a successful save the prompt in onClose is normally skipped, because hasUnsavedData
      // should then return false.
      if (!onClose()) {
        return false;
      }

      // Hiding fires componentHidden, which tells the parent and disposes the window, so this line
      // is the only place a successful close takes effect.
      this.setVisible(false);
      // Hiding the window notifies the parent and disposes it.

      return true;
    } finally {
      // The flag is cleared on every exit path, including refusals, so a window that stayed open
      // can be closed again later.
      _closing = false;
    }
  }

  /** Will ask the user if they care about saving first. **/
  boolean onClose() {
    // Closable contents are asked first and can veto the close before any prompt appears.
    if ((_contents instanceof Closable) && (!((Closable)_contents).onClose())) {
      // The contents refused to close.
      return false;
    }

    // CustomSavable contents, contents that are not Savable, and contents with nothing unsaved
    // close without a prompt.
    if (!(_contents instanceof Savable) || (_contents instanceof CustomSavable) ||
      !((Savable)_contents).hasUnsavedData())
    {
      return true;
    }

    // The three buttons map to YES, NO and CANCEL; closing the dialog gives CLOSED_OPTION and
    // counts as Cancel.
    int response = JOptionPane.showOptionDialog(this,
      "'" + this.getTitle() + "' has not been saved.\n\nWould you like to save it?",
      "Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
      null, new String[] { "Save", "Don't Save", "Cancel" }, "Save");

    if (response == JOptionPane.YES_OPTION) {
      try {
        // This saves children as well as the contents, since it calls the window's save().
        this.save();

        return true;
      } catch (SaveFailedException e) {
        return false;
      }
    } else if (response == JOptionPane.NO_OPTION) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Called by a child when it hides or moves to another parent.
   */
  void onChildClosed(CMWindow child) {
    _children.remove(child);

    if (_contents instanceof Closable) {
      ((Closable)_contents).onChildClosed(child);
    }
  }

  /** Finds the top-level window for a given JComponent, then calls
   ** raiseOrShow(window) on that parent.  Returns the new window. **/
  public static CMWindow raiseOrShow(JComponent widget, CMWindow frame) {
    // widget must already be inside a CMWindow, or the cast fails; before it is added to a frame
    // the ancestor is null.
    return ((CMWindow)widget.getTopLevelAncestor()).raiseOrShow(frame);
  }

  /** Finds the top-level window for a given JComponent, then checks if
   ** it has unsaved data. **/
  public static boolean hasUnsavedData(JComponent widget) {
    return ((CMWindow)widget.getTopLevelAncestor()).hasUnsavedData();
  }

  /** Finds the top-level window for a given JComponent, then calls
   ** save() on that window. **/
  public static void save(JComponent widget) throws SaveFailedException {
    ((CMWindow)widget.getTopLevelAncestor()).save();
  }

  /** Finds the top-level window for a given JComponent, then calls
   ** close(saveFirst) on that window. **/
  public static boolean close(JComponent widget, boolean saveFirst) {
    return ((CMWindow)widget.getTopLevelAncestor()).close(saveFirst);
  }

  /**
   * Uses the center of the parent's current bounds, for example a window at (100,50) sized 400x300
   * gives the point (300,200).
   */
  private void _centerUnderParent(CMWindow parent, CMWindow child) {
    Point p = new Point(parent.getX() + parent.getWidth()/2,
                        parent.getY() + parent.getHeight()/2);

    UIUtils.centerWindowOnPoint(child, p);
  }
}
