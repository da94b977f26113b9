/*
 * Drives a step-by-step sequence of panels inside one JPanel. A PanelOrder decides which
 * WizardPanel comes next or before, and the wizard swaps that panel into its content area and
 * updates the buttons. The constructor builds the layout, attaches the button listeners and then
 * starts. Starting hands the order this wizard before asking it for the first panel, passing null
 * as the current panel. Next notifies the current panel, asks the order for the following one, and
 * closes the parent frame through FrameActions when none remains.
 */
package com.callazo.salamander.common.swing.wizard;

import com.callazo.salamander.common.FrameActions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Wizard implements WizardAction{
	
	/**
	 * Private, so every instance goes through the two-argument constructor.
	 */
	private Wizard(){
		
	}

	private JPanel mainPanel;
	/**
	 * Each Wizard has its own content panel, because a Swing component has only one parent.
	 */
	JPanel contentPanel = new JPanel();
	private JPanel bottomContainerPanel = new JPanel();
	private JButton nextButton = new JButton();
	private JButton previousButton = new JButton();
	private JButton helpButton = new JButton();
	
	private PanelOrder panelOrder;
	private WizardPanel currentPanel;
	private FrameActions parentFrameActions;
	
    /**
     * Any exception during setup is rethrown as an IllegalStateException, so no half-built wizard
     * is returned.
     */
    public Wizard(PanelOrder panelOrder, FrameActions parentFrame) {
        // The order of steps matters: setupPanel must build contentPanel and the buttons before
        // start shows the first panel and updates the buttons. If the order returns no first
        // panel, showWizardPanel fails and the constructor throws IllegalStateException.
        try {
        	this.panelOrder = panelOrder;
        	this.parentFrameActions = parentFrame;
			setupPanel();
			initializeListeners();
			start();
        } catch(Exception e) {
            throw new IllegalStateException("Wizard setup failed", e);
        }
    }
	public JPanel getWizardPanel(){
		return mainPanel;
	}

	
    private void setupPanel() throws Exception {
    	mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBorder(BorderFactory.createEtchedBorder());
        mainPanel.add(contentPanel, java.awt.BorderLayout.CENTER);
        
        bottomContainerPanel.setLayout(new BorderLayout());
        bottomContainerPanel.add(getHelpButtonPanel(), java.awt.BorderLayout.WEST);
        bottomContainerPanel.add(getFlowButtonPanel(), java.awt.BorderLayout.EAST);
        
        mainPanel.add(bottomContainerPanel, java.awt.BorderLayout.SOUTH);
    }

	private void start(){
		// The order receives this wizard before any panel is requested, so it can hold the
		// WizardAction reference for its panels.
		panelOrder.initialize(this);

		currentPanel = panelOrder.getNextPanel(null);
		
		showWizardPanel(currentPanel);
	}

    private JPanel getHelpButtonPanel(){
    	JPanel panel = new JPanel();
        helpButton.setText("Help");
        helpButton.setAlignmentX(JButton.LEFT_ALIGNMENT);
        helpButton.setMnemonic('H');
        // The help button gets the same 95x27 size as the flow buttons.
        helpButton.setPreferredSize(new Dimension(95,27));
        panel.add(helpButton);        
        return panel;
    }

    private JPanel getFlowButtonPanel(){
       JPanel panel = new JPanel();
       panel.setLayout(new FlowLayout());
    
       // Always have a previous button
       previousButton.setText("< Previous");
       previousButton.setMnemonic('P');
       previousButton.setPreferredSize(new Dimension(95,27));
       panel.add(previousButton);

       nextButton.setText("Next >");
       nextButton.setMnemonic('N');
       nextButton.setPreferredSize(new Dimension(95,27));
       panel.add(nextButton);
       return panel;
    }
   
    private void initializeListeners(){
        previousButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doPrevious();
            }
        });

        nextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doNext();
            }
        });

        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doHelp();
            }
        });

    }

	public void doPrevious() {
		// Going back does not notify the panel being left.
		currentPanel = panelOrder.getPreviousPanel(currentPanel);
		showWizardPanel(currentPanel);
	}

	public void doNext() {
		// The current panel is told it is being left before the order chooses the next one, so the
		// order can use what that panel has just stored.
		if (currentPanel != null)
			currentPanel.movingToNextStep();
		currentPanel = panelOrder.getNextPanel(currentPanel);
		
		// A null next panel means the sequence is over, and the parent frame is closed.
		if (currentPanel == null)
			doClose(); // All done
		else
			showWizardPanel(currentPanel);
	}
	
	public void doClose() {
		parentFrameActions.close();
	}

	public void doHelp() {
		currentPanel.getHelpID();
	}

	JButton getNextButton(){
		return nextButton;
	}

	private void showWizardPanel(WizardPanel wizardPanel){
		// The panel is swapped before updateButtons asks the order about it, and displayed is
		// called last, so the panel can adjust button states after the defaults have been applied.
		JPanel panel = wizardPanel.getPanel();			
		contentPanel.removeAll();
		contentPanel.add(panel);
		// updateUI makes the removed and added children take effect right away.
		contentPanel.updateUI();
		updateButtons();
		wizardPanel.displayed();
	}

	@Override
	public void enableHelpButton(boolean enable) {
		helpButton.setEnabled(enable);				
	}

	@Override
	public void showHelpButton(boolean show) {
		helpButton.setVisible(show);
	}
	
	public void enableNextButton(boolean enable){
		nextButton.setEnabled(enable);
	}

	public void enablePreviousButton(boolean enable){
		previousButton.setEnabled(enable);
	}

	@Override
	public void showPreviousButton(boolean show) {
		previousButton.setVisible(show);
	}

	public void setNextButtonText(String buttonText, char buttonMnemonic){
		nextButton.setText(buttonText);
		nextButton.setMnemonic(buttonMnemonic);
	}
	
	public void updateButtons(){		
		boolean canDoPrevious = panelOrder.canDoPrevious(currentPanel);
		enablePreviousButton(canDoPrevious);
		// The previous button is always made visible again, undoing any showPreviousButton(false)
		// from an earlier panel.
		showPreviousButton(true);
		
		boolean canDoNext = panelOrder.canDoNext(currentPanel);
		enableNextButton(canDoNext);

		
		enableHelpButton(true);
		
		// At the finish step the next button reads Finish with mnemonic F. Otherwise its text and
		// mnemonic come back from WizardResource.
		if (panelOrder.isFinishStep(currentPanel))
			setNextButtonText("Finish", WizardResource.IDS_WIZARD_DIALOG_FINISH_MNEMONIC);
		else
			setNextButtonText(WizardResource.IDS_WIZARD_DIALOG_NEXT, WizardResource.IDS_WIZARD_DIALOG_NEXT_MNEMONIC);
	}
	public JPanel getContentPanel(){
		// Lays out the current children before the panel is handed out.
		contentPanel.doLayout();
		return contentPanel;
	}
}
