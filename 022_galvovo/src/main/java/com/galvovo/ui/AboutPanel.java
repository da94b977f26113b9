/*
 * Shows a centered column of version, credit and contact labels over a vertical gradient with
 * three randomly placed filled shapes, and hides itself on any mouse click. The constructor builds
 * the labels once. The shapes are created lazily on the first paint, because their positions
 * depend on the panel's size, and are then kept for later repaints. paint draws the background and
 * shapes first, then lets Swing paint the labels on top.
 */
package com.galvovo.ui;

import static com.galvovo.ui.UIProperties.COLORS;
import static com.galvovo.ui.UIProperties.FONTS;
import static com.galvovo.ui.UIProperties.UIProps;

import com.galvovo.properties.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Palette for the shapes' gradient; initShapes picks two entries half the array apart.
	 */
	private COLORS[] cols = new COLORS[] { COLORS.bg, COLORS.bgSelected,
									COLORS.bgSelected1, COLORS.bgSelected2 };
	
	private Polygon triangle = null;
	private Rectangle2D rectangle = null;
	private Arc2D arc = null;
	int colorIndex1, colorIndex2;

	public AboutPanel() {
		init();
	}

	private void init() {
		int h1 = 20, h2 = 40, h3 = 30;
		Dimension gap = new Dimension(h3, h1);
		Dimension gap2 = new Dimension(h3, h2);
		// PAGE_AXIS stacks the labels top to bottom, and the rigid areas give fixed vertical gaps
		// of 20 or 40 pixels.
		BoxLayout box = new BoxLayout(this, BoxLayout.PAGE_AXIS);
		setLayout(box);

		add(Box.createRigidArea(gap2));
		addLabel(Sudoku.SUMO_VERSION, 40F, FONTS.fat);
		add(Box.createRigidArea(gap));
		addLabel(Messages.getString("AboutPanel.developed"), 20F, FONTS.normal);
		add(Box.createRigidArea(gap));
		addLabel(Messages.getHtml("AboutPanel.author", SwingConstants.CENTER), 30F,
											FONTS.fat);
		add(Box.createRigidArea(gap));
		add(Box.createRigidArea(gap));
		addLabel(Messages.getHtml("AboutPanel.email", SwingConstants.CENTER), 20F,
				FONTS.normal);
		add(Box.createRigidArea(gap));
		addLabel(Messages.getString("AboutPanel.home"), 30F, FONTS.normal);
		add(Box.createRigidArea(gap2));
		addLabel(Messages.getHtml("AboutPanel.iText", SwingConstants.CENTER),
											10F, FONTS.normal);
		// Glue absorbs leftover height, pushing the last label to the bottom edge.
		add(Box.createGlue());
		addLabel(Messages.getString("AboutPanel.goback"), 10F, FONTS.normal);
		
		// Without this, the component's own background fill in super.paint would cover the
		// gradient and shapes drawn before it.
		this.setOpaque(false);
		
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
			
		});
	}
	
	private void initShapes() {
		Random random = new Random(); 
		colorIndex1 = random.nextInt(cols.length);
		// With four colors, an index of 3 gives 3 + 2 = 5, wrapped to 1, so the two colors always
		// differ.
		colorIndex2 = colorIndex1 + cols.length/2;
		colorIndex2 %= cols.length;
		
		int width = getWidth();
		int height = getHeight();
		
		// Each pass puts one shape in its own third of the width: x is i*width/3 plus up to
		// width/6, and y is one of three bands of height/3 plus up to height/6. nextInt throws on
		// a zero bound, so the panel must be at least 6 pixels wide and high.
		for (int i = 0; i < 3; i++) {
			int w = width/4 + random.nextInt(width/4);
			int x = width/3 * i + random.nextInt(width/6);
			int y = random.nextInt(3);
			y *= height/3;
			int h = height/4 + random.nextInt(height/4);
			y += random.nextInt(height/6);
			
			if (i == 0) {
				// Triangle corners are (x,y), (x+w/3,y+h) and (x+w,y+h/3).
				int[] xPoints = new int[] { x, x + w/3, x + w };
				int[] yPoints = new int[] { y, y + h, y + h/3 };
				triangle = new Polygon(xPoints, yPoints, 3);
			} else {
				Rectangle2D.Float rect = new Rectangle2D.Float(x, y, w, h);
				rectangle = rect;
				// Passes 1 and 2 both assign rectangle, so the pie, a full 360-degree ellipse,
				// uses the second pass's box while the rectangle kept comes from the third pass.
				if (i == 1) {
					arc = new Arc2D.Float(rect, 0, 360, Arc2D.PIE);
				}
			}
		}
	}
	
	private void addLabel(String text, float fontSize, FONTS font) {
		JLabel label = new JLabel(text);
		label.setFont(UIProps.getFont(font).deriveFont(fontSize));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		// CENTER_ALIGNMENT centers the label in the BoxLayout column, while the horizontal
		// alignment centers the text inside the label.
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(label);
	}
	
	@Override
	public void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		
		GradientPaint gPaint = new GradientPaint(width/2, 0, UIProps.getColor(COLORS.bg),
				width/2, height, UIProps.getColor(COLORS.bgSelected2));
		
		Graphics2D g2d = (Graphics2D)g;
		g2d.setPaint(gPaint);
		g2d.fillRect(0, 0, width, height);
		
		// triangle is null only before the first paint, so the shapes use the size the panel has
		// at that moment.
		if (triangle == null) {
			initShapes();
		}
		// A cyclic gradient that repeats along each 50-pixel diagonal step.
		gPaint = new GradientPaint(0, 0, UIProps.getColor(cols[colorIndex1]),
								50, 50, UIProps.getColor(cols[colorIndex2]), true);
		g2d.setPaint(gPaint);
		g2d.fill(rectangle);
		g2d.fill(triangle);
		g2d.fill(arc);
		// Called last so the labels are drawn over the background and shapes.
		super.paint(g);
	}

}
