package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadPriceListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final ResourceBundle RES =
        ResourceBundle.getBundle("com.portal.loadpricelist.LoadPriceListResources");

    private static String usage() {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= 65; i++) {
            sb.append(RES.getString("LoadPriceList.usage.line" + i)).append(System.lineSeparator());
        }
        return sb.toString();
    }

    @Test
    public void helpPrintsTheUsageAndAnUnknownOptionAddsTheError() throws Exception {
        Run r = Run.main(tmp.getRoot(), "", "-h");
        assertEquals(0, r.status);
        assertEquals(usage(), r.out);

        r = Run.main(tmp.getRoot(), "", "-x");
        assertEquals(usage(), r.out);
        assertTrue(r.err, r.err.contains(RES.getString("LoadPriceList.err.unknow.prompt")));
    }
}
