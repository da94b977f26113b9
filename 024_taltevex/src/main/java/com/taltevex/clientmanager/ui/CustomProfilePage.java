package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.SaveFailedException;

import javax.swing.JComponent;

/** A page of profile UI with its own title and widget, which can reload
 ** and save its data.
 **/
public interface CustomProfilePage {
  /** Returns the title of this page.  The title shows up in the list
   ** box, so feel free not to put in extra text. **/
  public String     getTitle();

  /** Returns a component for this page. **/
  public JComponent getWidget();

  /** Called when the page should refresh its data. **/
  public void       reloadData();

  /** Mirror of CMWindow.Savable.hasUnsavedData().  Called to see if the user
   ** has entered any changes that need to be saved. **/
  public boolean    hasUnsavedData();

  /** Mirror of CMWindow.Savable.save().  Asks the UI to save its entries
   ** in whatever format it needs to be synchronized with the client
   ** (i.e. values will be committed to some model object). **/
  public void       save() throws SaveFailedException;
}
