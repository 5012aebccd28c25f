package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalImpacts;
import com.portal.pcm.fields.FldQuantityTiers;
import com.portal.pcm.fields.FldStepMax;
import com.portal.pcm.fields.FldStepMin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one quantity tier: an optional step min and step max, plus its balance impacts in the
 * order they were read. It is built from an FList or from XML, and can be written back to either.
 */
class PLRWQuantityTierData
{
	private	BigDecimal		m_step_min; 
	private	BigDecimal		m_step_max; 
	private	Vector	 		m_balanceImpacts; 
	
	PLRWQuantityTierData()
	{
		init();
	}
	
	/**
	 * Fields missing from tierData keep their init values. An EBufException is recorded as an
	 * error message and not thrown, so the object may be only partly filled.
	 */
	PLRWQuantityTierData(FList tierData)
  	{
		init();
	
		
  		try
		{
			if(tierData.hasField(FldStepMin.getInst()))
			{
				m_step_min = tierData.get(FldStepMin.getInst());
			}
			if(tierData.hasField(FldStepMax.getInst()))
			{
				m_step_max = tierData.get(FldStepMax.getInst());
			}
				
			PLRWBalanceImpactData balImpactData;
			SparseArray balImpactArray = null;
			
			if(tierData.hasField(FldBalImpacts.getInst()))
			{
				balImpactArray = tierData.get(FldBalImpacts.getInst());
				Enumeration enumeration = balImpactArray.getKeyEnumerator();
				
				FList balImpactFlist = null;
						
				// Impacts are added in the order the sparse array hands out its keys.
				while (enumeration.hasMoreElements())
				{
					balImpactFlist = balImpactArray.elementAt(((Integer) enumeration.nextElement()).intValue());
					balImpactData = new PLRWBalanceImpactData(balImpactFlist);
					m_balanceImpacts.addElement(balImpactData);
				}
			}
			
			
		}
		catch (EBufException e)
		{
			LoadPriceList.createErrMessage("quantitytier.err.construct.create.fail");
			appendQuantityTier();
		}
	}

	private void init()
	{
		m_step_min = null; 
		m_step_max = null; 
		m_balanceImpacts = new Vector();		
	}

	private void appendQuantityTier()
	{
		LoadPriceList.appendErrMessage("quantitytier.string");
	}

	/**
	 * Returns a value above zero on success and zero or less on failure; a null node or a null
	 * node name gives 0. A node whose key is not 130 is ignored and gives 1.
	 */
	int parseQuantityTierData(Node pl, int depth)
	{
		int return_code = 1;

		if (pl == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(pl, depth);

		String node_name = pl.getNodeName();

		if (node_name == null)
			return 0;

		/* Only need to deal with the QUANTITY_TIER node name, there is only one
		 * QUANTITY_TIER tag in a rate, so it doesn't need to loop for the next
		 * QUANTITY_TIER */
		switch (PLKeyTable.findValue(node_name))
		{
			case PLKeyTable.PLIST_KEY_QUANTITY_TIERS :
				if ((return_code = parseQuantityTierAttr(pl, depth)) <= 0)
				{
					appendQuantityTier();
					return return_code;
				}

				// Attributes are parsed before children, so a step value given both ways ends up
				// with the child's value.
				if (pl.hasChildNodes())
				{
					NodeList children = pl.getChildNodes();
					int l = children.getLength();

					for (int i = 0; i < l; i++)
						if ((return_code = parseQuantityTierNode(children.item(i), depth)) <= 0)
						{
							appendQuantityTier();
							return return_code;
						}
				}
				break;
			default :
				break;
		}
		return return_code;
	}

	private int parseQuantityTierAttr(Node pl, int depth)
	{
		Node node = null;
		int return_code = 1;

		NamedNodeMap attributes = pl.getAttributes();

		if (attributes != null)
		{
			for (int i = 0, j = attributes.getLength(); i < j; ++i)
			{
				node = attributes.item(i);

				// depth only sets the indentation of the debug dump.
				if ((return_code = parseQuantityTierNode(node, depth + 1)) <= 0)
					return return_code;
			}
		}
		return return_code;
	}

	private int parseQuantityTierNode(Node node, int depth)
	{
		if (node == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, depth);

		// A nameless node is skipped as a success here. A null node, by contrast, fails.
		if (node.getNodeName() == null)
			return 1;	
		int return_code = 1;

		switch (PLKeyTable.findValue(node.getNodeName()))
		{
			case PLKeyTable.PLIST_KEY_STEP_MIN :
				m_step_min = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
				break;
			case PLKeyTable.PLIST_KEY_STEP_MAX :
				m_step_max = new BigDecimal(PLReadXML.getPriceListNodeValue(node));
				break;
			case PLKeyTable.PLIST_KEY_BALANCE_IMPACTS :
				PLRWBalanceImpactData balImpactData = new PLRWBalanceImpactData();

				if ((return_code = balImpactData.parseBalanceImpactData(node, ++depth)) <= 0)
					return return_code;
				
				m_balanceImpacts.addElement(balImpactData);
				
				break;
			case PLKeyTable.PLIST_KEY_XMLTEXT :
				/* not a portal field, skip it */
				break;
			// Unknown tags are ignored and are dumped only at debug level 4 or above.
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

	/* INT addFlist(FList f)  ...add the quantity tier flist to the input flist
	 * @param f[input]: should be a rate flist , 
	 * */
	int addFlist(FList f)
		throws
			IOException,
			EBufException
	{
		FList newFlist = null;
		Enumeration enumeration;
		int return_code;
		int index;
		SparseArray sparseArray;

		return_code = 1;

		if (((return_code = validObject(f)) <= 0))
		{
			appendQuantityTier();
			return return_code;
		}

		try
		{
			newFlist = new FList();
			/* The step max is always set, empty when it is unknown */
			if(m_step_max == null)
			{
				newFlist.set(FldStepMax.getInst());
			} else
			{
				newFlist.set(FldStepMax.getInst(), m_step_max);
			}

			/* The step min is always set, empty when it is unknown */
			if(m_step_min == null)
			{
				newFlist.set(FldStepMin.getInst());
			} else 
			{
				newFlist.set(FldStepMin.getInst(), m_step_min);
			}

			// A failing balance impact returns before the tier is appended, so f is left
			// unchanged.
			enumeration = m_balanceImpacts.elements();
			
			while (enumeration.hasMoreElements())
			{
				if((return_code = ((PLRWBalanceImpactData) enumeration.nextElement()).addFlist(newFlist)) <= 0)
				{				
					appendQuantityTier();
					return return_code;
				}
			}

			index = 0;

			if (f.hasField(FldQuantityTiers.getInst()))
			{
				sparseArray = f.get(FldQuantityTiers.getInst());;
				// The new tier goes after the existing ones. For example, with 2 tiers already
				// present it is added at index 2.
				index = sparseArray.getSize();
			} else 
			{
				sparseArray = new SparseArray();
			}
			sparseArray.add(index, newFlist);

			/* Set the whole quantity tier array back into the flist */
			f.set(FldQuantityTiers.getInst(), sparseArray);
		}
		catch (EBufException e)
		{
			LoadPriceList.createErrMessage("quantitytier.err.create.flist.fail");
			appendQuantityTier();
			DefaultLog.log(2, "Can not create a quantity tier flist" + e.toString());
			throw e;
		}

		return return_code;
	}

	/* INT addToXMLDocument(Document f, Element pl_Elem)  ...create 
	 * quantity tier xml element, add it to the document
	 * @param f [in/out] : the document that includes the document element  and needs this quantity tier element
	 * @param pl_Elem[in] : the parent element, just create a new element append to it
	 * 
	 * */
	int addToXMLDocument(Document f, Element pl_Elem)
	{
		int return_code = 1;

		String s = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_QUANTITY_TIERS);

		if (s == null)
		{
			return 0;
		}

		// Create an element
		Element child = f.createElement(s);

		// add a newline
		child.appendChild(f.createTextNode("\n"));

		// append this node to the parent
		pl_Elem.appendChild(child);

		pl_Elem.appendChild(f.createTextNode("\n"));

		// append step min and step max
		if (m_step_min != null)
			PLWriteXML.addXMLDoubleElement(child, PLKeyTable.PLIST_KEY_STEP_MIN, m_step_min.doubleValue());

		// As with step min, step max is written only when set, so an unknown bound produces no
		// element at all.
		if (m_step_max != null)
			PLWriteXML.addXMLDoubleElement(child, PLKeyTable.PLIST_KEY_STEP_MAX, m_step_max.doubleValue());

		Enumeration enumeration = m_balanceImpacts.elements();

		while (enumeration.hasMoreElements())
		{
			if((return_code = ((PLRWBalanceImpactData) enumeration.nextElement()).addToXMLDocument(f, child)) <= 0)
			{
				appendQuantityTier();
				return return_code;
			}
		}
		return return_code;
	}
}
