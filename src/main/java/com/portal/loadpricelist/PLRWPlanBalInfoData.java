/*
 * Holds one plan balance-info entry: a name, an element index, credit-limit objects and
 * consumption-rule objects. The constructor fills it from a balance-info flist, or
 * parseBalInfoData fills it from the source XML. addFlist writes it as an element of a plan
 * flist's FBalInfo array, and addToXMLDocument writes it as a balance-info XML element. Both
 * output paths hand each limit and rule to PLRWPlanCreditLimitData or PLRWConsumptionRuleData,
 * which add their own data to the balance-info flist or element. Status codes are 1 for success
 * and 0 or negative for failure.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalInfo;
import com.portal.pcm.fields.FldCreditLimit;
import com.portal.pcm.fields.FldLimit;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRules;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PLRWPlanBalInfoData {

	/**
	 * Holds PLRWPlanCreditLimitData objects. When parsed from XML, only one is kept per resource
	 * ID, but the flist constructor adds them without that check.
	 */
	private ArrayList mLimits;
	private String mName;
	/**
	 * Used as the element id under which addFlist stores this entry in the plan's FBalInfo array.
	 */
	private int mIndex;
	private ArrayList mConRules;
	
	public PLRWPlanBalInfoData() {
		init();
	}
	
	/**
	 * Limits and rules are wrapped with their own sparse-array element ids. If an EBufException
	 * interrupts, later fields keep their init defaults; for example, a failure while reading
	 * limits leaves the name as an empty string.
	 */
	public PLRWPlanBalInfoData(FList balInfoObj, int elemid) {
		SparseArray limitArray;
		FList limit;
		PLRWPlanCreditLimitData limitObject;
		Enumeration enu;
		int id;
		SparseArray crRuleArray;
		FList crRule;
		PLRWConsumptionRuleData ruleObject;
		init();
		try {
			if (balInfoObj.hasField(FldLimit.getInst())) {
				limitArray = (SparseArray) balInfoObj.get(FldLimit.getInst());
				// The key enumerator keeps sparse ids as they are: limits at keys 3 and 7 become
				// objects built with ids 3 and 7.
				enu = limitArray.getKeyEnumerator();
				while (enu.hasMoreElements()) {
					id = ((Integer) enu.nextElement()).intValue();
					limit = limitArray.elementAt(id);
					limitObject = new PLRWPlanCreditLimitData(limit, id);
					mLimits.add(limitObject);
				}
			}
			mName = (String) balInfoObj.get(FldName.getInst());
			mIndex = elemid;
			if (balInfoObj.hasField(FldRules.getInst())) {
				crRuleArray = (SparseArray) balInfoObj.get(FldRules.getInst());
				enu = crRuleArray.getKeyEnumerator();
				while (enu.hasMoreElements()) {
					id = ((Integer) enu.nextElement()).intValue();
					crRule = crRuleArray.elementAt(id);
					ruleObject = new PLRWConsumptionRuleData(crRule, id);
					mConRules.add(ruleObject);
				}
			}
		} catch (EBufException ex) {
			LoadPriceList.createErrMessage("planbalinfo.err.construct.create.failed");
			appendPlanBalInfoString();
		}
	}

	int addFlist(FList plan) throws EBufException, IOException {
		int return_status = 1;
		FList balanceInfoFlist;
		int size;
		PLRWPlanCreditLimitData limitObject;
		PLRWConsumptionRuleData ruleObject;
		
		// This checks the limits already in the plan's balance-info array, not this object's
		// own data.
		return_status = validObject(plan);
		if (return_status <= 0) {
			appendPlanBalInfoString();
			return return_status;
		}
		
		try {
			balanceInfoFlist = new FList();
			size = mLimits.size();
			// All limits are added to the balance-info flist before any rule, and the name is set
			// last.
			for (int i = 0; i < size; i++) {
				limitObject = (PLRWPlanCreditLimitData) mLimits.get(i);
				limitObject.addFlist(balanceInfoFlist);
			}
			size = mConRules.size();
			for (int i = 0; i < size; i++) {
				ruleObject = (PLRWConsumptionRuleData) mConRules.get(i);
				// A rule failure returns before the name is set and before the element is stored,
				// so nothing is added to the plan.
				return_status = ruleObject.addFlist(balanceInfoFlist);
				if (return_status <= 0)
					return return_status;
			}
			balanceInfoFlist.set(FldName.getInst(), mName);
			plan.setElement(FldBalInfo.getInst(), mIndex, balanceInfoFlist);
		} catch (EBufException ex) {
			LoadPriceList.createErrMessage("planbalinfo.err.create.flist.failed");
			appendPlanBalInfoString();
			DefaultLog.log(2, "Can not create balance info flist" + ex.toString());
			throw ex;
		}
		
		return return_status;
	}

	int addToXMLDocument(Document doc, Element root_ele) {
		int return_status = 1;
		// A missing key mapping returns 0 before anything is written.
		String node_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PLAN_BAL_INFO);
		if (node_name == null) {
			return 0;
		}
		
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
            LoadPriceList.printMessage("planbalinfo.write.planbalinfo");
		
		Element bal_info_ele = doc.createElement(node_name);
		bal_info_ele.appendChild(doc.createTextNode("\n"));
		root_ele.appendChild(bal_info_ele);
		root_ele.appendChild(doc.createTextNode("\n"));
		
		// balance name and balance index tags
		PLWriteXML.addXMLElement(bal_info_ele, PLKeyTable.PLIST_KEY_BAL_INFO_NAME, mName);
		// The index is written as decimal text, which parseBalInfoNode reads back with
		// Integer.valueOf.
		PLWriteXML.addXMLElement(bal_info_ele, PLKeyTable.PLIST_KEY_BAL_INFO_INDEX, String.valueOf(mIndex));
		
		PLRWPlanCreditLimitData limitObject;
		int size = mLimits.size();
		for (int i = 0; i < size; i++) {
			limitObject = (PLRWPlanCreditLimitData) mLimits.get(i);
			return_status = limitObject.addToXMLDocument(doc, bal_info_ele);
			// Only a negative result stops these loops, so a 0 from a limit or rule lets writing
			// continue. The parse path, by contrast, stops on any result of 0 or less.
			if (return_status < 0) {
				return return_status;
			}
		}
		
		PLRWConsumptionRuleData ruleObject;
		size = mConRules.size();
		for (int i = 0; i < size; i++) {
			ruleObject = (PLRWConsumptionRuleData) mConRules.get(i);
			return_status = ruleObject.addToXMLDocument(doc, bal_info_ele);
			if (return_status < 0) {
				return return_status;
			}
		}
		
		return return_status;
	}

	int parseBalInfoData(Node nd, int depth) {
		int return_status = 1;
		String node_name = null;
		if (nd == null) {
			return 0;
		}
		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(nd, depth);
		node_name = nd.getNodeName();
		if (node_name == null) {
			return 0;
		}

		// plan balance info tag
		if (PLKeyTable.findValue(node_name) == PLKeyTable.PLIST_KEY_PLAN_BAL_INFO) {
			// Attributes are parsed before child elements, so a child with the same key overwrites
			// the attribute's value.
			return_status = parseBalInfoAttr(nd, depth);
			if (return_status <= 0) {
				appendPlanBalInfoString();
				return return_status;
			}
			if (nd.hasChildNodes()) {
				NodeList childs = nd.getChildNodes();
				int sz = childs.getLength();
				for (int i = 0; i < sz; i++) {
					return_status = parseBalInfoNode(childs.item(i), depth);
					if (return_status <= 0) {
						appendPlanBalInfoString();
						return return_status;
					}
				}
			}
		}
		return return_status;
	}

	private int parseBalInfoAttr(Node nd, int depth) {
		int return_status;
		int sz;
		NamedNodeMap attrs = nd.getAttributes();
		return_status = 1;
		if (attrs != null) {
			sz = attrs.getLength();
			for (int i = 0; i < sz; i++) {
				// The deeper depth for attributes only changes what dumpNodeInfo receives.
				return_status = parseBalInfoNode(attrs.item(i), depth + 1);
				if (return_status <= 0) {
					return return_status;
				}
			}

		}
		return return_status;
	}

	private int parseBalInfoNode(Node nd, int depth) {
		int return_status = 1;
		if (nd == null) {
			return 0;
		}

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(nd, depth);
		if (nd.getNodeName() == null) {
			return return_status;
		}

		switch (PLKeyTable.findValue(nd.getNodeName())) {
		// balance name
		case PLKeyTable.PLIST_KEY_BAL_INFO_NAME:
			mName = PLReadXML.getPriceListNodeValue(nd);
			break;
		// balance index
		case PLKeyTable.PLIST_KEY_BAL_INFO_INDEX:
			// Integer.valueOf throws NumberFormatException on non-integer text, and this method
			// does not catch it; the text "2" gives index 2.
			mIndex  = Integer.valueOf(PLReadXML.getPriceListNodeValue(nd)).intValue();
			break;
		// comment
		case PLKeyTable.PLIST_KEY_XMLTEXT:
			break;
		// plan credit limit
		case PLKeyTable.PLIST_KEY_CREDIT_LIMITS: {
			PLRWPlanCreditLimitData limitObject = new PLRWPlanCreditLimitData();
			limitObject.parsePlanCreditLimitData(nd, depth + 1);
            // A second limit with the same resource ID is dropped and an error message is created.
            // return_status stays 1, so parsing goes on.
            if (limitElementExist(limitObject)) {
               LoadPriceList.createErrMessage("planbalinfo.err.credit.existed");
            } else {
            	mLimits.add(limitObject);
            }
		}		
		break;
		// consumption rule
		case PLKeyTable.PLIST_KEY_CONSUMPTION_RULE: {
			PLRWConsumptionRuleData ruleObject = new PLRWConsumptionRuleData();
			ruleObject.parseConsumptionRuleData(nd, depth + 1);
			// Rules are added without any duplicate check.
			mConRules.add(ruleObject);
		}		
		break;
		default:
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				PLReadXML.dumpUnknownTagNode(nd);
			break;
		}
		return return_status;
	}

	/**
	 * A linear scan that returns true at the first stored limit whose resource ID equals the new
	 * one.
	 */
	private boolean limitElementExist(PLRWPlanCreditLimitData limitObject) {
		int size = mLimits.size();
		for (int i = 0; i < size; i++) {
			PLRWPlanCreditLimitData limitElem = (PLRWPlanCreditLimitData) mLimits.get(i);
			if (limitElem.getResourceID() == limitObject.getResourceID())
				return true;
		}
		return false;
	}

	/**
	 * Walks every balance-info element already in the plan and returns -1 as soon as any of its
	 * limits lacks FCreditLimit. A plan with no FBalInfo array, or elements with no FLimit array,
	 * passes with 1.
	 */
	private int validObject(FList plan) {
		SparseArray balInfoArray;
		Enumeration enu;
		FList balInfo;
		FList limit;
		SparseArray limitArray;
		Enumeration limitEnu;
		try {
			if (plan.hasField(FldBalInfo.getInst())) {
				balInfoArray = (SparseArray) plan.get(FldBalInfo.getInst());
				for (enu = balInfoArray.getValueEnumerator(); enu.hasMoreElements();) {
					balInfo = (FList) enu.nextElement();
					if (balInfo.hasField(FldLimit.getInst())) {
						limitArray = (SparseArray) balInfo.get(FldLimit.getInst());
						limitEnu = limitArray.getValueEnumerator();
						while (limitEnu.hasMoreElements()) {
							limit = (FList) limitEnu.nextElement();
							if (!limit.hasField(FldCreditLimit.getInst()))
								return -1;
						}
					}
				}
			}
		} catch (EBufException exp) {
			LoadPriceList.createErrMessage("planbalinfo.err.valid.failure");
			return -1;
		}
		return 1;
	}

	private void init() {
		mLimits = new ArrayList();
		// An object built with the no-argument constructor keeps these defaults until XML parsing
		// sets them.
		mName = "";
		mIndex = 0;
		mConRules = new ArrayList();
	}

	private void appendPlanBalInfoString() {
		LoadPriceList.appendErrMessage("planbalinfo.string", ": ");
	}
}
