/*
 * Holds one price-list plan and converts it between a PCM FList, a DOM XML element and an FList
 * for creating the plan. Data comes in through the FList constructor, or through the no-argument
 * constructor followed by parsePlanData. It goes out through addFlist or addToXMLDocument. Both
 * output paths handle the name, code, description, deal name and flags, and delegate each child
 * record to its own class in a fixed order: credit limits, consumption rules, services, then
 * balance info. Methods report success as 1 and failure as zero or a negative value, and most
 * failure paths add the plan name to the error message built in LoadPriceList.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalInfo;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldLimit;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldRules;
import com.portal.pcm.fields.FldServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWPlanData
{
	private String		m_name;
	private String		m_code;
	private String		m_descr;
	private String		m_acct_deal_name;
	/**
	 * Holds the whole flags value when built from an FList; writing XML gives "yes" when the
	 * 0x100000 bit is set.
	 */
	private int				m_ondemand_billing; /* 0x100000=yes */
	/**
	 * PLRWPlanCreditLimitData entries; when filled from XML, a second limit with the same resource
	 * ID is rejected.
	 */
	private Vector		m_limits;
	/**
	 * PLRWPlanServiceData entries, kept in the order they were read and written out in that order.
	 */
	private Vector		m_services;
	private ArrayList mBalInfo;
        private ArrayList mConRules;

	/**
	 * Leaves every field empty and every collection non-null, ready for parsePlanData to fill.
	 */
	PLRWPlanData()
	{
		init();
	}

	/**
	 * Copies each scalar field only when the FList has it, so absent fields stay null or 0. On
	 * EBufException it records an error and appends the name, but the exception is not rethrown,
	 * so the caller gets an object holding whatever was read before the failure.
	 */
	PLRWPlanData(FList plan)
	{
		init();
		try
		{
			if (plan.hasField(FldName.getInst()))
			{
				m_name = (String) plan.get(FldName.getInst());
			}

			if (plan.hasField(FldCode.getInst()))
			{
				m_code = (String) plan.get(FldCode.getInst());
			}

			if (plan.hasField(FldDescr.getInst()))
			{
				m_descr = (String) plan.get(FldDescr.getInst());
			}

			if (plan.hasField(FldDealName.getInst()))
			{
				m_acct_deal_name = (String) plan.get(FldDealName.getInst());
			}

			if (plan.hasField(FldFlags.getInst()))
			{
				m_ondemand_billing = ((Integer) plan.get(FldFlags.getInst())).intValue();
			}

			SparseArray limit_array = null;
			FList limit_element = null;

			SparseArray service_array = null;
			FList service_element = null;

			SparseArray bal_info_array = null;
			FList bal_info_element = null;
			SparseArray consumption_rule_array = null;
			FList consumption_rule_element = null;
			// One key variable serves the balance-info, limit and rule loops; each loop overwrites
			// it before use.
			int key = 0;

			if (plan.hasField(FldServices.getInst()))
			{
				service_array = (SparseArray) plan.get(FldServices.getInst());
				Enumeration e = service_array
						.getKeyEnumerator();
				while (e.hasMoreElements())
				{
					Integer k = (Integer) e.nextElement();
					// Services are built from the element alone, unlike the other three arrays,
					// which also pass the sparse-array key to the child so its element id is kept.
					service_element = service_array.elementAt(k
							.intValue());
					PLRWPlanServiceData serv = new PLRWPlanServiceData(
							service_element);
					m_services.addElement(serv);

				}
			}
			
                        if(plan.hasField(FldBalInfo.getInst()))
			{
				bal_info_array = (SparseArray) plan.get(FldBalInfo
						.getInst());
				Enumeration e = bal_info_array
						.getKeyEnumerator();
				while (e.hasMoreElements())
				{
					key = ((Integer) e.nextElement()).intValue();
					bal_info_element = bal_info_array
							.elementAt(key);
					PLRWPlanBalInfoData bal_info = new PLRWPlanBalInfoData(
                                                bal_info_element, key);
					mBalInfo.add(bal_info);
				}
			}

			if (plan.hasField(FldLimit.getInst()))
			{
				limit_array = (SparseArray) plan.get(FldLimit.getInst());
				Enumeration e = limit_array.getKeyEnumerator();
				while (e.hasMoreElements())
				{
					key = ((Integer) e.nextElement()).intValue();
					limit_element = limit_array.elementAt(key);
					PLRWPlanCreditLimitData limit = new PLRWPlanCreditLimitData(
							limit_element, key);
					m_limits.addElement(limit);
				}
			}
			
			if(plan.hasField(FldRules.getInst()))
			{
				consumption_rule_array = (SparseArray) plan.get(FldRules
						.getInst());
				Enumeration e = consumption_rule_array
						.getKeyEnumerator();
				while (e.hasMoreElements())
				{
					key = ((Integer) e.nextElement()).intValue();
					consumption_rule_element = consumption_rule_array
							.elementAt(key);
					PLRWConsumptionRuleData consumption_rule = new PLRWConsumptionRuleData(
							consumption_rule_element, key);

					mConRules.add(consumption_rule);
				}
			}

		} catch (EBufException ex)
		{
			LoadPriceList.createErrMessage("plan.err.construct.create.failed");
			// If the failure came before the name was read, m_name is still null and the message
			// ends in ": null".
			appendPlanName();
		}
	}

	/**
	 * Called by both constructors so the add and write loops never meet a null collection.
	 */
	private void init()
	{
		m_name = null;
		m_code = null;
		m_descr = null;
		m_acct_deal_name = null;
		m_ondemand_billing = 0;
		m_limits = new Vector();
		m_services = new Vector();
		mBalInfo = new ArrayList();
		mConRules = new ArrayList();
	}

	private void appendPlanName()
	{
		LoadPriceList.appendErrMessage("plan.string", ": " + m_name);
	}

	/**
	 * Returns 0 for a null node or a null node name, and 1 for a node whose tag is not the plan
	 * tag, which is skipped without error. For a plan node, attributes are read before child
	 * elements, and the first non-positive result stops parsing and is returned.
	 */
	int parsePlanData(Node node, int inSpaces)
	{
		int ret = 1;

		if (node == null)
		{
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		{
			PLReadXML.dumpNodeInfo(node, inSpaces);
		}
		String name = node.getNodeName();
		if (name == null)
		{
			return 0;
		}
		int tag = PLKeyTable.findValue(name);
		// 4: plan tag
		if (tag == PLKeyTable.PLIST_KEY_PLANS)
		{

			ret = parsePlanAttr(node, inSpaces);
			if (ret <= 0)
			{
				appendPlanName();
				return ret;
			}

			if (node.hasChildNodes())
			{
				NodeList childNodes = node.getChildNodes();

				int subNodeCount = childNodes.getLength();
				// parsePlanNode returns 0 only for a null node, so in practice this loop stops
				// only on a missing child.
				for (int j = 0; j < subNodeCount; ++j)
				{
					Node subNode = childNodes.item(j);
					ret = parsePlanNode(subNode, inSpaces);
					if (ret <= 0)
					{
						appendPlanName();
						return ret;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Sends each attribute through the same dispatcher as child elements, so on-demand billing is
	 * recognised as an attribute. Returns 1 unless an attribute yields a non-positive result,
	 * which is then returned. The extra indent only affects debug dumps.
	 */
	private int parsePlanAttr(Node node, int inSpaces)
	{
		@SuppressWarnings("unused")
                int ret = 0;
		int total = 1;
		NamedNodeMap atts = node.getAttributes();
		if (atts != null)
		{
			int size = atts.getLength();
			for (int i = 0; i < size; ++i)
			{
				Node nd = atts.item(i);
				ret = parsePlanNode(nd, inSpaces + 1);
				if (ret <= 0)
				{
					total = ret;
					break;
				}
			}
		}
		return total;
	}

	/**
	 * Dispatches on the tag number from PLKeyTable. Text nodes are ignored, and unknown tags are
	 * only dumped at the verbose level. It returns 1 for any non-null node; results of the child
	 * parsers are not checked.
	 */
	private int parsePlanNode(Node node_in, int inSpaces)
	{
		int ret = 1;
		Node node = node_in;

		if (node_in == null)
		{
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
		{
			PLReadXML.dumpNodeInfo(node, inSpaces);
		}

		String name = node.getNodeName();
		if (name != null)
		{

			int tag = PLKeyTable.findValue(name);
			switch (tag)
			{
			case PLKeyTable.PLIST_KEY_DESCRIPTION: // description
				m_descr = PLReadXML.getPriceListNodeValue(node);
				break;
			case PLKeyTable.PLIST_KEY_DEAL_NAME: // deal name
				m_acct_deal_name = PLReadXML.getPriceListNodeValue(node);
				break;
			case PLKeyTable.PLIST_KEY_PLAN_CODE: // code
				m_code = PLReadXML.getPriceListNodeValue(node);
				break;
			case PLKeyTable.PLIST_KEY_PLAN_NAME: // name
				m_name = PLReadXML.getPriceListNodeValue(node);
				if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
				{
					LoadPriceList.printMessage("plan.read.plan", m_name);
				}
				break;
			case PLKeyTable.PLIST_KEY_ONDEMAND_BILLING: // on-demand billing attribute
				// Only the exact text "yes" sets the flag, so "Yes" gives 0. Either way the whole
				// flags value is replaced, so after XML parsing it holds only this bit or nothing.
				if (node.getNodeValue().equals("yes"))
				{
					m_ondemand_billing = 0x100000;
				} else
				{
					m_ondemand_billing = 0;
				}
				break;
			case PLKeyTable.PLIST_KEY_CREDIT_LIMITS: // credit limit
				PLRWPlanCreditLimitData plimit = new PLRWPlanCreditLimitData();
				plimit.parsePlanCreditLimitData(node, inSpaces + 1);
				// A duplicate limit gets an error message but is dropped quietly: parsing
				// continues and still returns 1.
				if (limitElementExist(plimit))
				{
					LoadPriceList.createErrMessage("plan.err.credit.existed");
				} else
				{
					m_limits.addElement(plimit);
				}
				break;
			case PLKeyTable.PLIST_KEY_SERVICE_DEALS: // plan service
				PLRWPlanServiceData srv = new PLRWPlanServiceData();
				{
					// Services, rules and balance info are added without any duplicate check.
					srv.parsePlanServiceData(node, inSpaces + 1);
					m_services.addElement(srv);
				}
				break;
			case PLKeyTable.PLIST_KEY_CONSUMPTION_RULE: // consumption rule
				PLRWConsumptionRuleData pConsumptionRule = new PLRWConsumptionRuleData();
				{
					pConsumptionRule.parseConsumptionRuleData(node, inSpaces + 1);
					mConRules.add(pConsumptionRule);
				}
				break;
				
			case PLKeyTable.PLIST_KEY_PLAN_BAL_INFO: // balance info
				PLRWPlanBalInfoData balInfo = new PLRWPlanBalInfoData();
				{
					balInfo.parseBalInfoData(node, inSpaces + 1);
					mBalInfo.add(balInfo);
				}
				break;
			case PLKeyTable.PLIST_KEY_XMLTEXT:
				break;
			default:
				if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				{
					PLReadXML.dumpUnknownTagNode(node);
				}
			}
		}
		return ret;
	}

	/**
	 * Linear scan that matches on resource ID alone.
	 */
	private boolean limitElementExist(PLRWPlanCreditLimitData limit)
	{
		PLRWPlanCreditLimitData element = null;
		Enumeration e = m_limits.elements();
		while (e.hasMoreElements())
		{
			element = (PLRWPlanCreditLimitData) e.nextElement();
			if (element.getResourceID() == limit.getResourceID())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan that matches on service type with equals, so each stored element's type must be
	 * non-null.
	 */
	private boolean serviceElementExist(PLRWPlanServiceData service)
	{
		PLRWPlanServiceData element = null;
		Enumeration e = m_services.elements();
		String svc_type = service.getServiceType();
		while (e.hasMoreElements())
		{
			element = (PLRWPlanServiceData) e.nextElement();
			if ((element.getServiceType()).equals(svc_type))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The name is the only required field; returns -1 and records an error when it is null or
	 * empty.
	 */
	private int validObject(FList flist)
	{
		int ret = 1;

		if (m_name == null || m_name.length() == 0)
		{
			ret = -1;
			LoadPriceList.createErrMessage("plan.err.require.name");
		}

		return ret;
	}

	/**
	 * add the plan info into flist
	 */
	int addFlist(FList flist) throws EBufException, IOException
	{
		// Builds a new plan FList, lets every child add itself to it, and attaches it to flist
		// only after all of them succeed, so an early return leaves flist unchanged.
		int ret = 1;

		SparseArray plan_array = null;
		FList plan = new FList();
		long dbNo;
		int key;

		// Validate the object, if not, set the create object to fail
		// go to next object in the file
		ret = validObject(flist);
		if (ret <= 0)
		{
			appendPlanName();
			return ret;
		}

		try
		{

			dbNo = LoadPriceList.getDB();

			// The plan poid uses the database number from LoadPriceList, the type "/plan" and id
			// -1.
			Poid poid = new Poid(dbNo, -1, "/plan");

			plan.set(FldPoid.getInst(), poid);
			plan.set(FldName.getInst(), m_name);
			if (m_code != null && m_code.length() > 0)
			{
				plan.set(FldCode.getInst(), m_code);
			}
			if (m_descr != null && m_descr.length() > 0)
			{
				plan.set(FldDescr.getInst(), m_descr);
			} else
			{
				// The description is always set, as an empty string when none was given, while
				// code and deal name are left out when empty.
				plan.set(FldDescr.getInst(), "");
			}
			if (m_acct_deal_name != null && m_acct_deal_name.length() > 0){
				plan.set(FldDealName.getInst(), m_acct_deal_name);
			}
			// Written unchanged, so flags read from an FList keep all their bits, not only the
			// on-demand bit.
			plan.set(FldFlags.getInst(), m_ondemand_billing);

			Enumeration e = m_limits.elements();
			while (e.hasMoreElements())
			{
				PLRWPlanCreditLimitData climit = (PLRWPlanCreditLimitData) e
						.nextElement();
				ret = climit.addFlist(plan);
				if (ret < 1)
				{
					appendPlanName();
					return ret;
				}
			}

			int ruleCount = mConRules.size();
			for (int k = 0; k < ruleCount; k++)
			{
				PLRWConsumptionRuleData cr = (PLRWConsumptionRuleData) mConRules
						.get(k);
				ret = cr.addFlist(plan);
                                if (ret < 1) 
				{
					return ret;
				}
			}
			
			e = m_services.elements();
			while (e.hasMoreElements())
			{
				PLRWPlanServiceData serv = (PLRWPlanServiceData) e
						.nextElement();
				ret = serv.addFlist(plan);
				if (ret < 1)
				{
					appendPlanName();
					return ret;
				}
			}
			
			ruleCount = mBalInfo.size();
			for (int k = 0; k < ruleCount; k++)
			{
				PLRWPlanBalInfoData pbi = (PLRWPlanBalInfoData) mBalInfo
						.get(k);
				ret = pbi.addFlist(plan);
				if (ret <= 0)
				{
					return ret;
				}
			}

			// The new plan goes at key equal to the current array size. For example, with plans
			// already at keys 0 and 1, the size is 2 and this plan gets key 2; with no array yet,
			// it gets key 0 in a new array.
			if(!flist.hasField(FldPlan.getInst())){
				plan_array = new	SparseArray();
			key = 0;
		} else	{
			plan_array = (SparseArray)flist.get(FldPlan.getInst());
			key = plan_array.getSize();
		}
		
		plan_array.add(key, plan);
        flist.set(FldPlan.getInst(), plan_array);

		} catch (EBufException excep)
		{
			LoadPriceList.createErrMessage("plan.err.create.flist.fail");
			appendPlanName();
			DefaultLog.log(2,
					"Can not create plan flist" + m_name + excep.toString());
			// Logged and rethrown, so the caller gets both the recorded error message and the
			// exception.
			throw excep;
		}
		return ret;
	}

	/**
	 * Returns 0 when the key table has no plan tag name. The plan element and its on-demand
	 * attribute are attached to the parent before the name is checked, so a nameless plan still
	 * leaves an empty element in the document and returns -1.
	 */
	int addToXMLDocument(Document doc, Element parent)
	{
		int ret = 1;
		int i;

		String planKey = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PLANS);
		if (planKey == null)
		{
			return 0;
		}

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
		{
			LoadPriceList.printMessage("plan.write.plan", m_name);
		}
		Element plan = doc.createElement(planKey);// plan
		// Only bit 0x100000 is tested: flags 0x100004 write "yes", and 0x4 writes "no".
		if ((m_ondemand_billing & 0x100000) != 0)
		{
			PLWriteXML.addXMLAttribute(plan, PLKeyTable.PLIST_KEY_ONDEMAND_BILLING, "yes");
		} else
		{
			PLWriteXML.addXMLAttribute(plan, PLKeyTable.PLIST_KEY_ONDEMAND_BILLING, "no");
		}
		// Newline text nodes keep the generated XML one element per line.
		plan.appendChild(doc.createTextNode("\n"));
		parent.appendChild(plan);
		parent.appendChild(doc.createTextNode("\n"));

		if (m_name == null || m_name.length() == 0)
		{
			ret = -1;
			LoadPriceList.createErrMessage("plan.err.require.name");
			appendPlanName();
			return ret;
		}

		PLWriteXML.addXMLElement(plan, PLKeyTable.PLIST_KEY_PLAN_NAME, m_name);

		if (m_code != null && m_code.length() > 0)
		{
			PLWriteXML.addXMLElement(plan, PLKeyTable.PLIST_KEY_PLAN_CODE, m_code);
		}
		if (m_descr != null && m_descr.length() > 0)
		{
			PLWriteXML.addXMLElement(plan, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);
		}
        if (m_acct_deal_name != null && m_acct_deal_name.length() > 0)
        {
                PLWriteXML.addXMLElement(plan, PLKeyTable.PLIST_KEY_DEAL_NAME, m_acct_deal_name);
        }
		Enumeration e = m_limits.elements();

		PLRWPlanCreditLimitData climit = null;
		while (e.hasMoreElements())
		{
			climit = (PLRWPlanCreditLimitData) e.nextElement();
			ret = climit.addToXMLDocument(doc, plan);
			if (ret <= 0)
			{
				appendPlanName();
				return ret;
			}
		}
		
		PLRWConsumptionRuleData conRule = null;
		// Consumption rules and balance info stop only on a negative result, while limits and
		// services also stop on 0.
		for (i = 0; i < mConRules.size(); i++){
			conRule = (PLRWConsumptionRuleData) mConRules.get(i);
			ret = conRule.addToXMLDocument(doc, plan);
			if (ret < 0)
			{
				return ret;
			}
		}

		PLRWPlanServiceData serv = null;
		e = m_services.elements();
		while (e.hasMoreElements())
		{
			serv = (PLRWPlanServiceData) e.nextElement();
			ret = serv.addToXMLDocument(doc, plan);
			if (ret <= 0)
			{
				appendPlanName();
				return ret;
			}
		}
		
		PLRWPlanBalInfoData pbi = null;
		Iterator p = mBalInfo.iterator();
		while (p.hasNext())
		{
			pbi = (PLRWPlanBalInfoData) p.next();
			ret = pbi.addToXMLDocument(doc, plan);
			if (ret < 0)
			{
				appendPlanName();
				return ret;
			} 
		}
		return ret;
	}
}
