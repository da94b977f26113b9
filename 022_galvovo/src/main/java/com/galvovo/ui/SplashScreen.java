package com.galvovo.ui;

import com.galvovo.properties.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * This class provides functionality for a splashscreen.
 */
public class SplashScreen extends JWindow {

	private static final long serialVersionUID = 1L;
	private URL bitmapURL			= null;
	private Timer timeoutTimer 		= null;
	private int width = 0;
	private int height = 0;
	
	/**
	 * Constructs a splashscreen object using the bitmap 
	 * indicated by the given image URL
	 * @param url - the URL of an image
	 */
	public SplashScreen(URL url) {
		this.bitmapURL = url;
		init();
	}

	/**
	 * Constructs a splashscreen object using the bitmap 
	 * indicated by the given filename.
	 * @param file - the filename of an image
	 */
	public SplashScreen(String file) {
		File image = new File(file);		
		try {
			// If conversion fails, bitmapURL stays null and init still runs with it.
			this.bitmapURL = image.toURL();
		} catch (MalformedURLException e) {
			// ignored - the bitmap URL stays null
		}

		init();
	}

	private void init() {
		getContentPane().setLayout(null);

		JLabel iconLabel = new JLabel();
		// The image size is read from the icon straight away; if the image is not yet loaded or
		// missing, both sizes can be -1 and the window gets no usable size.
		ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(bitmapURL));
		height = icon.getIconHeight();
		width = icon.getIconWidth();
		
		iconLabel.setIcon(icon);
		iconLabel.setSize(width, height);
		iconLabel.setLocation(0, 0);

		// Labels are added before the icon, so with the null layout they are drawn above the
		// image.
		addLabel(Messages.getString("Sudoku.VERSION"),0, 32, 86, 0, Color.black); //$NON-NLS-1$
		Color brownish = new Color(100,40,90);
		// The label is placed 42 pixels above the bottom edge of the image.
		addLabel(Messages.getHtml("AboutPanel.author",4), 4, 10, height-42, 1, brownish);	 //$NON-NLS-1$
		
		// add the bitmap icon
		getContentPane().add(iconLabel, null);

		// set JWindow size according to icon size
		this.setSize(width, height);

		// center Splash
		this.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - width) / 2,
						 (Toolkit.getDefaultToolkit().getScreenSize().height - height) / 2);
		
		
	}

	private void addLabel(String text, int alignment, int fontsize, int y, int style, Color foreground) {
		JLabel label = new JLabel(text,alignment);
		label.setForeground(foreground);
		label.setOpaque(false);
		label.setFont(new Font("Serif", style , fontsize)); //$NON-NLS-1$
		// The width must be set by init before this call; the label spans the image width less 6
		// pixels, with its height taken from the font.
		label.setBounds(0,y,width-6,label.getPreferredSize().height);
		getContentPane().add(label,null);
	}

	/**
	 * Displays the splashscreen
	 */
	public void showSplash() {
		// start any specified timer
		if (this.timeoutTimer != null) {
			// The timer starts only here, so disposeOnTimeout must be called before showSplash to
			// have any effect.
			this.timeoutTimer.start();
		}
		this.setVisible(true);
	}

	public void disposeSplash() {
		// stop timer if there is one.
		if (this.timeoutTimer != null) {
			this.timeoutTimer.stop();
			// Clearing the reference keeps a later showSplash from restarting a stopped timer.
			this.timeoutTimer = null;
		}
		this.dispose();
	}

	/**
	 * Installs a timer that causes the splashscreen 
	 * to be disposed after the specified delay.
	 * @param delay - the delay in milliseconds, after which the splash will disappear
	 */
	public void disposeOnTimeout(int delay) {
		// create a timer with specified delay 
		// which results in a call to disposeSplash
		this.timeoutTimer = new Timer(delay, new ActionListener() {
	      public void actionPerformed(ActionEvent evt) {
	    	  disposeSplash();
	      }
		});
		// set repeats false - so we are only called once.
		this.timeoutTimer.setRepeats(false);
	}

	public void disposeOnClick() {
		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				disposeSplash();
			}
		});
	}

	
	// Test Program
	public static void main(String[] args) {
		URL bild = SplashScreen.class.getResource("jpg/splash_neu.jpg"); //$NON-NLS-1$
		SplashScreen splash = new SplashScreen(bild);
		splash.disposeOnClick();
		splash.showSplash();	
	}

}
