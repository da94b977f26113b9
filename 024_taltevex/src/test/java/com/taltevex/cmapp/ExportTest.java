/*
 * Exports a client's profile, one session and a services summary as RTF and checks for text in
 * each. rtf() saves an exporter to out.rtf in the temporary folder, checks the RTF header and
 * returns the text. Each call overwrites the one file, so each result is checked before the next
 * export.
 */
package com.taltevex.cmapp;

import static org.junit.jupiter.api.Assertions.*;

import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.InsuranceInfo;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.cmapp.export.ClientProfileExporter;
import com.taltevex.cmapp.export.ServicesSummaryExporter;
import com.taltevex.cmapp.export.SessionExporter;
import com.taltevex.cmapp.ui.ServicesSummary;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {
    @TempDir File tmp;

    @BeforeAll
    static void start() throws Exception { TestApp.start(); }

    private String rtf(com.taltevex.clientmanager.export.Exporter e) throws Exception {
        File f = new File(tmp, "out.rtf");
        ExportUtils.saveToRTF(e, f);
        String s = Files.readString(f.toPath());
        // On failure the message shows at most the first 40 characters; Math.min keeps substring
        // from throwing on a shorter file.
        assertTrue(s.startsWith("{\\rtf1"), s.substring(0, Math.min(40, s.length())));
        return s;
    }

    @Test
    void profileSessionAndServicesSummaryAreWrittenAsRtf() throws Exception {
        // GraphTest.drilled gives a client with a recorded drill session, whose results the
        // session export must show.
        Client c = GraphTest.drilled("Quin");
        c.setReferringPhysician("Dr. Rao");
        InsuranceInfo ins = new InsuranceInfo();
        ins.setCompany("Acme Mutual");
        c.addInsurance(ins);
        c.diagnosisList().add("315.31");
        c.save();

        String profile = rtf(new ClientProfileExporter(c));
        assertTrue(profile.contains("Quin Graph") && profile.contains("Dr. Rao") && profile.contains("Acme Mutual"));
        // The diagnosis code added above must appear in the profile as its description text.
        assertTrue(profile.contains("Expressive language disorder"));

        Session s = c.getLastSession();
        s.setSubjectiveNotes("Tired today");
        String full = rtf(new SessionExporter(s, SessionExporter.FULL_REPORTS));
        // A full report holds the subjective notes, the drill's score line and the item text "4 +
        // 4".
        assertTrue(full.contains("Tired today") && full.contains("Sums: Addition: 1 of 2 correct") && full.contains("4 + 4"));
        // SUMMARY leaves out the per-item lines that FULL_REPORTS prints, so "4 + 4" must be
        // absent.
        assertFalse(rtf(new SessionExporter(s, SessionExporter.SUMMARY)).contains("4 + 4"));

        String summary = rtf(new ServicesSummaryExporter(new ServicesSummary(c)));
        // The services summary must show the client's name and the code "92507".
        assertTrue(summary.contains("Quin Graph") && summary.contains("92507"));
    }
}
