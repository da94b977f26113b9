/*
 * A button whose icon is a filled color swatch; clicking it opens a Swing color chooser that
 * starts at the current color, and the choice becomes the button's color. The swatch reads the
 * shared _color field at paint time, so setColor only has to store the value and repaint.
 */
package com.taltevex.clientmanager.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.border.Border;

/** A button which contains a simple color swatch which you can click on
 ** to show a color chooser, which then lets the user select the button's
 ** color. **/
public class ColorButton extends JButton {
  private Border _enabledBorder  = BorderFactory.createEtchedBorder();
  private Border _disabledBorder = BorderFactory.createLineBorder(SystemColor.textInactiveText);
  private Color  _color          = Color.BLACK;

  public ColorButton() {
    super("");

    this.setIcon(new _Icon());
    this.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // showDialog returns null when the user cancels, and setColor ignores null, so cancelling
        // keeps the previous color.
        setColor(JColorChooser.showDialog(ColorButton.this,
                   "Choose a Color", getColor()));
      }
    });
  }

  public ColorButton(Color clr) {
    // Chaining to the no-argument constructor installs the icon and click listener first; a null
    // clr leaves the default black.
    this();
    this.setColor(clr);
  }

  /** Sets the color value; null is ignored. **/
  public void setColor(Color clr) {
    if (clr != null) {
      _color = clr;
      repaint();
    }
  }

  public Color getColor() {
    return _color;
  }

  private class _Icon implements Icon {
    public int getIconHeight() {
      return 15;
    }

    public int getIconWidth() {
      return 30;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      g.setColor(_color);
      g.fillRect(x, y, this.getIconWidth(), this.getIconHeight());
        
      // The border is picked on every paint from the button's enabled state, so a disabled button
      // shows a plain line in the inactive text color instead of the etched edge.
      if (ColorButton.this.isEnabled()) {
        _enabledBorder.paintBorder(c, g, x, y, this.getIconWidth(),
          this.getIconHeight());
      } else {
        _disabledBorder.paintBorder(c, g, x, y, this.getIconWidth(),
          this.getIconHeight());
      }
    }
  }
}
