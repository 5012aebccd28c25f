/*
 * Holds one time-of-day range: a name, start and end offsets in seconds from midnight, and either
 * a nested PLRWRateData or a rate description. parseTodRangeData fills it from a price-list XML
 * element, and the FList constructor fills it from an existing range that refers to a rate by
 * index. addFlist appends it to a caller's FldTodRanges array, and addToXMLDocument writes it back
 * out as XML. Offsets convert between seconds and hour, minute and second attributes in
 * getTodValidTimeValue and addTodTimeElement. The presence flags together with partial_update
 * decide which offsets addFlist writes.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldEndOffset;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRateTag;
import com.portal.pcm.fields.FldStartOffset;
import com.portal.pcm.fields.FldTodRanges;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * TOD range data
 */
class PLRWTodRangeData {

    private String m_name;
    private String m_rate_description;
    /**
     * Seconds since midnight, from 0 to 86399 when parsed from XML; for example, 08:30:15 is
     * stored as 30615.
     */
    private int m_start_offset;
    private int m_end_offset;
    private PLRWRateData m_rate;
    /**
     * Set only by XML parsing of the start and end elements; the FList constructor leaves them
     * false.
     */
    private boolean is_start_offset_present;
    private boolean is_end_offset_present;
    /**
     * Compared with LoadPriceList.PLIST_PARTIAL_UPDATE in addFlist. Only the int constructor sets
     * it, so the other constructors leave it at its default of 0.
     */
    private int partial_update;

    PLRWTodRangeData() {
        m_rate = null;
        init();
    }

    PLRWTodRangeData(int partial_update) {
        m_rate = null;
        init();
        this.partial_update = partial_update;
    }

    /**
     * Reads the name and offsets when present, then resolves FldRateIndex as a position in rates
     * and wraps that rate in a PLRWRateData. A missing index, a null rate at that position or an
     * EBufException records an error and returns without throwing, leaving the object partly
     * filled. The rate description is never filled from here.
     */
    PLRWTodRangeData(FList ufl, SparseArray rates) {

        m_rate = null;
        init();

        try {
            if (ufl.hasField(FldName.getInst())) {
                m_name = (String) ufl.get(FldName.getInst());
            }
            if (ufl.hasField(FldStartOffset.getInst())) {
                m_start_offset = ((Integer) ufl.get(FldStartOffset.getInst())).intValue();
            }
            if (ufl.hasField(FldEndOffset.getInst())) {
                m_end_offset = ((Integer) ufl.get(FldEndOffset.getInst())).intValue();
            }


            FList rate = null;
            if (ufl.hasField(FldRateIndex.getInst())) {
                rate = (FList) rates.elementAt(((Integer) (ufl.get(FldRateIndex.getInst()))).intValue());
                if (rate == null) {
                    appendTodRangeName();
                    LoadPriceList.createErrMessage("todrange.err.construct.cannot.find.rate");
                    return;
                }
                m_rate = new PLRWRateData(rate);
            } else {
                appendTodRangeName();
                LoadPriceList.createErrMessage("todrange.err.construct.norate");
                return;
            }
        } catch (EBufException e) {
            appendTodRangeName();
            LoadPriceList.createErrMessage("todrange.err.construct.create.fail");
        }
    }

    /**
     * Resets every field except partial_update, which is why the int constructor sets
     * partial_update after calling init.
     */
    private void init() {
        m_name = null;
        m_rate_description = null;
        m_start_offset = 0;
        m_end_offset = 0;
        m_rate = null;
        is_start_offset_present = false;
        is_end_offset_present = false;
    }

    /**
     * Adds the range name to the current error message; the name is null until one is read.
     */
    private void appendTodRangeName() {
        LoadPriceList.appendErrMessage("todrange.string", ": " + m_name);
    }

    /**
     * Parses a node only if its key is PLIST_KEY_TOD_RANGES, reading attributes first and then
     * children; any other node returns 1 and leaves the object unchanged. A null node or name
     * gives 0. The first attribute or child result of 0 or less is returned after the range name
     * is added to the error.
     */
    int parseTodRangeData(Node fld, int level) {

        Node obj_node = null;
        int rc = 1;

        if (fld == null) {
            return 0;
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(fld, level);
        }

        String nodeName = fld.getNodeName();
        if (nodeName == null) {
            return 0;
        }

        // tod range element
        if (PLKeyTable.findValue(nodeName) == PLKeyTable.PLIST_KEY_TOD_RANGES) {

            rc = parseTodRangeAttr(fld, level);
            if (rc <= 0) {
                appendTodRangeName();
                return rc;
            }

            if (fld.hasChildNodes()) {
                NodeList desc_list = fld.getChildNodes();
                int count = desc_list.getLength();

                for (int i = 0; i < count; i++) {
                    obj_node = desc_list.item(i);
                    rc = parseTodRangeNode(obj_node, level);
                    if (rc <= 0) {
                        appendTodRangeName();
                        return rc;
                    }
                }
            }
        }
        return rc;
    }

    private int parseTodRangeAttr(Node eleNode, int level) {
        Node obj_node = null;
        int rc = 1;
        NamedNodeMap attrlist = eleNode.getAttributes();
        if (attrlist != null) {
            int count = attrlist.getLength();
            for (int i = 0; i < count; i++) {
                obj_node = attrlist.item(i);
                rc = parseTodRangeNode(obj_node, level + 1);
                if (rc <= 0) {
                    return rc;
                }
            }
        }

        return rc;
    }

    /**
     * Adds up the hour, minute and second attributes of every time child as HH*3600 + MM*60 + SS,
     * so HH=8, MM=30, SS=15 gives 30615. Missing attributes add 0, and several time children would
     * add together. An hour outside 0 to 23, or a minute or second outside 0 to 59, records an
     * error and returns -1. Non-numeric text makes the Integer constructor throw
     * NumberFormatException.
     */
    private int getTodValidTimeValue(Node eleNode) {

        int val = 0;
        int nodeVal = 0;

        Node tempNode = null;
        NodeList childNodes = eleNode.getChildNodes();
        NamedNodeMap attrlist = null;

        int count = childNodes.getLength();
        for (int i = 0; i < count; i++) {

            tempNode = childNodes.item(i);

            // time element carrying hour, minute and second attributes
            if (PLKeyTable.findValue(tempNode.getNodeName()) == PLKeyTable.PLIST_KEY_TIME) {
                attrlist = tempNode.getAttributes();
                if (attrlist != null) {
                    int tmpCount = attrlist.getLength();
                    for (int j = 0; j < tmpCount; j++) {
                        tempNode = attrlist.item(j);
                        switch (PLKeyTable.findValue(tempNode.getNodeName())) {
                            case PLKeyTable.PLIST_KEY_HH:
                                nodeVal = new Integer(tempNode.getNodeValue()).intValue();
                                if (nodeVal < 0 || nodeVal > 23) {
                                    LoadPriceList.createErrMessage("readxml.err.invalid.hour");
                                    return -1;
                                } else {
                                    val += (nodeVal * 60 * 60);
                                }
                                break;
                            case PLKeyTable.PLIST_KEY_MM:
                                nodeVal = new Integer(tempNode.getNodeValue()).intValue();
                                if (nodeVal < 0 || nodeVal > 59) {
                                    LoadPriceList.createErrMessage("readxml.err.invalid.minute");
                                    return -1;
                                } else {
                                    val += (nodeVal * 60);
                                }
                                break;
                            case PLKeyTable.PLIST_KEY_SS:
                                nodeVal = new Integer(tempNode.getNodeValue()).intValue();
                                if (nodeVal < 0 || nodeVal > 59) {
                                    LoadPriceList.createErrMessage("readxml.err.invalid.second");
                                    return -1;
                                } else {
                                    val += nodeVal;
                                }
                                break;
                        }
                    }
                }
            }
        }
        return val;
    }

    /**
     * Setting the offset presence flags here is what lets a partial update leave unmentioned
     * offsets alone. An out-of-range time or a failed nested rate parse stops the whole range.
     */
    private int parseTodRangeNode(Node objNode, int level) {
        int rc = 1;

        if (objNode == null) {
            return 0;
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(objNode, level);
        }

        String nodeName = objNode.getNodeName();
        if (nodeName != null) {
            switch (PLKeyTable.findValue(objNode.getNodeName())) {
                case PLKeyTable.PLIST_KEY_TOD_RANGE_NAME:
                    m_name = PLReadXML.getPriceListNodeValue(objNode);
                    break;
                case PLKeyTable.PLIST_KEY_TOD_START:
                    m_start_offset = getTodValidTimeValue(objNode);
                    if (m_start_offset < 0) {
                        return -1;
                    }
                    this.is_start_offset_present = true; // At this point we know that start offset is present
                    break;
                case PLKeyTable.PLIST_KEY_TOD_END:
                    m_end_offset = getTodValidTimeValue(objNode);
                    if (m_end_offset < 0) {
                        return -1;
                    }
                    this.is_end_offset_present = true; // At this point we know that end offset is present
                    break;
                // A nested rates element replaces any earlier rate with a newly parsed one, and
                // its failure result is returned as is.
                case PLKeyTable.PLIST_KEY_RATES:
                    m_rate = new PLRWRateData();
                    rc = m_rate.parseRateData(objNode, level + 1);
                    if (rc <= 0) {
                        return rc;
                    }
                    break;
                case PLKeyTable.PLIST_KEY_RATE_DESCRIPTION:
                    m_rate_description = PLReadXML.getPriceListNodeValue(objNode);
                    break;
                case PLKeyTable.PLIST_KEY_XMLTEXT:
                    // do nothing
                    break;
                default:
                    if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
                        PLReadXML.dumpUnknownTagNode(objNode);
                    }
            }
        }
        return rc;
    }

    /**
     * Only the name is required; a -1 result stops addFlist before anything is added to ufl.
     */
    private int validObject(FList fl) {

        if (m_name == null) {
            LoadPriceList.createErrMessage("todrange.err.required.name");
            return -1;
        }
        return 1;
    }

    /**
     * Builds the range FList and appends it to ufl's FldTodRanges array at index getSize(), then
     * sets the array back on ufl. A nested rate is written through m_rate.addFlist, which also
     * receives prices. A rate description becomes FldRateTag only when there is no nested rate.
     * The range is appended whatever the rate call returns, and that result becomes this method's
     * return value.
     */
    int addFlist(FList ufl, FList prices) throws EBufException, IOException {

        int oindex = 0, rc = 1;

        rc = validObject(ufl);
        if (rc <= 0) {
            appendTodRangeName();
            return rc;
        }

        try {
            FList todrange_ufl = new FList();
            todrange_ufl.set(FldName.getInst(), m_name);
            // on a partial update only offsets present in the input are written
            if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE || is_start_offset_present)
                todrange_ufl.set(FldStartOffset.getInst(), m_start_offset);
            if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE || is_end_offset_present)
                todrange_ufl.set(FldEndOffset.getInst(), m_end_offset);

            if (m_rate != null) {
                rc = m_rate.addFlist(todrange_ufl, prices);
            } else if (m_rate_description != null) {
                todrange_ufl.set(FldRateTag.getInst(), m_rate_description);
            }

            SparseArray todfld_sarray = null;
            if (ufl.hasField(FldTodRanges.getInst())) {
                todfld_sarray = (SparseArray) ufl.get(FldTodRanges.getInst());
                oindex = todfld_sarray.getSize();
            } else {
                todfld_sarray = new SparseArray();
                oindex = 0;
            }
            todfld_sarray.add(oindex, todrange_ufl);
            ufl.set(FldTodRanges.getInst(), todfld_sarray);
        } catch (EBufException exp) {
            LoadPriceList.createErrMessage("todrange.err.create.flist.fail");
            appendTodRangeName();
            DefaultLog.log(2, "Can not create tod range flist" + m_name + exp.toString());
            throw exp;
        }
        return rc;
    }

    /**
     * Splits seconds back into hour, minute and second and writes them as attributes of a time
     * element inside a nodeKey element; 30615 gives hour 8, minute 30 and second 15. The
     * PLIST_KEY_TZHH and PLIST_KEY_TZMM attributes are always 0. Nothing is written if either key
     * has no XML name.
     */
    private void addTodTimeElement(Document doc, Element rootElem, int nodeKey, int timevalue) {

        Element todElem = null;
        Element element = null;
        int hour = 0;
        int min = 0;
        int sec = 0;
        String rootElemStr = null;
        String childName = null;

        rootElemStr = PLKeyTable.findKey(nodeKey);
        childName = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_TIME);
        if (rootElemStr == null || childName == null) {
            return;
        }

        hour = timevalue / 3600;
        min = (timevalue - hour * 3600) / 60;
        sec = timevalue - hour * 3600 - min * 60;

        todElem = doc.createElement(rootElemStr);

        // hour, minute, second, millisecond and microsecond attributes
        element = doc.createElement(childName);
        PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_HH, String.valueOf(hour));
        PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_MM, String.valueOf(min));
        PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_SS, String.valueOf(sec));
        PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_TZHH, String.valueOf(0));
        PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_TZMM, String.valueOf(0));

        todElem.appendChild(doc.createTextNode("\n"));
        todElem.appendChild(element);
        todElem.appendChild(doc.createTextNode("\n"));

        rootElem.appendChild(todElem);
        rootElem.appendChild(doc.createTextNode("\n"));
    }


    /**
     * Attaches the range element to rootElem first, then fills it with the name, the start and end
     * times and the nested rate, so a failing rate leaves the partly filled element in place. Both
     * offsets are written even when their presence flags are false, and the rate description is
     * not written.
     */
    int addToXMLDocument(Document doc, Element rootElem) {
        Element todElem = null;
        String todElemStr = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_TOD_RANGES);

        int rc = 1;
        if (todElemStr == null) {
            return 0;
        }

        //create tod element
        todElem = doc.createElement(todElemStr);
        todElem.appendChild(doc.createTextNode("\n"));
        rootElem.appendChild(todElem);
        rootElem.appendChild(doc.createTextNode("\n"));

        PLWriteXML.addXMLElement(todElem, PLKeyTable.PLIST_KEY_TOD_RANGE_NAME, m_name);
        addTodTimeElement(doc, todElem, PLKeyTable.PLIST_KEY_TOD_START, m_start_offset);
        addTodTimeElement(doc, todElem, PLKeyTable.PLIST_KEY_TOD_END, m_end_offset);
        if (m_rate != null) {
            rc = m_rate.addToXMLDocument(doc, todElem);
            if (rc <= 0) {
                appendTodRangeName();
                return rc;
            }
        }

        return rc;
    }
}
