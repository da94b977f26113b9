package com.taltevex.cmapp;

import com.taltevex.clientmanager.ui.ErrorMessages;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * A custom EventQueue to allow CM to report unexpected errors to the user.
 */

public class CMEventQueue extends EventQueue
  {
  protected void dispatchEvent(AWTEvent event)
    {
    // Throwable is caught, so Errors raised in handlers are shown to the user too, and the event
    // thread keeps running.
    try
      { super.dispatchEvent(event); }

    catch (Throwable t)
      { ErrorMessages.showUnexpectedError(t); }
    }
  }
