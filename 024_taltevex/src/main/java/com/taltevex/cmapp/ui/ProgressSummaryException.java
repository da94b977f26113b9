/*
 * Checked exception that carries only a message string.
 */
package com.taltevex.cmapp.ui;

public class ProgressSummaryException extends Exception {
	public ProgressSummaryException(String msg)
	{
		super(msg);
	}
}
