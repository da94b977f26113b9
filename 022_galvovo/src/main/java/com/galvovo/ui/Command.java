package com.galvovo.ui;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * This class creates Action objects from methods looked up by name, that can be used e.g. by
 * menu items, buttons, etc.
 *
 */
public class Command extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String methodName;
	private final Object target;
	
	public static final String BUTTON_ICON = "ButtonIcon";
	private static final String[] actionKeys = new String[] {
								Action.NAME,
								Action.SHORT_DESCRIPTION,
								Action.LONG_DESCRIPTION,
								Action.SMALL_ICON,
								Action.ACTION_COMMAND_KEY,
								Action.ACCELERATOR_KEY,
								Action.MNEMONIC_KEY,
								BUTTON_ICON};
	
	public Command(String name) {
		super(name);
		methodName = null;
		target = null;
	}
	
	/**
	 *
	 * @param target object which supplies the action method
	 * @param action name of the action method
	 * @param defaults defaults object to populate the action
	 * @param select if true the method is looked up immediately after creation
	 */
	public Command(Object target, String action, AppDefaults defaults,
			boolean select) {
		super(action);					// name of the action is the method
		methodName = action;
		this.target = target;
		// With select set, a missing method is found at construction, where retrieveMethod exits
		// the program.
		if (select && action != null) {
				retrieveMethod();
		}
		for (String key : actionKeys) {	// retrieve action properties from defaults
			String sKey = action + '.' + key;
			// Identity compare is valid because key comes from actionKeys, which holds these same
			// constants.
			if (key == Action.MNEMONIC_KEY) {
				// A mnemonic needs a key code, not the keystroke itself.
				putValue(key, defaults.getKeyCode(sKey));
			} else if (key == Action.ACCELERATOR_KEY) { 
				putValue(key, defaults.getKeyStroke(sKey));
			} else if (key == BUTTON_ICON) {
				// The stored value is a resource path relative to this class.
				putValue(BUTTON_ICON, getIcon(defaults.get(sKey)));
			} else {
				putValue(key, defaults.get(sKey));
			}
		}
	}
	
	private ImageIcon getIcon(Object object) {
		return object == null ? null : new ImageIcon(Command.class.getResource(object.toString()));
	}
	
	public Command(Object target, String action, AppDefaults defaults) {
		this(target, action, defaults, true);
	}

	/**
	 * A method with no parameters wins over one taking an ActionEvent; if neither is found, the
	 * process ends.
	 */
	private Method retrieveMethod() {
		Method method = null;
		Class<?> cls = target.getClass();
		try {			// try method without parameters first
			method = cls.getMethod(methodName);
		} catch (NoSuchMethodException e) {
			try {		// then try method with ActionEvent as parameter
				method = cls.getMethod(methodName, ActionEvent.class);
			} catch (Exception e1) {
				System.err.println(e1);
				e1.printStackTrace();
				System.exit(-1);
			}
		}
		return method;
	}
	
	protected void actionFailed(ActionEvent e, Exception xc) {
		System.err.println(e);
		xc.printStackTrace();
	}
	
	/**
	 * The method is looked up on every action, so the target's class decides at call time;
	 * Commands created by name only do nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (target != null && methodName != null) {
			Method method = retrieveMethod();
			try {
				// Parameter count picks the call form that retrieveMethod found.
				if (method.getGenericParameterTypes().length == 0) {
					method.invoke(target);
				} else
					method.invoke(target, e);
			} catch (Exception xc) {
				actionFailed(e, xc);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append('[');
		String sep = "";
		for (String key : actionKeys) {
			sb.append(sep).append(key).append('=').append(getValue(key));
			sep = "|";
		}
		sb.append(']');
		return sb.toString();
	}
}
