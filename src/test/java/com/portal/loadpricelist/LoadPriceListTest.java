/*
 * Runs the program as a separate process and checks the interactive prompt, the options, the usage
 * text and the exit status. Tests that need a store use a working directory with a settings file.
 * Tests of help and of a store that cannot be opened run in a bare temporary folder.
 */
package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadPriceListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The expected usage text is the 65 bundle lines in order, each ending in the platform line
     * separator, and it must match the output exactly.
     */
    private static String usage() {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= 65; i++) {
            sb.append(Run.text("LoadPriceList.usage.line" + i)).append(System.lineSeparator());
        }
        return sb.toString();
    }

    private File settings() throws Exception {
        return Run.workDir(tmp.getRoot());
    }

    @Test
    public void promptTakesItsCommandsInOrderAndQuits() throws Exception {
        // "list" comes after "quit" so that the expected output shows input past quit being
        // ignored.
        Run r = Run.main(settings(), "verbose on\nhelp\nverbose off\ndebug\ndump\nverbose\nquit\nlist\n");
        assertEquals(0, r.status);
        assertTrue(r.out.startsWith("load_price_list > " + Run.text("LoadPriceList.verbose.turnon")));
        assertTrue(r.out.contains(usage() + Run.text("LoadPriceList.verbose.turnoff") + "\n\n"
            + Run.text("LoadPriceList.verbose.debug") + "\n\n" + Run.text("LoadPriceList.verbose.dump")));
        // quit ends the session, so list never runs
        assertEquals("", r.err);
    }

    @Test
    public void promptStopsAtAnUnknownWordInPipedInput() throws Exception {
        // status 0 and the unknown-word error are expected, while the usage text is absent, so the
        // "help" after the unknown word is never run.
        Run r = Run.main(settings(), "frobnicate\nhelp\nquit\n");
        assertEquals(0, r.status);
        assertTrue(r.err, r.err.contains(Run.text("LoadPriceList.err.unknow.prompt") + " frobnicate"));
        assertFalse(r.out.contains(usage()));
    }

    @Test
    public void aStoreThatCannotBeOpenedEndsWithTheConnectError() throws Exception {
        // Without a settings file the store cannot be opened and the run exits 99. A store path in
        // a directory that does not exist also gives 99, even for a forced purge.
        Run r = Run.main(tmp.getRoot(), "quit\n");
        assertEquals(99, r.status);
        assertTrue(r.err, r.err.contains(Run.text("LoadPriceList.string.error") + " " + Run.text("LoadPriceList.err.connect.database")));

        Files.write(new File(tmp.getRoot(), "load_price_list.properties").toPath(),
            "store = missing/dir/load_price_list.store\n".getBytes());
        assertEquals(99, Run.main(tmp.getRoot(), "quit\n", "-f", "-p").status);
    }

    @Test
    public void helpPrintsTheUsageAndAnUnknownOptionAddsTheError() throws Exception {
        // -h needs no store: it runs in the bare folder, exits 0 and prints exactly the usage; an
        // unknown option also prints the usage, with an error added on stderr.
        Run r = Run.main(tmp.getRoot(), "", "-h");
        assertEquals(0, r.status);
        assertEquals(usage(), r.out);

        r = Run.main(tmp.getRoot(), "", "-x");
        assertEquals(usage(), r.out);
        assertTrue(r.err, r.err.contains(Run.text("LoadPriceList.err.unknow.prompt")));
    }

    @Test
    public void promptEndsAtTheEndOfItsInputAsQuitDoes() throws Exception {
        Run r = Run.main(settings(), "verbose on\nlist\n");
        assertEquals(0, r.status);
        // When input runs out after a prompt, the program prints the thank-you line and a blank
        // line, as quit does.
        assertTrue(r.out, r.out.endsWith("load_price_list > " + Run.text("LoadPriceList.thank") + "\n\n"));
    }
}
