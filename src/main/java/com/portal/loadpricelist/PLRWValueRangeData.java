/*
 * Holds one value-range entry of a price list and converts it between a database flist, an XML DOM
 * tree and back. An entry either names a rate plan, with an optional code and impact category, or
 * is a collection whose nested entries, each another instance of this class, live in m_valRanges.
 * The flist constructor and parseValueRangeData fill the fields recursively. addFlist and
 * addToXMLDocument write them out recursively, returning 1 on success and 0 or -1 on failure after
 * reporting through LoadPriceList. While reading an flist, the constructor also gathers the rate
 * plans that entries reference into a vector the caller supplies.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldImpactCategory;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRatePlanCode;
import com.portal.pcm.fields.FldRatePlanName;
import com.portal.pcm.fields.FldValue;
import com.portal.pcm.fields.FldValueRanges;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every instance carries a value; whether it acts as a rate-plan entry or a collection depends on
 * which other fields are set, and the two writers test this differently.
 */
class PLRWValueRangeData {
	/**
	 * value
	 */
	private String m_value;
	/**
	 * rate_plan_name
	 */
	private String m_rate_plan_name;
	/**
	 * rate_plan_code
	 */
	private String m_rate_plan_code;
	/**
	 * impact_category
	 */
	private String m_impact_category;
	/**
	 * sub-value-ranges
	 */
	private Vector m_valRanges;
	
	/**
	 * Gives an empty entry for parseValueRangeData to fill.
	 */
	PLRWValueRangeData() {
		init();
	}
	
	/**
	 * rpData[0] is both input and output: it lists the rate plans already collected and receives
	 * any newly referenced ones, built from matching elements of tplData.
	 */
	PLRWValueRangeData(FList inFlist,
			Vector rpData[],
			SparseArray tplData) {
		FList flinst = null;
		SparseArray ranges = null;
		int ndx = 0;
		boolean flag= true;
		
		init();

		try{
			// A missing value field leaves m_value null, which both writers later reject with -1.
			if(inFlist.hasField(FldValue.getInst()))
				m_value = (String) inFlist.get(FldValue.getInst());
			// The presence of a rate plan name selects the rate-plan branch; otherwise the entry
			// is read as a collection of nested ranges.
			if(inFlist.hasField(FldRatePlanName.getInst())) {
				m_rate_plan_name = (String) inFlist.get(FldRatePlanName.getInst());
				if(inFlist.hasField(FldRatePlanCode.getInst()))
					m_rate_plan_code = (String) inFlist.get(FldRatePlanCode.getInst());

				flag= true;
				String rpname= null;
				// Stops at the first collected plan whose name matches, and whose code also
				// matches when this entry has a code; flag stays true only if none matches. For
				// example, an entry named "A" with no code, checked against collected plans "A"
				// and "X", matches "A" and skips the template scan.
				for(Enumeration rpdata = rpData[0].elements();
					rpdata.hasMoreElements() && flag;) {
					PLRWRatePlanData rpitem = (PLRWRatePlanData)
													rpdata.nextElement();
					rpname = rpitem.getRatePlanName();
					if(m_rate_plan_code == null) {
						if(rpname.equals(m_rate_plan_name))
							flag= false;
					} else {
						String rpcode = rpitem.getRatePlanCode();
						if(rpname.equals(m_rate_plan_name) &&
						   rpcode.equals(m_rate_plan_code))
							flag= false;
					}
				}
				
				if(flag) {
					// Every template with the same name (and code) is added, not just the first,
					// so repeated templates in tplData yield repeated rate plans.
					for(Enumeration keys = tplData.getKeyEnumerator();
						keys.hasMoreElements();) {
						ndx = ((Integer)keys.nextElement()).intValue();
						flinst = (FList)tplData.elementAt(ndx);
						if(flinst.hasField(FldName.getInst())) {
							String rpname2 = (String)flinst.get(FldName.getInst());
							if(m_rate_plan_code == null) {
								if(rpname2.equals(m_rate_plan_name)) {
									PLRWRatePlanData ratePlan = new PLRWRatePlanData(flinst);
									rpData[0].addElement(ratePlan);
								}
							} else {
								// The template code is read and compared only when this entry has
								// a code of its own.
								String rpcode = (String)flinst.get(FldCode.getInst());
								if(rpname2.equals(m_rate_plan_name) &&
									rpcode.equals(m_rate_plan_code)) {
									PLRWRatePlanData ratePlan = new PLRWRatePlanData(flinst);
									rpData[0].addElement(ratePlan);
								}
							}
						}
					}
				}
								
				if(inFlist.hasField(FldImpactCategory.getInst()))
					m_impact_category = (String) inFlist.get(FldImpactCategory.getInst());
			} else {
				if(inFlist.hasField(FldValueRanges.getInst())) {
					ranges = (SparseArray)inFlist.get(FldValueRanges.getInst());
					PLRWValueRangeData subRange;
					// Each nested entry gets its own fresh collector, so that its rate plans can
					// be merged into rpData[0] below without duplicates.
					for(Enumeration keys = ranges.getKeyEnumerator();
											keys.hasMoreElements();) {
						Vector rp[]= new Vector[2];
						rp[0] = new Vector();
						rp[1] = new Vector();
						ndx = ((Integer)keys.nextElement()).intValue();
						flinst = (FList)ranges.elementAt(ndx);
						subRange = new PLRWValueRangeData(flinst,
											rp,
											tplData);
						m_valRanges.addElement(subRange);
					
						String rpname= null;
						int rpcurrency = 0;
						// The merge is keyed by name and currency, not by code. A nested plan is
						// added only when no collected plan has an equal name and currency, so "A"
						// in currency 1 and "A" in currency 2 are both kept. A null name never
						// matches, so such plans are always added.
						for(Enumeration rpdata = rp[0].elements();
								rpdata.hasMoreElements();) {
							flag= true;
							PLRWRatePlanData rpitem = (PLRWRatePlanData)
													rpdata.nextElement();
							rpname = rpitem.getRatePlanName();
							rpcurrency = rpitem.getRatePlanCurrency();
							for(Enumeration rpdata2 = rpData[0].elements();
													rpdata2.hasMoreElements();) {
								PLRWRatePlanData rpitem2 = (PLRWRatePlanData)
														rpdata2.nextElement();
								String rpname2 = rpitem2.getRatePlanName();
								int rpcurrency2 = rpitem2.getRatePlanCurrency();
								if(rpname != null && rpname2 != null &&
								   rpname.equals(rpname2) &&
								   rpcurrency == rpcurrency2) {
									flag= false;
									break;
								}
							}
							if(flag)
								rpData[0].addElement(rpitem);
						}
					}
				}
			}
		} catch(EBufException ex) {
			// On a buffer error, the fields read so far are kept and the failure is only reported,
			// so the object may be partly filled.
			LoadPriceList.createErrMessage("valuerange.err.construct.create.fail");
			appendValueRangeInfo();
		}
	}

	/**
	 * m_valRanges always starts as an empty vector, so the collection loops never meet null.
	 */
	private void init() {
		m_value = null;
		m_rate_plan_name = null;
		m_rate_plan_code = null;
		m_impact_category = null;
		m_valRanges = new Vector();
	}

	/**
	 * Adds this entry's value to the pending error message; because every level calls it on the
	 * way up, a nested failure reports the value at each enclosing level.
	 */
	private void appendValueRangeInfo() {
		LoadPriceList.appendErrMessage("valuerange.string", ": " + m_value);
	}

	/**
	 * Returns 0 for a null or nameless node, the first non-positive code from an attribute or
	 * child, and otherwise 1. A node whose name is not the value-range key is left unparsed and
	 * still yields 1.
	 */
	int parseValueRangeData(Node parseNode, int level) {
		int rCode= 1;
		Node childNode= null;
		if(parseNode==null) return 0;

		if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(parseNode, level);

		String nodeName = parseNode.getNodeName();
		if(nodeName == null) return 0;

		// Attributes are read before children, and both go through parseValueRangeNode, so the
		// value and rate plan fields may come from either.
		if(PLKeyTable.findValue(nodeName) == PLKeyTable.PLIST_KEY_VALUE_RANGES) {
			rCode= parseValueRangeAttr(parseNode, level);
			if(rCode <= 0) { // error return code
				appendValueRangeInfo();
				return rCode;
			}
			// Parse Value Range Node information
			if(parseNode.hasChildNodes()) {
				NodeList nodeList = parseNode.getChildNodes();
			
				int nodelen = nodeList.getLength();
				for(int i= 0; i< nodelen; i++) {
					childNode = nodeList.item(i);
					rCode= parseValueRangeNode(childNode, level);
					if(rCode <= 0) { // error return code
						appendValueRangeInfo();
						return rCode;
					}
				}
			}
		}
		
		return rCode;
	}

	/**
	 * Returns the first non-positive code from an attribute, and 1 otherwise, including when the
	 * node has no attributes.
	 */
	private int parseValueRangeAttr(Node parseNode, int level) {
		Node childNode= null;
		NamedNodeMap attrList = null;
		int rCode= 1;

		attrList = parseNode.getAttributes();
		if(attrList != null) {
			int attrlen = attrList.getLength();
			for(int j= 0; j< attrlen; j++) {
				childNode = attrList.item(j);
				rCode= parseValueRangeNode(childNode, level+1);
				if(rCode <= 0) {			// error return code
					return rCode;
				}
			}
		}
		return rCode;
	}

	/**
	 * Dispatches one attribute or child by its name. A nested value-range element becomes a new
	 * instance that is parsed recursively and kept only on success. Names that match no handled
	 * key are ignored and return 1.
	 */
	private int parseValueRangeNode(Node parseNode, int level) {
		int rCode= 1;
		if(parseNode== null) return 0;

		if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(parseNode, level);

		if(parseNode.getNodeName() != null) {
			switch(PLKeyTable.findValue(parseNode.getNodeName())) {
				case PLKeyTable.PLIST_KEY_VALUE_RANGES:
					PLRWValueRangeData valrng = new PLRWValueRangeData();
					rCode = valrng.parseValueRangeData(parseNode, level+1);
					if(rCode <= 0) {		// nested value range failed
						return rCode;
					}
					m_valRanges.addElement(valrng);
					break;
				case PLKeyTable.PLIST_KEY_VALUE:
					m_value = PLReadXML.getPriceListNodeValue(parseNode);
					break;
				case PLKeyTable.PLIST_KEY_RATE_PLAN_NAME:
					m_rate_plan_name = PLReadXML.getPriceListNodeValue(parseNode);
					break;
				case PLKeyTable.PLIST_KEY_RATE_PLAN_CODE:
					m_rate_plan_code = PLReadXML.getPriceListNodeValue(parseNode);
					break;
				case PLKeyTable.PLIST_KEY_IMPACT_CATEGORY:
					m_impact_category = PLReadXML.getPriceListNodeValue(parseNode);
					break;
				default:
					break;
			}
		}
		
		return rCode;
	}

	/**
	 * Appends this range as a new FldValueRanges element of flist. Returns -1 on a missing or
	 * empty value or an empty rate plan name, a child's failing code, or 1. Buffer errors are
	 * logged and rethrown.
	 */
	int addFlist(FList flist) throws EBufException, IOException {
		FList flinst = null;
		int rCode= 1;
		try {
			flinst = new FList();
			if(m_value!= null && m_value.length()!= 0) {
				flinst.set(FldValue.getInst(), m_value);
			} else {
				LoadPriceList.createErrMessage("valuerange.err.require.value");
				appendValueRangeInfo();
				return -1;
			}
		
			// A null name selects the collection branch. Nested entries are written into flinst
			// before it is attached, so a failure partway leaves flist untouched. This branch
			// writes neither the rate plan code nor the impact category.
			if(m_rate_plan_name == null) {
				for(Enumeration e = m_valRanges.elements();
						e.hasMoreElements();) {
					PLRWValueRangeData element = (PLRWValueRangeData)e.nextElement();
					rCode = element.addFlist(flinst);
					if(rCode <= 0) {			// nested value range failed
						appendValueRangeInfo();
						return rCode;
					}
				}
			} else {
				if(m_rate_plan_name.length()== 0) {
					LoadPriceList.createErrMessage("valuerange.err.rateplan.require.name");
					appendValueRangeInfo();
					return -1;
				}
				
				flinst.set(FldRatePlanName.getInst(), m_rate_plan_name);
				// The code is written whenever it is non-null, even if empty, while the impact
				// category must be non-empty.
				if(m_rate_plan_code != null)
					flinst.set(FldRatePlanCode.getInst(), m_rate_plan_code);
				if(m_impact_category != null && m_impact_category.length() > 0)
					flinst.set(FldImpactCategory.getInst(), m_impact_category);
			}
			
			SparseArray ranges = null;
			int ndx = 0;
			// The current size becomes the new element's index, so with elements 0 and 1 present
			// the entry goes in at 2; a new array starts at 0.
			if(flist.hasField(FldValueRanges.getInst())) {
				ranges = (SparseArray)flist.get(FldValueRanges.getInst());
				ndx = ranges.getSize();
			} else {
				ranges = new SparseArray();
			}
			
			ranges.add(ndx, flinst);
			
			// Setting the array back ensures flist holds it when it was newly created here.
			flist.set(FldValueRanges.getInst(), ranges);
		} catch(EBufException ex) {
			LoadPriceList.createErrMessage("valuerange.err.create.flist.fail");
			appendValueRangeInfo();
			DefaultLog.log(2,
				"Can not create valuerange flist"+ ex.toString());
			throw ex;
		}
		
		return rCode;
	}

	int addToXMLDocument(Document doc, Element element) {
		Element valrngElem;
		Enumeration e;
		String tag;
		int rCode= 1;
		
		// Returns 0 when the key table has no tag for value ranges.
		tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_VALUE_RANGES);
		if(tag == null)				// element not found
			return 0;
		valrngElem = doc.createElement(tag);
		
		// The element is attached to the parent before any check, so it stays in the document when
		// a -1 is returned below.
		valrngElem.appendChild(doc.createTextNode("\n"));
		element.appendChild(valrngElem);
		element.appendChild(doc.createTextNode("\n"));
		
		if(m_value != null && m_value.length() != 0)
			PLWriteXML.addXMLElement(
				valrngElem,
				PLKeyTable.PLIST_KEY_VALUE,
				m_value);
		else {
			LoadPriceList.createErrMessage("valuerange.err.require.value");
			appendValueRangeInfo();
			return -1;
		}
		
		// Unlike addFlist, the collection case here needs both the name and the impact category to
		// be null. An entry with an impact category but no name takes the rate-plan branch and
		// fails with -1 below.
		if(m_rate_plan_name == null && m_impact_category == null) {		// Value Range Collection
			for(e = m_valRanges.elements(); e.hasMoreElements();) {
				PLRWValueRangeData valrng = (PLRWValueRangeData)e.nextElement();
				rCode = valrng.addToXMLDocument(doc, valrngElem);
				if(rCode <= 0) {			// error return code
					appendValueRangeInfo();
					return rCode;
				}
			}
		} else {		// Value
			
			if(m_rate_plan_name== null || m_rate_plan_name.length()== 0) {
				LoadPriceList.createErrMessage("valuerange.err.rateplan.require.name");
				appendValueRangeInfo();
				return -1;
			}
			
			PLWriteXML.addXMLElement(
						valrngElem,
						PLKeyTable.PLIST_KEY_RATE_PLAN_NAME,
						m_rate_plan_name);
			// An empty code is skipped here, whereas addFlist writes it.
			if(m_rate_plan_code != null && m_rate_plan_code.length() > 0)
				PLWriteXML.addXMLElement(
							valrngElem,
							PLKeyTable.PLIST_KEY_RATE_PLAN_CODE,
							m_rate_plan_code);
			if(m_impact_category != null && m_impact_category.length() > 0)
				PLWriteXML.addXMLElement(
							valrngElem,
							PLKeyTable.PLIST_KEY_IMPACT_CATEGORY,
							m_impact_category);
		}

		return rCode;
	}
}
