/*
 * Holds one policy label of an offer profile: label text, resource name and id, a unit code and a
 * list of tiers. It converts this between an FList, XML and back, in the same pattern as
 * PLRWOfferProfileData. The owning profile creates one instance per policy-label element or array
 * entry, and each instance hands every tier to PLRWOfferProfileTierData. The unit is stored as an
 * int, mapped from and to the words second, minute, hour, day, byte, kilobyte, megabyte and
 * gigabyte. Any other word is stored as 0 and written back as "none". A non-positive return code
 * means failure and stops the caller.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldLabel;
import com.portal.pcm.fields.FldPolicyLabels;
import com.portal.pcm.fields.FldResourceId;
import com.portal.pcm.fields.FldResourceName;
import com.portal.pcm.fields.FldTiers;
import com.portal.pcm.fields.FldUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWOfferProfilePolicyLabelData {

	/***************
	 * Properties
	 ***************/

	private String m_label;
	private String m_resource_name;
	/**
	 * Tier objects in read order; never null after init.
	 */
	private ArrayList m_tiers;
	/**
	 * Unit code: 1 to 4 and 11 to 14 for the known unit words, 0 for an unrecognised word or when
	 * no unit is given.
	 */
	private int m_unit;
	/**
	 * Stays 0 when neither the FList nor the XML supplies a resource id.
	 */
	private int m_resource_id;

	/***************
	 * Constructors
	 ***************/

	PLRWOfferProfilePolicyLabelData() {
		init();
	}

	/**
	 * Missing fields keep their init defaults. Resource id and unit are read as Integer values and
	 * unboxed. An EBufException is reported with the label name and not rethrown.
	 */
	PLRWOfferProfilePolicyLabelData(FList my_flist) {
		init();
		try {
			if (my_flist.hasField(FldLabel.getInst()))
				m_label = my_flist.get(FldLabel.getInst());

			if (my_flist.hasField(FldResourceName.getInst()))
				m_resource_name = my_flist.get(FldResourceName.getInst());

			if (my_flist.hasField(FldResourceId.getInst()))
				m_resource_id = ((Integer) my_flist.get(FldResourceId.getInst())).intValue();

			if (my_flist.hasField(FldUnit.getInst()))
				m_unit = ((Integer) my_flist.get(FldUnit.getInst())).intValue();

			if (my_flist.hasField(FldTiers.getInst())) {
				FList my_tier_flist = null;
				SparseArray my_tier_array = null;
				int key;
				// offer_profile_policy_label.0 TIERS
				my_tier_array = my_flist.get(FldTiers.getInst());
				// Iterates by the array's own keys, so gaps between tier indexes are handled. Each
				// tier FList becomes one tier object, in key-enumeration order.
				for (Enumeration keyEnum = my_tier_array.getKeyEnumerator(); keyEnum.hasMoreElements();) {
					key = ((Integer) keyEnum.nextElement()).intValue();
					my_tier_flist = (FList) my_tier_array.elementAt(key);
					PLRWOfferProfileTierData my_tier_data = new PLRWOfferProfileTierData(my_tier_flist);
					m_tiers.add(my_tier_data);
				}
			}
		} catch (EBufException e) {
			LoadPriceList.createErrMessage("policylabel.err.construct.create.fail");
			appendPolicyLabelName();
		}
	}

	// initiate all properties
	private void init() {
		m_label = null;
		m_resource_name = null;
		m_tiers = new ArrayList();
		m_unit = 0;
		m_resource_id = 0;
	}

	// append error message for the component in error
	private void appendPolicyLabelName() {
		// Uses m_label as currently set, so a failure before the label is read prints "null".
		LoadPriceList.appendErrMessage("policylabel.string", ": " + m_label);
	}

	/**********************************************************************
	 * XML to Object methods
	 **********************************************************************/

	// parse data of object and set properties
	int parseOfferProfilePolicyLabelData(Node a_node, int a_indent) {
		// Returns 0 for a null node or null name, and 1 for a node that is not a policy-label
		// element, which is skipped. Otherwise attributes and then children go through
		// parseOfferProfilePolicyLabelNode, and parsing stops on the first non-positive code.
		String my_nodeName;
		NodeList my_children = null;
		int objType;
		int curCount, totalCount;
		Node tempNode;
		int rc = 1;

		if (a_node == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(a_node, a_indent);

		my_nodeName = a_node.getNodeName();
		if (my_nodeName == null)
			return 0;

		objType = PLKeyTable.findValue(my_nodeName);
		// 253: policy label node
		if (objType != PLKeyTable.PLIST_KEY_POLICY_LABELS) {
			rc = 1;
		} else {
			rc = parseOfferProfilePolicyLabelAttr(a_node, a_indent);
			if (rc <= 0) {
				appendPolicyLabelName();
				return rc;
			}

			// Child text nodes go through the same dispatcher; those matched as PLIST_KEY_XMLTEXT
			// are passed over with success.
			if (a_node.hasChildNodes()) {
				my_children = a_node.getChildNodes();
				curCount = 0;
				totalCount = my_children.getLength();

				while (totalCount > curCount) {
					tempNode = my_children.item(curCount++);

					rc = parseOfferProfilePolicyLabelNode(tempNode, a_indent);
					if (rc <= 0) {
						appendPolicyLabelName();
						return rc;
					}
				}
			}
		}

		return rc;
	}

	// parse attributes for policy label node
	private int parseOfferProfilePolicyLabelAttr(Node a_node, int a_indent) {
		NamedNodeMap my_attrList;
		Node tempNode;
		int curCount, totalCount;
		int rc = 0;

		rc = 1;
		// Attributes and child elements share one dispatcher. For example, a label given as an
		// attribute and again as a child element ends up with the child's value, because children
		// are parsed afterwards.
		my_attrList = a_node.getAttributes();
		if (my_attrList != null) {
			curCount = 0;
			totalCount = my_attrList.getLength();
			while (totalCount > curCount) {
				tempNode = my_attrList.item(curCount++);
				rc = parseOfferProfilePolicyLabelNode(tempNode, a_indent + 1);
				if (rc <= 0)
					return rc;
			}
		}
		return rc;
	}

	// parse child node
	private int parseOfferProfilePolicyLabelNode(Node a_node, int a_indent) {
		int rc = 1;
		int objType;

		if (a_node == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(a_node, a_indent);

		String node_name = a_node.getNodeName();

		// A nameless node is passed over with success, whereas parseOfferProfilePolicyLabelData
		// returns 0 for it.
		if (node_name == null)
			return rc;

		objType = PLKeyTable.findValue(node_name);
		switch (objType) {
		case PLKeyTable.PLIST_KEY_LABEL: // label
			m_label = PLReadXML.getPriceListNodeValue(a_node);
			break;
		case PLKeyTable.PLIST_KEY_RESOURCE_NAME: // resource name
			m_resource_name = PLReadXML.getPriceListNodeValue(a_node);
			break;
		case PLKeyTable.PLIST_KEY_RESOURCE_ID: // resource id
			// A value that is not numeric is reported as an unknown resource ID and returns 0.
			try {
				// For example "42" gives 42. " 7" with a leading space fails, because Integer
				// parsing does not trim whitespace. The error message reads the node value a
				// second time.
				m_resource_id = (new Integer(PLReadXML.getPriceListNodeValue(a_node))).intValue();
			} catch (NumberFormatException e) {
				LoadPriceList.createErrMessage("readxml.err.invalid.beid", PLReadXML.getPriceListNodeValue(a_node));
				return 0;
			}
			break;
		case PLKeyTable.PLIST_KEY_UNIT: // unit
			String unit = PLReadXML.getPriceListNodeValue(a_node);
			// Matching is exact and case sensitive. "Minute" or "minutes" falls through to 0,
			// which addToXMLDocument later writes as "none".
			if (unit.equals("second"))
				m_unit = 1;
			else if (unit.equals("minute"))
				m_unit = 2;
			else if (unit.equals("hour"))
				m_unit = 3;
			else if (unit.equals("byte"))
				m_unit = 11;
			else if (unit.equals("day"))
				m_unit = 4;
			else if (unit.equals("kilobyte"))
				m_unit = 12;
			else if (unit.equals("megabyte"))
				m_unit = 13;
			else if (unit.equals("gigabyte"))
				m_unit = 14;
			else
				m_unit = 0;
			break;
		case PLKeyTable.PLIST_KEY_TIERS: // tier
			PLRWOfferProfileTierData tier_data = new PLRWOfferProfileTierData();
			// The tier parser gets the node one indent deeper. A failed tier is not added, and its
			// code is returned as this node's result.
			rc = tier_data.parseOfferProfileTierData(a_node, a_indent + 1);
			if (rc <= 0)
				return rc;

			m_tiers.add(tier_data);
			break;
		case PLKeyTable.PLIST_KEY_XMLTEXT: // white space
			break;
		default:
			// Unrecognised tags do not fail the label; they are only dumped at the verbose debug
			// level.
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				PLReadXML.dumpUnknownTagNode(a_node);
		}
		return rc;
	}

	/**********************************************************************
	 * Object to FLIST methods
	 **********************************************************************/

	// test whether all required information has been included when this object
	// has been parsed
	private int validObject(FList resultFlist) {
		// Only the label is required, and only against null, so an empty label passes. Resource
		// name, id, unit and tiers may all be absent.
		if (m_label == null) {
			LoadPriceList.createErrMessage("policylabel.err.require.label");
			return -1;
		}

		return 1;
	}

	// create FLIST
	int addFlist(FList a_flist) throws EBufException, IOException {
		// Resource name, id and unit are set on the label FList even when never given, so id and
		// unit go in as 0. Each tier then adds itself to the label FList. The label is appended to
		// the parent's POLICY_LABELS array only after every tier succeeds, so a failing tier
		// leaves a_flist unchanged.
		int rc = 1; // return code
		rc = validObject(a_flist);
		if (rc <= 0) {
			appendPolicyLabelName();
			return rc;
		}

		try {
			FList my_policy_label_flist = new FList();
			SparseArray my_policy_labels_array_sa = null;
			int arrayNum = 0; // array start number

			my_policy_label_flist.set(FldLabel.getInst(), m_label);

			my_policy_label_flist.set(FldResourceName.getInst(), m_resource_name);
			my_policy_label_flist.set(FldResourceId.getInst(), m_resource_id);

			my_policy_label_flist.set(FldUnit.getInst(), m_unit);

			for (int i = 0, count = m_tiers.size(); i < count; i++) {
				rc = ((PLRWOfferProfileTierData) (m_tiers.get(i))).addFlist(my_policy_label_flist);
				if (rc <= 0) {
					appendPolicyLabelName();
					return rc;
				}
			}

			if (a_flist.hasField(FldPolicyLabels.getInst())) {
				my_policy_labels_array_sa = a_flist.get(FldPolicyLabels.getInst());
				// The index is the parent array's current size, so the first label goes at 0, the
				// next at 1, and so on. Setting the array back attaches a newly created one.
				arrayNum = my_policy_labels_array_sa.getSize();
			} else {
				my_policy_labels_array_sa = new SparseArray();
			}
			my_policy_labels_array_sa.add(arrayNum, my_policy_label_flist);
			a_flist.set(FldPolicyLabels.getInst(), my_policy_labels_array_sa);
		} catch (EBufException e) {
			// Logs the EBufException with the label and rethrows it, so the owning profile's
			// addFlist also fails.
			LoadPriceList.createErrMessage("policylabel.err.create.flist.fail");
			appendPolicyLabelName();
			DefaultLog.log(2, "Can not create offer profile Policy Label flist" + m_label
				+ e.toString());
			throw e;
		}

		return rc;
	}

	/**********************************************************************
	 * Object to XML methods
	 **********************************************************************/

	// add object and all related properties to xml document
	int addToXMLDocument(Document a_xmlDoc, Element a_parent_elem) {
		String my_nodeName;
		int rc = 1; // return code
		int objType = PLKeyTable.PLIST_KEY_POLICY_LABELS; // object type: policy label
		Element policy_label_elem = null;

		/***************
		 * policy_label
		 ***************/

		my_nodeName = PLKeyTable.findKey(objType);
		if (my_nodeName == null)
			return 0;

		// The element is attached to the parent before the label check, so a label-less entry
		// still leaves an empty element when -1 is returned.
		policy_label_elem = a_xmlDoc.createElement(my_nodeName);
		policy_label_elem.appendChild(a_xmlDoc.createTextNode("\n"));
		a_parent_elem.appendChild(policy_label_elem);
		a_parent_elem.appendChild(a_xmlDoc.createTextNode("\n"));

		/***************
		 * policy_label.label
		 ***************/
		// test whether required information has been included in this object
		if (m_label == null) {
			LoadPriceList.createErrMessage("policylabel.err.require.label");
			appendPolicyLabelName();
			return -1;
		}

		PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_LABEL, m_label);
		PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_RESOURCE_NAME, m_resource_name);

		// resource id
		PLWriteXML.addXMLIntElement(policy_label_elem, PLKeyTable.PLIST_KEY_RESOURCE_ID, m_resource_id);

		// Inverse of the parse mapping. Any code outside it, including the default 0, is written
		// as "none", and parsing "none" gives 0 again, so the value survives a round trip.
		if (m_unit == 1)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "second");
		else if (m_unit == 2)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "minute");
		else if (m_unit == 3)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "hour");
		else if (m_unit == 4)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "day");
		else if (m_unit == 11)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "byte");
		else if (m_unit == 12)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "kilobyte");
		else if (m_unit == 13)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "megabyte");
		else if (m_unit == 14)
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "gigabyte");
		else
			PLWriteXML.addXMLElement(policy_label_elem, PLKeyTable.PLIST_KEY_UNIT, "none");

		/***************
		 * policy_label.tiers
		 ***************/
		for (int i = 0, count = m_tiers.size(); i < count; i++) {
			// Each tier writes itself under this label element. The first failure stops output,
			// and earlier elements stay in the document.
			rc = ((PLRWOfferProfileTierData) (m_tiers.get(i))).addToXMLDocument(a_xmlDoc, policy_label_elem);
			if (rc <= 0) {
				appendPolicyLabelName();
				return rc;
			}
		}

		return rc;
	}
}
