package com.galvovo.ui;

import com.galvovo.uimodel.SudokuUIModel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel for displaying a message or progess bar in a status line.
 * <p>
 * This class extends a JPanel and contains a progress bar and two text fields.
 * </p>
 */
public class SudokuStatusPanel extends JPanel implements ChangeListener {
	private static final long serialVersionUID = 1L;
	/** The progress key to be used in card layout. */
	private static final String PROGRESS = "ProgessBar";
	/** The message key to be used in card layout. */
	private static final String MESSAGE = "Message";
	/** The progress bar. */
	private JProgressBar barProgress = null;
	/** The input type field. */
	private JTextField	 fldInputType = null;
	/** The message field. */
	private JTextField	 fldMessage	  = null;
	/** The dynamic layout. */
	private CardLayout	 cards 	 	  = null;

	/**
	 * The Constructor.
	 */
	public SudokuStatusPanel() {
		// Both cards share the progress model and message document, so the panel has no state of
		// its own beyond which card is on top.
		barProgress = new JProgressBar();
		fldMessage  = new JTextField();
		fldInputType = new JTextField();
		cards = new CardLayout();
		setBorder(BorderFactory.createLineBorder(Color.black, 1));
		SpringLayout layoutS = new SpringLayout();
		JPanel panelS = new JPanel(layoutS);

		fldMessage.setEditable(false);
		fldMessage.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		fldMessage.setHorizontalAlignment(JTextField.LEFT);
		// The document is shared with the model, so any text the model writes appears here without
		// further calls.
		fldMessage.setDocument(SudokuUIModel.SUMO.getMessageDoc());

		fldInputType.setEditable(false);
		fldInputType.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		fldInputType.setHorizontalAlignment(JTextField.CENTER);
		fldInputType.setDocument(SudokuUIModel.SUMO.getInputTypeDoc());

		int spaceV = 2;
		int spaceH = 2;

		panelS.add(fldMessage);
		panelS.add(fldInputType);

	    layoutS.putConstraint(SpringLayout.NORTH, fldMessage, 0, SpringLayout.NORTH, panelS);
	    layoutS.putConstraint(SpringLayout.SOUTH, fldMessage, -spaceV, SpringLayout.SOUTH, panelS);

	    layoutS.putConstraint(SpringLayout.NORTH, fldInputType, 0, SpringLayout.NORTH, panelS);
	    layoutS.putConstraint(SpringLayout.SOUTH, fldInputType, -spaceV, SpringLayout.SOUTH, panelS);
	    layoutS.putConstraint(SpringLayout.EAST,  fldInputType, -spaceH, SpringLayout.EAST, panelS);
	    // The input type field is pinned to a fixed width of 120 pixels measured back from the
	    // east edge, so it keeps its width while the message field takes up the rest.
	    layoutS.putConstraint(SpringLayout.WEST,  fldInputType, -120-spaceH, SpringLayout.EAST, panelS);

	    // The message field ends spaceH pixels to the left of the input type field, so the two
	    // never overlap however wide the panel gets.
	    layoutS.putConstraint(SpringLayout.EAST,  fldMessage, -spaceH, SpringLayout.WEST, fldInputType);
	    layoutS.putConstraint(SpringLayout.WEST,  fldMessage, spaceH, SpringLayout.WEST, panelS);


		barProgress.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		barProgress.setStringPainted(true);
		barProgress.setModel(SudokuUIModel.SUMO.getProgressModel());

		setLayout(cards);
		setPreferredSize(new Dimension(600,26));
		// The progress card is added first, so CardLayout shows it until a message arrives.
		add(barProgress, PROGRESS);
		add(panelS,   	 MESSAGE);
		SudokuUIModel.SUMO.getProgressModel().addChangeListener(this);
		// Any change to the message text, including clearing it, flips to the message card; the
		// progress card comes back only when the progress value returns to zero.
		SudokuUIModel.SUMO.getMessageDoc().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				cards.show(SudokuStatusPanel.this, MESSAGE);
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				cards.show(SudokuStatusPanel.this, MESSAGE);
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				cards.show(SudokuStatusPanel.this, MESSAGE);
			}
			
		});
	}
	/**
	 * Get the progress bar.
	 * 
	 * @return The progress bar.
	 */
	public JProgressBar getBarProgress() {
		return barProgress;
	}

	/** Repaint the progress bar and show it again when the progress is reset to zero. */
	@Override
	public void stateChanged(ChangeEvent e) {
		// This cast holds only while the model handed out by getProgressModel is a
		// DefaultBoundedRangeModel; any other model type throws ClassCastException here.
		DefaultBoundedRangeModel brm = (DefaultBoundedRangeModel) e.getSource();
		// The bar is painted at once rather than queued, so that progress shows up even while the
		// event thread is busy.
		Graphics g = barProgress.getGraphics();
		try {
			barProgress.paint(g);
		} finally {
			g.dispose();
		}
		
		// A value of zero is taken to mean a new run has started, so the bar takes over from the
		// message again.
		if (brm.getValue()==0) {
			cards.show(SudokuStatusPanel.this, PROGRESS);
		}
	}
}
