/*
 * A label with left padding and a 26-pixel preferred height that paints a mirrored horizontal
 * gradient behind its text.
 */
package com.galvovo.ui;

import static com.galvovo.ui.UIProperties.COLORS;
import static com.galvovo.ui.UIProperties.UIProps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Derived from JLabel to have a specific background color 
 */
public class EffectLabel extends JLabel {

	private static final long serialVersionUID = 1L;
	
	public EffectLabel() {
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setText("");
		this.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		this.setFont(new Font("Arial", Font.BOLD, 12));
		// A preferred width of 1 leaves the width to the container's layout, so only the 26-pixel
		// height matters.
		this.setPreferredSize(new Dimension(1, 26));
		this.setVerticalAlignment(SwingConstants.CENTER);		
	}
	
	@Override
	public void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		
		// The cyclic gradient runs from bgSelected2 at the left edge to bg at the middle and back
		// again, so the right edge matches the left.
		GradientPaint gPaint = new GradientPaint(0, height/2.0F, 
				UIProps.getColor(COLORS.bgSelected2),
				width/2, height/2, UIProps.getColor(COLORS.bg), true);
		
		Graphics2D g2d = (Graphics2D)g;
		g2d.setPaint(gPaint);
		g2d.fillRect(0, 0, width, height);
		
		// Called after the fill so the text is drawn over the gradient.
		super.paint(g);
	}
}
