/*
 * Holds one balance impact of a price list and converts it between a PCM flist and the price-list
 * XML in both directions. Data arrives either through the flist constructor or through
 * parseBalanceImpactData, which reads the element's attributes first and then its child elements
 * through the same per-node switch, so a child element overrides an attribute with the same key.
 * addFlist checks the resource and G/L ids, then appends the data as a new entry of the
 * BAL_IMPACTS array of the given flist. addToXMLDocument writes it back as an element with unit
 * and flag attributes and child elements. Integer results use 1 for success and 0 or less for
 * failure.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalImpacts;
import com.portal.pcm.fields.FldElementId;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFixedAmount;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldGlId;
import com.portal.pcm.fields.FldImpactCategory;
import com.portal.pcm.fields.FldRelativeEndOffset;
import com.portal.pcm.fields.FldRelativeEndUnit;
import com.portal.pcm.fields.FldRelativeStartOffset;
import com.portal.pcm.fields.FldRelativeStartUnit;
import com.portal.pcm.fields.FldScaledAmount;
import com.portal.pcm.fields.FldScaledUnit;
import com.portal.pcm.fields.FldStartT;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//--------------------------------------------------------------------------
// PLRWBalanceImpactData object
//--------------------------------------------------------------------------
/**
 * A data class used by LoadPriceList to keep track of balance impact data
 *
 */
class PLRWBalanceImpactData {

    /**
     * Impact category text; it stays null when no source supplies one, and then addFlist sends an
     * empty string while addToXMLDocument omits the element.
     */
    private String m_imp_category;
    /**
     * Set either from a numeric id or by a name lookup; it is also the number quoted in every
     * error message appended by appendBalanceImpactInfo.
     */
    private int m_resource_id;
    private int m_glid;
    /**
     * Both amounts stay null unless supplied; addFlist substitutes zero for a null amount and
     * addToXMLDocument omits a null one.
     */
    private BigDecimal m_scaled_amount;
    private BigDecimal m_fixed_amount;
    /**
     * Unit code: 1 to 4 for second, minute, hour and day, 11 to 14 for byte through gigabyte, and
     * 0 for none or an unrecognised name.
     */
    private int m_scaled_unit;
    /**
     * Bit set: 0x1 discountable, 0x2 proratable, 0x4 sponsorable, 0x8 grantable.
     */
    private int m_flags;
    /**
     * Both dates default to time 0, which addToXMLDocument treats as not set.
     */
    private Date m_startDate;   	// Start date
    private Date m_endDate;  		// End date
    /**
     * Offsets are written to XML only when non-zero, and each is written together with its unit.
     */
    private int m_relStartOffset;  	// Relative start time Offset
    private int m_relStartUnit;  	// Relative start time unit
    private int m_relEndOffset;  	// Relative end time Offset
    private int m_relEndUnit;  		// Relative end time unit    

    /**
     * Object Constructor
     *
     */
    PLRWBalanceImpactData() {
        // Starts from the init defaults, so a later parse overrides only the keys it finds.
        init();
    }

    /**
     * Object Constructor
     *
     * @param flist 	Input balance impact data flist
     **/
    PLRWBalanceImpactData(FList flist) {
        // Every field missing from the flist keeps its init default; values present are taken as
        // they are, without the id checks that addFlist applies.
        init();
        try {

            if ((flist).hasField(FldImpactCategory.getInst())) {
                m_imp_category = (String) flist.get(FldImpactCategory.getInst());
            }

            if ((flist).hasField(FldElementId.getInst())) {
                m_resource_id = (Integer) flist.get(FldElementId.getInst());
            }

            if ((flist).hasField(FldGlId.getInst())) {
                m_glid = (Integer) flist.get(FldGlId.getInst());
            }

            if ((flist).hasField(FldScaledUnit.getInst())) {
                m_scaled_unit = (Integer) flist.get(FldScaledUnit.getInst());
            }

            if ((flist).hasField(FldFlags.getInst())) {
                m_flags = (Integer) flist.get(FldFlags.getInst());
            }

            if ((flist).hasField(FldFixedAmount.getInst())) {
                m_fixed_amount = (BigDecimal) flist.get(FldFixedAmount.getInst());
            }

            if ((flist).hasField(FldScaledAmount.getInst())) {
                m_scaled_amount = (BigDecimal) flist.get(FldScaledAmount.getInst());
            }

            if ((flist).hasField(FldStartT.getInst())) {
                m_startDate = (Date) flist.get(FldStartT.getInst());
            }

            if ((flist).hasField(FldEndT.getInst())) {
                m_endDate = (Date) flist.get(FldEndT.getInst());
            }

            if ((flist).hasField(FldRelativeStartOffset.getInst())) {
                m_relStartOffset = ((Integer) (flist.get(FldRelativeStartOffset.getInst()))).intValue();
            }

            if ((flist).hasField(FldRelativeEndOffset.getInst())) {
                m_relEndOffset = ((Integer) (flist.get(FldRelativeEndOffset.getInst()))).intValue();
            }

            if ((flist).hasField(FldRelativeStartUnit.getInst())) {
                m_relStartUnit = ((Integer) (flist.get(FldRelativeStartUnit.getInst()))).intValue();
            }
            if ((flist).hasField(FldRelativeEndUnit.getInst())) {
                m_relEndUnit = ((Integer) (flist.get(FldRelativeEndUnit.getInst()))).intValue();
            }
        } catch (EBufException ex) {
            // The exception is reported here and not rethrown; fields read before the failure keep
            // their values and the rest stay at defaults, so the quoted resource id is 0 if the
            // failure came before FldElementId.
            LoadPriceList.createErrMessage("balanceimpact.err.construct.create.fail");
            appendBalanceImpactInfo();
        }
    }

    // Initialize balance impact data
    private void init() {
        // Dates are set to time 0 rather than null, and addFlist writes them out as they are.
        m_imp_category = null;
        m_resource_id = 0;
        m_fixed_amount = null;
        m_scaled_amount = null;
        m_scaled_unit = 0;
        m_glid = 0;
        m_flags = 0;
        m_startDate = new Date(0);
        m_endDate = new Date(0);
        m_relStartOffset = 0;
        m_relStartUnit = 0;
        m_relEndOffset = 0;
        m_relEndUnit = 0;
    }

    /**
     * Append error message if failed.
     *
     */
    private void appendBalanceImpactInfo() {
        // Adds the resource id to the message just created, for example ": 1000001" for resource
        // id 1000001.
        LoadPriceList.appendErrMessage("balanceimpact.string", ": " + Integer.toString(m_resource_id));
    }

    /**
     * Parse balance impact related data
     *
     * @param node	Node to be parsed
     * @param depth	Node depth
     *
     * @return int
     *
     */
    int parseBalanceImpactData(Node node, int depth) {
        // Only a balance impacts element is parsed; a node with any other name leaves the object
        // unchanged and returns 1. A null node or name gives 0, and a 0 or -1 from the node parser
        // is passed on after the resource id is appended to the error.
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
        	case PLKeyTable.PLIST_KEY_BALANCE_IMPACTS: // balance impact element
        		// Attributes go first, so a child element with the same key as an attribute
        		// overwrites the attribute's value.
        		ret = parseBalanceImpactAttr(node, depth);

        		if (ret <= 0) {
        			appendBalanceImpactInfo();
        			return ret;
        		}

        		// Children are parsed at this element's depth while attributes use depth + 1;
        		// depth only feeds the debug dump here.
        		if (node.hasChildNodes()) {
        			childList = node.getChildNodes();
        			int count = childList.getLength();
        			for (int i = 0; i < count; i++) {
        				// The first failing child ends the loop, leaving the remaining children
        				// unparsed.
        				ret = parseBalanceImpactNode(childList.item(i), depth);
        				if (ret <= 0) {
        					appendBalanceImpactInfo();
        					return ret;
        				}
        			}
        		}
        		break;
        }	
        return ret;
    }

    // Parse the balance impact attributes
    private int parseBalanceImpactAttr(Node node, int depth) {
        // Returns 1 when the node has no attributes; otherwise the result of the last attribute
        // parsed, stopping at the first failure.
        int ret = 1;
        NamedNodeMap attrList = null;

        if ((attrList = node.getAttributes()) != null) {
            int count = attrList.getLength();
            for (int i = 0; i < count; i++) {
                ret = parseBalanceImpactNode(attrList.item(i), depth + 1);
                if (ret <= 0) {
                    break;
                }
            }
        }
        return (ret);
    }

    // Parse a balance impact attribute or child element
    private int parseBalanceImpactNode(Node node, int depth) {
        // Looks up the key for the node name and stores the value in the matching field. Returns 0
        // for a null node, -1 when a date cannot be read and 1 otherwise, including for unknown
        // tags, which are only dumped at verbose debug level. A non-numeric value for an integer
        // or decimal key throws NumberFormatException, which is not caught here.
        int childType = 0;
        Date d = null;
        Integer i = null;
        String nodeValue = null;
        BigDecimal b = null;

        if (node == null) {
            return (0);
        }

        if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
            PLReadXML.dumpNodeInfo(node, depth);
        }

        // A node without a name is skipped rather than reported as a failure.
        if ((node.getNodeName()) == null) {
            return (1);
        }

        childType = PLKeyTable.findValue(node.getNodeName());
        switch (childType) {
        	default:
        		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) {
        			PLReadXML.dumpUnknownTagNode(node);
        		}
        		break;

        	case PLKeyTable.PLIST_KEY_XMLTEXT: // ignored tag
        		break;
        		
			case PLKeyTable.PLIST_KEY_RESOURCE_ID: // resource id
            	// Resource id and resource name both write m_resource_id, so whichever is parsed
            	// last wins.
            	i = new Integer(PLReadXML.getPriceListNodeValue(node));
            	m_resource_id = (i.intValue());
            	break;

            case PLKeyTable.PLIST_KEY_RESOURCE_NAME: // resource name
            	// The name is turned into an id through PLReadXML.findResourceID.
            	m_resource_id = (PLReadXML.findResourceID(PLReadXML.getPriceListNodeValue(node)));
            	break;

			case PLKeyTable.PLIST_KEY_START_TIME: // start time
				d =  PLReadXML.getPriceListDateTimeValue(node);
				// The field is assigned before the null check, so a failed read leaves m_startDate
				// null.
				m_startDate = d;
				if (d == null) {
					return(-1);
				}
				break;

			case PLKeyTable.PLIST_KEY_END_TIME: // end time
				d =  PLReadXML.getPriceListDateTimeValue(node);
				m_endDate = d;
				if (d == null) {
					return(-1);
				}
				break;

			case PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET: // relative start offset
				i = new Integer(PLReadXML.getPriceListNodeValue(node));
				m_relStartOffset = i.intValue();
				// The unit comes from the same node as the offset, through PLUtil.getValidUnit.
				m_relStartUnit = PLUtil.getValidUnit(node);
				break;

			case PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET: // relative end offset
				i = new Integer(PLReadXML.getPriceListNodeValue(node));
				m_relEndOffset = i.intValue();
				m_relEndUnit = PLUtil.getValidUnit(node);
				break;

			case PLKeyTable.PLIST_KEY_SCALED_AMOUNT: // scaled amount
				b = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
				m_scaled_amount = b;
				break;

			case PLKeyTable.PLIST_KEY_FIXED_AMOUNT: // fixed amount
				b = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
				m_fixed_amount = b;
				break;

			case PLKeyTable.PLIST_KEY_SCALED_UNIT: // scaled unit
				// The value is matched exactly and case-sensitively; any other text, for example
				// "week", gives 0.
				nodeValue = node.getNodeValue();
				if (nodeValue.equals("second")) {
					m_scaled_unit = 1;
				}
				else if (nodeValue.equals("minute")) {
					m_scaled_unit = 2;
				}
				else if (nodeValue.equals("hour")) {
					m_scaled_unit = 3;
				}
				else if (nodeValue.equals("day")) {
					m_scaled_unit = 4;
				}
				else if (nodeValue.equals("byte")) {
					m_scaled_unit = 11;
				}
				else if (nodeValue.equals("kilobyte")) {
					m_scaled_unit = 12;
				}
				else if (nodeValue.equals("megabyte")) {
					m_scaled_unit = 13;
				}
				else if (nodeValue.equals("gigabyte")) {
					m_scaled_unit = 14;
				}
				else {
					m_scaled_unit = 0;
				}
				break;

			case PLKeyTable.PLIST_KEY_GLID: // G/L id
            	i = new Integer(PLReadXML.getPriceListNodeValue(node));
            	m_glid = i.intValue();
            	break;

			case PLKeyTable.PLIST_KEY_GLID_NAME: // G/L name
            	// The G/L name is turned into an id; as with the resource, the id and name tags
            	// write the same field and the last one parsed wins.
            	m_glid = (PLReadXML.findGlidID(PLReadXML.getPriceListNodeValue(node)));
            	break;

            case PLKeyTable.PLIST_KEY_IMPACT_CATEGORY: // impact category
            	m_imp_category = PLReadXML.getPriceListNodeValue(node);
            	break;

            case PLKeyTable.PLIST_KEY_FLAG: // balance impact flags
            	// Flags are matched as substrings of the value and OR-ed into m_flags, so several
            	// can be listed in one value; for example "sponsorable proratable" gives 0x4 | 0x2
            	// = 6. Bits already set are kept.
            	nodeValue = node.getNodeValue();
            	if (nodeValue.indexOf("sponsorable") >= 0) {
            		m_flags |= 0x4;
            	}
            	if (nodeValue.indexOf("discountable") >= 0) {
            		m_flags |= 0x01;
            	}
            	if (nodeValue.indexOf("proratable") >= 0) {
            		m_flags |= 0x02;
            	}
            	if (nodeValue.indexOf("grantable") >= 0) {
            		m_flags |= 0x08;
            	}
            	break;
        }

        return (1);
    }

    // Validate object
    private int validObject(FList flist) {
        // Check the validation and download data base for resource_id,
        if (!PLReadXML.isValidBeid(m_resource_id)) {
            return 0;
        }
        // Check the validation and download data base for glid
        if (!PLReadXML.isValidGlid(m_glid)) {
            return 0;
        }
        // Reached only when both the resource id and the G/L id pass the PLReadXML checks; a
        // failure of either returns 0.
        return (1);
    }

    // Add data into flist
    int addFlist(FList ret_flist) throws EBufException, IOException {
        // Returns 0 without touching ret_flist when the checks fail; otherwise builds a new impact
        // flist with every field set, appends it to the BAL_IMPACTS array of ret_flist and returns
        // 1. An EBufException is logged and rethrown.
        int ret = 1;
        FList impactFlist = null;
        SparseArray bal_array = null;
        int array_size = 0;

        ret = validObject(ret_flist);
        if (ret <= 0) {
            appendBalanceImpactInfo();
            return ret;
        }
        
        try {
            impactFlist = new FList();

            // Dates are written even when still at the time 0 default.
            impactFlist.set(FldElementId.getInst(), m_resource_id);
            impactFlist.set(FldGlId.getInst(), m_glid);
            impactFlist.set(FldStartT.getInst(), m_startDate);
            impactFlist.set(FldEndT.getInst(), m_endDate);

            // A null category, scaled amount or fixed amount is replaced by an empty string or
            // zero, so each field is present in the entry.
            if (m_imp_category != null) {
                impactFlist.set(FldImpactCategory.getInst(), m_imp_category);
            }
            else
            {
                impactFlist.set(FldImpactCategory.getInst(), "");            	
            }
            impactFlist.set(FldScaledUnit.getInst(), m_scaled_unit);
            if (m_scaled_amount != null) {
                impactFlist.set(FldScaledAmount.getInst(), m_scaled_amount);
            }
            else
            {
                impactFlist.set(FldScaledAmount.getInst(), new BigDecimal("0"));
            }
            
            if (m_fixed_amount != null) {
                impactFlist.set(FldFixedAmount.getInst(), m_fixed_amount);
            } else {
                impactFlist.set(FldFixedAmount.getInst(), new BigDecimal("0"));
            }

            impactFlist.set(FldFlags.getInst(), m_flags);
            impactFlist.set(FldRelativeStartOffset.getInst(), m_relStartOffset);
            impactFlist.set(FldRelativeStartUnit.getInst(), m_relStartUnit);
            impactFlist.set(FldRelativeEndOffset.getInst(), m_relEndOffset);
            impactFlist.set(FldRelativeEndUnit.getInst(), m_relEndUnit);

            // The new entry's index is the array's current size; with two impacts already present
            // it goes in at index 2, and when there is no array yet a fresh one gets index 0.
            if ((ret_flist).hasField(FldBalImpacts.getInst())) {
                bal_array = (SparseArray) ret_flist.get(FldBalImpacts.getInst());
                array_size = bal_array.getSize();
            } else {
                bal_array = new SparseArray();
                array_size = 0;
            }

            bal_array.add(array_size, impactFlist);
            // The array is set back on ret_flist in both cases, which also attaches a newly
            // created one.
            ret_flist.set(FldBalImpacts.getInst(), bal_array);
            return (1);
        } catch (EBufException ex) {
        	LoadPriceList.createErrMessage("balanceimpact.err.create.flist.failed");
            appendBalanceImpactInfo();

            // Logged at level 2 with the resource id and exception text after the error message is
            // recorded, then rethrown to the caller.
            DefaultLog.log(2, "Can not create balance impact flist: "
                    + String.valueOf(m_resource_id) + " " + ex.toString());

            throw ex;
        }
    }

    // Add the balance impact to the XML document
    int addToXMLDocument(Document document, Element root_element) {
        // Returns 0 without changing the document when PLKeyTable has no name for the balance
        // impacts key; otherwise appends one element and returns 1.
        Element impact_element = null;
        String key = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_BALANCE_IMPACTS);
        if (key == null) {
            return (0);
        }

        impact_element = document.createElement(key);
        String impFlag = null;
        
        // The unit code is mapped back to its name, the reverse of parsing; 0 or any unknown code
        // is written as "none".
        if (m_scaled_unit == 1) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "second");
        }
        else if (m_scaled_unit == 2) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "minute");
        }
        else if (m_scaled_unit == 3) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "hour");
        }
        else if (m_scaled_unit == 4) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "day");
        }
        else if (m_scaled_unit == 11) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "byte");
        }
        else if (m_scaled_unit == 12) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "kilobyte");
        }
        else if (m_scaled_unit == 13) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "megabyte");
        }
        else if (m_scaled_unit == 14) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "gigabyte");
        }
        else {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_SCALED_UNIT, "none");
        }
        
        // Flag names are joined with single spaces in a fixed order: sponsorable, discountable,
        // proratable, grantable. For m_flags 6 the attribute is "sponsorable proratable"; with no
        // bits set the attribute is left out.
        if ((m_flags & 0x4) == 0x4) {
        	impFlag = new String("sponsorable");
        }

        if ((m_flags & 0x1) == 0x1) {
        	if (impFlag == null) {
        		impFlag = new String("discountable");
        	} else {
        		impFlag = impFlag.concat(" discountable");
        	}
        }

        if ((m_flags & 0x2) == 0x2) {
        	if (impFlag == null) {
        		impFlag = new String("proratable");
        	} else {
        		impFlag = impFlag.concat(" proratable");
        	}
        }

        if ((m_flags & 0x8) == 0x8) {
        	if (impFlag == null) {
        		impFlag = new String("grantable");
        	} else {
        		impFlag = impFlag.concat(" grantable");
        	}
        }

        if (impFlag != null) {
        	PLWriteXML.addXMLAttribute(impact_element, PLKeyTable.PLIST_KEY_FLAG, impFlag);
        }

        // Newline text nodes place line breaks inside and after the element; the element is
        // attached to the root before its children are added.
        impact_element.appendChild(document.createTextNode("\n"));
        root_element.appendChild(impact_element);
        root_element.appendChild(document.createTextNode("\n"));

        // The resource id and G/L id are always written, even when 0, while the other children
        // appear only when set.
        PLWriteXML.addXMLIntElement(impact_element, PLKeyTable.PLIST_KEY_RESOURCE_ID, m_resource_id);

        if (m_imp_category != null && m_imp_category.length() > 0) {
            PLWriteXML.addXMLElement(impact_element, PLKeyTable.PLIST_KEY_IMPACT_CATEGORY, m_imp_category);
        }

        PLWriteXML.addXMLIntElement(impact_element, PLKeyTable.PLIST_KEY_GLID, m_glid);

        // Time 0 is the init default, so such a date is skipped; a date read from an flist as time
        // 0 is skipped too.
        if(m_startDate.getTime() != 0) {
            PLWriteXML.addXMLDateTimeElement(impact_element, PLKeyTable.PLIST_KEY_START_TIME, m_startDate);
        }

        if(m_endDate.getTime() != 0) {
            PLWriteXML.addXMLDateTimeElement(impact_element, PLKeyTable.PLIST_KEY_END_TIME, m_endDate);
        }

        if (m_fixed_amount != null) {
            // Amounts are converted to double for output.
            PLWriteXML.addXMLDoubleElement(impact_element, PLKeyTable.PLIST_KEY_FIXED_AMOUNT, m_fixed_amount.doubleValue() );
        }

        if (m_scaled_amount != null) {
            PLWriteXML.addXMLDoubleElement(impact_element, PLKeyTable.PLIST_KEY_SCALED_AMOUNT, m_scaled_amount.doubleValue() );
        }

        // Zero offsets are omitted, and each offset that is written carries its unit.
        if(m_relStartOffset != 0) {
            PLUtil.addXMLUnitElement(document, impact_element, PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET, m_relStartOffset, m_relStartUnit);
        }

        if(m_relEndOffset != 0) {
            PLUtil.addXMLUnitElement(document, impact_element, PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET, m_relEndOffset, m_relEndUnit);
       }

        return (1);
    }
}
