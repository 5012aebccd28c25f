/*
 * Runs the program end to end against a store in a fresh temporary working directory, mostly as a
 * separate process through Run. Commits go in with -c, retrievals come back with -r, and the
 * results are compared with what the prompt's write command produces for the same list. Most
 * options are given with -f, so the program asks no questions. Tests that answer the program's
 * questions use Run.answering. A few tests call the classes in this process instead; they change
 * user.dir, the default time zone or static fields, and put them back in a finally block because
 * the JVM is shared with other tests.
 */
package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.portal.pcm.FList;
import com.portal.pcm.PortalContext;
import com.portal.pcm.Poid;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldResults;

public class DbJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test means each test has its own settings file and therefore
        // its own store file; nothing committed carries over between tests.
        dir = Run.workDir(tmp.getRoot());
    }

    private Run commit(String list) throws Exception {
        // The -f flag skips the confirmation question, so empty standard input is enough; stderr
        // is the assertion message, so a failing commit shows the program's own error.
        Run r = Run.main(dir, "", "-f", "-c", list);
        assertEquals(r.err, 0, r.status);
        return r;
    }

    /** Retrieves with -f -r into out.xml and gives the file's text. */
    private String retrieve(String... filters) throws Exception {
        // Builds "-f -r out.xml" followed by the filters; for example retrieve("-N", "IP Usage")
        // runs "-f -r out.xml -N IP Usage", an array of 5.
        String[] args = new String[filters.length + 3];
        args[0] = "-f";
        args[1] = "-r";
        args[2] = "out.xml";
        System.arraycopy(filters, 0, args, 3, filters.length);
        Run r = Run.main(dir, "", args);
        assertEquals(r.err, 0, r.status);
        return Run.read(dir, "out.xml");
    }

    private String written(String list) throws Exception {
        // Reads a list at the prompt and writes it straight back, giving the program's own XML
        // form of that list; no status is checked, because the comparisons that use it would fail
        // anyway.
        Run.main(dir, "read " + list + "\nwrite written.xml\nquit\n");
        return Run.read(dir, "written.xml");
    }

    @Test
    public void commitAtThePromptAndWithC() throws Exception {
        // The first commit has nothing read, so it must fail with the empty-FList error; that
        // error is printed as the error label, a space and the message, at the very start of
        // stderr.
        Run r = Run.main(dir, "commit\nverbose on\nread example.xml\ncommit\nquit\n");
        assertTrue(r.err.startsWith(Run.text("LoadPriceList.string.error") + " " + Run.text("LoadPriceList.err.empty.flist")));
        assertTrue(r.out.contains(Run.text("LoadPriceList.commit.success")));

        // Without -f, -c asks before committing; answering "no" still exits 0 but commits nothing,
        // so a retrieval afterwards holds no Mailbox Setup.
        r = Run.answering(dir, new String[] {"no\n"}, "-c", "email.xml");
        assertEquals(0, r.status);
        assertTrue(r.out.startsWith(Run.text("LoadPriceList.force.read")));
        assertFalse(retrieve().contains("Mailbox Setup"));

        // An answer that is neither yes nor no brings the yes/no hint, and the second answer, sent
        // only after more output appears, then commits the list.
        r = Run.answering(dir, new String[] {"maybe\n", "yes\n"}, "-c", "email.xml");
        assertTrue(r.out.contains(Run.text("LoadPriceList.type.yes.no")));
        assertTrue(r.out.contains(Run.text("LoadPriceList.commit.success")));
        assertTrue(retrieve().contains("<product_name>Mailbox Setup</product_name>"));

        // Committing the list again with one changed description must update the deal in place.
        // Splitting on the deal name and subtracting one counts its occurrences, and the expected
        // count of 1 shows no duplicate was stored. The count is exact because the name never ends
        // the text.
        String email = Run.read(dir, "email.xml").replace("Mailbox set-up", "Mailbox set-up, changed");
        Files.write(new File(dir, "changed.xml").toPath(), email.getBytes(StandardCharsets.UTF_8));
        commit("changed.xml");
        String out = retrieve("-N", "Mail Deal");
        assertTrue(out.contains("<description>Mailbox set-up, changed</description>"));
        assertEquals(1, out.split("<deal_name>Mail Deal</deal_name>").length - 1);

        // A file that does not exist and a -c with no file name both end with exit status 1.
        assertEquals(1, Run.main(dir, "", "-f", "-c", "nosuch.xml").status);
        assertEquals(1, Run.main(dir, "", "-f", "-c").status);
    }

    @Test
    public void whatWasCommittedComesBackAsXmlThatReadsBackEqual() throws Exception {
        for (String list : new String[] {"example.xml", "email.xml"}) {
            // Purging first leaves only one list in the store per pass; its status is ignored,
            // because on the first pass the store is still empty and a forced purge of an empty
            // store exits 1.
            Run.main(dir, "", "-f", "-p");
            commit(list);
            String out = retrieve();
            // Two checks: the retrieved XML matches what the prompt writes for the source list,
            // and reading and rewriting the retrieved file gives the same text again.
            assertEquals(written(list), out);
            assertEquals(out, written("out.xml"));
        }
    }

    @Test
    public void retrieveFiltersNarrowWhatComesBack() throws Exception {
        commit("example.xml");
        commit("email.xml");
        // -P keeps only products; -D with -S keeps discounts and sponsorships; -s narrows to one
        // service; -N matches a single name; -t keeps objects changed since the given time, so a
        // year far ahead returns nothing.
        String out = retrieve("-P");
        assertTrue(out.contains("<product_name>Mailbox Setup</product_name>") && out.contains("<product_name>IP Usage</product_name>"));
        assertFalse(out.contains("<deal") || out.contains("<discount") || out.contains("<sponsorship"));
        out = retrieve("-D", "-S");
        assertTrue(out.contains("<discount_name>Loyalty 10 Percent</discount_name>") && out.contains("<sponsorship>"));
        assertFalse(out.contains("<product"));
        out = retrieve("-P", "-s", "/service/email");
        assertTrue(out.contains("Mailbox Setup") && !out.contains("IP Usage"));
        out = retrieve("-N", "IP Usage");
        assertTrue(out.contains("<product_name>IP Usage</product_name>") && !out.contains("IP Monthly Access"));
        assertTrue(retrieve("-t", "2020-01-01T10:00:00+05:30").contains("Mailbox Setup"));
        assertFalse(retrieve("-t", "2099").contains("Mailbox Setup"));

        // The same filters given as prompt words: "retrieve discount discount" repeats a type, a
        // bare -s lacks its value, sponsorships cannot take a service, and month 13 is not a time.
        Run r = Run.main(dir, "retrieve product -s /service/email\nwrite p.xml\nretrieve -t 2099-01-01 sponsorship\nwrite s.xml\n"
            + "retrieve discount discount\nretrieve -s\nretrieve sponsorship -s /service/ip\nretrieve -t 2024-13\nquit\n");
        assertTrue(Run.read(dir, "p.xml").contains("Mailbox Setup") && !Run.read(dir, "p.xml").contains("IP Usage"));
        assertFalse(Run.read(dir, "s.xml").contains("<sponsorship>"));
        // Each refused prompt command yields two pieces after the split on the error label, so the
        // four messages appear at the odd indexes 1, 3, 5 and 7; index 0 is whatever precedes the
        // first label.
        String[] errors = r.err.split(Run.text("LoadPriceList.string.error") + " ");
        assertTrue(errors[1].startsWith(Run.text("dboperation.err.redundant.input")));
        assertTrue(errors[3].startsWith(Run.text("dboperation.err.input.not.complete")));
        assertTrue(errors[5].startsWith(Run.text("dboperation.err.sponsorship.service")));
        assertTrue(errors[7].startsWith(Run.text("dboperation.err.time.parameter")));

        // On the command line the same faults end the run: a repeated -P, -N with no name, -S
        // combined with -s, and a time the parser rejects. Each case must exit 1 with the
        // unable-to-retrieve error.
        String[][] refused = {{"-P", "-P"}, {"-N"}, {"-S", "-s", "/service/ip"}, {"-t", "yesterday"}};
        for (String[] filters : refused) {
            String[] args = {"-f", "-r", "bad.xml"};
            r = Run.main(dir, "", concat(args, filters));
            assertEquals(1, r.status);
            assertTrue(r.err.contains(Run.text("LoadPriceList.err.Unable.retrieve")));
        }
        // Without -f, -r asks before writing, and answering "no" leaves no output file behind.
        r = Run.answering(dir, new String[] {"no\n"}, "-r", "asked.xml");
        assertTrue(r.out.startsWith(Run.text("LoadPriceList.force.write")));
        assertFalse(new File(dir, "asked.xml").exists());
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void retrieveWithAPipelineFileListsRatePlansAndModels() throws Exception {
        commit("example.xml");
        commit("email.xml");
        // -F adds a pipeline file beside the price list; it opens with the IFW root and its schema
        // location, followed by a RecordSet whose first entry is a rate plan listed by code.
        retrieve("-F", "pipeline.xml");
        String pipeline = Run.read(dir, "pipeline.xml");
        assertTrue(pipeline, pipeline.contains("<IFW xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:noNamespaceSchemaLocation=\"LoadIfwConfig.xsd\">\n<RecordSet>\n<IFW_RATEPLAN CODE=\"Delayed Sessions\"/>\n"));
        assertTrue(pipeline.contains("<IFW_DISCOUNTMODEL CODE=\"DM_LOYALTY_10\"/>"));
    }

    @Test
    public void batchedRetrieveWritesNumberedFilesThatNameWhatTheyReferTo() throws Exception {
        commit("example.xml");
        commit("email.xml");
        // The properties are rewritten with the same store line, so the data committed above stays
        // visible, plus a batch size of 2 that splits the output into numbered files.
        Files.write(new File(dir, "load_price_list.properties").toPath(),
            "store = load_price_list.store\nbatchsize = 2\n".getBytes());
        assertEquals(0, Run.main(dir, "", "-f", "-r", "out.xml").status);
        // The three products across out_product_1 and out_product_2, with no out_product_3, show
        // that each file holds at most two objects. The files are named after the base name, the
        // object type and a counter.
        String products = Run.read(dir, "out_product_1.xml") + Run.read(dir, "out_product_2.xml");
        assertTrue(products.contains("IP Monthly Access") && products.contains("IP Usage") && products.contains("Mailbox Setup"));
        assertFalse(new File(dir, "out_product_3.xml").exists());
        String deals = Run.read(dir, "out_deal_1.xml") + Run.read(dir, "out_deal_2.xml");
        // In batch files, a deal names each product and also gives its code, since the product
        // itself sits in another file.
        assertTrue(deals.contains("<product_name>Mailbox Setup</product_name>\n<product_code>MAILBOX_SETUP</product_code>"));
        assertTrue(deals.contains("<discount_name>Loyalty 10 Percent</discount_name>"));
        String plans = Run.read(dir, "out_plan_1.xml") + Run.read(dir, "out_plan_2.xml");
        assertTrue(plans.contains("<deal_name>Mail Deal</deal_name>"));
        assertTrue(Run.read(dir, "out_planlist_1.xml").contains("<plan_name>IP Basic Plan</plan_name>\n<plan_name>IP Premium Plan</plan_name>"));
        assertTrue(Run.read(dir, "out_dependency_1.xml").contains("<dependent type=\"/deal\">IP Premium Deal</dependent>"));
        // The batch files must read back at the prompt without any error, even though each one
        // refers to objects written in other files.
        Run r = Run.main(dir, "read out_deal_1.xml\nread out_planlist_1.xml\nquit\n");
        assertEquals("", r.err);
    }

    @Test
    public void deleteRemovesTheNamedObjectOrTheWholeList() throws Exception {
        commit("example.xml");
        commit("email.xml");
        // A bare delete with nothing read fails with the empty-FList error. The retrieve in
        // between adds no error, so the unknown product's message is the second piece, tagged with
        // its name.
        Run r = Run.main(dir, "delete\nretrieve\ndelete product Nope\ndelete product \"Mailbox Setup\"\nquit\n");
        String[] errors = r.err.split(Run.text("LoadPriceList.string.error") + " ");
        assertTrue(errors[1].startsWith(Run.text("LoadPriceList.err.empty.flist")));
        assertTrue(errors[2].contains(Run.text("dboperation.err.find.product") + " -- Nope"));
        // Deleting the Mailbox Setup product removes only that product; the deal that used it is
        // still retrieved.
        assertFalse(retrieve("-P").contains("Mailbox Setup"));
        String out = retrieve();
        assertTrue(out.contains("Mail Deal"));

        // A delete with no type or name removes every object that was read, here the whole example
        // list, while objects committed from email.xml, such as Mail Plan, remain.
        Run.main(dir, "read example.xml\ndelete\nquit\n");
        out = retrieve();
        assertFalse(out.contains("IP "));
        assertTrue(out.contains("Mail Plan"));
    }

    @Test
    public void purgeLeavesNothingToRetrieve() throws Exception {
        commit("example.xml");
        // The purge prints its success line with verbose on; -p without -f asks first, and a
        // forced purge of a store that is already empty exits 1 with the cleanup error.
        Run r = Run.main(dir, "verbose on\npurge\nquit\n");
        assertTrue(r.out.contains(Run.text("LoadPriceList.cleanup.success")));
        assertFalse(retrieve().contains("<product"));

        commit("email.xml");
        r = Run.answering(dir, new String[] {"yes\n"}, "-p");
        assertEquals(0, r.status);
        assertFalse(retrieve().contains("<product"));
        r = Run.main(dir, "", "-f", "-p");
        assertEquals(1, r.status);
        assertTrue(r.err.contains(Run.text("LoadPriceList.err.Unable.cleanup")));
    }

    @Test
    public void zoneMapsAreCommittedAndWrittenBack() throws Exception {
        Files.copy(new File("src/test/resources/zonemaps.xml").toPath(), new File(dir, "zonemaps.xml").toPath());
        // Asking for zone maps before any are committed exits 1. A -z with no file name fails with
        // the name-required error before anything is looked up.
        Run r = Run.main(dir, "", "-z", "zm.xml");
        assertEquals(1, r.status);
        assertTrue(r.err.contains(Run.text("LoadPriceList.err.Unable.no.zonemap")));
        r = Run.main(dir, "", "-z");
        assertEquals(1, r.status);
        assertTrue(r.err.contains(Run.text("LoadPriceList.err.name.required")));

        r = Run.main(dir, "verbose on\nread zonemaps.xml\ncommit\nquit\n");
        assertTrue(r.out.contains(Run.text("LoadPriceList.commit.success")));
        assertEquals(0, Run.main(dir, "", "-z", "zm.xml").status);
        String zm = Run.read(dir, "zm.xml");
        // Retrieved zone maps keep their data type and search type as attributes and nest zones
        // and data sets as elements, and the file reads back with no error.
        assertTrue(zm.contains("<zonemaps zonemap_data_type=\"xml\" zonemap_search_type=\"prefix\">\n<zonemap_name>IP_ZONES</zonemap_name>"));
        assertTrue(zm.contains("<zonemap_zones>\n<zone_name>Local</zone_name>\n<zonemap_data_set>\n<zonemap_data_data>1408</zonemap_data_data>"));
        assertTrue(zm.contains("<zonemap_name>MAIL_ZONES</zonemap_name>"));
        assertEquals("", Run.main(dir, "read zm.xml\nquit\n").err);
    }

    @Test
    public void retrieveTimesWithAZoneMeanThatZoneOnAHostInAnother() throws Exception {
        commit("email.xml");
        TimeZone host = TimeZone.getDefault();
        // The default zone set here is passed on to the child by Run through -Duser.timezone, so
        // the program runs at GMT-05:00 while every time string carries a different offset.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            long hourAgo = System.currentTimeMillis() - 3600000;
            // Covers minutes with and without seconds and three offsets; formatted in UTC, the XXX
            // pattern writes the letter Z, so that suffix is tested too.
            String[][] forms = {{"yyyy-MM-dd'T'HH:mmXXX", "UTC"}, {"yyyy-MM-dd'T'HH:mm:ssXXX", "UTC"},
                {"yyyy-MM-dd'T'HH:mmXXX", "GMT+05:30"}, {"yyyy-MM-dd'T'HH:mm:ssXXX", "GMT-03:00"}};
            for (String[] form : forms) {
                SimpleDateFormat f = new SimpleDateFormat(form[0]);
                f.setTimeZone(TimeZone.getTimeZone(form[1]));
                String since = f.format(hourAgo);
                // The list was committed moments ago, so a time an hour back must include it,
                // while a time an hour ahead (hourAgo plus two hours) must exclude it.
                assertTrue(since, retrieve("-t", since).contains("Mailbox Setup"));
                assertFalse(since, retrieve("-t", f.format(hourAgo + 2 * 3600000)).contains("Mailbox Setup"));
            }
        } finally {
            TimeZone.setDefault(host);
        }
    }

    /** A batch of several products written with a pipeline file, as PLDBOperation.writeToXml writes one. */
    @Test
    public void aBatchOfSeveralObjectsIsWrittenWithItsPipelineFile() throws Exception {
        String userDir = System.getProperty("user.dir");
        // The in-process PortalContext finds its settings through user.dir, so it is pointed at
        // the working directory. Batch mode and PLDBOperation.xmlFileName are static, so both are
        // reset in finally before other tests run in the same JVM.
        System.setProperty("user.dir", dir.getPath());
        try {
            PortalContext ctx = new PortalContext();
            ctx.connect();
            FList list = new PLReadXML().readFlistFromXMLFile(ctx, new File(dir, "example.xml").getPath());
            PLUtil.setBatchMode(true);
            PLDBOperation.xmlFileName = new File(dir, "pipeline.xml").getPath();
            // writeToXml is expected to return 1 when it has written the products file together
            // with the pipeline file named by xmlFileName.
            assertEquals(1, PLDBOperation.writeToXml(list, new File(dir, "products.xml").getPath(), PLPriceObject.PRODUCT));
        } finally {
            PLUtil.setBatchMode(false);
            PLDBOperation.xmlFileName = null;
            System.setProperty("user.dir", userDir);
        }
        String products = Run.read(dir, "products.xml");
        assertTrue(products.contains("<product_name>IP Monthly Access</product_name>") && products.contains("<product_name>IP Usage</product_name>"));
        assertTrue(Run.read(dir, "pipeline.xml").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IFW "));
    }

    @Test
    public void batchedRetrieveCachesTheCodesOfDiscountsForTheirReferences() throws Exception {
        Poid discount = new Poid(1, 42, "/discount");
        FList found = new FList();
        found.set(FldPoid.getInst(), discount);
        found.set(FldName.getInst(), "Loyalty 10 Percent");
        found.set(FldCode.getInst(), "LOYALTY_10");
        FList batch = new FList();
        batch.setElement(FldResults.getInst(), 0, found);
        // addToCache takes a batch whose PIN_FLD_RESULTS entries carry poid, name and code, and
        // makes the code retrievable by the poid alone.
        new PLDiscountBatchHandler().addToCache(batch);
        assertEquals("LOYALTY_10", PLUtil.getCodeFromCache(discount));
    }

    @Test
    public void batchedPlanListWithACodeWritesItsPlanCodes() throws Exception {
        // The cache maps the plan's poid to its code. The stored plan list below refers to that
        // plan only by poid in PIN_FLD_MEMBERS, so in batch mode the written plan_name is expected
        // to hold the cached code IP_BASIC_PLAN.
        new PLPlanBatchHandler().addToCache(FList.createFromString("0 PIN_FLD_RESULTS ARRAY [0] allocated 3, used 3\n"
            + "1     PIN_FLD_POID POID [0] 0.0.0.1 /plan 8 0\n1     PIN_FLD_NAME STR [0] \"IP Basic Plan\"\n"
            + "1     PIN_FLD_CODE STR [0] \"IP_BASIC_PLAN\"\n"));
        FList stored = FList.createFromString("0 PIN_FLD_RESULTS ARRAY [0] allocated 3, used 3\n"
            + "1     PIN_FLD_NAME STR [0] \"IP Plans\"\n"
            + "1     PIN_FLD_PLAN_LIST_CODE SUBSTRUCT [0] allocated 1, used 1\n2         PIN_FLD_CODE STR [0] \"IP_PLANS\"\n"
            + "1     PIN_FLD_MEMBERS ARRAY [0] allocated 1, used 1\n2         PIN_FLD_OBJECT POID [0] 0.0.0.1 /plan 8 0\n");
        new PLKeyTable();
        PLWriteXML xml = new PLWriteXML();
        xml.setObjType(PLPriceObject.PLANLIST.getObjType());
        PLUtil.setBatchMode(true);
        try {
            assertTrue(xml.writeFlistToXMLFile(stored, new File(dir, "planlist.xml").getPath()));
        } finally {
            PLUtil.setBatchMode(false);
        }
        assertTrue(Run.read(dir, "planlist.xml").contains("<plan_name>IP_BASIC_PLAN</plan_name>"));
    }
}
