/*
 * Swing panel that edits one axis of a tabular graph inside a CMWindow: its title, connecting
 * lines, color, value range, tick spacing and a list of target values. The constructor builds the
 * widgets in _initGUI and then links checkboxes and radio buttons to the fields they govern.
 * reloadData copies the axis into the widgets, hasUnsavedData compares the widgets with the axis,
 * and save writes the widgets back into that same axis object. Targets are edited in a local list
 * model kept in ascending order, and a flag records whether it changed since the last reload or
 * save. reloadData must run before hasUnsavedData or save, because they cast the number fields'
 * values and those values are only filled in there.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ColorButton;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Supplies itself as the window content, and reports and saves edits straight into the axis it was
 * built with.
 */
class TabularAxisOptions extends JPanel implements CMWindow.Contents, CMWindow.Savable, CMWindow.DefaultButtons {

	// GUI components
	private JCheckBox _wDrawLines;
	/**
	 * Shows _targets; its selection drives _removeTarget.
	 */
	private JList _wTargets;
	/**
	 * Entry field for a new target value, parsed with _nf; _addTarget reads its committed value.
	 */
	private JFormattedTextField _wTargetValue;
	/**
	 * Makes the automatic and manual range buttons mutually exclusive.
	 */
	private ButtonGroup _ButtonGroup = new ButtonGroup();
	private JCheckBox _wMinorEnabled;
	private JCheckBox _wMidEnabled;
	private JRadioButton _wManualRange;
	private JRadioButton _wAutoRange;
	private ColorButton _wColor;
	private JCheckBox _wCustomColor;
	private JLabel _wAxisID;
	private JFormattedTextField _wMinorIncr;
	private JFormattedTextField _wMidIncr;
	private JFormattedTextField _wMajorIncr;
	private JFormattedTextField _wRangeEnd;
	private JFormattedTextField _wRangeStart;
	private JTextField _wTitle;

	/**
	 * Axis being edited; save changes this object in place, and the title and reload read from it.
	 */
	private TabularGraphState.Axis _axis;
	/**
	 * Working copy of the axis targets, kept sorted ascending and free of equal elements by
	 * _addTarget, and copied to the axis only in save.
	 */
	private DefaultListModel _targets = new DefaultListModel();
	/**
	 * True once the user adds or removes a target; reloadData and save reset it, and
	 * hasUnsavedData uses it in place of comparing lists.
	 */
	private boolean _targetsChanged = false;
	/**
	 * Allows up to three fraction digits; DecimalFormat parsing returns a Long or a Double, which
	 * is why values read from these fields are cast to Number.
	 */
	private static DecimalFormat _nf = new DecimalFormat( "#.###" );

	/**
	 * _initGUI has to run first, since it creates every widget the following lines use.
	 */
	public TabularAxisOptions( TabularGraphState.Axis axis ) {
		_initGUI();

		_axis = axis;

		// link up the gui components
		UIUtils.enabledBuddy( _wCustomColor, _wColor, true );
		UIUtils.enabledBuddy( _wManualRange, _wRangeStart, true );
		UIUtils.enabledBuddy( _wManualRange, _wRangeEnd, false );

		_wMajorIncr.setHorizontalAlignment( JTextField.RIGHT );
		_wMidIncr.setHorizontalAlignment( JTextField.RIGHT );
		_wMinorIncr.setHorizontalAlignment( JTextField.RIGHT );

		UIUtils.enabledBuddy( _wMidEnabled, _wMidIncr, true );
		UIUtils.enabledBuddy( _wMinorEnabled, _wMinorIncr, true );

		// Starts in automatic range mode until reloadData applies the axis setting.
		_wAutoRange.setSelected( true );
		_wTargets.setModel( _targets );
	}

	public JComponent getWidget() {
		return this;
	}

	public Dimension getInitialSize() {
		// Fixed starting window size in pixels.
		return new Dimension( 400, 535 );
	}

	public String getTitle() {
		// Uses the axis title as last saved, not the text currently in the title field.
		return "Edit Axis: " + _axis.getTitle();
	}

	public void reloadData() {
		_wTitle.setText( _axis.getTitle() );
		_wAxisID.setText( _axis.getID() );
		_wDrawLines.setSelected( _axis.getDrawConnectorLines() );

		// The checkbox means custom color, so it is the inverse of the axis auto-color flag.
		_wCustomColor.setSelected( !_axis.getAutoColor() );
		_wColor.setColor( _axis.getColor() );

		// Selecting one button of the group deselects the other, so one call per branch sets both.
		if( _axis.isAutoRange() )
			_wAutoRange.setSelected( true );
		else
			_wManualRange.setSelected( true );

		_wRangeStart.setValue( new Double( _axis.getRangeStart() ) );
		_wRangeEnd.setValue( new Double( _axis.getRangeEnd() ) );

		// Setting Double values on the increment fields, which have no formatter of their own,
		// lets JFormattedTextField choose a number formatter for them.
		_wMajorIncr.setValue( new Double( _axis.getMajorIncrement() ) );
		// An increment of zero or less means that tick level is off; save writes 0.0 when a box is
		// unchecked, so a reload shows it unchecked again.
		_wMidEnabled.setSelected( _axis.getMidIncrement() > 0.0 );
		_wMidIncr.setValue( new Double( _axis.getMidIncrement() ) );
		_wMinorEnabled.setSelected( _axis.getMinorIncrement() > 0.0 );
		_wMinorIncr.setValue( new Double( _axis.getMinorIncrement() ) );

		// Rebuilds the list in the order the axis returns its targets, then marks it unchanged.
		_targets.clear();
		Iterator i = _axis.getTargets().iterator();
		while( i.hasNext() )
			_targets.addElement( i.next() );
		_targetsChanged = false;
	}

	/**
	 * Returns on the first difference found between a widget and the axis, checking title, lines,
	 * color, range, the three increments and finally the target flag.
	 */
	public boolean hasUnsavedData() {
		if( !_wTitle.getText().equals( _axis.getTitle() ) )
			return true;
		if( _wDrawLines.isSelected() != _axis.getDrawConnectorLines() )
			return true;
		if( _wCustomColor.isSelected() != !_axis.getAutoColor() )
			return true;
		// If execution reaches here the checkbox already agrees with the axis flag, so testing the
		// axis flag also tests the checkbox; the color is compared only for a custom color.
		if( !_axis.getAutoColor() ) {
			if( !_wColor.getColor().equals( _axis.getColor() ) )
				return true;
		}
		if( _wAutoRange.isSelected() != _axis.isAutoRange() )
			return true;
		// As with color, the range fields count only in manual mode, which by this point matches
		// the axis.
		if( !_axis.isAutoRange() ) {
			// Exact double comparison, which holds after reloadData because the field still holds
			// the Double it was given until the user commits an edit.
			if( ((Number) _wRangeStart.getValue()).doubleValue() != _axis.getRangeStart() )
				return true;
			if( ((Number) _wRangeEnd.getValue()).doubleValue() != _axis.getRangeEnd() )
				return true;
		}
		if( ((Number) _wMajorIncr.getValue()).doubleValue() != _axis.getMajorIncrement() )
			return true;
		// The > binds tighter than !=, so this compares the checkbox state with whether the stored
		// increment is positive.
		if( _wMidEnabled.isSelected() != _axis.getMidIncrement() > 0.0 )
			return true;
		if( _wMidEnabled.isSelected() ) {
			if( ((Number) _wMidIncr.getValue()).doubleValue() != _axis.getMidIncrement() )
				return true;
		}
		if( _wMinorEnabled.isSelected() != _axis.getMinorIncrement() > 0.0 )
			return true;
		if( _wMinorEnabled.isSelected() ) {
			if( ((Number) _wMinorIncr.getValue()).doubleValue() != _axis.getMinorIncrement() )
				return true;
		}
		// Any add or remove counts, even if the list ends up equal to the axis targets again.
		if( _targetsChanged )
			return true;

		return false;
	}

	public void save() throws SaveFailedException {
		_axis.setTitle( _wTitle.getText() );
		_axis.setDrawConnectorLines( _wDrawLines.isSelected() );
		_axis.setAutoColor( !_wCustomColor.isSelected() );
		// The chosen color is stored even in auto-color mode, so it is kept for when custom color
		// is turned on again.
		_axis.setColor( _wColor.getColor() );

		_axis.setAutoRange( _wAutoRange.isSelected() );
		// In automatic mode the axis keeps its previously stored range values.
		if( _wManualRange.isSelected() ) {
			_axis.setRangeStart( ((Number) _wRangeStart.getValue()).doubleValue() );
			_axis.setRangeEnd( ((Number) _wRangeEnd.getValue()).doubleValue() );
		}

		// A major increment of zero or less is ignored and the old one kept; for example, entering
		// 0 over a stored 10 leaves 10.
		if( ((Number) _wMajorIncr.getValue()).doubleValue() > 0.0 )
			_axis.setMajorIncrement( ((Number) _wMajorIncr.getValue()).doubleValue() );
		// A disabled tick level is stored as 0.0, the value reloadData reads as unchecked.
		_axis.setMidIncrement( _wMidEnabled.isSelected() ? ((Number) _wMidIncr.getValue()).doubleValue() : 0.0 );
		_axis.setMinorIncrement( _wMinorEnabled.isSelected() ? ((Number) _wMinorIncr.getValue()).doubleValue() : 0.0 );

		// Replaces the axis targets wholesale, in the list's ascending order.
		_axis.clearTargets();
		for( int i = 0; i < _targets.getSize(); i++ ) {
			_axis.addTarget( ((Number) _targets.elementAt( i )).doubleValue() );
		}
		_targetsChanged = false;
	}

	/**
	 * Uses the field's committed value, so text typed but not yet committed is not seen here.
	 */
	private void _addTarget() {
		Number n = (Number) _wTargetValue.getValue();
		// The field is emptied before the checks, so it clears even when the value is rejected as
		// null or already present.
		_wTargetValue.setValue( null );
		if( n == null || _targets.contains( n ) )
			return;

		// find the index to insert at to keep things in order (ie, insert into sorted position)
		int i;
		// Inserts before the first larger element; with [10, 20, 30] and 25, indices 0 and 1 fail,
		// 25 < 30 at index 2, giving [10, 20, 25, 30]. If no element is larger, as with 40, the
		// loop ends with i equal to the size and the value is appended below.
		for( i = 0; i < _targets.getSize(); i++ ) {
			if( n.doubleValue() < ((Number) _targets.elementAt( i )).doubleValue() ) {
				_targets.add( i, n );
				break;
			}
		}
		// didn't find a better place to put it
		if( i >= _targets.getSize() )
			_targets.addElement( n );
		// Set only when a value was actually inserted; the early return above leaves the flag
		// alone.
		_targetsChanged = true;
	}

	/**
	 * Removes every selected target by value, then keeps a selection near where the removed items
	 * were.
	 */
	private void _removeTarget() {
		// The lowest selected index, or -1 when nothing is selected, read before removal changes
		// the indices.
		int next = _wTargets.getSelectedIndex();
		Object[] sel = _wTargets.getSelectedValues();
		for( int i = 0; i < sel.length; i++ )
			_targets.removeElement( sel[i] );
		if( sel.length > 0 )
			_targetsChanged = true;

		// If that index is now past the end, the last row is selected; for example, removing 30
		// and 40 from [10, 20, 30, 40] gives next 2 with size 2, so index 1 (20) is selected.
		if( next >= _targets.getSize() )
			_wTargets.setSelectedIndex( _targets.getSize() - 1 );
		else
			_wTargets.setSelectedIndex( next );
	}

	/**
	 * Lays out rows 0 to 6 of this panel: title, ID, lines option, color, and the range, scale and
	 * target sub-panels. Anchor 17 is GridBagConstraints.WEST, anchor 15 is SOUTH, fill 2 is
	 * HORIZONTAL and fill 1 is BOTH.
	 */
	private void _initGUI() {
		setLayout( new GridBagLayout() );
		{
			JLabel axisTitleLabel = new JLabel();
			axisTitleLabel.setDisplayedMnemonic( KeyEvent.VK_T );
			axisTitleLabel.setText( "Axis Title:" );
			GridBagConstraints axisTitleLabelConstraints = new GridBagConstraints();
			axisTitleLabelConstraints.anchor = 17;
			axisTitleLabelConstraints.insets = new Insets( 3, 3, 3, 3 );
			axisTitleLabelConstraints.gridy = 0;
			axisTitleLabelConstraints.gridx = 0;
			add( axisTitleLabel, axisTitleLabelConstraints );
		}
		{
			// The title label was the first component added, so index 0 is the label that gets
			// linked here; adding a component before it would break that cast.
			_wTitle = new JTextField();
			((JLabel) (getComponent( 0 ))).setLabelFor( _wTitle );
			GridBagConstraints titleConstraints = new GridBagConstraints();
			titleConstraints.fill = 2;
			titleConstraints.weightx = 1.0;
			titleConstraints.insets = new Insets( 3, 3, 3, 3 );
			titleConstraints.gridy = 0;
			titleConstraints.gridx = 1;
			add( _wTitle, titleConstraints );
		}
		{
			JLabel axisIdLabel = new JLabel();
			axisIdLabel.setText( "Axis ID:" );
			GridBagConstraints axisIdLabelConstraints = new GridBagConstraints();
			axisIdLabelConstraints.anchor = 17;
			// Larger bottom inset leaves a gap between the ID row and the options below it.
			axisIdLabelConstraints.insets = new Insets( 3, 3, 18, 3 );
			axisIdLabelConstraints.gridy = 1;
			axisIdLabelConstraints.gridx = 0;
			add( axisIdLabel, axisIdLabelConstraints );
		}
		{
			_wAxisID = new JLabel();
			_wAxisID.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
			// Placeholder text that reloadData replaces with the axis ID.
			_wAxisID.setText( "New JLabel" );
			GridBagConstraints axisIdConstraints = new GridBagConstraints();
			axisIdConstraints.anchor = 17;
			axisIdConstraints.insets = new Insets( 3, 3, 18, 3 );
			axisIdConstraints.gridy = 1;
			axisIdConstraints.gridx = 1;
			add( _wAxisID, axisIdConstraints );
		}
		{
			_wDrawLines = new JCheckBox();
			_wDrawLines.setMnemonic( KeyEvent.VK_D );
			_wDrawLines.setText( "Draw connecting lines between points" );
			GridBagConstraints drawLinesConstraints = new GridBagConstraints();
			drawLinesConstraints.anchor = 17;
			drawLinesConstraints.gridwidth = 2;
			drawLinesConstraints.insets = new Insets( 3, 3, 3, 3 );
			drawLinesConstraints.gridy = 2;
			drawLinesConstraints.gridx = 0;
			add( _wDrawLines, drawLinesConstraints );
		}
		{
			_wCustomColor = new JCheckBox();
			_wCustomColor.setMnemonic( KeyEvent.VK_C );
			_wCustomColor.setText( "Custom Color:" );
			GridBagConstraints customColorConstraints = new GridBagConstraints();
			customColorConstraints.anchor = 17;
			customColorConstraints.insets = new Insets( 3, 3, 3, 3 );
			customColorConstraints.gridy = 3;
			customColorConstraints.gridx = 0;
			add( _wCustomColor, customColorConstraints );
		}
		{
			_wColor = new ColorButton();
			GridBagConstraints colorConstraints = new GridBagConstraints();
			colorConstraints.anchor = 17;
			colorConstraints.insets = new Insets( 3, 3, 3, 3 );
			colorConstraints.gridy = 3;
			colorConstraints.gridx = 1;
			add( _wColor, colorConstraints );
		}
		{
			JPanel rangePanel = new JPanel();
			rangePanel.setBorder( new TitledBorder( null, "Range:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null ) );
			{
				rangePanel.setLayout( new GridBagLayout() );
				GridBagConstraints rangePanelConstraints = new GridBagConstraints();
				// Spans both columns of the outer grid, and BOTH fill lets it widen with the
				// window.
				rangePanelConstraints.gridwidth = 2;
				rangePanelConstraints.fill = 1;
				rangePanelConstraints.weightx = 1.0;
				rangePanelConstraints.insets = new Insets( 3, 3, 3, 3 );
				rangePanelConstraints.gridy = 4;
				rangePanelConstraints.gridx = 0;
				add( rangePanel, rangePanelConstraints );
			}
			{
				_wAutoRange = new JRadioButton();
				_wAutoRange.setMnemonic( KeyEvent.VK_A );
				_ButtonGroup.add( _wAutoRange );
				_wAutoRange.setText( "Choose min/max values automatically" );
				GridBagConstraints autoRangeConstraints = new GridBagConstraints();
				// Spans the four columns used by the manual-range row beneath it.
				autoRangeConstraints.gridwidth = 4;
				autoRangeConstraints.weightx = 1.0;
				autoRangeConstraints.anchor = 17;
				autoRangeConstraints.insets = new Insets( 3, 3, 3, 3 );
				rangePanel.add( _wAutoRange, autoRangeConstraints );
			}
			{
				_wManualRange = new JRadioButton();
				_wManualRange.setMnemonic( KeyEvent.VK_V );
				_ButtonGroup.add( _wManualRange );
				_wManualRange.setText( "Show values from" );
				GridBagConstraints manualRangeConstraints = new GridBagConstraints();
				manualRangeConstraints.anchor = 17;
				manualRangeConstraints.insets = new Insets( 3, 3, 3, 3 );
				manualRangeConstraints.gridy = 1;
				manualRangeConstraints.gridx = 0;
				rangePanel.add( _wManualRange, manualRangeConstraints );
			}
			{
				// Range values are parsed and shown with up to three fraction digits.
				_wRangeStart = new JFormattedTextField( _nf );
				GridBagConstraints rangeStartConstraints = new GridBagConstraints();
				rangeStartConstraints.fill = 2;
				rangeStartConstraints.weightx = 1.0;
				rangeStartConstraints.insets = new Insets( 3, 3, 3, 3 );
				rangeStartConstraints.gridy = 1;
				rangeStartConstraints.gridx = 1;
				rangePanel.add( _wRangeStart, rangeStartConstraints );
			}
			{
				JLabel toLabel = new JLabel();
				toLabel.setDisplayedMnemonic( KeyEvent.VK_T );
				toLabel.setText( "to" );
				GridBagConstraints toLabelConstraints = new GridBagConstraints();
				toLabelConstraints.insets = new Insets( 3, 3, 3, 3 );
				toLabelConstraints.gridy = 1;
				toLabelConstraints.gridx = 2;
				rangePanel.add( toLabel, toLabelConstraints );
			}
			{
				// Index 3 of rangePanel is the "to" label (after the two radio buttons and the
				// start field), so its mnemonic moves focus to the end field.
				_wRangeEnd = new JFormattedTextField( _nf );
				((JLabel) (rangePanel.getComponent( 3 ))).setLabelFor( _wRangeEnd );
				GridBagConstraints rangeEndConstraints = new GridBagConstraints();
				rangeEndConstraints.fill = 2;
				rangeEndConstraints.weightx = 1.0;
				rangeEndConstraints.insets = new Insets( 3, 3, 3, 3 );
				rangeEndConstraints.gridy = 1;
				rangeEndConstraints.gridx = 3;
				rangePanel.add( _wRangeEnd, rangeEndConstraints );
			}
			{
				JPanel spacerPanel = new JPanel();
				spacerPanel.setLayout( new GridBagLayout() );
				GridBagConstraints spacerConstraints = new GridBagConstraints();
				// With weight 4 against 1 for each range field, the spacer gets four sixths of the
				// spare width, keeping the fields narrow.
				spacerConstraints.weightx = 4.0;
				spacerConstraints.insets = new Insets( 3, 3, 3, 3 );
				spacerConstraints.gridy = 1;
				spacerConstraints.gridx = 4;
				rangePanel.add( spacerPanel, spacerConstraints );
			}
		}
		{
			JPanel scalePanel = new JPanel();
			scalePanel.setBorder( new TitledBorder( null, "Scale:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null ) );
			{
				scalePanel.setLayout( new GridBagLayout() );
				GridBagConstraints scalePanelConstraints = new GridBagConstraints();
				scalePanelConstraints.fill = 1;
				scalePanelConstraints.weightx = 1.0;
				scalePanelConstraints.gridwidth = 2;
				scalePanelConstraints.insets = new Insets( 3, 3, 3, 3 );
				scalePanelConstraints.gridy = 5;
				scalePanelConstraints.gridx = 0;
				add( scalePanel, scalePanelConstraints );
			}
			{
				JLabel majorLabel = new JLabel();
				majorLabel.setDisplayedMnemonic( KeyEvent.VK_P );
				majorLabel.setText( "Place a label every" );
				GridBagConstraints majorLabelConstraints = new GridBagConstraints();
				majorLabelConstraints.anchor = 17;
				majorLabelConstraints.insets = new Insets( 3, 3, 3, 3 );
				majorLabelConstraints.gridy = 0;
				majorLabelConstraints.gridx = 0;
				scalePanel.add( majorLabel, majorLabelConstraints );
			}
			{
				// No formatter is given here; the Double set in reloadData determines how the
				// field parses.
				_wMajorIncr = new JFormattedTextField();
				((JLabel) (scalePanel.getComponent( 0 ))).setLabelFor( _wMajorIncr );
				GridBagConstraints majorIncrConstraints = new GridBagConstraints();
				majorIncrConstraints.fill = 2;
				majorIncrConstraints.weightx = 1.0;
				majorIncrConstraints.insets = new Insets( 3, 3, 3, 3 );
				majorIncrConstraints.gridy = 0;
				majorIncrConstraints.gridx = 1;
				scalePanel.add( _wMajorIncr, majorIncrConstraints );
			}
			{
				JLabel majorUnitsLabel = new JLabel();
				majorUnitsLabel.setText( "units" );
				GridBagConstraints majorUnitsConstraints = new GridBagConstraints();
				majorUnitsConstraints.insets = new Insets( 3, 3, 3, 3 );
				majorUnitsConstraints.gridy = 0;
				majorUnitsConstraints.gridx = 2;
				scalePanel.add( majorUnitsLabel, majorUnitsConstraints );
			}
			{
				_wMidEnabled = new JCheckBox();
				_wMidEnabled.setMnemonic( KeyEvent.VK_L );
				_wMidEnabled.setText( "Place a large tick mark every" );
				GridBagConstraints midEnabledConstraints = new GridBagConstraints();
				midEnabledConstraints.anchor = 17;
				midEnabledConstraints.insets = new Insets( 3, 3, 3, 3 );
				midEnabledConstraints.gridy = 1;
				midEnabledConstraints.gridx = 0;
				scalePanel.add( _wMidEnabled, midEnabledConstraints );
			}
			{
				// Mid and minor fields have no linked label; their checkboxes carry the mnemonics.
				_wMidIncr = new JFormattedTextField();
				GridBagConstraints midIncrConstraints = new GridBagConstraints();
				midIncrConstraints.fill = 2;
				midIncrConstraints.weightx = 1.0;
				midIncrConstraints.insets = new Insets( 3, 3, 3, 3 );
				midIncrConstraints.gridy = 1;
				midIncrConstraints.gridx = 1;
				scalePanel.add( _wMidIncr, midIncrConstraints );
			}
			{
				JLabel midUnitsLabel = new JLabel();
				midUnitsLabel.setText( "units" );
				GridBagConstraints midUnitsConstraints = new GridBagConstraints();
				midUnitsConstraints.insets = new Insets( 3, 3, 3, 3 );
				midUnitsConstraints.gridy = 1;
				midUnitsConstraints.gridx = 2;
				scalePanel.add( midUnitsLabel, midUnitsConstraints );
			}
			{
				_wMinorEnabled = new JCheckBox();
				_wMinorEnabled.setMnemonic( KeyEvent.VK_S );
				_wMinorEnabled.setText( "Place a small tick mark every" );
				GridBagConstraints minorEnabledConstraints = new GridBagConstraints();
				minorEnabledConstraints.anchor = 17;
				minorEnabledConstraints.insets = new Insets( 3, 3, 3, 3 );
				minorEnabledConstraints.gridy = 2;
				minorEnabledConstraints.gridx = 0;
				scalePanel.add( _wMinorEnabled, minorEnabledConstraints );
			}
			{
				_wMinorIncr = new JFormattedTextField();
				GridBagConstraints minorIncrConstraints = new GridBagConstraints();
				minorIncrConstraints.fill = 2;
				minorIncrConstraints.weightx = 1.0;
				minorIncrConstraints.insets = new Insets( 3, 3, 3, 3 );
				minorIncrConstraints.gridy = 2;
				minorIncrConstraints.gridx = 1;
				scalePanel.add( _wMinorIncr, minorIncrConstraints );
			}
			{
				JLabel minorUnitsLabel = new JLabel();
				minorUnitsLabel.setText( "units" );
				GridBagConstraints minorUnitsConstraints = new GridBagConstraints();
				minorUnitsConstraints.insets = new Insets( 3, 3, 3, 3 );
				minorUnitsConstraints.gridy = 2;
				minorUnitsConstraints.gridx = 2;
				scalePanel.add( minorUnitsLabel, minorUnitsConstraints );
			}
		}
		{
			JPanel targetPanel = new JPanel();
			targetPanel.setBorder( new TitledBorder( null, "Target/Goal Lines:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null ) );
			{
				targetPanel.setLayout( new GridBagLayout() );
				GridBagConstraints targetPanelConstraints = new GridBagConstraints();
				targetPanelConstraints.gridwidth = 2;
				targetPanelConstraints.fill = 1;
				// The only row with vertical weight, so the target panel takes any extra height.
				targetPanelConstraints.weighty = 1.0;
				targetPanelConstraints.weightx = 1.0;
				targetPanelConstraints.insets = new Insets( 3, 3, 3, 3 );
				targetPanelConstraints.gridy = 6;
				targetPanelConstraints.gridx = 0;
				add( targetPanel, targetPanelConstraints );
			}
			{
				JScrollPane scrollPane = new JScrollPane();
				GridBagConstraints scrollPaneConstraints = new GridBagConstraints();
				// The list spans the three rows holding the entry field and both buttons.
				scrollPaneConstraints.gridheight = 3;
				scrollPaneConstraints.fill = 1;
				scrollPaneConstraints.weighty = 1.0;
				scrollPaneConstraints.weightx = 1.0;
				scrollPaneConstraints.insets = new Insets( 3, 3, 3, 3 );
				scrollPaneConstraints.gridy = 0;
				scrollPaneConstraints.gridx = 0;
				targetPanel.add( scrollPane, scrollPaneConstraints );
			}
			{
				_wTargets = new JList();
				((JScrollPane) (targetPanel.getComponent( 0 ))).setViewportView( _wTargets );
			}
			{
				_wTargetValue = new JFormattedTextField( _nf );
				// Enter commits the typed text before adding; if it fails to parse, the
				// ParseException is swallowed, nothing is added and the text stays in the field.
				_wTargetValue.addKeyListener( new KeyAdapter() {
					public void keyPressed( KeyEvent evt ) {
						if( evt.getKeyCode() == KeyEvent.VK_ENTER ) {
							try {
								_wTargetValue.commitEdit();
								_addTarget();
							} catch( ParseException ex ) {
							}
						}
					}
				} );
				GridBagConstraints targetValueConstraints = new GridBagConstraints();
				targetValueConstraints.fill = 2;
				targetValueConstraints.insets = new Insets( 3, 3, 0, 3 );
				targetValueConstraints.gridy = 0;
				targetValueConstraints.gridx = 1;
				targetPanel.add( _wTargetValue, targetValueConstraints );
			}
			{
				JButton addButton = new JButton();
				addButton.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						// Does not commit the field itself; clicking the button normally takes
						// focus from the field, and JFormattedTextField's default focus-lost
						// behaviour commits valid text.
						_addTarget();
					}
				} );
				addButton.setText( "Add" );
				GridBagConstraints addButtonConstraints = new GridBagConstraints();
				addButtonConstraints.fill = 2;
				addButtonConstraints.insets = new Insets( 0, 3, 3, 3 );
				addButtonConstraints.gridy = 1;
				addButtonConstraints.gridx = 1;
				targetPanel.add( addButton, addButtonConstraints );
			}
			{
				JButton removeButton = new JButton();
				removeButton.addActionListener( new ActionListener() {
					public void actionPerformed( ActionEvent e ) {
						_removeTarget();
					}
				} );
				removeButton.setText( "Remove" );
				GridBagConstraints removeButtonConstraints = new GridBagConstraints();
				// SOUTH anchor with vertical weight pushes Remove to the bottom of its cell, below
				// the field and Add button.
				removeButtonConstraints.anchor = 15;
				removeButtonConstraints.weighty = 1.0;
				removeButtonConstraints.insets = new Insets( 3, 3, 3, 3 );
				removeButtonConstraints.gridy = 2;
				removeButtonConstraints.gridx = 1;
				targetPanel.add( removeButton, removeButtonConstraints );
			}
		}
	}

}
