/*
 * Converts a price list FList into XML. createXMLDocument walks the FList's arrays and wraps each
 * element in a PLRW data class, whose addToXMLDocument appends its XML under one price-list root.
 * writePriceListToXMLFile then writes the result as UTF-8 to a file or to standard output. When
 * PLDBOperation.xmlFileName is set, a second pipeline document with an IFW/RecordSet root is built
 * alongside it and written to that file. The static add helpers create nodes in the static doc and
 * pipelineDoc fields, so writePriceListToXMLFile must create those documents before any helper
 * runs. Tag and attribute names come from PLKeyTable, and a key it cannot resolve is silently
 * skipped.
 */
package com.portal.loadpricelist;

import com.portal.pcm.ArrayField;
import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBestPricing;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDependencies;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldOfferProfiles;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldSponsorships;
import com.portal.pcm.fields.FldTransitions;
import com.portal.pcm.fields.FldZonemaps;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance holds one FList to convert, but the document fields are static, so instances are
 * not independent of one another.
 */
public class PLWriteXML {
	
	/**
	 * The FList to convert; which of its array fields are present decides which sections appear in
	 * the output, and both createXMLDocument variants return 0 when it is null.
	 */
	private FList wtFlist;
    
    /**
     * Price list document that the static add helpers write into; being static, it is shared by
     * every instance and replaced each time writePriceListToXMLFile runs.
     */
    private static Document doc = null;
    /**
     * Stays null unless PLDBOperation.xmlFileName was set when a write built its documents;
     * addIfwRateplanElement and addIfwDiscModelElement need it non-null.
     */
    private static Document pipelineDoc = null; //for pipeline xml document.
    
    /**
     * Value of the root's version attribute; if it is still null when a document is created it is
     * set to "7.2", and that default then stays for later writes from this instance.
     */
    private String targetVersion;
    /**
     * Selects the single object type written in batch mode; the batch createXMLDocument calls
     * equals on it, so it must be set through setObjType before a batch-mode write.
     */
    private String objType;
    
    public PLWriteXML() {
		super();
	}

	/**
	 * Clearing the static documents here affects every instance, not only the new one.
	 */
	public PLWriteXML(FList wtFlist) {
		super();
		this.wtFlist = wtFlist;
        doc = null;
		pipelineDoc = null;
	}
	
	/**
	 * Writes with LoadPriceList.NO_CONVERT and maps any positive exit code to true; 0 or a
	 * negative code from stream setup or document building gives false.
	 */
	public boolean writeFlistToXMLFile(String fileName) {
		if ( writePriceListToXMLFile(fileName, LoadPriceList.NO_CONVERT) > 0 ) {
			return true;
		}
		return false;
	}
	/**
	 * Replaces the held FList before writing, so later calls without an FList argument reuse this
	 * one.
	 */
	public boolean writeFlistToXMLFile(FList flist, String fileName) {
		this.wtFlist = flist;
		return writeFlistToXMLFile(fileName);
	}
	
	public FList getFlist() {
		return wtFlist;
	}

	public void setFlist(FList wtFlist) {
		this.wtFlist = wtFlist;
	}

    /**
     * Appends an element named by PLKeyTable's text for key, holding value as text, followed by a
     * newline text node; an unknown key adds nothing. It uses the static doc, so it only works
     * after writePriceListToXMLFile has created it.
     */
    static void addXMLIntElement(Element node, int key, int value) {
	String keyStr = PLKeyTable.findKey(key);
	Integer ival  = new Integer(value);

	if (keyStr == null) {
	    return;
	}

	Element keyNode = doc.createElement(keyStr);
	keyNode.appendChild(doc.createTextNode(ival.toString()));
	node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }

    /**
     * Like addXMLIntElement, but the text is always plain decimal: Double.toString gives
     * scientific notation for magnitudes from 10^7 up or below 10^-3, such as 1.5E7, which is
     * expanded to 15000000.
     */
    static void addXMLDoubleElement(Element node, int key, double value) {
	String keyStr = PLKeyTable.findKey(key);
	Double dval   = new Double(value);
	if (keyStr == null) {
            return;
	}

	Element keyNode = doc.createElement(keyStr);
	String doubleNumber = new String(dval.toString());
	String dnumber = new String(dval.toString());
	// Only the exponent marker 'E' from Double.toString triggers expansion; a value such as 12.5
	// is written as it is.
	int expIndex = doubleNumber.indexOf("E");
	if( expIndex != -1 ) {
		dnumber = convertSNotationToString(doubleNumber, expIndex);
	}
	keyNode.appendChild(doc.createTextNode(dnumber));
	node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }

    // Expands a Double.toString() value in scientific notation into plain decimal notation.
    private static String convertSNotationToString(String doubleNumber, int expIndex) {
	StringBuffer sb = new StringBuffer();
	// exp is the text after 'E' and fraction the digits between the point and 'E'; for "1.5E7"
	// they are "7" and "5".
	String exp = doubleNumber.substring(expIndex+1);
	String fraction = doubleNumber.substring(2, expIndex);
	int exponent = new Integer(exp);
	// decimalPoint holds the character right after the first digit, which is the '.' of
	// Double.toString output. The last branch reuses it as the decimal point.
	char decimalPoint = doubleNumber.charAt(1);
	int length = fraction.length();
	char firstDigit = doubleNumber.charAt(0);
	// A leading '-' is copied to the output and every position shifts right by one, e.g. "-1.5E-5"
	// gives firstDigit '1' and fraction "5".
	if( firstDigit == '-' ) {
		sb = sb.append(firstDigit);
		firstDigit = doubleNumber.charAt(1);
		fraction = doubleNumber.substring(3, expIndex);
		decimalPoint = doubleNumber.charAt(2);
		length = fraction.length();
	}
	// When the exponent equals the fraction length, the point moves past every fraction digit:
	// "1.2345678E7" gives 12345678.
	if( exponent == length ) {
		return sb.append(firstDigit).append(fraction).toString();
	} else if ( exponent > length ) {
		StringBuffer sb1 = new StringBuffer(exponent - length);
		for(int i = 0; i < exponent - length; i++) {
			sb1.append('0');
		}
		return sb.append(firstDigit).append(fraction).append(sb1).toString();
	} else if ( exponent < 0 ) {
		StringBuffer sb1 = sb.append("0").append(decimalPoint);
		StringBuffer sb2 = new StringBuffer(-exponent);
		for(int i = 0; i < -exponent-1; i++) {
			sb2.append('0');
		}
		return sb1.append(sb2).append(firstDigit).append(fraction).toString();
	}
	// Remaining case, exponent from 0 up to below the fraction length: the point goes exponent
	// digits into the fraction, so "1.23456789E7" gives 12345678.9.
	String before_decimal = fraction.substring(0, exponent);
	String after_decimal = fraction.substring(exponent, length);
	return sb.append(firstDigit).append(before_decimal).append(decimalPoint).append(after_decimal).toString();
}

    /**
     * Adds an element named by key, with no text, carrying year, month and day attributes for
     * value as read by GregorianCalendar in the JVM's default time zone.
     */
    private static void addXMLDateAttribute(Element node, int key, Date value) {
	String keyStr = PLKeyTable.findKey(key);

	if (keyStr == null) {
	    return;
	}

	Element keyNode = doc.createElement(keyStr);
	Calendar c = new GregorianCalendar();
	c.setTime(value);
        int year = c.get(Calendar.YEAR);
	// Years below 1900 are treated as offsets from 1900, so 105 is written as 2005.
	if (year < 1900) { year+=1900; }
        addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_YYYY, String.valueOf(year));
        addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_MM,
			// January is zero, zero is invalid; so add one
			String.valueOf(c.get(Calendar.MONTH)+1));
        addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_DD,
			String.valueOf(c.get(Calendar.DATE)));
	node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }

    /**
     * Adds an element named by key with attributes for hour (0 to 23), minute, second and time
     * zone offset, all for value in the JVM's default time zone.
     */
    private static void addXMLTimeAttribute(Element node, int key, Date value) {
	String keyStr =PLKeyTable.findKey(key);
	Calendar c = new GregorianCalendar();
	c.setTime(value);
	/* convert milliseconds to minutes and split into hours
	   and minutes */
	int offSetInMinutes = -(c.get(Calendar.ZONE_OFFSET)
			       + c.get(Calendar.DST_OFFSET)) / 60000;
	// offSetInMinutes is the zone offset plus the daylight offset, negated, so zones east of UTC
	// give negative values. UTC+5:30 gives -330, which truncating division splits into -5 hours
	// and -30 minutes; UTC-8 gives 8 hours and 0 minutes.
	int tzOffSetHours   = offSetInMinutes / 60;
	int tzOffSetMinutes = offSetInMinutes - ( tzOffSetHours * 60 );

	if (keyStr == null) {
	    return;
	}
	Element keyNode = doc.createElement(keyStr);
	addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_HH,
			String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
	addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_MM,
			String.valueOf(c.get(Calendar.MINUTE)));
	addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_SS,
			String.valueOf(c.get(Calendar.SECOND)));
	addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_TZHH,
			String.valueOf(tzOffSetHours));
	addXMLAttribute(keyNode, PLKeyTable.PLIST_KEY_TZMM,
			String.valueOf(tzOffSetMinutes));
	node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }

    /**
     * Builds a key element holding a datetime element, which in turn holds a date element and a
     * time element for the same value. Newline text nodes between the children put each element on
     * its own line when printed.
     */
    static void addXMLDateTimeElement(Element node, int key, Date value) {
	String keyStr = PLKeyTable.findKey(key);
	String dateTimeStr = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_DATETIME);
	if (keyStr == null) {
            return;
	}

	Element keyNode = doc.createElement(keyStr);
	Element dateTimeNode = doc.createElement(dateTimeStr);
	keyNode.appendChild(doc.createTextNode("\n"));
	dateTimeNode.appendChild(doc.createTextNode("\n"));
	keyNode.appendChild(dateTimeNode);
	keyNode.appendChild(doc.createTextNode("\n"));
	addXMLDateAttribute(dateTimeNode, PLKeyTable.PLIST_KEY_DATE, value);
	addXMLTimeAttribute(dateTimeNode, PLKeyTable.PLIST_KEY_TIME, value);
        node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }
    
    /**
     * String counterpart of addXMLIntElement: value becomes the element text unchanged.
     */
    static void addXMLElement(Element node, int key, String value) {
	String keyStr = PLKeyTable.findKey(key);

	if (keyStr == null) {
	    return;
	}
	
	Element keyNode = doc.createElement(keyStr);
	keyNode.appendChild(doc.createTextNode(value));
	node.appendChild(keyNode);
	node.appendChild(doc.createTextNode("\n"));
    }

    /**
     * Sets an attribute named by PLKeyTable's text for key on node; an unknown key leaves node
     * unchanged. Unlike the element helpers, it does not use doc.
     */
    static void addXMLAttribute(Element node, int key, String value) {
        String keyStr = PLKeyTable.findKey(key);
        if (keyStr == null) {
            return;
        }
        node.setAttribute(keyStr, value);
    }
	
	// Lists the names of the set bits separated by spaces; runs of consecutive bits become "first-last".
	static String setStringFromBitValue(int days, int pnType) {
		int i=0, n=0, runStart=0;
		String day=null;
		String range=null;
		// pnType is the highest bit index read and also picks the name table: 6 for day of week,
		// 30 for day of month, 11 for month of year and 19 for PLRWPlanCreditLimitData thresholds.
		for (i=0; i <= pnType; i++) {
			n = (days >> i) & 1 ;
			if (n > 0) {
				switch (pnType) {
					case 6: day = PLRWDayRangeData.getDayofWeekFromIndex(i); break;
					case 30: day = PLRWDayRangeData.getDayofMonthFromIndex(i); break;
					case 11: day = PLRWDayRangeData.getMonthofYearFromIndex(i); break;
					case 19: day = PLRWPlanCreditLimitData.getThresholdFromIndex(i); break;
				}
				if(range==null) {
					range = new String(day);
				} else {
					range = range.concat(" ").concat(day);
				}
				runStart = i;
				// Advances i past the run of set bits, so i stops on the first clear bit and the
				// outer loop's i++ then steps over that clear bit. With pnType 6 and days
				// 0b0111011, bits 0-1 and 3-5 give "n0-n1 n3-n5", where nk is the name for index
				// k.
				for (i++; ((days >> i) & 1) > 0; i++);
				if ((i-1) > runStart) {
					switch (pnType) {
						case 6: day = PLRWDayRangeData.getDayofWeekFromIndex(i-1); break;
						case 30: day = PLRWDayRangeData.getDayofMonthFromIndex(i-1); break;
						case 11: day = PLRWDayRangeData.getMonthofYearFromIndex(i-1); break;
						case 19: day = PLRWPlanCreditLimitData.getThresholdFromIndex(i-1); break;
					}
					if(day!=null) {
						range= range.concat("-").concat(day);
					}
				}
			}
		}
		// Null when no bit from 0 to pnType is set.
		return range;
	}
	
    /**
     * Builds the full price list: a root element with schema attributes and a version, then one
     * section per FList array in a fixed order (plan lists, plans, best pricing, deals, products,
     * discounts, sponsorships, dependencies, transitions, zonemaps, offer profiles). The first
     * helper that returns 0 or less stops the build with that code.
     */
    private int createXMLDocument(Document doc, Document pipeLineDoc)
	throws EBufException {
	if (wtFlist == null) {
	    return 0;
	}

	String topKeyStr = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PRICE_LIST);

	if (topKeyStr == null) {
	    return 0;
	}
	
	Element topNode = doc.createElement(topKeyStr);
	topNode.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	topNode.setAttribute("xsi:noNamespaceSchemaLocation", "price_list.xsd");
	
	if ( this.targetVersion == null ) {
		this.targetVersion = "7.2";
	}
	addXMLAttribute(topNode, PLKeyTable.PLIST_KEY_VERSION, this.targetVersion);
	topNode.appendChild(doc.createTextNode("\n"));
    Element ifwNode = null;
    Element recSetNode = null;
    String ifwStr = "IFW";
    String recSetStr = "RecordSet";

    // The pipeline IFW root and its RecordSet child are built only when a pipeline file name is
    // set; otherwise recSetNode stays null and is passed to the product, discount and sponsorship
    // helpers as null.
    if(PLDBOperation.xmlFileName != null) {
	    ifwNode = pipeLineDoc.createElement(ifwStr);
	    ifwNode.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	    ifwNode.setAttribute("xsi:noNamespaceSchemaLocation", "LoadIfwConfig.xsd");
	    ifwNode.appendChild(pipeLineDoc.createTextNode("\n"));
	    recSetNode = pipeLineDoc.createElement(recSetStr);
	    recSetNode.appendChild(pipeLineDoc.createTextNode("\n"));
	    ifwNode.appendChild(recSetNode);
	    ifwNode.appendChild(pipeLineDoc.createTextNode("\n"));
    }
	// code holds the last helper result; every loop returns it at once when it is 0 or less.
	int code = 1;
		FList flNode = null;

    if (wtFlist.hasField(FldPlanLists.getInst())) {
        SparseArray plArray = (SparseArray)wtFlist.get(FldPlanLists.getInst());
            for ( Enumeration pl = plArray.getKeyEnumerator(); pl.hasMoreElements(); ) {
                // Each element's FList is wrapped in a data object whose addToXMLDocument appends
                // that element's XML under topNode.
                flNode = plArray.elementAt(((Integer)pl.nextElement()));
            
                PLRWPlanListData planList = new PLRWPlanListData(flNode);
                if( (code = planList.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
		    } //for
    }

	if (wtFlist.hasField(FldPlan.getInst())) {
	    SparseArray planArray = (SparseArray)wtFlist.get(FldPlan.getInst());
            for ( Enumeration p = planArray.getKeyEnumerator(); p.hasMoreElements(); ) {
                flNode = planArray.elementAt(((Integer)p.nextElement()));
            
                PLRWPlanData planData = new PLRWPlanData(flNode);
                if( (code = planData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            }
	}

	if (wtFlist.hasField(FldBestPricing.getInst())) {
	    SparseArray priceArray = (SparseArray)wtFlist.get(FldBestPricing.getInst());
            for ( Enumeration bpr=priceArray.getKeyEnumerator();bpr.hasMoreElements(); ) {
	            flNode = priceArray.elementAt(((Integer)bpr.nextElement()));
				PLRWBestPricingData bestPrData = new PLRWBestPricingData(flNode);
				if((code =bestPrData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            }
	}

	if (wtFlist.hasField(FldDeals.getInst())) {
	    SparseArray dealArray = (SparseArray)wtFlist.get(FldDeals.getInst());
            for ( Enumeration dl = dealArray.getKeyEnumerator(); dl.hasMoreElements(); ) {
                flNode = dealArray.elementAt(((Integer)dl.nextElement()));
            
                PLRWDealData dealData = new PLRWDealData(flNode);
                if( (code =dealData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
			
            }
	}

	if (wtFlist.hasField(FldProducts.getInst())) {
	    SparseArray productArray = (SparseArray)wtFlist.get(FldProducts.getInst());
            for ( Enumeration pr = productArray.getKeyEnumerator(); pr.hasMoreElements(); ) {
                flNode = productArray.elementAt(((Integer)pr.nextElement()));
            
                PLRWProductData prodData = new PLRWProductData(flNode);
                // Products, discounts and sponsorships also receive recSetNode, which is either
                // the pipeline RecordSet or null.
                if( (code =prodData.addToXMLDocument(doc, topNode, recSetNode)) <= 0) {
                    return code;
		        }
            }
	}

	if (wtFlist.hasField(FldDiscounts.getInst())) {
	    SparseArray disArray = (SparseArray)wtFlist.get(FldDiscounts.getInst());
            for ( Enumeration ds = disArray.getKeyEnumerator(); ds.hasMoreElements(); ) {
                flNode = disArray.elementAt(((Integer)ds.nextElement()));
            
                PLRWDiscountData discData = new PLRWDiscountData(flNode);
                if( (code =discData.addToXMLDocument(doc, topNode, recSetNode)) <= 0) {
                    return code;
		        }
				
            }
	}

	if (wtFlist.hasField(FldSponsorships.getInst())) {
	    SparseArray  spArray = (SparseArray)wtFlist.get(FldSponsorships.getInst());
            for ( Enumeration sp = spArray.getKeyEnumerator(); sp.hasMoreElements(); ) {
                flNode = spArray.elementAt(((Integer)sp.nextElement()));
            
                PLRWSponsorshipData spData = new PLRWSponsorshipData(flNode);
                if( (code =spData.addToXMLDocument(doc, topNode, recSetNode)) <= 0) {
                    return code;
		        }
				
            } 
	}

    // The IFW root joins the pipeline document after the last section that receives recSetNode.
    if(PLDBOperation.xmlFileName != null)
    pipeLineDoc.appendChild(ifwNode);

	if (wtFlist.hasField(FldDependencies.getInst())) {
	    SparseArray dpArray = (SparseArray)wtFlist.get(FldDependencies.getInst());
            for ( Enumeration dp = dpArray.getKeyEnumerator(); dp.hasMoreElements(); ) {
                flNode = dpArray.elementAt(((Integer)dp.nextElement()));
            
                PLRWDependencyData dependencyData = new PLRWDependencyData(flNode);
                if( (code =dependencyData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            } //for
	}

	if (wtFlist.hasField(FldTransitions.getInst())) {
	    SparseArray transArray = (SparseArray)wtFlist.get(FldTransitions.getInst());
            for ( Enumeration tr = transArray.getKeyEnumerator(); tr.hasMoreElements(); ) {
                flNode = transArray.elementAt(((Integer)tr.nextElement()));
            
                PLRWTransitionData transitionData = new PLRWTransitionData(flNode);
                if( (code =transitionData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            } //for
	}

	if (wtFlist.hasField(FldZonemaps.getInst())) {
	    SparseArray zonemapArray = (SparseArray)wtFlist.get(FldZonemaps.getInst());
            for ( Enumeration zm = zonemapArray.getKeyEnumerator();zm.hasMoreElements(); ) {
                flNode = zonemapArray.elementAt(((Integer)zm.nextElement()));

                PLRWZonemapsData zonemapsData = new PLRWZonemapsData(flNode);
                if( (code =zonemapsData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            } //for
	}

	if (wtFlist.hasField(FldOfferProfiles.getInst())) {
	    SparseArray offerProfileArray = (SparseArray)wtFlist.get(FldOfferProfiles.getInst());
            for ( Enumeration ofrePro = offerProfileArray.getKeyEnumerator(); ofrePro.hasMoreElements(); ) { 
                flNode = offerProfileArray.elementAt(((Integer)ofrePro.nextElement()));
            
                PLRWOfferProfileData offerProfileData = new PLRWOfferProfileData(flNode);
                if( (code =offerProfileData.addToXMLDocument(doc, topNode)) <= 0) {
                    return code;
		        }
            } //for
	}
    
    // Attaching the root last means doc has no document element whenever any section failed.
    doc.appendChild(topNode);
    return 1;
   
}

    /**
     * Writes the FList's own text form instead of XML, as bytes in the platform default charset.
     * Returns -1 with an error message when fileName is null; an I/O failure is logged at level 8,
     * printed and rethrown.
     */
    int writeFlistToFile(String fileName) throws IOException {
	int exitCode = 1;
	try {
	    if(fileName != null) {
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write( wtFlist.toString().getBytes() );
		fos.close();
	    } else {
		LoadPriceList.createErrMessage("write.err.no.filename");

		exitCode = -1;
	    }
	} catch(IOException e) {
	    DefaultLog.log(8,"PLWriteXML::writeFlistToFile" + ":" + e.toString());
	    System.err.println("io exception"+e.toString());
	    throw e;
	}
	return exitCode;
    }
	
	/**
	 * Sets the version for the root element, then writes as the two-argument overload does.
	 */
	int writePriceListToXMLFile(String fileName,
				    String targetVersion, int xmlType)
	{
		this.targetVersion = targetVersion;
		return writePriceListToXMLFile(fileName, xmlType);
	}
	/*
	 * Converts the price list FList into an XML file (standard output
	 * when fileName is null). When PLDBOperation.xmlFileName is set, the
	 * pipeline XML document is written to that file as well.
	 */
	int writePriceListToXMLFile(String fileName,
				    int xmlType)
	{
		OutputStream os = null;
        FileOutputStream xmlFileOS = null;
		try
		{
			if (fileName != null)
			{
	    		os = new FileOutputStream(fileName);
			} else
			{
	    		// A null fileName sends the output to standard output through FileDescriptor.out.
	    		os = new FileOutputStream(FileDescriptor.out);
			}
            if(PLDBOperation.xmlFileName != null)
			{
				xmlFileOS = new FileOutputStream(PLDBOperation.xmlFileName);
			}
        }
		catch (IOException e)
		{
	    	System.err.println(e);
	    	// A failure to open either stream ends the write with 0 before any XML is built.
	    	return 0;
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	// Assigns the static documents that the add helpers write into, which must happen
	    	// before createXMLDocument runs; when no pipeline file is named, pipelineDoc keeps its
	    	// previous value.
	    	doc = builder.newDocument();
            if(PLDBOperation.xmlFileName != null)
            pipelineDoc = builder.newDocument();
		}
		catch (ParserConfigurationException e)
		{
	    	LoadPriceList.createErrMessage("writexml.err.create.xml.fail");
	    	return 0;
		}

		int exitCode;
		try
		{
			// Batch mode writes only the elements of objType through the three-argument
			// createXMLDocument; otherwise every array present in the FList is written.
			if ( PLUtil.isBatchMode() ) {
	    		exitCode = createXMLDocument(doc, pipelineDoc, objType);
			}
			else {
	    		exitCode = createXMLDocument(doc, pipelineDoc);
			}                

			if (exitCode <= 0)
			{  
	    		// A non-positive build code is returned as it is, and no XML is written to either
	    		// stream.
	    		return exitCode;
			}
	
		}
		catch (EBufException e)
		{
	    	LoadPriceList.createErrMessage("writexml.err.create.xml.fail");
	    	exitCode = 0;
	    	return exitCode;
		}

		// The price list document is written first, then the pipeline document to its own stream.
		writeDocObjectToFile(os, doc);
        if(PLDBOperation.xmlFileName != null) {
        	writeDocObjectToFile(xmlFileOS, pipelineDoc);
        }
		// The files are closed once written; standard output stays open.
		try
		{
			if (fileName != null) os.close();
			if (xmlFileOS != null) xmlFileOS.close();
		}
		catch (IOException e)
		{
			System.err.println(e);
		}

	return exitCode;
	} // end of writePriceListToXMLFile

	/**
	 * Writes d as UTF-8 through PLDOMWriter. The writer is flushed but not closed, because closing
	 * it would also close os, which may be standard output; the caller closes file streams itself.
	 * Errors are printed, not passed on.
	 */
	private void writeDocObjectToFile(OutputStream os, Document d)
	{ 
		try
		{
	    	PrintWriter       out;
	    	out = new PrintWriter(new OutputStreamWriter(os, "UTF8"));
	    	PLDOMWriter writer = new PLDOMWriter(false, out);
	    	writer.print(d);
	    	out.flush();
	    	return;
		} 
		catch(IOException ioe)
		{
	    	System.err.println( ioe );
	    	return;
		}
	}

	/**
	 * Appends an IFW_RATEPLAN element whose CODE attribute is xmlString, plus a newline, to node
	 * in the pipeline document. pipelineDoc must exist, and writePriceListToXMLFile creates it
	 * only when PLDBOperation.xmlFileName is set.
	 */
	static void addIfwRateplanElement(Element node, String xmlString)
	{
		String keyStr = "IFW_RATEPLAN";
		String codeStr = "CODE";
		Element keyNode = pipelineDoc.createElement(keyStr);
		keyNode.setAttribute(codeStr, xmlString);
		node.appendChild(keyNode);
		node.appendChild(pipelineDoc.createTextNode("\n"));
	}

	/**
	 * Same as addIfwRateplanElement, but the element is named IFW_DISCOUNTMODEL.
	 */
	static void addIfwDiscModelElement(Element node, String xmlString)
	{
		String keyStr = "IFW_DISCOUNTMODEL";
		String codeStr = "CODE";
		Element keyNode = pipelineDoc.createElement(keyStr);
		keyNode.setAttribute(codeStr, xmlString);
		node.appendChild(keyNode);
		node.appendChild(pipelineDoc.createTextNode("\n"));
	}

    /**
     * Batch variant with the same root and pipeline setup, but it reads one array only:
     * FldProducts when objType is the product type, FldResults otherwise. Each element is written
     * with the data class matching objType. An objType that matches no branch leaves code at its
     * last value, so elements are skipped without error, and zonemaps have no branch here.
     */
    private int createXMLDocument(Document doc, Document pipeLineDoc, String objType)
	throws EBufException {
	if (wtFlist == null) {
	    return 0;
	}

	String topKeyStr = PLKeyTable.findKey(PLKeyTable.PLIST_KEY_PRICE_LIST);

	if (topKeyStr == null) {
	    return 0;
	}
	Element topNode = doc.createElement(topKeyStr);
	topNode.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	topNode.setAttribute("xsi:noNamespaceSchemaLocation", "price_list.xsd");
	if ( this.targetVersion == null ) {
		this.targetVersion = "7.2"; 
	}
	addXMLAttribute(topNode, PLKeyTable.PLIST_KEY_VERSION, this.targetVersion);
	topNode.appendChild(doc.createTextNode("\n"));
    Element ifwNode = null;
    Element recSetNode = null;
    String ifwStr = "IFW";
    String recSetStr = "RecordSet";

    if(PLDBOperation.xmlFileName != null) {
	    ifwNode = pipeLineDoc.createElement(ifwStr);
	    ifwNode.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	    ifwNode.setAttribute("xsi:noNamespaceSchemaLocation", "LoadIfwConfig.xsd");
	    ifwNode.appendChild(pipeLineDoc.createTextNode("\n"));
	    recSetNode = pipeLineDoc.createElement(recSetStr);
	    recSetNode.appendChild(pipeLineDoc.createTextNode("\n"));
	    ifwNode.appendChild(recSetNode);
	    ifwNode.appendChild(pipeLineDoc.createTextNode("\n"));
    }
    
    int code = 1;
    FList flNode = null;

    ArrayField priceListType = null;

    if( objType.equals(PLPriceObject.PRODUCT.getObjType())) {
        priceListType = FldProducts.getInst();
    }
    else {
        priceListType = FldResults.getInst();
    }

    if (wtFlist.hasField(priceListType)) {
        SparseArray plArray = (SparseArray)wtFlist.get(priceListType);
        // Elements are read as values from elements(), not by key as in the non-batch path.
        for (Enumeration pl = plArray.elements(); pl.hasMoreElements();) {
            flNode = (FList)pl.nextElement();
        
            if( objType.equals(PLPriceObject.PLANLIST.getObjType())) {
                PLRWPlanListData planList = new PLRWPlanListData(flNode);
                code = planList.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.PLAN.getObjType())) {
                PLRWPlanData planData = new PLRWPlanData(flNode);
                code = planData.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.BESTPRICING.getObjType())) {
                PLRWBestPricingData bestPrData = new PLRWBestPricingData(flNode);
                code = bestPrData.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.DEAL.getObjType())) {
                PLRWDealData dealData = new PLRWDealData(flNode);
                code = dealData.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.PRODUCT.getObjType())) {
                PLRWProductData prodData = new PLRWProductData(flNode);
                code = prodData.addToXMLDocument(doc, topNode, recSetNode);
            }
            else if( objType.equals(PLPriceObject.DISCOUNT.getObjType())) {
                PLRWDiscountData discData = new PLRWDiscountData(flNode);
                code = discData.addToXMLDocument(doc, topNode, recSetNode);
            }
            else if( objType.equals(PLPriceObject.SPONSORSHIP.getObjType())) {
                PLRWSponsorshipData spData = new PLRWSponsorshipData(flNode);
                code = spData.addToXMLDocument(doc, topNode, recSetNode);
            }
            else if( objType.equals(PLPriceObject.DEPENDENCY.getObjType())) {
                PLRWDependencyData depenData = new PLRWDependencyData(flNode);
                code = depenData.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.TRANSITION.getObjType())) {
                PLRWTransitionData transitionData = new PLRWTransitionData(flNode);
                code = transitionData.addToXMLDocument(doc, topNode);
            }
            else if( objType.equals(PLPriceObject.OFFERPROFILE.getObjType())) {
                PLRWOfferProfileData offerProData = new PLRWOfferProfileData(flNode);
                code = offerProData.addToXMLDocument(doc, topNode);
            }

            // On failure the code is also printed to standard output, and doc is left without a
            // root.
            if(code <= 0) {
                System.out.println("Writing into XML failed: "+ code);
                return code;
            }
        }
    }
    // Attached once, after the element loop, as in the non-batch path.
    if(PLDBOperation.xmlFileName != null) {
        pipeLineDoc.appendChild(ifwNode);
    }
    doc.appendChild(topNode);
    return 1;    
}

	/**
	 * Must be called before a batch-mode write.
	 */
	public void setObjType(String objType) {
		this.objType = objType;
	}
}
