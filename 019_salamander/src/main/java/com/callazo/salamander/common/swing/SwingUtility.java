/*
 * Static helpers for building Swing forms and for wiring window behavior. The row builders pair a
 * fixed-width left component with a right component that stretches, and cap every row at
 * ID_DIALOG_JTEXTFIELD_HEIGHT. They set size hints directly on the components passed in, so those
 * components change as well. Other helpers center a component over its parent, fill and preselect
 * a combo box, switch look-and-feel default fonts to plain style, and make Escape or the close box
 * hide and dispose a window.
 */
package com.callazo.salamander.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class SwingUtility {
	/**
	 * Row height used for the maximum, minimum and preferred sizes set below. It is not final, so
	 * a change affects only panels built after it.
	 */
	public static int ID_DIALOG_JTEXTFIELD_HEIGHT = 25;
	
	/**
	 * Delegates with a 100 pixel label column.
	 */
	public static JPanel getPropertyPanel(String name, JComponent valueComponent, boolean opaque){
		return getPropertyPanel(name, 100, valueComponent, opaque);
	}

	/**
	 * The label built from name becomes the left column, leftSize pixels wide.
	 */
	public static JPanel getPropertyPanel(String name, int leftSize, JComponent valueComponent, boolean opaque){
		JLabel label = new JLabel(name);
	    label.setBackground(Color.WHITE);
	    return getSideBySideComponents(label, leftSize, valueComponent, opaque);
	}
	
	/**
	 * Builds a panel wherein two components are independently resized. The left component keeps the width leftSize
	 * and the right component, set off by a 15 pixel gap, grows with the panel. The purpose of this is to essentially
	 * create a two column component.
	 */
    public static JPanel getSideBySideComponents(JComponent leftComponent, int leftSize, JComponent rightComponent, boolean opaque){
    	JPanel innerPanel = new JPanel();
    	innerPanel.setOpaque(opaque);
    	JPanel rightInnerPanel = new JPanel();
    	rightInnerPanel.setOpaque(opaque);
    	
        innerPanel.setLayout(new BorderLayout());
        innerPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // The maximum height stops a vertical BoxLayout parent from stretching this row taller
        // than one field.
        innerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, ID_DIALOG_JTEXTFIELD_HEIGHT));
        
        rightInnerPanel.setLayout(new BoxLayout(rightInnerPanel, BoxLayout.X_AXIS));
        rightInnerPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        rightInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        rightInnerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, ID_DIALOG_JTEXTFIELD_HEIGHT));
        
        innerPanel.add(leftComponent, BorderLayout.WEST);
        innerPanel.add(rightInnerPanel, BorderLayout.CENTER);

        
        // Wrapping the right component in an X_AXIS box lets its unbounded maximum width fill the
        // CENTER region.
        rightInnerPanel.add(rightComponent);
        
        leftComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, ID_DIALOG_JTEXTFIELD_HEIGHT));
        leftComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // BorderLayout gives WEST its preferred width, so with leftSize 100 the label column is
        // always 100 pixels, whatever the label text.
        leftComponent.setMinimumSize(new Dimension(leftSize, ID_DIALOG_JTEXTFIELD_HEIGHT));
        leftComponent.setPreferredSize(new Dimension(leftSize, ID_DIALOG_JTEXTFIELD_HEIGHT));
                
        rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, ID_DIALOG_JTEXTFIELD_HEIGHT));
    	// The 10 pixel minimum width keeps the right component from collapsing to nothing when the
    	// row is narrow.
    	rightComponent.setMinimumSize(new Dimension(10, ID_DIALOG_JTEXTFIELD_HEIGHT));
        rightComponent.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        
        // The 5 pixel top border spaces consecutive rows stacked in the same container.
        innerPanel.setBorder(BorderFactory.createEmptyBorder( 5,0,0,0));
        return innerPanel;
    }

	
	/**
	 * This is different from getSideBySideComponents in that these left and right components preferred size is
	 * maintained and there isn't a filler space in the middle. 
	 */
	public static void addSideBySideComponentsToPanel(JPanel panel, JComponent leftComponent, JComponent rightComponent, int horizontalGap){
		// Replaces whatever layout the panel had.
		panel.setLayout(new BorderLayout());

		JPanel inner = new JPanel();
		LayoutManager layout = new BoxLayout(inner, BoxLayout.X_AXIS);
		inner.setLayout(layout);
		
		inner.add(leftComponent);
		inner.add(Box.createHorizontalStrut(horizontalGap));
		inner.add(rightComponent);
		// The glue takes up extra width, so both components keep their preferred widths at the
		// left. Placing the row in NORTH keeps it at preferred height.
		inner.add(Box.createHorizontalGlue());
		panel.add(inner, BorderLayout.NORTH);
	}
	
	
	public static JPanel createLabelComponentPanel(JLabel label, Component otherComponent, int horizontalGap, int verticalBorder, int horizontalBorder){
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(label);
		panel.add(Box.createHorizontalStrut(horizontalGap));
		panel.add(otherComponent);
		
		// The borders are symmetric: verticalBorder 5 and horizontalBorder 10 give 5 pixels above
		// and below and 10 to the left and right.
		panel.setBorder(BorderFactory.createEmptyBorder(verticalBorder,horizontalBorder,verticalBorder,horizontalBorder));
		return panel;
	}
	
	public static void centerOnParent(Component parent, Component child){
		// getLocationOnScreen requires the parent to be showing on screen.
		Point parentLocation = parent.getLocationOnScreen();
		int x = parentLocation.x + parent.getWidth()/2;
		int y = parentLocation.y + parent.getHeight()/2;
		
		// The child's size must already be set. For example, a parent at (100,100) sized 400x300
		// has its center at (300,250), so a 200x100 child goes to (200,200). With a zero size the
		// child's corner would land on the center instead.
		Point newLocation = new Point(x-child.getWidth()/2,y-child.getHeight()/2);
		child.setLocation(newLocation);
	}

	public static JPanel getCheckBoxPanel(JCheckBox checkBox, boolean initialValue, boolean opaque){
		JPanel mainPanel = new JPanel();
		mainPanel.setOpaque(opaque);
		JPanel panel = new JPanel();
		panel.setOpaque(opaque);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(checkBox);
        panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        
        checkBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, ID_DIALOG_JTEXTFIELD_HEIGHT));
        checkBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        checkBox.setOpaque(opaque);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        mainPanel.add(panel);
        // Only the selection state is set here, since the check box text is left to the caller.
        checkBox.setSelected(initialValue);
        return mainPanel;
	}

	public static void populateComboBox(JComboBox comboBox, List items, String selectedText){
		Object selectionItem = null;
		// Every item is added. A case-insensitive toString match is remembered, and a later match
		// overwrites an earlier one. For example, items "Red" and "Blue" with selectedText "blue"
		// select Blue. selectedText must not be null.
		for (int i=0; i<items.size(); i++){
			Object object = items.get(i);
			comboBox.addItem(object);
			if (selectedText.equalsIgnoreCase(object.toString()))
				selectionItem = object;
		}

		// Select the matching item
		if (selectionItem != null)
			comboBox.setSelectedItem(selectionItem);
	}

	/**
	 * Changes UIManager defaults, so it must run before the components that should use plain fonts
	 * are created.
	 */
	public static void setGlobalFonts(){
		setFontNonBold("Button.font");
		setFontNonBold("CheckBox.font");
		setFontNonBold("CheckBoxMenuItem.font");
		setFontNonBold("ColorChooser.font");
		setFontNonBold("ComboBox.font");
		setFontNonBold("MenuItem.font");
		setFontNonBold("Menu.font");
		setFontNonBold("MenuBar.font");
		setFontNonBold("MenuItem.acceleratorFont");
		setFontNonBold("Label.font");
		setFontNonBold("List.font");
		setFontNonBold("OptionPane.font");
		setFontNonBold("Panel.font");
		setFontNonBold("PasswordField.font");
		setFontNonBold("RadioButton.font");
		setFontNonBold("RadioButtonMenuItem.font");
		setFontNonBold("Spinner.font");
		setFontNonBold("TabbedPane.font");
		setFontNonBold("Table.font");
		setFontNonBold("TableHeader.font");
		setFontNonBold("TextField.font");
		setFontNonBold("TitledBorder.font");
		setFontNonBold("ToggleButton.font");
		setFontNonBold("ToolTip.font");
	}
	private static void setFontNonBold(String id) {
		Font font = UIManager.getFont(id);
		try {
			// deriveFont with a style keeps the family and size and only drops bold. If the key
			// has no font, the exception is printed along with the key, and the unchanged value is
			// stored back.
			font = font.deriveFont(Font.PLAIN);
		} catch (Exception e) {
			System.out.println("ID: " + id);
			e.printStackTrace();
		}
		UIManager.put(id, font);
	}

	public static void equateEscapeWithCancel(final Window window){
		JRootPane pane;
		
		if (window instanceof JFrame){
			JFrame frame = (JFrame) window;
			pane = frame.getRootPane();
		}else if (window instanceof JDialog){
			JDialog dialog = (JDialog) window;
			pane = dialog.getRootPane();
		} else
			return;
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child of the window has focus.
		// Windows that are neither JFrame nor JDialog are left unchanged by the return above.
		pane.registerKeyboardAction( new ActionListener(){
			public void actionPerformed(ActionEvent actionEvent){
				window.setVisible(false);
				window.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	public static void equateCloseBoxWithCancel(final Window window){
		// The close box then hides and disposes the window, the same as the Escape binding.
		window.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				window.setVisible(false);
				window.dispose();
			}
		});
	}

}
