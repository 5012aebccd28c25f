/*
 * Holds one rate plan selector: a name, a code, a partial-update flag and a PLRWSelectorData. From
 * an flist, the SELECTOR buffer is decoded as UTF-8 text, rebuilt as an flist and passed to
 * PLRWSelectorData along with two fresh vectors and the rate plan list. From XML,
 * parseRatePlanSelectorData reads the tag's attributes and then its children. addFlist stores the
 * built selector flist under RATE_PLAN_SELECTOR in the given flist, and addToXMLDocument writes
 * the selector element. Both require a selector, and both report failure through LoadPriceList
 * error messages and results of 0 or less.
 */
package com.portal.loadpricelist;

import com.portal.pcm.ByteBuffer;
import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRatePlanSelector;
import com.portal.pcm.fields.FldSelector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWRatePlanSelectorData 
{
	private String          m_name ;
	private String          m_code ;
	private int          	m_partial_update;
	private PLRWSelectorData	 m_selector;


	PLRWRatePlanSelectorData()
	{
		init();
	}
	
	PLRWRatePlanSelectorData(FList p_flist, Vector ratePlans[], 
		SparseArray rateplanList)
	{
		init();
		try
		{
			if (p_flist.hasField(FldName.getInst()))
				m_name = (String)p_flist.get(FldName.getInst());
			if (p_flist.hasField(FldCode.getInst()))
				m_code = (String)p_flist.get(FldCode.getInst());
			if (p_flist.hasField(FldSelector.getInst()))
			{
				String selectorText = null;
				ByteBuffer b = (ByteBuffer)p_flist.get(FldSelector.getInst());

				try 
				{
					// The raw bytes are read as UTF-8 text, and that text is then rebuilt into a
					// nested flist.
					selectorText = new String((b.getBytes()), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// This path returns without appending the selector name, unlike the
					// EBufException path below.
					LoadPriceList.createErrMessage("rateplanselector.err.construct.create.fail");
					return;						
				}
				FList selectorFlist  = FList.createFromString(selectorText);
				Vector selectorRatePlans[] = new Vector[2]; 
				selectorRatePlans[0] = new Vector();
				selectorRatePlans[1] = new Vector();
				m_selector = new PLRWSelectorData(selectorFlist, selectorRatePlans, rateplanList);
				// Only the first of the two vectors given to PLRWSelectorData is handed back.
				// ratePlans needs at least one slot and is left untouched when there is no SELECTOR
				// field.
				ratePlans[0] = selectorRatePlans[0];
			}
		}
		catch (EBufException eb)
		{
			LoadPriceList.createErrMessage("rateplanselector.err.construct.create.fail");
			appendRatePlanSelectorName();
			return;	
		}
	}

	private void init()
	{
		m_name = null;
		m_code = null;
		m_selector = null;
		m_partial_update = 0;
	}
	
	private void appendRatePlanSelectorName()
	{
		LoadPriceList.appendErrMessage("rateplanselector.string", ": " + m_name);
		return;
	}
	
	/**
	 * Gives 0 for a null or unnamed node. A tag other than the rate plan selector tag is skipped
	 * and gives 1. On failure the selector name is added to the error message.
	 */
	int parseRatePlanSelectorData(Node nextNode, int level)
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

		// rate plan selector tag
		if (PLKeyTable.findValue(n_name) == PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR)
		{
			// Attributes are read before child nodes, so a child with the same key overwrites a
			// value taken from an attribute.
			retval = parseRatePlanSelectorAttr(nextNode, level);
			if (retval <= 0)
			{

				appendRatePlanSelectorName();
				return retval;
			}
			
			// parser everything in bundle rate plan selector.
			if (nextNode.hasChildNodes()) 
			{
				NodeList childNodes = nextNode.getChildNodes() ;
				count = childNodes.getLength() ;
				
				for (int i = 0; i < count; i++)
				{
					retval = parseRatePlanSelectorNode(childNodes.item(i), level);
					if (retval <= 0)
					{
						appendRatePlanSelectorName();
						return retval;
					}
				}
			}
		}
		return retval;
	}
	private int parseRatePlanSelectorAttr(Node n, int level)
	{
		int retval = 1;
		int count = 0;

		NamedNodeMap attributes= n.getAttributes();
		
		if (attributes != null) 
		{
			count = attributes.getLength();
			for (int j = 0; j < count; j++)
			{
				retval = parseRatePlanSelectorNode(attributes.item(j), level + 1);
				if (retval <= 0)
					return retval;
			}
		}			
		return retval;
	}

	/**
	 * Once the node is non-null, every path here gives 1.
	 */
	private int parseRatePlanSelectorNode(Node nextNode, int level)
	{
		int retval = 1;

		if (nextNode == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(nextNode, level); 
			
		String n_name = nextNode.getNodeName();
		if (n_name == null) 
		{
			return retval;
		}
		switch (PLKeyTable.findValue(n_name))
		{
			case PLKeyTable.PLIST_KEY_PARTIAL_UPDATE : // partial update
				// The value is read through getPriceListNodeValue and matched exactly against
				// "yes"; any other value clears the flag.
				String part_update = PLReadXML.getPriceListNodeValue(nextNode);

				if (part_update.equals("yes"))
					m_partial_update = LoadPriceList.PLIST_PARTIAL_UPDATE;
				else 
					m_partial_update = 0;
				break;
				
			case PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR_NAME : // name
				m_name = PLReadXML.getPriceListNodeValue(nextNode);
				break;		
				
			case PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR_CODE : // code
				m_code = PLReadXML.getPriceListNodeValue(nextNode);
				break;
			
			case PLKeyTable.PLIST_KEY_SELECTOR : // selector
				// A second SELECTOR tag replaces the first one. The result of parseSelectorData is
				// not used, so this case still gives 1.
				m_selector = new PLRWSelectorData();
				m_selector.parseSelectorData(nextNode, level + 1);
				break;
			
			case PLKeyTable.PLIST_KEY_XMLTEXT : 
				// do nothing
				break;
				
			default :
				if ( LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP )
					PLReadXML.dumpUnknownTagNode(nextNode);
				break;
		}
		return retval;
	}

	/**
	 * Returns -1 when the selector or the name is missing, the selector's own result when that is
	 * not positive, and 1 otherwise. p_flist is changed only after the selector has filled
	 * tmp_flist.
	 */
	int addFlist(FList p_flist, FList result_flist) 
		throws EBufException, IOException
	{
		int retval = 1;

		try 
		{	
			FList tmp_flist = new FList();
			if (m_selector == null)
			{
				LoadPriceList.createErrMessage("rateplanselector.require.selector");
				return -1;
			}
			
			// Build the rate plan selector flist
			
			if (m_name == null || m_name.length() == 0)
			{
				LoadPriceList.createErrMessage("rateplanselector.err.require.name");
				appendRatePlanSelectorName();
				return -1;
			}
	
			tmp_flist.set(FldName.getInst(), m_name);
			if (m_code != null && m_code.length() > 0)
				tmp_flist.set(FldCode.getInst(), m_code);
			// FLAGS carries the partial-update marker only in that mode; otherwise the field is
			// left out.
			if (m_partial_update == LoadPriceList.PLIST_PARTIAL_UPDATE)
				tmp_flist.set(FldFlags.getInst(), m_partial_update);			
			retval = m_selector.addFlist(tmp_flist);
			
			if (retval <= 0)
			{
				appendRatePlanSelectorName();
				return retval;
			}
			// The completed selector flist is stored as a single nested field under
			// RATE_PLAN_SELECTOR.
			p_flist.set(FldRatePlanSelector.getInst(), tmp_flist);			

		}
		catch (EBufException eb)
		{
			LoadPriceList.createErrMessage("rateplanselector.err.create.flist.fail");
			appendRatePlanSelectorName();
			DefaultLog.log(2,"Can not create rate plan selector flist" + m_name + eb.toString());
			eb.printStackTrace();
			throw eb;
		}
		return retval;		
	}

	int addToXMLDocument(Document newDoc, Element rootEle)
	{
		int retval = 1;
		
        String rateplan_selector_tag = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR);
        if (rateplan_selector_tag == null)
			return 0;
	
		
		// The element is attached and given its name before the selector check below, so a -1
		// return still leaves a partial element in the document.
		Element rateplan_selector = newDoc.createElement(rateplan_selector_tag);		
		rateplan_selector.appendChild(newDoc.createTextNode("\n"));
		rootEle.appendChild(rateplan_selector);
		rootEle.appendChild(newDoc.createTextNode("\n"));		

		PLWriteXML.addXMLElement(rateplan_selector, PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR_NAME, m_name);

		if (m_code != null && m_code.length() > 0)
			PLWriteXML.addXMLElement(rateplan_selector, PLKeyTable.PLIST_KEY_RATE_PLAN_SELECTOR_CODE, m_code);

		// As in addFlist, a selector read without a selector part is an error.
		if (m_selector == null)
		{
			LoadPriceList.createErrMessage("rateplanselector.require.selector");
			appendRatePlanSelectorName();
			return -1;
		}
		// The selector writes its own content under the selector element, and its result becomes
		// this method's result.
		retval = m_selector.addToXMLDocument(newDoc, rateplan_selector);
		if (retval <= 0){
			appendRatePlanSelectorName();
			return retval;
		}
		return retval;
	}
			
}
