/*
 * Drives the price-list readers directly on hand-built fragments and checks the values they write
 * into an FList. It covers a column's operator, given as a child element, and a date range's
 * relative start and end units. Each fragment is parsed by a helper that does no schema
 * validation. The reader is then asked to add what it read to a fresh FList, and the test inspects
 * the first array element under the matching field.
 */
package com.portal.loadpricelist;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.portal.pcm.FList;
import com.portal.pcm.fields.FldColumns;
import com.portal.pcm.fields.FldDateRanges;
import com.portal.pcm.fields.FldOperator;
import com.portal.pcm.fields.FldRelativeEndUnit;
import com.portal.pcm.fields.FldRelativeStartUnit;

/**
 * The readers take each value through one dispatcher for attributes and child elements; the
 * schema admits some values only as attributes, so these cases call the readers in this process
 * on a document that is not validated.
 */
public class ChildElementValuesTest {
    /**
     * A bare Xerces DOMParser with no validation feature set, so fragments outside the schema
     * still parse; only the root element is returned, because the readers take the element itself.
     */
    private static Node parse(String xml) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new InputSource(new StringReader(xml)));
        return parser.getDocument().getDocumentElement();
    }

    @Test
    public void operatorAndRelativeUnitsAreReadFromChildElements() throws Exception {
        PLRWColumnData column = new PLRWColumnData();
        // parseColumnData and addFlist are both expected to return 1 when they succeed; the value
        // asserted in the next lines is the int the reader stores for the operator text "in".
        assertEquals(1, column.parseColumnData(parse("<column><operator>in</operator><field_name>F</field_name></column>"), 0));
        FList list = new FList();
        assertEquals(1, column.addFlist(list));
        assertEquals(1, (int) list.get(FldColumns.getInst()).elementAt(0).get(FldOperator.getInst()));

        PLRWDateRangeData range = new PLRWDateRangeData();
        // The units are written as child elements rather than attributes; the assertions below
        // expect "minute" to be stored as 2 and "hour" as 3.
        assertEquals(1, range.parseDateRangeData(parse("<date_range><date_range_name>R</date_range_name>"
            + "<relative_start_unit>minute</relative_start_unit><relative_end_unit>hour</relative_end_unit></date_range>"), 0));
        list = new FList();
        assertEquals(1, range.addFlist(list, new FList()));
        FList written = list.get(FldDateRanges.getInst()).elementAt(0);
        assertEquals(2, (int) written.get(FldRelativeStartUnit.getInst()));
        assertEquals(3, (int) written.get(FldRelativeEndUnit.getInst()));
    }
}
