/*
 * A combo box plus an "Edit List" button that keeps a text component and a QuickFillList in step.
 * Choosing an entry writes that item's value into the text component. Editing the text selects the
 * list item whose value matches, through a document listener. The _picking flag marks an update in
 * progress so that neither direction triggers the other. The Edit button opens a QuickFillEditor
 * on the same list in a new CMWindow.
 */
package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.model.QuickFillList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

public class QuickFillCombo extends JPanel
{
	private JComboBox _wCombo;
	private JButton _wEditBtn;
	private String _title;
	private String _valueLabel;
	private JTextComponent _field;
	private QuickFillList _list;
	private DocumentListener _fieldListener;

	/**
	 * True while one direction of the sync runs; both _pickTheRightEntry and the combo's action
	 * listener return early when it is set, which breaks the loop setText → document event →
	 * setSelectedItem → action event.
	 */
	private boolean _picking;
	
	/**
	 * Size, elements and listeners come straight from the QuickFillList; the selection lives only
	 * in _sel, so a new Model starts with no selection.
	 */
	public static class Model implements ComboBoxModel
	{
		private QuickFillList _list;
		private Object _sel;
		
		public Model(QuickFillList l)
			{ _list = l; }
		
		@Override
		public Object getSelectedItem()
			{ return _sel; }
		
		@Override
		public void setSelectedItem(Object o)
			{ _sel = o; }
	
		@Override
		public Object getElementAt(int i)
			{ return _list.getElementAt(i); }
	
		@Override
		public int getSize()
			{ return _list.getSize(); }
	
		@Override
		public void addListDataListener(ListDataListener l)
			{ _list.addListDataListener(l); }
	
		@Override
		public void removeListDataListener(ListDataListener l)
			{ _list.removeListDataListener(l); }
	}

	/**
	 * Creates new form QuickFillCombo
	 */
	public QuickFillCombo()
	{
		// With a null field and list, syncing stays off until setModel and setComboFor supply
		// them.
		this("", null, null, "");
	}

	public QuickFillCombo(String title, JTextComponent field, QuickFillList list, String valueLabel)
	{
		_initGUI();
		
		_title = title;
		_valueLabel = valueLabel;
		// A non-null list passed here is installed as the combo's model.
		_list = list;
		if(_list != null)
			_wCombo.setModel(new Model(_list));
		_field = field;
		_picking = false;

		// Created before setComboFor runs below, because that method attaches this listener to the
		// field's document.
		_fieldListener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e)
				{ _pickTheRightEntry(); }
			@Override
			public void insertUpdate(DocumentEvent e)
				{ _pickTheRightEntry(); }
			@Override
			public void removeUpdate(DocumentEvent e)
				{ _pickTheRightEntry(); }
		};
		
		setComboFor(_field);
	}
	
	public void setTitle(String title)
		{ _title = title; }
	
	public String getTitle()
		{ return _title; }
	
	public void setValueLabel(String label)
		{ _valueLabel = label; }
	
	public String getValueLabel()
		{ return _valueLabel; }
	
	public void setModel(QuickFillList model)
	{
		_list = model;
		// Replaces the model, which clears the selection; it is picked again only on the next text
		// change or setComboFor call.
		_wCombo.setModel(new Model(_list));
	}

	public QuickFillList getModel()
		{ return _list; }
	
	public void setComboFor(JTextComponent field)
	{
		// Detaches from the old document first, so the previous field no longer drives the
		// selection.
		if(_field != null)
			_field.getDocument().removeDocumentListener(_fieldListener);
		
		_field = field;
		
		if(_field != null)
		{
			_field.getDocument().addDocumentListener(_fieldListener);
			_pickTheRightEntry();
		}
	}
	
	public JTextComponent getComboFor()
		{ return _field; }

	public void setEditButtonVisible(boolean vis)
		{ _wEditBtn.setVisible(vis); }
	
	public boolean isEditButtonVisible()
		{ return _wEditBtn.isVisible(); }
	
	private void _pickTheRightEntry()
	{
		if(_picking || _list == null || _field == null)
			return;

		_picking = true;

		QuickFillList.Item item = _list.findItemWithValue(_field.getText());
		// Selects whatever item the list returns for the current text.
		_wCombo.setSelectedItem(item);

		_picking = false;
	}
	
	private void _initGUI()
	{
		this.setLayout(new BorderLayout(6, 6));

		_wCombo = new JComboBox();
		_wCombo.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				if(_picking)
					return;
				
				// A null selection is ignored, so clearing the combo never blanks the field; the
				// cast requires every element to be a QuickFillList.Item.
				if(_wCombo.getSelectedItem() != null)
				{
					_picking = true;

					if(_field != null)
						_field.setText(((QuickFillList.Item)_wCombo.getSelectedItem()).getValue());
					
					_picking = false;
				}
			}
		});
		this.add(_wCombo, BorderLayout.CENTER);

		_wEditBtn = new JButton("Edit List");
		_wEditBtn.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				if(_list != null)
				{
					QuickFillEditor ed =
						new QuickFillEditor(_title, _list, _valueLabel);
					((CMWindow)QuickFillCombo.this.getTopLevelAncestor())
					.raiseOrShow(new CMWindow(ed));
				}
			}
		});
		this.add(_wEditBtn, BorderLayout.EAST);
	}
}
