/*
 * Holds one price-list transition (from and to names, codes and object types, permitted service
 * type, start and end dates, fee flag, transition type and a delete mark) and moves it between an
 * FList, an XML DOM element and back. An instance is filled either by the FList constructor from
 * one entry of a search result, or by the no-argument constructor followed by parseData on a
 * transition element. addFlist then checks the data and appends it to the TRANSITIONS array of a
 * search FList, and addToXMLDocument writes it as a transition element with from and to children.
 * Unset dates hold epoch zero and unset fee flag and type hold -1, which isValid and the XML
 * writer both rely on.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Field;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldFeeFlag;
import com.portal.pcm.fields.FldFromCode;
import com.portal.pcm.fields.FldFromName;
import com.portal.pcm.fields.FldFromObj;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldToCode;
import com.portal.pcm.fields.FldToName;
import com.portal.pcm.fields.FldToObj;
import com.portal.pcm.fields.FldTransitions;
import com.portal.pcm.fields.FldType;

import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWTransitionData
{

	/******************************************************
	 *
	 *                    private data
	 *
	 ******************************************************/

	private String 	m_from;
	private String 	m_to;
	private String  m_from_code;
	private String  m_to_code;
	private String 	m_fromType;
	private String 	m_toType;

	private String 	m_serviceType;
	private Date 	m_startDate;
	private Date 	m_endDate;
	/**
	 * -1 marks the fee flag as unset; getFeeFlag returns it when the field is absent, and isValid
	 * rejects any negative value.
	 */
	private int 	m_feeFlag = -1;
	/**
	 * Same -1 convention as the fee flag, checked by isValid and returned by getType when the
	 * field is absent.
	 */
	private int 	m_type = -1;
	/**
	 * Set only when a delete child tag is parsed; addFlist then writes the deleted flag as 1.
	 */
	private boolean m_delete = false;

	/******************************************************
	 *
	 *                     TransitionData 
	 *
	 ******************************************************/

	private void init()
	{
		// Epoch-zero dates mean "no date": addToXMLDocument skips a date element whose getTime()
		// is 0.
		m_startDate = new Date(0);
		m_endDate = new Date(0);
		m_from_code = null;
		m_to_code = null;
	}

	PLRWTransitionData()
	{
		init();	
	}


	/******************************************************
	 *
	 *                     TransitionData 
	 *
	 ******************************************************/
	PLRWTransitionData(FList searchFlist) throws EBufException
	{
		init();	

		// Retrieve from and to type and names

		m_fromType = getFromType(searchFlist);
		m_toType = getToType(searchFlist);
		m_from = getFromName(searchFlist);
		m_from_code = getFromCode(searchFlist);
		m_to_code = getToCode(searchFlist);
		// In batch mode, a missing from name is recovered from the PLUtil cache by the from
		// object's poid. The code is also filled from the cache, but only when the FList did not
		// already carry one.
		if ((m_from == null) && (PLUtil.isBatchMode())
				&& (searchFlist.hasField(FldFromObj.getInst()))) 
		{
			Poid fromObj = (Poid )searchFlist.get(FldFromObj.getInst());
			m_from = PLUtil.getNameFromCache(fromObj);
			if (m_from_code == null)
				m_from_code = PLUtil.getCodeFromCache(fromObj);
		}

		m_to = getToName(searchFlist);
		if ((m_to == null) && (PLUtil.isBatchMode())
				&& (searchFlist.hasField(FldToObj.getInst()))) 
		{
			Poid toObj = (Poid )searchFlist.get(FldToObj.getInst());
			m_to = PLUtil.getNameFromCache(toObj);
			if (m_to_code == null)
				m_to_code = PLUtil.getCodeFromCache(toObj);
		}

		// The service type comes from the PERMITTED field, the same field addFlist writes it back
		// to.
		m_serviceType = getServiceType(searchFlist);
		// getStartDate and getEndDate already assign the field themselves; this assignment stores
		// the same value, or null if the read failed.
		m_startDate = getStartDate(searchFlist);
		m_endDate = getEndDate(searchFlist);
		m_feeFlag = getFeeFlag(searchFlist);
		m_type = getType(searchFlist);
	}

	public String toString()
	{
		return "m_from=" + m_from +
		", m_to=" + m_to +
		"m_fromType=" + m_fromType + 
		", m_toType=" + m_toType +
		", m_startDate=" + m_startDate +
		", m_endDate=" + m_endDate +  
		", m_serviceType=" + m_serviceType + 
		"m_feeFlag=" + m_feeFlag +
		"m_type=" + m_type;
	}


	/******************************************************
	 *
	 *               parseData()
	 *
	 ******************************************************/

	// parse the transition tag and it's node
	int parseData(Node node, int level)
	{
		// Result convention: 1 on success, 0 for a null node or tag name, and a negative value
		// passed up from a child. A node that is not a transition tag returns 1 and leaves the
		// object unchanged.
		int return_value = 1;

		// Check argument
		if (node == null)
			return 0;

		// dump the node and it's attributes
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		{
			PLReadXML.dumpNodeInfo(node, level);
		}

		// make sure the tag is the transition tag
		String tagName = node.getNodeName();
		if (tagName == null)
			return 0;

		switch (PLKeyTable.findValue(tagName))
		{
			case PLKeyTable.PLIST_KEY_TRANSITION: // transition tag
				// get the transition type
				m_type = Integer.parseInt(getAttribute(node, PLKeyTable.PLIST_KEY_TYPE)); 

				// get the service value;
				m_serviceType = getAttribute(node, PLKeyTable.PLIST_KEY_SERVICE_TYPE);

				// get the feeFlag value;
				m_feeFlag = Integer.parseInt(getAttribute(node, PLKeyTable.PLIST_KEY_FEE_FLAG)); 

				if (node.hasChildNodes()) 
				{	
					NodeList children = node.getChildNodes(); 

					// Each child is handed to parseTransitionNode, and the loop stops at the first
					// result of 0 or less. For example, an unparsable start date gives -1, which
					// is returned at once and leaves later children unread.
					for(int i=0, size=children.getLength(); i<size; i++) 
					{
						return_value = parseTransitionNode(children.item(i), level);
						if (return_value <= 0)
						{
							return return_value;
						}
					} 
				}
				return return_value;

			default:
				return return_value;
		}

	}

	/******************************************************
	 *
	 *                     static methods
	 *
	 ******************************************************/
	static SparseArray getTransitions(FList searchFlist)
	{
		// Null when the search FList has no TRANSITIONS field or it cannot be read, because
		// getField swallows the error.
		return (SparseArray) getField(searchFlist,  FldTransitions.getInst());
	}


	/******************************************************
	 *
	 *              private static methods
	 *
	 ******************************************************/

	private static String getFromName(FList searchFlist)
	{
		return (String) getField(searchFlist,  FldFromName.getInst());
	}

	private static String getFromCode(FList searchFlist)
	{
		return (String) getField(searchFlist,  FldFromCode.getInst());
	}

	private static String getToName(FList searchFlist)
	{
		return (String) getField(searchFlist,  FldToName.getInst());
	}

	private static String getToCode(FList searchFlist)
	{
		return (String) getField(searchFlist,  FldToCode.getInst());
	}

	private static String getFromType(FList searchFlist)
	{
		// The object type is taken from the poid rather than from a separate field; it is null
		// when the from object is absent.
		Poid fromPoid = (Poid) getField(searchFlist,  FldFromObj.getInst());
		if (fromPoid != null)
		{
			return fromPoid.getType();
		}
		return null;
	}

	private static String getToType(FList searchFlist)
	{
		Poid toPoid = (Poid) getField(searchFlist,  FldToObj.getInst());
		if (toPoid != null)
		{
			return toPoid.getType();
		}
		return null;
	}

	/**
	 * On EBufException the stack trace is printed and null is returned. The constructor stores
	 * that null, so isValid later fails for this transition.
	 */
	private Date getStartDate(FList searchFlist)
	{
		try 
		{
			m_startDate = (Date) searchFlist.get(FldStartT.getInst());
		} 
		catch (EBufException e) 
		{
			e.printStackTrace();
			return null;
		}
		return m_startDate;
	}

	private Date getEndDate(FList searchFlist)
	{
		try 
		{
			m_endDate = (Date) searchFlist.get(FldEndT.getInst());
		} 
		catch (EBufException e) 
		{
			e.printStackTrace();
			return null;
		}
		return m_endDate;
	}

	private static String getServiceType(FList searchFlist)
	{
		return (String) getField(searchFlist,  FldPermitted.getInst());
	}

	private static int getFeeFlag(FList searchFlist)
	{
		// A missing fee flag maps to -1 so that isValid rejects it.
		Integer feeFlag = (Integer) getField(searchFlist,  FldFeeFlag.getInst());
		if (feeFlag != null)
			return feeFlag.intValue();
		return -1;
	}

	private static int getType(FList searchFlist)
	{
		Integer type = (Integer) getField(searchFlist,  FldType.getInst());
		if (type != null)
			return type.intValue();
		return -1;
	}

	/******************************************************
	 *
	 *              private methods
	 *
	 ******************************************************/
	private static Object getField(FList searchFlist, Field field)
	{
		// The hasField check keeps absent fields from reaching getField, and any EBufException is
		// swallowed. Every caller therefore gets null both for an absent field and for an
		// unreadable one.
		Object ret = null;

		try
		{
			if (searchFlist.hasField(field))
				ret = searchFlist.getField(field);
		}
		catch (EBufException e)
		{

		}

		return ret;

	}

	// compare egainst this element of the searchFlist.
	private boolean equalsFList(FList searchFlist) 
	{
		// from
		if (!(m_from.equals( getFromName(searchFlist))))
			return false; 

		// to
		if (!(m_to.equals(getToName(searchFlist))))
			return false; 

		// fromType
		if (!(m_fromType.equals(getFromType(searchFlist)))) 
			return false; 

		// toType
		if (!(m_toType.equals(getToType(searchFlist)))) 
			return false; 

		// Reached only when both names and both object types match. Codes, dates, service type,
		// fee flag and type are not compared, so two transitions differing only in those count as
		// duplicates. m_from and the other fields are dereferenced directly, so this must run only
		// after isValid has passed.
		return true;
	}

	/**
	 * Codes are optional, but every other string must be non-empty, both dates non-null, and fee
	 * flag and type at least 0. For example, an FList with no fee flag gives -1 and fails here.
	 */
	private boolean isValid()
	{
		// from & to names
		if ((m_from == null) || (m_from.length() == 0))
			return false;
		if ((m_to == null) || (m_to.length() == 0))
			return false;

		// fromTypes & toTypes
		if ((m_fromType == null) || (m_fromType.length() == 0))
			return false;
		if ((m_toType == null) || (m_toType.length() == 0))
			return false;

		// Permitted
		if ((m_serviceType == null) || (m_serviceType.length() == 0))
			return false;

		// StartDate
		if (m_startDate == null)
		{
			return false;
		}

		// EndDate
		if (m_endDate == null)
		{
			return false;
		}

		// m_feeFlag
		if (m_feeFlag < 0)
		{
			return false;
		}

		// m_type
		if (m_type < 0)
		{
			return false;
		}

		return true;
	}

	/**
	 * getAttributes returns null for non-element nodes, so text children yield null here instead
	 * of throwing; a missing attribute also gives null.
	 */
	private String getAttribute(Node node, int keyToken)
	{
		String key = null;

		// get the attributes map
		NamedNodeMap map = node.getAttributes();
		if (map == null)
			return null;

		// get the node based on the key Token
		key = PLKeyTable.findKey(keyToken); 
		// The attribute name is looked up from the token through PLKeyTable, so its spelling lives
		// in one table.
		Node attributesNode = map.getNamedItem(key);

		// verify the node and get its value
		if (attributesNode == null)
			return null;

		return attributesNode.getNodeValue();
	}

	/**
	 * Returns -1 only when a start or end date fails to parse, and 0 for a null node. Any other
	 * case returns 1, including unknown tags and a null tag name.
	 */
	private int parseTransitionNode(Node node, int level)
	{
		int return_value = 1;

		// Check argument
		if (node == null)
			return 0;

		// dump the node and it's attributes
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		{
			PLReadXML.dumpNodeInfo(node, level);
		}

		String tagName = node.getNodeName();
		if (tagName == null)
			return return_value;

		switch (PLKeyTable.findValue(tagName))
		{
			case PLKeyTable.PLIST_KEY_START_TIME: // start date
				m_startDate = PLReadXML.getPriceListDateTimeValue(node);
				if (m_startDate == null)
					return -1;
				break;

			case PLKeyTable.PLIST_KEY_END_TIME: // end date
				m_endDate = PLReadXML.getPriceListDateTimeValue(node);
				if (m_endDate == null)
					return -1;
				break;

			case PLKeyTable.PLIST_KEY_DELETE: // deleted flag
				// Only the tag's presence matters; its content is not read.
				m_delete = true;

				break;
			case PLKeyTable.PLIST_KEY_FROM: // from name
				m_from = PLReadXML.getPriceListNodeValue(node);
				// The from element's type attribute becomes the object type that addFlist uses to
				// build the from poid.
				m_fromType = getAttribute(node, PLKeyTable.PLIST_KEY_TYPE);
				break;

			case PLKeyTable.PLIST_KEY_TO: // to name
				m_to = PLReadXML.getPriceListNodeValue(node);
				m_toType = getAttribute(node, PLKeyTable.PLIST_KEY_TYPE);
				break;

			case PLKeyTable.PLIST_KEY_FROM_CODE: // from code
				m_from_code = PLReadXML.getPriceListNodeValue(node);
				break;

			case PLKeyTable.PLIST_KEY_TO_CODE: // to code
				m_to_code = PLReadXML.getPriceListNodeValue(node);
				break;

			default:   	
				if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				{
					PLReadXML.dumpUnknownTagNode(node);
				}
				break;
		}

		return return_value;
	}

	/**
	 * Scans every existing entry; an absent array means the transition is unique.
	 */
	private boolean isUnique(FList searchFlist)
	{
		SparseArray transitions = getTransitions(searchFlist);
		if (transitions != null)
		{
			Enumeration entries = transitions.getValueEnumerator();
			while (entries.hasMoreElements())
			{
				FList fList = (FList) entries.nextElement();
				if (equalsFList(fList))
				{
					return false;
				}
			}
		}

		return true;
	}

	private void setErrorMessage(String message)
	{
		LoadPriceList.createErrMessage(message);
		// Each label is followed by the matching value, so the error names the transition that was
		// rejected.
		LoadPriceList.appendErrMessage("transition.from.label", m_from);
		LoadPriceList.appendErrMessage("transition.from.type.label", m_fromType);
		LoadPriceList.appendErrMessage("transition.to.label", m_to);
		LoadPriceList.appendErrMessage("transition.to.type.label", m_toType);
		LoadPriceList.appendErrMessage("transition.type.label", Integer.toString(m_type));

	}

/******************************************************
	 *
	 *                     write methods
	 *
	 ******************************************************/

	// Add Transition to the search FList. 
	// First validate the data. If the data is not valid 
	// or unique then add an error and skip the tranistion
	int addFlist(FList searchFlist)
	{
		// Returns -1 after recording an error for invalid or duplicate data, and 1 once the entry
		// is added. isValid must come before isUnique, because equalsFList dereferences the name
		// and type fields.
		FList transition;
		int    size;

		// Validate the data
		if (!isValid())
		{
			setErrorMessage("transition.err.not.valid");
			return -1;
		}

		// check to see if the combination of string values is unique
		if (!isUnique(searchFlist))
		{
			setErrorMessage("transition.err.duplicate");
			return -1;
		}

		long db = LoadPriceList.getDB();
		transition = new FList();
		if (m_delete) {
			// The deleted flag is written only for transitions marked for deletion; otherwise the
			// field is left out entirely.
			transition.set(FldDeletedFlag.getInst(), 1);
		}

		// From name and type
		transition.set(FldFromName.getInst(), m_from);
		// Empty or null codes are left out of the FList rather than written as empty strings.
		if (m_from_code != null && m_from_code.length() > 0)
			transition.set(FldFromCode.getInst(), m_from_code);
		// The from object is a poid with id -1 that carries only the database number and the from
		// type.
		transition.set(FldFromObj.getInst(),
				new Poid(db, -1, m_fromType)); 
		// To name and type
		transition.set(FldToName.getInst(), m_to);
		if (m_to_code != null && m_to_code.length() > 0)
			transition.set(FldToCode.getInst(), m_to_code);
		transition.set(FldToObj.getInst(), 
				new Poid(db, -1, m_toType)); 

		// Start and End dates
		transition.set(FldStartT.getInst(), m_startDate);
		transition.set(FldEndT.getInst(), m_endDate);

		// Permitted
		transition.set(FldPermitted.getInst(), m_serviceType);

		// FeeFlag
		transition.set(FldFeeFlag.getInst(), m_feeFlag);

		//Type
		transition.set(FldType.getInst(), m_type);

		SparseArray transitions = getTransitions(searchFlist);
		if ( transitions == null)
		{
			transitions = new SparseArray();
			searchFlist.set(FldTransitions.getInst(), transitions);
			// The new entry goes at index size + 1. A fresh array gets index 1, and an array
			// holding entries 1 to 3 has size 3, so the next goes at 4.
			size = 0;
		}
		else
		{
			size = transitions.getSize();
		}

		// Add the transition to the array
		transitions.add(size + 1, transition);

		return 1;
	}

	/* Add the transition to XML */
	int addToXMLDocument(Document doc, Element parent )
	{
		// Any exception while building the element is printed and turned into a return of 0;
		// success returns 1.
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
			LoadPriceList.printMessage("transition.write.element", toString ());
		try
		{
			// Transition tag
			Element  transition = addElement(doc, parent, PLKeyTable.PLIST_KEY_TRANSITION,
					null, Integer.toString(m_type));
			// Service attribute
			PLWriteXML.addXMLAttribute(transition, PLKeyTable.PLIST_KEY_SERVICE_TYPE,m_serviceType);
			// Fee flag attribute
			PLWriteXML.addXMLAttribute(transition, PLKeyTable.PLIST_KEY_FEE_FLAG,Integer.toString(m_feeFlag));
			// From tag
			addElement(doc, transition, PLKeyTable.PLIST_KEY_FROM,
					m_from, m_fromType);
			if (m_from_code != null && m_from_code.length() > 0)
				PLWriteXML.addXMLElement(transition, PLKeyTable.PLIST_KEY_FROM_CODE, m_from_code);
			// To tag
			addElement(doc, transition, PLKeyTable.PLIST_KEY_TO,  
					m_to, m_toType);

			// The to code is written only when non-empty, as with the from code. The date elements
			// below are skipped while they still hold epoch zero from init, so an object whose
			// dates were never set writes neither.
			if (m_to_code != null && m_to_code.length() > 0)
				PLWriteXML.addXMLElement(transition, PLKeyTable.PLIST_KEY_TO_CODE, m_to_code);

			// startdate
			if (m_startDate.getTime() != 0)
				PLWriteXML.addXMLDateTimeElement(transition, PLKeyTable.PLIST_KEY_START_TIME, m_startDate);

			// end date
			if (m_endDate.getTime() != 0)
				PLWriteXML.addXMLDateTimeElement(transition, PLKeyTable.PLIST_KEY_END_TIME, m_endDate);
		}catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
		return 1;
	}
	/******************************************************
	 *
	 *                     XML write methods
	 *
	 ******************************************************/	
	/******************************************************
	 *
	 *              addElement()
	 *
	 ******************************************************/
	private static Element addElement(Document doc, Element parent, int tag, String value)
	{
		// get the node based on the key.
		String key = PLKeyTable.findKey(tag);
		// An unknown tag token yields null and adds nothing to the parent.
		if (key == null)
			return null;

		// add the element to doc root
		Element element = doc.createElement(key);
		// A null value still gets a newline text node, so the element is never empty.
		if (value == null)
			element.appendChild(doc.createTextNode("\n"));
		else
			element.appendChild(doc.createTextNode(value));

		parent.appendChild(element);
		// A newline text node after each element separates sibling elements in the written XML.
		parent.appendChild(doc.createTextNode("\n"));

		return element;
	}

	/******************************************************
	 *
	 *              addElement() with type attribute
	 *
	 ******************************************************/
	private static Element addElement(Document doc, Element parent, int tag, String value, String type)
	{
		// add the element
		Element element = addElement(doc, parent, tag, value);
		// The type attribute is added to the element just built, holding the transition type or
		// the from or to object type.
		PLWriteXML.addXMLAttribute(element, PLKeyTable.PLIST_KEY_TYPE, type);
		return element;
	}
}
