/*
 * Starts the calculator window once and drives it as a user would. The test selects a solvent
 * radio button, fills input fields reached through reflection on the frame's private fields, and
 * presses Calculate. It then reads the result fields and the warning label. The PDF button opens
 * modal dialogs, so it is pressed through invokeLater while the test thread waits for each chooser
 * or option pane and answers it. Expected messages come from the program's resource bundle. The
 * frame is shared by all tests and disposed after them.
 */
package com.mirelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Drives the window that AmiCalc.main opens, as a user would (needs a display, e.g. Xvfb). */
class AmiCalcTest {

    /**
     * Field names in the order calculate fills them from inputs[1] onwards; each one is blanked in
     * turn by the empty-input test.
     */
    private static final String[] REQUIRED = {"mscfdField", "co2InletField", "h2sInletField", "co2OutletField", "psigField"};
    /**
     * Loaded when the class initialises, before start sets the US locale, so it follows the JVM's
     * locale at that time.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.mirelix.data.AmiCalc");
    private static AmiCalc frame;

    /**
     * An instance field, so each test gets its own directory.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // A missing DISPLAY variable also skips the class.
        assumeFalse(GraphicsEnvironment.isHeadless() || System.getenv("DISPLAY") == null, "needs a display");
        // Formatted numbers then match the expected strings, such as "$1,048,800".
        Locale.setDefault(Locale.US);
        AmiCalc.main(new String[0]);
        // Waits up to 200 times 50 ms, 10 s, for the frame to show.
        for (int i = 0; i < 200 && frame == null; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof AmiCalc && f.isShowing()) {
                    frame = (AmiCalc) f;
                }
            }
            Thread.sleep(50);
        }
        assertTrue(frame != null, "window shown");
    }

    @AfterAll
    static void close() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Columns: solvent, psig, then the three expected result fields and whether the pressure
     * warning shows. Each solvent's pair differs by one psig, and only the lower value warns: 300
     * and 299 for MDEA, 150 and 149 for DEA, 50 and 49 for DGA and MEA.
     */
    @ParameterizedTest
    @CsvSource({
        "MDEA, 700, 2674, 3930, 49931, false",
        "MDEA, 300, 3090, 4542, 39265, false",
        "MDEA, 299, 3090, 4542, 39218, true",
        "DEA, 400, 3233, 5205, 45914, false",
        "DEA, 150, 3972, 6395, 41595, false",
        "DEA, 149, 3972, 6395, 41536, true",
        "DGA, 50, 2674, 5427, 24009, false",
        "DGA, 49, 2674, 5427, 23969, true",
        "MEA, 50, 4634, 8620, 41615, false",
        "MEA, 49, 4634, 8620, 41546, true"})
    void calculatePerSolventWarnsBelowMinimumPressure(String solvent, String psig, String gpm, String fuel, String kwh, boolean warned) throws Exception {
        // Inputs: empty project name, then 1000, 4, 20 and 2 for the first four required fields,
        // and the tested psig.
        calculate(solvent, "", "1000", "4", "20", "2", psig);
        assertEquals(gpm + " " + fuel + " " + kwh, results());
        assertEquals(warned, warning().contains(BUNDLE.getString("warningMessage2")), warning());
        // The PDF button is enabled after a calculation even when the warning shows.
        assertTrue(button("pdfButton").isEnabled());
    }

    @Test
    void emptyInputWarnsKeepsResultsAndDisablesThePdf() throws Exception {
        calculate("MDEA", "P", "1000", "4", "20", "2", "700");
        for (String name : REQUIRED) {
            // Blanks one field and recalculates with the null solvent, so every other input stays
            // as it is.
            onEdt(() -> text(name).setText(""));
            calculate(null);
            assertTrue(warning().contains(BUNDLE.getString("warningMessage1")), name);
            // The refused calculation leaves the first results in place.
            assertEquals("2674 3930 49931", results());
            assertFalse(button("pdfButton").isEnabled(), name);
            // Each blanked field is refilled with 1, not its old value; later passes therefore run
            // with the earlier fields at 1, which matters only if a calculation is not refused.
            onEdt(() -> text(name).setText("1"));
        }
    }

    @Test
    void clearEmptiesInputsAndResults() throws Exception {
        calculate("DGA", "P", "1000", "4", "20", "2", "10");
        onEdt(() -> button("clearButton").doClick());
        for (String name : new String[]{"projectNameField", "mscfdField", "co2InletField", "h2sInletField", "co2OutletField", "psigField", "gpmField", "msfdField", "kwhField"}) {
            assertEquals("", text(name).getText(), name);
        }
        assertEquals("", warning());
        assertFalse(button("pdfButton").isEnabled());
        // Clearing leaves the h2s outlet field at 4 and the DGA selection in place.
        assertEquals("4", text("h2sOutletField").getText());
        assertTrue(((AbstractButton) get("dgaRadioButton")).isSelected());
    }

    @Test
    void pdfQuoteHoldsInputsResultsPricesAndDate() throws Exception {
        assertNotNull(AmiCalc.class.getResource("data/LiberationSerif-Regular.ttf"), "fonts copied in by the build (fonts-liberation2)");
        // The date is taken before and after the run, and either one is accepted, so a date change
        // during the test does not fail it.
        String before = new SimpleDateFormat(BUNDLE.getString("pdfPartDateFormat")).format(new Date());
        calculate("DEA", "Well 7", "1000", "4", "20", "2", "100");
        CountDownLatch done = clickPdf();
        JFileChooser chooser = chooser();
        onEdt(() -> {
            // Chosen without an extension; the file is then read as quote.pdf, so the program adds
            // the extension.
            chooser.setSelectedFile(dir.resolve("quote").toFile());
            chooser.approveSelection();
        });
        JOptionPane success = optionPane();
        assertEquals(BUNDLE.getString("pdfSuccessMessage"), success.getMessage());
        // Setting the value answers the option pane and closes its dialog, so the PDF click can
        // return.
        onEdt(() -> success.setValue(JOptionPane.OK_OPTION));
        assertTrue(done.await(10, TimeUnit.SECONDS));

        PdfReader reader = new PdfReader(dir.resolve("quote.pdf").toString());
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        String after = new SimpleDateFormat(BUNDLE.getString("pdfPartDateFormat")).format(new Date());
        // The pressure warning is expected here because 100 psig lies below the DEA case that
        // warned at 149.
        for (String s : new String[]{"Well 7", "1000", "DEA", "3972", "6395", "38633", BUNDLE.getString("warningMessage2"), "$1,048,800", "$17,900"}) {
            assertTrue(text.contains(s), s + " in " + text);
        }
        assertTrue(text.contains(before) || text.contains(after), text);
    }

    @Test
    void existingPdfIsKeptOnCancelAskedAgainOnNoReplacedOnYes() throws Exception {
        File file = dir.resolve("old.pdf").toFile();
        Files.writeString(file.toPath(), "old");
        calculate("MEA", "X", "1000", "4", "20", "2", "50");

        CountDownLatch done = clickPdf();
        // Cancel writes nothing and ends the click.
        answerOverwrite(file, JOptionPane.CANCEL_OPTION);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("old", Files.readString(file.toPath()));

        done = clickPdf();
        // No brings the chooser back, and cancelling it ends the click with the old file
        // untouched.
        answerOverwrite(file, JOptionPane.NO_OPTION);
        JFileChooser again = chooser();
        onEdt(again::cancelSelection);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("old", Files.readString(file.toPath()));

        done = clickPdf();
        answerOverwrite(file, JOptionPane.YES_OPTION);
        JOptionPane success = optionPane();
        onEdt(() -> success.setValue(JOptionPane.OK_OPTION));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Read as ISO-8859-1 because the PDF's binary bytes would make a UTF-8 read fail with a
        // malformed-input error.
        assertTrue(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    private static void answerOverwrite(File file, int answer) throws Exception {
        JFileChooser chooser = chooser();
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        JOptionPane ask = optionPane();
        // The overwrite question must name the chosen file.
        assertTrue(String.valueOf(ask.getMessage()).contains(file.getName()));
        onEdt(() -> ask.setValue(answer));
    }

    /** Sets the inputs (null solvent: leave them as they are) and presses Calculate. */
    private static void calculate(String solvent, String... inputs) throws Exception {
        onEdt(() -> {
            if (solvent != null) {
                ((AbstractButton) get(solvent.toLowerCase() + "RadioButton")).setSelected(true);
                text("projectNameField").setText(inputs[0]);
                for (int i = 0; i < REQUIRED.length; i++) {
                    text(REQUIRED[i]).setText(inputs[i + 1]);
                }
            }
            // Pressed in every case, so a null solvent recalculates with the current inputs.
            button("calculateButton").doClick();
        });
    }

    private static String results() {
        // Joined with single spaces to match the expected strings, such as "2674 3930 49931".
        return text("gpmField").getText() + " " + text("msfdField").getText() + " " + text("kwhField").getText();
    }

    private static String warning() {
        return ((javax.swing.JLabel) get("warningLabel")).getText();
    }

    /** Presses PDF later on the event thread, since it opens modal dialogs; the latch opens when it returns. */
    private static CountDownLatch clickPdf() {
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            button("pdfButton").doClick();
            // Not in a finally block, so the latch opens only if doClick returns normally;
            // otherwise the await times out.
            done.countDown();
        });
        return done;
    }

    private static JFileChooser chooser() throws InterruptedException {
        return find(JFileChooser.class);
    }

    private static JOptionPane optionPane() throws InterruptedException {
        return find(JOptionPane.class);
    }

    /** Waits for a shown dialog that holds a component of the given type. */
    private static <T extends Component> T find(Class<T> type) throws InterruptedException {
        // Tries up to 200 times 50 ms, 10 s, searching every showing window except the main frame.
        // It returns the first component of the type found in depth-first order.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w != frame && w.isShowing()) {
                    T c = find(w, type);
                    if (c != null) {
                        return c;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    private static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AbstractButton button(String name) {
        return find(frame, AbstractButton.class, name);
    }

    private static <T extends Component> T find(Component c, Class<T> type, String name) {
        // Matches by component name, so only components whose name has been set can be found this
        // way.
        if (type.isInstance(c) && name.equals(c.getName())) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JTextField text(String field) {
        return (JTextField) get(field);
    }

    private static Object get(String field) {
        try {
            // Reads the frame's private field by name. A missing field becomes an AssertionError,
            // which fails the test with the reflection error as its cause.
            Field f = AmiCalc.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(frame);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private interface EdtAction {
        void run() throws Exception;
    }

    private static void onEdt(EdtAction action) throws Exception {
        // The one-element array carries the checked exception out of the lambda, so it can be
        // rethrown on the test thread after invokeAndWait returns.
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
