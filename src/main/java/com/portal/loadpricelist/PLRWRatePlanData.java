/*
 * Holds one rate plan, read either from a PCM flist or from an XML price-list node, and writes it
 * back out as a flist entry or an XML element. The FList constructor copies each field that is
 * present and builds one PLRWRateTierData per RATE_TIERS entry, handing each tier the whole RATES
 * array. XML input goes through parseRatePlanData, which reads the tag's attributes and then its
 * children into the same fields. addFlist checks those fields against a caller's flist and appends
 * a plan entry to the RATE_PLANS array of a result flist, while addToXMLDocument maps the fields
 * back to tags. Failures show up as LoadPriceList error messages and return values of 0 or less;
 * only addFlist lets an EBufException escape.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBillOffset;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldCurrency;
import com.portal.pcm.fields.FldCycleFeeFlags;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOffsetUnit;
import com.portal.pcm.fields.FldRatePlanCode;
import com.portal.pcm.fields.FldRatePlanName;
import com.portal.pcm.fields.FldRatePlans;
import com.portal.pcm.fields.FldRateTiers;
import com.portal.pcm.fields.FldRates;
import com.portal.pcm.fields.FldTaxCode;
import com.portal.pcm.fields.FldTaxWhen;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWRatePlanData
{
	private String               m_name ;
	private String               m_code ;
	private String               m_tax_code ;
	/**
	 * 0, 1 or 2: parsing maps "now" to 1, "defer" to 2 and anything else to 0, and
	 * addToXMLDocument writes 1 and 2 back as those words and every other value as "never".
	 */
	private int                  m_tax_when ;
	private int                  m_currency ;
	private String               m_event_type ; 
	private int                  m_advance_billing_offset ;
	/**
	 * 1 only for the exact text "month", otherwise 0; written back as "month" or "day".
	 */
	private int                  m_advance_billing_unit ;
	private int                  m_cycle_fee_flags ; 
	/**
	 * Either 0 or LoadPriceList.PLIST_PARTIAL_UPDATE. When set, validObject checks only the name,
	 * and addFlist sends FLAGS and leaves out the event, tax and billing fields.
	 */
	private int                  m_partial_update;
	/**
	 * PLRWRateTierData objects in the order they were read; addFlist and addToXMLDocument emit
	 * them in this order.
	 */
	private Vector               m_rateTiers ;


	PLRWRatePlanData()
	{
		init();
	}
	
	/**
	 * Each field that is absent keeps the default from init. The name is read first, so the error
	 * messages below can already include it.
	 */
	PLRWRatePlanData(FList p_flist)
	{
		init();
		try
		{
			if (p_flist.hasField(FldName.getInst()))
				m_name = (String)p_flist.get(FldName.getInst());
			if (p_flist.hasField(FldCode.getInst()))
				m_code = (String)p_flist.get(FldCode.getInst());
			if (p_flist.hasField(FldCurrency.getInst()))
				m_currency = ((Integer)p_flist.get(FldCurrency.getInst())).intValue();
			if (p_flist.hasField(FldEventType.getInst()))
				m_event_type = (String)p_flist.get(FldEventType.getInst());
			if (p_flist.hasField(FldTaxCode.getInst()))
				m_tax_code = (String)p_flist.get(FldTaxCode.getInst());
			if (p_flist.hasField(FldTaxWhen.getInst()))
				m_tax_when = ((Integer)p_flist.get(FldTaxWhen.getInst())).intValue();
			if (p_flist.hasField(FldBillOffset.getInst()))
				m_advance_billing_offset = ((Integer)p_flist.get(FldBillOffset.getInst())).intValue();
			if (p_flist.hasField(FldOffsetUnit.getInst()))
				m_advance_billing_unit = ((Integer)p_flist.get(FldOffsetUnit.getInst())).intValue();
			if (p_flist.hasField(FldCycleFeeFlags.getInst()))
				m_cycle_fee_flags = ((Integer)p_flist.get(FldCycleFeeFlags.getInst())).intValue();
			// A plan without RATE_TIERS ends here with an empty tier list and no error message.
			if (!p_flist.hasField(FldRateTiers.getInst()))
				return;
			FList tier_flist = null; 
			
			PLRWRateTierData tier_data;			
			SparseArray tier_array = (SparseArray)p_flist.get(FldRateTiers.getInst());
			// Tiers are visited in the array's key order, and each one receives the whole RATES
			// array rather than a slice of it.
			Enumeration tier_enu = tier_array.getKeyEnumerator();
			
			// The RATES array should be provided.
			if (p_flist.hasField(FldRates.getInst())) 
			{
				SparseArray rate_array = (SparseArray)p_flist.get(FldRates.getInst());
				while (tier_enu.hasMoreElements())
				{
					tier_flist = tier_array.elementAt(((Integer)tier_enu.nextElement()).intValue());
					tier_data = new PLRWRateTierData(tier_flist, rate_array);
					m_rateTiers.addElement(tier_data);
				}
			}
			else 
			{
				// The scalar fields read above stay set; only the tier list is left empty, since
				// the constructor has no return value to report failure.
				LoadPriceList.createErrMessage("rateplan.err.construct.missing.rate");
				appendRatePlanName();
				return;
			}
		}
		catch (EBufException eb)
		{
			LoadPriceList.createErrMessage("rateplan.err.construct.create.fail");
			appendRatePlanName();
			return;	
		}

	}

	/**
	 * Both constructors call this first, so m_rateTiers is never null when the other methods
	 * iterate over it.
	 */
	private void init() 
	{
		m_name = null;
		m_code = null;
		m_tax_code = null;
		m_currency = 0;
		m_event_type = null;
		m_tax_when = 0;
		m_advance_billing_offset = 0;
		m_advance_billing_unit = 0;
		m_rateTiers = new Vector();
		m_cycle_fee_flags = 0;
		m_partial_update = 0;
	}

	private void appendRatePlanName()
	{
		// Adds ": " plus the current name to the pending error under the rateplan.string key.
		LoadPriceList.appendErrMessage("rateplan.string", ": " + m_name);
		return;
		
	}
	
	String getRatePlanName()
	{
		return m_name;
	}
	
	String getRatePlanCode()
	{
		return m_code; 
	}

	int getRatePlanCurrency()
	{
		return m_currency; 
	}

	/**
	 * Returns 0 for a null or unnamed node, a failed attribute or a failed rate tier. A node that
	 * is not the rate plan tag is ignored and gives 1.
	 */
	int parseRatePlanData(Node nextNode, int level)
	{
		int retval = 1;
		int count = 0;
		
		if (nextNode == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(nextNode, level); 
			
		String n_name = nextNode.getNodeName();
		if (n_name == null) 
		{
			return 0;
		}	

		// rate plan tag
		if (PLKeyTable.findValue(n_name) == PLKeyTable.PLIST_KEY_RATE_PLANS)
		{
			retval = parseRatePlanAttr(nextNode, level);
			if (retval == 0)
				return retval;
			
			// parser everything in RATE_PLAN:tier
			if (nextNode.hasChildNodes()) 
			{
				NodeList childNodes = nextNode.getChildNodes() ;
				count = childNodes.getLength() ;
				
				for (int i = 0; i < count; i++)
				{
					// The loop stops at the first child that gives 0. Tiers parsed before that
					// point stay in m_rateTiers.
					retval = parseRatePlanNode(childNodes.item(i), level);
					if (retval == 0)
						return retval;
				}
			}
			
		}
		return retval;
	}
	
	/**
	 * Attributes go through the same switch as child nodes, one level deeper for debug dumps. A
	 * node with no attributes gives 1.
	 */
	private int parseRatePlanAttr(Node n, int level)
	{
		int count = 0;
		int retval = 1;
		
		NamedNodeMap attributes= n.getAttributes();
		
		if (attributes != null) 
		{
			count = attributes.getLength();
			for (int j = 0; j < count; j++)
			{
				retval = parseRatePlanNode(attributes.item(j), level + 1);
				if (retval == 0)
					return retval;
			}
		}			
		return retval;
	}

	/**
	 * Gives 0 only for a null node or a failed rate tier. Unnamed nodes, text nodes and unknown
	 * tags all give 1.
	 */
	private int parseRatePlanNode(Node nextNode, int level)
	{
		int retval = 1;

		if (nextNode == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(nextNode, level); 
		
		String n_name = nextNode.getNodeName();
		if (n_name == null) 
		{
			return 1;
		}
			
		switch (PLKeyTable.findValue(n_name))
		{
			case PLKeyTable.PLIST_KEY_PARTIAL_UPDATE : // partial update
				String part_update = nextNode.getNodeValue();

				// The comparison is exact and case-sensitive: "Yes" or "true" clears the flag.
				if (part_update.equals("yes"))
					m_partial_update = LoadPriceList.PLIST_PARTIAL_UPDATE;
				else 
					m_partial_update = 0;
				break;
		
			case PLKeyTable.PLIST_KEY_EVENT_TYPE : // event type
				m_event_type = PLReadXML.getPriceListNodeValue(nextNode);;
				break;
				
			case PLKeyTable.PLIST_KEY_RATE_PLAN_NAME : // name
				m_name = PLReadXML.getPriceListNodeValue(nextNode);
				break;		
				
			case PLKeyTable.PLIST_KEY_TAX_WHEN : // tax when
				// For example "Defer" gives 0, because only the exact lowercase words are matched.
				String tax_when = nextNode.getNodeValue();
				if (tax_when.equals("now"))
					m_tax_when = 1;
				else if (tax_when.equals("defer"))
					m_tax_when = 2;
				else 
					m_tax_when = 0;
				break;
				
			case PLKeyTable.PLIST_KEY_TAX_CODE : // tax code
				m_tax_code = PLReadXML.getPriceListNodeValue(nextNode);
				break;
		
			case PLKeyTable.PLIST_KEY_CURRENCY_NAME : // currency code
				// CURRENCY_NAME and CURRENCY_ID both set m_currency, so whichever of the two is
				// read last wins.
				m_currency = PLReadXML.findResourceID(
					PLReadXML.getPriceListNodeValue(nextNode));
				
				break;
			
			case PLKeyTable.PLIST_KEY_CURRENCY_ID : // currency id
				// Text that is not an integer makes this parse throw NumberFormatException, which
				// this method does not catch; the same holds for the offset and flag values below.
				m_currency = (new Integer(PLReadXML.getPriceListNodeValue(nextNode))).intValue();
				break;

			case PLKeyTable.PLIST_KEY_ADVANCE_BILLING_UNIT : // offset unit
				String offset_unit = nextNode.getNodeValue();
				if (offset_unit.equals("month"))
					m_advance_billing_unit = 1;
				else
					m_advance_billing_unit = 0;
				break;
		
			case PLKeyTable.PLIST_KEY_ADVANCE_BILLING_OFFSET : // bill offset
				m_advance_billing_offset = (new Integer(PLReadXML.getPriceListNodeValue(nextNode))).intValue();
				break;
				
			case PLKeyTable.PLIST_KEY_CYCLE_FEE_FLAGS : // cycle fee flags
				m_cycle_fee_flags = (new Integer(PLReadXML.getPriceListNodeValue(nextNode))).intValue();
				break;
			case PLKeyTable.PLIST_KEY_RATE_PLAN_CODE : // code
				m_code = PLReadXML.getPriceListNodeValue(nextNode);
				break;
			case PLKeyTable.PLIST_KEY_RATE_TIERS : // rate tier
				// The tier receives the partial-update flag as it stands now. A flag given as an
				// attribute is always read before any child tier, because attributes are parsed
				// first.
				PLRWRateTierData tier_data = new PLRWRateTierData(m_partial_update);
				retval = tier_data.parseRateTierData(nextNode, level + 1);
				// A failing tier is dropped, and 0 stops the whole rate plan parse.
				if (retval <= 0)
					return 0;
				m_rateTiers.addElement(tier_data);
				break;
			case PLKeyTable.PLIST_KEY_XMLTEXT : 
				// do nothing
				break;
			default :
				if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
					PLReadXML.dumpUnknownTagNode(nextNode);
				break;
		}
		return 1;
	}
	
	/**
	 * Returns 1 when valid and 0 after posting an error. The name is always required. In
	 * partial-update mode nothing else is checked; otherwise the event type is required, and any
	 * RATE_PLAN_NAME, RATE_PLAN_CODE or EVENT_TYPE present in p_flist must match.
	 */
	private int validObject(FList p_flist) throws EBufException
	{
		if (m_name == null || m_name.length() == 0)
		{
			LoadPriceList.createErrMessage("rateplan.err.require.name");
			return 0;
		}
		
		if (m_partial_update == LoadPriceList.PLIST_PARTIAL_UPDATE)
			return 1;
		
		if (m_event_type == null) 
		{
			LoadPriceList.createErrMessage("rateplan.err.require.event.type");
			return 0;
		}
		
		if (p_flist.hasField(FldRatePlanName.getInst()))
		{
			String chkeckname = (String)p_flist.get(FldRatePlanName.getInst());
			if (chkeckname != null && 
				!(m_name.equals(chkeckname)))
			{
				LoadPriceList.createErrMessage("rateplan.err.name.not.match");
				return 0;
			}
		}
		
		if (p_flist.hasField(FldRatePlanCode.getInst()))
		{
			String chkeckcode = (String)p_flist.get(FldRatePlanCode.getInst());
			// The code is compared only when both sides are non-null, so a plan read without a
			// code passes this check.
			if (chkeckcode != null && 
				m_code != null && 
				!(m_code.equals(chkeckcode)))
			{
				LoadPriceList.createErrMessage("rateplan.err.code.not.match");

				return 0;
			}
		}

		if (p_flist.hasField(FldEventType.getInst()))
		{
			String checkevent = (String)p_flist.get(FldEventType.getInst());
			// Compared only when the flist's event type is non-empty.
			if (!(checkevent.equals("")) &&
				!(m_event_type.equals(checkevent)))
			{
				LoadPriceList.createErrMessage("rateplan.err.event.not.match");
				return 0;
			}
		}

		return 1;
	}
	
	/**
	 * Returns 0 when validation fails, the first non-positive tier result if a tier fails, and 1
	 * otherwise. result_flist is changed only after every tier has been added.
	 */
	int addFlist(FList p_flist, FList result_flist) 
		throws EBufException, IOException
	{
		int retval = 1;

		try 
		{	
		
			if (validObject(p_flist) <= 0)
				return 0;
			FList plan_flist = new FList();
			
			plan_flist.set(FldName.getInst(), m_name);
			
			if (m_code != null)
				plan_flist.set(FldCode.getInst(), m_code); 
		
				// Always set; the value is 0 if no currency was ever read.
				plan_flist.set(FldCurrency.getInst(), m_currency);
		
			if (m_partial_update == LoadPriceList.PLIST_PARTIAL_UPDATE)
				plan_flist.set(FldFlags.getInst(), m_partial_update);			
		
			if (m_partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE) 
			{
				plan_flist.set(FldEventType.getInst(),m_event_type);			
				if (m_tax_code != null) 
					plan_flist.set(FldTaxCode.getInst(), m_tax_code);			
				plan_flist.set(FldTaxWhen.getInst(), m_tax_when);
				plan_flist.set(FldBillOffset.getInst(),m_advance_billing_offset);			
				plan_flist.set(FldOffsetUnit.getInst(),m_advance_billing_unit);			
				plan_flist.set(FldCycleFeeFlags.getInst(),m_cycle_fee_flags);
			}
			int cont = 0;
			
			Enumeration e = m_rateTiers.elements();
			while(e.hasMoreElements())
			{
				// Each tier adds its own content to plan_flist, and a failure returns before
				// result_flist is touched.
				retval = ((PLRWRateTierData)e.nextElement()).addFlist(plan_flist);
				if (retval <= 0)
					return retval;
			}
			SparseArray r_array ;
			
			if (result_flist.hasField(FldRatePlans.getInst()))
			{
				r_array = (SparseArray) result_flist.get(FldRatePlans.getInst());
				// The new plan goes in at an index equal to the current element count. For
				// example, with plans already at 0 and 1 it is added at 2; with no array present
				// it goes in at 0.
				cont = r_array.getSize();
			}
			else 
				r_array = new SparseArray();
			r_array.add(cont,plan_flist);
			// Written back so that a newly created array is attached to result_flist.
			result_flist.set(FldRatePlans.getInst(), r_array);
			
	
		}	
		catch (EBufException eb)
		{
			LoadPriceList.createErrMessage("rateplan.err.create.flist.fail");
			DefaultLog.log(2,"Can not create rate plan flist" + m_name + eb.toString());
			// The error is logged and then rethrown, so callers also see the exception.
			throw eb;
		}
		return retval;		
	}


	/**
	 * Returns 0 when the rate plan tag is unknown, -1 when there is no name, and otherwise the
	 * last tier's result.
	 */
	int addToXMLDocument(Document newDoc, Element rootEle)
	{
		int retval = 1;
		
        String rateplan_tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_RATE_PLANS);
        if (rateplan_tag == null)
			return 0;

		Element rateplan = newDoc.createElement(rateplan_tag);		
		if (m_tax_when == 1)
			PLWriteXML.addXMLAttribute(rateplan, 
				PLKeyTable.PLIST_KEY_TAX_WHEN, "now");
		else if (m_tax_when == 2)
			PLWriteXML. addXMLAttribute(rateplan, 
				PLKeyTable.PLIST_KEY_TAX_WHEN, "defer");
		else 
			PLWriteXML.addXMLAttribute(rateplan, 
				PLKeyTable.PLIST_KEY_TAX_WHEN, "never");
			
		if (m_advance_billing_unit == 1)
			PLWriteXML.addXMLAttribute(rateplan, 
				PLKeyTable.PLIST_KEY_ADVANCE_BILLING_UNIT, "month");
		else
			PLWriteXML.addXMLAttribute(rateplan, 
				PLKeyTable.PLIST_KEY_ADVANCE_BILLING_UNIT, "day");
	
		rateplan.appendChild(newDoc.createTextNode("\n"));
		// The element is attached before the name check below, so a plan without a name still
		// leaves an element carrying only the two attributes in the document.
		rootEle.appendChild(rateplan);
		rootEle.appendChild(newDoc.createTextNode("\n"));

		if (m_name == null || m_name.length() == 0 ) 
		{
			LoadPriceList.createErrMessage("rateplan.err.require.name");
			return -1;
		}
			
		PLWriteXML.addXMLElement(rateplan, PLKeyTable.PLIST_KEY_RATE_PLAN_NAME, m_name);

		if (m_code != null && m_code.length() > 0)
			PLWriteXML.addXMLElement(rateplan, PLKeyTable.PLIST_KEY_RATE_PLAN_CODE, m_code);

		// The currency is written as its numeric ID, never as a name, even when it was read from
		// CURRENCY_NAME.
		PLWriteXML.addXMLIntElement(rateplan, PLKeyTable.PLIST_KEY_CURRENCY_ID, m_currency);

		if (m_event_type != null && m_event_type.length() > 0)
			PLWriteXML.addXMLElement(rateplan, PLKeyTable.PLIST_KEY_EVENT_TYPE, m_event_type);

		if (m_tax_code != null && m_tax_code.length() > 0)
			PLWriteXML.addXMLElement(rateplan, PLKeyTable.PLIST_KEY_TAX_CODE, m_tax_code);

		PLWriteXML.addXMLIntElement(rateplan, PLKeyTable.PLIST_KEY_ADVANCE_BILLING_OFFSET, m_advance_billing_offset);

		PLWriteXML.addXMLIntElement(rateplan, PLKeyTable.PLIST_KEY_CYCLE_FEE_FLAGS, m_cycle_fee_flags);

		PLRWRateTierData tier_data;

		Enumeration e = m_rateTiers.elements();
		while (e.hasMoreElements())
		{
			tier_data = (PLRWRateTierData)e.nextElement();
			// Each tier adds itself under the rate plan element, and the first non-positive result
			// stops the loop.
			retval= tier_data.addToXMLDocument(newDoc, rateplan);
			if (retval <= 0)
				return retval;
		}
		return retval;
	}
	
}
