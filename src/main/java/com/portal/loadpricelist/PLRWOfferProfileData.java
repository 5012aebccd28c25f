/*
 * Holds one offer profile (name, code, optional description and a list of policy labels) and moves
 * it between three forms: an FList read by the constructor, XML read by parseData, and output
 * either as an entry added to a parent FList's offer-profile array by addFlist or as an XML
 * element by addToXMLDocument. Each policy label is handed to its own
 * PLRWOfferProfilePolicyLabelData object, kept in m_policy_labels in the order read. The parse and
 * output methods return an int code where 0 or less means failure. Most failure paths also append
 * the profile name to the pending error message, and callers stop on the first non-positive code.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.Poid;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOfferProfiles;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldPolicyLabels;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWOfferProfileData {

	/***************
	 * Properties
	 ***************/

	private String m_name;
	private String m_code;
	private String m_descr;
	/**
	 * Holds PLRWOfferProfilePolicyLabelData objects. init creates it empty, so the constructors
	 * and parse code can add to it without a null check.
	 */
	private ArrayList m_policy_labels;

	/***************
	 * Constructors
	 ***************/

	PLRWOfferProfileData() {
		init();
	}

	/**
	 * Fields absent from the FList keep their init values. An EBufException while reading is
	 * turned into an error message carrying the profile name and is not rethrown, so the object
	 * may be left partly filled.
	 */
	PLRWOfferProfileData(FList my_flist) {
		init();

		try {
			if (my_flist.hasField(FldName.getInst()))
				m_name = my_flist.get(FldName.getInst());

			if (my_flist.hasField(FldCode.getInst()))
				m_code = my_flist.get(FldCode.getInst());

			if (my_flist.hasField(FldDescr.getInst()))
				m_descr = my_flist.get(FldDescr.getInst());

			FList my_policy_label_flist = null;
			SparseArray my_policy_label_array = null;
			int key;

			// offer_profile.0 POLICY_LABELS
			if (my_flist.hasField(FldPolicyLabels.getInst())) {
				my_policy_label_array = my_flist.get(FldPolicyLabels.getInst());
				// Walks the array by the keys it reports rather than by 0..n-1, so gaps between
				// element indexes are handled. Each element FList becomes one policy label, in
				// key-enumeration order.
				for (Enumeration keyEnum = my_policy_label_array.getKeyEnumerator(); keyEnum.hasMoreElements();) {
					key = ((Integer) keyEnum.nextElement()).intValue();
					my_policy_label_flist = (FList) my_policy_label_array.elementAt(key);
					PLRWOfferProfilePolicyLabelData my_policy_label_data =
						new PLRWOfferProfilePolicyLabelData(my_policy_label_flist);
					m_policy_labels.add(my_policy_label_data);
				}
			}
		} catch (EBufException e) {
			LoadPriceList.createErrMessage("offerprofile.err.construct.create.fail");
			appendOfferProfileName();
		}
	}

	// initiate all properties
	private void init() {
		m_name = null;
		m_code = null;
		m_descr = null;

		// A fresh list on every init, so m_policy_labels is never null after construction.
		m_policy_labels = new ArrayList();
	}

	// append error message for the component in error
	private void appendOfferProfileName() {
		// Uses m_name as currently set; if the failure comes before the name is read, string
		// concatenation prints "null".
		LoadPriceList.appendErrMessage("offerprofile.string", ": " + m_name);
	}

	/**********************************************************************
	 * XML to Object methods
	 **********************************************************************/

	// parse data of object and set properties
	int parseData(Node a_node, int a_indent) {
		// Returns 0 for a null node or null name, and 1 for a node that is not an offer-profile
		// element, which is ignored rather than rejected. Otherwise it returns the code from the
		// last attribute or child parsed. Attributes are parsed before child elements, and the
		// first non-positive code stops parsing.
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
		// 250: offer profile node
		if (objType != PLKeyTable.PLIST_KEY_OFFER_PROFILES) {
			rc = 1;
		} else {
			rc = parseOfferProfileAttr(a_node, a_indent);
			if (rc <= 0) {
				appendOfferProfileName();
				return rc;
			}

			if (a_node.hasChildNodes()) {
				my_children = a_node.getChildNodes();
				curCount = 0;
				totalCount = my_children.getLength();

				// Child text nodes go through the dispatcher too; those matched as
				// PLIST_KEY_XMLTEXT are skipped. An element with no children leaves rc at the
				// attribute result.
				while (totalCount > curCount) {
					tempNode = my_children.item(curCount++);

					rc = parseOfferProfileNode(tempNode, a_indent);
					if (rc <= 0) {
						appendOfferProfileName();
						return rc;
					}
				}
			}
		}

		return rc;
	}

	// parse attributes for offer profile node
	private int parseOfferProfileAttr(Node a_node, int a_indent) {
		NamedNodeMap my_attrList;
		Node tempNode;
		int curCount, totalCount;
		int rc = 0;

		rc = 1;
		// Attributes share the child dispatcher, so name, code or description may be given either
		// way. When both forms are present, the child element is parsed later and overwrites the
		// attribute value. A node with no attributes leaves rc at 1.
		my_attrList = a_node.getAttributes();
		if (my_attrList != null) {
			curCount = 0;
			totalCount = my_attrList.getLength();
			while (totalCount > curCount) {
				tempNode = my_attrList.item(curCount++);
				rc = parseOfferProfileNode(tempNode, a_indent + 1);
				if (rc <= 0)
					return rc;
			}
		}
		return rc;
	}

	// parse child node
	private int parseOfferProfileNode(Node a_node, int a_indent) {
		int rc = 1;
		int objType;

		if (a_node == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(a_node, a_indent);

		String node_name = a_node.getNodeName();

		// A node without a name is skipped with success here, whereas parseData returns 0 for one.
		if (node_name == null)
			return rc;

		objType = PLKeyTable.findValue(node_name);
		switch (objType) {
		case PLKeyTable.PLIST_KEY_OFFER_PROFILE_NAME: // name
			m_name = PLReadXML.getPriceListNodeValue(a_node);
			break;
		case PLKeyTable.PLIST_KEY_OFFER_PROFILE_CODE: // code
			m_code = PLReadXML.getPriceListNodeValue(a_node);
			break;
		case PLKeyTable.PLIST_KEY_DESCRIPTION: // description
			m_descr = PLReadXML.getPriceListNodeValue(a_node);
			break;
		case PLKeyTable.PLIST_KEY_POLICY_LABELS: // policy label
			// Each policy_label element yields a new label object. It is kept only when its own parse
			// succeeds.
			PLRWOfferProfilePolicyLabelData my_policy_label_data = new PLRWOfferProfilePolicyLabelData();
			// The label parser gets the node one indent deeper. Its failure code is returned
			// unchanged, and the caller adds the profile name to the message.
			rc = my_policy_label_data.parseOfferProfilePolicyLabelData(a_node, a_indent + 1);
			if (rc <= 0)
				return rc;

			m_policy_labels.add(my_policy_label_data);
			break;
		case PLKeyTable.PLIST_KEY_XMLTEXT: // white space
			break;
		// Unknown tags are not errors; they are only dumped at the verbose debug level.
		default:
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
		// Both name and code must be non-empty; the description is optional.
		if ((m_name == null) || (m_name.length() == 0)) {
			LoadPriceList.createErrMessage("offerprofile.err.require.name");
			return -1;
		}

		if ((m_code == null) || (m_code.length() == 0)) {
			LoadPriceList.createErrMessage("offerprofile.err.require.code");
			return -1;
		}

		return 1;
	}

	// create FLIST
	int addFlist(FList a_flist) throws EBufException, IOException {
		// Validates first, then builds the profile FList and lets each policy label add itself to
		// it. The profile is appended to a_flist only after every label succeeds, so a failing
		// label leaves a_flist unchanged.
		int rc = 1; // return code
		rc = validObject(a_flist);
		if (rc <= 0) {
			appendOfferProfileName();
			return rc;
		}

		try {
			FList my_offer_profile_flist = new FList();
			SparseArray my_offer_profiles_array_sa = null;
			int arrayNum = 0; // array start number
			Poid my_offer_profile_poid = null;
			long dbPort = LoadPriceList.getDB(); // get the DB port

			// create Poid
			my_offer_profile_poid = new Poid(dbPort, ((long) -1), "/offer_profile");
			// The Poid carries id -1 and type /offer_profile, on the database number from
			// LoadPriceList.getDB().
			my_offer_profile_flist.set(FldPoid.getInst(), my_offer_profile_poid);

			my_offer_profile_flist.set(FldName.getInst(), m_name);
			my_offer_profile_flist.set(FldCode.getInst(), m_code);
			if (m_descr != null && m_descr.length() > 0)
				my_offer_profile_flist.set(FldDescr.getInst(), m_descr);

			for (int i = 0; i < m_policy_labels.size(); i++) {
				rc = ((PLRWOfferProfilePolicyLabelData) (m_policy_labels.get(i))).addFlist(my_offer_profile_flist);
				if (rc <= 0) {
					appendOfferProfileName();
					return rc;
				}
			}

			// The new entry goes at index = current size of the parent's array. For example, a
			// parent holding entries 0 and 1 gets this profile at 2. The array is set back on the
			// parent so that a newly created one gets attached.
			if (a_flist.hasField(FldOfferProfiles.getInst())) {
				my_offer_profiles_array_sa = a_flist.get(FldOfferProfiles.getInst());
				arrayNum = my_offer_profiles_array_sa.getSize();
			} else {
				my_offer_profiles_array_sa = new SparseArray();
			}
			my_offer_profiles_array_sa.add(arrayNum, my_offer_profile_flist);
			a_flist.set(FldOfferProfiles.getInst(), my_offer_profiles_array_sa);
		} catch (EBufException e) {
			LoadPriceList.createErrMessage("offerprofile.err.create.flist.fail");
			appendOfferProfileName();
			DefaultLog.log(2, "Can not create offer profile flist" + m_name + e.toString());
			throw e;
		}

		return rc;
	}

	/**********************************************************************
	 * Object to XML methods
	 **********************************************************************/

	// add object and all related properties to xml document
	int addToXMLDocument(Document a_xmlDoc, Element a_parent_elem) {
		// The offer_profile element and a trailing newline are attached to the parent before name
		// and code are checked. A profile missing either one still leaves an empty element in the
		// document when -1 is returned.
		String my_nodeName;
		int rc = 1; // return code
		int objType = PLKeyTable.PLIST_KEY_OFFER_PROFILES; // object type: offer profile
		Element offer_profile_elem = null;

		/***************
		 * offer_profile
		 ***************/

		my_nodeName = PLKeyTable.findKey(objType);
		if (my_nodeName == null)
			return 0;

		if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
			LoadPriceList.printMessage("offerprofile.write.offerprofile", m_name);

		offer_profile_elem = a_xmlDoc.createElement(my_nodeName);
		// Newline text nodes inside the element and after it keep the written XML split across
		// lines.
		offer_profile_elem.appendChild(a_xmlDoc.createTextNode("\n"));
		a_parent_elem.appendChild(offer_profile_elem);
		a_parent_elem.appendChild(a_xmlDoc.createTextNode("\n"));

		/***************
		 * offer_profile.name
		 ***************/
		// test whether required information has been included in this object
		if ((m_name == null) || (m_name.length() == 0)) {
			LoadPriceList.createErrMessage("offerprofile.err.require.name");
			appendOfferProfileName();
			return -1;
		}

		/***************
		 * offer_profile.code
		 ***************/
		// test whether required information has been included in this object
		if ((m_code == null) || (m_code.length() == 0)) {
			LoadPriceList.createErrMessage("offerprofile.err.require.code");
			return -1;
		}

		PLWriteXML.addXMLElement(offer_profile_elem, PLKeyTable.PLIST_KEY_OFFER_PROFILE_NAME, m_name);
		PLWriteXML.addXMLElement(offer_profile_elem, PLKeyTable.PLIST_KEY_OFFER_PROFILE_CODE, m_code);
		// The description is written only when non-empty, the same rule addFlist uses.
		if (m_descr != null && m_descr.length() > 0)
			PLWriteXML.addXMLElement(offer_profile_elem, PLKeyTable.PLIST_KEY_DESCRIPTION, m_descr);

		/***************
		 * offer_profile.policy_labels
		 ***************/
		for (int i = 0; i < m_policy_labels.size(); i++) {
			// Each label writes itself as a child of this profile element. The first failure stops
			// output, and elements already written stay in the document.
			rc = ((PLRWOfferProfilePolicyLabelData) (m_policy_labels.get(i))).addToXMLDocument(a_xmlDoc,
				offer_profile_elem);
			if (rc <= 0) {
				appendOfferProfileName();
				return rc;
			}
		}

		return rc;
	}
}
