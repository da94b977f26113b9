/*
 * Tests graphs built from the addition drill's tabular reports. drilled gives a client two saved
 * sessions of two trials each. builder configures a TabularGraphBuilder with a title, an ordinal X
 * axis, and a Y axis for each axis column except "answer". The tests check the raw data table, the
 * painted image and its legend, the validation messages, saving from the graph builder window, how
 * LinearGraphScale paints, and how GraphStateList behaves under two threads and after a client is
 * removed. Tests that open windows are skipped by assumeTrue when there is no display.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.graph.GraphBuilder;
import com.taltevex.clientmanager.graph.GraphStateList;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Game;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.clientmanager.model.SimpleDate;
import com.taltevex.clientmanager.reports.TabularGraphBuilder;
import com.taltevex.clientmanager.reports.TabularGraphState;
import com.taltevex.clientmanager.reports.TabularReport;
import com.taltevex.clientmanager.reports.TabularSchema;
import com.taltevex.clientmanager.ui.CMWindow;
import com.taltevex.cmapp.ui.GraphBuilderWin;
import com.taltevex.libgraph.Graph;
import com.taltevex.libgraph.GraphLegendStack;
import com.taltevex.libgraph.GraphPainter;
import com.taltevex.libgraph.GraphScale;
import com.taltevex.libgraph.GraphStack;
import com.taltevex.libgraph.LinearGraphScale;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphTest {
    /**
     * These are the column identifiers, in the order in which the addTrial values below are given.
     */
    static final String[] COLS = { "problem", "answer", "score", "seconds" };
    @TempDir File tmp;

    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    /** A client with two drill reports of two trials each, as the game records them. */
    static Client drilled(String first) throws Exception {
        Client c = TestApp.client(first, "Graph");
        Game g = TestApp.game();
        for (int day = 1; day <= 2; day++) {
            // Each loop pass gets its own session date, so the two sessions do not share a time.
            Session s = c.addSession(new SimpleDate(3, day, 2024, 10, 0, 0));
            TabularReport r = new TabularReport(s, s.getDate(), g, "Addition");
            r.addColumn("problem", "Problem", String.class);
            r.addColumn("answer", "Answer", Integer.class);
            r.addColumn("score", "Correct", Integer.class);
            r.addColumn("seconds", "Seconds", Double.class);
            // The first trial's seconds grow with the day: 2.5 on day 1 and 5.0 on day 2. The
            // second trial answers 9 to "4 + 4" and scores 0.
            r.addTrial(COLS, new Object[] { "2 + 3", 5, 1, 2.5 * day });
            r.addTrial(COLS, new Object[] { "4 + 4", 9, 0, 4.0 });
            r.setSummary("1 of 2 correct");
            s.save();
        }
        return c;
    }

    static TabularGraphBuilder builder(Client c) throws Exception {
        // The builder comes from the game, for report type "Addition".
        TabularGraphBuilder b = (TabularGraphBuilder) TestApp.game().makeGraphBuilder(c, "Addition");
        TabularGraphState st = (TabularGraphState) b.getState();
        st.setTitle("Speed");
        st.setXAxis(new TabularGraphState.OrdinalAxis());
        // Every axis column except "answer" becomes a Y axis; the test below expects two to
        // result.
        for (Object col : b.axisColumns())
            if (!((TabularSchema.Column) col).getIdentifier().equals("answer"))
                st.addYAxis(b.makeAxisForColumn((TabularSchema.Column) col));
        return b;
    }

    @org.junit.jupiter.api.AfterEach
    void tidy() throws Exception { if (Ui.display()) Ui.tidy(); }

    @Test
    void buildPaintAndTabulateAGraphOfTheDrills() throws Exception {
        Client c = drilled("Lou");
        TabularGraphBuilder b = builder(c);
        // The problem column is the one used to group the trials.
        assertEquals("[Problem]", b.groupByColumns().toString());
        assertEquals(2, b.getState() instanceof TabularGraphState ? ((TabularGraphState) b.getState()).getYAxes().size() : 0);

        TableModel raw = b.makeRawData();
        // There are 4 rows: two sessions of two trials each.
        assertEquals(4, raw.getRowCount());
        assertEquals(3, raw.getColumnCount());
        // Rows 0 and 1 are day 1, so row 2 is day 2's first trial, and 2.5 × 2 gives 5.0.
        assertEquals(5.0, raw.getValueAt(2, 2)); // seconds of day 2, first trial

        Graph graph = b.makeGraph();
        BufferedImage img = new BufferedImage(500, 350, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A white background means the only blue or red pixels counted are ones the painter drew.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 500, 350);
        GraphPainter p = new GraphPainter(graph);
        p.setTitle("Speed");
        p.paint(g, new Rectangle(0, 0, 500, 350));
        // The legend's boxes are filled with the series colours (blue, then red)
        int blue = 0, red = 0;
        for (int x = 0; x < 500; x++)
            for (int y = 0; y < 350; y++) {
                // The mask drops the top byte, so only the colour bits are compared.
                int rgb = img.getRGB(x, y) & 0xffffff;
                if (rgb == 0x0000ff) blue++;
                if (rgb == 0xff0000) red++;
            }
        // A count above 100 is checked rather than an exact number, so small changes in layout
        // still pass.
        assertTrue(blue > 100 && red > 100, "blue " + blue + ", red " + red);

        // A graph taken off the stack takes its legend with it
        GraphStack stack = (GraphStack) graph;
        // Removing one of the two graphs leaves one legend; removeAll leaves none.
        stack.remove((Graph) stack.getGraphs().get(0));
        assertEquals(1, ((GraphLegendStack) stack.getLegend()).getLegends().size());
        stack.removeAll();
        assertEquals(0, ((GraphLegendStack) stack.getLegend()).getLegends().size());
    }

    @Test
    void aGraphNeedsAxesAndATitle() throws Exception {
        Client c = drilled("Max");
        GraphBuilder b = TestApp.game().makeGraphBuilder(c, "Addition");
        // A builder fresh from the game has no Y axes yet, so makeGraph refuses with this message.
        GraphBuilder.ValidationException e = assertThrows(GraphBuilder.ValidationException.class, b::makeGraph);
        assertEquals("You must select one or more Y axes.", e.getMessage());
        ((TabularGraphState) b.getState()).setXAxis(null);
        e = assertThrows(GraphBuilder.ValidationException.class, b::makeRawData);
        assertEquals("You must select an X axis.", e.getMessage());

        assumeTrue(Ui.display());
        // The window is built from a state that has a title and axes, so only the title is left to
        // fail.
        GraphBuilderWin win = new GraphBuilderWin(c, builder(c).getState());
        Ui.edt(() -> new CMWindow(win).setVisible(true));
        CompletableFuture<String> msg = Ui.answer("OK");
        Ui.edt(() -> {
            try {
                ((JTextField) Ui.field(win, "wTitle")).setText("");
                // An exception from the refused save is ignored; only the message is checked.
                win.save();
            } catch (Exception ignored) { }
        });
        assertEquals("Please give your graph a title.", Ui.shown(msg));
        Ui.edt(() -> {
            try {
                ((JTextField) Ui.field(win, "wTitle")).setText("Speed over time");
                // With a title the save must succeed: any exception is rethrown, and the graph
                // must be in the saved graphs.
                win.save();
            } catch (Exception ex) { throw new RuntimeException(ex); }
        });
        assertTrue(ClientManager.getPrefs().getSavedGraphs().hasGraph("Speed over time"));
        // Clearing the title of the saved graph refuses the save and keeps the saved graph
        JTextField title = Ui.field(win, "wTitle");
        CompletableFuture<String> again = Ui.answer("OK");
        Ui.edt(() -> { title.setText(""); try { win.save(); } catch (Exception ignored) { } });
        assertEquals("Please give your graph a title.", Ui.shown(again));
        assertTrue(ClientManager.getPrefs().getSavedGraphs().hasGraph("Speed over time"));
        // The title is put back before the window closes.
        Ui.edt(() -> { title.setText("Speed over time"); CMWindow.close(win, false); });
    }

    @Test
    void aVerticalScaleNotStartingAtZeroAsksForItsOwnRange() {
        double[] marks = new double[2], grid = new double[2];
        // The overrides record the start and end that paint hands to the protected painting
        // methods.
        LinearGraphScale s = new LinearGraphScale() {
            protected void paintMarkers(java.awt.Graphics g, double start, double end) { marks[0] = start; marks[1] = end; }
            protected void paintGridlines(java.awt.Graphics g, double start, double end) { grid[0] = start; grid[1] = end; }
        };
        // An origin of 10 and a length of 20 give a range of 10 to 30. The checks, with a
        // tolerance of 0.5, expect that range and not 0 to 20.
        s.setOrigin(10);
        s.setLength(20);
        Graphics2D g = new BufferedImage(40, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
        s.paint(g, new Rectangle(0, 0, 40, 200), GraphScale.LEFT);
        s.paintGridlines(g, new Rectangle(0, 0, 40, 200), GraphScale.LEFT);
        assertArrayEquals(new double[] { 10, 30 }, marks, 0.5);
        assertArrayEquals(new double[] { 10, 30 }, grid, 0.5);
    }

    @Test
    void aScaleWithoutLabelledMarksStillPaints() {
        LinearGraphScale s = new LinearGraphScale();
        s.setLength(10);
        // A major increment of 0 leaves no labelled marks to step by.
        s.setMajorIncrement(0);
        Graphics2D g = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB).createGraphics();
        // paint runs in another thread and the test fails after 10 seconds, so a paint that never
        // ends fails instead of hanging the run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
                () -> s.paint(g, new Rectangle(0, 0, 200, 40), GraphScale.BOTTOM));
    }

    @Test
    void graphsAddedAndRemovedFromTwoThreadsKeepTheListAndItsModelWhole() throws Exception {
        Client c = drilled("Twin");
        Game game = TestApp.game();
        GraphStateList list = new GraphStateList();
        javax.swing.ListModel<?> model = list.listModel(c);
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(2);
        List<java.util.concurrent.Future<?>> jobs = new java.util.ArrayList<>();
        // Two threads each add and remove 300 states, titled "Graph 0 0" to "Graph 1 299".
        for (int t = 0; t < 2; t++) {
            String name = "Graph " + t + " ";
            jobs.add(pool.submit(() -> {
                for (int i = 0; i < 300; i++) {
                    TabularGraphState s = new TabularGraphState(game, "Addition");
                    s.setTitle(name + i);
                    list.add(s);
                    list.remove(s);
                }
            }));
        }
        // shutdown after the submits lets the pool's threads end once both jobs finish.
        pool.shutdown();
        // get rethrows any failure from a worker thread, and waits at most 60 seconds for each
        // job.
        for (java.util.concurrent.Future<?> job : jobs) job.get(60, java.util.concurrent.TimeUnit.SECONDS);
        // Every add was followed by a remove, so both the list and the client's model must end
        // empty.
        assertEquals(0, list.getGraphs().size());
        assertEquals(0, model.getSize());
    }

    @Test
    void aRemovedClientWhoseListModelIsNoLongerUsedIsReclaimed() throws Exception {
        GraphStateList list = new GraphStateList();
        Client c = TestApp.client("Gone", "Graph");
        // The list builds a model for the client before the client is removed from the database.
        list.listModel(c);
        ClientManager.getDatabase().removeClient(c);
        java.lang.ref.WeakReference<Client> gone = new java.lang.ref.WeakReference<>(c);
        c = null;
        // The garbage collector is asked up to 50 times, 20 ms apart, for about a second in all.
        for (int i = 0; i < 50 && gone.get() != null; i++) { System.gc(); Thread.sleep(20); }
        assertNull(gone.get());
        // The fence keeps the list reachable until after the check, so a collected client shows
        // the list does not hold it.
        java.lang.ref.Reference.reachabilityFence(list);
    }

    @Test
    void showTheGraphAndItsDataTableAndSaveTheGraphAsAnImage() throws Exception {
        assumeTrue(Ui.display());
        Client c = drilled("Ned");
        GraphBuilderWin win = new GraphBuilderWin(c, builder(c).getState());
        Ui.edt(() -> new CMWindow(win).setVisible(true));
        Ui.edt(() -> Ui.find(win, JButton.class, x -> "Data Table...".equals(x.getText())).doClick());
        // The data table is found by its 4 rows, two sessions of two trials each.
        JTable table = Ui.waitFor(() -> Ui.find(JTable.class, t -> t.getRowCount() == 4));
        assertEquals("Trial Number", table.getColumnName(0));
        // The table and the graph share a window title, so the table is closed before the graph shows
        Ui.edt(() -> Ui.find(table.getTopLevelAncestor(), JButton.class, x -> "Close".equals(x.getText())).doClick());

        Ui.edt(() -> Ui.find(win, JButton.class, x -> "Show Graph...".equals(x.getText())).doClick());
        JButton save = Ui.waitFor(() -> Ui.find(JButton.class, x -> "Save Graph...".equals(x.getText())));
        File png = new File(tmp, "speed.png");
        // speed.png is given as the file before Save Graph is clicked.
        Ui.choose(png);
        Ui.edt(save::doClick);
        BufferedImage img = ImageIO.read(png);
        // The image is read back from disk, and both sides must be over 100 pixels.
        assertTrue(img.getWidth() > 100 && img.getHeight() > 100);
        Ui.edt(() -> CMWindow.close(win, false));
    }
}
