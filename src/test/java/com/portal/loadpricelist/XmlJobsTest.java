/*
 * Runs the program on copies of the README example and the test list, some edited first to provoke
 * single errors. It checks prompt read/write round trips, import to FList text with -i and export
 * back with -e, and how read errors are reported. The prompt is expected to carry on after each
 * error. Errors are read by splitting stderr on the error label, so the piece at index n is the
 * n-th error.
 */
package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Run.workDir(tmp.getRoot());
    }

    /**
     * The assertion fails the test if the fixture no longer contains the text, rather than
     * silently testing an unedited list. Reading before writing lets from and to name the same
     * file.
     */
    private void edit(String from, String to, String what, String with) throws Exception {
        String xml = Run.read(dir, from);
        assertTrue(what, xml.contains(what));
        Files.write(new File(dir, to).toPath(), xml.replace(what, with).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readWriteAndListAtThePromptReadBackEqual() throws Exception {
        for (String list : new String[] {"example.xml", "email.xml"}) {
            // Writing, reading that output and writing again must give identical text, so a second
            // pass changes nothing.
            Run r = Run.main(dir, "verbose on\nread " + list + "\nwrite out.xml\nread out.xml\nwrite again.xml\nlist\nquit\n");
            assertEquals(r.err, "", r.err);
            assertEquals(Run.read(dir, "out.xml"), Run.read(dir, "again.xml"));
            assertTrue(r.out.contains(Run.text("LoadPriceList.read.success")));
            assertTrue(r.out.contains(Run.text("LoadPriceList.write.success")));
            if (list.equals("example.xml")) {
                assertTrue(Run.read(dir, "out.xml").contains("<thresholds_fixed>150 180</thresholds_fixed>"));
            }
        }
        String out = Run.read(dir, "out.xml");
        // In text content the writer escapes only <, > and & (and a carriage return). Quotes,
        // non-ASCII letters and a real newline appear as they are, so the two descriptions check
        // both cases.
        assertTrue(out, out.contains("<description>One-off fee, \"per mailbox\" (Größe 1 GB)\nsecond line</description>"));
        assertTrue(out.contains("<description>Courriel \"illimité\" &amp; &lt;sûr&gt;</description>"));
        assertTrue(out.contains("<scaled_amount>4.5</scaled_amount>"));

        Run r = Run.main(dir, "read example.xml\nlist\nquit\n");
        // list prints the FList text, nested fields indented under their array with the level
        // number first.
        assertTrue(r.out.contains("1     PIN_FLD_NAME STR [0] \"IP Usage\""));
    }

    @Test
    public void writeWithATypeAndNameWritesThatObjectOnly() throws Exception {
        // Given a type and a quoted name, write outputs only that product: no other product and no
        // deals.
        Run.main(dir, "read example.xml\nwrite one.xml product \"IP Usage\"\nquit\n");
        String one = Run.read(dir, "one.xml");
        assertTrue(one.contains("<product_name>IP Usage</product_name>"));
        assertFalse(one.contains("IP Monthly Access"));
        assertFalse(one.contains("<deal"));
    }

    @Test
    public void readErrorsAreReportedAndThePromptGoesOn() throws Exception {
        edit("example.xml", "badschema.xml", "<product_name>IP Usage</product_name>", "<product_nam>IP Usage</product_nam>");
        edit("example.xml", "badresource.xml", "<resource_id>1000001</resource_id>", "<resource_id>4242</resource_id>");
        edit("email.xml", "badevent.xml", "<event_type>/event/billing/product/fee/purchase</event_type>\n      <rum_name>",
            "<event_type>/event/nosuch</event_type>\n      <rum_name>");
        Files.copy(new File(dir, "email.xml").toPath(), new File(dir, "my list.xml").toPath());

        // write before any read must fail and create no file. The name containing a space is read
        // when quoted, and exactly six errors are expected, so errors has 7 pieces.
        Run r = Run.main(dir, "write early.xml\nread\nread nosuch.xml\nread badschema.xml\nread badresource.xml\n"
            + "read badevent.xml\nverbose on\nread \"my list.xml\"\nwrite out.xml\nquit\n");
        assertEquals(0, r.status);
        String[] errors = r.err.split(Run.text("LoadPriceList.string.error") + " ");
        assertTrue(errors[1].startsWith(Run.text("LoadPriceList.err.empty.flist")));
        assertTrue(errors[2].startsWith(Run.text("LoadPriceList.err.name.required")));
        assertTrue(errors[3].startsWith(Run.text("LoadPriceList.err.Unable.read")));
        assertTrue(errors[4], errors[4].contains("product_nam"));
        // Bad references are reported with the message key, " -- " and the offending value, here
        // resource id 4242 and event type /event/nosuch.
        assertTrue(errors[5], errors[5].contains(Run.text("readxml.err.invalid.beid") + " -- 4242"));
        assertTrue(errors[6], errors[6].contains(Run.text("readxml.err.invalid.eventtype") + " -- /event/nosuch"));
        assertEquals(7, errors.length);
        assertFalse(new File(dir, "early.xml").exists());
        assertTrue(r.out.contains(Run.text("LoadPriceList.read.success")));
        assertTrue(Run.read(dir, "out.xml").contains("<product_name>Mailbox Setup</product_name>"));
    }

    @Test
    public void importWritesTheFlistTextAndExportTurnsItBackIntoTheSameXml() throws Exception {
        for (String list : new String[] {"example.xml", "email.xml"}) {
            Run.main(dir, "read " + list + "\nwrite out.xml\nquit\n");
            // -i writes the FList text and -e turns it back into XML; the result must equal what
            // the prompt writes for the same list.
            Run r = Run.main(dir, "", "-i", list, "list.flist");
            assertEquals(r.err, "", r.err);
            r = Run.main(dir, "", "-e", "list.flist", "back.xml");
            assertEquals(r.err, "", r.err);
            assertEquals(Run.read(dir, "out.xml"), Run.read(dir, "back.xml"));
        }
        String flist = Run.read(dir, "list.flist");
        // In FList text, quotes are backslash-escaped, a newline becomes \n and non-ASCII letters
        // become backslash octal escapes of their UTF-8 bytes.
        assertTrue(flist, flist.contains("1     PIN_FLD_DESCR STR [0] \"One-off fee, \\\"per mailbox\\\" (Gr\\303\\266\\303\\237e 1 GB)\\nsecond line\"\n"));
        assertTrue(flist.contains("0 PIN_FLD_PRODUCTS ARRAY [0] allocated "));
    }

    @Test
    public void importAndExportReportWhatTheyCannotRead() throws Exception {
        edit("example.xml", "badresource.xml", "<resource_id>1000001</resource_id>", "<resource_id>4242</resource_id>");
        // A failed import writes no FList file, and an export of a missing file starts stderr with
        // the export error and creates no XML.
        Run r = Run.main(dir, "", "-i", "badresource.xml", "list.flist");
        assertTrue(r.err, r.err.contains(Run.text("readxml.err.invalid.beid") + " -- 4242"));
        assertFalse(new File(dir, "list.flist").exists());

        r = Run.main(dir, "", "-e", "nosuch.flist", "back.xml");
        assertTrue(r.err, r.err.startsWith(Run.text("LoadPriceList.err.export.failed")));
        assertFalse(new File(dir, "back.xml").exists());
    }

    @Test
    public void zoneMapsAmongOtherObjectsKeepWhatIsReadAroundThem() throws Exception {
        // A zone map placed before the first product must not disturb the objects read after it:
        // the plan and the product still come out.
        edit("email.xml", "mixed.xml", "  <product type=\"item\"", "  <zonemaps zonemap_data_type=\"xml\" zonemap_search_type=\"exact\">"
            + "<zonemap_name>MIX</zonemap_name><zonemap_info><zonemap_zones><zone_name>Europe</zone_name><zonemap_data_set>"
            + "<zonemap_data_data>44</zonemap_data_data></zonemap_data_set></zonemap_zones></zonemap_info></zonemaps>\n  <product type=\"item\"");
        Run r = Run.main(dir, "read mixed.xml\nwrite out.xml\nquit\n");
        assertEquals(r.err, "", r.err);
        String out = Run.read(dir, "out.xml");
        assertTrue(out, out.contains("<plan_name>Mail Plan</plan_name>") && out.contains("<product_name>Mailbox Setup</product_name>"));
    }

    @Test
    public void anOutOfRangeTimeOfDayFailsTheRead() throws Exception {
        // hh="25" is outside the hours of a day, so the read fails with the invalid-hour error and
        // no FList file is written.
        edit("example.xml", "badtod.xml", "<tod_start>\n                  <time hh=\"8\"", "<tod_start>\n                  <time hh=\"25\"");
        Run r = Run.main(dir, "", "-i", "badtod.xml", "list.flist");
        assertTrue(r.err, r.err.contains(Run.text("readxml.err.invalid.hour")));
        assertFalse(new File(dir, "list.flist").exists());
    }

    @Test
    public void aFailingRateTierOrBestPricingDealFailsTheRead() throws Exception {
        String range = "<date_range_name>Always</date_range_name>\n            <start_time>\n              <datetime>\n"
            + "                <date yyyy=\"2024\"";
        // The tier's date range moves to 1960 and the deal's minimum becomes "ten". Each read
        // fails with exactly one error that names the object type and the object, so errors has 3
        // pieces.
        edit("example.xml", "badtier.xml", range, range.replace("2024", "1960"));
        edit("example.xml", "badminimum.xml", "<minimum>10</minimum>", "<minimum>ten</minimum>");

        Run r = Run.main(dir, "read badtier.xml\nread badminimum.xml\nquit\n");
        String[] errors = r.err.split(Run.text("LoadPriceList.string.error") + " ");
        assertEquals(r.err, 3, errors.length);
        assertTrue(errors[1], errors[1].contains(Run.text("ratetier.string") + ": Session Time"));
        assertTrue(errors[1], errors[1].contains(Run.text("readxml.err.invalid.year")));
        assertTrue(errors[2], errors[2].contains(Run.text("bestpricingdeal.string") + ": IP Premium Deal"));
        assertTrue(errors[2], errors[2].contains(Run.text("readxml.err.invalid.number") + " -- ten"));
    }

    @Test
    public void writeKeepsDealAndSponsorshipFlagsAndTakesRatePlansByCode() throws Exception {
        // Adds grant_resources_as_group to one deal and changes the sponsorship flags; the written
        // deal lists its attributes in alphabetical order, not the order they were read in.
        edit("example.xml", "flags.xml", "<deal ondemand_billing=\"no\" customization_flag=\"optional\">\n    <deal_name>IP Basic",
            "<deal ondemand_billing=\"no\" customization_flag=\"required\" grant_resources_as_group=\"yes\">\n    <deal_name>IP Basic");
        edit("flags.xml", "flags.xml", "sponsorship_flags=\"sponsorship_inactivated_cancelled\"",
            "sponsorship_flags=\"sponsorship_inactivatedsponsorship_cancelled\"");
        // Gives the Setup Fee rate plan a code, then renames Delayed Sessions to Setup Fee with
        // its own code, so two rate plans share a name and differ only by code.
        edit("email.xml", "codes.xml", "<rate_plan_name>Setup Fee</rate_plan_name>\n      <rate_plan ",
            "<rate_plan_name>Setup Fee</rate_plan_name>\n      <rate_plan_code>SETUP_FEE</rate_plan_code>\n      <rate_plan ");
        edit("codes.xml", "codes.xml", "<rate_plan_name>Delayed Sessions</rate_plan_name>\n      <rate_plan ",
            "<rate_plan_name>Setup Fee</rate_plan_name>\n      <rate_plan_code>DELAYED_SESSIONS</rate_plan_code>\n      <rate_plan ");
        edit("codes.xml", "codes.xml", "<rate_plan_name>Delayed Sessions</rate_plan_name>", "<rate_plan_name>Setup Fee</rate_plan_name>");

        Run r = Run.main(dir, "read flags.xml\nwrite flags_out.xml\nread codes.xml\nwrite codes_out.xml\nquit\n");
        assertEquals(r.err, "", r.err);
        String out = Run.read(dir, "flags_out.xml");
        assertTrue(out, out.contains("<deal customization_flag=\"required\" grant_resources_as_group=\"yes\" ondemand_billing=\"no\">"));
        assertTrue(out.contains("sponsorship_flags=\"sponsorship_inactivatedsponsorship_cancelled\""));
        out = Run.read(dir, "codes_out.xml");
        // Both rate plans must be written, and the written file must read back without error, so
        // same-named plans are kept apart by code.
        assertEquals(out, 2, out.split("<rate_plan ").length - 1);
        assertEquals("", Run.main(dir, "read codes_out.xml\nquit\n").err);
    }

    @Test
    public void dependencyWithABadTypeIsRejectedAndDeleteTagsMarkEntriesDeleted() throws Exception {
        // A non-numeric dependency type fails the whole read with the invalid-dependency error.
        edit("example.xml", "badtype.xml", "<dependency type=\"0\">", "<dependency type=\"zero\">");
        Run r = Run.main(dir, "read badtype.xml\nquit\n");
        assertTrue(r.err, r.err.startsWith(Run.text("LoadPriceList.string.error") + " " + Run.text("LoadPriceList.err.Unable.read")));
        assertTrue(r.err, r.err.contains(Run.text("dependency.err.not.valid")));

        // A delete tag after a dependency and one after a transition must each give one
        // PIN_FLD_DELETED_FLAG of 1, so two in all; the brackets are escaped because split takes a
        // regular expression.
        edit("example.xml", "deleted.xml", "</dependee_code>\n", "</dependee_code>\n    <delete/>\n");
        edit("deleted.xml", "deleted.xml", "<to_code>IP_PREMIUM_PLAN</to_code>\n", "<to_code>IP_PREMIUM_PLAN</to_code>\n    <delete/>\n");
        Run.main(dir, "", "-i", "deleted.xml", "deleted.flist");
        String flist = Run.read(dir, "deleted.flist");
        assertEquals(flist, 2, flist.split("PIN_FLD_DELETED_FLAG INT \\[0\\] 1\n").length - 1);
    }

    @Test
    public void planListsAreFoundByNameAloneKeepTheirCodeAndDoNotRepeat() throws Exception {
        String list = "<plan_list_name>IP Plans</plan_list_name>";
        // The second plan_list block has the same name inside one file, so the read reports it as
        // existing; after example.xml is read, writing by that name still gives the list.
        edit("example.xml", "twice.xml", list, list + "\n  </plan_list>\n  <plan_list type=\"new\">\n    " + list);
        Run r = Run.main(dir, "read twice.xml\nread example.xml\nwrite pl.xml planlist \"IP Plans\"\nquit\n");
        assertTrue(r.err, r.err.contains(Run.text("planlist.err.objname.existed")));
        assertTrue(Run.read(dir, "pl.xml").contains(list));

        // A plan_list_code added to the list survives import to FList text and export back to XML.
        edit("example.xml", "coded.xml", list, list + "\n    <plan_list_code>IP_PLANS</plan_list_code>");
        Run.main(dir, "", "-i", "coded.xml", "list.flist");
        Run.main(dir, "", "-e", "list.flist", "back.xml");
        assertTrue(Run.read(dir, "back.xml").contains("<plan_list_code>IP_PLANS</plan_list_code>"));
    }
}
