package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SessionLoadException;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.cmapp.CMApplication;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Displays a login screen with the option of entering a password.
 */
public class LoginScreen extends JFrame {
	
	// session to reopen after a successful login, if any
	private String _sessCName = null;
	/**
	 * Set together by showSessionAfterLogin(); a session is reopened only when both this and
	 * _sessCName are non-null.
	 */
	private SimpleDate _sessDate = null;
	
	JPasswordField pwd;
	JButton OKButton;
	JButton cancelButton;
	/**
	 * True when this screen follows a logout, which adds the red warning line to the layout.
	 */
	boolean logout = false;
	
	/**
	 * Constructs a new LoginScreen class. Automatically makes itself visible.
	 */
	public LoginScreen(boolean l) {
		super();
		setTitle("Please Log In");
		logout = l;
		compose();
	}
	
	/**
	 * Sets up the LoginScreen Window.
	 */
	private void compose() {
		setSize(320,350);
		
		// a quick snippet to find the center
		// of the screen and locate the window there:
		Toolkit theKit = this.getToolkit();
		Dimension wndSize = theKit.getScreenSize();
		// Centres the 320x350 window; on a 1280x1024 screen it lands at (480, 337).
		setLocation(new Point((wndSize.width / 2) - getWidth() / 2, (wndSize.height / 2) - getHeight() / 2));
		
		this.getContentPane().add(layOutElements());
		// Closing this window ends the application, since no main window is open yet.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				System.exit(0);
			}
		});
		setResizable(false);
		setVisible(true);
	}
	
	/**
	 * Lays out the Elements within the LoginScreen Window.
	 * @return A Component containing the elements in this window.
	 */
	private Component layOutElements() {
		pwd = new JPasswordField();
		pwd.setMaximumSize(new Dimension(180,20));
		pwd.setMinimumSize(new Dimension(180,20));
		pwd.setColumns(20);
		// The request is made before the field is shown, so it may not take effect.
		pwd.requestFocus();
		
		JLabel image = new JLabel(new ImageIcon(CMApplication.class.getResource("splash.jpg")));
		Box imageBox = Box.createHorizontalBox();
		imageBox.add(Box.createHorizontalGlue());
		imageBox.add(image);
		imageBox.add(Box.createHorizontalGlue());

		Box buttonBox = Box.createHorizontalBox();		
		OKButton = new JButton("OK");
		OKButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					checkPassword();
				}
			}
		);
		
		// pressing ENTER in the password box logs in
		pwd.addKeyListener(
				new KeyListener(){
					public void keyReleased(KeyEvent e){}
					public void keyTyped(KeyEvent e){}
					// Acts on the press of ENTER and consumes it, so the default OK button does not
					// check the password again, and the release of an ENTER pressed elsewhere (on
					// the wrong-password message) does not check it at all.
					public void keyPressed(KeyEvent e){
					 if(e.getKeyCode() == KeyEvent.VK_ENTER){
						 checkPassword();
						 e.consume();
					 }
					}
				}
			);
		
		
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					System.exit(0);
				}
			}
		);
		
		buttonBox.add(OKButton);
		buttonBox.add(cancelButton);

		Box layout = Box.createVerticalBox();
		Box labelBox = Box.createHorizontalBox();
		// Without a password requirement the field is never added, so the password checked stays
		// empty.
		if (ClientManager.getPrefs().isPasswordRequired()) {
			labelBox.add(Box.createHorizontalGlue());
			labelBox.add(new JLabel("Password:"));
			labelBox.add(pwd);
			labelBox.add(Box.createHorizontalGlue());
		} else {
			labelBox.add(Box.createHorizontalGlue());
			labelBox.add(new JLabel("Click OK to log in to Client Manager."));
			labelBox.add(Box.createHorizontalGlue());
		}
		
		layout.add(imageBox);
		layout.add(labelBox);
		layout.add(Box.createVerticalGlue());
		//if it is a log out invoked login
		if(logout){	
			JLabel logoutwarn = new JLabel("Logged out. Please log back in when you finish the game.");
			logoutwarn.setForeground(Color.red);
			logoutwarn.setFont(new Font("Helvetica", Font.PLAIN, 10));
			Box warnbox = Box.createHorizontalBox();
			warnbox.add(Box.createHorizontalGlue());
			warnbox.add(logoutwarn);
			warnbox.add(Box.createHorizontalGlue());
			layout.add(warnbox);
		}
		layout.add(buttonBox);
		layout.add(Box.createVerticalGlue());
		// Makes ENTER anywhere in the window press OK.
		this.getRootPane().setDefaultButton(OKButton);
		return layout;
	}
	
	/**
	 * Remember this session so that this session can be automatically reopened
	 * if the password is correct.
	 * @param sess A Session which was open when the user logged out.
	 */
	public void showSessionAfterLogin(Session sess) {
		// Keeps only the client name and session date, so the session is reloaded from the
		// database after login.
		_sessCName = sess.getClient().getName();
		_sessDate = sess.getDate();
	}
	
	/**
	 * Resets the logout flag, then hides and disposes of this window.
	 */
	public void clear(){
		logout = false;
		this.setVisible(false);
		this.dispose();
	}//clear
	
	/**
	 * Tests the user's entered password against the stored preferences. If it's correct,
	 * the main window is shown and any remembered session is reopened.
	 * If the password is incorrect, a message saying so is displayed, and the user is
	 * allowed to try again on a new login screen.
	 */
	public void checkPassword() {
		// The password is read before clear() disposes of the window and its field.
		String pass = new String(pwd.getPassword());

		// This screen is always closed; a failed attempt opens a fresh screen with no logout
		// warning and no remembered session.
		clear();
		if(ClientManager.getPrefs().checkPassword(pass)){
			//if we pass the check, try to reopen a session.
			CMApplication.showMainWindow(this);
			// Load failures while reopening the session are only logged; the main window stays
			// open.
			try {
				if (_sessCName != null && _sessDate != null) {
					Client c = ClientManager.getDatabase().getClient(_sessCName);
					Session s = c.getSession(_sessDate);
					CMApplication.getMainWindow().openSessionWindow(s);
				}
			} catch (ClientLoadException e) {
				CMLogger.logException(e);
			} catch (SessionLoadException e) {
				CMLogger.logException(e);
			}
		} else {
			JOptionPane.showMessageDialog(this, "Password is incorrect. Please try again. (Note: Passwords are Case-Sensitive)");
			new LoginScreen(false);
		}
	}
}
