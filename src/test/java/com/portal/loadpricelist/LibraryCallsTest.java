/*
 * Calls the public classes from Java in this process on a context the test connects itself. A list
 * read from XML is written to a file, committed, retrieved, written again and compared. A purge
 * then empties the store, and a second purge must report failure. user.dir is recorded when the
 * test object is created and restored after the test, because the JVM is shared.
 */
package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.portal.pcm.FList;
import com.portal.pcm.PortalContext;
import com.portal.pcm.fields.FldPoid;

/**
 * The public calls as a Java program makes them, on its own PortalContext and in this process;
 * the stand-in finds its settings through user.dir, which is set to a working directory here.
 */
public class LibraryCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String userDir = System.getProperty("user.dir");

    @After
    public void tearDown() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void commitRetrieveWriteAndPurgeOnTheCallersContext() throws Exception {
        File dir = Run.workDir(tmp.getRoot());
        System.setProperty("user.dir", dir.getPath());
        PortalContext ctx = new PortalContext();
        ctx.connect();

        FList read = new PLReadXML().readFlistFromXMLFile(ctx, new File(dir, "email.xml").getPath());
        assertTrue(new PLWriteXML().writeFlistToXMLFile(read, new File(dir, "read.xml").getPath()));
        // The context comes in as a call argument here, while the retrieving operation below
        // receives it through setContext before any other call.
        assertTrue(new PLDBOperation().commit(ctx, read));

        PLDBOperation op = new PLDBOperation();
        op.setContext(ctx);
        assertTrue(new PLWriteXML().writeFlistToXMLFile(op.retrieve(null), new File(dir, "back.xml").getPath()));
        // A null filter retrieves everything; the result must write out exactly as the list that
        // was committed.
        assertEquals(Run.read(dir, "read.xml"), Run.read(dir, "back.xml"));

        assertTrue(op.purge());
        FList none = new FList();
        none.set(FldPoid.getInst(), ctx.getUserID());
        // After the purge a retrieval gives an FList holding only the user's poid, and a second
        // purge of the empty store returns false.
        assertEquals(none, op.retrieve(null));
        assertFalse(op.purge());
    }
}
