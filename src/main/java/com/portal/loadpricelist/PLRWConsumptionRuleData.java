/*
 * Holds one consumption rule, a resource id paired with a rule id, and moves it between forms: it
 * is read from an FList in the constructor or from an XML element by parseConsumptionRuleData, and
 * written out by addFlist into an FList or by addToXMLDocument into a DOM tree. Both ids start at
 * 0 through init, so any value the input lacks stays 0.
 */
package com.portal.loadpricelist;

import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.fields.FldConsumptionRule;
import com.portal.pcm.fields.FldRules;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWConsumptionRuleData
{

	PLRWConsumptionRuleData()
	{
            init();
	}

	/**
	 * Only the rule id is read from the FList; the caller supplies the resource id. A failed read
	 * is reported through LoadPriceList and not rethrown, so the rule id stays 0.
	 */
	PLRWConsumptionRuleData(FList pFlist, int resourceId)
	{
		init();
		try {
                    m_resource_id = resourceId;
                    if(pFlist.hasField(FldConsumptionRule.getInst())){
                        m_rule_id = pFlist.get(FldConsumptionRule.getInst());
                    }
		}	
		catch (EBufException ebufex) {
                    LoadPriceList.createErrMessage("consumptionrule.err.construct.creat.failed");
		}
	}

	private void init()
	{
		m_resource_id 	= 0;
		m_rule_id	= 0;
	}

	int parseConsumptionRuleData(Node node, int level)
	{
		int ret = 1;
		NodeList nl = null;
		Node childNode = null;
		if(node == null)
			return 0;
		if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, level);
		
		String nodename = node.getNodeName();
		if(nodename == null)
			return 0;
		int node_type = PLKeyTable.findValue(nodename);
		// Only an element whose name maps to the consumption-rule key is parsed; any other node is
		// skipped and the method still returns 1. Children are read in document order, and the
		// first result of 0 or less stops the loop.
		if(node_type == PLKeyTable.PLIST_KEY_CONSUMPTION_RULE)
                    if(node.hasChildNodes()){
                        nl = node.getChildNodes();
                        int len = nl.getLength();
                        for(int i = 0; i < len; i++){
                            childNode = nl.item(i);
                            ret = parseConsumptionRuleNode(childNode, level);
                            if(ret <= 0)
                                return ret;
                        }

                    }
		return ret;
	}

	private int parseConsumptionRuleNode(Node node, int level)
	{
		int ret = 1;
		if(node == null)
			return 0;
		if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, level);
		String nodename = node.getNodeName();
		if(nodename != null){
                    switch(PLKeyTable.findValue(nodename)){
                        case PLKeyTable.PLIST_KEY_RESOURCE_ID:
                            // A value that is not a decimal integer makes new Integer throw
                            // NumberFormatException, which is not caught here.
                            m_resource_id = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
                            break;
                        case PLKeyTable.PLIST_KEY_RULE_ID: 
                            m_rule_id = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
                            break;
                        // Unknown tags are dumped only in verbose mode, then fall through to the
                        // XML-text case, so neither causes an error.
                        default:
                            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                                PLReadXML.dumpUnknownTagNode(node);                            
                        case PLKeyTable.PLIST_KEY_XMLTEXT:
                            break;
                    }
		}
		return ret;
	}
	int addFlist(FList listFlist)
	{
		FList consumptionRuleFlist = new FList();
		consumptionRuleFlist.set(FldConsumptionRule.getInst(), m_rule_id);
		// The resource id becomes the element index under FldRules, and the rule id is the only
		// field of that element.
		listFlist.setElement(FldRules.getInst(), m_resource_id, consumptionRuleFlist);
		return 1;
	}

	int addToXMLDocument(Document doc, Element elem)
	{
		String nodename = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_CONSUMPTION_RULE);
		if(nodename == null)
			return 0;
		Element ele = doc.createElement(nodename);
		// One newline text node goes inside the element before its children and another follows it
		// in the parent, so the output breaks lines around this element.
		ele.appendChild(doc.createTextNode("\n"));
		elem.appendChild(ele);
		elem.appendChild(doc.createTextNode("\n"));
		PLWriteXML.addXMLIntElement(ele, PLKeyTable.PLIST_KEY_RESOURCE_ID, m_resource_id);
		PLWriteXML.addXMLIntElement(ele, PLKeyTable.PLIST_KEY_RULE_ID, m_rule_id);
		return 1;
	}

// FIELDS
	private int m_resource_id;
	private int m_rule_id;
}
