/*
 * Holds one day range of a price list: a name, bit masks for days of week, days of month and
 * months of year, a delete flag, and then either one rate, a rate description tag or a list of
 * time-of-day ranges. An instance is filled in one of two ways: from a database FList together
 * with the prices array, or from an XML DOM node through parseDayRangeData. It is written back out
 * in one of two ways: as an FList appended to the caller's day ranges array with addFlist, or as a
 * day range element with addToXMLDocument. Failures record a LoadPriceList error message, add the
 * day range name to it, and return 0 or less. Static helpers convert between bit indexes and day
 * names, month names or dates.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDayRanges;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRateTag;
import com.portal.pcm.fields.FldTodRanges;
import com.portal.pcm.fields.FldValidDom;
import com.portal.pcm.fields.FldValidDow;
import com.portal.pcm.fields.FldValidMoy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWDayRangeData {
		private String	m_name;
		private String 	m_rate_description;
		
		/**
		 * The bit positions follow the index helpers below: bit 0 is Sun, bit 6 is Sat.
		 */
		private int	m_dow;		/* The bit flag for the days of week */
		/**
		 * Bit 0 is Jan and bit 11 is Dec.
		 */
		private int	m_moy;		/* The bit flag for the months of the year */
		/**
		 * Bit 0 is the 1st and bit 30 is the 31st.
		 */
		private int	m_dom;		/* The bit flag for the days of the month */
		private boolean	m_delete;	/* The flag to indicate the day range object needs to be deleted */

		/* the is_xxx_present flag is for partial update validation */
		private boolean	is_dow_present = false;
		private boolean is_moy_present = false;
		private boolean	is_dom_present = false;
		/**
		 * Compared with LoadPriceList.PLIST_PARTIAL_UPDATE in addFlist, and also passed to every
		 * time-of-day range parsed from XML.
		 */
		private int	partial_update = 0;
		/**
		 * When non-null this takes precedence over m_rate_description and m_todRanges in addFlist,
		 * and over m_todRanges in addToXMLDocument.
		 */
		private PLRWRateData m_rate;
		/**
		 * Holds PLRWTodRangeData entries in the order they were read.
		 */
		private Vector	m_todRanges;
		
		PLRWDayRangeData()
		{
			init();
		}
			
		PLRWDayRangeData(int partial) {
			init();
			partial_update = partial;
		}
		
		/**
		 * Fields absent from rw_item keep the defaults set by init. Failures only record a message
		 * and return early, so the caller still gets an object, possibly with no rate and no
		 * time-of-day ranges.
		 */
		PLRWDayRangeData(FList rw_item, SparseArray prices)
		{	
			init();
			try{
				if (rw_item.hasField(FldName.getInst()))
					m_name = (String) rw_item.get(FldName.getInst());
				if (rw_item.hasField(FldValidDow.getInst()))
					m_dow = rw_item.get(FldValidDow.getInst());
				if (rw_item.hasField(FldValidMoy.getInst()))
					m_moy = rw_item.get(FldValidMoy.getInst());
				if (rw_item.hasField(FldValidDom.getInst()))
					m_dom = rw_item.get(FldValidDom.getInst());
				
				SparseArray todranges;
				FList t_rw;
				//depend on if it has "FldRateIndex, it could build m_rate or m_todRanges
				if (rw_item.hasField(FldRateIndex.getInst()))
				{
				  // The rate index selects an element of the prices array passed by the caller.
				  int ndx = (int) rw_item.get(FldRateIndex.getInst());
				  t_rw = (FList) prices.elementAt(ndx);
				  if(t_rw==null)
				  {
					  LoadPriceList.createErrMessage("dayrange.err.construct.cannot.find.rate");
					  appendDayRangeName();
					  return ;
				  }
				  m_rate =new PLRWRateData(t_rw);
				}
				else if (rw_item.hasField(FldTodRanges.getInst())) {
					//parse FldTodRanges and its array
					FList element;

					// Every time-of-day range receives the same prices array so it can resolve its
					// own rate references.
					todranges = (SparseArray) rw_item.get(FldTodRanges.getInst());
					Enumeration et = todranges.getKeyEnumerator();
					Integer index = null;
					while ( et.hasMoreElements() ) {
						index =(Integer) et.nextElement();
						element =(FList) todranges.elementAt(index);
						PLRWTodRangeData todRange =new PLRWTodRangeData(element,prices);
						m_todRanges.addElement(todRange);       
					}	  
				}
				
				else {
					// Neither a rate index nor time-of-day ranges exist, so no pricing is
					// attached.
					LoadPriceList.createErrMessage("dayrange.err.construct.norate");
					appendDayRangeName();
					return ;
				}
			}
			catch (EBufException e) {
				// The exception is reported but not rethrown, unlike in addFlist.
				LoadPriceList.createErrMessage("dayrange.err.construct.create.failed");
				appendDayRangeName();
				return ;
			}
		}
		
		/**
		 * With the defaults every bit is set in each mask (7, 31 and 12 bits), so a range with no
		 * restrictions matches every day. partial_update is not touched here, which is why the
		 * partial constructor sets it after this call.
		 */
		private void init() {
			m_name = null;
			m_rate_description = null;
			
			m_dow = 0x7F;
			m_dom = 0x7FFFFFFF;
			m_moy = 0x0FFF;
			m_delete = false;
	
			is_dow_present = false;
			is_dom_present = false;
			is_moy_present = false;
			m_rate= null;
			m_todRanges = new Vector();
		}
		
		/**
		 * When m_name is still null, the concatenation gives ": null".
		 */
		private void appendDayRangeName() {
			LoadPriceList.appendErrMessage("dayrange.string", new String(": " + m_name));
		}
		
		/**
		 * Returns 1 for a node whose name is not the day ranges key, which ignores that node.
		 * Returns 0 for a null node, a null name, or a failure while parsing attributes or
		 * children.
		 */
		int parseDayRangeData(Node pc,int indent)
		{
			int ret = 1;
			
			if (pc == null)
				return 0;
			
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) 
				PLReadXML.dumpNodeInfo(pc, indent);

			String name = pc.getNodeName();
			if (name == null)  {
				return 0;
			}
			
			int id = PLKeyTable.findValue(name);
			switch (id)	{
			case PLKeyTable.PLIST_KEY_DAY_RANGES:
				// DayRange
				if (parseDayRangeAttr(pc, indent) == 0)
				{
					appendDayRangeName();
					return 0;
				}
				// Attributes are applied before child elements and both go through
				// parseDayRangeNode, so a child element overrides an attribute of the same key.
				if (pc.hasChildNodes()) {
					NodeList nl = pc.getChildNodes();
					int count = nl.getLength();
					// The first failing child stops the loop. Children with unknown names are
					// skipped by the default case of parseDayRangeNode.
					for (int ii =0; ii < count; ii++) {
						ret = parseDayRangeNode(nl.item(ii), indent);
						if (ret == 0) {
							appendDayRangeName();
							return 0;
						}
					}
				}
				break;
			default:
				break;
			}
			
			return 1;
		}
		
		/**
		 * Stops at the first attribute that fails and returns 0. With no attributes it returns 1.
		 * The indent value only affects the debug dump.
		 */
		private int parseDayRangeAttr(Node pc, int indent)
		{
			int ret = 1;
			NamedNodeMap pcb;

			pcb = pc.getAttributes();
			if (pcb != null) {
				int count = pcb.getLength();
				for (int zz = 0; zz < count; zz++) {
					ret = parseDayRangeNode(pcb.item(zz), indent+1);
					if (ret == 0)
						return ret;
				}
			}
			return ret;
		}
		
		/**
		 * A null node fails with 0, but a node with a null name is accepted with 1.
		 */
		private int parseDayRangeNode(Node pc, int indent)
		{
			if (pc == null)
				return 0;
			
			if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) 
				PLReadXML.dumpNodeInfo(pc, indent);	
			
			String name = pc.getNodeName();
			if (name == null)
				return 1;
			
			int id = PLKeyTable.findValue(pc.getNodeName());
			switch (id) {
				case PLKeyTable.PLIST_KEY_DAY_RANGE_NAME:
					// A null value fails the parse, which makes the name mandatory.
					m_name = PLReadXML.getPriceListNodeValue(pc);

					if (m_name == null)
						{
						LoadPriceList.createErrMessage("dayrange.err.require.name");
						return 0;
						}
					break;
				case PLKeyTable.PLIST_KEY_DAYS_OF_WEEK:
					String elemval = PLReadXML.getPriceListNodeValue(pc);
					// The second argument is the highest bit index of each mask: 6 here, 30 for
					// days of month and 11 for months. The matching present flag lets a partial
					// update write this mask.
					m_dow = PLReadXML.getBitValueFromString(elemval,6);
					is_dow_present = true;
					break;
				case PLKeyTable.PLIST_KEY_DAYS_OF_MONTH:
					elemval = PLReadXML.getPriceListNodeValue(pc);
					m_dom = PLReadXML.getBitValueFromString(elemval,30);
					is_dom_present = true;
					break;
				case PLKeyTable.PLIST_KEY_MONTHS_OF_YEAR:
					elemval = PLReadXML.getPriceListNodeValue(pc);
					m_moy = PLReadXML.getBitValueFromString(elemval,11);
					is_moy_present = true;
					break;
				case PLKeyTable.PLIST_KEY_TOD_RANGES:
					// If a time-of-day range fails to parse, the whole day range fails and that
					// range is not added.
					PLRWTodRangeData todRange = new PLRWTodRangeData( partial_update );
					if (todRange.parseTodRangeData(pc,indent+1) <= 0)
						return 0;
					m_todRanges.addElement(todRange);
					break;
				case PLKeyTable.PLIST_KEY_DELETE:
					m_delete = true;
					break;
				case PLKeyTable.PLIST_KEY_RATES:
					// Each Rates element replaces any rate parsed earlier.
					m_rate = new PLRWRateData();
					m_rate.parseRateData(pc, indent+1);
					break;
				case PLKeyTable.PLIST_KEY_RATE_DESCRIPTION:
					m_rate_description = PLReadXML.getPriceListNodeValue(pc);
					break;
				case PLKeyTable.PLIST_KEY_XMLTEXT:
					break; // would be a value for an attrb which we skip
				default:
					if (LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP) 
						PLReadXML.dumpUnknownTagNode(pc);
					break;
				}
		
			return 1;
		}
		
		/* Getting the index of the day of the week bit flag,
		 * (Sun, Mon, Tue, Wed, Thu, Fri, Sat) = (0, 1, 2, 3, 4, 5, 6) 
		 */
		static int getDayofWeekBitIndex(String day_of_week)
		{	
			// Matching is by case-sensitive prefix, so "Sunday" gives 0 and "sun" gives -1. A null
			// argument throws NullPointerException.
			if (day_of_week.startsWith("Sun"))
				return 0;
			if (day_of_week.startsWith("Mon"))
				return 1;
			if (day_of_week.startsWith("Tue"))
				return 2;
			if (day_of_week.startsWith("Wed"))
				return 3;
			if (day_of_week.startsWith("Thu"))
				return 4;
			if (day_of_week.startsWith("Fri"))
				return 5;
			if (day_of_week.startsWith("Sat"))
				return 6;
			return -1;
		}
		
		/* Getting the index of the month of the year bit flag,
		 * (Jan, Feb, Mar..., Dec) = (0, 1, 2..., 11)
		 */
		static int getMonthofYearBitIndex(String month_of_year)
		{
			// Same prefix rule as the day-of-week helper: "March" gives 2 and any unmatched text
			// gives -1.
			if (month_of_year.startsWith("Jan"))
				return 0;
			if (month_of_year.startsWith("Feb"))
				return 1;
			if (month_of_year.startsWith("Mar"))
				return 2;
			if (month_of_year.startsWith("Apr"))
				return 3;
			if (month_of_year.startsWith("May"))
				return 4;
			if (month_of_year.startsWith("Jun"))
				return 5;
			if (month_of_year.startsWith("Jul"))
				return 6;
			if (month_of_year.startsWith("Aug"))
				return 7;
			if (month_of_year.startsWith("Sep"))
				return 8;
			if (month_of_year.startsWith("Oct"))
				return 9;
			if (month_of_year.startsWith("Nov"))
				return 10;
			if (month_of_year.startsWith("Dec"))
				return 11;
			return -1;
		}
		
		/* Getting the index of a specific date of the month bit flag
		 * (1, 2, 3, ..., 31) = (0, 1, 2, ..., 30)
		 */
		static int getDayofMonthBitIndex(String day_of_month)
		{
			String num = null;
			int dayofmonth = 0;
			// Only the text before a hyphen is parsed, so "5-10" gives "5" and returns 4. A hyphen
			// at position 0 keeps the whole string, so "-3" parses to -3 and returns -1.
			int index = day_of_month.indexOf("-");
			if (index <= 0)
				num = day_of_month;
			else 
				num = day_of_month.substring(0, index);
			// Text that is not a number throws NumberFormatException, and nothing here catches it.
			dayofmonth = Integer.parseInt(num);
			if (dayofmonth >= 1 && dayofmonth <= 31)
				return dayofmonth-1;
			else
				return -1;		
		}
	
		/* Getting the string value for the day of the week represented by
		* the bit index. (0, 1, 2, 3, 4, 5, 6) = (Sun, Mon, Tue, Wed, Thu, Fri, Sat)	 
		 */
		static String getDayofWeekFromIndex(int index)
		{
			// Reverses getDayofWeekBitIndex. Any index outside 0..6 gives null.
			switch(index) {
		    	case 0:
		    		return new String("Sun");
		    	case 1:
		    		return new String("Mon");
		    	case 2:
		    		return new String("Tue");
		    	case 3:
		    		return new String("Wed");
		    	case 4:
		    		return new String("Thu");
		    	case 5:
		    		return new String("Fri");
		    	case 6:
		    		return new String("Sat");
		    	default: 
		    		return null;
			}
		}
		
		/* Getting the string value for the month of the year represented by
		* the bit index. (0, 1, 2, ..., 11) = (Jan, Feb, Mar, ..., Dec)	 
		 */
		static String getMonthofYearFromIndex(int index)
		{
			// Reverses getMonthofYearBitIndex. Any index outside 0..11 gives null.
			switch(index) {
		    	case 0:
		    		return new String("Jan");
		    	case 1:
		    		return new String("Feb");
		    	case 2:
		    		return new String("Mar");
		    	case 3:
		    		return new String("Apr");
		    	case 4:
		    		return new String("May");
		    	case 5:
		    		return new String("Jun");
		    	case 6:
		    		return new String("Jul");
		    	case 7:
		    		return new String("Aug");
		    	case 8:
		    		return new String("Sep");
		    	case 9:
		    		return new String("Oct");
		    	case 10:
		    		return new String("Nov");
		    	case 11:
		    		return new String("Dec");
		    	default: 
		    		return null;
			}
		}
		
		/* Getting the string value for the date of the month represented by
		* the bit index. (0, 1, 2, ..., 30) = (1, 2, 3, ..., 31)	 
		 */
		static String getDayofMonthFromIndex(int index)
		{
			String ret;
			
			// Index 30 gives "31". Negative indexes and indexes above 30 give null.
			if (index >= 0 && index <= 30) {
				ret = String.valueOf(index+1);
				return ret;
			} else
				return null;
				
		}
				
		private int validObject(FList rw_item)
		{
			// A name is required for both output paths. An empty string is rejected just like
			// null.
			if (m_name == null || m_name.length() == 0)
			{
				LoadPriceList.createErrMessage("dayrange.err.require.name");
				return 0;
			}
			return 1;
		}
				
		/**
		 * Builds one day range FList and appends it to the FldDayRanges array of rw_item. On any
		 * failure it returns early, before the append, so rw_item keeps its previous day ranges.
		 */
		int addFlist(FList rw_item, FList prices)
			throws EBufException, IOException
		{
			int ret = 1;
		
			ret = validObject(rw_item);

			if (ret <= 0)
			{
				appendDayRangeName();
				return ret;
			}
		
			try {
				FList t_rw = new FList();
				t_rw.set(FldName.getInst(), m_name);

				if (m_delete)
					t_rw.set(FldDeletedFlag.getInst(), 1);
							
				// In partial update mode a mask is written only if its XML element was present. In
				// any other mode all three masks are written, including the all-days defaults.
				if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE || is_dow_present) {
					t_rw.set(FldValidDow.getInst(), m_dow);
				}

				if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE || is_moy_present) {
					t_rw.set(FldValidMoy.getInst(), m_moy);
				}

				if (partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE || is_dom_present) {
					t_rw.set(FldValidDom.getInst(), m_dom);
				}
				
				if ( m_rate!=null )
				{
					// The rate writes its fields into t_rw and can use prices to resolve
					// references.
					ret = m_rate.addFlist(t_rw, prices);
					if (ret < 1)
						{
							appendDayRangeName();
							return ret;
						}
				}
				else if ( m_rate_description!=null){
					t_rw.set(FldRateTag.getInst(), m_rate_description);
				}
				else{
					// Reached only when there is neither a rate nor a rate description. With an
					// empty vector, t_rw carries no pricing, and the loop stops at the first range
					// that fails.
					for (Enumeration e = m_todRanges.elements(); e.hasMoreElements();)
						{
						ret = ((PLRWTodRangeData) e.nextElement()).addFlist(t_rw, prices);	
						if (ret <= 0) {
							appendDayRangeName();
							return ret;
						}
					}
				}	
				int valuei =0;
				SparseArray d_array = null;
				// The new entry goes at index getSize(). For example, an existing array of size 2
				// receives it at index 2, and a missing array is created and receives it at 0.
				if (rw_item.hasField(FldDayRanges.getInst()))
				{
					d_array = (SparseArray)rw_item.get(FldDayRanges.getInst());
					valuei = d_array.getSize();
				}
				else 
				{
					d_array= new  SparseArray();
					valuei = 0;
				}
				d_array.add(valuei, t_rw);
				rw_item.set(FldDayRanges.getInst(), d_array);
			}
			catch (EBufException ee) {
				LoadPriceList.createErrMessage("dayrange.err.create.flist.failed");
				appendDayRangeName();
				DefaultLog.log(2, "Can not create day range flist" + m_name + ee.toString());
				// After reporting, the exception is rethrown to the caller.
				throw ee;
			}
		
			return ret;
		}
		
		private void addXMLMOYElement(Element root, int moy)
		{
			String ret;
		
			/* Restriction to month of the year */
			ret = PLWriteXML.setStringFromBitValue(moy, 11);
			// Uses the same bit width, 11, as parsing months, so writing a mask and reading it
			// back gives the same value.
			PLWriteXML.addXMLElement(root, PLKeyTable.PLIST_KEY_MONTHS_OF_YEAR, ret);
		}
		
		private void addXMLDOWElement(Element root, int dow)
		{
			String ret;
		
			/* Restriction to day of the week */
			ret = PLWriteXML.setStringFromBitValue(dow, 6);
			PLWriteXML.addXMLElement(root, PLKeyTable.PLIST_KEY_DAYS_OF_WEEK, ret);
		}
		
		private void addXMLDOMElement(Element root, int dom)
		{
			String ret;
		
			/* Restriction to day of the month */
			ret = PLWriteXML.setStringFromBitValue(dom, 30);
			PLWriteXML.addXMLElement(root, PLKeyTable.PLIST_KEY_DAYS_OF_MONTH, ret);
		}
		
		int addToXMLDocument(Document doc, Element root)
		{
			String ret;
			int retcode = 1;
			/* Day Range details <DayRange> */
			
			ret = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DAY_RANGES);
			if (ret == null) return 0;
			
			// The element is attached to root before the name check, so a missing name still
			// leaves an empty day range element in the document.
			Element drange = doc.createElement(ret);
			drange.appendChild(doc.createTextNode("\n"));
			root.appendChild(drange);
			root.appendChild(doc.createTextNode("\n"));
			
			/* Required field */
			if (m_name == null || m_name.length() == 0)
			{
				LoadPriceList.createErrMessage("dayrange.err.require.name");
				appendDayRangeName();
				return -1;
			}
			else 
			{
				PLWriteXML.addXMLElement(drange, PLKeyTable.PLIST_KEY_DAY_RANGE_NAME, m_name);
				
				// A zero mask is written as all bits set, and the field itself is changed too. For
				// example, m_dow 0 becomes 0x7F, which lists all seven days.
				if (m_dow == 0)
					m_dow = 0x7F;
				if (m_dom == 0)
					m_dom = 0x7FFFFFFF;
				if (m_moy == 0)
					m_moy = 0x0FFF;
				addXMLDOWElement(drange, m_dow);
				addXMLDOMElement(drange, m_dom);
				addXMLMOYElement(drange, m_moy);
				
				if ( m_rate!=null )
				{
					retcode =m_rate.addToXMLDocument(doc,drange);
					if (retcode <= 0) {
						appendDayRangeName();
						return retcode;	
					}
				}
				else 
				{
					// When m_rate is null, every time-of-day range is written under drange. An
					// empty vector writes no pricing and still returns 1.
					for (Enumeration e = m_todRanges.elements(); e.hasMoreElements();)
						{
						retcode = ((PLRWTodRangeData) e.nextElement()).addToXMLDocument( doc,drange);
						if (retcode <= 0)
							{
								appendDayRangeName();
								return retcode;
							}
						}
				}
			}
			return 1;
		}
	}
