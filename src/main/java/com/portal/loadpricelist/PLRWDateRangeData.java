/*
 * Models one date range of a price list: a name, a time window given either as absolute start and
 * end dates or as relative offsets with units, and its pricing as a rate, a rate tag or a list of
 * day ranges. Data comes in through the FList constructor or through parseDateRangeData from an
 * XML element. It goes out through addFlist, which first checks the range with validObject, or
 * through addToXMLDocument. Errors are reported via LoadPriceList.createErrMessage with the range
 * name appended, and a result of 0 or less tells callers to stop.
 */
package com.portal.loadpricelist;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldDateRanges;
import com.portal.pcm.fields.FldDayRanges;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRateTag;
import com.portal.pcm.fields.FldRelativeEndOffset;
import com.portal.pcm.fields.FldRelativeEndUnit;
import com.portal.pcm.fields.FldRelativeStartOffset;
import com.portal.pcm.fields.FldRelativeStartUnit;
import com.portal.pcm.fields.FldStartT;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PLRWDateRangeData
{

	PLRWDateRangeData()
	{	
            m_rate = null;
            init();
	}

	/**
	 * The flag is kept so that addFlist can choose which fields to emit and so that each parsed
	 * day range receives the same flag.
	 */
	PLRWDateRangeData(int partial_update)
	{
		m_rate = null;
		init();
		this.partial_update = partial_update;
	}

	/**
	 * Each scalar is copied only when present, so absent ones keep the init defaults, such as
	 * epoch dates and zero offsets. Problems are reported rather than thrown, which can leave a
	 * partly filled object. If the read fails before the name is set, the appended message shows
	 * ": null".
	 */
	PLRWDateRangeData(FList rangeInfo, SparseArray rateIdMap)
	{
	    m_rate = null;
	    FList rateInfo = null;
	    SparseArray rangeInfoMap = null;
	    int rateId = 0;
	    init();
	    try {	
	        if(rangeInfo.hasField(FldName.getInst())){
	            m_name = rangeInfo.get(FldName.getInst());
	        }
	        if(rangeInfo.hasField(FldStartT.getInst())){
	            m_start_t = rangeInfo.get(FldStartT.getInst());
	        }
	        if(rangeInfo.hasField(FldEndT.getInst())){
	            m_end_t = rangeInfo.get(FldEndT.getInst());
	        }
	        if(rangeInfo.hasField(FldRelativeStartOffset.getInst())){
	            m_rel_start_offset = rangeInfo.get(FldRelativeStartOffset.getInst());
	        }
	        if(rangeInfo.hasField(FldRelativeEndOffset.getInst())){
	            m_rel_end_offset = rangeInfo.get(FldRelativeEndOffset.getInst());
	        }
	        if(rangeInfo.hasField(FldRelativeStartUnit.getInst())){
	            m_rel_start_unit = rangeInfo.get(FldRelativeStartUnit.getInst());
	        }
	        if(rangeInfo.hasField(FldRelativeEndUnit.getInst())){
	            m_rel_end_unit = rangeInfo.get(FldRelativeEndUnit.getInst());
	        }
	        // The rate is either referenced by index, or split into day ranges
	        if(rangeInfo.hasField(FldRateIndex.getInst())){
	            rateId = rangeInfo.get(FldRateIndex.getInst());
	            // rateIdMap turns the stored index into the rate's FList. A null result is only
	            // reported, and no rate is set.
	            rateInfo = (FList) rateIdMap.elementAt(rateId);
	            if(rateInfo != null){
	                m_rate = new PLRWRateData(rateInfo);
	            }else{
	                LoadPriceList.createErrMessage("daterange.err.construct.cannot.find.rate");
	                appendDateRangeName();
	            }                    
	        }else if(rangeInfo.hasField(FldDayRanges.getInst())){
	            rangeInfoMap = (SparseArray) rangeInfo.get(FldDayRanges.getInst());
	            for(Enumeration e = rangeInfoMap.getKeyEnumerator(); e.hasMoreElements();){
	                // Each day range is built with the same rateIdMap, so its own rate indexes
	                // resolve against the same table. Day ranges are added in the order of the key
	                // enumerator.
	                int i = ((Integer)e.nextElement()).intValue();
	                rangeInfo = (FList) rangeInfoMap.elementAt(i);
	                PLRWDayRangeData rangeData = new PLRWDayRangeData(rangeInfo, rateIdMap);
	                m_dayRanges.addElement(rangeData);
	            }
	        }else{
	            LoadPriceList.createErrMessage("daterange.err.construct.norate");
	            appendDateRangeName();
	        }
	        
	    }
	    catch (EBufException ebufex) {
	            LoadPriceList.createErrMessage("daterange.err.construct.create.failed");
                    appendDateRangeName();
	    }
	}

	private void init()
	{
		m_name = null;
		m_rate_description = null;
		// Start and end begin as the epoch, Date(0), rather than null. validObject and
		// addToXMLDocument treat a time of 0 as not set.
		m_start_t=new Date(0);
		m_end_t=new Date(0);
		m_rel_start_offset=0;
		m_rel_end_offset = 0;
		// Unit code 0 means no unit, and addToXMLDocument writes it as "none".
		m_rel_start_unit=0;
		m_rel_end_unit=0;
		m_rate=null;
		m_dayRanges = new Vector();
	}

	private void appendDateRangeName()
	{
		// Appends the name to the last error so the user can tell which range failed. A null name
		// prints as "null".
		LoadPriceList.appendErrMessage("daterange.string", ": " + m_name);
	}

	int parseDateRangeData(Node node, int level)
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
		// Only the date-ranges element is handled; any other node is left alone and the method
		// returns 1. Attributes are parsed before children, so a child element with the same key
		// as an attribute overwrites the attribute's value.
		if(PLKeyTable.findValue(nodename) == PLKeyTable.PLIST_KEY_DATE_RANGES){
			ret = parseDateRangeAttr(node, level);
			if(ret <= 0){
                            appendDateRangeName();
                            return ret;
			}
                        if(node.hasChildNodes()){
                            nl = node.getChildNodes();
                            int len = nl.getLength();
                            for(int i = 0; i < len; i++){
                                childNode = nl.item(i);
                                ret = parseDateRangeNode(childNode, level);
                                if(ret <= 0){
                                    appendDateRangeName();
                                    return ret;
                                }
                            }

                        }
		}
		return ret;
	}

	private int parseDateRangeAttr(Node node, int level)
	{
		int ret = 1;
		NamedNodeMap map = node.getAttributes();
		if(map != null){
                    int len = map.getLength();
                    for(int i = 0; i < len; i++){
                        // Attributes pass through the same switch as child elements. This is how
                        // the relative unit attributes written by addToXMLDocument are read back.
                        ret = parseDateRangeNode(map.item(i), level + 1);
                        if(ret <= 0)
                            return ret;
                    }

		}
		return ret;
	}

	private int parseDateRangeNode(Node node, int level)
	{
		PLRWDayRangeData dayrange = null;
		int ret = 1;
		if(node == null)
			return 0;
		if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
			PLReadXML.dumpNodeInfo(node, level);
		String nodename = node.getNodeName();
		if(nodename != null){
                    switch(PLKeyTable.findValue(nodename)){
                        case PLKeyTable.PLIST_KEY_DAY_RANGES: 
                            // The nested day range inherits partial_update and is added only after
                            // it parses successfully. A failure ends parsing of this range and
                            // returns the day range's result.
                            dayrange = new PLRWDayRangeData(partial_update);
                            ret = dayrange.parseDayRangeData(node, level + 1);
                            if(ret <= 0)
                                return ret;
                            m_dayRanges.addElement(dayrange);
                            break;
                        case PLKeyTable.PLIST_KEY_RATES: 
                            m_rate = new PLRWRateData();
                            m_rate.parseRateData(node, level + 1);
                            break;
                        case PLKeyTable.PLIST_KEY_RATE_DESCRIPTION: 
                            m_rate_description = PLReadXML.getPriceListNodeValue(node);
                            break;
                        case PLKeyTable.PLIST_KEY_START_TIME: 
                            // An unreadable start time is fatal and returns -1. An unreadable end
                            // time below still returns 1 and leaves m_end_t null; validObject and
                            // addToXMLDocument both check for null before using it.
                            m_start_t = PLReadXML.getPriceListDateTimeValue(node);
                            if(m_start_t == null)
                                return -1;
                            break;
                        case PLKeyTable.PLIST_KEY_END_TIME: 
                            m_end_t = PLReadXML.getPriceListDateTimeValue(node);
                            if(m_end_t == null)
                                return 1;
                            break;
                        case PLKeyTable.PLIST_KEY_DATE_RANGE_NAME: 
                            m_name = PLReadXML.getPriceListNodeValue(node);
                            if(m_name == null){
                                LoadPriceList.createErrMessage("daterange.err.require.name");
                                return -1;
                            }
                            break;
                        case PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET: 
                            // A non-numeric offset makes new Integer throw NumberFormatException,
                            // which propagates out of this method.
                            m_rel_start_offset = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
                            break;
                        case PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET: 
                            m_rel_end_offset = new Integer(PLReadXML.getPriceListNodeValue(node)).intValue();
                            break;
                        case PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT: 
                            // Unit names map to codes: second 1, minute 2, hour 3, day 4, byte 11,
                            // kilobyte 12, megabyte 13, gigabyte 14. Matching is case-sensitive,
                            // and any other text, including "none", becomes 0. For example, "hour"
                            // gives 3, and addToXMLDocument turns 3 back into "hour".
                            String startUnit = PLReadXML.getPriceListNodeValue(node);
                            if(startUnit.equals("second"))
                                m_rel_start_unit = 1;
                            else
                            if(startUnit.equals("minute"))
                                m_rel_start_unit = 2;
                            else
                            if(startUnit.equals("hour"))
                                m_rel_start_unit = 3;
                            else
                            if(startUnit.equals("day"))
                                m_rel_start_unit = 4;
                            else
                            if(startUnit.equals("byte"))
                                m_rel_start_unit = 11;
                            else
                            if(startUnit.equals("kilobyte"))
                                m_rel_start_unit = 12;
                            else
                            if(startUnit.equals("megabyte"))
                                m_rel_start_unit = 13;
                            else
                            if(startUnit.equals("gigabyte"))
                                m_rel_start_unit = 14;
                            else
                                m_rel_start_unit = 0;
                            break;
                        case PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT: 
                            // Uses the same mapping as the start unit, stored separately so that
                            // start and end may use different units.
                            String endUnit = PLReadXML.getPriceListNodeValue(node);
                            if(endUnit.equals("second"))
                                m_rel_end_unit = 1;
                            else
                            if(endUnit.equals("minute"))
                                m_rel_end_unit = 2;
                            else
                            if(endUnit.equals("hour"))
                                m_rel_end_unit = 3;
                            else
                            if(endUnit.equals("day"))
                                m_rel_end_unit = 4;
                            else
                            if(endUnit.equals("byte"))
                                m_rel_end_unit = 11;
                            else
                            if(endUnit.equals("kilobyte"))
                                m_rel_end_unit = 12;
                            else
                            if(endUnit.equals("megabyte"))
                                m_rel_end_unit = 13;
                            else
                            if(endUnit.equals("gigabyte"))
                                m_rel_end_unit = 14;
                            else
                                m_rel_end_unit = 0;
                            break;
                        // Unknown tags are dumped only in verbose mode. Otherwise they are
                        // ignored, as XML text nodes are.
                        default:
                            if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_DUMP)
                                PLReadXML.dumpUnknownTagNode(node);
                            break;
                        case PLKeyTable.PLIST_KEY_XMLTEXT: 
                            break ;
                    }
		}
		return 1;
	}

	/**
	 * Checks run in a fixed order, and the first failure reports its message and returns -1. A
	 * time of 0 counts as unset, so mixing fails as soon as either absolute time and either
	 * relative offset are nonzero: a start date combined with an end offset of 10 is rejected.
	 */
	private int validObject(FList list)
	{
		long min_start_t = 0;
		long max_end_t = 0;
		if(m_name == null || m_name.length() == 0){
                    LoadPriceList.createErrMessage("daterange.err.require.name");
                    return -1;
		}
		if(m_start_t != null){
                    min_start_t = m_start_t.getTime();
		}
		if(m_end_t != null){
                    max_end_t = m_end_t.getTime();
		}
		if((min_start_t != 0 || max_end_t != 0) && (m_rel_start_offset != 0 || m_rel_end_offset != 0)){
                    LoadPriceList.createErrMessage("daterange.err.absolute.relative.time");
                    return -1;
		}
		// Ordering is enforced only when both absolute times are set, so a lone start or end date
		// passes.
		if(min_start_t != 0 && max_end_t != 0 && min_start_t > max_end_t){
                    LoadPriceList.createErrMessage("daterange.err.absolute.time");
                    return -1;
		}
		// Offsets are compared only when both are nonzero and share a unit. A start of 5 and an
		// end of 2, both in hours, fails, but 5 minutes to 2 hours passes because the units
		// differ.
		if(m_rel_start_offset != 0 && m_rel_end_offset != 0 && m_rel_start_unit == m_rel_end_unit && m_rel_start_offset > m_rel_end_offset){
                    LoadPriceList.createErrMessage("daterange.err.relative.time");
                    return -1;
		}
		// Sign checks come after the ordering check. A start of -3 with an end of 0 skips the
		// ordering test and fails here.
		if(m_rel_start_offset < 0){
                    LoadPriceList.createErrMessage("daterange.err.relative.start.time");
                    return -1;
		}
		if(m_rel_end_offset < 0){
                    LoadPriceList.createErrMessage("daterange.err.relative.end.time");
                    return -1;
		}
		return 1;
	}

	int addFlist(FList listFlist, FList pFlist)
		throws EBufException, IOException
	{
	    FList dateRangeFlist = null;
	    SparseArray dateRangeFlistMap = null;
	    int index = 0;
	    Enumeration e = null;
            
	    // Validation runs before any FList is built, so an invalid range adds nothing to
	    // listFlist.
	    int ret = validObject(listFlist);
	    if(ret <= 0){
	        appendDateRangeName();
	        return ret;
	    }
	    try {
	            dateRangeFlist = new FList();
	            dateRangeFlist.set(FldName.getInst(), m_name);
	            // In partial-update mode only the name and the pricing content are sent; times,
	            // offsets and units are left out.
	            if(partial_update != LoadPriceList.PLIST_PARTIAL_UPDATE){
	                dateRangeFlist.set(FldStartT.getInst(), m_start_t);
	                dateRangeFlist.set(FldEndT.getInst(), m_end_t);
	                dateRangeFlist.set(FldRelativeStartOffset.getInst(), m_rel_start_offset);
	                dateRangeFlist.set(FldRelativeEndOffset.getInst(), m_rel_end_offset);
	                dateRangeFlist.set(FldRelativeStartUnit.getInst(), m_rel_start_unit);
	                dateRangeFlist.set(FldRelativeEndUnit.getInst(), m_rel_end_unit);
	            }
	            
	            // Pricing is chosen by precedence: the rate object first, then the rate tag, then
	            // the day ranges, and only one of these is written. With no rate, no tag and no
	            // day ranges, ret stays 1 from validation and the range carries no pricing.
	            if(m_rate != null){
	                ret = m_rate.addFlist(dateRangeFlist, pFlist);
	                if(ret < 1)
	                    return ret;
	            }else
	            if(m_rate_description != null){
	                dateRangeFlist.set(FldRateTag.getInst(), m_rate_description);
	            }else{
	                e = m_dayRanges.elements();
	                PLRWDayRangeData dayrange = null;
	                while(e.hasMoreElements()){
	                    dayrange = (PLRWDayRangeData)e.nextElement();
	                    ret = dayrange.addFlist(dateRangeFlist, pFlist);
	                    if(ret <= 0){
	                        appendDateRangeName();
	                        return ret;
	                    }
	                }
	            }
	            // The new range goes at the array's current size, or at 0 when the field is
	            // absent. The array is then set back on listFlist so that a newly created one is
	            // attached.
	            if(listFlist.hasField(FldDateRanges.getInst())){
	                dateRangeFlistMap = (SparseArray) listFlist.get(FldDateRanges.getInst());
	                index = dateRangeFlistMap.getSize();
	            }else{
	                dateRangeFlistMap = new SparseArray();
	                index = 0;
	            }
	            dateRangeFlistMap.add(index, dateRangeFlist);
	            listFlist.set(FldDateRanges.getInst(), dateRangeFlistMap);
	    }
	    catch (EBufException ebufex) {
	            LoadPriceList.createErrMessage("daterange.err.create.flist.failed");
	        	appendDateRangeName();
	        	DefaultLog.log(2, "Can not create date range flist" + m_name + ebufex.toString());
	            throw ebufex;
	    }
	    return ret;
	}

	int addToXMLDocument(Document doc, Element elem)
	{
		int ret = 1;
		String nodename = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DATE_RANGES);
		if(nodename == null)
			return 0;
		Element ele = doc.createElement(nodename);
		// Both unit attributes are always written, mapping codes back to names. 0 or any
		// unrecognized code becomes "none", which parsing turns back into 0.
		if(m_rel_start_unit == 1)
			PLWriteXML.addXMLAttribute(ele, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "second");
		else
			if(m_rel_start_unit == 2)
				PLWriteXML.addXMLAttribute(ele, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "minute");
			else
				if(m_rel_start_unit == 3)
					PLWriteXML.addXMLAttribute(ele, PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "hour");
				else
					if(m_rel_start_unit == 4)
						PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "day");
					else
						if(m_rel_start_unit == 11)
							PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "byte");
						else
							if(m_rel_start_unit == 12)
								PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "kilobyte");
							else
								if(m_rel_start_unit == 13)
									PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "megabyte");
								else
									if(m_rel_start_unit == 14)
										PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "gigabyte");
									else
										PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_START_UNIT, "none");
		if(m_rel_end_unit == 1)
			PLWriteXML.addXMLAttribute(ele, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "second");
		else
			if(m_rel_end_unit == 2)
				PLWriteXML.addXMLAttribute(ele, PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "minute");
			else
				if(m_rel_end_unit == 3)
					PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "hour");
				else
					if(m_rel_end_unit == 4)
						PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "day");
					else
						if(m_rel_end_unit == 11)
							PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "byte");
						else
							if(m_rel_end_unit == 12)
								PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "kilobyte");
							else
								if(m_rel_end_unit == 13)
									PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "megabyte");
								else
									if(m_rel_end_unit == 14)
										PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "gigabyte");
									else
										PLWriteXML.addXMLAttribute(ele,PLKeyTable.PLIST_KEY_RELATIVE_END_UNIT, "none");
		ele.appendChild(doc.createTextNode("\n"));
		// The element is attached to the parent before the name is checked, so a failure below
		// still leaves it there with its unit attributes.
		elem.appendChild(ele);
		elem.appendChild(doc.createTextNode("\n"));
		if(m_name != null && m_name.length() != 0){
                    PLWriteXML.addXMLElement(ele, PLKeyTable.PLIST_KEY_DATE_RANGE_NAME, m_name);
                    // Relative offsets take priority. When either offset is nonzero, only the
                    // nonzero offsets are written and the absolute times are skipped; otherwise
                    // only times other than the epoch are written.
                    if(m_rel_start_offset != 0 || m_rel_end_offset != 0){
                        // As in validObject, offsets are compared only when they share a unit.
                        if(m_rel_start_offset > m_rel_end_offset && m_rel_end_offset != 0 && m_rel_start_unit == m_rel_end_unit){
                            LoadPriceList.createErrMessage("daterange.err.relative.time");
                            appendDateRangeName();
                            DefaultLog.log(2, "Relative start time must be less than relative end time");
                            return -1;
                        }
                        if(m_rel_start_offset != 0)
                            PLWriteXML.addXMLIntElement(ele, PLKeyTable.PLIST_KEY_RELATIVE_START_OFFSET, m_rel_start_offset);
                        if(m_rel_end_offset != 0)
                            PLWriteXML.addXMLIntElement(ele, PLKeyTable.PLIST_KEY_RELATIVE_END_OFFSET, m_rel_end_offset);
                    }else{
                        // Both times must be set and not the epoch before they are compared, so a
                        // range with only an end time passes.
                        if(m_start_t != null && m_start_t.getTime() != 0 && m_end_t != null && m_end_t.getTime() != 0 && m_start_t.getTime() > m_end_t.getTime()){
                                LoadPriceList.createErrMessage("daterange.err.absolute.time");
                                appendDateRangeName();
                                DefaultLog.log(2, "Start time must be less than end time");
                                return -1;
                        }
                        if(m_start_t != null && m_start_t.getTime() != 0)
                                PLWriteXML.addXMLDateTimeElement(ele, PLKeyTable.PLIST_KEY_START_TIME,m_start_t);
                        if(m_end_t != null && m_end_t.getTime() != 0)
                                PLWriteXML.addXMLDateTimeElement(ele, PLKeyTable.PLIST_KEY_END_TIME,m_end_t);
                    }
                    // A rate object is written instead of the day ranges. Day ranges are written
                    // in order, and the first failure stops output with the name appended.
                    if(m_rate != null){
                        ret = m_rate.addToXMLDocument(doc, ele);
                        if(ret <= 0){
                            appendDateRangeName();
                            return ret;
                        }
                    }else{
                        Enumeration e = m_dayRanges.elements();
                        PLRWDayRangeData dayrange = null;
                        while(e.hasMoreElements()){
                            dayrange = (PLRWDayRangeData)e.nextElement();
                            ret = dayrange.addToXMLDocument(doc, ele);
                            if(ret <= 0){
                                appendDateRangeName();
                                return ret;
                            }
                        }
                    }

		} else{
                    LoadPriceList.createErrMessage("daterange.err.require.name");
                    appendDateRangeName();
                    return -1;
		}
		return ret;
	}

        
// FIELDS
	private String m_name;
	/**
	 * The epoch (time 0) means the absolute start is not set.
	 */
	private Date m_start_t;
	private Date m_end_t;
	private int m_rel_start_offset;
	private int m_rel_end_offset;
	/**
	 * Unit codes are 0 for none, 1 to 4 for second through day, and 11 to 14 for byte through
	 * gigabyte, as mapped in parseDateRangeNode.
	 */
	private int m_rel_start_unit;
	private int m_rel_end_unit;
	/**
	 * When set, this takes precedence over m_rate_description and m_dayRanges in addFlist, and
	 * over m_dayRanges in addToXMLDocument.
	 */
	private PLRWRateData m_rate;
	/**
	 * Holds PLRWDayRangeData objects in the order they were read.
	 */
	private Vector m_dayRanges;
	private String m_rate_description;
	/**
	 * Compared with LoadPriceList.PLIST_PARTIAL_UPDATE in addFlist and passed to each parsed day
	 * range. It is 0 unless set by the int constructor.
	 */
	private int partial_update;
}
