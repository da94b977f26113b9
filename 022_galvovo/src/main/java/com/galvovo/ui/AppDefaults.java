/*
 * Reads string entries as key strokes or their key codes, e.g. "ctrl S"; absent or unparsable
 * entries give null.
 */
package com.galvovo.ui;

import javax.swing.KeyStroke;
import javax.swing.UIDefaults;

public class AppDefaults extends UIDefaults {

	private static final long serialVersionUID = 1L;

	public KeyStroke getKeyStroke(String key) {
		return KeyStroke.getKeyStroke(getString(key));
	}
	public Integer getKeyCode(String key) {
		KeyStroke value = getKeyStroke(key);
		return value != null ? new Integer(value.getKeyCode()) : null;
	}
}
