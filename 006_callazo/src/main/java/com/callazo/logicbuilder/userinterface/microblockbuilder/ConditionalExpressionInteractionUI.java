/*
 * Lets a user choose, in a modal dialog, when a displayed field is shown: always, when a property
 * expression has a given value, or when a boolean license feature is on. editConditionalExpression
 * builds the dialog once, fills it from the supplied ConditionalExpressionInfo, and blocks until
 * the dialog is hidden. On OK, close writes the chosen mode back into that same info object; on
 * Cancel it leaves the object alone. The three radio buttons share a listener that enables only
 * the inputs belonging to the selected mode, and the returned flag tells the caller whether the
 * info was changed.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;
import com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.CompilerTabPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConditionalExpressionInteractionUI implements MicroblockDefinitionDisplayedFieldEditor.ConditionalExpressionInteraction
{
	/**
	 * Created lazily by setupUI on the first edit and reused for later edits, so this and the
	 * widget fields below are null until then.
	 */
	private JDialog dialog;
	private JFrame  parent;
	private LanguageInfo languageInfo;
	
	private JRadioButton   propertyValueRadioButton;
	private JTextField     expressionField;
	private JTextField     valueField;
	private JRadioButton   licenseRadioButton;
	private JComboBox      licenseComboBox;
	private JRadioButton   noConditionalRadioButton;

	/**
	 * Reset to false at the start of every edit and set to true only by the OK path through close;
	 * closing the window with its title-bar button just hides the dialog, so the flag stays false.
	 */
	private boolean saveChanges;
	/**
	 * Info object for the edit in progress; close changes it in place rather than producing a new
	 * value.
	 */
	private MicroblockDefinitionDisplayedFieldEditor.ConditionalExpressionInfo conditionalExpressionInfo;


	public ConditionalExpressionInteractionUI(JFrame parent, LanguageInfo languageInfo)
	{
		this.parent = parent;
		this.languageInfo = languageInfo;
	}

	/**
	 * Returns true only if OK was pressed; because the dialog is modal, the call does not return
	 * until the dialog is hidden.
	 */
	public boolean editConditionalExpression(final MicroblockDefinitionDisplayedFieldEditor.ConditionalExpressionInfo conditionalExpressionInfo)
	{
		this.conditionalExpressionInfo = conditionalExpressionInfo;
		saveChanges = false;
		setupUI();
		// Deferred onto the event thread so that filling the fields and requesting focus happen
		// once the modal dialog is showing, when focus requests can take hold.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				populateFields(conditionalExpressionInfo);
				enableThingsAppropriately();
			}
		});
		// Blocks here while the modal dialog is open; both OK and Cancel call close, which hides
		// the dialog and lets this line return.
		dialog.setVisible(true);
		return saveChanges;
	}

	/**
	 * Clears both text fields first, so text left from an earlier edit on the reused dialog does
	 * not show up in a None or License edit. Then it selects the radio button matching the stored
	 * type and loads only that mode's values.
	 */
	private void populateFields(MicroblockDefinitionDisplayedFieldEditor.ConditionalExpressionInfo conditionalExpressionInfo)
	{
		expressionField.setText("");
		valueField.setText("");
		switch (conditionalExpressionInfo.getConditionType())
		{
			case None:
				noConditionalRadioButton.setSelected(true);
				break;
			case License:
				licenseRadioButton.setSelected(true);
				licenseComboBox.setSelectedItem(conditionalExpressionInfo.getLicenseFeature());
				licenseComboBox.requestFocus();
				break;
			case PropertyValue:
				propertyValueRadioButton.setSelected(true);
				expressionField.setText(conditionalExpressionInfo.getPath());
				valueField.setText(conditionalExpressionInfo.getValueToBeVisible());
				expressionField.selectAll();
				expressionField.requestFocus();
				break;
		}
	}

	private void setupUI()
	{
		// Makes construction happen once per instance; later edits reuse the same widgets and rely
		// on populateFields to reset them.
		if (dialog != null) return;
		
		dialog = new JDialog(parent, "Conditionally Show", true);
		dialog.setSize(500,400);
		dialog.setLocationRelativeTo(dialog.getParent());
		JPanel mainPanel = new JPanel(new BorderLayout());
		dialog.getContentPane().add(mainPanel);
		mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
		// getButtonPanel needs the dialog to exist already, because it registers the default
		// button on the dialog's root pane.
		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	}
	
	private Component getCenterPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		noConditionalRadioButton  = new JRadioButton("Always Show");
		propertyValueRadioButton  = new JRadioButton("Show based on a property value");
		licenseRadioButton        = new JRadioButton("Show based on a boolean license feature");
		
		ButtonGroup group = new ButtonGroup();
		group.add(noConditionalRadioButton);
		group.add(propertyValueRadioButton);
		group.add(licenseRadioButton);
		
		// One shared listener, so any radio change refreshes which inputs are editable.
		ActionListener updateEnableStateListener = new ActionListener()
												   {
														public void actionPerformed(ActionEvent e) 
														{
															enableThingsAppropriately();
														}
												   };
		noConditionalRadioButton.addActionListener(updateEnableStateListener);
		propertyValueRadioButton.addActionListener(updateEnableStateListener);
		licenseRadioButton.addActionListener(updateEnableStateListener);
		
		Vector<Feature> features = getBooleanFeatures();
		licenseComboBox  = new JComboBox(features);
		licenseComboBox.setEditable(false);
		expressionField  = new JTextField();
		valueField       = new JTextField();
		
		panel.add(CompilerTabPane.getLeftJustifiedComponent(noConditionalRadioButton));
		panel.add(Box.createVerticalStrut(20));
		panel.add(CompilerTabPane.getLeftJustifiedComponent(propertyValueRadioButton));
		panel.add(Box.createVerticalStrut(5));
		JPanel indentedPropertyValuePanel = new JPanel();
		indentedPropertyValuePanel.setLayout(new BoxLayout(indentedPropertyValuePanel, BoxLayout.Y_AXIS));
		indentedPropertyValuePanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
		panel.add(indentedPropertyValuePanel);
		indentedPropertyValuePanel.add(AddResourcePanel.getComponentWithHeaderPanel(expressionField, "Expression:"));
		indentedPropertyValuePanel.add(Box.createVerticalStrut(5));
		indentedPropertyValuePanel.add(AddResourcePanel.getComponentWithHeaderPanel(valueField, "Value:"));
		panel.add(Box.createVerticalStrut(20));
		panel.add(CompilerTabPane.getLeftJustifiedComponent(licenseRadioButton));
		panel.add(Box.createVerticalStrut(5));
		JPanel indentedLicensePanel = new JPanel();
		indentedLicensePanel.setLayout(new BoxLayout(indentedLicensePanel, BoxLayout.Y_AXIS));
		indentedLicensePanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
		panel.add(indentedLicensePanel);		
		indentedLicensePanel.add(AddResourcePanel.getComponentWithHeaderPanel(licenseComboBox, "License:"));
		panel.add(Box.createVerticalGlue());
		
		return panel;
	}
	
	/**
	 * Copies every Feature constant into a Vector, drops those whose isBool is false, and sorts
	 * the rest by toString ignoring case; for example, names Beta and alpha end up in the order
	 * alpha, Beta.
	 */
	private Vector<Feature> getBooleanFeatures()
	{
		Feature[]       featuresArray = Feature.values();
		Vector<Feature> features      = new Vector<Feature>(Arrays.asList(featuresArray));
		
		// Remove the non-boolean features
		Iterator<Feature> iterator = features.iterator();
		while (iterator.hasNext())
		{
			Feature feature = iterator.next();
			if (!feature.isBool())
			{
				iterator.remove();
			}
		}
		
		// Sort the boolean features in alphabetical order.
		Collections.sort(features, new Comparator<Feature>()
								   {
										public int compare(Feature o1, Feature o2) 
										{
											return o1.toString().compareToIgnoreCase(o2.toString());
										}
								   });
		
		return features;
	}

	private Component getButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		JButton okButton = new JButton(new AbstractAction(languageInfo.getText("okButtonText"))
									   {
											public void actionPerformed(ActionEvent e) 
											{
												close(true);
											}
									   });
		// Makes Enter in the dialog act like OK, which commits the current inputs.
		dialog.getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton(new AbstractAction(languageInfo.getText("cancelButtonText"))
									   {
											public void actionPerformed(ActionEvent e) 
											{
												close(false);
											}
									   });
		panel.add(Box.createHorizontalGlue());
		panel.add(okButton);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		return panel;
	}
	
	/**
	 * Records the outcome for editConditionalExpression and, on OK, copies only the selected
	 * mode's inputs into the info object. Text or a selection left in a disabled widget of another
	 * mode is not saved.
	 */
	private void close(boolean saveChanges)
	{
		this.saveChanges = saveChanges;
		if (saveChanges)
		{
			if (noConditionalRadioButton.isSelected())
			{
				conditionalExpressionInfo.setToNone();
			}
			else if (licenseRadioButton.isSelected())
			{
				conditionalExpressionInfo.setToLicenseBased((Feature)licenseComboBox.getSelectedItem());
			}
			else if (propertyValueRadioButton.isSelected())
			{
				conditionalExpressionInfo.setToPropertyValue(expressionField.getText(), valueField.getText());
			}
		}
		// Hiding the modal dialog releases the blocked setVisible call in
		// editConditionalExpression.
		dialog.setVisible(false);
	}
	
	/**
	 * Enables the two text fields only in property-value mode and the combo box only in license
	 * mode; disabled widgets keep their values, but close ignores them.
	 */
	private void enableThingsAppropriately()
	{
		valueField.setEnabled(propertyValueRadioButton.isSelected());
		expressionField.setEnabled(propertyValueRadioButton.isSelected());
		licenseComboBox.setEnabled(licenseRadioButton.isSelected());
	}
}
