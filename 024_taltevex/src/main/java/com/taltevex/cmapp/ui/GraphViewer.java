/*
 * Shows a libgraph Graph in a GraphView with buttons to save it as an image or close the window.
 * The constructor builds the widgets, then hands the title and graph to the view. Saving paints
 * the graph off-screen at the view's current size with the view's painter and passes the image to
 * UIUtils.saveImage, starting in the given directory.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.libgraph.Graph;
import com.taltevex.libgraph.swing.GraphView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Displays a graph on the screen.
 */
class GraphViewer extends JPanel
	implements CMWindow.Contents
{
	//
	// CMWindow.Contents
	//

	/**
	 * @see CMWindow.Contents#getWidget
	 */
	public JComponent getWidget()
	{
		return this;
	}

	/**
	 * @see CMWindow.Contents#getTitle
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * @see CMWindow.Contents#getInitialSize
	 */
	public Dimension getInitialSize()
	{
		return new Dimension(900, 700);
	}

	//
	// Public API
	//

	public GraphViewer(String title, Graph graph, File defaultSaveDir)
	{
		// _initGUI creates _view, which the setTitle and setGraph calls below need.
		_initGUI();
		_title = title;
		_graph = graph;
		_defaultSaveDir = defaultSaveDir;
		_view.setTitle(_title);
		_view.setGraph(_graph);
	}

	public Graph getGraph()
	{
		return _graph;
	}

	//
	// Internal API
	//

	private void _saveGraph()
	{
		// The image matches the view's current on-screen size, so a larger window saves a larger
		// picture. BufferedImage requires both dimensions to be positive.
		BufferedImage img = new BufferedImage(_view.getWidth(),
			_view.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Rectangle bounds = new Rectangle(
			0, 0, _view.getWidth(), _view.getHeight());

		// TYPE_INT_RGB pixels start black, so the background is filled white before the painter
		// draws over it.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, _view.getWidth(), _view.getHeight());
		// The view's own painter draws into the image instead of onto the screen, with bounds
		// covering the whole image.
		_view.getPainter().paint(g, bounds);

		// The window title is also the suggested file name.
		UIUtils.saveImage(this, img, _defaultSaveDir, getTitle());
	}

	private void _initGUI()
	{
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				CMWindow.close(GraphViewer.this, false);
			}
		});

		JButton btnSaveGraph = new JButton("Save Graph...");
		btnSaveGraph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				_saveGraph();
			}
		});
		btnSaveGraph.setMnemonic(KeyEvent.VK_S);

		GridBagLayout buttonLayout = new GridBagLayout();
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(buttonLayout);

		_view = new GraphView();
		_view.setBorder(new BevelBorder(BevelBorder.LOWERED));

		GridBagLayout mainLayout = new GridBagLayout();
		setLayout(mainLayout);

		buttonPanel.add(btnSaveGraph, new GridBagConstraints(
			0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3),
			0, 0));
		buttonPanel.add(btnClose, new GridBagConstraints(
			1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3),
			0, 0));

		// The graph view in row 0 takes all spare space, and the button panel in row 1 keeps its
		// natural height.
		add(_view, new GridBagConstraints(
			0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
			0, 0));

		add(buttonPanel, new GridBagConstraints(
			0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
			0, 0));
	}

	//
	// Private member variables
	//

	private GraphView _view;
	private String _title;
	private Graph _graph;
	private File _defaultSaveDir;
}
