/*
 * Builds the main Sudoku window and wires user actions to the table model `tm` and the solver
 * `dlf`. Menu items and toolbar buttons are built from Command objects that name a method on this
 * frame, on `tm`, on the table or on the shared `SudokuUIModel.SUMO`. A one-second Swing timer
 * calls updateTimer, which counts solving time while `activePuzzle` is set and checks for a
 * finished grid. Digit buttons listen to the mark-digit document in `SUMO`, so any change to the
 * marked digit re-highlights a button and asks `tm` to mark cells. Color changes go to
 * `UIProperties.UIProps` and are then pushed to the widgets by invalidate.
 */
package com.galvovo.ui;

import com.galvovo.model.DlxField;
import com.galvovo.properties.Messages;
import com.galvovo.uimodel.SudokuUIModel;
import com.galvovo.uimodel.TableModelImpl;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.BadLocationException;

/**
 * Main frame of the Sudoku program. It holds the toolbar, the menu bar, the
 * sudoku table with the timer display, the about and book panels and the
 * status panel.
 */
public class Sudoku extends JFrame implements ItemListener {

    /**
     * Keeps the ten toolbar digit buttons in step with the mark-digit document. A click writes the
     * button's text into `SUMO`; each document change comes back through changeState.
     */
    private class DigitButtons extends MouseAdapter implements
            DocumentListener {

        Vector<JButton> buttons = new Vector<JButton>();

        /**
         * Holds the texts of every button except the first, which is the blank unmark button. With
         * the toolbar's buttons this is "123456789", and only these texts lead to cells being
         * marked.
         */
        String digits = new String();

        DigitButtons() {
        }

        /*
         * Various methods to update the button states.
         */

        /**
         * Add a button to the vector of buttons and add itself as a listener.
         * 
         * @param b
         *            Button to be added.
         */
        public void addButton(JButton b) {
            b.addMouseListener(this);
            // The first button added is skipped so that its blank text never counts as a markable
            // digit.
            if (buttons.size() > 0) {
                digits += b.getText();
            }
            buttons.add(b);
        }

        public void changedUpdate(DocumentEvent e) {
            changeState(e);
        }

        /**
         * Reads the first character of the mark-digit document and marks the possible cells for
         * it. If the document is empty, getText throws, the catch is empty and "_" is kept. "_"
         * and " " are not in `digits`, so both mark with 0. For "7", `Integer.valueOf` gives 7.
         */
        void changeState(DocumentEvent e) {
            String newDigit = "_";
            try {
                newDigit = e.getDocument().getText(0, 1);
            } catch (BadLocationException ex) {
            }

            // If field is not marked don't mark possible cells!
            if (digits.indexOf(newDigit) >= 0)
                tm.markPossibleCells(Integer.valueOf(newDigit));
            else
                tm.markPossibleCells(0);
            // Button colors are updated even when no digit is marked, so a stale highlight is
            // removed.
            updateColors(newDigit);
        }

        /**
         * Updating the button color.
         */
        public void updateColors(String digit) {
            Color buttonBg = UIProperties.UIProps.getColor(UIProperties.COLORS.bgSelected1);
            Color buttonFg = UIProperties.UIProps.inverse(buttonBg);
            // Only the button whose text equals `digit` gets the `bgSelected1` color and its
            // inverse as text color. All others go back to the default colors saved in init.
            for (JButton b : buttons) {
                boolean dtb = b.getText().equals(digit);
                b.setBackground(dtb ? buttonBg : bg);
                b.setForeground(dtb ? buttonFg : fg);
            }
        }

        public void insertUpdate(DocumentEvent e) {
            changeState(e);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // The button text is passed as is, so the blank button sends " ". Through the document
            // listener this leads to marking with 0.
            AbstractButton b = ((AbstractButton) event.getComponent());
            SudokuUIModel.SUMO.setMarkDigit(b.getText());
        }

        public void removeUpdate(DocumentEvent e) {
            changeState(e);
        }
    }

    /**
     * Resolved relative to this class's package, so the image must lie in an `images` folder next
     * to the class.
     */
    private final static URL ICON_URL = Sudoku.class
            .getResource("images/icon.jpg");

    private final static URL PIC_SPLASH = Sudoku.class
            .getResource("images/splash.jpg");

    public static final String SUMO_VERSION = Messages.getString("Sudoku.VERSION");

    private static final long serialVersionUID = 1L;

    /**
     * Card names used both when adding to `cardPanel` and when calling `cards.show`. They must
     * match in both places.
     */
    private static final String SUDOKU = "Sudoku", ABOUT = "About",
            BOOK = "Create book";

    /**
     * Main program for the Sudoku Puzzle!
     * @param args
     */
    public static void main(String[] args) {

        // Show the Splash screen...
        SplashScreen splash = new SplashScreen(PIC_SPLASH);
        // The splash closes on a click or after 2000 milliseconds, whichever comes first.
        splash.disposeOnClick();
        splash.disposeOnTimeout(2000);
        splash.showSplash();
        // The look and feel is set before the frame is built, so all components created in the
        // constructor use it.
        try {
            // Set the Metal look and feel
            UIManager.setLookAndFeel(new MetalLookAndFeel());
            // Create with this look and feel
            Sudoku sudo = new Sudoku();
            sudo.setVisible(true);
            splash.setAlwaysOnTop(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Color bg, fg;

    private AboutPanel aboutPanel = null;

    /**
     * While true, updateTimer counts seconds and checks for a finished grid. clear, solve and a
     * successful finish set it false.
     */
    private boolean activePuzzle = false;

    private BookPanel bookPanel = null;

    // Buttons for value and candidate mode
    private JButton btnCandidate, btnValue;

    // Card panel switching between the sudoku, about and book views
    private JPanel cardPanel = null;
    /**
     * The layout of `cardPanel`, kept so the sudoku, about and book views can be switched by name.
     */
    private CardLayout cards = null;

    /**
     * Application defaults used to set up the commands.
     */
    private AppDefaults defaults = null;

    /**
     * Toolbar buttons for marking a digit.
     */
    private DigitButtons digitButtons = null;

    /**
     * Helper for solving sudoku and generating.
     */
    private DlxField dlf = null;

    /**
     * Built once by setupHelp and hidden. help only makes it visible again.
     */
    private JFrame helpFrame = null;
    private URL helpUrl = null;

    /**
     * Toolbar.
     */
    private JToolBar jtb;

    /*
     * Shows a button's border only while the mouse is over it.
     */
    private MouseAdapter maShowBorder = new MouseAdapter() {
        // Paired with `setBorderPainted(false)` in createButton, so toolbar buttons show their
        // bevel only under the mouse.
        @Override
        public void mouseEntered(MouseEvent e) {
            ((AbstractButton) e.getComponent()).setBorderPainted(true);
            super.mouseEntered(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            ((AbstractButton) e.getComponent()).setBorderPainted(false);
            super.mouseExited(e);
        }
    };

    /**
     * The initial window size. viewResize restores it.
     */
    private Dimension prefSize = null;

    private SudokuStatusPanel statusPanel = null;

    // Sudoku table
    private SudokuTable sudoTable;

    /**
     * Timer calling {@link #updateTimer()} every second.
     */
    private Timer timer = null;

    /**
     * Elapsed solving time in seconds. It is reset by startPuzzle.
     */
    private long timerCount = 0;

    private JLabel timerLabel = null;

    // Model Components
    private TableModelImpl tm = null;

    /**
     * `tm` and `dlf` must exist before init, because the table, the toolbar and the menus built
     * there take them as command targets. The timer is started last, after `timerLabel` and
     * `sudoTable` exist, since updateTimer uses both.
     */
    public Sudoku() {
        dlf = new DlxField(9);
        tm = new TableModelImpl();
        defaults = SudokuUIModel.SUMO.getDefaults();
        SudokuUIModel.SUMO.getCandidateModel().addItemListener(this);
        init();
        // 1000 ms gives the one-second tick that updateTimer counts as one second of solving time.
        timer = new Timer(1000, new Command(this, "updateTimer", defaults));
        timer.start();
    }

    /**
     * Method for opening "About panel."
     * 
     * @see Command
     */
    public void about() {
        cards.show(cardPanel, ABOUT);
    }

    /**
     * Change table background color.
     */
    public void changeBg() {
        // changeColor already stores the chosen color. The table is then told to redraw all cells
        // so the new background shows at once.
        UIProperties.UIProps.put(UIProperties.COLORS.bg, changeColor(UIProperties.COLORS.bg, Messages
                .getString("SudokuTable.ColorBgTitle")));
        tm.fireTableDataChanged();
        timerLabel.invalidate();
    }

    /**
     * Change the selection background color and the colors derived from it.
     */
    public void changeBgSelected() {
        Color c = changeColor(UIProperties.COLORS.bgSelected, Messages
                .getString("SudokuTable.ColorBgSelectedTitle"));
        UIProperties.UIProps.put(UIProperties.COLORS.bgSelected, c);
        // The marked color is the inverse of the selection color. Three successively brighter
        // shades follow for `bgSelected1`, `bgSelected2` and `bg2`. Digit and mode buttons use
        // `bgSelected1`, so their highlight follows this choice.
        UIProperties.UIProps.put(UIProperties.COLORS.bgMarked, UIProperties.UIProps.inverse(c));
        c = UIProperties.UIProps.brighter(c);
        UIProperties.UIProps.put(UIProperties.COLORS.bgSelected1, c);
        c = UIProperties.UIProps.brighter(c);
        UIProperties.UIProps.put(UIProperties.COLORS.bgSelected2, c);
        c = UIProperties.UIProps.brighter(c);
        UIProperties.UIProps.put(UIProperties.COLORS.bg2, c);

        // Goes through the invalidate override below, which repaints the status panel and timer
        // label and recolors the mode and digit buttons.
        this.invalidate();
    }

    /**
     * Shows a color chooser for the given color and stores the chosen color.
     * 
     * @param color
     *            Color parameters.
     * @param title
     *            Title of the text dialog.
     * @return the chosen color, or the current one if the dialog was
     *         cancelled
     * @see UIProperties
     */
    public Color changeColor(UIProperties.COLORS color, String title) {
        // The dialog starts at the current color. If it is cancelled it returns null, nothing is
        // stored and the current color is returned, so callers always get a usable color.
        Color nColor = JColorChooser
                .showDialog(this, title, UIProperties.UIProps.getColor(color));
        if (nColor != null)
            UIProperties.UIProps.put(color, nColor);
        else
            nColor = UIProperties.UIProps.getColor(color);
        return nColor;
    }

    /**
     * Change foreground color of the cells.
     */
    public void changeFg() {
        Color c = changeColor(UIProperties.COLORS.fg, Messages
                .getString("SudokuTable.ColorFgTitle"));
        UIProperties.UIProps.put(UIProperties.COLORS.fg, c);
        // The color for work cells is derived as a brighter shade of the chosen foreground.
        UIProperties.UIProps.put(UIProperties.COLORS.fgWork, UIProperties.UIProps.brighter(c));
        tm.fireTableDataChanged();
        timerLabel.invalidate();
    }

    /**
     * Clears the sudoku.
     */
    public void clear() {
        // The status message is cleared first, then the grid is emptied.
        SudokuUIModel.SUMO.message("");
        tm.clearModel();
        startPuzzle();
        // Must come after startPuzzle: startPuzzle resets the count to 0 but also activates the
        // puzzle, and an empty grid should not be timed.
        activePuzzle = false;
    }

    public void createBook() {
        cards.show(cardPanel, BOOK);
    }

    /**
     * Creates an image-like button according to the command object. The
     * button shows only the icon, no text.
     * @see Command
     */
    private JButton createButton(Object me, String method) {
        // The Command supplies the action, and its "ButtonIcon" value supplies the icon, which is
        // cast to ImageIcon.
        Command c = new Command(me, method, defaults);
        JButton button = createButton("");
        button.setAction(c);
        button.setIcon((ImageIcon) c.getValue("ButtonIcon"));
        // setAction copies the action's name into the button text. Clearing it afterwards leaves
        // an icon-only button.
        button.setText("");
        return button;
    }

    /**
     * Create a button whose border is only shown on mouse roll-over.
     */
    private JButton createButton(String name) {
        JButton b = new JButton(name);
        // Horizontal padding is 2 pixels, or 4 for the blank " " digit button, which has no wide
        // glyph to give it width.
        int border = 2;
        if (name.equals(" "))
            border += 2;
        b.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createBevelBorder(BevelBorder.RAISED), BorderFactory
                .createEmptyBorder(0, border, 0, border)));
        // The border starts hidden. `maShowBorder` shows it on mouse entry and hides it on exit.
        b.setBorderPainted(false);
        b.addMouseListener(maShowBorder);
        b.setOpaque(true);
        return b;
    }

    private JCheckBoxMenuItem createCheckBoxMenuItem(Object object,
            String method, DefaultButtonModel model) {
        Command c = new Command(object, method, defaults);
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(c);
        // With a shared button model, the check mark reflects state kept in `SUMO`, so other
        // controls that change that model update this item too.
        if (!(model == null))
            mi.setModel(model);
        // Assumes the Command has an Integer "MnemonicKey" value; the cast and unboxing need it.
        mi.setMnemonic(((Integer) c
                .getValue("MnemonicKey"))
                .intValue());
        return mi;
    }

    /**
     * Creates the menu bar with its menus.
     */
    private void createMenu() {
        JMenuBar menuBar = new JMenuBar();

        menuBar.setBorder(new LineBorder(Color.black, 1, false));

        setJMenuBar(menuBar);

        // File Menu
        JMenu mnAktion = new JMenu(new Command(this, "file", defaults, false));
        menuBar.add(mnAktion);
        // JMenu.add with an Action creates a menu item driven by that Command. Commands built with
        // a fourth `false` argument serve only as menu headers here.
        mnAktion.add(new Command(this, "newSudoku", defaults));
        mnAktion.add(new Command(this, "clear", defaults));
        mnAktion.addSeparator();
        mnAktion.add(new Command(this, "saveTxt", defaults));
        mnAktion.add(new Command(this, "loadTxt", defaults));
        mnAktion.addSeparator();
        mnAktion.add(new Command(this, "savePdf", defaults));
        mnAktion.add(new Command(this, "createBook", defaults));
        mnAktion.addSeparator();
        mnAktion.add(new Command(this, "quit", defaults));

        // Edit menu
        JMenu mnTable = new JMenu(new Command(this, "edit", defaults, false));
        menuBar.add(mnTable);
        // Undo and redo target the table model directly, not this frame.
        mnTable.add(new Command(tm, "undo", defaults));
        mnTable.add(new Command(tm, "redo", defaults));
        mnTable.addSeparator();
        mnTable.add(new Command(this, "giveHint", defaults));
        mnTable.add(new Command(this, "solveStep", defaults));
        mnTable.add(new Command(this, "solve", defaults));
        mnTable.addSeparator();
        mnTable.add(new Command(this, "fixSudoku", defaults));
        mnTable.add(new Command(this, "reset", defaults));

        // menu: options
        JMenu mnOptions = new JMenu(new Command(this, "options", defaults,
                false));
        menuBar.add(mnOptions);

        JMenu mnOptLevels = new JMenu(new Command(this, "level", defaults,
                false));
        ButtonGroup group = new ButtonGroup();
        // The level commands target the solver `dlf`. The ButtonGroup allows only one level to be
        // selected at a time.
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelRandom",
                defaults)));
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelUltraEasy",
                defaults)));
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelEasy",
                defaults)));
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelMedium",
                defaults)));
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelHard",
                defaults)));
        group.add(new JRadioButtonMenuItem(new Command(dlf, "levelEvil",
                defaults)));
        Enumeration<AbstractButton> elements = group.getElements();
        while (elements.hasMoreElements())
            mnOptLevels.add(elements.nextElement());

        // Selects the first added item, the `levelRandom` one, as the initial level.
        group.getElements().nextElement().setSelected(true);
        mnOptions.add(mnOptLevels);

        // This item shares the candidate model that the constructor listens to, so toggling it
        // also triggers itemStateChanged and recolors the mode buttons.
        mnOptions.add(createCheckBoxMenuItem(SudokuUIModel.SUMO, "toggleCandidateMode", SudokuUIModel.SUMO
                .getCandidateModel()));
        mnOptions.add(createCheckBoxMenuItem(this, "validateOnRun", SudokuUIModel.SUMO
                .getValidateModel()));
        mnOptions.addSeparator();

        mnOptions.add(createCheckBoxMenuItem(sudoTable, "showTracker", SudokuUIModel.SUMO
                .getTrackerModel()));
        mnOptions.add(new Command(sudoTable, "showCandidates", defaults));
        mnOptions.add(new Command(sudoTable, "clearCandidates", defaults));
        mnOptions.addSeparator();

        JMenu mnAppearance = new JMenu(new Command(this, "colors", defaults,
                false));
        mnOptions.add(mnAppearance);

        mnAppearance.add(new Command(this, "changeBg", defaults));
        mnAppearance.add(new Command(this, "changeBgSelected", defaults));
        mnAppearance.add(new Command(this, "changeFg", defaults));

        mnOptions.add(new Command(this, "viewResize", defaults));

        // Help menu
        JMenu mnHilfe = new JMenu(new Command(this, "help", defaults, false));
        menuBar.add(mnHilfe);
        mnHilfe.add(new Command(this, "help", defaults));
        mnHilfe.add(new Command(this, "about", defaults));
    }

    /**
     * Creates the toolbar with the command buttons and the buttons for
     * marking a digit.
     * 
     * @return JToolBar to stitch into the frame.
     */
    private JToolBar createToolbar() {
        JToolBar aTb = new JToolBar();
        aTb.setBackground(new Color(0xd3, 0xd3, 0xd3));

        aTb.add(createButton(this, "newSudoku"));
        aTb.add(createButton(this, "createBook"));
        aTb.addSeparator();
        aTb.add(createButton(tm, "undo"));
        aTb.add(createButton(tm, "redo"));
        aTb.add(createButton(this, "giveHint"));
        aTb.add(createButton(this, "solveStep"));

        aTb.addSeparator();

        // Kept in fields so itemStateChanged can highlight the button of the active input mode.
        btnValue = createButton(SudokuUIModel.SUMO, "setValueMode");
        btnCandidate = createButton(SudokuUIModel.SUMO, "setCandidateMode");
        aTb.add(btnValue);
        aTb.add(btnCandidate);

        aTb.addSeparator();

        aTb.add(createButton(sudoTable, "showCandidates"));
        aTb.add(createButton(sudoTable, "clearCandidates"));
        aTb.addSeparator();

        digitButtons = new DigitButtons();
        // The listener is registered before the buttons are added, and `digitButtons` must exist
        // before invalidate runs.
        SudokuUIModel.SUMO.getMarkDigitDoc().addDocumentListener(digitButtons);

        // Builds ten buttons: i = 0 gives the blank unmark button, and i = 1..9 give buttons
        // labeled "1".."9" with a formatted tooltip.
        for (int i = 0; i < 10; i++) {
            JButton currentButton = createButton("" + (i > 0 ? i : " "));
            currentButton.invalidate();
            currentButton.setFont(new Font(currentButton.getFont().getName(),
                    Font.PLAIN, 20));
            currentButton.setMargin(new Insets(7, 3, 7, 3));
            currentButton.setToolTipText(i > 0 ? String.format(Messages
                    .getString("Sudoku.MarkDigit"), i) : Messages
                    .getString("Sudoku.UnmarkDigit"));
            aTb.add(currentButton);
            digitButtons.addButton(currentButton);
        }

        // Sets the initial mark digit to the "_" placeholder, which matches no button text.
        SudokuUIModel.SUMO.setMarkDigit("_");

        aTb.setFloatable(false);
        aTb.setRollover(true);
        return aTb;
    }

    /**
     * Fixes the occupied cells as the start cells of the sudoku, if the grid
     * has a solution. An incomplete, not yet fixed sudoku starts a new
     * puzzle.
     */
    public void fixSudoku() {
        // Nothing is fixed when `dlf` cannot set up a solution for the current grid.
        if (!dlf.setupSolution(tm))
            return;
        // A grid that is neither complete nor already fixed restarts the timer. A finished or
        // already fixed grid keeps its state.
        if (!tm.isComplete() && !tm.isFixed())
            startPuzzle();
        tm.fixStartSudoku();
    }

    /**
     * Sets the mark digit to the blank text, which is not among the digit texts, before `dlf`
     * computes the step. The true argument differs from solveStep's false.
     */
    public void giveHint() {
        SudokuUIModel.SUMO.setMarkDigit(" ");
        if (dlf.solveStep(tm, true))
            ; // Compute hint
    }

    public void help() {
        helpFrame.setVisible(true);
    }

    private void init() {

        JFrame.setDefaultLookAndFeelDecorated(true);
        this.setName("sudokuFrame");
        this.setTitle(SUMO_VERSION);

        // This size is also used by viewResize to restore the window.
        prefSize = new Dimension(506, 472 + 90);
        this.setSize(prefSize);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Default button colors of the current look and feel
        JButton b = new JButton();
        // The default button colors of the active look and feel, used to restore digit and mode
        // buttons that are not highlighted.
        bg = b.getBackground();
        fg = b.getForeground();

        Dimension sizeScreen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window. For a 1920 by 1080 screen and a 506 by 562 frame the location is
        // (707, 259).
        this.setLocation((sizeScreen.width - this.getSize().width) / 2,
                (sizeScreen.height - this.getSize().height) / 2);

        ImageIcon icon = new ImageIcon(ICON_URL);
        this.setIconImage(icon.getImage());

        sudoTable = new SudokuTable(tm);

        // Build Display Panel with Sudoku table
        cardPanel = new JPanel(new CardLayout());
        cards = (CardLayout) cardPanel.getLayout();
        JPanel panelLeft = new JPanel();

        JPanel displayPanel = new JPanel();
        displayPanel
                .setBorder(BorderFactory.createLineBorder(Color.black, 1));
        displayPanel.setLayout(new BorderLayout());
        displayPanel.setBackground(new Color(0xCB, 0xDB, 0xDB));
        getContentPane().add(displayPanel);

        timerLabel = new EffectLabel();

        jtb = createToolbar();
        displayPanel.add(jtb, BorderLayout.NORTH);

        aboutPanel = new AboutPanel();
        displayPanel.add(cardPanel);
        // The first card added, the panel holding the table and timer label, is the one CardLayout
        // shows at start.
        cardPanel.add(panelLeft, SUDOKU);
        cardPanel.add(aboutPanel, ABOUT);
        panelLeft.setLayout(new BorderLayout());
        panelLeft.setBorder(new EmptyBorder(5, 5, 5, 5));
        panelLeft.setBackground(Color.white);
        panelLeft.setMinimumSize(new Dimension(400, 430));
        panelLeft.add(sudoTable);
        panelLeft.add(timerLabel, BorderLayout.SOUTH);
        bookPanel = new BookPanel(null);
        cardPanel.add(bookPanel, BOOK);

        createMenu();

        statusPanel = new SudokuStatusPanel();
        getContentPane().add(statusPanel, BorderLayout.SOUTH);
        SudokuUIModel.SUMO.message("");

        setupHelp();
        // Lets the table receive the frame's component events, such as resizing.
        this.addComponentListener(sudoTable.getCompi());
        SudokuUIModel.SUMO.message(Messages.getString("Sudoku.Welcome") + SUMO_VERSION);
        // The event argument is not read, so null is passed to set the initial mode button colors.
        // The toolbar must already be built.
        itemStateChanged(null);
    }

    /**
     * Action performed when change a component or L & F.
     */
    @Override
    public void invalidate() {
        // Also recolors the mode buttons and the digit buttons from the current UIProperties
        // colors. This is how color changes reach those widgets.
        super.invalidate();

        statusPanel.invalidate();
        timerLabel.repaint();
        itemStateChanged(null);

        // Update the color of the "Number Button"
        String str = " ";
        try {
            // An empty document throws here. The blank default then clears every digit highlight.
            str = SudokuUIModel.SUMO.getMarkDigitDoc().getText(0, 1);
        } catch (BadLocationException e) {
        } // ignore this type exception
        digitButtons.updateColors(str);
    }

    public void itemStateChanged(ItemEvent e) {
        // Candidate mode highlights `btnCandidate`, value mode highlights `btnValue`. The other
        // button gets the default background.
        Color cbg = UIProperties.UIProps.getColor(UIProperties.COLORS.bgSelected1);
        // Highlight the button of the active input mode
        btnCandidate.setBackground(SudokuUIModel.SUMO.isCandidateMode() ? cbg : bg);
        btnValue.setBackground(SudokuUIModel.SUMO.isCandidateMode() ? bg : cbg);
    }

    /**
     * Loads a sudoku from a text file chosen in a file dialog.
     */
    public void loadTxt() {
        // The last argument is 0 here but 1 in both save methods.
        FileHandler fileDialog = new FileHandler(getFrames()[1],
                Messages.getString("File.LoadTxt"), 0);

        fileDialog.setVisible(true);
        String fName = fileDialog.getFile();
        String fDir = fileDialog.getDirectory();

        String message = "";
        if (fName == null)
            message = Messages.getString("Sudoku.ErrorNoFile");
        else {
            if (!fileDialog.loadSudokuFromTXT(tm, fDir, fName))
                message = Messages.getString("Sudoku.ErrorLoadFile") + fDir
                        + fName;
            else
                message = Messages.getString("Sudoku.SuccessLoad") + fDir
                        + fName;
        }

        // A grid with no valid solution replaces any earlier message, including a successful load.
        if (!dlf.setupSolution(tm)) {
            message = Messages.getString("DlxField.GridInvalid");
        }
        SudokuUIModel.SUMO.message(message);
        // The timer restarts in every case, even when no file was chosen.
        startPuzzle();
    }

    public void newSudoku() {
        // Only a created sudoku clears the mark digit, is validated and is fixed as a start grid.
        // The sudoku card is shown either way.
        if (dlf.createSudoku(tm, true)) {
            SudokuUIModel.SUMO.setMarkDigit(" ");
            tm.makeValidation();
            fixSudoku();
        }
        cards.show(cardPanel, SUDOKU);
        sudoTable.requestFocus();
    }

    public void quit() {
        // Ends the whole JVM at once, unlike closing the window, which only disposes it.
        System.exit(0);
    }

    /**
     * Resets the sudoku to its start cells and restarts the timer.
     */
    public void reset() {
        // After the model returns to its start cells, the time count starts again from 0.
        tm.resetModel();
        startPuzzle();
    }

    /**
     * Saves the sudoku as PDF to a file chosen in a file dialog.
     */
    public void savePdf() {
        FileHandler fileDialog = new FileHandler(this, Messages
                .getString("File.SavePdf"), 1);
        fileDialog.setVisible(true);
        String fName = fileDialog.getFile();
        String fDir = fileDialog.getDirectory();

        // A null file name means the dialog was cancelled, and nothing is saved.
        if (!(fName == null)) {
            fileDialog.saveSudokuAsPDF(tm, fDir, fName);
        }
    }

    /**
     * Saves the sudoku as text to a file chosen in a file dialog.
     */
    public void saveTxt() {
        FileHandler fileDialog = new FileHandler(getFrames()[1],
                Messages.getString("File.SaveTxt"), 1);
        fileDialog.setVisible(true);
        String fName = fileDialog.getFile();
        String fDir = fileDialog.getDirectory();
        if (fName != null) {
            fileDialog.saveSudokuAsTXT(tm, fDir, fName);
        }
    }

    private void setupHelp() {
        // The help page URL comes from the messages, resolved relative to this class.
        helpFrame = new JFrame(Messages.getString("Sudoku.Helpwindow"));
        helpFrame.setVisible(false);
        JEditorPane jep = new JEditorPane();
        JScrollPane jsp = new JScrollPane(jep);
        helpFrame.add(jsp);
        helpFrame.setSize(new Dimension(660, 800));
        helpUrl = Sudoku.class.getResource(Messages.getString("Sudoku.HelpURL"));
        try {
            jep.setPage(helpUrl);
        } catch (IOException ex) {
            // On load failure the error text is shown in the help pane and in the status line.
            String m = Messages.getString("Sudoku.UrlError") + helpUrl;
            jep.setText(m);
            SudokuUIModel.SUMO.message(m);
        }
    }

    /**
     * Solves the puzzle completely. The solution is calculated by Dlx.
     * @see DlxField#solve
     */
    public void solve() {
        if (dlf.solve(tm)) {
            // Deactivating before fixSudoku stops updateTimer from treating the solved grid as a
            // finish and showing congratulations.
            activePuzzle = false;
            tm.validateTM();
            fixSudoku();
        }
    }

    /**
     * Move a step forward (DlxFeld).
     * @see DlxField#solveStep
     */
    public void solveStep() {
        // As in giveHint, the mark digit is set to blank before the step. The table is validated
        // only when a step was made.
        SudokuUIModel.SUMO.setMarkDigit(" ");
        if (dlf.solveStep(tm, false))
            tm.validateTM();
    }

    /**
     * Method for starting / restarting the timer.
     */
    public void startPuzzle() {
        // Only resets and activates. Callers such as clear may deactivate again afterwards.
        timerCount = 0;
        activePuzzle = true;
    }

    /*
     * Called every second by the timer: counts the solving time, shows it and
     * checks whether the puzzle has been finished.
     */
    public void updateTimer() {

        // Time counts only while the window is in its normal state, the table is visible, the
        // frame has focus, a puzzle is active and the grid is not complete.
        if ((this.getExtendedState() == JFrame.NORMAL)
                && sudoTable.isShowing() && this.isFocused()) {
            if (activePuzzle && !tm.isComplete())
                timerCount++;
        }
        // Minutes and zero-padded seconds: 125 gives "2:05" and 3600 gives "60:00".
        String ticks = String.format("%d:%02d", timerCount / 60,
                timerCount % 60);
        // The time is shown only while the table is visible and the frame has focus. Otherwise the
        // label is blank.
        timerLabel.setText(sudoTable.isShowing() && this.isFocused() ? ticks
                : "");
        // A complete grid in an active puzzle is validated. On success the time is announced, the
        // grid is fixed and marked, and the puzzle ends.
        if (activePuzzle && tm.isComplete()) {
            if (tm.validateTM()) {
                String tickOfVictory = String.format("%d:%02d", timerCount / 60,
                        timerCount % 60);
                SudokuUIModel.SUMO.message(Messages.getString("Sudoku.Congratulation") + tickOfVictory);
                fixSudoku();
                tm.markTable();
                activePuzzle = false;
            } else {
                // The puzzle stays active, so this message repeats every second until the grid
                // changes.
                SudokuUIModel.SUMO.message(Messages.getString("Sudoku.SolutionWrong"));
            }
        } else if (activePuzzle) {
            // During solving, each tick shows the prompt that fits the current input mode.
            SudokuUIModel.SUMO.inputType(Messages.getString(SudokuUIModel.SUMO.isCandidateMode() ? "SudokuTable.EnterCandidate" : "SudokuTable.EnterValue"));
        }
    }

    public void validateOnRun() {
        // The table is revalidated right after the toggle so the new setting takes effect on the
        // current grid.
        SudokuUIModel.SUMO.toggleValidateOnRun();
        tm.validateTM();
    }

    /**
     * Restores the preferred window size.
     */
    public void viewResize() {
        // Restores the preferred size set in init.
        this.setSize(prefSize);
    }
}
