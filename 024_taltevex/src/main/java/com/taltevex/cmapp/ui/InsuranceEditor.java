/*
 * Shows one InsuranceInfo record as an editable Swing form and implements the window callbacks
 * that load, compare and store it. The constructor builds the widgets in _initGUI and then
 * configures them, but does not fill them; reloadData copies every model field into its widget and
 * setInsuranceInfo calls it after swapping the record. hasUnsavedData compares the widgets with
 * the record without changing it, and save copies the widgets back into the same record. The
 * record in _info is shared state that every one of these methods reads, so it must not be null
 * when they run.
 */
package com.taltevex.cmapp.ui;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.SaveFailedException;
import com.taltevex.clientmanager.model.InsuranceInfo;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.clientmanager.ui.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerDateModel;
import javax.swing.border.TitledBorder;

public class InsuranceEditor extends JPanel implements CMWindow.Savable, CMWindow.DefaultButtons {
    /**
     * A checked box means the record has a birthdate and the spinner holds it; while unchecked,
     * save stores null and ignores the spinner value.
     */
    private JCheckBox _wSubscriberBirthdateEnabled;
    private JSpinner _wSubscriberBirthdate;
    private JTextArea _wInsuranceAddress;
    private JTextField _wInsurancePhone;
    private JTextField _wInsuranceCompany;
    private JTextField _wInsuranceID;
    private JTextField _wGroupCode;
    private JTextField _wSubscriberName;
    private JTextField _wPriorAuthNum;
    
    /**
     * The record reloadData reads from, hasUnsavedData compares against and save writes into;
     * edits reach it only through save.
     */
    private InsuranceInfo _info;
    
    public InsuranceEditor() {
        // Passes a fresh empty record so that _info is not null for reloadData, hasUnsavedData and
        // save.
        this(new InsuranceInfo());
    }
    
    public InsuranceEditor(InsuranceInfo info) {
        super();
        _info = info;
        // The widget fields are null until _initGUI returns, so the setup calls below must come
        // after it.
        _initGUI();
    
        UIUtils.rebindTab(_wInsuranceAddress);
        
        // JSpinner.DateEditor needs the SpinnerDateModel that _initGUI installs, so this editor
        // can only be set once the model is in place.
        _wSubscriberBirthdate.setEditor(new JSpinner.DateEditor(_wSubscriberBirthdate, ClientManager.getPrefs().getDateFormat()));
        UIUtils.enabledBuddy(_wSubscriberBirthdateEnabled, _wSubscriberBirthdate, true);
    }
    
    /**
     * Return the InsuranceInfo being edited/viewed by this object. Note that
     * if insurance info was not created as part of the constructor, the return
     * value may be null.
     * @return An InsuranceInfo, or null.
     */
    public InsuranceInfo getInsuranceInfo() {
        return _info;
    }
    
    /**
     * Set the info being edited/viewed by this object.
     * @param info An insurance info to set.
     */
    public void setInsuranceInfo(InsuranceInfo info) {
        // Replaces the record and refreshes every widget from it right away, so any edits not yet
        // saved to the previous record are discarded.
        _info = info;
        reloadData();
    }
    
    /////////
    // Savable Implementation
    /////////
    
    public String getTitle() {
        return "Insurance Information";
    }
    
    public Dimension getInitialSize() {
        return new Dimension(500, 400);
    }
    
    public JComponent getWidget() {
        return this;
    }
    
    public void reloadData() {
        // A null field shows as an empty box, because JTextComponent.setText(null) just removes
        // the old text.
        _wSubscriberName.setText(_info.getSubscriber());
        // The checkbox state mirrors whether the record has a birthdate; hasUnsavedData relies on
        // this to report a mismatch.
        if(_info.getSubscriberBirthdate() != null) {
            _wSubscriberBirthdateEnabled.setSelected(true);
            _wSubscriberBirthdate.getModel().setValue(_info.getSubscriberBirthdate().toDate());
        } else {
            _wSubscriberBirthdateEnabled.setSelected(false);
            // With no stored birthdate the spinner still needs a Date, so it gets the epoch; since
            // the box is unchecked, save discards this value.
            _wSubscriberBirthdate.getModel().setValue(new Date(0));
        }
        _wInsuranceCompany.setText(_info.getCompany());
        _wInsuranceID.setText(_info.getID());
        _wGroupCode.setText(_info.getGroupCode());
        _wPriorAuthNum.setText(_info.getPriorAuthNum());
        _wInsurancePhone.setText(_info.getPhone());
        _wInsuranceAddress.setText(_info.getAddress());
        
        // Runs only after every text has been set, so each call acts on the freshly loaded value.
        UIUtils.selectAllText(_wSubscriberName);
        UIUtils.selectAllText(_wInsuranceCompany);
        UIUtils.selectAllText(_wInsuranceID);
        UIUtils.selectAllText(_wGroupCode);
        UIUtils.selectAllText(_wPriorAuthNum);
        UIUtils.selectAllText(_wInsurancePhone);
        UIUtils.selectAllText(_wInsuranceAddress);
    }
    
    /**
     * Compares each widget with the stored value; a field whose stored value is null is compared
     * as an empty string, so text typed into it is reported as changed.
     */
    public boolean hasUnsavedData() {
        // The record's value is compared as an empty string when null, so a null subscriber and an
        // empty box count as equal and the form is not flagged as changed.
        if( !(_info.getSubscriber() == null ? "" : _info.getSubscriber()).equals(_wSubscriberName.getText())) {
            return true;
        }
        // Example: the record has no birthdate and the user checks the box, giving false != true,
        // so the form is reported changed before the spinner is looked at.
        if( (_info.getSubscriberBirthdate() != null) != _wSubscriberBirthdateEnabled.isSelected()) {
            return true;
        }
        // This runs only when the check above found the box state equal to the stored state. When
        // the record has no birthdate the box is unchecked, and the spinner value is ignored just
        // as save ignores it.
        if( _info.getSubscriberBirthdate() != null && !_info.getSubscriberBirthdate().equals(new SimpleDate((Date)_wSubscriberBirthdate.getModel().getValue(), false))) {
            return true;
        }
        if( !(_info.getCompany() == null ? "" : _info.getCompany()).equals(_wInsuranceCompany.getText())) {
            return true;
        }
        if( !(_info.getID() == null ? "" : _info.getID()).equals(_wInsuranceID.getText())) {
            return true;
        }
        if( !(_info.getGroupCode() == null ? "" : _info.getGroupCode()).equals(_wGroupCode.getText())) {
            return true;
        }
        if( !(_info.getPriorAuthNum() == null ? "" : _info.getPriorAuthNum()).equals(_wPriorAuthNum.getText())) {
            return true;
        }
        if( !(_info.getPhone() == null ? "" : _info.getPhone()).equals(_wInsurancePhone.getText())) {
            return true;
        }
        if( !(_info.getAddress() == null ? "" : _info.getAddress()).equals(_wInsuranceAddress.getText())) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes every widget into the record. getText returns "" for an empty box, so a field that
     * was null before loading is stored as an empty string after a save.
     */
    public void save() throws SaveFailedException {
        _info.setSubscriber(_wSubscriberName.getText());
        if(_wSubscriberBirthdateEnabled.isSelected()) {
            // The spinner value is taken from the model as a Date, which the SpinnerDateModel
            // installed in _initGUI provides.
            _info.setSubscriberBirthdate(new SimpleDate((Date)_wSubscriberBirthdate.getModel().getValue(), false));
        } else {
            // An unchecked box clears any stored birthdate, whatever date the spinner shows.
            _info.setSubscriberBirthdate(null);
        }
        _info.setCompany(_wInsuranceCompany.getText());
        _info.setID(_wInsuranceID.getText());
        _info.setGroupCode(_wGroupCode.getText());
        _info.setPriorAuthNum(_wPriorAuthNum.getText());
        _info.setPhone(_wInsurancePhone.getText());
        _info.setAddress(_wInsuranceAddress.getText());
    }
    
    /**
     * Initialize the GUI components.
     */
    private void _initGUI() {
        // The outer grid has two rows: row 0 holds the prior-authorization label and field, and
        // row 1 holds the subscriber panel across both columns.
        setLayout(new GridBagLayout());
        JLabel priorAuthLabel = new JLabel();
        priorAuthLabel.setDisplayedMnemonic(KeyEvent.VK_Z);
        priorAuthLabel.setText("Prior Authorization No.:");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridx = 0;
        add(priorAuthLabel, gridBagConstraints2);
        _wPriorAuthNum = new JTextField();
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        // Only the field column has horizontal weight, so extra width goes to the field and the
        // label keeps its preferred width.
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.gridx = 1;
        add(_wPriorAuthNum, gridBagConstraints5);
        JPanel subscriberPanel = new JPanel();
        subscriberPanel.setBorder(new TitledBorder(null, "Subscriber Information", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        subscriberPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        // With vertical weight 1 and BOTH fill, the subscriber panel takes all extra height, so
        // the prior-authorization row keeps its preferred height.
        gridBagConstraints3.weighty = 1.0;
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridx = 0;
        add(subscriberPanel, gridBagConstraints3);
        _wSubscriberName = new JTextField();
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.gridx = 1;
        // The subscriber panel is filled out of visual order; the gridy values alone fix the rows,
        // from 0 to 6: name, birthdate, company, ID, group code, phone, address.
        subscriberPanel.add(_wSubscriberName, gridBagConstraints7);
        JLabel groupCodeLabel = new JLabel();
        groupCodeLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        groupCodeLabel.setText("Group Code:");
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.gridy = 4;
        gridBagConstraints10.gridx = 0;
        subscriberPanel.add(groupCodeLabel, gridBagConstraints10);
        _wGroupCode = new JTextField();
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.gridy = 4;
        gridBagConstraints15.gridx = 1;
        subscriberPanel.add(_wGroupCode, gridBagConstraints15);
        JLabel idLabel = new JLabel();
        idLabel.setText("ID/Certificate No.:");
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.gridy = 3;
        gridBagConstraints9.gridx = 0;
        subscriberPanel.add(idLabel, gridBagConstraints9);
        _wInsuranceID = new JTextField();
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints14.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.gridy = 3;
        gridBagConstraints14.gridx = 1;
        subscriberPanel.add(_wInsuranceID, gridBagConstraints14);
        _wInsuranceCompany = new JTextField();
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.gridy = 2;
        gridBagConstraints13.gridx = 1;
        subscriberPanel.add(_wInsuranceCompany, gridBagConstraints13);
        JLabel companyLabel = new JLabel();
        companyLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        companyLabel.setText("Insurance Company:");
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.gridy = 2;
        gridBagConstraints8.gridx = 0;
        subscriberPanel.add(companyLabel, gridBagConstraints8);
        _wInsurancePhone = new JTextField();
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.gridy = 5;
        gridBagConstraints12.gridx = 1;
        subscriberPanel.add(_wInsurancePhone, gridBagConstraints12);
        JLabel phoneLabel = new JLabel();
        phoneLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        phoneLabel.setText("Insurance Phone:");
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.gridy = 5;
        gridBagConstraints11.gridx = 0;
        subscriberPanel.add(phoneLabel, gridBagConstraints11);
        JLabel addressLabel = new JLabel();
        addressLabel.setText("Insurance Address:");
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.gridy = 6;
        gridBagConstraints6.gridx = 0;
        subscriberPanel.add(addressLabel, gridBagConstraints6);
        JScrollPane addressScroller = new JScrollPane();
        // The horizontal scrollbar is never shown; together with line wrapping below, long lines
        // wrap instead of scrolling sideways.
        addressScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weighty = 1.0;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.gridy = 6;
        gridBagConstraints4.gridx = 1;
        // The address scroller is the only cell in the subscriber panel with vertical weight, so
        // it absorbs that panel's extra height.
        subscriberPanel.add(addressScroller, gridBagConstraints4);
        _wInsuranceAddress = new JTextArea();
        _wInsuranceAddress.setWrapStyleWord(true);
        // Wrapping happens at word boundaries because of setWrapStyleWord above, so words are not
        // split across lines.
        _wInsuranceAddress.setLineWrap(true);
        addressScroller.setViewportView(_wInsuranceAddress);
        JLabel nameLabel = new JLabel();
        nameLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        nameLabel.setText("Name:");
        GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
        gridBagConstraints25.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints25.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints25.gridy = 0;
        gridBagConstraints25.gridx = 0;
        subscriberPanel.add(nameLabel, gridBagConstraints25);
        _wSubscriberBirthdate = new JSpinner();
        // Replaces the spinner's default number model with a date model; both the DateEditor set
        // in the constructor and the Date casts in hasUnsavedData and save depend on it.
        _wSubscriberBirthdate.setModel(new SpinnerDateModel());
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.gridy = 1;
        gridBagConstraints17.gridx = 1;
        subscriberPanel.add(_wSubscriberBirthdate, gridBagConstraints17);
        _wSubscriberBirthdateEnabled = new JCheckBox();
        _wSubscriberBirthdateEnabled.setMnemonic(KeyEvent.VK_T);
        // The checkbox also acts as the label of the birthdate row, which is why it sits in column
        // 0 next to the spinner.
        _wSubscriberBirthdateEnabled.setText("Birthdate:");
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.insets = new Insets(3, 3, 3, 3);
        gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.gridy = 1;
        gridBagConstraints16.gridx = 0;
        subscriberPanel.add(_wSubscriberBirthdateEnabled, gridBagConstraints16);
    }
}
