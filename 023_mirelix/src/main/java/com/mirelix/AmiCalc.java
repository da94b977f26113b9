/*
 * Swing desktop calculator: it takes a gas flow, inlet and outlet CO₂ and H₂S levels, a pressure
 * and one of four solvents, derives three whole-number results, and can save the inputs, results
 * and a fixed price list as a PDF built with the com.lowagie PDF library. The constructor loads a
 * resource bundle, builds the form, relabels it from the bundle, then clears it, so the PDF button
 * starts disabled. Calculate parses the text fields, picks a divisor by solvent and pressure,
 * writes formatted results into read-only fields and enables PDF. Clear empties the fields and
 * disables PDF again. The PDF handler re-reads every field's text instead of recomputing, and
 * treats the warning label's text as a flag.
 */
package com.mirelix;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;


/**
 * The whole program lives in this one window. The form components are fields filled in by
 * initComponents. The three button handlers share state only through those components' texts, the
 * PDF button's enabled state and resBundle.
 */
public class AmiCalc extends javax.swing.JFrame {

    /**
     * Used both by the save dialog's file filter and to append the extension to a chosen file
     * name.
     */
    private static final String pdfExtension = ".pdf";
    /**
     * Loaded once in the constructor. Every localized text, image resource name, date and time
     * pattern, and the PDF price-table column widths are looked up here by key. It stays null if
     * the bundle cannot be found, and localizeComponents then keeps the built-in texts.
     */
    private java.util.ResourceBundle resBundle;
    private static final boolean isMetric = false;

    /** Creates new form AmiCalc */
    public AmiCalc() {

        // The base name is built from this class's package, so the bundle is looked up as
        // com.mirelix.data.AmiCalc for the default locale, with the standard ResourceBundle
        // fallback to the base bundle.
        try {
            resBundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".data.AmiCalc", java.util.Locale.getDefault()); // NOI18N
        } catch (MissingResourceException ex) {
            // Only the message is logged. Construction carries on with resBundle still null.
            java.util.logging.Logger.getLogger(AmiCalc.class.getName()).log(java.util.logging.Level.SEVERE, ex.getLocalizedMessage());
        }

        // A path without a leading slash resolves relative to this class's package, so this loads
        // data/amicalc32.gif from beside the class.
        setIconImage(getToolkit().getImage(getClass().getResource("data/amicalc32.gif")));

        setTitle(resBundle.getString("frameTitle"));

        // Must run before localizeComponents and the clear call, because both work on components
        // that initComponents creates.
        initComponents();

        localizeComponents();

        // The handler ignores its event, so it can be reused here with null. It wipes the sample
        // values initComponents typed in and disables the PDF button. The window therefore opens
        // blank, and PDF stays unavailable until a calculation succeeds.
        clearButtonActionPerformed(null);

        // Replaces the logos set in initComponents with images whose resource names come from the
        // bundle keys acLogo and ngLogo, so each locale can show its own artwork.
        acLogoLabel.setIcon(new ImageIcon(getClass().getResource(resBundle.getString("acLogo"))));
        ngLogoLabel.setIcon(new ImageIcon(getClass().getResource(resBundle.getString("ngLogo"))));

        // brighter() works from the current background, so these panels come out lighter than the
        // rest of the window. Calling it a second time would lighten them further.
        prisePanel.setBackground(prisePanel.getBackground().brighter());

        resultsPanel.setBackground(resultsPanel.getBackground().brighter());
        resultsPanel1.setBackground(resultsPanel1.getBackground().brighter());
        resultsPanel2.setBackground(resultsPanel2.getBackground().brighter());
        resultsPanel3.setBackground(resultsPanel3.getBackground().brighter());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every component is created first, then configured and nested. The nesting order below
        // decides the layout. Inside each GridLayout, the add order decides which field sits
        // beside which label.
        solventGroup = new javax.swing.ButtonGroup();
        mainPanel = new javax.swing.JPanel();
        jPanel9 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        acLogoLabel = new javax.swing.JLabel();
        ngLogoLabel = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        contactsLabel = new javax.swing.JLabel();
        jPanel10 = new javax.swing.JPanel();
        jPanel11 = new javax.swing.JPanel();
        jPanel12 = new javax.swing.JPanel();
        jPanel14 = new javax.swing.JPanel();
        resultsPanel = new javax.swing.JPanel();
        resultsLabel = new javax.swing.JLabel();
        resultsPanel1 = new javax.swing.JPanel();
        resultsPanel2 = new javax.swing.JPanel();
        gpmField = new javax.swing.JFormattedTextField();
        msfdField = new javax.swing.JFormattedTextField();
        kwhField = new javax.swing.JFormattedTextField();
        resultsPanel3 = new javax.swing.JPanel();
        gpmLabel = new javax.swing.JLabel();
        msfdLabel = new javax.swing.JLabel();
        kwhLabel = new javax.swing.JLabel();
        jPanel6 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        projectNameField = new javax.swing.JTextField();
        mscfdField = new javax.swing.JFormattedTextField();
        co2InletField = new javax.swing.JFormattedTextField();
        h2sInletField = new javax.swing.JFormattedTextField();
        co2OutletField = new javax.swing.JFormattedTextField();
        h2sOutletField = new javax.swing.JTextField();
        psigField = new javax.swing.JFormattedTextField();
        jPanel2 = new javax.swing.JPanel();
        projectNameLabel = new javax.swing.JLabel();
        mscfdLabel = new javax.swing.JLabel();
        co2InletLabel = new javax.swing.JLabel();
        h2sInletLabel = new javax.swing.JLabel();
        co2OutletLabel = new javax.swing.JLabel();
        h2sOutletLabel = new javax.swing.JLabel();
        psigLabel = new javax.swing.JLabel();
        jPanel7 = new javax.swing.JPanel();
        jPanel15 = new javax.swing.JPanel();
        solventLabel = new javax.swing.JLabel();
        mdeaRadioButton = new javax.swing.JRadioButton();
        deaRadioButton = new javax.swing.JRadioButton();
        dgaRadioButton = new javax.swing.JRadioButton();
        meaRadioButton = new javax.swing.JRadioButton();
        jPanel16 = new javax.swing.JPanel();
        jPanel17 = new javax.swing.JPanel();
        calculateButton = new javax.swing.JButton();
        pdfButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        warningLabel = new javax.swing.JLabel();
        jPanel8 = new javax.swing.JPanel();
        prisePanel = new javax.swing.JPanel();
        table1Label = new javax.swing.JLabel();
        messageLabel1 = new javax.swing.JLabel();
        tableLabel2 = new javax.swing.JLabel();
        messageLabel2 = new javax.swing.JLabel();

        // Closing the window ends the JVM. The fixed size keeps the packed grid rows of fields and
        // labels aligned.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        // mainPanel puts jPanel9 (logos, inputs, solvent choice, buttons) in the centre and
        // jPanel8 (price tables and footnote) at the bottom, with a 15-pixel margin on every side.
        mainPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 15, 15, 15));
        mainPanel.setLayout(new java.awt.BorderLayout());

        jPanel9.setLayout(new java.awt.BorderLayout());

        jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 20, 20));
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setLayout(new java.awt.BorderLayout());

        acLogoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder icon from a fixed resource; the constructor later swaps in the bundle's
        // acLogo image.
        acLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/mirelix/data/amicalc_logo.png"))); // NOI18N
        acLogoLabel.setAlignmentX(0.5F);
        jPanel4.add(acLogoLabel, java.awt.BorderLayout.NORTH);

        ngLogoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder as well; the constructor replaces it with the bundle's ngLogo image.
        ngLogoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/mirelix/data/mirelix_logo.png"))); // NOI18N
        jPanel4.add(ngLogoLabel, java.awt.BorderLayout.SOUTH);

        jPanel3.add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel5.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 40, 0));
        jPanel5.setLayout(new java.awt.BorderLayout());

        contactsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        contactsLabel.setText("<html><center>1-800-555-0199<br>info@amine-calc.example<br>www.amine-calc.example");
        // The component name doubles as a bundle key. localizeComponentWithResourceBundle looks up
        // each named JLabel's name and swaps in the text found, so every setName call on a label
        // below ties that label to a bundle entry.
        contactsLabel.setName("contactsLabel"); // NOI18N
        jPanel5.add(contactsLabel, java.awt.BorderLayout.NORTH);

        jPanel3.add(jPanel5, java.awt.BorderLayout.SOUTH);

        jPanel9.add(jPanel3, java.awt.BorderLayout.WEST);

        jPanel10.setLayout(new java.awt.BorderLayout());

        jPanel11.setLayout(new java.awt.BorderLayout());

        jPanel12.setLayout(new java.awt.BorderLayout());

        jPanel14.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 20, 0));
        jPanel14.setLayout(new java.awt.BorderLayout());

        // An untitled titled border plus 5 pixels of vertical padding frames the results box
        // without a caption.
        resultsPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createTitledBorder(""), javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0)));
        resultsPanel.setLayout(new java.awt.BorderLayout());

        resultsLabel.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 18)); // NOI18N
        resultsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The asterisk pairs with the footnote that localizeComponents gives messageLabel2.
        resultsLabel.setText("<html><b>Results*</b></html>");
        resultsLabel.setName("resultsLabel"); // NOI18N
        resultsPanel.add(resultsLabel, java.awt.BorderLayout.NORTH);

        resultsPanel1.setLayout(new java.awt.BorderLayout());

        resultsPanel2.setAlignmentY(1.0F);
        // Three rows, one per result field, matched by index to the three labels in resultsPanel3.
        // The add order gpm, msfd, kwh must equal the label order there.
        resultsPanel2.setLayout(new java.awt.GridLayout(3, 1, 10, 3));

        gpmField.setColumns(8);
        gpmField.setEditable(false);
        // Read-only output. The #0 pattern means the calculate handler shows each result rounded
        // to a whole number through this formatter.
        gpmField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        gpmField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        resultsPanel2.add(gpmField);

        msfdField.setColumns(8);
        msfdField.setEditable(false);
        msfdField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        msfdField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        resultsPanel2.add(msfdField);

        kwhField.setColumns(8);
        kwhField.setEditable(false);
        kwhField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        kwhField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        resultsPanel2.add(kwhField);

        // Fields go west and their labels east, so each result row reads value then label.
        resultsPanel1.add(resultsPanel2, java.awt.BorderLayout.WEST);

        resultsPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        resultsPanel3.setLayout(new java.awt.GridLayout(3, 1, 10, 3));

        gpmLabel.setLabelFor(gpmField);
        gpmLabel.setText("Amine Plant Size (gpm)");
        gpmLabel.setName("gpmLabel"); // NOI18N
        resultsPanel3.add(gpmLabel);

        msfdLabel.setLabelFor(msfdField);
        msfdLabel.setText("Fuel Gas Consumption (MSCFD)");
        msfdLabel.setName("msfdLabel"); // NOI18N
        resultsPanel3.add(msfdLabel);

        kwhLabel.setLabelFor(kwhField);
        kwhLabel.setText("Electrical Usage (kWh/day)");
        kwhLabel.setName("kwhLabel"); // NOI18N
        resultsPanel3.add(kwhLabel);

        resultsPanel1.add(resultsPanel3, java.awt.BorderLayout.EAST);

        resultsPanel.add(resultsPanel1, java.awt.BorderLayout.CENTER);

        jPanel14.add(resultsPanel, java.awt.BorderLayout.SOUTH);

        jPanel12.add(jPanel14, java.awt.BorderLayout.CENTER);

        // The results block sits at the right of jPanel11; the input block is added at its left
        // further down.
        jPanel11.add(jPanel12, java.awt.BorderLayout.EAST);

        jPanel6.setLayout(new java.awt.BorderLayout());

        // Seven rows of input fields. jPanel2 holds seven labels in the same order, so a field
        // inserted here needs a label inserted at the same position there.
        jPanel1.setLayout(new java.awt.GridLayout(7, 1, 10, 3));

        projectNameField.setColumns(8);
        projectNameField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Sample values set here are wiped by the constructor's clear call before the window is
        // shown.
        projectNameField.setText("sample");
        // Tab order runs project name, flow, CO₂ inlet, H₂S inlet, CO₂ outlet, pressure, the four
        // solvent buttons, Calculate, PDF, Clear and back to the project name. The read-only H₂S
        // outlet field is left out of the chain.
        projectNameField.setNextFocusableComponent(mscfdField);
        jPanel1.add(projectNameField);

        mscfdField.setColumns(8);
        // Two-decimal display pattern for flow and the CO₂ values; H₂S inlet and pressure use #0.
        // The calculate handler does not use these formatters' values. It re-parses the raw text
        // instead.
        mscfdField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        mscfdField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        mscfdField.setText("1000.00");
        mscfdField.setNextFocusableComponent(co2InletField);
        jPanel1.add(mscfdField);

        co2InletField.setColumns(8);
        co2InletField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        co2InletField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        co2InletField.setText("4");
        co2InletField.setNextFocusableComponent(h2sInletField);
        jPanel1.add(co2InletField);

        h2sInletField.setColumns(8);
        h2sInletField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        h2sInletField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        h2sInletField.setText("20");
        h2sInletField.setNextFocusableComponent(co2OutletField);
        jPanel1.add(h2sInletField);

        co2OutletField.setColumns(8);
        co2OutletField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
        co2OutletField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        co2OutletField.setText("2");
        co2OutletField.setNextFocusableComponent(psigField);
        jPanel1.add(co2OutletField);

        h2sOutletField.setColumns(8);
        // Not editable and not in the tab chain. Neither clear nor calculate changes its text, so
        // the PDF copies whatever it holds, 4 as set here.
        h2sOutletField.setEditable(false);
        h2sOutletField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        h2sOutletField.setText("4");
        jPanel1.add(h2sOutletField);

        psigField.setColumns(8);
        psigField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0"))));
        psigField.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        psigField.setText("700");
        psigField.setNextFocusableComponent(mdeaRadioButton);
        jPanel1.add(psigField);

        // Input fields go west and their labels east, mirroring the results block.
        jPanel6.add(jPanel1, java.awt.BorderLayout.WEST);

        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        // Label column with seven rows, matched by index to jPanel1.
        jPanel2.setLayout(new java.awt.GridLayout(7, 1, 10, 3));

        projectNameLabel.setLabelFor(projectNameField);
        projectNameLabel.setText("Project Name");
        projectNameLabel.setName("projectNameLabel"); // NOI18N
        jPanel2.add(projectNameLabel);

        mscfdLabel.setLabelFor(mscfdField);
        mscfdLabel.setText("MMSCFD");
        mscfdLabel.setName("mscfdLabel"); // NOI18N
        jPanel2.add(mscfdLabel);

        co2InletLabel.setLabelFor(co2InletField);
        co2InletLabel.setText("% CO\u2082 Inlet");
        co2InletLabel.setName("co2InletLabel"); // NOI18N
        jPanel2.add(co2InletLabel);

        h2sInletLabel.setLabelFor(h2sInletField);
        h2sInletLabel.setText("H\u2082S Inlet ppm");
        h2sInletLabel.setName("h2sInletLabel"); // NOI18N
        jPanel2.add(h2sInletLabel);

        co2OutletLabel.setLabelFor(co2OutletField);
        co2OutletLabel.setText("% CO\u2082 Outlet");
        co2OutletLabel.setName("co2OutletLabel"); // NOI18N
        jPanel2.add(co2OutletLabel);

        h2sOutletLabel.setLabelFor(h2sOutletField);
        h2sOutletLabel.setText("H\u2082S Outlet ppm");
        h2sOutletLabel.setName("h2sOutletLabel"); // NOI18N
        jPanel2.add(h2sOutletLabel);

        psigLabel.setLabelFor(psigField);
        psigLabel.setText("Pressure (psig)");
        psigLabel.setName("psigLabel"); // NOI18N
        jPanel2.add(psigLabel);

        jPanel6.add(jPanel2, java.awt.BorderLayout.EAST);

        jPanel11.add(jPanel6, java.awt.BorderLayout.WEST);

        jPanel10.add(jPanel11, java.awt.BorderLayout.CENTER);

        jPanel7.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Stacks the solvent row above the grid of buttons and warning.
        jPanel7.setLayout(new javax.swing.BoxLayout(jPanel7, javax.swing.BoxLayout.Y_AXIS));

        solventLabel.setText("Solvent:");
        solventLabel.setName("solventLabel"); // NOI18N
        jPanel15.add(solventLabel);

        // All four solvent buttons share solventGroup, so selecting one deselects the others. MDEA
        // starts selected, so the calculate and PDF handlers always find exactly one selected
        // button.
        solventGroup.add(mdeaRadioButton);
        mdeaRadioButton.setSelected(true);
        mdeaRadioButton.setText("MDEA");
        mdeaRadioButton.setNextFocusableComponent(deaRadioButton);
        jPanel15.add(mdeaRadioButton);

        solventGroup.add(deaRadioButton);
        deaRadioButton.setText("DEA");
        deaRadioButton.setNextFocusableComponent(dgaRadioButton);
        jPanel15.add(deaRadioButton);

        solventGroup.add(dgaRadioButton);
        dgaRadioButton.setText("DGA");
        dgaRadioButton.setNextFocusableComponent(meaRadioButton);
        jPanel15.add(dgaRadioButton);

        solventGroup.add(meaRadioButton);
        meaRadioButton.setText("MEA");
        meaRadioButton.setNextFocusableComponent(calculateButton);
        jPanel15.add(meaRadioButton);

        jPanel7.add(jPanel15);

        // Two rows: the button strip above, the warning label below.
        jPanel16.setLayout(new java.awt.GridLayout(2, 1));

        calculateButton.setText("Calculate");
        calculateButton.setName("calculateButton"); // NOI18N
        calculateButton.setNextFocusableComponent(pdfButton);
        // Each listener only forwards to a handler method, so all behaviour lives in those
        // methods.
        calculateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                calculateButtonActionPerformed(evt);
            }
        });
        jPanel17.add(calculateButton);

        pdfButton.setText("PDF");
        pdfButton.setName("pdfButton"); // NOI18N
        pdfButton.setNextFocusableComponent(clearButton);
        pdfButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pdfButtonActionPerformed(evt);
            }
        });
        jPanel17.add(pdfButton);

        clearButton.setText("Clear");
        clearButton.setName("clearButton"); // NOI18N
        clearButton.setNextFocusableComponent(projectNameField);
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearButtonActionPerformed(evt);
            }
        });
        jPanel17.add(clearButton);

        jPanel16.add(jPanel17);

        warningLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text only. The constructor's clear call empties it, and afterwards it holds
        // either nothing or a red HTML warning set by Calculate. It has no name, so localization
        // skips it.
        warningLabel.setText("Warning message");
        warningLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jPanel16.add(warningLabel);

        jPanel7.add(jPanel16);

        jPanel10.add(jPanel7, java.awt.BorderLayout.SOUTH);

        jPanel9.add(jPanel10, java.awt.BorderLayout.CENTER);

        mainPanel.add(jPanel9, java.awt.BorderLayout.CENTER);

        jPanel8.setLayout(new java.awt.BorderLayout());

        // A black line border with 10-pixel inner padding surrounds the two price tables and the
        // price note.
        prisePanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        prisePanel.setLayout(new java.awt.BorderLayout());

        table1Label.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 13)); // NOI18N
        // Hard-coded purchase and lease figures. The PDF handler writes the same amounts as
        // separate literals, so a price change must be made in both places, and also in the bundle
        // entry named table1Label, which replaces this HTML when localization runs.
        table1Label.setText("<html> <table width=\"300\" border=\"0\"> <tr> <td width=\"100\" align=\"center\"><b>Plant Size</b></th> <td width=\"100\" align=\"center\"><b>Purchase </b></th> <td width=\"100\" align=\"center\"><b>Lease</b></th> </tr> <tr> <td align=\"center\"><b>60 GPM</b></td> <td align=\"center\">$1,048,800</td> <td align=\"center\">$25,800 / month</td> </tr> <tr> <td align=\"center\"><b>100 GPM</b></td> <td align=\"center\">$1,345,300</td> <td align=\"center\">$34,000 / month</td> </tr> <tr> <td align=\"center\"><b>200 GPM</b></td> <td align=\"center\">$2,478,900</td> <td align=\"center\">$65,000 / month</td> </tr> <tr> <td align=\"center\"><b>400 GPM</b></td> <td align=\"center\">$3,274,700</td> <td align=\"center\">$91,200 / month</td> </tr></table> </html>");
        table1Label.setName("table1Label"); // NOI18N
        prisePanel.add(table1Label, java.awt.BorderLayout.WEST);

        messageLabel1.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 10)); // NOI18N
        // This label has no component name, so the recursive localization skips it.
        // localizeComponents sets its text explicitly from a bundle format template.
        messageLabel1.setText("<html><table width=\"800\"><tr><td><b>Prices as quoted are for the regeneration system including all components and interconnecting piping required under normal operating conditions. High-pressure Amine Contactors as quoted will require valves and piping, these components can be included upon request. <i>Prices quoted are effective through December 31, 2009.</i></b></td></tr></table>");
        messageLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));
        prisePanel.add(messageLabel1, java.awt.BorderLayout.SOUTH);

        tableLabel2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 13)); // NOI18N
        tableLabel2.setText("<html> <table width=\"300\" border=\"0\"> <tr> <td align=\"center\"><b>Contactor Size</b></th> <td align=\"center\"><b>Purchase</b></th> <td align=\"center\"><b>Lease</b></th> </tr> <tr> <td align=\"center\"><b>24 in. - Packing</b></td> <td align=\"center\">$218,500</td> <td align=\"center\">$5,500 / month</td> </tr> <tr> <td align=\"center\"><b>36 in. - 20 Trays</b></td> <td align=\"center\">$298,700</td> <td align=\"center\">$8,000 / month</td> </tr> <tr> <td align=\"center\"><b>42 in. - 20 Trays</b></td> <td align=\"center\">$560,450</td> <td align=\"center\">$14,400 / month</td> </tr> <tr> <td align=\"center\"><b>54 in. - 20 Trays</b></td> <td align=\"center\">$695,800</td> <td align=\"center\">$17,900 / month</td> </tr></table> </html>");
        tableLabel2.setName("tableLabel2"); // NOI18N
        prisePanel.add(tableLabel2, java.awt.BorderLayout.EAST);

        jPanel8.add(prisePanel, java.awt.BorderLayout.CENTER);

        messageLabel2.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 10)); // NOI18N
        messageLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Also unnamed. localizeComponents replaces this with the bundle's messageLabel2 text
        // behind the same <html><b> prefix.
        messageLabel2.setText("<html><b>*This program provides an approximation for budgetary purposes. Please contact Acme Treating for a detailed simulation.");
        messageLabel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
        jPanel8.add(messageLabel2, java.awt.BorderLayout.SOUTH);

        mainPanel.add(jPanel8, java.awt.BorderLayout.SOUTH);

        // PAGE_START places the whole form at the top of the content pane. pack then sizes the
        // frame to the preferred sizes computed above.
        getContentPane().add(mainPanel, java.awt.BorderLayout.PAGE_START);

        pack();
    }

    /**
     * Only named JLabels are changed: the component's name is used as the bundle key, and the
     * label text is replaced with the value found. Unnamed labels such as warningLabel,
     * messageLabel1 and messageLabel2, and every non-label component such as the buttons, keep
     * their text.
     */
    private void localizeComponentWithResourceBundle(java.awt.Component component, java.util.ResourceBundle bundle) {
        if (component instanceof JLabel && component.getName() != null) {
            String localizedString = bundle.getString(component.getName());
            if (localizedString != null) {
                ((JLabel) component).setText(localizedString);
            }
        }
    }

    /**
     * Depth-first walk that localizes the given component, then every descendant, because each
     * Container's children are visited recursively. Starting from the root pane reaches every
     * component of the frame.
     */
    private void localizeContainerWithResourceBundle(java.awt.Component root, java.util.ResourceBundle bundle) {
        localizeComponentWithResourceBundle(root, bundle);

        if (root instanceof java.awt.Container) {
            java.awt.Container container = (java.awt.Container) root;

            for (java.awt.Component child : container.getComponents()) {
                localizeContainerWithResourceBundle(child, bundle);
            }
        }
    }

    /**
     * The bundle is applied in three steps: the recursive walk for named labels, explicit texts
     * for Calculate and Clear (buttons are not JLabels), and the two unnamed footnote labels.
     * Nothing happens when resBundle is null. The PDF button always keeps its built-in caption.
     */
    private void localizeComponents() {

        if (resBundle != null) {

            localizeContainerWithResourceBundle(getRootPane(), resBundle);

            calculateButton.setText(resBundle.getString(calculateButton.getName()));
            clearButton.setText(resBundle.getString(clearButton.getName()));

            // The messageLabel1 entry is a format template with two %s slots, filled by
            // messageLabel1_1 and messageLabel1_2. The PDF handler uses the same two keys for its
            // price note and italicizes the second.
            messageLabel1.setText(String.format(resBundle.getString("messageLabel1"), resBundle.getString("messageLabel1_1"), resBundle.getString("messageLabel1_2")));
            messageLabel2.setText("<html><b>" + resBundle.getString("messageLabel2")); // NOI18N
        }
    }

    /**
     * Ignores evt, so the constructor can call it with null. It empties every editable input and
     * all three results, then clears the warning and disables PDF, so a PDF can only be made after
     * the next successful calculation. h2sOutletField is left as it is.
     */
    private void clearButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearButtonActionPerformed

        projectNameField.setText("");
        co2InletField.setText("");
        co2OutletField.setText("");
        h2sInletField.setText("");
        kwhField.setText("");
        mscfdField.setText("");
        msfdField.setText("");
        psigField.setText("");
        gpmField.setText("");

        warningLabel.setText("");
        pdfButton.setEnabled(false);
    }//GEN-LAST:event_clearButtonActionPerformed

    /**
     * Számíttás
     * 
     * @param evt
     */
    private void calculateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_calculateButtonActionPerformed

        // Cleared first, so a warning from an earlier run does not survive a run that raises none.
        // The PDF handler later reads this label as a flag.
        warningLabel.setText("");

        // Ellenőrizzük, hogy minden adat meg van-e adva csak ezután számolunk
        if ((mscfdField.getText().length() > 0)
                && (co2InletField.getText().length() > 0)
                && (co2OutletField.getText().length() > 0)
                && (h2sInletField.getText().length() > 0)
                && (psigField.getText().length() > 0)) {

            // Az adatok kigyűjtése a form-okról és konvertálása számmá
            double mscfd = 0,
                    co2In = 0,
                    co2Out = 0,
                    h2sIn = 0,
                    psig = 0,
                    value = 0;

            // Only the presence of the five required fields is checked above; the project name and
            // H₂S outlet are not required. Each value is parsed from raw text with the
            // default-locale NumberFormat. If one throws ParseException, that variable and every
            // later one keep 0 and the calculation still runs. For example, "abc" in the flow
            // field leaves all five at 0.
            try {
                mscfd = java.text.NumberFormat.getInstance().parse(mscfdField.getText()).doubleValue();
                co2In = java.text.NumberFormat.getInstance().parse(co2InletField.getText()).doubleValue();
                co2Out = java.text.NumberFormat.getInstance().parse(co2OutletField.getText()).doubleValue();
                h2sIn = java.text.NumberFormat.getInstance().parse(h2sInletField.getText()).doubleValue();
                psig = java.text.NumberFormat.getInstance().parse(psigField.getText()).doubleValue();
            } catch (ParseException ex) {
                java.util.logging.Logger.getLogger(AmiCalc.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

            // Built once. It is shown only when the pressure is below the selected solvent's
            // minimum, and the same bundle text reappears in the PDF results heading.
            String warningMessage2 = "<html><font color=\"red\">" + resBundle.getString("warningMessage2"); // NOI18N

            // Adott nyomás és amin választáshoz terek értéke
            if (mdeaRadioButton.isSelected() == true) {
                // Divisor for the flow formula, chosen by solvent and pressure. MDEA uses 5.2 at
                // 700 psig or more and 4.5 below. For example, psig 500 gives 4.5 with no warning,
                // while 250 gives 4.5 and also raises the warning because it is under 300.
                value = (psig >= 700) ? 5.2 : 4.5;
                if (psig < 300) {
                    warningLabel.setText(warningMessage2);
                }
            } else if (deaRadioButton.isSelected() == true) {
                // DEA switches at 400 (4.3 from 400 up, 3.5 below) and warns under 150.
                value = (psig >= 400) ? 4.3 : 3.5;
                if (psig < 150) {
                    warningLabel.setText(warningMessage2);
                }
            } else if (dgaRadioButton.isSelected() == true) {
                // DGA and MEA use a fixed divisor whatever the pressure, and both warn under 50.
                value = 5.2;
                if (psig < 50) {
                    warningLabel.setText(warningMessage2);
                }
            } else if (meaRadioButton.isSelected() == true) {
                value = 3.0;
                if (psig < 50) {
                    warningLabel.setText(warningMessage2);
                }
            }
            
            // A Gpm számolása a paraméterekből
            double gpm = mscfd * 1 * 1000000 * ((co2In * 0.01) - (co2Out * 0.01) + h2sIn / 1000000) / (24 * 60 * value);

            // Az üzemanyag számolása
            double msfd = 0;

            // gpm above is flow × 1,000,000 × (CO₂ in − CO₂ out as fractions + H₂S ppm as a
            // fraction) / (1440 × divisor). With flow 1000, CO₂ 4 in and 2 out, H₂S 20, pressure
            // 700 and MDEA: 1e9 × (0.04 − 0.02 + 0.00002) = 20,020,000, divided by 1440 × 5.2 =
            // 7488, gives about 2673.61. The second result is gpm times a per-solvent factor, here
            // 1.47 × 2673.61 ≈ 3930.21.
            if (mdeaRadioButton.isSelected() == true) {
                msfd = 1.47 * gpm;
            } else if (deaRadioButton.isSelected() == true) {
                msfd = 1.61 * gpm;
            } else if (dgaRadioButton.isSelected() == true) {
                msfd = 2.03 * gpm;
            } else if (meaRadioButton.isSelected() == true) {
                msfd = 1.86 * gpm;
            }

            // Az áram számolása
            double kwh = 17.9 * ((psig * gpm / 1200) + (.46 * gpm));

            // Eredmények kiírása a megfelelő Field-re
            try {
                // kwh above is 17.9 × (psig × gpm / 1200 + 0.46 × gpm). In the same example, 17.9
                // × (1559.61 + 1229.86) ≈ 49931.47. valueToString applies each field's #0 pattern,
                // so the fields show 2674, 3930 and 49931.
                gpmField.setText(gpmField.getFormatter().valueToString(gpm));
                msfdField.setText(msfdField.getFormatter().valueToString(msfd));
                kwhField.setText(kwhField.getFormatter().valueToString(kwh));
                
                // Reached only after all three results are written. A ParseException from any
                // formatter skips this line.
                pdfButton.setEnabled(true);
            } catch (ParseException ex) {
                java.util.logging.Logger.getLogger(AmiCalc.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

        } else { // Ha bármelyik adat hiányzik, akkor hibaüzenet
            // One of the five required fields is empty. The red missing-data message is shown and
            // PDF is disabled, while the results fields keep their last values.
            warningLabel.setText("<html><font color=\"red\">" + resBundle.getString("warningMessage1")); // NOI18N
            pdfButton.setEnabled(false);
        }

    }//GEN-LAST:event_calculateButtonActionPerformed

    /**
     * PDF dokumentum készítése a bemenő adatokból és az eredményekből
     *
     * @param evt
     */
    private void pdfButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pdfButtonActionPerformed

        // A null directory makes the chooser open in the user's default directory.
        JFileChooser chooser = new JFileChooser((java.io.File) null);

        chooser.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        chooser.setMultiSelectionEnabled(false);
        // Only the PDF filter is offered. It lists directories, so the user can navigate, and
        // names ending in the extension.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(java.io.File f) {
                return f.getName().endsWith(pdfExtension) ? true : f.isDirectory();
            }

            @Override
            public String getDescription() {
                return "Portable Document Format"; // NOI18N
            }
        });

        // Nothing is written unless the user approves a file name.
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedFileName = chooser.getSelectedFile().getPath();
            // The extension is appended when missing, so "report" becomes "report.pdf". The check
            // is case-sensitive, so "plan.PDF" becomes "plan.PDF.pdf".
            if (!selectedFileName.endsWith(pdfExtension)) {
                selectedFileName += pdfExtension;
            }

            java.io.File newFile = new java.io.File(selectedFileName);
            // An existing file triggers a three-way question. Cancel abandons the save. No re-runs
            // this handler with a null event to open a fresh chooser, then returns so this outer
            // call writes nothing. Yes falls through and overwrites.
            if (newFile.exists()) {
                int result = JOptionPane.showConfirmDialog(this, String.format(resBundle.getString("rewriteFileMessage"), newFile.getName()), "AmiCalc", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);

                if (result == JOptionPane.CANCEL_OPTION) {
                    return;
                } else if (result == JOptionPane.NO_OPTION) {
                    pdfButtonActionPerformed(null);
                    return;
                }
            }

            BaseFont baseFontRegular;
            BaseFont baseFontItalic;
            BaseFont baseFontBold;
            try {
                // Three faces of one serif font are loaded with Identity-H (Unicode) encoding. An
                // exception here skips the whole document and is only logged by the catch blocks
                // at the end.
                baseFontRegular = BaseFont.createFont("/com/mirelix/data/LiberationSerif-Regular.ttf", BaseFont.IDENTITY_H, false);
                baseFontItalic = BaseFont.createFont("/com/mirelix/data/LiberationSerif-Italic.ttf", BaseFont.IDENTITY_H, false);
                baseFontBold = BaseFont.createFont("/com/mirelix/data/LiberationSerif-Bold.ttf", BaseFont.IDENTITY_H, false);

                // normalFont (12 pt) is used for labels and headings, smallFont (9 pt) for prices
                // and notes, and boldFont (9 pt) for price-table headers and size names.
                com.lowagie.text.Font normalFont = new com.lowagie.text.Font(baseFontRegular, 12);
                com.lowagie.text.Font smallFont = new com.lowagie.text.Font(baseFontRegular, 9);
                com.lowagie.text.Font boldFont = new com.lowagie.text.Font(baseFontBold, 9);

                Document document = new Document();  // Document létrehozása
                // The writer streams to the chosen file from here on. open() must come before any
                // drawing or adding, because page content exists only on an open document.
                PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(selectedFileName)); // Writer létrehozása
                document.open(); // Open document

                // Page-sized rectangle with a black top border
                Rectangle rect = new Rectangle(document.getPageSize());
                rect.setBorder(Rectangle.TOP);
                rect.setBorderColor(Color.BLACK);

                PdfContentByte cb = writer.getDirectContent();

                // Strokes a rectangle along the page margins (top-left, top-right, bottom-right,
                // bottom-left and back) straight onto the page content, apart from the tables
                // added later.
                cb.moveTo(document.left(), document.top());
                cb.lineTo(document.right(), document.top());
                cb.lineTo(document.right(), document.bottom());
                cb.lineTo(document.left(), document.bottom());
                cb.lineTo(document.left(), document.top());
                cb.stroke();

                // There are two nesting levels. rootTable2 collects each section as one borderless
                // row, and rootTable wraps rootTable2 in a single full-width cell that carries
                // border flags on all four sides.
                PdfPTable rootTable = new PdfPTable(1);
                PdfPTable rootTable2 = new PdfPTable(1);

                rootTable.getDefaultCell().setBorderWidth(0);
                rootTable.setWidthPercentage(100);
                rootTable.getDefaultCell().setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM | Rectangle.TOP);

                rootTable2.getDefaultCell().setBorder(PdfPCell.NO_BORDER);

                // BANNER KÉP KEZDETE //
                PdfPTable imagesTable = new PdfPTable(1);
                // The banner sits in its own one-column table with a light grey background
                // (240,240,240).
                imagesTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                imagesTable.getDefaultCell().setBackgroundColor(new Color(240, 240, 240));
                // The image resource name comes from the bundle key pdfPartBannerImage. scaleToFit
                // keeps the aspect ratio and fits within the page width, with a height box of
                // width × getXYRatio(). Any failure is printed and the banner table is added
                // without an image, so the rest of the PDF is still produced.
                try {
                    Image img = Image.getInstance(getClass().getResource(resBundle.getString("pdfPartBannerImage")));
                    img.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getWidth() * img.getXYRatio());
                    imagesTable.addCell(img);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
                rootTable2.addCell(imagesTable);

                // INPUT/OUTPUT TÁBLA KEZDETE //
                PdfPTable resultsTable = new PdfPTable(2);
                // Columns in a 0.6 : 0.4 ratio, label left and value right. resultsTable3 reuses
                // the same array so its rows line up with these.
                float[] resultsTableWidths = new float[]{0.6f, 0.4f};
                resultsTable.setWidthPercentage(resultsTableWidths, document.getPageSize());
                resultsTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                resultsTable.getDefaultCell().setPaddingTop(7);
                resultsTable.getDefaultCell().setPaddingBottom(7);
                // The default-cell padding and border apply to cells added by value (strings and
                // paragraphs). Explicitly built PdfPCell objects such as the headings set their
                // own.
                resultsTable.getDefaultCell().setPaddingLeft(30);

                // Heading row spanning both columns, with no border.
                com.lowagie.text.pdf.PdfPCell cell = new PdfPCell(new Paragraph(resBundle.getString("pdfPartInput"), normalFont));
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setColspan(2);
                resultsTable.addCell(cell);

                // First-line indent in points for every label paragraph, pushing the labels right
                // within the left column.
                float pIndent = 200f;

                // A chunk with a text rise of −2 points sits lower than the line and draws the
                // subscript 2 of CO₂ and H₂S. The same instance is added to all four formula
                // labels.
                Chunk subsriptChunk = new Chunk("2", normalFont);
                subsriptChunk.setTextRise(-2);

                Paragraph p;
                p = new Paragraph(resBundle.getString("pdfPartProjectName"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable.addCell(p);
                // Values are copied as the raw text of the form fields at the moment of the click.
                // Nothing is recomputed here.
                resultsTable.addCell(projectNameField.getText());

                p = new Paragraph(resBundle.getString("pdfPartMMSCFD"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable.addCell(p);
                resultsTable.addCell(mscfdField.getText());

                // Formula labels are built piece by piece: the prefix in normalFont, the lowered
                // 2, then the localized inlet or outlet word from the bundle.
                p = new Paragraph("%CO", normalFont);
                p.add(subsriptChunk);
                p.setFirstLineIndent(pIndent);
                p.add(" ");
                p.add(new Chunk(resBundle.getString("pdfPartInlet")));
                resultsTable.addCell(p);
                resultsTable.addCell(co2InletField.getText());

                p = new Paragraph("H", normalFont);
                p.add(subsriptChunk);
                p.setFirstLineIndent(pIndent);
                p.add("S ");
                p.add(new Chunk(resBundle.getString("pdfPartInletPPM")));
                resultsTable.addCell(p);
                resultsTable.addCell(h2sInletField.getText());

                p = new Paragraph("%CO", normalFont);
                p.add(subsriptChunk);
                p.setFirstLineIndent(pIndent);
                p.add(" ");
                p.add(new Chunk(resBundle.getString("pdfPartOutlet")));
                resultsTable.addCell(p);
                resultsTable.addCell(co2OutletField.getText());

                p = new Paragraph("H", normalFont);
                p.add(subsriptChunk);
                p.setFirstLineIndent(pIndent);
                p.add("S ");
                p.add(new Chunk(resBundle.getString("pdfPartOutletPPM")));
                resultsTable.addCell(p);
                resultsTable.addCell(h2sOutletField.getText());

                p = new Paragraph(resBundle.getString("pdfPartPressure"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable.addCell(p);
                resultsTable.addCell(psigField.getText());

                p = new Paragraph(resBundle.getString("pdfPartSolvent"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable.addCell(p);
                // solventGroup keeps exactly one button selected, so exactly one value cell fills
                // the row beside the solvent label.
                if (mdeaRadioButton.isSelected()) {
                    resultsTable.addCell(new Paragraph("MDEA", normalFont));
                } else if (deaRadioButton.isSelected()) {
                    resultsTable.addCell(new Paragraph("DEA", normalFont));
                } else if (dgaRadioButton.isSelected()) {
                    resultsTable.addCell(new Paragraph("DGA", normalFont));
                } else if (meaRadioButton.isSelected()) {
                    resultsTable.addCell(new Paragraph("MEA", normalFont));
                }

                // The results heading gets the warningMessage2 text appended in parentheses
                // whenever warningLabel shows anything. PDF is enabled only after a complete
                // calculation, so at that point the label can only hold the pressure warning.
                cell = new PdfPCell(new Paragraph(resBundle.getString("pdfPartResults") + ((warningLabel.getText().length() > 0) ? " (" + resBundle.getString("warningMessage2") + ")" : ""), normalFont));
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setColspan(2);
                resultsTable.addCell(cell);

                // Results go in a nested table with the same widths and padding. This lets them
                // take their own background colour (181,153,44) as one cell spanning both columns.
                PdfPTable resultsTable3 = new PdfPTable(2);
                resultsTable3.setWidthPercentage(resultsTableWidths, document.getPageSize());
                resultsTable3.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                resultsTable3.getDefaultCell().setPaddingTop(7);
                resultsTable3.getDefaultCell().setPaddingBottom(7);
                resultsTable3.getDefaultCell().setPaddingLeft(30);

                p = new Paragraph(resBundle.getString("pdfPartGPM"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable3.addCell(p);
                resultsTable3.addCell(gpmField.getText());

                p = new Paragraph(resBundle.getString("pdfPartMSFD"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable3.addCell(p);
                resultsTable3.addCell(msfdField.getText());

                p = new Paragraph(resBundle.getString("pdfPartKWH"), normalFont);
                p.setFirstLineIndent(pIndent);
                resultsTable3.addCell(p);
                resultsTable3.addCell(kwhField.getText());
                cell = new PdfPCell(resultsTable3);
                cell.setBorder(PdfPCell.NO_BORDER);
                cell.setColspan(2);
                cell.setBackgroundColor(new Color(181, 153, 44));
                resultsTable.addCell(cell);

                rootTable2.addCell(resultsTable);
                // Blank paragraphs serve as spacer rows between sections, here and after the later
                // sections.
                rootTable2.addCell(new Paragraph(" "));
                rootTable2.addCell(new Paragraph(" "));

                // ÁRTÁBLÁZAT KEZDETE //
                PdfPTable infoTable = new PdfPTable(7);
                // Column widths come from the bundle key pdfPartTableLayout as comma-separated
                // numbers, for example "1,1,1,1,1,1,1" for equal columns. It must list seven
                // entries. An eighth overflows the seven-slot array, fewer leave zero widths, and
                // a non-numeric entry makes Float.parseFloat throw.
                float[] infoTableWidths = new float[7];
                String[] widthsParts = resBundle.getString("pdfPartTableLayout").split(",");
                int i = 0;
                for (String part : widthsParts) {
                    infoTableWidths[i++] = Float.parseFloat(part);
                }
                infoTable.setWidthPercentage(infoTableWidths, document.getPageSize());
                infoTable.getDefaultCell().setPaddingTop(7);
                infoTable.getDefaultCell().setPaddingBottom(7);
                infoTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                infoTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                // leaseCell is made from the default cell after its padding, border and centre
                // alignment are set, so it shares those but aligns right. It gets a new phrase
                // through setPhrase before each of the four contactor lease cells.
                PdfPCell leaseCell = new PdfPCell(infoTable.getDefaultCell());
                leaseCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

                // Each row has seven cells: plant size, purchase, lease, an empty spacer column,
                // contactor size, purchase, lease. Every row must add exactly seven cells, or the
                // following cells shift into the wrong columns.
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPlantSize"), boldFont));
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPurchase"), boldFont));
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartLease"), boldFont));
                infoTable.addCell("");
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartContactorSize"), boldFont));
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPurchase"), boldFont));
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartLease"), boldFont));

                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPlantSize60") + " " + resBundle.getString("pdfPartGPM_"), boldFont));
                // Amounts are literals matching the window's HTML price tables. Only the size
                // names and the month suffix come from the bundle.
                infoTable.addCell(new Paragraph("$1,048,800", smallFont));
                infoTable.addCell(new Paragraph("$25,800 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell("");
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartContactorSize60"), boldFont));
                infoTable.addCell(new Paragraph("$218,500", smallFont));
                leaseCell.setPhrase(new Paragraph("$5,500 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell(leaseCell);

                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPlantSize100") + " " + resBundle.getString("pdfPartGPM_"), boldFont));
                infoTable.addCell(new Paragraph("$1,345,300", smallFont));
                infoTable.addCell(new Paragraph("$34,000 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell("");
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartContactorSize100"), boldFont));
                infoTable.addCell(new Paragraph("$298,700", smallFont));
                leaseCell.setPhrase(new Paragraph("$8,000 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell(leaseCell);

                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPlantSize200") + " " + resBundle.getString("pdfPartGPM_"), boldFont));
                infoTable.addCell(new Paragraph("$2,478,900", smallFont));
                infoTable.addCell(new Paragraph("$65,000 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell("");
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartContactorSize200"), boldFont));
                infoTable.addCell(new Paragraph("$560,450", smallFont));
                leaseCell.setPhrase(new Paragraph("$14,400 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell(leaseCell);

                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartPlantSize400") + " " + resBundle.getString("pdfPartGPM_"), boldFont));
                infoTable.addCell(new Paragraph("$3,274,700", smallFont));
                infoTable.addCell(new Paragraph("$91,200 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell("");
                infoTable.addCell(new Paragraph(resBundle.getString("pdfPartContactorSize400"), boldFont));
                infoTable.addCell(new Paragraph("$695,800", smallFont));
                leaseCell.setPhrase(new Paragraph("$17,900 " + resBundle.getString("pdfPartMonth"), smallFont));
                infoTable.addCell(leaseCell);

                // COMMENT LABEL HOZZÁADÁSA ÁRTÁBLÁHOZ //
                Paragraph p1 = new Paragraph(resBundle.getString("messageLabel1_1"), smallFont);
                // The price note uses the same two bundle keys as messageLabel1, with the second
                // part in 9-pt italic. Its cell spans all seven columns with 15 points of padding
                // above and below.
                p1.add(new Chunk(resBundle.getString("messageLabel1_2"), new com.lowagie.text.Font(baseFontItalic, 9)));
                PdfPCell cell3 = new PdfPCell(p1);
                cell3.setPaddingTop(15);
                cell3.setPaddingBottom(15);
                cell3.setBorder(PdfPCell.NO_BORDER);
                cell3.setColspan(7);
                infoTable.addCell(cell3);

                PdfPTable infoTable2 = new PdfPTable(1);
                infoTable.getDefaultCell().setBorder(Rectangle.TOP);
                // The price table is wrapped in a one-column table so it fills a single cell,
                // which is then added to rootTable2 as one section.
                infoTable2.addCell(infoTable);
                rootTable2.addCell(infoTable2);

                rootTable2.addCell(new Paragraph(" "));
                rootTable2.addCell(new Paragraph(" "));

                // NYILATKOZAT KEZDETE //
                PdfPTable decClaimerTable = new PdfPTable(1);
                // The disclaimer holds the bundle's messageLabel2 text, centred in small font,
                // without the HTML prefix used in the window.
                decClaimerTable.getDefaultCell().setPadding(0);
                decClaimerTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                decClaimerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                decClaimerTable.addCell(new Paragraph(resBundle.getString("messageLabel2"), smallFont));

                rootTable2.addCell(decClaimerTable);

                rootTable2.addCell(new Paragraph(" "));
                rootTable2.addCell(new Paragraph(" "));

                // ELÉRHETŐSÉGEK KEZDETE //
                PdfPTable contactsTable = new PdfPTable(5);

                // Five columns in the ratio 0.26 : 0.35 : 0.19 : 0.14 : 0.11. They hold three
                // fixed contact entries, then the date and the time of generation.
                float[] contactsTableWidths = new float[]{0.26f, 0.35f, 0.19f, 0.14f, 0.11f};
                contactsTable.setWidthPercentage(contactsTableWidths, document.getPageSize());

                contactsTable.getDefaultCell().setBackgroundColor(new Color(240, 240, 240));
                contactsTable.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
                contactsTable.getDefaultCell().setPadding(0);
                contactsTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                contactsTable.addCell(new Paragraph("www.amine-calc.example", normalFont));
                contactsTable.addCell(new Paragraph("info@amine-calc.example", normalFont));
                contactsTable.addCell(new Paragraph("1-800-555-0199", normalFont));
                
                // Date and time use SimpleDateFormat patterns from the bundle keys
                // pdfPartDateFormat and pdfPartTimeFormat. Each cell reads the clock separately.
                DateFormat dateFormat = new java.text.SimpleDateFormat(resBundle.getString("pdfPartDateFormat"));
                contactsTable.addCell(dateFormat.format(java.util.Calendar.getInstance().getTime()));
                DateFormat timeFormat = new java.text.SimpleDateFormat(resBundle.getString("pdfPartTimeFormat"));
                contactsTable.addCell(timeFormat.format(java.util.Calendar.getInstance().getTime()));

                rootTable2.addCell(contactsTable);

                // Minden bele került a rootTable-ba és a rootTable kerül bele a ddocumentumba
                rootTable.addCell(rootTable2);
                
                // The whole page content goes in as this one outer table. close() then finishes
                // the document, and the success message appears only if no exception occurred on
                // the way.
                document.add(rootTable);    // RootTable hozzáadása documentumhoz
                document.close();   // Dokumentum lezárása

                JOptionPane.showMessageDialog(this, resBundle.getString("pdfSuccessMessage")); 

            } catch (IOException ex) {
                // I/O and document errors are only logged. The success dialog is skipped, and the
                // user gets no other message.
                java.util.logging.Logger.getLogger(AmiCalc.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            } catch (DocumentException ex) {
                java.util.logging.Logger.getLogger(AmiCalc.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            }

        }
    }//GEN-LAST:event_pdfButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {

        // Builds and shows the window on the Swing event thread. setLocationRelativeTo(null)
        // centres the frame on screen. The frame is packed once more before it is made visible.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                JFrame mainFrame = new AmiCalc();
                mainFrame.setLocationRelativeTo(null);
                mainFrame.pack();
                mainFrame.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel acLogoLabel;
    private javax.swing.JButton calculateButton;
    private javax.swing.JButton clearButton;
    /**
     * Inputs parsed by the calculate handler and copied as text into the PDF. mscfdField,
     * co2InletField, co2OutletField, h2sInletField and psigField are the five required ones.
     */
    private javax.swing.JFormattedTextField co2InletField;
    private javax.swing.JLabel co2InletLabel;
    private javax.swing.JFormattedTextField co2OutletField;
    private javax.swing.JLabel co2OutletLabel;
    private javax.swing.JLabel contactsLabel;
    private javax.swing.JRadioButton deaRadioButton;
    private javax.swing.JRadioButton dgaRadioButton;
    /**
     * gpmField, msfdField and kwhField are read-only outputs. Only the calculate handler writes
     * them, through their #0 formatters, and the PDF handler reads them back as text.
     */
    private javax.swing.JFormattedTextField gpmField;
    private javax.swing.JLabel gpmLabel;
    private javax.swing.JFormattedTextField h2sInletField;
    private javax.swing.JLabel h2sInletLabel;
    /**
     * Unlike the other inputs this is a plain JTextField, and it is not part of the required-field
     * check.
     */
    private javax.swing.JTextField h2sOutletField;
    private javax.swing.JLabel h2sOutletLabel;
    /**
     * jPanel1 to jPanel17 are layout containers with no component name. The localization walk
     * passes through them and changes only the named labels inside.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel12;
    private javax.swing.JPanel jPanel14;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JPanel jPanel16;
    private javax.swing.JPanel jPanel17;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JPanel jPanel9;
    private javax.swing.JFormattedTextField kwhField;
    private javax.swing.JLabel kwhLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JRadioButton mdeaRadioButton;
    private javax.swing.JRadioButton meaRadioButton;
    private javax.swing.JLabel messageLabel1;
    private javax.swing.JLabel messageLabel2;
    private javax.swing.JFormattedTextField mscfdField;
    private javax.swing.JLabel mscfdLabel;
    private javax.swing.JFormattedTextField msfdField;
    private javax.swing.JLabel msfdLabel;
    private javax.swing.JLabel ngLogoLabel;
    /**
     * Its enabled state gates the export. A successful calculation enables it; Clear and a
     * calculation with missing input disable it.
     */
    private javax.swing.JButton pdfButton;
    private javax.swing.JPanel prisePanel;
    private javax.swing.JTextField projectNameField;
    private javax.swing.JLabel projectNameLabel;
    private javax.swing.JFormattedTextField psigField;
    private javax.swing.JLabel psigLabel;
    private javax.swing.JLabel resultsLabel;
    private javax.swing.JPanel resultsPanel;
    private javax.swing.JPanel resultsPanel1;
    private javax.swing.JPanel resultsPanel2;
    private javax.swing.JPanel resultsPanel3;
    /**
     * Groups the four solvent buttons. Both handlers test them in the same order: MDEA, DEA, DGA,
     * MEA.
     */
    private javax.swing.ButtonGroup solventGroup;
    private javax.swing.JLabel solventLabel;
    private javax.swing.JLabel table1Label;
    private javax.swing.JLabel tableLabel2;
    /**
     * Its text is shared state. Calculate writes a red warning or nothing, and the PDF handler
     * treats any non-empty text as the pressure warning.
     */
    private javax.swing.JLabel warningLabel;
    // End of variables declaration//GEN-END:variables
}
