/*
 * Translates between the text names of price-list elements, such as "plan" or "rate_tier", and
 * fixed integer ids, in both directions. The constructor registers each name/id pair through
 * addKeyValue. addKeyValue stores the pair in two static hashtables, one keyed by name and one
 * keyed by id. The static lookups findValue (name to id) and findKey (id to name) read those
 * shared tables, so they find nothing until at least one PLKeyTable has been constructed. Before
 * that, findValue answers PLIST_KEY_UNKNOWN for every name and findKey answers null for every id;
 * building further instances only rewrites the same pairs.
 */
package com.portal.loadpricelist;

import java.util.Hashtable;

class PLKeyTable 
{
	/**
	 * Name-to-id map from String tag name to boxed Integer id. Being static, it is shared by every
	 * instance and filled by whichever constructor runs first; later constructions put identical
	 * pairs, so its size does not change.
	 */
	private static Hashtable strTable = new Hashtable();
	/**
	 * Id-to-name map, the inverse of strTable. No two names registered in the constructor share an
	 * id, so each id here maps back to exactly the name that produced it; registering a second
	 * name under an existing id would leave findKey returning only the later one.
	 */
	private static Hashtable idTable = new Hashtable();

	/**
	 * Returned by findValue when a name is not registered. No name is registered with 0, so
	 * findKey(PLIST_KEY_UNKNOWN) returns null, and a caller can compare a findValue result with
	 * this constant to detect an unrecognised tag.
	 */
	static final int PLIST_KEY_UNKNOWN 				= 0;
	/**
	 * Ids for the tag names. Only the pairings made in the constructor tie an id to a name; the
	 * constant's own name plays no part in lookups. The numbering has gaps (47 to 49, 68 to 69 and
	 * others) and is not kept in declaration order, so a new id has to be checked against the
	 * whole list to stay distinct.
	 */
	static final int PLIST_KEY_PRICE_LIST				= 1;
	static final int PLIST_KEY_VERSION				= 2;
	static final int PLIST_KEY_PLAN_LISTS			= 3;
	static final int PLIST_KEY_PLANS				= 4;
	static final int PLIST_KEY_DEALS				= 5;
	static final int PLIST_KEY_PRODUCTS				= 6;
	static final int PLIST_KEY_DESCRIPTION			= 7;
	static final int PLIST_KEY_PLAN_LIST_NAME		= 8;
	static final int PLIST_KEY_PLAN_NAME			= 9;
	static final int PLIST_KEY_DEAL_NAME			= 10;
	static final int PLIST_KEY_PRODUCT_NAME			= 11;
	static final int PLIST_KEY_RESOURCE_ID			= 12;
	static final int PLIST_KEY_RESOURCE_NAME		= 13;
	static final int PLIST_KEY_START_TIME			= 14;
	static final int PLIST_KEY_END_TIME				= 15;
	static final int PLIST_KEY_PERMITTED			= 16;
	static final int PLIST_KEY_DEAL_CODE			= 18;
	static final int PLIST_KEY_PLAN_LIST_CODE		= 19;
	static final int PLIST_KEY_TYPE					= 20;
	static final int PLIST_KEY_STATUS				= 21;
	static final int PLIST_KEY_ACCOUNT				= 22;
	static final int PLIST_KEY_SERVICE_DEALS		= 23;
	static final int PLIST_KEY_SERVICE_NAME			= 24;
	static final int PLIST_KEY_CREDIT_LIMITS		= 25;
	static final int PLIST_KEY_LIMIT				= 26;
	static final int PLIST_KEY_FLOOR				= 27;
	static final int PLIST_KEY_THRESHOLDS			= 28;
	static final int PLIST_KEY_DEAL_ARRAY_ELEM		= 29;
	static final int PLIST_KEY_ONDEMAND_BILLING		= 30;
	static final int PLIST_KEY_CUSTOMIZATION_FLAG	= 31;
	static final int PLIST_KEY_DEAL_PRODUCTS		= 32;
	static final int PLIST_KEY_QUANTITY				= 33;
	static final int PLIST_KEY_PURCH_START			= 34;
	static final int PLIST_KEY_PURCH_END			= 35;
	static final int PLIST_KEY_PURCH_DISCNT			= 36;
	static final int PLIST_KEY_CYCLE_START			= 37;
	static final int PLIST_KEY_CYCLE_END			= 38;
	static final int PLIST_KEY_CYCLE_DISCNT			= 39;
	static final int PLIST_KEY_USAGE_START			= 40;
	static final int PLIST_KEY_USAGE_END			= 41;
	static final int PLIST_KEY_USAGE_DISCNT			= 42;
	static final int PLIST_KEY_STATUS_FLAG			= 43;
	static final int PLIST_KEY_PRODUCT_CODE			= 44;
	static final int PLIST_KEY_DISCOUNT_CODE		= 45;
	static final int PLIST_KEY_PLAN_CODE			= 46;
	static final int PLIST_KEY_PARTIAL				= 50;
	static final int PLIST_KEY_PRIORITY				= 51;
	static final int PLIST_KEY_PURCH_MIN			= 52;
	static final int PLIST_KEY_PURCH_MAX			= 53;
	static final int PLIST_KEY_OWN_MAX				= 54;
	static final int PLIST_KEY_OWN_MIN				= 55;
	static final int PLIST_KEY_PROVISIONING_TAG		= 56;
	static final int PLIST_KEY_TAX_SUPPLIER			= 57;
	static final int PLIST_KEY_ZONEMAP_NAME			= 58;
	static final int PLIST_KEY_PARTIAL_UPDATE		= 59;
	static final int PLIST_KEY_EVENT_RATING_MAPS	= 60;
	static final int PLIST_KEY_EVENT_TYPE			= 61;
	static final int PLIST_KEY_RUM_NAME				= 62;
	static final int PLIST_KEY_MIN_QUANTITY			= 63;
	static final int PLIST_KEY_MIN_UNIT				= 64;
	static final int PLIST_KEY_INCR_QUANTITY		= 65;
	static final int PLIST_KEY_INCR_UNIT			= 66;
	static final int PLIST_KEY_ROUNDING_RULE		= 67;
	static final int PLIST_KEY_RATE_PLAN_SELECTOR	= 70;
	static final int PLIST_KEY_RATE_PLAN_SELECTOR_NAME = 71;
	static final int PLIST_KEY_SELECTOR				= 72;
	static final int PLIST_KEY_COLUMNS				= 73;
	static final int PLIST_KEY_FIELD_NAME			= 74;
	static final int PLIST_KEY_OPERATOR				= 75;
	static final int PLIST_KEY_VALUE_RANGES			= 76;
	static final int PLIST_KEY_VALUE				= 77;
	static final int PLIST_KEY_RATE_PLAN_SELECTOR_CODE	= 78;
	static final int PLIST_KEY_RATE_PLAN_NAME		= 80;
	static final int PLIST_KEY_RATE_PLANS			= 81;
	static final int PLIST_KEY_TOD_MODE				= 82;
	static final int PLIST_KEY_TIMEZONE_MODE		= 83;
	static final int PLIST_KEY_TAX_WHEN				= 84;
	static final int PLIST_KEY_TAX_CODE				= 85;
	static final int PLIST_KEY_CURRENCY_NAME		= 86;
	static final int PLIST_KEY_CURRENCY_ID			= 87;
	static final int PLIST_KEY_ADVANCE_BILLING_UNIT	= 88;
	static final int PLIST_KEY_ADVANCE_BILLING_OFFSET = 89;
	static final int PLIST_KEY_RATE_TIERS			= 90;
	static final int PLIST_KEY_RATE_TIER_NAME		= 91;
	static final int PLIST_KEY_CYCLE_FEE_FLAGS 		= 92;
	static final int PLIST_KEY_RATE_PLAN_CODE		= 93;
	static final int PLIST_KEY_DATE_RANGES			= 101;
	static final int PLIST_KEY_DATE_RANGE_NAME		= 102;
	static final int PLIST_KEY_DATE_RANGE_TYPE		= 103;
	static final int PLIST_KEY_RELATIVE_START_OFFSET = 104;
	static final int PLIST_KEY_RELATIVE_END_OFFSET	= 105;
	static final int PLIST_KEY_RELATIVE_START_UNIT	= 106;
	static final int PLIST_KEY_RELATIVE_END_UNIT	= 107;
	static final int PLIST_KEY_DAY_RANGES			= 110;
	static final int PLIST_KEY_DAY_RANGE_NAME		= 111;
	static final int PLIST_KEY_DAYS_OF_WEEK			= 112;
	static final int PLIST_KEY_DAYS_OF_MONTH		= 113;
	static final int PLIST_KEY_MONTHS_OF_YEAR		= 114;
	static final int PLIST_KEY_TOD_RANGES			= 115;
	static final int PLIST_KEY_TOD_RANGE_NAME		= 116;
	static final int PLIST_KEY_TOD_START			= 117;
	static final int PLIST_KEY_TOD_END				= 118;
	static final int PLIST_KEY_DELETE				= 119;
	static final int PLIST_KEY_RATES				= 120;
	static final int PLIST_KEY_RATE_ID				= 121;
	static final int PLIST_KEY_INVOICE_TAG			= 122;
	static final int PLIST_KEY_STEP_RESOURCE_NAME	= 123;
	static final int PLIST_KEY_STEP_RESOURCE_ID		= 124;
	static final int PLIST_KEY_PRORATE_FIRST		= 125; 
	static final int PLIST_KEY_PRORATE_LAST			= 126; 
	static final int PLIST_KEY_RATE_DESCRIPTION		= 127;
	static final int PLIST_KEY_QUANTITY_TIERS		= 130; 
	static final int PLIST_KEY_STEP_MIN				= 131; 
	static final int PLIST_KEY_STEP_MAX				= 132;
	static final int PLIST_KEY_STEP_TYPE			= 133;
	static final int PLIST_KEY_BALANCE_IMPACTS		= 140;
	static final int PLIST_KEY_IMPACT_CATEGORY		= 141;
	static final int PLIST_KEY_FIXED_AMOUNT			= 142;
	static final int PLIST_KEY_SCALED_AMOUNT		= 143;
	static final int PLIST_KEY_FREE_QUANTITY		= 144;
	static final int PLIST_KEY_GLID					= 145;
	static final int PLIST_KEY_SCALED_UNIT			= 146;
	static final int PLIST_KEY_FLAG					= 147;
	static final int PLIST_KEY_UNIT					= 148;
	static final int PLIST_KEY_GLID_NAME			= 149;
	static final int PLIST_KEY_DEPENDENCY			= 160;
	static final int PLIST_KEY_DEPENDENT			= 161;
	static final int PLIST_KEY_DEPENDEE				= 162;
	static final int PLIST_KEY_TRANSITION			= 163;
	static final int PLIST_KEY_FROM					= 164;
	static final int PLIST_KEY_TO					= 165;
	static final int PLIST_KEY_SERVICE_TYPE			= 166;
	static final int PLIST_KEY_FEE_FLAG				= 167;
	static final int PLIST_KEY_FROM_CODE			= 168;
	static final int PLIST_KEY_TO_CODE				= 169;
	static final int PLIST_KEY_DEPENDENT_CODE		= 170;
	static final int PLIST_KEY_DEPENDEE_CODE		= 171;
	static final int PLIST_KEY_DATETIME				= 180;
	static final int PLIST_KEY_DATE					= 181;
	static final int PLIST_KEY_TIME					= 182;
	static final int PLIST_KEY_YYYY					= 183;
	static final int PLIST_KEY_MM					= 184;
	static final int PLIST_KEY_DD					= 185;
	static final int PLIST_KEY_HH					= 186;
	static final int PLIST_KEY_SS					= 187;
	static final int PLIST_KEY_TZHH					= 188;
	static final int PLIST_KEY_TZMM					= 189;
	static final int PLIST_KEY_DISCOUNTS			= 190;
	static final int PLIST_KEY_DISCOUNT_USAGE_MAP	= 191;
	static final int PLIST_KEY_DISCOUNT_MODE		= 192;
	static final int PLIST_KEY_DISCOUNT_MODEL		= 193;
	static final int PLIST_KEY_SNOWBALL_FLAG		= 194;
	static final int PLIST_KEY_FLAGS				= 195;
	static final int PLIST_KEY_DISCOUNT_NAME		= 196;
	static final int PLIST_KEY_DISCOUNT_PRIORITY	= 197;
	static final int PLIST_KEY_DISCOUNT_USAGEMAP_FLAGS = 198;
	static final int PLIST_KEY_DISCOUNT_SNOWBALL_FLAGS = 199;
	static final int PLIST_KEY_ROLLOVERS			= 200;
	static final int PLIST_KEY_ROLLOVER_NAME		= 201;
	static final int PLIST_KEY_REL_START_OFFSET		= 202;
	static final int PLIST_KEY_REL_END_OFFSET		= 203;
	static final int PLIST_KEY_REL_START_UNIT		= 204;
	static final int PLIST_KEY_REL_END_UNIT			= 205;
	static final int PLIST_KEY_ROLLOVER_MAX_UNITS	= 206;
	static final int PLIST_KEY_ROLLOVER_UNITS		= 207;
	static final int PLIST_KEY_ROLLOVER_UOM			= 208;
	static final int PLIST_KEY_ROLLOVER_COUNT		= 209;
	static final int PLIST_KEY_SPONSORSHIPS			= 210;
	static final int PLIST_KEY_SPONSORSHIP_NAME		= 211;
	static final int PLIST_KEY_SPONSORSHIP_USAGEMAP	= 212;
	static final int PLIST_KEY_SPONSORSHIP_USAGEMAP_FLAGS = 213;
	static final int PLIST_KEY_SPONSORSHIP_MODEL 	= 214;
	static final int PLIST_KEY_DEAL_DISCOUNTS		= 215;
	static final int PLIST_KEY_PLAN_BAL_INFO		= 216;
	static final int PLIST_KEY_BAL_INFO_INDEX		= 217;
	static final int PLIST_KEY_BAL_INFO_NAME		= 218;
	static final int PLIST_KEY_SPONSORSHIP_CODE		= 219;
	static final int PLIST_KEY_RUM_MAPS				= 220;
	static final int PLIST_KEY_RUM_LIST				= 221;
	static final int PLIST_KEY_NEXT					= 222;
	static final int PLIST_KEY_SUBSCRIPTION_INDEX   = 223;
	static final int PLIST_KEY_DISCOUNT_USAGE_VALIDITY = 224;
	static final int PLIST_KEY_DISCOUNT_CYCLE_VALIDITY = 225;
	static final int PLIST_KEY_DISCOUNT_FROM_VALIDITY_FLAGS = 226;
	static final int PLIST_KEY_DISCOUNT_TO_VALIDITY_FLAGS = 227;
	static final int PLIST_KEY_DISCOUNT_PARTIAL_VALIDITY_FLAGS = 228;
	static final int PLIST_KEY_SERVICE_ID 			= 229;
//Tags for best pricing
	static final int PLIST_KEY_MODEL_SELECTOR 		= 230;
	/**
	 * Best-pricing ids run from 230 to 240, but 234 is declared separately below, so the run here
	 * skips it.
	 */
	static final int PLIST_KEY_SEPARATOR 			= 231;
	static final int PLIST_KEY_CONSUMPTION_RULE 	= 232;
	static final int PLIST_KEY_RULE_ID 				= 233;
	static final int PLIST_KEY_BEST_PRICINGS 		= 235;
	static final int PLIST_KEY_APPLY_MODE 			= 236;
	static final int PLIST_KEY_BP_DEALS 			= 237;
	static final int PLIST_KEY_MINIMUM 				= 238;
	static final int PLIST_KEY_BP_CONDITIONS 		= 239;
	static final int PLIST_KEY_AMOUNT 				= 240;
	/**
	 * Both of these are declared out of numeric order. 234 fills the gap inside the best-pricing
	 * range, and 17 fills the gap between PLIST_KEY_PERMITTED (16) and PLIST_KEY_DEAL_CODE (18).
	 */
	static final int PLIST_KEY_GRANT_RESOURCES_AS_GROUP		= 234;
	static final int PLIST_KEY_THRESHOLDS_FIXED		= 17;

	/**
	 * Zone-map ids continue at 241. PLIST_KEY_ROLLOVER_CODE takes 249 at the end of this run,
	 * apart from the other rollover ids from 200 to 209.
	 */
	static final int PLIST_KEY_ZONEMAPS				= 241;
	static final int PLIST_KEY_ZONE_NAME 			= 242;
	static final int PLIST_KEY_ZONEMAP_DATA_TYPE 	= 243;
	static final int PLIST_KEY_ZONEMAP_SEARCH_TYPE 	= 244;
	static final int PLIST_KEY_ZONEMAP_INFO 		= 245;
	static final int PLIST_KEY_ZONEMAP_DATA_SET 	= 246;
	static final int PLIST_KEY_ZONEMAP_ZONES 		= 247;
	static final int PLIST_KEY_ZONEMAP_DATA_DATA 	= 248;
	static final int PLIST_KEY_ROLLOVER_CODE		= 249;

	/**
	 * Offer-profile and policy-label ids, 250 to 258, are the highest ids below PLIST_KEY_XMLTEXT.
	 */
	static final int PLIST_KEY_OFFER_PROFILES		= 250;
	static final int PLIST_KEY_OFFER_PROFILE_NAME   = 251;
	static final int PLIST_KEY_OFFER_PROFILE_CODE   = 252;
	static final int PLIST_KEY_POLICY_LABELS		= 253;
	static final int PLIST_KEY_LABEL				= 254;
	static final int PLIST_KEY_TIERS				= 255;
	static final int PLIST_KEY_STATUS_LABEL			= 256;
	static final int PLIST_KEY_TIER_START_RANGE		= 257;
	static final int PLIST_KEY_TIER_END_RANGE		= 258;

	/**
	 * The only id above 258; findKey(1000) returns "#text", the one registered name that begins
	 * with a symbol.
	 */
	static final int PLIST_KEY_XMLTEXT				= 1000;

	/**
	 * Fills both shared tables with every supported tag name. The pairs are independent, so their
	 * order here does not matter. Each put overwrites any earlier entry for the same name or id,
	 * which is why constructing a second instance changes nothing. Names are matched exactly, so
	 * the spelling here is what input must use: findValue("rate_tier") returns 90, while
	 * "rate_tiers" returns PLIST_KEY_UNKNOWN.
	 */
	public PLKeyTable()
	{
		addKeyValue("price_list", PLIST_KEY_PRICE_LIST);
		addKeyValue("version",PLIST_KEY_VERSION);
		addKeyValue("datetime",PLIST_KEY_DATETIME);
		addKeyValue("date",PLIST_KEY_DATE);
		addKeyValue("time",PLIST_KEY_TIME);
		addKeyValue("yyyy",PLIST_KEY_YYYY);
		addKeyValue("mm",PLIST_KEY_MM);
		addKeyValue("dd",PLIST_KEY_DD);
		addKeyValue("hh",PLIST_KEY_HH);
		addKeyValue("ss",PLIST_KEY_SS);
		// The strings do not always echo the constant names. "tzmn" maps to PLIST_KEY_TZMM (189)
		// and "tzhr" to PLIST_KEY_TZHH (188), so findKey(189) returns "tzmn".
		addKeyValue("tzmn",PLIST_KEY_TZMM);
		addKeyValue("tzhr",PLIST_KEY_TZHH);
		// Element names are singular while these constants are plural: "plan_list" gives 3, "plan"
		// gives 4, "deal" 5 and "product" 6.
		addKeyValue("plan_list",PLIST_KEY_PLAN_LISTS);
		addKeyValue("plan",PLIST_KEY_PLANS);
		addKeyValue("deal",PLIST_KEY_DEALS);
		addKeyValue("product",PLIST_KEY_PRODUCTS);
		addKeyValue("offer_profile",     PLIST_KEY_OFFER_PROFILES);
		addKeyValue("offer_profile_name",PLIST_KEY_OFFER_PROFILE_NAME);
		addKeyValue("offer_profile_code", PLIST_KEY_OFFER_PROFILE_CODE);
		addKeyValue("policy_label",      PLIST_KEY_POLICY_LABELS);
		addKeyValue("label", 			 PLIST_KEY_LABEL);
		addKeyValue("tier", 			 PLIST_KEY_TIERS);
		addKeyValue("status_label", 	 PLIST_KEY_STATUS_LABEL);
		addKeyValue("tier_start_range",  PLIST_KEY_TIER_START_RANGE);
		addKeyValue("tier_end_range",	 PLIST_KEY_TIER_END_RANGE);
		addKeyValue("discount",PLIST_KEY_DISCOUNTS);
		addKeyValue("description",PLIST_KEY_DESCRIPTION);
		addKeyValue("plan_list_name",PLIST_KEY_PLAN_LIST_NAME);
		addKeyValue("plan_list_code",PLIST_KEY_PLAN_LIST_CODE);
		addKeyValue("plan_name",PLIST_KEY_PLAN_NAME);
		addKeyValue("type",PLIST_KEY_TYPE);
		addKeyValue("status",PLIST_KEY_STATUS);
		addKeyValue("account",PLIST_KEY_ACCOUNT);
		addKeyValue("deal_name",PLIST_KEY_DEAL_NAME);
		addKeyValue("deal_code",PLIST_KEY_DEAL_CODE);
		addKeyValue("service_deal",PLIST_KEY_SERVICE_DEALS);
		addKeyValue("service_name",PLIST_KEY_SERVICE_NAME);
		addKeyValue("credit_limit",PLIST_KEY_CREDIT_LIMITS);
		addKeyValue("resource_name",PLIST_KEY_RESOURCE_NAME);
		addKeyValue("resource_id",PLIST_KEY_RESOURCE_ID);
		addKeyValue("limit",PLIST_KEY_LIMIT);
		addKeyValue("thresholds",PLIST_KEY_THRESHOLDS);
		// Although it shares a prefix with "thresholds" (28), this name resolves to the unrelated
		// id 17.
		addKeyValue("thresholds_fixed",PLIST_KEY_THRESHOLDS_FIXED);
		addKeyValue("floor",PLIST_KEY_FLOOR);
		addKeyValue("start_time",PLIST_KEY_START_TIME);
		addKeyValue("end_time",PLIST_KEY_END_TIME);
		addKeyValue("permitted",PLIST_KEY_PERMITTED);
		addKeyValue("customization_flag",PLIST_KEY_CUSTOMIZATION_FLAG);
		addKeyValue("deal_product",PLIST_KEY_DEAL_PRODUCTS);
		addKeyValue("product_name",PLIST_KEY_PRODUCT_NAME);
		addKeyValue("quantity",PLIST_KEY_QUANTITY);
		addKeyValue("purchase_start",PLIST_KEY_PURCH_START);
		addKeyValue("purchase_end",PLIST_KEY_PURCH_END);
		addKeyValue("purchase_discount",PLIST_KEY_PURCH_DISCNT);
		addKeyValue("cycle_start",PLIST_KEY_CYCLE_START);
		addKeyValue("cycle_end",PLIST_KEY_CYCLE_END);
		addKeyValue("cycle_discount",PLIST_KEY_CYCLE_DISCNT);
		addKeyValue("usage_start",PLIST_KEY_USAGE_START);
		addKeyValue("usage_end",PLIST_KEY_USAGE_END);
		addKeyValue("usage_discount",PLIST_KEY_USAGE_DISCNT);
		addKeyValue("status_flag",PLIST_KEY_STATUS_FLAG);
		addKeyValue("product_code",PLIST_KEY_PRODUCT_CODE);
		addKeyValue("discount_code",PLIST_KEY_DISCOUNT_CODE);
		addKeyValue("plan_code",PLIST_KEY_PLAN_CODE);
		addKeyValue("unit",PLIST_KEY_UNIT);
		addKeyValue("partial",PLIST_KEY_PARTIAL);
		addKeyValue("partial_update",PLIST_KEY_PARTIAL_UPDATE);
		addKeyValue("priority",PLIST_KEY_PRIORITY);
		addKeyValue("purchase_min",PLIST_KEY_PURCH_MIN);
		addKeyValue("purchase_max",PLIST_KEY_PURCH_MAX);
		addKeyValue("own_max",PLIST_KEY_OWN_MAX);
		addKeyValue("own_min",PLIST_KEY_OWN_MIN);
		// "provisioning" resolves to PLIST_KEY_PROVISIONING_TAG (56); the tag name carries no
		// suffix.
		addKeyValue("provisioning",PLIST_KEY_PROVISIONING_TAG);
		addKeyValue("tax_supplier",PLIST_KEY_TAX_SUPPLIER);
		addKeyValue("zonemap_name",PLIST_KEY_ZONEMAP_NAME);
		addKeyValue("event_rating_map",PLIST_KEY_EVENT_RATING_MAPS);
		addKeyValue("event_type",PLIST_KEY_EVENT_TYPE);
		addKeyValue("rum_name",PLIST_KEY_RUM_NAME);
		addKeyValue("min_quantity",PLIST_KEY_MIN_QUANTITY);
		addKeyValue("min_unit",PLIST_KEY_MIN_UNIT);
		addKeyValue("incr_quantity",PLIST_KEY_INCR_QUANTITY);
		addKeyValue("incr_unit",PLIST_KEY_INCR_UNIT);
		addKeyValue("rounding_rule",PLIST_KEY_ROUNDING_RULE);
		addKeyValue("rate_plan",PLIST_KEY_RATE_PLANS);
		addKeyValue("rate_plan_name",PLIST_KEY_RATE_PLAN_NAME);
		addKeyValue("rate_plan_code",PLIST_KEY_RATE_PLAN_CODE);
		addKeyValue("tax_when",PLIST_KEY_TAX_WHEN);
		addKeyValue("tax_code",PLIST_KEY_TAX_CODE);
		addKeyValue("rate_plan_selector_name",PLIST_KEY_RATE_PLAN_SELECTOR_NAME);
		addKeyValue("rate_plan_selector_code",PLIST_KEY_RATE_PLAN_SELECTOR_CODE);
		addKeyValue("tod_mode",PLIST_KEY_TOD_MODE);
		addKeyValue("timezone_mode",PLIST_KEY_TIMEZONE_MODE);
		addKeyValue("rate_plan_selector",PLIST_KEY_RATE_PLAN_SELECTOR);
		addKeyValue("selector",PLIST_KEY_SELECTOR);
		addKeyValue("value_range",PLIST_KEY_VALUE_RANGES);
		addKeyValue("currency_name",PLIST_KEY_CURRENCY_NAME);
		addKeyValue("currency_id",PLIST_KEY_CURRENCY_ID);
		addKeyValue("rate_tier",PLIST_KEY_RATE_TIERS);
		addKeyValue("rate_tier_name",PLIST_KEY_RATE_TIER_NAME);
		addKeyValue("rate",PLIST_KEY_RATES);
		addKeyValue("rate_description", PLIST_KEY_RATE_DESCRIPTION);
		addKeyValue("cycle_fee_flags",PLIST_KEY_CYCLE_FEE_FLAGS);
		addKeyValue("date_range",PLIST_KEY_DATE_RANGES);
		addKeyValue("date_range_name",PLIST_KEY_DATE_RANGE_NAME);
		addKeyValue("date_range_type",PLIST_KEY_DATE_RANGE_TYPE);
		addKeyValue("relative_start_offset",PLIST_KEY_RELATIVE_START_OFFSET);
		addKeyValue("relative_end_offset",PLIST_KEY_RELATIVE_END_OFFSET);
		addKeyValue("relative_start_unit",PLIST_KEY_RELATIVE_START_UNIT);
		addKeyValue("relative_end_unit",PLIST_KEY_RELATIVE_END_UNIT);
		addKeyValue("day_range",PLIST_KEY_DAY_RANGES);
		addKeyValue("day_range_name",PLIST_KEY_DAY_RANGE_NAME);
		addKeyValue("days_of_week",PLIST_KEY_DAYS_OF_WEEK);
		addKeyValue("days_of_month",PLIST_KEY_DAYS_OF_MONTH);
		addKeyValue("months_of_year",PLIST_KEY_MONTHS_OF_YEAR);
		addKeyValue("tod_range",PLIST_KEY_TOD_RANGES);
		addKeyValue("tod_range_name",PLIST_KEY_TOD_RANGE_NAME);
		addKeyValue("tod_start",PLIST_KEY_TOD_START);
		addKeyValue("tod_end",PLIST_KEY_TOD_END);
		addKeyValue("rate_id",PLIST_KEY_RATE_ID);
		addKeyValue("invoice_tag",PLIST_KEY_INVOICE_TAG);
		addKeyValue("step_resource_name",PLIST_KEY_STEP_RESOURCE_NAME);
		addKeyValue("step_resource_id",PLIST_KEY_STEP_RESOURCE_ID);
		addKeyValue("prorate_first",PLIST_KEY_PRORATE_FIRST);
		addKeyValue("prorate_last",PLIST_KEY_PRORATE_LAST);
		addKeyValue("quantity_tier",PLIST_KEY_QUANTITY_TIERS);
		addKeyValue("step_min",PLIST_KEY_STEP_MIN);
		addKeyValue("step_max",PLIST_KEY_STEP_MAX);
		addKeyValue("step_type",PLIST_KEY_STEP_TYPE);
		addKeyValue("balance_impact",PLIST_KEY_BALANCE_IMPACTS);
		addKeyValue("impact_category",PLIST_KEY_IMPACT_CATEGORY);
		addKeyValue("fixed_amount",PLIST_KEY_FIXED_AMOUNT);
		addKeyValue("scaled_amount",PLIST_KEY_SCALED_AMOUNT);
		addKeyValue("free_quantity",PLIST_KEY_FREE_QUANTITY);
		addKeyValue("glid",PLIST_KEY_GLID);
		addKeyValue("glid_name",PLIST_KEY_GLID_NAME);
		addKeyValue("scaled_unit",PLIST_KEY_SCALED_UNIT);
		addKeyValue("flag",PLIST_KEY_FLAG);
		addKeyValue("column",PLIST_KEY_COLUMNS);
		addKeyValue("field_name",PLIST_KEY_FIELD_NAME);
		addKeyValue("operator",PLIST_KEY_OPERATOR);
		addKeyValue("value",PLIST_KEY_VALUE);
		addKeyValue("ondemand_billing",PLIST_KEY_ONDEMAND_BILLING);
		addKeyValue("advance_billing_offset",PLIST_KEY_ADVANCE_BILLING_OFFSET);
		addKeyValue("advance_billing_unit",PLIST_KEY_ADVANCE_BILLING_UNIT);
		addKeyValue("discount_name",PLIST_KEY_DISCOUNT_NAME);
		// The bare name "mode" is bound to PLIST_KEY_DISCOUNT_MODE (192), and no other constant is
		// registered under it. A "mode" tag therefore resolves to 192 wherever it appears.
		addKeyValue("mode",PLIST_KEY_DISCOUNT_MODE);
		addKeyValue("discount_priority",PLIST_KEY_DISCOUNT_PRIORITY);
		addKeyValue("discount_model",PLIST_KEY_DISCOUNT_MODEL);
		// "discount_flags" resolves to PLIST_KEY_DISCOUNT_USAGEMAP_FLAGS (198). On the next line,
		// "snowball_flag" resolves to PLIST_KEY_DISCOUNT_SNOWBALL_FLAGS, so
		// findValue("snowball_flag") returns 199.
		addKeyValue("discount_flags",PLIST_KEY_DISCOUNT_USAGEMAP_FLAGS);
		addKeyValue("snowball_flag",PLIST_KEY_DISCOUNT_SNOWBALL_FLAGS);
		addKeyValue("discount_usage_map",PLIST_KEY_DISCOUNT_USAGE_MAP);
		addKeyValue("discount_usage_validity",	PLIST_KEY_DISCOUNT_USAGE_VALIDITY);
		addKeyValue("discount_cycle_validity",PLIST_KEY_DISCOUNT_CYCLE_VALIDITY);
		addKeyValue("discount_from_validity_flags",	PLIST_KEY_DISCOUNT_FROM_VALIDITY_FLAGS);
		addKeyValue("discount_to_validity_flags",	PLIST_KEY_DISCOUNT_TO_VALIDITY_FLAGS);
		addKeyValue("discount_partial_validity_flags",	PLIST_KEY_DISCOUNT_PARTIAL_VALIDITY_FLAGS);
		addKeyValue("rollover_name",PLIST_KEY_ROLLOVER_NAME);
		addKeyValue("rollover_code",PLIST_KEY_ROLLOVER_CODE);
		addKeyValue("rel_start_offset",PLIST_KEY_REL_START_OFFSET);
		addKeyValue("rel_end_offset",PLIST_KEY_REL_END_OFFSET);
		addKeyValue("rel_start_unit",PLIST_KEY_REL_START_UNIT);
		addKeyValue("rel_end_unit",PLIST_KEY_REL_END_UNIT);
		addKeyValue("rollover_max_units",PLIST_KEY_ROLLOVER_MAX_UNITS);
		addKeyValue("rollover_units",PLIST_KEY_ROLLOVER_UNITS);
		addKeyValue("rollover_uom",PLIST_KEY_ROLLOVER_UOM);
		// "rollover_max_cycles" is stored under PLIST_KEY_ROLLOVER_COUNT (209), so findKey(209)
		// returns that string.
		addKeyValue("rollover_max_cycles",PLIST_KEY_ROLLOVER_COUNT);
		addKeyValue("sponsorship",PLIST_KEY_SPONSORSHIPS);
		addKeyValue("sponsorship_name",PLIST_KEY_SPONSORSHIP_NAME);
		addKeyValue("sponsorship_code",PLIST_KEY_SPONSORSHIP_CODE);
		addKeyValue("sponsorship_model",PLIST_KEY_SPONSORSHIP_MODEL);
		// "sponsorship_flags" resolves to PLIST_KEY_SPONSORSHIP_USAGEMAP_FLAGS (213), following
		// the same pattern as "discount_flags".
		addKeyValue("sponsorship_flags",PLIST_KEY_SPONSORSHIP_USAGEMAP_FLAGS);
		addKeyValue("sponsorship_usage_map",PLIST_KEY_SPONSORSHIP_USAGEMAP);
		addKeyValue("deal_discount",PLIST_KEY_DEAL_DISCOUNTS);
		addKeyValue("bal_info",PLIST_KEY_PLAN_BAL_INFO);
		addKeyValue("bal_info_index",PLIST_KEY_BAL_INFO_INDEX);
		addKeyValue("subscription_index",PLIST_KEY_SUBSCRIPTION_INDEX);
		addKeyValue("bal_info_name",PLIST_KEY_BAL_INFO_NAME);
		addKeyValue("rum_map",PLIST_KEY_RUM_MAPS);
		addKeyValue("rum_list",PLIST_KEY_RUM_LIST);
		// "#text" is looked up like any element name and maps to PLIST_KEY_XMLTEXT (1000).
		addKeyValue("#text",PLIST_KEY_XMLTEXT);
		addKeyValue("dependency",PLIST_KEY_DEPENDENCY);
		addKeyValue("dependent",PLIST_KEY_DEPENDENT);
		addKeyValue("dependee",PLIST_KEY_DEPENDEE);
		addKeyValue("dependent_code",PLIST_KEY_DEPENDENT_CODE);
		addKeyValue("dependee_code",PLIST_KEY_DEPENDEE_CODE);
		addKeyValue("transition",PLIST_KEY_TRANSITION);
		addKeyValue("from",PLIST_KEY_FROM);
		addKeyValue("to",PLIST_KEY_TO);
		addKeyValue("from_code",PLIST_KEY_FROM_CODE);
		addKeyValue("to_code",PLIST_KEY_TO_CODE);
		addKeyValue("service_type",PLIST_KEY_SERVICE_TYPE);
		addKeyValue("fee_flag",PLIST_KEY_FEE_FLAG);
		addKeyValue("rollover",PLIST_KEY_ROLLOVERS);
		addKeyValue("deal_array_elem",PLIST_KEY_DEAL_ARRAY_ELEM);
		addKeyValue("service_id",PLIST_KEY_SERVICE_ID);
		addKeyValue("model_selector",PLIST_KEY_MODEL_SELECTOR);
		addKeyValue("separator",PLIST_KEY_SEPARATOR);
		addKeyValue("consumption_rule",PLIST_KEY_CONSUMPTION_RULE);
		addKeyValue("rule_id",PLIST_KEY_RULE_ID);
		addKeyValue("best_pricing",PLIST_KEY_BEST_PRICINGS);
		addKeyValue("apply_mode",PLIST_KEY_APPLY_MODE);
		addKeyValue("bp_deal",PLIST_KEY_BP_DEALS);
		addKeyValue("minimum",PLIST_KEY_MINIMUM);
		addKeyValue("bp_condition",PLIST_KEY_BP_CONDITIONS);
		addKeyValue("amount",PLIST_KEY_AMOUNT);
		addKeyValue("grant_resources_as_group",PLIST_KEY_GRANT_RESOURCES_AS_GROUP);
		addKeyValue("zonemaps",PLIST_KEY_ZONEMAPS);
		addKeyValue("zone_name",PLIST_KEY_ZONE_NAME);
		addKeyValue("zonemap_data_type",PLIST_KEY_ZONEMAP_DATA_TYPE);
		addKeyValue("zonemap_search_type",PLIST_KEY_ZONEMAP_SEARCH_TYPE);
		addKeyValue("zonemap_info",PLIST_KEY_ZONEMAP_INFO);
		addKeyValue("zonemap_data_set",PLIST_KEY_ZONEMAP_DATA_SET);
		addKeyValue("zonemap_zones",PLIST_KEY_ZONEMAP_ZONES);
		addKeyValue("zonemap_data_data",PLIST_KEY_ZONEMAP_DATA_DATA);

		addKeyValue("delete",PLIST_KEY_DELETE);
	}

	/**
	 * Records one pairing in both directions. Both tables are written together so that findValue
	 * and findKey stay consistent. Hashtable.put throws NullPointerException on a null name, so
	 * every name passed here must be non-null.
	 */
	private void addKeyValue(String key, int value)
	{

		// Boxes the id once, so the same Integer object serves as the value in strTable and as the
		// key in idTable.
		Integer ival = new Integer(value);

		// Replaces any previous id for this name. With the current distinct names that never
		// happens, so each name keeps the id given here.
		strTable.put(key,ival);
		// Likewise replaces any previous name for this id, so if two names shared an id, findKey
		// would return whichever was registered last.
		idTable.put(ival,key);

	}

	/**
	 * Converts a tag name to its id with a single exact, case-sensitive lookup in strTable. For
	 * example, findValue("yyyy") finds Integer 183 and returns 183, while findValue("Yyyy") finds
	 * nothing and returns 0. It does not create an instance, so it relies on an earlier
	 * constructor call having filled the table.
	 */
	public static int findValue(String key)
	{
		// This default is kept when the name is not registered.
		int value = PLIST_KEY_UNKNOWN;

		// Hashtable.get throws NullPointerException for a null key, so a null name raises an
		// exception here instead of yielding PLIST_KEY_UNKNOWN.
		Integer ival = (Integer)strTable.get(key);

		if (ival != null)
		{
			value = ival.intValue();
		}

		return value;
	}

	/**
	 * Converts an id back to its tag name, the reverse of findValue. For example, findKey(120)
	 * returns "rate". findKey(0), or any id never registered, returns null, which is the only
	 * not-found answer.
	 */
	public static String findKey(int id)
	{
		String key = null;
		
		// A fresh Integer still finds the stored entry, because Hashtable compares keys with
		// equals and hashCode, and for Integer both depend only on the numeric value.
		Integer integer = new Integer(id);

		// get returns null when no name was registered for the id, and that null is returned
		// unchanged.
		key = (String)idTable.get(integer);

		return key;
	}
}
