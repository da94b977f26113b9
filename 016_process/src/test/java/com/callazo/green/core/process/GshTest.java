/*
 * Runs command lines through gsh with ShellFixture and checks the status, standard output,
 * standard error and files under the base directory. UPPER is the full class name of UpperCase,
 * the test command that upper-cases its input. It is used to see what a pipe or a redirection
 * hands on.
 */
package com.callazo.green.core.process;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GshTest {
    private static final String UPPER = UpperCase.class.getName();

    @Test
    void runsVariablesBackquotesSequencesPipesAndRedirections() throws Exception {
        File dir = ShellFixture.start();
        // Trace: the prefix x=world makes %x expand to world, giving g.greet=hello_world. The
        // backquotes turn the output "g.q=5" into the value of g.inner. That set's output goes
        // through UpperCase into upper.txt, and a second UpperCase reads the file back.
        ShellFixture.Result r = ShellFixture.gsh(
                "x=world set g.greet=hello_%x; set g.inner=`set g.q=5` | " + UPPER + " > upper.txt; " + UPPER + " < upper.txt",
                "");
        assertEquals(0, r.status, r.err);
        // \R matches any line break, so the check holds whatever line separator the PIPE writers
        // use.
        String[] lines = r.out.trim().split("\\R");
        assertEquals("g.greet=hello_world", lines[0]);
        assertEquals("G.INNER=G.Q=5", lines[1]);
        // The relative file name upper.txt must land under webroot/system of the base directory.
        List<String> file = Files.readAllLines(new File(new File(dir, "webroot"), "system/upper.txt").toPath());
        assertEquals(List.of("G.INNER=G.Q=5"), file);
        // the pipe files are gone once the line has run
        assertFalse(new File(dir, "webroot/system").list((d, n) -> n.startsWith("pipe")).length > 0);
    }

    @Test
    void aCommandAfterAPipeChainReadsTheShellsInput() throws Exception {
        // The first UpperCase reads the pipe; the one after the semicolon must read "from stdin"
        // from the shell's own input.
        ShellFixture.Result r = ShellFixture.gsh("set g.piped=1 | " + UPPER + "; " + UPPER, "from stdin\n");
        assertEquals(0, r.status, r.err);
        assertEquals("G.PIPED=1\nFROM STDIN\n", r.out.replace("\r", ""));
    }

    @Test
    void statusVariableHoldsTheLastCommandsStatus() throws Exception {
        // The unknown name fails inside a nested shell, so the outer line goes on and %? expands
        // to that shell's 127.
        ShellFixture.Result r = ShellFixture.gsh("gsh -c nosuchcommand; set g.status=%?", "");
        assertTrue(r.out.contains("g.status=127"), r.out + r.err);
    }

    @Test
    void readsCommandsFromRedirectedInput() throws Exception {
        // Without -c, gsh reads commands from its input. The blank line must be passed over, and
        // %a%a gives 11.
        ShellFixture.Result r = ShellFixture.gsh("gsh", "a=1\n\nset g.b=%a%a\n");
        assertEquals(0, r.status, r.err);
        assertTrue(r.out.contains("g.b=11"), r.out);
    }

    @Test
    void unknownCommandStopsTheLineWith127() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("nosuchcommand; set g.after=1", "");
        assertEquals(127, r.status);
        assertTrue(r.err.contains("nosuchcommand: command not found"), r.err);
        assertFalse(r.out.contains("g.after"), r.out);
    }

    @Test
    void unclosedQuoteIsAParseError() throws Exception {
        ShellFixture.Result r = ShellFixture.gsh("set \"g.open=1", "");
        assertEquals(127, r.status);
        assertTrue(r.err.contains("expected closing double quote"), r.err);
    }

    @Test
    void builtinsRunOnlyFromAShell() throws Exception {
        ShellFixture.start();
        // sysprop started straight from init rather than from a shell must fail at creation.
        assertThrowsCreation(() -> CoreProcess.init.exec("sysprop", null, null, CoreProcess.EXEC_NO_START));
    }

    private static void assertThrowsCreation(org.junit.jupiter.api.function.Executable e) {
        org.junit.jupiter.api.Assertions.assertThrows(CoreProcessCreationException.class, e);
    }

    @Test
    void commandNeedingAPrivilegeIsRefusedForAUserWithoutIt() throws Exception {
        ShellFixture.start();
        // carol is expected to lack privilege212, which ajaxdebug requires.
        com.callazo.green.core.data.Operator carol = com.callazo.green.core.data.Operator.addOperator("carol", "Carol", "pw".toCharArray(), "217");
        com.callazo.green.core.ui.UserSession session = new com.callazo.green.core.ui.UserSession(carol, "test", false);
        try {
            ShellFixture.Result r = ShellFixture.gsh("ajaxdebug off", "", session);
            assertEquals(127, r.status);
            assertTrue(r.err.contains("ajaxdebug: requires the privilege privilege212"), r.err);
        } finally {
            session.close();
        }
    }
}
