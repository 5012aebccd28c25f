package com.portal.loadpricelist;

import com.portal.pcm.ByteBuffer;
import com.portal.pcm.EBufException;
import com.portal.pcm.FList;
import com.portal.pcm.SparseArray;
import com.portal.pcm.fields.FldBalImpacts;
import com.portal.pcm.fields.FldColumns;
import com.portal.pcm.fields.FldCreatedT;
import com.portal.pcm.fields.FldCurrency;
import com.portal.pcm.fields.FldDateRangeType;
import com.portal.pcm.fields.FldDateRanges;
import com.portal.pcm.fields.FldDayRanges;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldElementId;
import com.portal.pcm.fields.FldEndOffset;
import com.portal.pcm.fields.FldEndT;
import com.portal.pcm.fields.FldEventType;
import com.portal.pcm.fields.FldFieldName;
import com.portal.pcm.fields.FldFixedAmount;
import com.portal.pcm.fields.FldFixedOperand;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldFolds;
import com.portal.pcm.fields.FldFreeQuantity;
import com.portal.pcm.fields.FldGlId;
import com.portal.pcm.fields.FldImpactCategory;
import com.portal.pcm.fields.FldIncrQuantity;
import com.portal.pcm.fields.FldIncrUnit;
import com.portal.pcm.fields.FldMinQuantity;
import com.portal.pcm.fields.FldMinUnit;
import com.portal.pcm.fields.FldModT;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldOperator;
import com.portal.pcm.fields.FldOwnMax;
import com.portal.pcm.fields.FldOwnMin;
import com.portal.pcm.fields.FldPartial;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldPriority;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldProrateFirst;
import com.portal.pcm.fields.FldProrateLast;
import com.portal.pcm.fields.FldProvisioningTag;
import com.portal.pcm.fields.FldPurchaseMax;
import com.portal.pcm.fields.FldPurchaseMin;
import com.portal.pcm.fields.FldQuantityTiers;
import com.portal.pcm.fields.FldRateIndex;
import com.portal.pcm.fields.FldRatePlanName;
import com.portal.pcm.fields.FldRatePlanSelector;
import com.portal.pcm.fields.FldRatePlans;
import com.portal.pcm.fields.FldRateTiers;
import com.portal.pcm.fields.FldRates;
import com.portal.pcm.fields.FldRelativeEndOffset;
import com.portal.pcm.fields.FldRelativeEndT;
import com.portal.pcm.fields.FldRelativeEndUnit;
import com.portal.pcm.fields.FldRelativeStartOffset;
import com.portal.pcm.fields.FldRelativeStartT;
import com.portal.pcm.fields.FldRelativeStartUnit;
import com.portal.pcm.fields.FldRoundingMode;
import com.portal.pcm.fields.FldRumName;
import com.portal.pcm.fields.FldScaledAmount;
import com.portal.pcm.fields.FldScaledOperand;
import com.portal.pcm.fields.FldScaledUnit;
import com.portal.pcm.fields.FldSelector;
import com.portal.pcm.fields.FldStartOffset;
import com.portal.pcm.fields.FldStartT;
import com.portal.pcm.fields.FldStepMax;
import com.portal.pcm.fields.FldStepMin;
import com.portal.pcm.fields.FldStepType;
import com.portal.pcm.fields.FldSupplierName;
import com.portal.pcm.fields.FldTaxCode;
import com.portal.pcm.fields.FldTaxWhen;
import com.portal.pcm.fields.FldTimezoneMode;
import com.portal.pcm.fields.FldTodMode;
import com.portal.pcm.fields.FldTodRanges;
import com.portal.pcm.fields.FldType;
import com.portal.pcm.fields.FldUsageMap;
import com.portal.pcm.fields.FldValidDom;
import com.portal.pcm.fields.FldValidDow;
import com.portal.pcm.fields.FldValidMoy;
import com.portal.pcm.fields.FldValidTod;
import com.portal.pcm.fields.FldValue;
import com.portal.pcm.fields.FldValueRanges;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class PLConverter {

	private static final int FILE_TYPE_SIZE = 4;
	private static final int FILE_VERSION_SIZE = 4;
	private static final String OLD_MONTHLY = "cycle_forward";
	private static final String NEW_MONTHLY = "/event/billing/product/fee/cycle/cycle_forward_monthly";
	private static final String OLD_BIMONTHLY = "cycle_forward_bimonthly";
	private static final String NEW_BIMONTHLY = "/event/billing/product/fee/cycle/cycle_forward_bimonthly";
	private static final String OLD_QUARTERLY = "cycle_forward_quarterly";
	private static final String NEW_QUARTERLY = "/event/billing/product/fee/cycle/cycle_forward_quarterly";
	private static final String OLD_SEMIANNUAL = "cycle_forward_semiannual";
	private static final String NEW_SEMIANNUAL = "/event/billing/product/fee/cycle/cycle_forward_semiannual";
	private static final String OLD_ANNUAL = "cycle_forward_annual";
	private static final String NEW_ANNUAL = "/event/billing/product/fee/cycle/cycle_forward_annual";
	private static final String OLD_ARREAR = "cycle_arrears";
	private static final String NEW_ARREAR = "/event/billing/product/fee/cycle/cycle_arrear";
	private static final String OLD_PURCHASE = "purchase";
	private static final String NEW_PURCHASE = "/event/billing/product/fee/purchase";
	private static final String OLD_CANCEL = "cancel";
	private static final String NEW_CANCEL = "/event/billing/product/fee/cancel";
	private static final String OLD_FOLD = "fold";
	private static final String NEW_FOLD = "/event/billing/cycle/fold";
	private static final String NEW_MONTHLY_NAME = "cycle_forward_monthly";
	private static final String OCCURRENCE = "Occurrence";
	private static final String DURATION = "Duration";
	private static final String FOLD = "Fold";
	private static final BigDecimal DEFAULT_MIN_QUANTITY = new BigDecimal("1.0");
	private static final int DEFAULT_MIN_UNIT = 0;
	private static final BigDecimal DEFAULT_INCR_QUANTITY = new BigDecimal("1.0");
	private static final int DEFAULT_INCR_UNIT = 0;
	private static final int DEFAULT_ROUNDING_MODE = 2;
	private static final int TYPE_RATE = 0;
	private static final int TYPE_FOLD = 1;
	private static final int DEFAULT_SCALED_UNIT = 0;
	private static final String DEFAULT_SELECTOR_NAME = "Rate Plan Selector";
	private static final String DEFAULT_IMPACT_CATEGORY = "default";
	private static final String DEFAULT_FOLD_FIELD_NAME =  "PIN_FLD_FOLD.PIN_FLD_RESOURCE_ID";
	private static final int INVALID_MINMAX_LENGTH = 20;
	private static final String SESSION_EVENT = "/event/session";
	private static final String NO_DEFAULT_EVENT ="none" ;
	private static final String DEFAULT_EVENT_TYPE_KEY = "DEFAULT_EVENT_TYPE_KEY";
	private static final String DEFAULT_EVENT_TYPE_VALUE = "/event/session";
	private static final String DEFAULT_RUM_NAME_KEY = "DEFAULT_RUM_NAME_KEY";
	private static final String DEFAULT_RUM_NAME_VALUE = "Duration";
	private static final String SYSTEM_CURRENCY_KEY = "SYSTEM_CURRENCY_KEY";
	private static final String SYSTEM_CURRENCY_VALUE = "0";
	private static final String CONFIG_FILE_NAME = "migration.properties";
	private static final String LOG_FILE_NAME = "migration.log";
	private static final String FILE_HEADER = "key-value pairs used for RUM names and populating custom events (for events: only if DEFAULT_EVENT_TYPE_KEY=none, the specific values will be used)";
	private static final String ALL_SERVICES = "/service";

	/**
	 * These statics are reset by every constructor call, so the most recently constructed instance
	 * sets them for all instances.
	 */
	private static String LINE_SEPARATOR = null;
	private static int INITIAL_LINE_LENGTH = 0;

	// PLConverter variables
	private FList inFlist = null;
	private FList outFlist = null;
	private String fileVersion = "5.5.1";  // the version of the file being converted; 5.5.1 unless
															// a file header is parsed
	private String fileType = null;

	/**
	 * Maps each element ID string to a Vector of rate plan FLists, one per currency.
	 */
	private Hashtable namedRatePlans = null;
	private Properties configProps = new Properties();

	// PLConverter flags
	private boolean propFileExists = false;
	private int defaultAnyCurrency = 0;
	private String defaultEventType = null;
	private String defaultRumName = DURATION;
	private File logFile = new File(LOG_FILE_NAME);
	private StringBuffer logBuffer = new StringBuffer();
	private boolean hasNewLog = false;
	private boolean anyCurrencyFound = false;

	private String prodName = null;

	/**
	 * The properties are loaded before the log header is built. INITIAL_LINE_LENGTH marks where
	 * real log messages begin.
	 */
	PLConverter(){
		// Load the properties file (if there is one)
		loadCustomEventPropFile();
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		LINE_SEPARATOR = ((String)System.getProperties().get("line.separator")).toString();
		logBuffer.append(LINE_SEPARATOR);
		logBuffer.append(date);
		logBuffer.append(LINE_SEPARATOR);
		INITIAL_LINE_LENGTH = logBuffer.length();
	}


	// Get methods
	FList getOutputFlist(){
		return outFlist;
	}

	/**
	 * When the file loads, its values override the field defaults, and a key it lacks takes the
	 * value that configProps gets without a file. When it does not load, only configProps gets
	 * defaults; defaultEventType stays null and propFileExists stays false.
	 */
	private void loadCustomEventPropFile(){
		// Load configuration settings
		try{
			FileInputStream in = new FileInputStream(CONFIG_FILE_NAME);
			configProps.load(new BufferedInputStream(in));
			in.close();
			propFileExists = true;

			// Get DEFAULT_EVENT_TYPE
			String defEventType = configProps.getProperty(DEFAULT_EVENT_TYPE_KEY, DEFAULT_EVENT_TYPE_VALUE);
			// The value "none" leaves defaultEventType null, so getEventType looks each name up in
			// the file instead.
			if(!defEventType.equals(NO_DEFAULT_EVENT ))
				defaultEventType = defEventType;

			// Get DEFAULT_RUM_NAME
			defaultRumName =	configProps.getProperty(DEFAULT_RUM_NAME_KEY, DEFAULT_RUM_NAME_VALUE);

			// Get SYSTEM_CURRENCY
			defaultAnyCurrency = Integer.valueOf(configProps.getProperty(SYSTEM_CURRENCY_KEY, SYSTEM_CURRENCY_VALUE)).intValue();
		}
		catch(IOException ie){
			// config file doesn't exist, create in memory with defaults
			configProps.setProperty(DEFAULT_EVENT_TYPE_KEY, DEFAULT_EVENT_TYPE_VALUE);
			configProps.setProperty(DEFAULT_RUM_NAME_KEY, DEFAULT_RUM_NAME_VALUE);
			configProps.setProperty(SYSTEM_CURRENCY_KEY, SYSTEM_CURRENCY_VALUE);
		}
	}


	/**
	 * Appends this run's messages to migration.log by reading the old content and rewriting the
	 * whole file.
	 */
	private void writeToLogFile(){

		// Only the separator and timestamp are present, so there is nothing to log and hasNewLog
		// stays false.
		if(logBuffer.length() <= INITIAL_LINE_LENGTH)
			return;

		hasNewLog = true;
		try{

			String oldLog = null;
			if(logFile.exists()){
				// Read in file

				FileInputStream in = new FileInputStream(LOG_FILE_NAME);
				BufferedInputStream inBuff = new BufferedInputStream(in);
				int size = inBuff.available();

				byte[] buf = new byte[size];

				inBuff.read(buf, 0, size);
				oldLog = new String(buf, 0, size);
				inBuff.close();
			}

			FileOutputStream out = new FileOutputStream(LOG_FILE_NAME);
			BufferedOutputStream outBuff = new BufferedOutputStream(out);
			logBuffer.append(LINE_SEPARATOR);
			String outStr = null;
			if(oldLog == null)
				outStr = logBuffer.toString();
			else
				outStr = oldLog.concat(logBuffer.toString());
			outBuff.write(outStr.getBytes());
			outBuff.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	// Getters
	boolean hasNewLog(){
		return hasNewLog;
	}

	/**
	 * A configured non-zero system currency means any-currency rates were resolved, so nothing is
	 * reported.
	 */
	boolean isAnyCurrencyFound(){
		if (defaultAnyCurrency != 0) {
			return false;
		} else {
			return anyCurrencyFound;
		}
	}


	///////////////////////////////////////////////////
	//
	// Call all conversion methods here
	//
	///////////////////////////////////////////////////


	boolean convertFlist(FList inList){
		return convertFlistTo60(inList);
	}


	 /**
	  * Only "6.0" is supported; any other target returns false and changes nothing.
	  */
	 public boolean convertFlist(FList inFlist, String toVersion)
	 {
		 if (toVersion.equals("6.0")) {
			 return convertFlistTo60(inFlist);
		 }
		 else {
			 return false;
		 }
	 }


	/**
	 * Resets inFlist and outFlist on every call. A failure in any step returns false before the
	 * config file or the log is written.
	 */
	boolean convertFlistTo60(FList inList){

		if(inList == null){
			LoadPriceList.printErrMessage("Loadpricelist.migrate.empty.pricelist");
			return false;
		}

		inFlist = inList;
		outFlist = new FList();
		// call the methods here

		try{
			// Plan lists, plans and deals are copied unchanged; only products are rebuilt.
			if(!convertPlanLists())
				return false;
			if(!convertPlan())
				return false;
			if(!convertDeals())
				return false;
			if(!convertProducts())
				return false;

			// write out properties to files here
			if(!propFileExists)
				writeConfigPropsToFile();

			writeToLogFile();

		}
		catch(EBufException e){
			e.printStackTrace();
			return false;
		}
		catch(IOException ie){
			ie.printStackTrace();
			return false;
		}


		return true;
	}

	private boolean convertPlanLists() throws EBufException{
		// migrate PlanLists array
		if(inFlist.hasField(FldPlanLists.getInst())){
			SparseArray plArray = inFlist.get(FldPlanLists.getInst());
			outFlist.set(FldPlanLists.getInst(), plArray);
		}
		return true;
	}

	private boolean convertPlan() throws EBufException{
		// migrate Plan array
		if(inFlist.hasField(FldPlan.getInst())){
			SparseArray planArray = inFlist.get(FldPlan.getInst());
			outFlist.set(FldPlan.getInst(), planArray);
		}
		return true;
	}

	private boolean convertDeals() throws EBufException{
		// migrate Deals array
		if(inFlist.hasField(FldDeals.getInst())){
			SparseArray dealsArray = inFlist.get(FldDeals.getInst());
			outFlist.set(FldDeals.getInst(), dealsArray);
		}
		return true;
	}

	/**
	 * Products keep their positions. One failed product aborts the whole conversion.
	 */
	private boolean convertProducts() throws EBufException{

		// for each product call convert product
		if(inFlist.hasField(FldProducts.getInst())){

			SparseArray prodArray = inFlist.get(FldProducts.getInst());
			SparseArray outArray = new SparseArray();

			FList convFlist = null;
			// cycle through prod array and call convertProduct on each of the flists
			for(int i = 0; i < prodArray.getSize(); i++){
				convFlist = convertProductFlist(prodArray.elementAt(i));
				if(convFlist == null)
					return false;
				outArray.add(i, convFlist);
			}

			// set converted array into the output flist
			outFlist.set(FldProducts.getInst(), outArray);
		}

		return true;

	}

	private FList convertProductFlist(FList prodFlist) throws EBufException{
		FList outFlist = new FList();
		populateProductFields(prodFlist, outFlist);

		// Reset for each product, so fold rate plans are never shared across products. Folds run
		// before rates, so fold plans come first in RatePlans.
		namedRatePlans = new Hashtable();
		SparseArray ratePlanArray = new SparseArray();
		SparseArray usageMapArray = new SparseArray();

		// Cycle through all the Folds
		// and add to the usagemap and rateplans
		if(prodFlist.hasField(FldFolds.getInst()))
			convertFolds(prodFlist, usageMapArray, ratePlanArray);

		// Cycle through all the Rates
		// and add to the usagemap and rateplans
		if(prodFlist.hasField(FldRates.getInst()))
			convertRates(prodFlist, usageMapArray, ratePlanArray);

		// Set the usageMapArray
		if(usageMapArray.getSize() > 0)
			outFlist.set(FldUsageMap.getInst(), usageMapArray);

		// set the ratePlanArray
		if(ratePlanArray.getSize() > 0)
			outFlist.set(FldRatePlans.getInst(), ratePlanArray);

		return outFlist;
	}

	private void populateProductFields(FList inFlist, FList outFlist) throws EBufException{

		if(inFlist.hasField(FldName.getInst())){
			prodName = inFlist.get(FldName.getInst());
			if(LoadPriceList.debugLevel >= LoadPriceList.VERBOSE_ON)
				LoadPriceList.printMessage("product.migrate.product", prodName);
			if(prodName != null)
				outFlist.set(FldName.getInst(), prodName);
		}

		String descr = null;

		if(inFlist.hasField(FldDescr.getInst())){
			descr = inFlist.get(FldDescr.getInst());
			if(descr != null)
				outFlist.set(FldDescr.getInst(), descr);

		}

		Integer type = null;

		if(inFlist.hasField(FldType.getInst())){
			type = inFlist.get(FldType.getInst());
			if(type != null)
				outFlist.set(FldType.getInst(), type);
		}
		Integer partial = null;

		if(inFlist.hasField(FldPartial.getInst())){

			partial = inFlist.get(FldPartial.getInst());
			if(partial != null)
				outFlist.set(FldPartial.getInst(), partial);

		}

		String provTag = null;

		if(inFlist.hasField(FldProvisioningTag.getInst())){
			provTag = inFlist.get(FldProvisioningTag.getInst());
			if(provTag != null)
				outFlist.set(FldProvisioningTag.getInst(), provTag);

		}
		String permitted = null;

		if(inFlist.hasField(FldPermitted.getInst())){
			permitted = inFlist.get(FldPermitted.getInst());
			if(permitted != null){
				// "/service" is not copied; it is logged against the product instead, as is a null
				// value.
				if(!permitted.equals(ALL_SERVICES))
					outFlist.set(FldPermitted.getInst(), permitted);
				else{

					logBuffer.append(LoadPriceList.getResourceBundle().getString("Loadpricelist.migrate.err.all.services"));
					logBuffer.append(LINE_SEPARATOR);
					logBuffer.append(LoadPriceList.getResourceBundle().getString("product.name"));
					logBuffer.append(prodName);
					logBuffer.append(LINE_SEPARATOR);
					logBuffer.append(LINE_SEPARATOR);

				}
			}
			else{

				logBuffer.append(LoadPriceList.getResourceBundle().getString("Loadpricelist.migrate.err.all.accounts.services"));
				logBuffer.append(LINE_SEPARATOR);
				logBuffer.append(LoadPriceList.getResourceBundle().getString("product.name"));
				logBuffer.append(prodName);
				logBuffer.append(LINE_SEPARATOR);
				logBuffer.append(LINE_SEPARATOR);
			}

		}

		// Ownership is optional
		BigDecimal ownMin = null;
		// Values whose text is 20 characters or longer are dropped. Example: 1E+19 written out as
		// 10000000000000000000 has 20 characters and is skipped, while 19 digits are kept.
		if(inFlist.hasField(FldOwnMin.getInst())){
			ownMin = inFlist.get(FldOwnMin.getInst());
			// only set ownmin if the length is less than 20.
			if(ownMin != null && ownMin.toString().length() < INVALID_MINMAX_LENGTH)
				outFlist.set(FldOwnMin.getInst(), ownMin);
		}

		BigDecimal ownMax = null;
		if(inFlist.hasField(FldOwnMax.getInst())){
			ownMax = inFlist.get(FldOwnMax.getInst());
			// only set ownmax if the length is less than 20.
			if(ownMax != null && ownMax.toString().length() < INVALID_MINMAX_LENGTH)
				outFlist.set(FldOwnMax.getInst(), ownMax);
		}
		BigDecimal purMin = null;
		if(inFlist.hasField(FldPurchaseMin.getInst())){
			purMin = inFlist.get(FldPurchaseMin.getInst());
			// only set purchasemin if the length is less than 20.
			if(purMin != null && purMin.toString().length() < INVALID_MINMAX_LENGTH)
				outFlist.set(FldPurchaseMin.getInst(), purMin);
		}
		BigDecimal purMax = null;
		if(inFlist.hasField(FldPurchaseMax.getInst())){
			purMax = inFlist.get(FldPurchaseMax.getInst());
			// only set purchasemax if the length is less than 20.
			if(purMax != null && purMax.toString().length() < INVALID_MINMAX_LENGTH)
				outFlist.set(FldPurchaseMax.getInst(), purMax);
		}

		Date date = null;
		if(inFlist.hasField(FldStartT.getInst())){
			date = inFlist.get(FldStartT.getInst());
			if(date != null)
				outFlist.set(FldStartT.getInst(), date);
		}

		Date endT = null;
		if(inFlist.hasField(FldEndT.getInst())){
			endT = inFlist.get(FldEndT.getInst());
			if(endT != null)
				outFlist.set(FldEndT.getInst(), endT);
		}

		Date createdT = null;
		if(inFlist.hasField(FldCreatedT.getInst())){
			createdT = inFlist.get(FldCreatedT.getInst());
			if(createdT != null)
				outFlist.set(FldCreatedT.getInst(), createdT);
		}

		Date modT = null;
		if(inFlist.hasField(FldModT.getInst())){
			modT = inFlist.get(FldModT.getInst());
			if(modT != null)
				outFlist.set(FldModT.getInst(), modT);
		}

		String supplierName = null;
		if(inFlist.hasField(FldSupplierName.getInst())){
			supplierName = inFlist.get(FldSupplierName.getInst());
			if(supplierName != null)
				outFlist.set(FldSupplierName.getInst(), supplierName);
		}

	}


	/**
	 * All folds share one usage map, which is added at index 0 when the loop ends. Each fold adds
	 * its rates to a rate plan keyed by element ID and currency, and namedRatePlans must have been
	 * reset for this product beforehand.
	 */
	private void convertFolds(FList prodFlist, SparseArray usageMapArray, SparseArray ratePlanArray) throws EBufException{
		// cycle through all the folds and sort the flists appropriately
		SparseArray foldArray = prodFlist.get(FldFolds.getInst());
		int ratePlanArrayIndex = 0;   // need these indices since we're setting
		int usageMapIndex = 0;   // to usage map and rateplan in the same function
		FList foldFList = null;
		FList usageMapFList = new FList();
		Hashtable namedElementIds = getNamedCurrencies(foldArray, TYPE_FOLD); // using currencies table to store element_IDs
		Integer currency = null;
		String elementId = null;
		FList ratePlansFList = null;


		for(int i = 0; i < foldArray.getSize(); i++){
			foldFList = foldArray.elementAt(i);

if(foldFList == null)
System.out.println("PLConverter.convertFolds(): fold_flist = null!!!!");

			// First see whether we're dealing with default currency or one of the
			// currencies specified
			currency = foldFList.get(FldCurrency.getInst());
			// Element IDs are compared as strings, the same key form that getNamedCurrencies uses
			// for TYPE_FOLD.
			elementId = foldFList.get(FldElementId.getInst()).toString();

			// Don't use default currency if one or more element Ids are named
			// same as our element Id
			if(currency.intValue() == 0 && !namedElementIds.containsKey(elementId)){
				currency = new Integer(defaultAnyCurrency);
				anyCurrencyFound = true;
			}

			// The first fold fills the whole usage map, including the selector. Later folds only
			// add a selector value range, and only when their element ID has no rate plan yet.
			// Because namedRatePlans is filled further down in this same iteration, the check sees
			// only earlier folds.
			if(!usageMapFList.hasField(FldRatePlanSelector.getInst()))
				populateUsageMapFlist(foldFList, usageMapFList, ratePlanArrayIndex + i);
			else{
				// update usage map field if needed
				if(!namedRatePlans.containsKey(elementId)){
					populateRatePlanSelector(foldFList, usageMapFList, ratePlanArrayIndex + i);
				}
			}

			// The index passed below is always i, because ratePlanArrayIndex stays 0. So the fold
			// at i = 2 is tied to the name Fold3, both here and in the selector.
			if(currency.intValue() != 0){
				// if not zero (any) call getUniqueRatePlanFromFolds and populate rate plan
				ratePlansFList = getUniqueRatePlanFromFolds(ratePlanArray, currency.intValue(), elementId);


// At this point in the code, if the new rate doesn't have the
// element Id defined, we need to save the existing name
String nameToUse = null;
// populateRatePlanFlist names a new plan Fold<index + 1>. Restoring the saved name keeps every
// currency plan of one element ID under the name of the first plan created for it. Example: folds
// 0 and 2 with the same element and different currencies both end up in plans named Fold1.
if(ratePlansFList.hasField(FldName.getInst()))
	nameToUse = ratePlansFList.get(FldName.getInst());

				populateRatePlanFlist(foldFList, ratePlansFList, ratePlanArrayIndex + i);

// See previous comment... set the name back if there was one
if(nameToUse != null)
	ratePlansFList.set(FldName.getInst(), nameToUse);
		// If a name is not set, populateRatePlanFlist sets it.

			}
			else if(!namedElementIds.containsKey(elementId)){
				// if no currencies set for that element id, then call populate rate plan
				ratePlansFList = getUniqueRatePlanFromFolds(ratePlanArray, currency.intValue(), elementId);

// At this point in the code, if the new rate doesn't have the
// element Id defined, we need to save the existing name
String nameToUse = null;
if(ratePlansFList.hasField(FldName.getInst()))
	nameToUse = ratePlansFList.get(FldName.getInst());

				populateRatePlanFlist(foldFList, ratePlansFList, ratePlanArrayIndex + i);

// See previous comment... set the name back if there was one
if(nameToUse != null)
	ratePlansFList.set(FldName.getInst(), nameToUse);

			}
			else{
				// if currency is zero and currency array has values,
				// populate a rate plan for each currency named for this element id
				Vector currencies = (Vector)namedElementIds.get(elementId);

				for(int j = 0; j < currencies.size(); j++){
					Integer cur = (Integer)currencies.elementAt(j);

					// The input fold is changed in place so that populateRatePlanFlist reads this
					// currency. After the loop, the fold keeps the last named currency.
					foldFList.set(FldCurrency.getInst(), cur);

					ratePlansFList = getUniqueRatePlanFromFolds(ratePlanArray, cur.intValue(), elementId);

// At this point in the code, if the new rate doesn't have the
// element Id defined, we need to save the existing name
String nameToUse = null;
if(ratePlansFList.hasField(FldName.getInst()))
	nameToUse = ratePlansFList.get(FldName.getInst());

					populateRatePlanFlist(foldFList, ratePlansFList, ratePlanArrayIndex + i);
// See previous comment... set the name back if there was one
if(nameToUse != null)
	ratePlansFList.set(FldName.getInst(), nameToUse);
				}
			}
		}

		usageMapArray.add(usageMapIndex, usageMapFList);
	}

	/**
	 * Builds a map from a key to the distinct non-zero currencies used with that key. For rates
	 * the key is the rate name; for folds it is the element ID string. Keys seen only with
	 * currency 0 are absent. Example: (x,0), (x,10), (x,20), (x,10) gives x -> [10, 20].
	 */
	private Hashtable getNamedCurrencies(SparseArray inFlist, int type) throws EBufException{
		// spin through all the named in the array and store in a hashtable
		Hashtable hashCurrencies = new Hashtable();
		String name = null;
		Vector currencies = null;
		int size = inFlist.getSize();
		for(int i = 0; i < size; i++){
			FList temp = inFlist.elementAt(i);
			Integer tempCurrency = temp.get(FldCurrency.getInst());
			if(type == TYPE_RATE){
					name = getRateName(temp);
			}
			else if(type == TYPE_FOLD){
					name = temp.get(FldElementId.getInst()).toString();
			}

			// A key first seen with currency 0 is not added, but a later non-zero entry for the
			// same key still creates it.
			if(!hashCurrencies.containsKey(name)){
				if(tempCurrency.intValue() != 0){
					currencies = new Vector();
					currencies.addElement(tempCurrency);
					hashCurrencies.put(name, currencies);
				}
			}
			else{
				currencies = (Vector)hashCurrencies.get(name);
				if(!currencies.contains(tempCurrency) && (tempCurrency.intValue() != 0))
					currencies.addElement(tempCurrency);
			}
		}

		return hashCurrencies;
	}

	/**
	 * Returns the rate plan for this element ID and currency, creating an empty one at the end of
	 * ratePlanArray if there is none. namedRatePlans keeps one Vector of plans per element ID, one
	 * plan per currency.
	 */
	private FList getUniqueRatePlanFromFolds(SparseArray ratePlanArray, int inCurrency,
												String ename) throws EBufException{
		FList ratePlan = null;

		int size = ratePlanArray.getSize();
		Integer currency = null;
		Vector currencies = null;
		FList ratePlanFList = null;
		String rateName = null;

		// if the rate is in the namedRates hashtable,
		// get the currency for each of the rates,
		// and compare against currency passed in
		if(namedRatePlans.containsKey(ename)){
			// rateName ends up as the name of the last plan examined: the matching plan if the
			// loop breaks, otherwise the last plan for this element ID. That name is copied onto
			// the returned plan.
			currencies = (Vector)namedRatePlans.get(ename);
			for(int i = 0; i < currencies.size(); i++){
				ratePlanFList = (FList)currencies.elementAt(i);

				if(ratePlanFList.hasField(FldName.getInst())){
					rateName = ratePlanFList.get(FldName.getInst());
				}

				currency = ratePlanFList.get(FldCurrency.getInst());
				if(inCurrency == currency.intValue()){
					ratePlan = ratePlanFList;
					break;
				}
			}
		}
		else{
			currencies = new Vector();
		}

		// A new plan is registered under ename before it is returned, so later folds with the same
		// element ID and currency reuse it.
		if(ratePlan == null){

			ratePlan = new FList();
			// add to the hashtable
			currencies.addElement(ratePlan);
			namedRatePlans.put(ename, currencies);
			ratePlanArray.add(size, ratePlan);

		}

		if(rateName != null)
			ratePlan.set(FldName.getInst(), rateName);

		return ratePlan;
	}

	private boolean isUniqueCurrency(Integer inCurrency, Vector currencies){

		Integer current = null;
		for(int i = 0; i < currencies.size(); i++){
			current = (Integer)currencies.elementAt(i);
			if(inCurrency.intValue() == current.intValue())
				return false;
		}

		return true;
	}

	/**
	 * One usage map is appended per new rate name, or per event type not yet mapped. Rates go into
	 * plans matched on name, event type and currency.
	 */
	private void convertRates(FList prodFlist, SparseArray usageMapArray, SparseArray ratePlanArray) throws EBufException{
		SparseArray rateArray = prodFlist.get(FldRates.getInst());

		Hashtable namedCurrencies = getNamedCurrencies(rateArray, TYPE_RATE);

		FList tempRate = null;
		FList usageMapFList = null;
		FList ratePlansFList = null;
		Vector uniqueRate = new Vector();
		String rateName = null;
		Integer currency = null;
		String eventType = null;
		boolean newRateName = false;

		// cycle through all the rates and sort the flists appropriately
		for(int i = 0; i < rateArray.getSize(); i++){
			tempRate = rateArray.elementAt(i);
			rateName = getRateName(tempRate);


			//**** For the rateplans, check first if rate name is unique.
			if(!uniqueRate.contains(rateName)){
				uniqueRate.addElement(rateName);
				newRateName = true;
			}
			else{
				newRateName = false;
			}

			// Get the event type
			eventType = getEventType(tempRate);

			// check the usage map first: if there is one effective usage map with same event type,
			// then don't add a new one
			int mapSize = usageMapArray.getSize();
			// A repeated rate name adds no usage map when its event type is already mapped; a
			// first-seen name always adds one.
			if(!sameUsageMapExists(usageMapArray, eventType) || newRateName){
				// if not add a new one to the end
				usageMapFList = new FList();
				populateUsageMapFlist(tempRate, usageMapFList, i);
				usageMapArray.add(mapSize, usageMapFList);
			}

			// check the rateplan
			currency = tempRate.get(FldCurrency.getInst());

			// if currency is zero and rate name is not known, use system currency
			if(currency.intValue() == 0 && !namedCurrencies.containsKey(rateName)){
				currency = new Integer(defaultAnyCurrency);
				anyCurrencyFound = true;
			}

			if(currency.intValue() != 0){
				// if not zero call getUniqueRatePlanFromRates and populate rate plan
				ratePlansFList = getUniqueRatePlanFromRates(ratePlanArray, eventType, currency.intValue(), rateName);

				populateRatePlanFlist(tempRate, ratePlansFList, i);
			}
			else if(!namedCurrencies.containsKey(rateName)){
				// if no currencies set for that rate name, then call populate rate plan of the unique rate
				ratePlansFList = getUniqueRatePlanFromRates(ratePlanArray, eventType, currency.intValue(), rateName);
				populateRatePlanFlist(tempRate, ratePlansFList, i);
			}
			else{
				// if currency is zero and currency array has values,
				// populate a rate plan for each currency named for this rate
				Vector currencies = (Vector)namedCurrencies.get(rateName);


				for(int j = 0; j < currencies.size(); j++){
					Integer cur = (Integer)currencies.elementAt(j);

					// The input rate is changed in place so that populateRatePlanFlist reads this
					// currency. It keeps the last named currency afterwards.
					tempRate.set(FldCurrency.getInst(), cur);

					ratePlansFList = getUniqueRatePlanFromRates(ratePlanArray, eventType, cur.intValue(), rateName);

					populateRatePlanFlist(tempRate, ratePlansFList, i);
				}
			}
		}
	}

	/**
	 * Entries that are null or have no event type are skipped.
	 */
	private boolean sameUsageMapExists(SparseArray usageMapArray, String eventType) throws EBufException{
		// cycle through usage map array and return true at first encounter with
		// same event type

		int size = usageMapArray.getSize();
		FList currentMap = null;
		String mapEvType = null;
		for(int i = 0; i < size; i++){
			currentMap = usageMapArray.elementAt(i);

			if(currentMap!= null && currentMap.hasField(FldEventType.getInst()))
				mapEvType = currentMap.get(FldEventType.getInst());
			else
				continue;

			if(mapEvType.equals(eventType)){
				return true;
			}
		}

		return false;
	}

	/**
	 * A plan matches only when its name, event type and currency all agree. If none matches, an
	 * empty plan is appended, and populateRatePlanFlist fills its header on first use.
	 */
	private FList getUniqueRatePlanFromRates(SparseArray ratePlanArray, String eventType, int iCurrency, String rateName) throws EBufException{
		int size = ratePlanArray.getSize();
		FList uniqueRatePlan = null;
		Integer currency = null;
		FList currentRate = null;
		String current = null;

		for(int i = 0; i < size; i++){
			currentRate = ratePlanArray.elementAt(i);

if(currentRate == null)
continue;

			if(currentRate.hasField(FldName.getInst())){
				current = currentRate.get(FldName.getInst());
			}

			// rateName is dereferenced here, so callers pass a non-null name.
			if(!rateName.equals(current))
				continue;
			else if(currentRate.hasField(FldEventType.getInst()) && currentRate.get(FldEventType.getInst()).equals(eventType)){
				currency = currentRate.get(FldCurrency.getInst());
				if(iCurrency == currency.intValue()){
					uniqueRatePlan = currentRate;
					break;
				}
			}
		}

		if(uniqueRatePlan == null){
			// create a new rate plan and add it to the array
			uniqueRatePlan = new FList();
			ratePlanArray.add(size, uniqueRatePlan);
		}

		return uniqueRatePlan;
	}

	/**
	 * A plan with no event type is treated as newly created and gets its header fields once. Every
	 * call appends one entry to Rates and one to RateTiers.
	 */
	private void populateRatePlanFlist(FList rate, FList ratePlanFList, int index) throws EBufException{
		String rateName = getRateName(rate);
		String eventType = getEventType(rate);

		// If the rate contains an element Id, call it a Fold.
		// The name is Fold<index> where index is index number starting at 1
		if(rate.hasField(FldElementId.getInst()))
			rateName = FOLD + (index + 1);


		//****populate name, currency, and event type when first created
		if(!ratePlanFList.hasField(FldEventType.getInst())){

			// The name written here is Fold<index + 1> for folds. Example: index 2 gives Fold3.
			if(rateName != null)
				ratePlanFList.set(FldName.getInst(), rateName);

			Integer taxWhen = null;
			if(rate.hasField(FldTaxWhen.getInst())){
				taxWhen = rate.get(FldTaxWhen.getInst());
				if(taxWhen != null)
					ratePlanFList.set(FldTaxWhen.getInst(), taxWhen);
			}

			String taxCode = null;
			if(rate.hasField(FldTaxCode.getInst())){
				taxCode = rate.get(FldTaxCode.getInst());
				if(taxCode != null)
					ratePlanFList.set(FldTaxCode.getInst(), taxCode);
			}

			Integer currency = null;
			if(rate.hasField(FldCurrency.getInst())){
				currency = rate.get(FldCurrency.getInst());
				if(currency != null){
					if(currency.intValue() != 0)
						ratePlanFList.set(FldCurrency.getInst(), currency);
					else{
						// Currency 0 is replaced with the configured system currency, and the run
						// is marked as having used it.
						ratePlanFList.set(FldCurrency.getInst(), defaultAnyCurrency);

						anyCurrencyFound = true;
					}
				}
			}

			if(eventType != null)
				ratePlanFList.set(FldEventType.getInst(), eventType);

		}


		//****Populate rates****//

		SparseArray newRatesArray = null;
		// if there are rates already in rate plan flist, add to end
		if(!ratePlanFList.hasField(FldRates.getInst())){
			newRatesArray = new SparseArray();

			FList rateFList = new FList();
			populateRates(rateName, rate, rateFList);

			// add to the rates array
			newRatesArray.add(0, rateFList);
			ratePlanFList.set(FldRates.getInst(), newRatesArray);
		}
		else{
			newRatesArray = ratePlanFList.get(FldRates.getInst());
			int nextIndex = newRatesArray.getSize();
			FList rateFList = new FList();

			populateRates(rateName, rate, rateFList);

			// add to the rates array
			newRatesArray.add(nextIndex, rateFList);
		}

		//**** Populate Rate Tiers***//
		SparseArray rateTiersArray = null;
		// if there are rate tiers already in rate plan flist, add to end
		if(!ratePlanFList.hasField(FldRateTiers.getInst())){
			rateTiersArray = new SparseArray();
			FList rateTiersFList = new FList();

			populateRateTiers(rateName, rate, rateTiersFList, 0);

			// add to the rate tiers array
			rateTiersArray.add(0, rateTiersFList);
			ratePlanFList.set(FldRateTiers.getInst(), rateTiersArray);
		}
		else{
			rateTiersArray = ratePlanFList.get(FldRateTiers.getInst());
			// Rates and RateTiers grow in step, so nextIndex is also the position of the matching
			// entry in Rates. Example: the third rate of a plan gets tier index 2.
			int nextIndex = rateTiersArray.getSize();

			FList rateTiersFList = new FList();

			populateRateTiers(rateName, rate, rateTiersFList, nextIndex);
			// add to the rate tiers array
			rateTiersArray.add(nextIndex, rateTiersFList);
		}
	}


// Each rate gets it own rate tier
	private void populateRateTiers(String rateName, FList inFlist, FList outFlist, int index) throws EBufException{

		// Each tier nests further only where the rate needs it: tier, then date range, then day
		// range, then TOD ranges. Whichever level stops the nesting carries RateIndex.
		BigDecimal priority = null;
		if(inFlist.hasField(FldPriority.getInst())){
				priority = inFlist.get(FldPriority.getInst());
				outFlist.set(FldPriority.getInst(), priority);
		}

		String name = null;
		// Example name: "monthly rate tier 2 priority 10", or "monthly rate tier 2" when no
		// priority is set.
		if(rateName != null){
			if(priority != null)
				name = rateName + " rate tier " + index + " priority " + priority.toString();
			else
				name = rateName + " rate tier " + index;
			outFlist.set(FldName.getInst(), name);
		}

		boolean isRelativeSet = isRelativeTimeSet(inFlist);
		// When relative times are set, isAlwaysSet keeps its initial false, so the tier gets a date
		// range that carries the offsets.
		boolean isAlwaysSet = false;

		// date range type: 1 for relative times, 0 otherwise
		if(isRelativeSet)
			outFlist.set(FldDateRangeType.getInst(), 1);
		else{
			outFlist.set(FldDateRangeType.getInst(), 0);

			isAlwaysSet = isAlwaysSet(inFlist);
		}

		if (!isAlwaysSet) {
			SparseArray dateRanges = new SparseArray();
			FList dateRangeFList = new FList();
			populateDateRange(rateName, inFlist, dateRangeFList, isRelativeSet, index);
			dateRanges.add(0, dateRangeFList);

			outFlist.set(FldDateRanges.getInst(), dateRanges);
		}
		else{
			//no date ranges
			outFlist.set(FldRateIndex.getInst(), index);
		}
	}


	/**
	 * Absolute rates copy StartT and EndT. Relative rates turn their times into offsets in
	 * seconds.
	 */
	private void populateDateRange(String rateName, FList inFlist, FList outFlist, boolean isRelativeSet, int index) throws EBufException{
		String name = null;

		// date range name
		if (rateName != null) {
			name = rateName + " Date Range";
			outFlist.set(FldName.getInst(), name);
		}

		if(!isRelativeSet){

			Date date = null;
			// populate start_t and end_t
			if(inFlist.hasField(FldStartT.getInst())){
				date = inFlist.get(FldStartT.getInst());
				outFlist.set(FldStartT.getInst(), date);
			}

			if(inFlist.hasField(FldEndT.getInst())){
				date = inFlist.get(FldEndT.getInst());
				outFlist.set(FldEndT.getInst(), date);
			}
		}
		else{

			long time = 0;
			if(inFlist.hasField(FldRelativeStartT.getInst())){
				Date relativeStartT = inFlist.get(FldRelativeStartT.getInst());
				// Date millis are divided down to seconds before the narrowing cast. Example:
				// 3,600,000 ms gives 3600.
				time = relativeStartT.getTime();
				time = time / 1000;
				int timeInt = (int)time;
				outFlist.set(FldRelativeStartOffset.getInst(), timeInt);
			}

			if(inFlist.hasField(FldRelativeEndT.getInst())){
				Date relativeEndT = inFlist.get(FldRelativeEndT.getInst());
				time = relativeEndT.getTime();
				time = time / 1000;
				int timeInt = (int)time;
				outFlist.set(FldRelativeEndOffset.getInst(), timeInt);

			}

			// offsets are in seconds; both units are fixed to 1
			outFlist.set(FldRelativeStartUnit.getInst(), 1);
			outFlist.set(FldRelativeEndUnit.getInst(), 1);
		}

		if(isDayRangeSet(inFlist)){
			SparseArray dayRanges = new SparseArray();
			FList dayRangeFList = new FList();

			populateDayRange(rateName, inFlist, dayRangeFList, index);
			dayRanges.add(0, dayRangeFList);

			outFlist.set(FldDayRanges.getInst(), dayRanges);
		}
		else{
			outFlist.set(FldRateIndex.getInst(), index);
		}
	}

	/**
	 * A TOD array counts as set whenever it is present. DOM, DOW and MOY count only when they are
	 * non-zero.
	 */
	private boolean isDayRangeSet(FList rate) throws EBufException{
		// if any of the possible day range fields are set (valid_tod, valid_dom, valid_dow, valid_moy
		// Set return true

		// valid_tod
		if(rate.hasField(FldValidTod.getInst()))
			return true;

		// valid_dom
		if(rate.hasField(FldValidDom.getInst())){
			if(rate.get(FldValidDom.getInst()).intValue() != 0)
				return true;
		}

		// valid_dow
		if(rate.hasField(FldValidDow.getInst())){
			if(rate.get(FldValidDow.getInst()).intValue() != 0)
				return true;
		}

		// valid_moy
		if(rate.hasField(FldValidMoy.getInst())){
			if(rate.get(FldValidMoy.getInst()).intValue() != 0)
				return true;
		}

		return false;
	}

	private void populateDayRange(String rateName, FList inFlist, FList outFlist, int index) throws EBufException{
		String name = null;

		// populate day range name
		if (rateName != null) {
			name = rateName + " Day Range";
			outFlist.set(FldName.getInst(), name);
		}


		Integer value = null;
		// populate valid_dom if set
		if(inFlist.hasField(FldValidDom.getInst())){
			value = inFlist.get(FldValidDom.getInst());
			outFlist.set(FldValidDom.getInst(), value);
		}

		// populate valid_dow if set
		if(inFlist.hasField(FldValidDow.getInst())){
			value = inFlist.get(FldValidDow.getInst());
			outFlist.set(FldValidDow.getInst(), value);
		}

		// populate valid_moy if set
		if(inFlist.hasField(FldValidMoy.getInst())){
			value = inFlist.get(FldValidMoy.getInst());
			outFlist.set(FldValidMoy.getInst(), value);
		}

		// populate tod_ranges if set
		if(inFlist.hasField(FldValidTod.getInst())){
			SparseArray tempTodRanges = inFlist.get(FldValidTod.getInst());
			SparseArray todRanges = new SparseArray();
			FList tempTodRange = null;
			FList todRangeFList = null;

			for(int i = 0; i < tempTodRanges.getSize(); i++){
				tempTodRange = tempTodRanges.elementAt(i);

				todRangeFList = new FList();

				populateTodRange(rateName, tempTodRange, todRangeFList, i, index);
				todRanges.add(i, todRangeFList);
			}
			outFlist.set(FldTodRanges.getInst(), todRanges);
		}
		else{
			//No tod ranges
			outFlist.set(FldRateIndex.getInst(), index);
		}

	}

	/**
	 * index numbers the TOD range within its day range; rateIndex is the rate position in the
	 * plan.
	 */
	private void populateTodRange(String rateName, FList inFlist, FList outFlist, int index, int rateIndex) throws EBufException{
			String name = null;

			outFlist.set(FldRateIndex.getInst(), rateIndex);			// record which rates use this TOD range

			// populate tod range name
			if (rateName != null) {
				// Names count from 1: index 0 gives "<rate> TOD Range 1".
				name = rateName + " TOD Range " + String.valueOf(index + 1);
				outFlist.set(FldName.getInst(), name);
			}

			// Offsets are the Date millis divided by 1000. Example: 32,400,000 ms gives 32400.
			if(inFlist.hasField(FldStartT.getInst())){
				Date startT = inFlist.get(FldStartT.getInst());
				long time = startT.getTime();
				int timeInt = (int)time;
				outFlist.set(FldStartOffset.getInst(), (timeInt / 1000));
			}

			if(inFlist.hasField(FldEndT.getInst())){
				Date endT = inFlist.get(FldEndT.getInst());
				long time = endT.getTime();
				int timeInt = (int)time;
				outFlist.set(FldEndOffset.getInst(), (timeInt / 1000));
			}
	}

	/**
	 * A StartT or EndT whose time is 0 counts as unset.
	 */
	private boolean isAlwaysSet(FList rate) throws EBufException{
		// a rate without start_t, end_t or TOD ranges always applies
		if(rate.hasField(FldStartT.getInst()) && rate.get(FldStartT.getInst()).getTime() != 0)
			return false;

		if(rate.hasField(FldEndT.getInst()) && rate.get(FldEndT.getInst()).getTime() != 0)
			return false;

		if(rate.hasField(FldValidTod.getInst()))
			return false;

		return true;
	}

	private boolean isRelativeTimeSet(FList rate) throws EBufException{

		if(rate.hasField(FldRelativeStartT.getInst()) && rate.get(FldRelativeStartT.getInst()).getTime() != 0)
			return true;

		if(rate.hasField(FldRelativeEndT.getInst()) && rate.get(FldRelativeEndT.getInst()).getTime() != 0)
			return true;

		return false;
	}

// get ONLY the appropriate field, the indexes will be handled externally
	private void populateRates(String rateName, FList rate, FList rates) throws EBufException{

		// A present but null description falls back to the rate name. A missing description leaves
		// the field unset.
		String descr = null;
		if(rate.hasField(FldDescr.getInst())){
			descr = rate.get(FldDescr.getInst());
			if(descr != null)
				rates.set(FldDescr.getInst(), descr);
			else if(rateName != null)
				rates.set(FldDescr.getInst(), rateName);
		}

		if(rate.hasField(FldType.getInst()))
			rates.set(FldType.getInst(), rate.get(FldType.getInst()));

		if(rate.hasField(FldProrateLast.getInst()))
			rates.set(FldProrateLast.getInst(), rate.get(FldProrateLast.getInst()));

		if(rate.hasField(FldProrateFirst.getInst()))
			rates.set(FldProrateFirst.getInst(), rate.get(FldProrateFirst.getInst()));

		// step type is always 0
		rates.set(FldStepType.getInst(), new Integer(0));

		// populate a list of FldQuantityTiers
		populateQuantityTiers(rate, rates);


	}

	/**
	 * Always builds exactly one quantity tier at index 0, holding the step limits and the balance
	 * impacts.
	 */
	private void populateQuantityTiers(FList rate, FList rates) throws EBufException{
		SparseArray quantityTiersArray = new SparseArray();
		FList quantityTiers = new FList();
		BigDecimal purMin = null;

		if(rate.hasField(FldPurchaseMin.getInst())){
			purMin = rate.get(FldPurchaseMin.getInst());
			// only set purchasemin if the length is less than 20.
			if(purMin != null && purMin.toString().length() < INVALID_MINMAX_LENGTH)
				quantityTiers.set(FldStepMin.getInst(), purMin);
		}
		else{
			// Own min is used only when PurchaseMin is absent altogether. A present purchase value
			// that is null or too long leaves StepMin unset.
			if(rate.hasField(FldOwnMin.getInst())){
				purMin = rate.get(FldOwnMin.getInst());
				// only set ownmin if the length is less than 20.
				if(purMin != null && purMin.toString().length() < INVALID_MINMAX_LENGTH)
					quantityTiers.set(FldStepMin.getInst(), purMin);
			}
		}

		BigDecimal purMax = null;
		if(rate.hasField(FldPurchaseMax.getInst())){
			purMax = rate.get(FldPurchaseMax.getInst());
				// only set purchasemax if the length is less than 20.
			if(purMax != null && purMax.toString().length() < INVALID_MINMAX_LENGTH)
				quantityTiers.set(FldStepMax.getInst(), purMax);
		}
		else{
			if(rate.hasField(FldOwnMax.getInst())){
				purMax = rate.get(FldOwnMax.getInst());
				// only set ownmax if the length is less than 20.
				if(purMax != null && purMax.toString().length() < INVALID_MINMAX_LENGTH)
					quantityTiers.set(FldStepMax.getInst(), purMax);
			}
		}

		populateBalanceImpacts(rate, quantityTiers);

		// add quantity tiers to array
		quantityTiersArray.add(0, quantityTiers);

		// set array to rates
		rates.set(FldQuantityTiers.getInst(), quantityTiersArray);
	}

	/**
	 * Scaled and fixed operands become scaled and fixed amounts, and each impact keeps its index
	 * i. A rate without BalImpacts gives a tier without them.
	 */
	private void populateBalanceImpacts(FList rate, FList quantityTiers) throws EBufException{
		FList impact = null;
		FList tempImpact = null;
		SparseArray balanceImpactsArray = null;
		SparseArray tempBalanceImpactsArray = null;
		if(!rate.hasField(FldBalImpacts.getInst()))
			return;
		else{
			balanceImpactsArray = new SparseArray();

			tempBalanceImpactsArray = rate.get(FldBalImpacts.getInst());
			int size = tempBalanceImpactsArray.getSize();
			for(int i = 0; i < size; i++){
				tempImpact = tempBalanceImpactsArray.elementAt(i);

				// A null element ends the copy, so impacts after it are dropped.
				if(tempImpact == null)
					break;

				impact = new FList();

				// make sure do not set a value for any field that does not exist in the temp fbi
				if(tempImpact.hasField(FldElementId.getInst()))
					impact.set(FldElementId.getInst(), tempImpact.get(FldElementId.getInst()));

				// A non-zero free quantity is only logged; it is not carried into the output.
				if(tempImpact.hasField(FldFreeQuantity.getInst()) &&
					(tempImpact.get(FldFreeQuantity.getInst())).intValue() != 0){
					logBuffer.append(LoadPriceList.getResourceBundle().getString("Loadpricelist.migrate.err.free.quantity"));
					logBuffer.append(LINE_SEPARATOR);
					logBuffer.append(LoadPriceList.getResourceBundle().getString("product.name"));
					logBuffer.append(prodName);
					logBuffer.append(LINE_SEPARATOR);
					logBuffer.append(LoadPriceList.getResourceBundle().getString("rateplan.name"));

					// Get the name
					String rateName = getRateName(rate);

					logBuffer.append(rateName);
					logBuffer.append(LINE_SEPARATOR);
					logBuffer.append(LINE_SEPARATOR);
				}

				if(tempImpact.hasField(FldScaledOperand.getInst()))
					impact.set(FldScaledAmount.getInst(), tempImpact.get(FldScaledOperand.getInst()));

				if(tempImpact.hasField(FldFixedOperand.getInst()))
					impact.set(FldFixedAmount.getInst(), tempImpact.get(FldFixedOperand.getInst()));

				// Optional impact category: if it's set, copy it , otherwise don't set the field.
				if(tempImpact.hasField(FldImpactCategory.getInst()) && tempImpact.get(FldImpactCategory.getInst()) != null)
					impact.set(FldImpactCategory.getInst(), tempImpact.get(FldImpactCategory.getInst()));

				if(tempImpact.hasField(FldFlags.getInst()))
					impact.set(FldFlags.getInst(), tempImpact.get(FldFlags.getInst()));

				if(tempImpact.hasField(FldGlId.getInst()))
					impact.set(FldGlId.getInst(), tempImpact.get(FldGlId.getInst()));

				impact.set(FldScaledUnit.getInst(), new Integer(DEFAULT_SCALED_UNIT));			// add default Scaled Unit


				balanceImpactsArray.add(i, impact);

			}

			quantityTiers.set(FldBalImpacts.getInst(), balanceImpactsArray);
		}
	}

	private Integer getElementId(FList rateFList) throws EBufException{

		FList balanceImpactsFList = null;
		SparseArray balImpSparseArray = null;

		if (rateFList.hasField(FldBalImpacts.getInst())) {

			balImpSparseArray = rateFList.get(FldBalImpacts.getInst());
			int size = balImpSparseArray.getSize();
			for(int i = 0; i < size; i++){
			balanceImpactsFList = balImpSparseArray.elementAt(i);

				if(balanceImpactsFList.hasField(FldElementId.getInst()))
					return balanceImpactsFList.get(FldElementId.getInst());
			}

		}
		return null;
	}

	/**
	 * Fold usage maps use the Fold RUM and a rate plan selector. System events use Occurrence, and
	 * other events use defaultRumName. The defaults below are set even when the event type is
	 * null.
	 */
	private void populateUsageMapFlist(FList rate, FList usageMap, int currentIndex) throws EBufException{
		// cycle through the rate array and get all fields necessary to populate usage map

		String eventType = null;



		// Get event type
		eventType = getEventType(rate);
		// The rate plan name and RUM are set only when an event type could be derived.
		if(eventType != null){
			String type = eventType.toString();

			// get rate plan name
			usageMap.set(FldRatePlanName.getInst(), getRateName(rate));
			usageMap.set(FldEventType.getInst(), type);

			if(!type.equals(NEW_FOLD)){

				usageMap.set(FldRatePlanName.getInst(), getRateName(rate));
				// if old name was a system event, set the rum to "Occurrence"
				if(isSystemEvent(rate)){
					usageMap.set(FldRumName.getInst(), OCCURRENCE);
				}
				else{
					usageMap.set(FldRumName.getInst(), defaultRumName);
				}

			}
			else{

			// set default rum name to "Fold"
				usageMap.set(FldRumName.getInst(), FOLD);
				populateRatePlanSelector(rate, usageMap, currentIndex);
			}
		}
		// DEFAULT VALUES FOR THE ENTIRE SET

		// Default Min Unit
		usageMap.set(FldMinUnit.getInst(), new Integer(DEFAULT_MIN_UNIT));

		// Default TimeZone Mode
		usageMap.set(FldTimezoneMode.getInst(), new Integer(1));

		// Default Tod mode
		usageMap.set(FldTodMode.getInst(), new Integer(0));

		// Default Increment Quantity
		usageMap.set(FldIncrQuantity.getInst(), DEFAULT_INCR_QUANTITY);

		// Default Min Quantity
		usageMap.set(FldMinQuantity.getInst(), DEFAULT_MIN_QUANTITY);

		// Default Rounding Mode
		usageMap.set(FldRoundingMode.getInst(), new Integer(DEFAULT_ROUNDING_MODE));

		// Default Increment Unit
		usageMap.set(FldIncrUnit.getInst(), new Integer(DEFAULT_INCR_UNIT));
	}



	/**
	 * The selector is stored on the usage map as a serialized FList inside a ByteBuffer, not as a
	 * nested FList. Each call decodes the stored selector, appends one value range and re-encodes
	 * the whole selector.
	 */
	private void populateRatePlanSelector(FList rate, FList usageMap, int currentIndex) throws EBufException{
		FList selector = null;
		FList selectorChild = null;
		FList value_range = null;
		FList columns = null;
		SparseArray columnsArray = null;
		SparseArray valueRangesArray = null;
		int columnsIndex = 0;
		int valueRangesIndex = 0;

		// if the selector doesn't exist, create a new one;
		// else, parse the existing one and append to its arrays
		if(!usageMap.hasField(FldRatePlanSelector.getInst())){
			selector = new FList();
			selectorChild = new FList();
			columnsArray = new SparseArray();
			valueRangesArray = new SparseArray();
		}
		else{
			selector = usageMap.get(FldRatePlanSelector.getInst());

			if(!selector.hasField(FldSelector.getInst())){
				selectorChild = new FList();
				columnsArray = new SparseArray();
				valueRangesArray = new SparseArray();
			}
			else {
				// The existing selector is decoded from bytes so that new columns and value ranges
				// go after the entries already present, at indices columnsIndex and
				// valueRangesIndex.
				ByteBuffer selBuf = (ByteBuffer)selector.get(FldSelector.getInst());
				selectorChild = FList.createFromString(new String(selBuf.getBytes()));
				if(!selectorChild.hasField(FldColumns.getInst())){
					columnsArray = new SparseArray();

				}
				else{
					columnsArray = selectorChild.get(FldColumns.getInst());
					columnsIndex = columnsArray.getSize();
				}

				if(!selectorChild.hasField(FldValueRanges.getInst())){
					valueRangesArray = new SparseArray();

				}
				else{
					valueRangesArray = selectorChild.get(FldValueRanges.getInst());
					valueRangesIndex = valueRangesArray.getSize();
				}
			}
		}

		// Only one column is ever created: the first call adds the fold field name with operator
		// 0, and later calls reuse it.
		if(columnsIndex == 0){
			columns = new FList();
			columns.set(FldFieldName.getInst(), DEFAULT_FOLD_FIELD_NAME);
			columns.set(FldOperator.getInst(), new Integer(0));
			columnsArray.add(columnsIndex, columns);
		}

		//**** Populate value ranges
		value_range = new FList();


		// Element ID from fold
		if(rate.hasField(FldElementId.getInst())){
			// Each value range maps the element ID, as a decimal string, to the rate plan
			// Fold<currentIndex + 1>. populateRatePlanFlist names fold rate plans by the same
			// rule, and that shared rule is what links a selector entry to its rate plan. Example:
			// element 7 at index 0 maps to Fold1.
			int id = ((Integer)rate.get(FldElementId.getInst())).intValue();
			String value = String.valueOf(id);
			value_range.set(FldValue.getInst(), value);
		}
		// Rate plan name is Fold<index>, starting at 1
		value_range.set(FldRatePlanName.getInst(), FOLD + (currentIndex + 1));

		// Use the default impact category for the fold case
		value_range.set(FldImpactCategory.getInst(), DEFAULT_IMPACT_CATEGORY);

		valueRangesArray.add(valueRangesIndex, value_range);

		selectorChild.set(FldColumns.getInst(), columnsArray);
		selectorChild.set(FldValueRanges.getInst(), valueRangesArray);

// Convert into a string and put into character buffer
String str = selectorChild.toString();
		// append a '\0' terminator to the end of string
		str = new StringBuffer(str).append("\0").toString();
		// The string is NUL-terminated before it is turned into bytes. The selector is then
		// written back to the usage map, so the caller's usageMap always ends up holding the
		// updated copy.
		byte[]strArray = str.getBytes();
		ByteBuffer outBuffer = new ByteBuffer();
		outBuffer.setBytes(strArray);

	    // populate the selector with default values
		selector.set(FldName.getInst(), DEFAULT_SELECTOR_NAME);
		selector.set(FldSelector.getInst(), outBuffer);
		usageMap.set(FldRatePlanSelector.getInst(), selector);
	}

	// Get the event type
	private String getEventType(FList rate) throws EBufException{
		// Any element ID makes the rate a fold. Otherwise the trimmed name maps to an event type.
		if(rate.hasField(FldElementId.getInst())){
			return NEW_FOLD;
		}
		else if(rate.hasField(FldName.getInst())){
			String fileValue = rate.get(FldName.getInst());

			if(fileValue != null){
				String name = fileValue;
				name = name.trim();

				// monthly
				if(name.equals(OLD_MONTHLY))
					return NEW_MONTHLY;
				else if(name.equals(OLD_BIMONTHLY))
					return NEW_BIMONTHLY;
				else if(name.equals(OLD_QUARTERLY))
					return NEW_QUARTERLY;
				else if(name.equals(OLD_SEMIANNUAL))
					return NEW_SEMIANNUAL;
				else if(name.equals(OLD_ANNUAL))
					return NEW_ANNUAL;
				else if(name.equals(OLD_ARREAR))
					return NEW_ARREAR;
				else if(name.equals(OLD_PURCHASE))
					return NEW_PURCHASE;
				else if(name.equals(OLD_CANCEL))
					return NEW_CANCEL;
				else if(name.equals(OLD_FOLD))
					return NEW_FOLD;
				else{
					// not a system event: use the property file if it was loaded,
					// otherwise record the name with the session event
					if(propFileExists){

						// If there is a default event, use that
						if(defaultEventType != null)
							return defaultEventType;
						else{
							// get the name and return the event type from the property file
							return configProps.getProperty(name);
						}
					}
					else{
						// property file doesn't exist
						if(!configProps.containsKey(name))
							configProps.setProperty(name, SESSION_EVENT);

						// Without a property file, every unknown name maps to the session event
						// and is recorded here. convertFlistTo60 then writes these names to
						// migration.properties, so a later run can map them.
						return SESSION_EVENT;
					}
				}
			}
		}

		return null;
	}

	private void writeConfigPropsToFile() throws IOException{
		// write the configProps table to the file defined by CONFIG_FILE_NAME
		FileOutputStream out = new FileOutputStream(CONFIG_FILE_NAME);
		configProps.store(new BufferedOutputStream(out), FILE_HEADER);
		out.close();
	}

	private boolean isSystemEvent(FList rate) throws EBufException{
		if(rate.hasField(FldName.getInst())){
			String fileValue = rate.get(FldName.getInst());

			if(fileValue != null){
				String name = fileValue;

				name = name.trim();

				// monthly
				if(name.equals(OLD_MONTHLY))
					return true;
				else if(name.equals(OLD_BIMONTHLY))
					return true;
				else if(name.equals(OLD_QUARTERLY))
					return true;
				else if(name.equals(OLD_SEMIANNUAL))
					return true;
				else if(name.equals(OLD_ANNUAL))
					return true;
				else if(name.equals(OLD_ARREAR))
					return true;
				else if(name.equals(OLD_PURCHASE))
					return true;
				else if(name.equals(OLD_CANCEL))
					return true;
				else if(name.equals(OLD_FOLD))
					return true;
				else{
					// Not a system event...return false
					return false;
				}
			}
			else if(rate.hasField(FldElementId.getInst())){
				return true;
			}
		}

		return false;
	}

	// Get the rate name
	private String getRateName(FList rate) throws EBufException{
		// Folds are always named "Fold"; populateRatePlanFlist adds the index. Only cycle_forward
		// is renamed; other names are returned trimmed.
		if(rate.hasField(FldElementId.getInst())){
			return FOLD;
		}
		else if(rate.hasField(FldName.getInst())){
			String fileValue = rate.get(FldName.getInst());

			if(fileValue != null){
				String name = fileValue;
				name = name.trim();

				// If this is a monthly fee with the name old monthly return new monthly
				if(name.equals(OLD_MONTHLY))
					return NEW_MONTHLY_NAME;
				else
					return name;
			}
		}

		return null;
	}

	String getFileVersion(){
		return fileVersion;
	}

	void parseFileHeader(String inFileName){

		try{
			if(inFileName != null){
			FileInputStream in = new FileInputStream(inFileName);

// The buffer is two bytes larger than the file.
int fileSize = in.available();
byte[]fileArray = new byte[fileSize + 2];

			// The read fills only the first fileSize bytes, so the two extra bytes stay zero.
			in.read(fileArray, 0, fileSize);

			in.close();

			parseHeaderData(0, fileArray);

			}
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * The header is laid out as a 4-byte length, a file type string of that length, a 4-byte
	 * length, and then a version string of that length. Example: a type length of 3 puts the type
	 * at offsets 4..6, the version length at 7..10 and the version text from offset 11.
	 */
	private void parseHeaderData(int startIndex, byte[] byteArray){
		// first read in the first four bytes, convert to unsigned int
		long fileTypeSize = parseUnsignedBytes(byteArray, startIndex, FILE_TYPE_SIZE);
		startIndex += FILE_TYPE_SIZE;

		fileType = parseStringBytes(byteArray, startIndex, (int)fileTypeSize);
		startIndex += (int)fileTypeSize;

		long fileVersionSize = parseUnsignedBytes(byteArray, startIndex, FILE_VERSION_SIZE);
		startIndex += FILE_VERSION_SIZE;

		// This replaces the 5.5.1 default, so getFileVersion reports the parsed value only after a
		// header has been read.
		fileVersion = parseStringBytes(byteArray, startIndex, (int)fileVersionSize);
	}

	private static String parseStringBytes(byte[] byteArray, int startIndex, int numBytes){
		return new String(byteArray, startIndex, numBytes);
	}

	/**
	 * Reads numBytes bytes as a little-endian unsigned value: the byte at startIndex is the least
	 * significant, and each following byte is shifted 8 bits further left. Example: the bytes 05
	 * 01 00 00 give 5 | (1 << 8) = 261.
	 */
	private long parseUnsignedBytes(byte[] byteArray, int startIndex, int numBytes){
		long array[] = new long[numBytes];

		for(int i = 0; i < numBytes; i++){
			// The array is filled in reverse, so array[numBytes - 1] holds the byte at startIndex
			// and array[0] holds the last byte of the field.
			array[i] = byteArray[startIndex + numBytes - 1 - i] & 0xFF;
		}

		long value = array[numBytes - 1];

		int multiplier = 8;

		for(int i = 0; i < numBytes - 1; i++){
			long byteValue = array[numBytes - 2 - i];
			// The byte at offset i + 1 from startIndex ends up at bit position 8 * (i + 1).
			long bitShiftedByte = byteValue << (multiplier * (i + 1));
			value = value | bitShiftedByte;
		}

		return value;
	}

}
