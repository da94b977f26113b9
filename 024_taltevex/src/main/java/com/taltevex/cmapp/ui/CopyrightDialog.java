package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

public class CopyrightDialog extends TextResourceDialog {
	public CopyrightDialog(Frame owner) {
		super(owner, "Client Manager - Copyright Notices", "com/taltevex/cmapp/COPYRIGHT.txt");
		setSize(new Dimension(700, 550));
		// Lays out again after resizing so the text area fills the new size before the window is
		// centered.
		validate();
		UIUtils.centerWindow(this);
	}
	
	public CopyrightDialog(Dialog owner) {
		super(owner, "Client Manager - Copyright Notices", "com/taltevex/cmapp/COPYRIGHT.txt");
		setSize(new Dimension(700, 550));
		validate();
		UIUtils.centerWindow(this);
	}
}
