/*
 * Holds one best pricing condition, made of a resource id, an amount and a comparison operator,
 * and converts it between a PCM flist and the price-list XML. Values arrive through the flist
 * constructor or through parseBestPricingConditionData, which parses the element's attributes and
 * then its child elements with one per-node switch, so a child overrides an attribute with the
 * same key. addFlist checks the resource id and appends a new entry to the CONDITIONS array of the
 * given flist. addToXMLDocument writes the element back with the operator as an attribute. Results
 * are 1 for success and 0 or less for failure.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldAmount;
import com.portal.pcm.fields.FldConditions;
import com.portal.pcm.fields.FldOperator;
import com.portal.pcm.fields.FldResourceId;

import java.io.IOException;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A data class used by LoadPriceList to keep track of best pricing
 * condition data
 *
 */
class PLRWBestPricingConditionData {

    /**
     * Checked by PLReadXML.isValidBeid before the condition can be added to an flist, and quoted
     * in every error message.
     */
    private int m_resource_id;
    /**
     * Stays null unless supplied; addFlist then sets the amount field without a value, and the XML
     * output omits it.
     */
    private BigDecimal m_amount;
    /**
     * Operator code: 0 equal (also any unrecognised name), 1 notequal, 2 lessthan, 3 greatthan, 4
     * notgreatthan, 5 notlessthan.
     */
    private int m_operator;

    /**
     * Object Constructor
     *
     */
    PLRWBestPricingConditionData() {
        init();
    }

    /**
     * Object Constructor
     *
     * @param inputBestPricingCond flist
     *
     */
    PLRWBestPricingConditionData(FList inputBestPricingCond) {
        // Missing fields keep their init defaults; an EBufException is reported with the resource
        // id read so far and is not rethrown.
        init();
        try {

            if ((inputBestPricingCond).hasField(FldResourceId.getInst())) {
                m_resource_id = (Integer) inputBestPricingCond.get(FldResourceId.getInst());
            }

            if ((inputBestPricingCond).hasField(FldAmount.getInst())) {
                m_amount = (BigDecimal) inputBestPricingCond.get(FldAmount.getInst());
            }

            if ((inputBestPricingCond).hasField(FldOperator.getInst())) {
                m_operator = (Integer) inputBestPricingCond.get(FldOperator.getInst());
            }

        } catch (EBufException ex) {
            LoadPriceList.createErrMessage("bestpricingcondition.err.construct.create.failed");
            appendBestPricingConditionResourceID();
        }
    }

    // Initialize bestPricing condition data
    private void init() {
        m_resource_id = 0;
        m_amount = null;
        m_operator = 0;
    }

    /**
     * Append message if failed.
     *
     */
    private void appendBestPricingConditionResourceID() {
        LoadPriceList.appendErrMessage("bestpricingcondition.string", ": " + Integer.toString(m_resource_id));
    }

    /**
     * Parse best pricing condition related data
     *
     * @param node	Node to be parsed
     * @param depth	Node depth
     *
     * @return int
     *
     */
    int parseBestPricingConditionData(Node node, int depth) {
        // Only a best pricing conditions element is parsed; any other name changes nothing and
        // returns 1. A null node or name gives 0, and a failing result from the attribute or child
        // parsing is returned after the resource id is appended to the error.
        int ret = 1;
        String nodeName = null;
        NodeList childList = null;

        if (node == null) {
            return (0);
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(node, depth);
        }

        if ((nodeName = node.getNodeName()) == null) {
            return (0);
        }

        int childType = PLKeyTable.findValue(nodeName);
        switch (childType) {
        	case PLKeyTable.PLIST_KEY_BP_CONDITIONS: // best pricing condition element
        		ret = parseBestPricingConditionAttr(node, depth);

        		if (ret <= 0) {
        			appendBestPricingConditionResourceID();
        			return ret;
        		}

        		if (node.hasChildNodes()) {
        			childList = node.getChildNodes();
        			int count = childList.getLength();
        			for (int i = 0; i < count; i++) {
        				// The first failing child ends the loop, leaving the remaining children
        				// unparsed.
        				ret = parseBestPricingConditionNode(childList.item(i), depth);
        				if (ret <= 0) {
        					appendBestPricingConditionResourceID();
        					return ret;
        				}
        			}
        		}
        		break;
        }
        return ret;
    }

    // Parse the best pricing condition attributes
    private int parseBestPricingConditionAttr(Node node, int depth) {
        // Returns 1 when there are no attributes; otherwise the last result, stopping at the first
        // failure.
        int i = 0;
        int ret = 1;
        NamedNodeMap attrList = null;

        if ((attrList = node.getAttributes()) != null) {
            int count = attrList.getLength();
            for (i = 0; i < count; i++) {
                ret = parseBestPricingConditionNode(attrList.item(i), depth + 1);
                if (ret <= 0) {
                    break;
                }
            }
        }
        return (ret);
    }

    // Parse a best pricing condition attribute or child element
    private int parseBestPricingConditionNode(Node node, int depth) {
        // Returns 0 only for a null node and 1 otherwise, including for a nameless node and for
        // unknown tags, which are only dumped at verbose debug level. A non-numeric resource id or
        // amount throws NumberFormatException out of this method.
        int ret = 1;
        int childType = 0;
        String nodeValue = null;

        if (node == null) {
            return (0);
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(node, depth);
        }

        if ((node.getNodeName()) == null) {
            return (1);
        }

        childType = PLKeyTable.findValue(node.getNodeName());
        switch (childType) {
        	case PLKeyTable.PLIST_KEY_RESOURCE_ID: // resource id
        		m_resource_id = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
        		break;

        	case PLKeyTable.PLIST_KEY_OPERATOR: // operator
        		nodeValue = PLReadXML.getPriceListNodeValue(node);
        		// Names are matched exactly; "equal" and any unknown text both give 0, so "equal"
        		// is written back unchanged, while for example "lessthan" becomes 2 and is written
        		// back as "lessthan".
        		if (nodeValue.equals("notequal")) {
        			m_operator = 1;
        		}
        		else if (nodeValue.equals("lessthan")) {
        			m_operator = 2;
        		}
        		else if (nodeValue.equals("greatthan")) {
        			m_operator = 3;
        		}
        		else if (nodeValue.equals("notgreatthan")) {
        			m_operator = 4;
        		}
        		else if (nodeValue.equals("notlessthan")) {
        			m_operator = 5;
        		}
        		else {
        			m_operator = 0;
        		}
        		break;

        	case PLKeyTable.PLIST_KEY_AMOUNT: // amount
        		m_amount = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
        		break;

        	case PLKeyTable.PLIST_KEY_XMLTEXT: // ignored tag
        		break;

        	default:
        		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
        			PLReadXML.dumpUnknownTagNode(node);
        		}
        		break;
        }

        return (ret);
    }

    // Validate object
    private int validObject(FList inputBestPricingCond) {
        // Check the validation and download data base for resource_id,
        if (!PLReadXML.isValidBeid(m_resource_id)) {
            // A resource id rejected here makes addFlist return 0 without touching the output
            // flist.
            return 0;
        }
        return (1);
    }

    // Add data into flist
    int addFlist(FList outputBestPricingCondFlist) throws EBufException, IOException {
        int ret = 1;
        FList condFlist = null;
        SparseArray bstPricingCond_array = null;
        int array_size = 0;

        ret = validObject(outputBestPricingCondFlist);
        if (ret <= 0) {
            appendBestPricingConditionResourceID();
            return ret;
        }
        try {
            condFlist = new FList();

            // The amount field is always present: set to the value when there is one, otherwise
            // through the one-argument set without a value.
            condFlist.set(FldResourceId.getInst(), m_resource_id);
            if (m_amount != null) {
                condFlist.set(FldAmount.getInst(), m_amount);
            } else {
                condFlist.set(FldAmount.getInst());
            }
            condFlist.set(FldOperator.getInst(), m_operator);

            // The new index is the current size of the CONDITIONS array, for example index 1 when
            // one condition exists and index 0 for a fresh array; the array is then set back on
            // the output flist.
            if ((outputBestPricingCondFlist).hasField(FldConditions.getInst())) {
                bstPricingCond_array = (SparseArray) outputBestPricingCondFlist.get(FldConditions.getInst());
                array_size = bstPricingCond_array.getSize();
            } else {
                bstPricingCond_array = new SparseArray();
                array_size = 0;
            }

            bstPricingCond_array.add(array_size, condFlist);
            outputBestPricingCondFlist.set(FldConditions.getInst(), bstPricingCond_array);
            return (ret);
        } catch (EBufException ex) {
        	LoadPriceList.createErrMessage("bestpricingcondition.err.create.flist.failed");
            appendBestPricingConditionResourceID();

            // Rethrown after the error message and resource id are recorded.
            throw ex;
        }
    }

    // Add the best pricing condition to the XML document
    int addToXMLDocument(Document document, Element root_element) {
        int ret = 1;
        Element condition_element = null;

        String key = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_BP_CONDITIONS);
        if (key == null) {
            return (0);
        }

        condition_element = document.createElement(key);

        // The reverse of the operator parsing; 0 and any code outside 1 to 5 are written as
        // "equal".
        switch (m_operator) {
        	case 1:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "notequal");
        		break;
        	case 2:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "lessthan");
        		break;
        	case 3:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "greatthan");
        		break;
        	case 4:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "notgreatthan");
        		break;
        	case 5:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "notlessthan");
        		break;
        	default:
        		PLWriteXML.addXMLAttribute(condition_element, PLKeyTable.PLIST_KEY_OPERATOR, "equal");
        }

        // The element is attached to the root, with newline text nodes around it, before its
        // children are added.
        condition_element.appendChild(document.createTextNode("\n"));
        root_element.appendChild(condition_element);
        root_element.appendChild(document.createTextNode("\n"));

        // The resource id is always written, even when 0; the amount only when set, converted to
        // double.
        PLWriteXML.addXMLIntElement(condition_element, PLKeyTable.PLIST_KEY_RESOURCE_ID, m_resource_id);

        if (m_amount != null) {
            PLWriteXML.addXMLDoubleElement(condition_element, PLKeyTable.PLIST_KEY_AMOUNT, m_amount.doubleValue() );
        }

        return (ret);
    }
}
