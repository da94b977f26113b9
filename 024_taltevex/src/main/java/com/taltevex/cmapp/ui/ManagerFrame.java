/*
 * Builds and drives the main client manager panel: a single-selection client list backed by the
 * shared client database, and a multi-selection session list whose model is swapped to the
 * selected client whenever the client selection changes. Buttons, mouse handlers and the public
 * actions all find their target through getSelectedClient and the session list's selected items.
 * They then either open profile, session, summary, graph or preference windows as CMWindow
 * children, or change the data and reset the selections. When child windows close, onChildClosed
 * refreshes the lists. The _logout flag links logout to onClose, so logging out closes the panel
 * without quitting the application.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.CMLogger;
import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.ClientDB;
import com.taltevex.clientmanager.model.ClientLoadException;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SessionLoadException;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.ErrorMessages;
import com.taltevex.clientmanager.ui.SimpleFileFilter;
import com.taltevex.clientmanager.ui.UIUtils;
import com.taltevex.cmapp.Archiver;
import com.taltevex.cmapp.CMApplication;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as the contents of a CMWindow, implementing the window framework's Contents, Adoptable,
 * Closable and Savable hooks alongside the user actions wired to its buttons.
 */
public class ManagerFrame extends JPanel implements CMWindow.Contents,
                                                    CMWindow.Adoptable,
                                                    CMWindow.Closable,
                                                    CMWindow.Savable
{
    /**
     * Its model is either the selected Client object or an empty DefaultListModel, so its items
     * are Client.SessionListItem values whenever a client is selected.
     */
    private JList           _sessionList;
    private JList           _clientList;

    /**
     * Kept as a field because showLaunchGameMenu places its popup relative to this button.
     */
    private JButton         _btnLaunch;

    /**
     * The shared database from ClientManager.getDatabase, also installed as the client list's
     * model, so a row index in _clientList is the same index passed to getElementAt here.
     */
    private ClientDB        _clientModel;
    /**
     * Supplies both the menu bar installed in onAdopted and the game popup used by the launch
     * button.
     */
    private ManagerMenu     _menu;

    /**
     * True while a logout is in progress, so that onClose does not quit the application; after
     * logout it holds whether the close succeeded.
     */
    private boolean         _logout;
    
    public ManagerFrame()
    {
        
        // Must run first, because it creates the lists and buttons that the rest of the
        // constructor configures.
        _initGUI();
        _clientModel = ClientManager.getDatabase();
        _menu = new ManagerMenu();
        _logout = false;
        
        // Setting the model and then selecting row 0 fires the client list's selection listener,
        // which loads that client's sessions.
        _clientList.setModel(_clientModel);
        if (_clientModel.getSize() > 0)
        {
            _clientList.setSelectedIndex(0);
        }
        
        // If the first client fails to load, the selection is dropped; clearing it fires the
        // listener again, and with no client selected the session list ends up with an empty
        // model.
        try { updateSessionList(); } 
        catch (ClientLoadException e)
        { 
            _clientList.setSelectedIndex(-1); 
        }
    }
    
    public JComponent getWidget()
    {
        return this;
    }

    public String getTitle()
    {
        return "TalteVex Client Manager";
    }
    
    public Dimension getInitialSize()
    {
        // Initial size in pixels: 700 wide by 450 high.
        return new Dimension(700,450);
    }
    
    public void onAdopted(CMWindow parent)
    {
        // Installs the menu bar composed by _menu on the window that adopts this panel.
        parent.setJMenuBar(_menu.compose());
    }
    
    public boolean onClose()
    {
        // Always allows the close; an ordinary close quits the whole application, while a close
        // started by logout leaves it running.
        if (!_logout)
        {
            CMApplication.quit();
        }
        
        return true;
    }
    
    /**
     * Failures here are only logged, since the user did not trigger this directly.
     */
    public void onChildClosed(CMWindow child)
    {
        try
        {
            if (child.getContents() instanceof ClientProfile)
            {
                ClientProfile prof = (ClientProfile)child.getContents();
                // Refreshes the database before getIndexOf so the lookup finds the client at its
                // current position after edits made in its profile; reselecting it then reloads
                // its sessions through the selection listener.
                _clientModel.refresh();
                _clientList.setSelectedIndex( 
                        _clientModel.getIndexOf(prof.getClient()));
            }
            else if (child.getContents() instanceof SessionView)
            {
                // A closed session view only affects the current client's sessions, so just the
                // session list is rebuilt.
                updateSessionList();
            }
        }
        catch (Exception e) { CMLogger.logException(e); }
    }

    public boolean logout()
    {
        // The flag is set before closing so that onClose, if the close reaches it, sees a logout
        // and does not quit. The close result then replaces the flag, so a refused close leaves it
        // false and a later ordinary close quits again.
        _logout = true; 
        _logout = CMWindow.close(this, false);
        return _logout;
    }
    
    public void createClient()
    {
        try
        {
            // Any failure here, including from addClient, is reported as a save error.
            Client c = _clientModel.addClient();
            // Scrolls the list so the new client's row is visible before its profile opens;
            // passing true shows the first-time notice.
            _clientList.ensureIndexIsVisible(_clientModel.getIndexOf(c));
            openProfileWindow(c, true);
        }
        catch (Exception ex)
        {
            ErrorMessages.showCouldntSaveData(ex);
        }
    }

    /**
     * Does nothing when no client is selected. A client that can't load is reported and
     * deselected, which also empties the session list through the selection listener.
     */
    public void showClientProfile()
    {
        try
        {
            Client c = getSelectedClient();
            if (c == null) return;
            
            openProfileWindow(c, false);
        } 
        catch (ClientLoadException ex) 
        { 
            ErrorMessages.showCouldntLoadClient(ex); 
            _clientList.clearSelection();
        } 
    }
    
    /**
     * Two failures are handled separately: a client that won't load is reported and deselected,
     * while an IO failure opening the folder only shows its message and keeps the selection.
     */
    public void showStorageDir()
    {
        try
        {
            Client c = getSelectedClient();
            if (c == null) return;
            
            try
            {
                // Opens the selected client's storage directory with the platform's external
                // opener.
                UIUtils.openExternalFile(c.getStorageDir(null));
            }
            catch (IOException e)
            {
                ErrorMessages.showCouldntOpenStorage(e);
            }
        } 
        catch (ClientLoadException ex) 
        { 
            ErrorMessages.showCouldntLoadClient(ex); 
            _clientList.clearSelection();
        }
    }

    public void archiveClient() 
    {           
        try
        {
            Client client = getSelectedClient();
            if (client == null) return;
            
            // Offers the client's name as the default file name and filters on the cmclient
            // extension; a cancelled dialog returns null and nothing is written.
            File archive = UIUtils.showSaveDialog(null, "Archive Client", null,
                    client.getName(), 
                    new SimpleFileFilter[] { 
                            new SimpleFileFilter("cmclient", 
                                    "Client Manager Client") });
            if (archive != null)
            {
                Archiver.archiveClient(client, archive);
            }
        }
        catch (IOException ex)
        {
            // A write failure keeps the client selected, whereas a load failure below clears the
            // selection.
            ErrorMessages.showCouldntSaveData(ex);
        }
        catch (ClientLoadException ex)
        {
            ErrorMessages.showCouldntLoadClient(ex); 
            _clientList.clearSelection();
        }
    }
    
    /**
     * Reads the archive first so its first and last names can be checked against the database
     * before anything is written. The user is informed, then the application logs out; the archive
     * is restored and the main window reopened only when logout returns a login screen. Any
     * failure along the way shows a single restore error.
     */
    public void restoreClient()
    {
        try
        {
            File archive = UIUtils.showOpenDialog(null, "Restore Client", null, 
                    new SimpleFileFilter("cmclient", "Archived Client Manager Client"));
            if (archive != null)
            {
                ClientDB db = ClientManager.getDatabase();
                
                Client info = Archiver.readArchivedClient(archive);
                // Defaults to taking the archived data, which is what applies when no client with
                // that name exists.
                boolean overwrite = true;
                
                try {
                    // The lookup is used only for its outcome: a ClientLoadException means no
                    // client has this key, so the conflict dialog is skipped.
                    db.getClient(ClientDB.getKeyForClientName(info.getFirstName(),
                        info.getLastName()));
                    
                    // if we're still here, the client already exists
                    int result = JOptionPane.showOptionDialog(null, 
                            "A client named '" + info.getName() + "' already exists.\n" +
                            "Where possible, Client Manager will keep data from both\n" +
                            "the current and archived versions.  But in some cases,\n" +
                            "this is not possible.\n\n" +
                            "In choosing one or the other, which do you want to keep?",
                            "Restore Client",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            new Object[] {"Current", "Archived", "Cancel"},
                            "Cancel");
                    // Results map to indices in the option array: 0 'Current' keeps the existing
                    // data (overwrite false), 1 'Archived' overwrites, and 2 'Cancel' or closing
                    // the dialog aborts before logging out.
                    if (result == 0) overwrite = false;
                    if (result == 1) overwrite = true;
                    if (result == 2 || result == JOptionPane.CLOSED_OPTION) return;
                }
                catch (ClientLoadException e) { } // no problem
                
                JOptionPane.showMessageDialog(null,
                        "Client Manager will now log out and back in to restore your client.",
                        "Restore Client",
                        JOptionPane.INFORMATION_MESSAGE);
                
                // A null login screen means the logout did not complete, and in that case nothing
                // is restored.
                LoginScreen ls = CMApplication.logout();
                if (ls != null)
                {
                    Archiver.restoreClient(archive, overwrite);
                    CMApplication.showMainWindow(ls);
                }
            }
        }
        catch (Exception ex)
        {
            ErrorMessages.showError("Client Manager couldn't restore your "
                    + "archived client.", "Couldn't Restore", ex);
        }
    }
    
    /**
     * Opens a services summary for the selected client. A session that fails to load aborts the
     * whole summary with a session error but keeps the client selected.
     */
    public void showServicesSummary()
    {
        try
        {
            Client c = getSelectedClient();
            if (c == null) return;
            
            try {
                ServicesSummary ss = new ServicesSummary(c);
                
                // When sessions are selected, each item is loaded with get and collected into a
                // set, and the summary shows only those; with no selection, the summary model is
                // left as constructed.
                Object[] sessions = _sessionList.getSelectedValues();
                HashSet sessSet = new HashSet();
                if (sessions != null && sessions.length > 0)
                {
                    for (int i = 0; i < sessions.length; i++)
                    {
                        Client.SessionListItem sli = (Client.SessionListItem)sessions[i];
                        sessSet.add(sli.get());
                    }
                    
                    ss.getModel().setShownSessions(sessSet);
                }
                
                new CMWindow(ss).setVisible(true);
            } catch (SessionLoadException e) { ErrorMessages.showCouldntLoadSession(e); }
        } 
        catch (ClientLoadException ex) 
        { 
            ErrorMessages.showCouldntLoadClient(ex); 
            _clientList.clearSelection();
        } 
    }
    
    /**
     * Confirms with a warning whose default button is 'Don't Remove'; only the first option,
     * 'Remove', maps to YES_OPTION (0). The actual removal goes through removeClient(Client).
     */
    public void removeClient()
    {
        try
        {
            Client currClient = getSelectedClient();
            if (currClient != null)
            {
                int response = 
                    JOptionPane.showOptionDialog(this,
                                                  "Are you sure you want to remove this client?\n" +
                                                  "This action is completely irreversible!\n" +
                                                  "All sessions and associated information will be lost!",
                                                  "Remove this client?",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  new String[] { "Remove", "Don't Remove" },
                                                  "Don't Remove");
                if (response == JOptionPane.YES_OPTION)
                {
                    removeClient(currClient);
                    _clientList.clearSelection();
                }
            }
        } 
        catch (ClientLoadException ex) 
        { 
            ErrorMessages.showCouldntLoadClient(ex); 
            _clientList.clearSelection();
        } 
    }

    /**
     * Requires a selected client and tells the user if there is none. Load errors clear the client
     * selection; any other error is reported as a save failure.
     */
    public void createSession()
    {
        try
        {
            Client currClient = getSelectedClient();
            if (currClient == null)
            {
                JOptionPane.showMessageDialog(this,
                        "Please select a client from the client list.",
                        "New Session",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The new session is dated new SimpleDate() and opened immediately, which also selects
            // it in the session list.
            Session s = currClient.addSession(new SimpleDate());
            openSessionWindow(s);
        }
        catch (ClientLoadException exc) { ErrorMessages.showCouldntLoadClient(exc); _clientList.clearSelection(); } 
        catch (Exception ex)            { ErrorMessages.showCouldntSaveData(ex); }
    }

    /**
     * Opens one window per selected session in list order; with nothing selected the loop does not
     * run. A session that fails to load is reported and the remaining ones still open.
     */
    public void showSessions()
    {
        Object[] slis = _sessionList.getSelectedValues();

        for (int i = 0; i < slis.length; i++)
        {
            Client.SessionListItem sli = (Client.SessionListItem)slis[i];
            try
            {
                CMWindow win = openSessionWindow(sli.get());
                // Cascades the windows by 20 pixels per position; for example, the third selection
                // (i = 2) is moved 40 pixels right and down from where raiseOrShow placed it.
                win.setLocation( win.getX() + 20*i, win.getY() + 20*i );
            }
            catch (SessionLoadException ex)
            {
                ErrorMessages.showCouldntLoadSession(ex);
            }
        }
    }
    
    /**
     * Opens the graph list for the selected client as a child window; a load failure is reported
     * and clears the client selection.
     */
    public void showGraphList()
    {
        try
        {
            Client client = getSelectedClient();
            GraphList gl = new GraphList(client);
            CMWindow.raiseOrShow(this, new CMWindow(gl));
        }
        catch (ClientLoadException e)
        {
            ErrorMessages.showCouldntLoadClient(e);
            _clientList.clearSelection();
        }
    }
    
    /**
     * The confirmation text is singular or plural depending on how many sessions are selected, and
     * both dialogs default to 'Don't Remove'.
     */
    public void removeSessions()
    {
        try
        {
            Client currClient = getSelectedClient();

            // Starts as CANCEL_OPTION so that only an explicit 'Remove' (YES_OPTION) leads to
            // deletion.
            int response = JOptionPane.CANCEL_OPTION;

            // Returns silently when no session is selected.
            if (_sessionList.getSelectedValues().length <= 0)
            {
                return;
            }
            else if (_sessionList.getSelectedValues().length > 1)
            {
                response =
                    JOptionPane.showOptionDialog(this,
                                                  "Are you sure you want to remove these sessions?  This change cannot be undone.",
                                                  "Remove these sessions?",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  new String[] { "Remove", "Don't Remove" },
                                                  "Don't Remove");
            }
            else
            {
                 response = 
                    JOptionPane.showOptionDialog(this,
                                                  "Are you sure you want to remove this session?  This change cannot be undone.",
                                                  "Remove this session?",
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.WARNING_MESSAGE,
                                                  null,
                                                  new String[] { "Remove", "Don't Remove" },
                                                  "Don't Remove");
            }


            if (response == JOptionPane.YES_OPTION)
            {
                Object[] selections = _sessionList.getSelectedValues();

                for (int itr = 0; itr < selections.length; itr++)
                {
                    // Each session is removed by its date rather than by list index, so removing
                    // one does not shift the lookup of the others.
                    currClient.removeSession(((Client.SessionListItem)selections[itr]).getDate());
                }

                _sessionList.clearSelection();
            }
        } catch (ClientLoadException ex) 
        { 
            ErrorMessages.showCouldntLoadClient(ex); 
            _sessionList.clearSelection();
        }
    }
    
    /**
     * Merges only after an explicit 'Merge' answer, and the default button is 'Don't Merge'.
     */
    public void mergeSessions()
    {
        try
        {
            Client currClient = getSelectedClient();
            
            int response = JOptionPane.CANCEL_OPTION;

            // Needs at least two selected sessions; otherwise it returns quietly.
            if (_sessionList.getSelectedValues().length <= 1)
            {
                return;
            }
            else
            {
                response = JOptionPane.showOptionDialog(this,
                         "This will merge all the selected sessions (including\n"
                       + "their notes and collected data) into one session.\n"
                       + "Are you sure you want to do this?\n\n"
                       + "This change cannot be undone.",
                       "Merge these sessions?",
                       JOptionPane.YES_NO_OPTION,
                       JOptionPane.WARNING_MESSAGE,
                       null,
                       new String[] { "Merge", "Don't Merge" },
                       "Don't Merge");
            }

            if (response != JOptionPane.YES_OPTION)
            {
                return;
            }
            
            Object[] selections = _sessionList.getSelectedValues();
            
            // Loads every selected item up front, so a load failure aborts before any merge runs.
            Session[] sessions = new Session[selections.length];
            for (int i = 0; i < selections.length; i++)
                sessions[i] = ((Client.SessionListItem)selections[i]).get();
            
            // merge all the sessions into the first one
            for (int i = 1; i < sessions.length; i++)
            {
                // With three selections A, B and C in list order, B is merged into A and then C
                // into A, leaving A as the single combined session.
                sessions[0].merge(sessions[i]);
            }
            
            // After clearing, the first session's item is looked up again by its date and
            // selected; the true argument scrolls it into view.
            _sessionList.clearSelection();
            _sessionList.setSelectedValue(
                    currClient.getSessionListItemFor(sessions[0].getDate()), true);
        } 
        catch (SessionLoadException ex) { ErrorMessages.showCouldntLoadSession(ex); _sessionList.clearSelection(); } 
        catch (ClientLoadException ex)  { ErrorMessages.showCouldntLoadClient(ex); _sessionList.clearSelection(); }
    }
    
    public void showLaunchGameMenu()
    {
        // Only the menu's popup is used, shown at x 0 and y equal to the button height, so it
        // opens just below the launch button.
        JMenu m = _menu.makeGameMenu("", '0');
        JPopupMenu pop = m.getPopupMenu();
        pop.show(_btnLaunch, 0, _btnLaunch.getHeight());
    }
    
    /**
     * Called by the client list's selection listener, so every change of client selection rebuilds
     * the session list from the selected client.
     */
    public void updateSessionList() throws ClientLoadException
    {
        Client currClient = getSelectedClient();
        if (currClient == null)
        {
            _sessionList.setModel(new DefaultListModel());
        }
        else
        {
            // The Client object itself serves as the session list's model.
            _sessionList.setModel(currClient);
        }
    }
    
    /**
     * When firstTime is true, a password-protection and confidentiality notice is shown over the
     * new profile window; createClient passes true and the other callers pass false.
     */
    public void openProfileWindow(Client c, boolean firstTime)
    {
        CMWindow win = new CMWindow(new ClientProfile(c));
        CMWindow.raiseOrShow(this, win);
        if (firstTime)
        {
            JOptionPane.showMessageDialog(win,
                "This program is password protected. The level of security\n"
                + "this provides may not meet the HIPPA requirements for\n"
                + "confidentiality at your location. If so, you should\n"
                + "substitute code names or numbers for actual client names.\n");
        }
    }
    
    /**
     * Syncs both lists to the session before showing it. The client is selected first, which fires
     * the selection listener and swaps in that client's session model; only then can the session's
     * item be selected in that model.
     */
    public CMWindow openSessionWindow(Session s)
    {
        Client c = s.getClient();
        Client.SessionListItem sli = c.getSessionListItemFor(s.getDate());
        SessionView sv = new SessionView(s);
        
        CMLogger.logDebug( "sli is " + sli );

        _clientList.setSelectedValue( c.getName(), true );
        _sessionList.setSelectedValue( sli, true );
        // Moves focus to the session list; the returned window lets showSessions offset it.
        _sessionList.requestFocus();
        return CMWindow.raiseOrShow(this, new CMWindow(sv));
    }
    
    public void openPrefsWindow()
    {
        PrefsWindow pf = new PrefsWindow();
        // Opens preferences as a child window through raiseOrShow.
        CMWindow.raiseOrShow(this, new CMWindow(pf));
    }

    /**
     * Reports no unsaved data, because edits are written through the model calls in each action
     * rather than held in this panel.
     */
    public boolean hasUnsavedData()
    {
        return false;
    }
    
    public void save() { }

    /**
     * Refreshes the database and rebuilds the session list; failures are logged without a dialog
     * and clear the client selection.
     */
    public void reloadData()
    {
        try 
        { 
            _clientModel.refresh();
            updateSessionList();
        } 
        catch (ClientLoadException ex) 
        { 
            CMLogger.logException(ex); 
            _clientList.clearSelection();
        }
    }

    /**
     * Removes the client, then clears the selection and rebuilds the session list, which leaves it
     * empty. Errors are only logged, so a failed removal shows the user no message.
     */
    public void removeClient(Client c)
    {
        try
        {
            _clientModel.removeClient(c);
            
            _clientList.clearSelection();
            updateSessionList();
        }
        catch (Exception e) { CMLogger.logException(e); }
    }

    /**
     * Returns null when no row is selected. Otherwise it maps the selected row to the database's
     * ClientListItem and loads the client with get, which is the source of ClientLoadException.
     */
    public Client getSelectedClient()
        throws ClientLoadException
    {
        if (_clientList.getSelectedIndex() == -1)
        {
            return null;
        }
        else
        {
            ClientDB.ClientListItem clientKey = 
                (ClientDB.ClientListItem)_clientModel.getElementAt(_clientList.getSelectedIndex());
            return clientKey.get();
        }
    }

    /**
     * Returns the session at the session list's selected index, which is the lowest one under
     * multiple selection, or null when either list has no selection. A client load failure is
     * wrapped in a SessionLoadException.
     */
    public Session getSelectedSession()
        throws SessionLoadException
    {
        try
        {
            int idx = _sessionList.getSelectedIndex();
            Client c = getSelectedClient();
            
            if (idx == -1)
            {
                return null;
            }
            else if (c == null)
            {
                return null;
            }
            else
            {
                // Indexes the selected client's own model, which is the session list's model, so
                // the row index matches.
                Client.SessionListItem li = (Client.SessionListItem)c.getElementAt(idx);
                return li.get();
            }
        }
        catch (ClientLoadException ex)
        {
            throw new SessionLoadException (ex, null, "");
        }
    }

    /**
     * Lays out a two-column grid: the client panel in column 0, the session panel in column 1, and
     * the launch button below the session panel. Both panels have weight 1.0 in each direction, so
     * they share extra space evenly and grow with the window.
     */
    private void _initGUI() {
        this.setLayout(new GridBagLayout());
        {
            JPanel clientPanel = new JPanel();
            clientPanel.setBorder(new TitledBorder(null, "Clients:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            clientPanel.setLayout(new GridBagLayout());
            GridBagConstraints clientPanelConstraints = new GridBagConstraints();
            clientPanelConstraints.fill = GridBagConstraints.BOTH;
            clientPanelConstraints.weighty = 1.0;
            clientPanelConstraints.weightx = 1.0;
            clientPanelConstraints.insets = new Insets(3, 3, 3, 3);
            clientPanelConstraints.gridy = 0;
            clientPanelConstraints.gridx = 0;
            this.add(clientPanel, clientPanelConstraints);
            {
                JScrollPane clientScrollPane = new JScrollPane();
                GridBagConstraints clientScrollConstraints = new GridBagConstraints();
                clientScrollConstraints.fill = GridBagConstraints.BOTH;
                clientScrollConstraints.weighty = 1.0;
                clientScrollConstraints.weightx = 1.0;
                // Spans three columns so the list sits above the whole row of New, Profile and
                // Remove buttons.
                clientScrollConstraints.gridwidth = 3;
                clientScrollConstraints.insets = new Insets(3, 3, 3, 3);
                clientScrollConstraints.gridy = 0;
                clientScrollConstraints.gridx = 0;
                clientPanel.add(clientScrollPane, clientScrollConstraints);
                {
                    _clientList = new JList();
                    // Single selection, because every client action works on one client.
                    _clientList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    // Each change of client selection rebuilds the session list; a load failure
                    // clears the selection, which fires this listener again and ends with an empty
                    // session list.
                    _clientList.addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            try { updateSessionList(); } 
                            catch (ClientLoadException ex) 
                            { 
                                ErrorMessages.showCouldntLoadClient(ex);
                                _clientList.clearSelection();
                            }
                        }
                    });
                    // A double click on a row opens that client's profile; a single click where
                    // locationToIndex gives -1 clears the selection and rebuilds the session list.
                    _clientList.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent evt) {
                            try {
                                int index = _clientList.locationToIndex(evt.getPoint());
                                if (evt.getClickCount() == 2) {
                                    if (index >= 0) {
                                        Object value = _clientModel.getClient(index);
                                        
                                        openProfileWindow((Client)value, false);
                                    }
                                } else if (index == -1)
                                {
                                    _clientList.clearSelection();
                                    updateSessionList();
                                }
                            }
                            catch (ClientLoadException e) { ErrorMessages.showCouldntLoadClient(e); } 
                        }
                    });
                    clientScrollPane.setViewportView(_clientList);
                }
            }
            {
                JButton clientNew = new JButton();
                clientNew.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        createClient();
                    }
                });
                clientNew.setText("New");
                clientNew.setMnemonic('n');
                GridBagConstraints clientNewConstraints = new GridBagConstraints();
                clientNewConstraints.fill = GridBagConstraints.HORIZONTAL;
                // The three buttons have equal weightx, so they split the panel's width evenly.
                clientNewConstraints.weightx = 1.0;
                clientNewConstraints.insets = new Insets(3, 3, 3, 3);
                clientNewConstraints.gridy = 1;
                clientNewConstraints.gridx = 0;
                clientPanel.add(clientNew, clientNewConstraints);
            }
            {
                JButton clientProfile = new JButton();
                clientProfile.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        showClientProfile();
                    }
                });
                clientProfile.setText("Profile");
                clientProfile.setMnemonic('p');
                GridBagConstraints clientProfileConstraints = new GridBagConstraints();
                clientProfileConstraints.fill = GridBagConstraints.HORIZONTAL;
                clientProfileConstraints.weightx = 1.0;
                clientProfileConstraints.insets = new Insets(3, 3, 3, 3);
                clientProfileConstraints.gridy = 1;
                clientProfileConstraints.gridx = 1;
                clientPanel.add(clientProfile, clientProfileConstraints);
            }
            {
                JButton clientRemove = new JButton();
                clientRemove.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        removeClient();
                    }
                });
                clientRemove.setText("Remove");
                clientRemove.setMnemonic('r');
                GridBagConstraints clientRemoveConstraints = new GridBagConstraints();
                clientRemoveConstraints.fill = GridBagConstraints.HORIZONTAL;
                clientRemoveConstraints.weightx = 1.0;
                clientRemoveConstraints.insets = new Insets(3, 3, 3, 3);
                clientRemoveConstraints.gridy = 1;
                clientRemoveConstraints.gridx = 2;
                clientPanel.add(clientRemove, clientRemoveConstraints);
                
            }
        }
        {
            JPanel sessionPanel = new JPanel();
            sessionPanel.setBorder(new TitledBorder(null, "Session History:", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            GridBagConstraints sessionPanelConstraints = new GridBagConstraints();
            sessionPanelConstraints.fill = GridBagConstraints.BOTH;
            sessionPanelConstraints.weighty = 1.0;
            sessionPanelConstraints.weightx = 1.0;
            sessionPanelConstraints.gridy = 0;
            sessionPanelConstraints.gridx = 1;
            sessionPanelConstraints.insets = new Insets(3, 3, 3, 3);
            this.add(sessionPanel, sessionPanelConstraints);
            sessionPanel.setLayout(new GridBagLayout());
            {
                JScrollPane sessionScrollPane = new JScrollPane();
                GridBagConstraints sessionScrollConstraints = new GridBagConstraints();
                sessionScrollConstraints.fill = GridBagConstraints.BOTH;
                sessionScrollConstraints.weightx = 1.0;
                sessionScrollConstraints.weighty = 1.0;
                // Spans the four session buttons placed in the row below it.
                sessionScrollConstraints.gridwidth = 4;
                sessionScrollConstraints.insets = new Insets(3, 3, 3, 3);
                sessionScrollConstraints.gridy = 0;
                sessionScrollConstraints.gridx = 0;
                sessionPanel.add(sessionScrollPane, sessionScrollConstraints);
                {
                    _sessionList = new JList();
                    _sessionList.addMouseListener(new MouseAdapter() {
                        public void mouseClicked(MouseEvent evt) {
                            // A double click opens every selected session, not only the one that
                            // was clicked.
                            if (evt.getClickCount() == 2) {
                                showSessions();
                            }
                        }
                    });
                    // Multiple selection lets View, Remove, merging and the services summary act
                    // on several sessions at once.
                    _sessionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    sessionScrollPane.setViewportView(_sessionList);
                }
            }
            {
                JButton sessionNew = new JButton();
                sessionNew.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        createSession();
                    }
                });
                sessionNew.setText("New");
                // Uses 'w' because the client New button already uses 'n'.
                sessionNew.setMnemonic('w');
                GridBagConstraints sessionNewConstraints = new GridBagConstraints();
                sessionNewConstraints.fill = GridBagConstraints.HORIZONTAL;
                sessionNewConstraints.weightx = 1.0;
                sessionNewConstraints.insets = new Insets(3, 3, 3, 3);
                sessionNewConstraints.gridy = 1;
                sessionNewConstraints.gridx = 0;
                sessionPanel.add(sessionNew, sessionNewConstraints);
            }
            {
                JButton sessionView = new JButton();
                sessionView.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        showSessions();
                    }
                });
                sessionView.setText("View");
                sessionView.setMnemonic('v');
                GridBagConstraints sessionViewConstraints = new GridBagConstraints();
                sessionViewConstraints.fill = GridBagConstraints.HORIZONTAL;
                sessionViewConstraints.weightx = 1.0;
                sessionViewConstraints.insets = new Insets(3, 3, 3, 3);
                sessionViewConstraints.gridy = 1;
                sessionViewConstraints.gridx = 1;
                sessionPanel.add(sessionView, sessionViewConstraints);
            }
            {
                JButton showGraphList = new JButton();
                showGraphList.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        showGraphList();
                    }
                });
                showGraphList.setText("Graphs");
                showGraphList.setMnemonic('g');
                GridBagConstraints showGraphListConstraints = new GridBagConstraints();
                showGraphListConstraints.fill = GridBagConstraints.HORIZONTAL;
                showGraphListConstraints.weightx = 1.0;
                showGraphListConstraints.insets = new Insets(3, 3, 3, 3);
                showGraphListConstraints.gridy = 1;
                showGraphListConstraints.gridx = 2;
                sessionPanel.add(showGraphList, showGraphListConstraints);
            }
            {
                JButton sessionRemove = new JButton();
                sessionRemove.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        removeSessions();
                    }
                });
                sessionRemove.setText("Remove");
                // Uses 'e' because the client Remove button already uses 'r'.
                sessionRemove.setMnemonic('e');
                GridBagConstraints sessionRemoveConstraints = new GridBagConstraints();
                sessionRemoveConstraints.fill = GridBagConstraints.HORIZONTAL;
                sessionRemoveConstraints.weightx = 1.0;
                sessionRemoveConstraints.insets = new Insets(3, 3, 3, 3);
                sessionRemoveConstraints.gridy = 1;
                sessionRemoveConstraints.gridx = 3;
                sessionPanel.add(sessionRemove, sessionRemoveConstraints);
            }
        }
        {
            _btnLaunch = new JButton();
            _btnLaunch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    showLaunchGameMenu();
                }
            });
            _btnLaunch.setText("Launch Game...");
            _btnLaunch.setMnemonic('l');
            GridBagConstraints btnLaunchConstraints = new GridBagConstraints();
            // Anchored east with no fill, so the button keeps its natural size at the right edge
            // of column 1.
            btnLaunchConstraints.anchor = GridBagConstraints.EAST;
            btnLaunchConstraints.insets = new Insets(3, 3, 3, 3);
            btnLaunchConstraints.gridy = 1;
            btnLaunchConstraints.gridx = 1;
            this.add(_btnLaunch, btnLaunchConstraints);
        }

    }
}
