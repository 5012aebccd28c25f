/*
 * Holds one offer-profile tier, made of a required status label and optional start and end ranges,
 * and moves it between a portal FList, the source XML tree and an output XML document. The FList
 * constructor or parseOfferProfileTierData fills the three fields. addFlist then appends them as a
 * new element of a policy label's FTiers array, and addToXMLDocument writes them as a tier element
 * under a given root. Methods return 1 on success and 0 or a negative value on failure, adding the
 * status label to the error message built through LoadPriceList.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldStatusLabel;
import com.portal.pcm.fields.FldTierEndRange;
import com.portal.pcm.fields.FldTierStartRange;
import com.portal.pcm.fields.FldTiers;

import java.io.IOException;
import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWOfferProfileTierData {

	/**
	 * Required on output: validObject and addToXMLDocument both reject a null label with -1.
	 */
	private String m_status_label;
	/**
	 * The ranges stay null when absent, and null ranges are left out of both the flist and the XML
	 * output.
	 */
	private BigDecimal m_tier_start_range;
	private BigDecimal m_tier_end_range;

	PLRWOfferProfileTierData() {
		init();
	}

	/**
	 * Each field is copied only when present in the flist. If an EBufException interrupts, fields
	 * read before it keep their values and the rest stay null from init.
	 */
	PLRWOfferProfileTierData(FList tier_flist) {
		init();
		try {
			if (tier_flist.hasField(FldStatusLabel.getInst()))
				m_status_label = (String) tier_flist.get(FldStatusLabel
						.getInst());
			if (tier_flist.hasField(FldTierStartRange.getInst()))
				m_tier_start_range = (BigDecimal) tier_flist
						.get(FldTierStartRange.getInst());
			if (tier_flist.hasField(FldTierEndRange.getInst()))
				m_tier_end_range = (BigDecimal) tier_flist
						.get(FldTierEndRange.getInst());
		} catch (EBufException ex) {
			appendStatusLabelName();
			LoadPriceList.createErrMessage("tier.err.construct.create.fail");
		}
	}

	private void init() {
		m_status_label = null;
		m_tier_start_range = null;
		m_tier_end_range = null;
	}

	private void appendStatusLabelName() {
		LoadPriceList.appendErrMessage("statuslabel.string", ": "
				+ m_status_label);
	}

	// /////////////////////////////////////////////////////////////////////
	// Methods for read setting from Source XML file.
	// /////////////////////////////////////////////////////////////////////

	int parseOfferProfileTierData(Node nd, int depth) {
		// Starts at 1, so a node that is not a tier tag, or a tier with no attributes or children,
		// still counts as success.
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

		// if tag is tier node, parse subtags
		if (PLKeyTable.findValue(node_name) == PLKeyTable.PLIST_KEY_TIERS) {
			// parse attributes of "tier" first
			return_status = parseOfferProfileTierAttr(nd, depth);
			// An attribute failure stops before any child is parsed.
			if (return_status <= 0) {
				appendStatusLabelName();
				return return_status;
			}

			// parse sub tags of "tier"
			if (nd.hasChildNodes()) {
				NodeList childs = nd.getChildNodes();
				int sz = childs.getLength();
				// Attributes and child elements both go through parseOfferProfileTierNode, so a
				// value may come from either form. Because attributes are parsed first, a child
				// element with the same key overwrites the attribute's value.
				for (int i = 0; i < sz; i++) {
					return_status = parseOfferProfileTierNode(childs.item(i),
							depth);
					if (return_status <= 0) {
						appendStatusLabelName();
						return return_status;
					}
				}
			}
		}

		return return_status;
	}

	private int parseOfferProfileTierAttr(Node nd, int depth) {
		int return_status = 1;
		int i = 0;

		NamedNodeMap attrs = nd.getAttributes();
		if (attrs != null) {
			int sz = attrs.getLength();
			for (; i < sz; i++) {
				return_status = parseOfferProfileTierNode(attrs.item(i),
						depth + 1);
				if (return_status <= 0)
					return return_status;
			}
		}
		return return_status;
	}

	private int parseOfferProfileTierNode(Node nd, int depth) {
		// Only a null node returns 0. Unknown tags, text nodes and nameless nodes all return 1, so
		// they never abort the parse.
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
		// tag "statuslabel"
		case PLKeyTable.PLIST_KEY_STATUS_LABEL:
			m_status_label = PLReadXML.getPriceListNodeValue(nd);
			break;

		// tag "tier start range "
		case PLKeyTable.PLIST_KEY_TIER_START_RANGE:
			// The BigDecimal constructor throws NumberFormatException on non-numeric text, and
			// nothing in this class catches it.
			m_tier_start_range = new BigDecimal(PLReadXML.getPriceListNodeValue(nd));
			break;

		// tag "tier end range"
		case PLKeyTable.PLIST_KEY_TIER_END_RANGE:
			m_tier_end_range = new BigDecimal(PLReadXML.getPriceListNodeValue(nd));
			break;

		// comment tag
		case PLKeyTable.PLIST_KEY_XMLTEXT:
			// do nothing
			break;

		// default case
		default:
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
				PLReadXML.dumpUnknownTagNode(nd);
			break;
		}

		return return_status;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Methods for write setting to portal XML document.
	// ///////////////////////////////////////////////////////////////////////////
	private int validObject(FList policy_label) {
		// The policy_label argument is not consulted; only the status label decides validity.
		if (m_status_label == null) {
			LoadPriceList.createErrMessage("tier.err.require.statuslabel");
			return -1;
		}

		return 1;
	}

	int addFlist(FList policy_label) throws EBufException, IOException {
		int return_status = 1;
		FList tier_flist;

		return_status = validObject(policy_label);
		if (return_status <= 0) {
			appendStatusLabelName();
			return return_status;
		}

		try {
			tier_flist = new FList();

			// set status_label
			tier_flist.set(FldStatusLabel.getInst(), m_status_label);

			// set tier start range
			if (m_tier_start_range != null) {
				tier_flist.set(FldTierStartRange.getInst(), m_tier_start_range);
			}

			// set tier end range
			if (m_tier_end_range != null) {
				tier_flist.set(FldTierEndRange.getInst(), m_tier_end_range);
			}

			// The index is the array's current size, so the tier is appended after the existing
			// ones. For example, with tiers at keys 0 and 1, size is 2 and the new tier goes to
			// key 2.
			int idx = 0;
			SparseArray tier_array = null;
			if (policy_label.hasField(FldTiers.getInst())) {
				tier_array = (SparseArray) policy_label
						.get(FldTiers.getInst());
				idx = tier_array.getSize();
			} else
				tier_array = new SparseArray();

			tier_array.add(idx, tier_flist);

			// Setting the array back attaches a newly created array to the policy label.
			policy_label.set(FldTiers.getInst(), tier_array);

		} catch (EBufException ex) {
			LoadPriceList.createErrMessage("tier.err.create.flist.fail");
			appendStatusLabelName();
			DefaultLog
					.log(2,
							"Can not create offer profile tier flist"
									+ m_status_label + ex.toString());
			// Rethrown after logging so the caller also sees the failure.
			throw ex;
		}
		return return_status;
	}

	int addToXMLDocument(Document doc, Element root_ele) {
		int return_status = 1;
		String node_name = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_TIERS);
		if (node_name == null) {
			return 0;
		}
		// The tier element and a trailing newline are attached to the root before the label check.
		// A -1 return therefore leaves an empty tier element in the document.
		Element tier_ele = doc.createElement(node_name);
		tier_ele.appendChild(doc.createTextNode("\n"));
		root_ele.appendChild(tier_ele);
		root_ele.appendChild(doc.createTextNode("\n"));

		if (m_status_label == null) {
			LoadPriceList.createErrMessage("tier.err.require.statuslabel");
			appendStatusLabelName();
			return -1;
		}

		PLWriteXML.addXMLElement(tier_ele, PLKeyTable.PLIST_KEY_STATUS_LABEL,
				m_status_label);

		// Ranges are written as doubles, so any BigDecimal precision beyond a double's is lost in
		// the XML.
		if(m_tier_start_range != null)
			PLWriteXML.addXMLDoubleElement(tier_ele,
				PLKeyTable.PLIST_KEY_TIER_START_RANGE, m_tier_start_range.doubleValue());

		if(m_tier_end_range != null)
			PLWriteXML.addXMLDoubleElement(tier_ele,
				PLKeyTable.PLIST_KEY_TIER_END_RANGE, m_tier_end_range.doubleValue());

		return return_status;
	}
}
