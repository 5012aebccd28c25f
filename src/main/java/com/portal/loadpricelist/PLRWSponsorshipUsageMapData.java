/*
 * Holds one sponsorship usage map entry (event type, sponsorship model and flag bits) and moves it
 * between three forms: price-list XML read by parseSponsorShipMapData, an FList read by the FList
 * constructor or written by addFlist, and an XML document written by addToXMLDocument. Reading
 * fills the three fields from attributes and child nodes. addFlist checks the fields with
 * validObject before it appends a new entry to the caller's FldUsageMap array. On failure, each
 * step records a message through LoadPriceList and then adds the event type to it.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDiscountModel;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldUsageMap;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PLRWSponsorshipUsageMapData {
    /**
     * Flag texts used in the XML form; addToXMLDocument writes them and
     * parseSponsorshipUsageMapNode maps them back to flag values.
     */
    private static final String INACTIVE_OR_CANCELLED = "sponsorship_inactivated_cancelled";
    private static final String INACTIVE = "sponsorship_inactivated";
    private static final String CANCELLED = "sponsorship_cancelled";
    private static final String NEWLINE = "\n";

    private String mEventType;
    private String mSponsorshipModel;
    /**
     * Bit 1 marks inactivation and bit 2 marks cancellation, while 0 is written as the combined
     * inactivated_cancelled text.
     */
    private int mFlags;


    public PLRWSponsorshipUsageMapData() {
        init();
    }


    /**
     * Copies the event type and model from an existing usage map FList. A missing FldFlags reads
     * as 0, which matches addFlist leaving zero flags out. An EBufException is turned into a
     * message rather than rethrown, so the object can be left with only some fields set.
     */
    public PLRWSponsorshipUsageMapData(FList ufl) {

        init();

        try {
            mEventType = ufl.get(FldEventType.getInst());
            mSponsorshipModel = ufl.get(FldDiscountModel.getInst());
            if (ufl.hasField(FldFlags.getInst())) {
                mFlags = ufl.get(FldFlags.getInst());
            } else {
                mFlags = 0;
            }
        } catch (EBufException exp) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.construct.create.fail");
            appendSponsorshipUsageMapEvent();
        }

    }


    /**
     * Returns 0 for a null node or name, the first result of 0 or less from a step, and otherwise
     * 1. Attributes are parsed only when the node is the usage map element, but child nodes are
     * passed to parseSponsorshipUsageMapNode for any node.
     */
    int parseSponsorShipMapData(Node fldNode, int level) {
        Node objNode = null;
        int rc = 1;
        if (fldNode == null) {
            return 0;
        }
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(fldNode, level);
        }
        String sNodeName = fldNode.getNodeName();
        if (sNodeName == null) {
            return 0;
        }

        // usage map element
        if (PLKeyTable.findValue(sNodeName) == PLKeyTable.PLIST_KEY_SPONSORSHIP_USAGEMAP) {
            rc = parseSponsorshipUsagemapAttr(fldNode, level);
            if (rc <= 0) {
                appendSponsorshipUsageMapEvent();
                return rc;
            }
        }

        if (fldNode.hasChildNodes()) {
            NodeList subDescList = fldNode.getChildNodes();
            int count = subDescList.getLength();
            for (int i = 0; i < count; i++) {
                objNode = subDescList.item(i);
                rc = parseSponsorshipUsageMapNode(objNode, level);
                if (rc <= 0) {
                    appendSponsorshipUsageMapEvent();
                    return rc;
                }
            }
        }
        return rc;
    }


    /**
     * Appends this entry to ufl's FldUsageMap array only after validObject accepts it; a 0 from
     * validObject is returned unchanged and ufl is left untouched. An EBufException is logged and
     * rethrown after the message is recorded.
     */
    int addFlist(FList ufl) throws EBufException, IOException {

        int rc = 1;
        rc = validObject(ufl);

        if (rc <= 0) {
            appendSponsorshipUsageMapEvent();
            return rc;
        }

        try {
            int usageMapIndex = 0;
            FList usageMapFlist = new FList();
            usageMapFlist.set(FldEventType.getInst(), mEventType);
            usageMapFlist.set(FldDiscountModel.getInst(), mSponsorshipModel);
            // Zero flags are left out, and the FList constructor reads an absent field back as 0.
            if (mFlags != 0) {
                usageMapFlist.set(FldFlags.getInst(), mFlags);
            }

            SparseArray usageMapArray = null;
            // The new entry goes at index getSize(): 0 for a new array, 2 when the array reports a
            // size of 2. The array is then set back on ufl, so a newly made one gets attached.
            if (ufl.hasField(FldUsageMap.getInst())) {
                usageMapArray = (SparseArray) ufl.get(FldUsageMap.getInst());
                usageMapIndex = usageMapArray.getSize();
            } else {
                usageMapArray = new SparseArray();
                usageMapIndex = 0;
            }

            usageMapArray.add(usageMapIndex, usageMapFlist);
            ufl.set(FldUsageMap.getInst(), usageMapArray);

        } catch (EBufException exp) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.create.flist.fail");
            appendSponsorshipUsageMapEvent();
            DefaultLog.log(2, "Can not create usage map flist" + exp.toString());
            throw exp;
        }
        return rc;
    }


    /**
     * Writes one usage map element under rootElem, and passes the model with eIfwCfg to
     * addIfwDiscModelElement when PLDBOperation.xmlFileName is set. Returns 0 when the element key
     * is missing and -1 when the event type or model is empty. By then the element is already
     * attached to rootElem, so it stays in the document without those children.
     */
    int addToXMLDocument(Document doc, Element rootElem, Element eIfwCfg) {

        int rc = 1;
        String usageMapXMLElementKey = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_SPONSORSHIP_USAGEMAP);
        String usageMapFlagValue = null;

        if (usageMapXMLElementKey == null) {
            return 0;
        }

        //add <USAGE_MAP>
        Element usageMapElem = doc.createElement(usageMapXMLElementKey);
        String version = LoadPriceList.targetVersion;
        if (version == null) {
            version = "7.2";
        }

        // Flag text by case: 0 gives the inactivated_cancelled text, 1 the inactivated text, 2 the
        // cancelled text, and 3 both texts joined with no separator. A nonzero value with neither
        // low bit set, such as 4, leaves the text null.
        if (mFlags == 0) {
            usageMapFlagValue = INACTIVE_OR_CANCELLED;
        } else {
            int bitmask = mFlags & 1;
            if (bitmask == 1) {
                usageMapFlagValue = INACTIVE;
            }
            bitmask = mFlags & 2;
            if (bitmask == 2) {
                if (usageMapFlagValue == null) {
                    usageMapFlagValue = CANCELLED;
                } else {
                    usageMapFlagValue = usageMapFlagValue.concat(CANCELLED);
                }
            }
        }

        if (usageMapFlagValue != null) {
            PLWriteXML.addXMLAttribute(usageMapElem, PLKeyTable.PLIST_KEY_SPONSORSHIP_USAGEMAP_FLAGS, usageMapFlagValue);
        } else {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.wrong.flags");
            appendSponsorshipUsageMapEvent();
            DefaultLog.log(2, LoadPriceList.errMsg + NEWLINE);
        }

        //add newline
        usageMapElem.appendChild(doc.createTextNode(NEWLINE));
        rootElem.appendChild(usageMapElem);
        rootElem.appendChild(doc.createTextNode(NEWLINE));


        // add event type
        if (mEventType == null || mEventType.length() == 0) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.require.event.type");
            appendSponsorshipUsageMapEvent();
            rc = -1;
            return rc;
        }
        PLWriteXML.addXMLElement(usageMapElem, PLKeyTable.PLIST_KEY_EVENT_TYPE, mEventType);

        // add sponsorship model
        if (mSponsorshipModel == null || mSponsorshipModel.length() == 0) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.require.sponsorshipmodel");
            appendSponsorshipUsageMapEvent();
            rc = -1;
            return rc;
        }
        PLWriteXML.addXMLElement(usageMapElem, PLKeyTable.PLIST_KEY_SPONSORSHIP_MODEL, mSponsorshipModel);
        if (PLDBOperation.xmlFileName != null) {
            PLWriteXML.addIfwDiscModelElement(eIfwCfg, mSponsorshipModel);
        }

        return rc;
    }


    /**
     * Passes each attribute of the element, one level deeper for dumping, to
     * parseSponsorshipUsageMapNode, and returns at the first result of 0 or less.
     */
    private int parseSponsorshipUsagemapAttr(Node eleNode, int level) {

        Node objNode = null;
        int rc = 1;
        NamedNodeMap attributeList = eleNode.getAttributes();
        if (attributeList != null) {
            int count = attributeList.getLength();
            for (int i = 0; i < count; i++) {
                objNode = attributeList.item(i);
                rc = parseSponsorshipUsageMapNode(objNode, level + 1);
                if (rc <= 0) {
                    return rc;
                }
            }
        }
        return rc;
    }


    /**
     * Sets one field from an attribute or child node matched by its key. Text nodes and unknown
     * keys change nothing, and unknown keys are dumped only in verbose debug mode. Always returns
     * 1.
     */
    private int parseSponsorshipUsageMapNode(Node objNode, int level) {

        int rc = 1;
        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(objNode, level);
        }

        String nodeName = objNode.getNodeName();
        if (nodeName != null) {
            switch (PLKeyTable.findValue(objNode.getNodeName())) {
                case PLKeyTable.PLIST_KEY_EVENT_TYPE:
                    mEventType = PLReadXML.getPriceListNodeValue(objNode);
                    break;
                case PLKeyTable.PLIST_KEY_SPONSORSHIP_MODEL:
                    mSponsorshipModel = PLReadXML.getPriceListNodeValue(objNode);
                    break;
                case PLKeyTable.PLIST_KEY_SPONSORSHIP_USAGEMAP_FLAGS:
                    String usageMapFlagValue = PLReadXML.getPriceListNodeValue(objNode);
                    // Only the three exact strings map to 0, 1 and 3, the last being both texts
                    // joined as addToXMLDocument writes them. Any other text maps to 2.
                    if (usageMapFlagValue.equals(INACTIVE_OR_CANCELLED)) {
                        mFlags = 0;
                    } else if (usageMapFlagValue.equals(INACTIVE)) {
                        mFlags = 1;
                    } else if (usageMapFlagValue.equals(INACTIVE.concat(CANCELLED))) {
                        mFlags = 3;
                    } else {
                        mFlags = 2;
                    }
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
     * Requires a non-empty event type and model, then an event type that
     * PLReadXML.isValidEventType accepts; each failure returns 0.
     */
    private int validObject(FList fl) {

        if (mEventType == null || mEventType.length() == 0) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.require.event.type");
            return 0;
        }

        if (mSponsorshipModel == null || mSponsorshipModel.length() == 0) {
            LoadPriceList.createErrMessage("sponsorshipusagemap.err.require.sponsorshipmodel");
            return 0;
        }

        if (PLReadXML.isValidEventType(mEventType) == false) {
            return 0;
        }

        return 1;
    }

    /**
     * Adds the event type as context to the current error message; a null event type appears as
     * the text null.
     */
    private void appendSponsorshipUsageMapEvent() {
        LoadPriceList.appendErrMessage("sponsorshipusagemap.string", ": " + mEventType);
    }

    private void init() {
        mEventType = null;
        mSponsorshipModel = null;
        mFlags = 0;
    }
}
