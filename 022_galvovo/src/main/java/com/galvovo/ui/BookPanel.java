/*
 * Collects a puzzle count, a title, a difficulty level and a choice of whether to include
 * solutions, then generates that many puzzles and saves them through a file dialog as a PDF book.
 * The OK and Cancel buttons are Command actions bound by name to createBook and cancel, so
 * renaming those methods breaks the buttons. createSudokuBook reads the form, selects the
 * generator level by reflection, fills the puzzle and solution lists while advancing the progress
 * model, and reports the outcome as a status message. createBook hides the panel afterwards unless
 * the count was not a number.
 */
package com.galvovo.ui;

import static com.galvovo.uimodel.SudokuUIModel.SUMO;

import com.galvovo.model.DlxField;
import com.galvovo.properties.Messages;
import com.galvovo.uimodel.TableModelImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * panel to create books of sudokus as PDF documents.
 */
public class BookPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Fonts shared by every instance of the panel.
	 */
	private static Font fontHeader = new Font("Comic Sans MS", Font.BOLD, 18);
	private static Font fontLabel = new Font("Comic Sans MS", Font.BOLD, 14);
	private static Font fontField = new Font("Arial", Font.BOLD, 14);
	private static Font fontButton = new Font("Arial", Font.BOLD, 14);
	
	private JComboBox comboLevel = null;
	private JButton btnOK = null;
	private JCheckBox chkIncludeSolutions = null;
	private JTextField editName = null;
	private JTextField editNumSudokus = null;
	private JLabel labelHeader = null, labelName = null, labelNumSudokus = null;
	/**
	 * Both lists are recreated on each createSudokuBook call, so every book starts empty.
	 */
	private ArrayList<TableModelImpl> solutionsList = null;
	private ArrayList<TableModelImpl> sudokusList = null;
	/**
	 * Set when the count text is not an integer; createBook reads it to keep the panel open for
	 * correction.
	 */
	private boolean numSudokusRejected = false;
	
	private final Object actions = new Object() {
		public void cancel (ActionEvent e) {
			setVisible(false);
		}
	};
	
	public void createBook() {
		createSudokuBook();
		if (!numSudokusRejected) {
			setVisible(false);
		}
	}
	
	public void cancel() {
		setVisible(false);
	}
	
	public BookPanel(Object owner) {
		initialize(owner);
	}
	
	public void createSudokuBook() {
		DlxField model = new DlxField(9);
		solutionsList = new ArrayList<TableModelImpl>();
		sudokusList = new ArrayList<TableModelImpl>();    	
    	// Must keep the same order as the combo entries built in initialize, because the selected
    	// index picks the name; index 2 gives the method name "levelEasy".
    	String[] strDifficultyLevel = {"Random", "UltraEasy", "Easy",
				"Medium", "Hard", "Evil"};

    	int selectedIndex = 0;
    	boolean includeSolutions = chkIncludeSolutions.isSelected();
    	int numSudokus;
		numSudokusRejected = false;
		try {
			// Text such as " 10" with a space or "ten" throws; a negative number is accepted and
			// makes the loop below run zero times.
			numSudokus = Integer.valueOf(editNumSudokus.getText());
		} catch (NumberFormatException e1) {
			JOptionPane.showMessageDialog(null, Messages.getString("BookPanel.ErrorNumberFormat"),
							Messages.getString("BookPanel.Error"), JOptionPane.ERROR_MESSAGE);
			// Focus and selection let the user type a new count directly.
			editNumSudokus.requestFocus();
			editNumSudokus.selectAll();
			numSudokusRejected = true;
			return;
		}

    	try {
            // A failed lookup or invocation is only printed, and generation goes on with the
            // model's level unchanged.
            String sMethod = "level" + strDifficultyLevel[comboLevel.getSelectedIndex()];

            Method method;
            method = DlxField.class.getMethod(sMethod);

            method.invoke(model);          
        } catch(Exception e) {
        	System.err.println(e);
        	e.printStackTrace();           
        }
    	// The progress range is 0 to numSudokus, advanced to i + 1 after each puzzle, so it
    	// reaches numSudokus when the loop ends.
    	SUMO.initProgressModel(0, numSudokus);
    	for(int i = 0; i < numSudokus; i++) {
    		TableModelImpl sudoku = new TableModelImpl();
    		model.createSudoku(sudoku, false);
    		sudokusList.add(sudoku);
    		// Each solution is read right after its puzzle is created, so entry i of solutionsList
    		// follows entry i of sudokusList.
    		if(includeSolutions){
    			TableModelImpl solution = new TableModelImpl();
	    		solutionsList.add(model.solutionToModel(solution));
    		}
    		SUMO.setProgress(i + 1);
    	}
    	// Clears the status line before the file dialog opens.
    	SUMO.message("");
    	String title = editName.getText();
		
		FileHandler fileHandler = new FileHandler(Sudoku.getFrames()[1], 
												Messages.getString("File.SaveBook"), 
																		FileHandler.SAVE);
		fileHandler.setVisible(true);
		String path = fileHandler.getDirectory();
		String selectedFile = fileHandler.getFile();
		// A null file name is taken as no file chosen: the puzzles are still generated, but only
		// the not-saved message is shown.
		if(selectedFile != null) {
			fileHandler.saveSudokusAsPDFBook(sudokusList, solutionsList, 
											path, selectedFile, title);
			// The format receives the count and either the solutions text or an empty string.
			SUMO.message(String.format(Messages.getString("BookPanel.MessageGenerated"), 
						numSudokus,
						includeSolutions ? Messages.getString("BookPanel.MessageSolutions") : ""));
		} else {
			SUMO.message(String.format(Messages.getString("BookPanel.MessageGeneratedNotSaved"), 
					numSudokus));
		}
    }
	
	private void initialize(Object owner) {
		// The negative xInset places right edges 20 pixels inside the panel, and each field's left
		// edge sits 130 + 20 = 150 pixels left of the panel's right edge, making the inputs 130
		// pixels wide.
		final int okButtonWidth = 130, xInset = -20, xGap = 20, yInset = 40, yGap = 30;
		setBackground(Color.white);
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		setBackground(Color.white);
		
		labelHeader = addLabel(Messages.getString("BookPanel.LabelCreateBook"));
		labelHeader.setFont(fontHeader);
		layout.putConstraint("West", labelHeader, xGap, "West", this);
		layout.putConstraint("North", labelHeader, yInset, "North", this);

		labelNumSudokus = addLabel(Messages.getString("BookPanel.LabelNumberSudokus"));
		layout.putConstraint("West", labelNumSudokus, xGap, "West", this);
		// The first row sits 2*yGap = 60 pixels below the header, while later rows are 30 pixels
		// apart.
		layout.putConstraint("North", labelNumSudokus, 2*yGap, "South", labelHeader);
		
		editNumSudokus = addTextField(Messages.getString("BookPanel.ValueNumberSudokus"), 
										SwingConstants.RIGHT);
		layout.putConstraint("East", editNumSudokus, xInset, "East", this);
		layout.putConstraint("West", editNumSudokus, -okButtonWidth + xInset, "East", this);
		// Tying both top and bottom to the label gives the field the label's row and height.
		layout.putConstraint("North", editNumSudokus, 0, "North", labelNumSudokus);
		layout.putConstraint("South", editNumSudokus, 0, "South", labelNumSudokus);
		
		labelName = addLabel(Messages.getString("BookPanel.LabelName"));
		layout.putConstraint("West", labelName, xGap, "West", this);
		layout.putConstraint("North", labelName, yGap, "South", labelNumSudokus);

		editName = addTextField(Messages.getString("BookPanel.ValueName"), 
											SwingConstants.LEFT);		
		layout.putConstraint("East", editName, xInset, "East", this);
		layout.putConstraint("West", editName, -okButtonWidth + xInset, "East", this);
		layout.putConstraint("North", editName, 0, "North", labelName);
		layout.putConstraint("South", editName, 0, "South", labelName);
		
		JLabel labelLevel = addLabel(Messages.getString("BookPanel.LabelLevel"));
		layout.putConstraint("West", labelLevel, xGap, "West", this);
		layout.putConstraint("North", labelLevel, yGap, "South", labelName);

		// Same order as strDifficultyLevel, since only the selected index is passed on.
		String[] data = new String[] {
				Messages.getString("BookPanel.LevelRandom"),
				Messages.getString("BookPanel.LevelUltraEasy"),
				Messages.getString("BookPanel.LevelEasy"),
				Messages.getString("BookPanel.LevelMedium"),
				Messages.getString("BookPanel.LevelHard"),
				Messages.getString("BookPanel.LevelEvil")};
		comboLevel = new JComboBox<String>(data);
		comboLevel.setFont(fontField);
		comboLevel.setBackground(Color.white);
		add(comboLevel);
		layout.putConstraint("East", comboLevel, xInset, "East", this);
		layout.putConstraint("West", comboLevel, 
							-okButtonWidth + xInset, "East", this);
		layout.putConstraint("North", comboLevel, 0, "North", labelLevel);
		// buttons OK, Cancel
		btnOK = addButton(okButtonWidth, "createBook");
		// OK sits 30 pixels above the bottom on the left, and Cancel is right-aligned on the same
		// bottom line.
		layout.putConstraint("West", btnOK, xGap, "West", this);
		layout.putConstraint("South", btnOK, -yGap, "South", this);
		JButton btnCancel = addButton(okButtonWidth, "cancel");
		layout.putConstraint("East", btnCancel, xInset, "East", this);
		layout.putConstraint("South", btnCancel, 0, "South", btnOK);
		// checkbox include solutions
		chkIncludeSolutions = new JCheckBox(Messages.getString("BookPanel.LabelIncludeSolutions"));
		chkIncludeSolutions.setFont(fontLabel);
		chkIncludeSolutions.setBackground(Color.white);
		add(chkIncludeSolutions);
		layout.putConstraint("West", chkIncludeSolutions, xGap, "West", this);
		// The checkbox's bottom sits 30 pixels above the OK button's top.
		layout.putConstraint("South", chkIncludeSolutions, -yGap, "North", btnOK);
	}

	private JButton addButton(int okButtonWidth, String actionName) {
		// Command looks up actionName as a public method of this panel, with no parameters or an
		// ActionEvent; if neither exists, its lookup exits the program. The label text comes from
		// the key "BookPanel." plus that name.
		JButton button = new JButton(new Command(this, actionName, SUMO.getDefaults()));
		button.setText(Messages.getString("BookPanel." + actionName));
		button.setBackground(Color.white);
		button.setFont(fontButton);
		button.setPreferredSize(new Dimension(okButtonWidth, 30));
		add(button);
		return button;
	}
	
	private JLabel addLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(fontLabel);
		add(label);
		return label;
	}
	
	private JTextField addTextField(String defaultText, int alignment) {
		JTextField tf = new JTextField();
		tf.setFont(fontField);
		// The count field's default text from the bundle is what createSudokuBook parses when it
		// is left unchanged.
		tf.setText(defaultText);
		tf.setHorizontalAlignment(alignment);
		add(tf);
		return tf;
	}
	
}
