/*
 * Passes the beta-information title and the BETA.txt resource path to TextResourceDialog.
 */
package com.taltevex.cmapp.ui;

import java.awt.Frame;

public class BetaInfoDialog extends TextResourceDialog {
	public BetaInfoDialog(Frame owner) {
		super(owner, "Client Manager - Beta Information", "com/taltevex/cmapp/BETA.txt");
	}
}
