package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.CMApplication;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {

	/**
	 * Creating the dialog is enough to display it; callers do not call setVisible themselves.
	 */
	public AboutDialog() {
		super();
		_initGUI();
		UIUtils.centerWindow(this);
	}

	private void _initGUI() {
		// The size is fixed and resizing is turned off below, so the layout is only ever computed
		// for this one size.
		this.setSize(new Dimension(331, 280));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		getContentPane().setLayout(new GridBagLayout());
		setTitle("About Client Manager");

		JLabel cmName = new JLabel("ClientManager v2.2.0");
		GridBagConstraints cmNameConstraints = new GridBagConstraints();
		cmNameConstraints.insets = new Insets(5, 5, 0, 5);
		cmNameConstraints.weightx = 0.0;
		cmNameConstraints.gridy = 0;
		cmNameConstraints.gridx = 0;
		getContentPane().add(cmName, cmNameConstraints);

		JLabel taltevex = new JLabel("Example Softworks");
		GridBagConstraints taltevexConstraints = new GridBagConstraints();
		taltevexConstraints.insets = new Insets(0, 5, 0, 5);
		taltevexConstraints.weightx = 0.0;
		taltevexConstraints.gridy = 1;
		taltevexConstraints.gridx = 0;
		getContentPane().add(taltevex, taltevexConstraints);

		JLabel webpage = new JLabel("http://www.vendor.example");
		GridBagConstraints webpageConstraints = new GridBagConstraints();
		webpageConstraints.insets = new Insets(10, 5, 10, 5);
		webpageConstraints.weightx = 0.0;
		// Row 2 holds no component; GridBagLayout gives an empty row no height, so the gap here
		// comes only from this label's insets.
		webpageConstraints.gridy = 3;
		webpageConstraints.gridx = 0;
		getContentPane().add(webpage, webpageConstraints);

		JLabel copyright = new JLabel("<html><center>Copyright &copy; 2004-2010 Example Softworks</center></html>");
		copyright.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints copyrightConstraints = new GridBagConstraints();
		copyrightConstraints.fill = GridBagConstraints.HORIZONTAL;
		copyrightConstraints.insets = new Insets(0, 5, 0, 5);
		copyrightConstraints.weightx = 1.0;
		copyrightConstraints.gridy = 4;
		copyrightConstraints.gridx = 0;
		getContentPane().add(copyright, copyrightConstraints);

		JLabel description = new JLabel("<html><center>Example Softworks Client Manager helps speech professionals organize"
						+ " their records and generate vital data in tables and graphs to more efficiently treat"
				+ " their clients.</center></html>");
		description.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints descriptionConstraints = new GridBagConstraints();
		// This is the only vertical weight in the dialog, so this label takes all spare height and
		// pushes the revision line and buttons to the bottom.
		descriptionConstraints.weighty = 1.0;
		descriptionConstraints.insets = new Insets(10, 5, 10, 5);
		descriptionConstraints.fill = GridBagConstraints.HORIZONTAL;
		descriptionConstraints.weightx = 1.0;
		descriptionConstraints.gridy = 5;
		descriptionConstraints.gridx = 0;
		getContentPane().add(description, descriptionConstraints);

		JLabel svnRev = new JLabel();
		GridBagConstraints svnRevConstraints = new GridBagConstraints();
		svnRevConstraints.insets = new Insets(0, 5, 0, 5);
		svnRevConstraints.gridy = 6;
		svnRevConstraints.gridx = 0;
		getContentPane().add(svnRev, svnRevConstraints);
		svnRev.setText("rev " + CMApplication.getSVNRevision());

		JPanel panel = new JPanel();
		GridBagConstraints panelConstraints = new GridBagConstraints();
		panelConstraints.insets = new Insets(3, 3, 3, 3);
		panelConstraints.gridy = 7;
		panelConstraints.gridx = 0;
		getContentPane().add(panel, panelConstraints);

		JButton copyrightButton = new JButton("Copyright Notices...");
		panel.add(copyrightButton);
		copyrightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The Dialog-owner constructor is used, so the notices window belongs to this
				// dialog rather than to a frame.
				new CopyrightDialog(AboutDialog.this);
			}
		});

		JButton OKButton = new JButton("OK");
		panel.add(OKButton);
		OKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same result as closing by the title bar, since the close operation is
				// DISPOSE_ON_CLOSE.
				AboutDialog.this.dispose();
			}
		});

		// Shown only after every component has been added, so the first layout already includes
		// them all.
		setVisible(true);
	}
}
