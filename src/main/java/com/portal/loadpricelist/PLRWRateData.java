/*
 * Holds one rate's settings and its quantity tiers, and moves them between three forms: an FList
 * (read by the FList constructor, written by addFlist), a DOM tree (read by parseRateData) and an
 * XML document (written by addToXMLDocument). Each quantity tier is handled by its own
 * PLRWQuantityTierData in insertion order, so rate-level work and tier-level work are interleaved
 * the same way on every path. Methods return a positive code on success; a code of zero or less
 * stops the walk at once and is passed up after the resource id is added to the error message.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldProrateFirst;
import com.portal.pcm.fields.FldProrateLast;
import com.portal.pcm.fields.FldQuantityTiers;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRates;
import com.portal.pcm.fields.FldStepResourceId;
import com.portal.pcm.fields.FldStepType;
import com.portal.pcm.fields.FldType;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWRateData
{
	private	String 				m_descr;
	private	int 				m_prorate_first;  
	private	int 				m_prorate_last;
	private	int 				m_type;
	private	int 				m_resource_id;
	private	int 				m_step_type; 
	private	Vector 				m_quantityTiers; 
	
	
	PLRWRateData()
	{
		init();
	}

	private void init()
	{
		m_descr	= null;  
		m_resource_id = 0;
		// These defaults come back out of addToXMLDocument as "prorate", "full",
		// "resource_quantity" and "normal", so a rate that never names these settings round-trips
		// to the same values.
		m_prorate_first  = 702;
		m_prorate_last	 = 701;
		m_type = 0; /* normal */
		m_step_type  = 2;
		m_quantityTiers = new Vector();
	}

	
	/**
	 * Fields missing from rateData keep the init defaults. An EBufException is reported but not
	 * rethrown, so the object may be left partly filled with the fields read before the failure.
	 */
	PLRWRateData(FList rateData)
  	{
		init();

	  	try
		{
			if(rateData.hasField(FldDescr.getInst()))
			{
				m_descr = rateData.get(FldDescr.getInst());
			}
			
			if(rateData.hasField(FldProrateFirst.getInst()))
			{				
				m_prorate_first = rateData.get(FldProrateFirst.getInst());
			}
			
			if(rateData.hasField(FldProrateLast.getInst()))
			{	    
				m_prorate_last = rateData.get(FldProrateLast.getInst());
			}
			
			if(rateData.hasField(FldType.getInst()))
			{	
				m_type = rateData.get(FldType.getInst());
			}
			
			if(rateData.hasField(FldStepType.getInst()))
			{
				m_step_type =  rateData.get(FldStepType.getInst());
			}
			
			if(rateData.hasField(FldStepResourceId.getInst()))
			{
				m_resource_id =  rateData.get(FldStepResourceId.getInst());
			}
														
			PLRWQuantityTierData quantitydata;
			SparseArray quantityArray = null;
			
			if(rateData.hasField(FldQuantityTiers.getInst()))
			{
				quantityArray = rateData.get(FldQuantityTiers.getInst());
				Enumeration enumeration = quantityArray.getKeyEnumerator();
				
				FList quantityFlist = null;
						
				while (enumeration.hasMoreElements())
				{
					// Tiers are taken in the order the sparse array's key enumerator yields them,
					// and each key is used to fetch its element.
					quantityFlist = quantityArray.elementAt(((Integer) enumeration.nextElement()).intValue());
					quantitydata = new PLRWQuantityTierData(quantityFlist);
					m_quantityTiers.addElement(quantitydata);
				}
			}
		}
		catch (EBufException e)
		{
			LoadPriceList.createErrMessage("rate.err.construct.create.fail");
			appendRateResourceId();
		}
	   
	}

	private void appendRateResourceId()
	{
		// Appends whatever resource id has been set so far, which is 0 if the failure came before
		// a step resource was read.
		LoadPriceList.appendErrMessage("rate.string", ": " + Integer.toString(m_resource_id));
	}

	int parseRateData(Node pl, int depth)
	{
		int return_code = 1;

		if (pl == null)
			return 0;
		
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(pl, depth);

		String node_name = pl.getNodeName();

		if (node_name == null)
			return 0;

		/* Only need to deal with the RATE node name, there is only one RATE tag
		 * in a price list resource, so it doesn't need to loop for the next RATE */
		switch (PLKeyTable.findValue(node_name))
		{
			// Only a RATES node is parsed; any other node name falls through and returns 1 with
			// nothing changed.
			case PLKeyTable.PLIST_KEY_RATES :
				// Attributes are read before child elements, and both go through parseRateNode, so
				// a child element with the same key overrides its attribute.
				if ((return_code = parseRateAttr(pl, depth)) <= 0)
				{
					appendRateResourceId();
					return return_code;
				}

				if (pl.hasChildNodes())
				{
					NodeList children = pl.getChildNodes();
					int l = children.getLength();

					for (int i = 0; i < l; i++)
						if ((return_code = parseRateNode(children.item(i), depth)) <= 0)
						{
							appendRateResourceId();
							return return_code;
						}
				}
				break;

			default :
				break;
		}

		return return_code;
	}

	private int parseRateAttr(Node pl, int depth)
	{
		Node node = null;
		int return_code = 1;

		NamedNodeMap attributes = pl.getAttributes();

		if (attributes != null)
		{
			for (int i = 0, j = attributes.getLength(); i < j; ++i)
			{
				node = attributes.item(i);
				if ((return_code = parseRateNode(node, depth)) <= 0)
					return return_code;
			}
		}
		return return_code;

	}

	private int parseRateNode(Node node, int depth)
	{

		String value;
		int return_code = 1;

		if (node == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, depth);

		// A node without a name is skipped and counted as success.
		if (node.getNodeName() == null)
			return return_code;

		switch (PLKeyTable.findValue(node.getNodeName()))
		{
			case PLKeyTable.PLIST_KEY_XMLTEXT :
				/* not a portal field, skip it */
			  break;
			case PLKeyTable.PLIST_KEY_DESCRIPTION :
				m_descr = PLReadXML.getPriceListNodeValue(node);
				break;
			case PLKeyTable.PLIST_KEY_TYPE :
				// Only the exact text "default" selects 0x2E4; any other text, such as "normal",
				// gives 0.
				if (PLReadXML.getPriceListNodeValue(node).equals("default"))
					m_type = 0x2E4;
				else
					m_type = 0;
				break;
			case PLKeyTable.PLIST_KEY_STEP_RESOURCE_NAME :
				// Both the resource name and the resource id set m_resource_id, so whichever
				// appears later in the document wins.
				m_resource_id = PLReadXML.findResourceID(PLReadXML.getPriceListNodeValue(node));

				break;
			case PLKeyTable.PLIST_KEY_STEP_RESOURCE_ID :
 				// A non-numeric value throws NumberFormatException, which this method does not
 				// catch.
 				m_resource_id = new Integer(PLReadXML.getPriceListNodeValue(node));
				break;
			case PLKeyTable.PLIST_KEY_PRORATE_FIRST :
				value = PLReadXML.getPriceListNodeValue(node);

				// Any text other than "full" or "none", including "prorate", maps to 702, which
				// addToXMLDocument writes back as "prorate".
				if (value.equals("full"))
					m_prorate_first = 701;
				else if (value.equals("none"))
					m_prorate_first = 703;
				else 
					m_prorate_first = 702;
				break;
			case PLKeyTable.PLIST_KEY_PRORATE_LAST :
				value = PLReadXML.getPriceListNodeValue(node);

				// Any text other than "prorate" or "none" maps to 701, which is written back as
				// "full".
				if (value.equals("prorate"))
					m_prorate_last = 702;
				else if (value.equals("none"))
					m_prorate_last = 703;
				else
					m_prorate_last = 701;
				break;
			case PLKeyTable.PLIST_KEY_STEP_TYPE :
				value = PLReadXML.getPriceListNodeValue(node);

				// Any other text maps to 0, which addToXMLDocument writes as
				// "total_quantity_rated".
				if (value.equals("resource_quantity"))
					m_step_type = 2;
				else if (value.equals("quantity_rated_per_rate"))
					m_step_type = 1;
				else
				m_step_type = 0;
				break;

			case PLKeyTable.PLIST_KEY_QUANTITY_TIERS :
				PLRWQuantityTierData quantiydata;

				quantiydata = new PLRWQuantityTierData();
			
				// A tier is kept only after it parses successfully; on failure it is dropped and
				// its code returned without adding the resource id here.
				if ((return_code = quantiydata.parseQuantityTierData(node, ++depth)) <= 0)
					return return_code;

				m_quantityTiers.addElement(quantiydata);

				break;
			default :
				if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
					PLReadXML.dumpUnknownTagNode(node);
				break;
		}
		return return_code;
	}

	private int validObject(FList f)
	{
		return 1;
	}

	/* INT addFlist(FList f, FList rateParent)  ...add the rate flist to the rate array
	 * of rateParent and set its index in f
	 * @param f[output]: receives the rate index , 
	 * @param rateParent[output]: receives the rate in its rate array , 
	 * */
	int addFlist(FList f, FList rateParent)
		throws
			IOException, EBufException
	{
		FList newFlist = null;
		Enumeration enumeration;
		int return_code;
		int index;
		SparseArray sparseArray;

		return_code = 1;

		if (((return_code = validObject(f)) <= 0))
		{
			appendRateResourceId();
			return return_code;
		}

		try
		{
			newFlist = new FList();

			if (m_descr != null)
				newFlist.set(FldDescr.getInst(), m_descr);

			// These five fields are set every time, falling back to the init defaults; only the
			// description is optional.
			newFlist.set(FldType.getInst(), m_type);
			newFlist.set(FldProrateFirst.getInst(), m_prorate_first);
			newFlist.set(FldProrateLast.getInst(), m_prorate_last);
			newFlist.set(FldStepResourceId.getInst(), m_resource_id);
			newFlist.set(FldStepType.getInst(), m_step_type);

			enumeration = m_quantityTiers.elements();

			// Tiers are written into newFlist before it is placed in the rates array, so an early
			// return on a failing tier leaves both rateParent and f unchanged.
			while (enumeration.hasMoreElements())
				if((return_code = ((PLRWQuantityTierData) enumeration.nextElement()).addFlist(newFlist)) <= 0)
				{
					appendRateResourceId();
					return return_code;
				}

			index = 0;

			// The new rate goes at the current array size; for example, with 3 rates already
			// present it is added at index 3, and an absent array starts it at 0.
			if (rateParent.hasField(FldRates.getInst()))
			{
				sparseArray = rateParent.get(FldRates.getInst());;
				index = sparseArray.getSize();
			} else 
			{
				sparseArray = new SparseArray();
			}
			sparseArray.add(index, newFlist);

			// Storing the index in f lets the caller find this rate within rateParent's rate
			// array.
			f.set(FldRateIndex.getInst(), index);

			/* Set the whole rate array back into the parent flist */
			rateParent.set(FldRates.getInst(), sparseArray);
		}
		catch (EBufException e)
		{
			// Unlike the FList constructor, this path reports the failure and then rethrows it to
			// the caller.
			LoadPriceList.createErrMessage("rate.err.create.flist.fail");
			appendRateResourceId();
			DefaultLog.log(2, "Can not create a rate flist" + e.toString());
			throw e;
		}


	   
		return return_code;
	}

	/* INT addToXMLDocument(Document f, Element pl_Elem)  ...create 
	 * Rate xml element, add it to the document
	 * @param f [in/out] : the document that includes the document element  and needs this rate element
	 * @param pl_Elem[in] : the parent element, just create a new element append to it
	 * 
	 * */
	int addToXMLDocument(Document f, Element pl_Elem)
	{
		int return_code = 1;
		
		// Without a tag name for RATES no element is created and 0 is returned before the document
		// is touched.
		String s = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_RATES);

		if (s == null)
		{
			return 0;
		}

		// Create an element
		Element child = f.createElement(s);
		
		// append type	
		if (m_type == 0x2E4)
		{
			// Type, both prorate settings and step type are written as attributes, which
			// parseRateAttr reads back through the same parseRateNode mappings.
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_TYPE, "default");  
		}else
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_TYPE, "normal");
		}
			
		// append prorate_first    
		if (m_prorate_first == 701)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_FIRST, "full");
		} else if (m_prorate_first == 703)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_FIRST, "none");
		} else
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_FIRST, "prorate");
		}

		// append prorate_last
		if (m_prorate_last == 703)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_LAST, "none");
		}else if (m_prorate_last == 702)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_LAST, "prorate");
		} else
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_PRORATE_LAST, "full");
		}
		// append step type
		if (m_step_type == 2)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_STEP_TYPE, "resource_quantity");
		} else if (m_step_type == 1)
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_STEP_TYPE, "quantity_rated_per_rate");
		} else
		{
			PLWriteXML.addXMLAttribute(child, PLKeyTable.PLIST_KEY_STEP_TYPE, "total_quantity_rated");
		}

		// add a newline
		child.appendChild(f.createTextNode("\n"));

		// append this node to the parent
		pl_Elem.appendChild(child);
				
		// The newline after the rate element keeps sibling elements of the parent on separate
		// lines.
		pl_Elem.appendChild(f.createTextNode("\n"));
	
		// append description	
		if (m_descr != null && m_descr.length() > 0)
		{
			// Empty or null descriptions are left out, while the resource id is always written, as
			// 0 if unset.
			PLWriteXML.addXMLElement(child, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);
		}
		// append resource_id
		PLWriteXML.addXMLIntElement(child, PLKeyTable.PLIST_KEY_STEP_RESOURCE_ID, m_resource_id);
	
		Enumeration enumeration = m_quantityTiers.elements();
								   		
		while (enumeration.hasMoreElements())
		{
			// Each tier is nested under the rate element; if one fails, the rate element has
			// already been attached to the parent and keeps the tiers written before it.
			if((return_code = ((PLRWQuantityTierData) enumeration.nextElement()).addToXMLDocument(f, child)) <=0)
			{
				appendRateResourceId();
				return return_code;	   
			}
		}
		return return_code;
	}
}
