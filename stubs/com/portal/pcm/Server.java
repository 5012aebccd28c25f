/*
 * Stand-in for the billing server, which cannot be had: it answers the opcodes that this
 * program sends, computing every reply from what it has stored, and keeps what it stores in
 * one file in the FList text form (FList.toString, read back with FList.createFromString).
 *
 * The store holds two arrays at its top level:
 *   PIN_FLD_OBJ_DESC  type descriptions for opcode 577, keyed by a type number: PIN_FLD_NAME
 *                     (such as /service/ip or /event/session) and PIN_FLD_OBJ_ELEM, one element
 *                     per field with PIN_FLD_FIELD_NAME, and for array fields PIN_FLD_OBJ_ELEM
 *                     again one level deeper.
 *   PIN_FLD_RESULTS   every stored object, keyed by the id of its PIN_FLD_POID. The type in the
 *                     POID says what it is:
 *                     /config/beid              PIN_FLD_BALANCES, keyed by resource id: PIN_FLD_NAME
 *                     /config/glid              PIN_FLD_GL_IDS, keyed by GL id: PIN_FLD_DESCR
 *                     /config/rum               PIN_FLD_RUM_MAP: PIN_FLD_EVENT_TYPE and
 *                                               PIN_FLD_CANDIDATE_RUMS of PIN_FLD_RUM_NAME
 *                     /config/provisioning_tag  PIN_FLD_PROD_PROVISIONING_TAGS: PIN_FLD_TYPE_STR
 *                                               (service type) and PIN_FLD_PROVISIONING_TAG
 *                     /zonemodel                PIN_FLD_NAME, a zone model that opcode 509 knows
 *                     /service/admin_client     PIN_FLD_LOGIN, a user that has connected
 *                     /zonemap                  a zone map stored by opcode 1001
 *                     /product, /deal, ...      a price object stored by opcode 663, as it was sent,
 *                                               with its POID and PIN_FLD_MOD_T
 * A new store starts as a copy of the seed, the resource /com/portal/pcm/server_seed.flist.
 */
package com.portal.pcm;

import com.portal.pcm.fields.FldArgs;
import com.portal.pcm.fields.FldBestPricing;
import com.portal.pcm.fields.FldCode;
import com.portal.pcm.fields.FldDealName;
import com.portal.pcm.fields.FldDeals;
import com.portal.pcm.fields.FldDeletedFlag;
import com.portal.pcm.fields.FldDependeeName;
import com.portal.pcm.fields.FldDependeeObj;
import com.portal.pcm.fields.FldDependencies;
import com.portal.pcm.fields.FldDependentName;
import com.portal.pcm.fields.FldDependentObj;
import com.portal.pcm.fields.FldDescr;
import com.portal.pcm.fields.FldDiscounts;
import com.portal.pcm.fields.FldFlags;
import com.portal.pcm.fields.FldFromName;
import com.portal.pcm.fields.FldFromObj;
import com.portal.pcm.fields.FldLogin;
import com.portal.pcm.fields.FldModT;
import com.portal.pcm.fields.FldMembers;
import com.portal.pcm.fields.FldName;
import com.portal.pcm.fields.FldObject;
import com.portal.pcm.fields.FldObjDesc;
import com.portal.pcm.fields.FldOfferProfiles;
import com.portal.pcm.fields.FldPermitted;
import com.portal.pcm.fields.FldPlan;
import com.portal.pcm.fields.FldPlanLists;
import com.portal.pcm.fields.FldPoid;
import com.portal.pcm.fields.FldProdProvisioningTags;
import com.portal.pcm.fields.FldProducts;
import com.portal.pcm.fields.FldResult;
import com.portal.pcm.fields.FldResultFormat;
import com.portal.pcm.fields.FldResults;
import com.portal.pcm.fields.FldSponsorships;
import com.portal.pcm.fields.FldTemplate;
import com.portal.pcm.fields.FldToName;
import com.portal.pcm.fields.FldToObj;
import com.portal.pcm.fields.FldTransitions;
import com.portal.pcm.fields.FldTypeStr;
import com.portal.pcm.fields.FldZonemapName;
import com.portal.pcm.fields.FldZonemaps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Server {
	private static final String SEED = "/com/portal/pcm/server_seed.flist";

	/**
	 * A price object array of opcodes 662 and 663: the type of its objects, the bit that selects
	 * it in a retrieve's PIN_FLD_FLAGS (0: only when no bit is set) and the fields that name one.
	 */
	private record Kind(ArrayField array, String type, int flag, Field... key) {
	}

	private static final Kind[] KINDS = {
		new Kind(FldPlanLists.getInst(), "/group/plan_list", 0, FldName.getInst(), FldTypeStr.getInst()),
		new Kind(FldPlan.getInst(), "/plan", 0, FldName.getInst()),
		new Kind(FldBestPricing.getInst(), "/best_pricing", 0, FldDealName.getInst()),
		new Kind(FldDeals.getInst(), "/deal", 0, FldName.getInst()),
		new Kind(FldProducts.getInst(), "/product", 0x10, FldName.getInst()),
		new Kind(FldDiscounts.getInst(), "/discount", 0x20, FldName.getInst()),
		new Kind(FldSponsorships.getInst(), "/sponsorship", 0x40, FldName.getInst()),
		new Kind(FldDependencies.getInst(), "/dependency", 0, FldDependentName.getInst(),
			FldDependentObj.getInst(), FldDependeeName.getInst(), FldDependeeObj.getInst()),
		new Kind(FldTransitions.getInst(), "/transition", 0, FldFromName.getInst(),
			FldFromObj.getInst(), FldToName.getInst(), FldToObj.getInst()),
		new Kind(FldOfferProfiles.getInst(), "/offer_profile", 0, FldName.getInst()),
	};

	/** The only search templates understood: conditions Fn = Vn on the fields of PIN_FLD_ARGS n. */
	private static final Pattern TEMPLATE = Pattern.compile(
		"\\s*select\\s+X\\s+from\\s+(\\S+)\\s+where\\s+(F\\d+\\s*=\\s*V\\d+(\\s+and\\s+F\\d+\\s*=\\s*V\\d+)*)\\s*",
		Pattern.CASE_INSENSITIVE);

	private final Path file;
	private final long db;
	private final FList store;
	/** The objects a step search (opcode 17) found and has not yet returned, and its batch size. */
	private List<FList> stepResults;
	private int stepSize;

	/** Opens the store, creating it from the seed when the file does not exist. */
	Server(Path file, long db) throws EBufException {
		this.file = file;
		this.db = db;
		try {
			if (Files.exists(file)) {
				store = FList.createFromString(Files.readString(file, StandardCharsets.UTF_8));
			} else {
				try (InputStream in = Server.class.getResourceAsStream(SEED)) {
					if (in == null) {
						throw new EBufException("seed not found: " + SEED);
					}
					store = FList.createFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
				save();
			}
		} catch (IOException e) {
			throw new EBufException("cannot open the store " + file + ": " + e);
		}
	}

	/** The POID of the stored user with this login, who is added when not stored yet. */
	Poid login(String name) throws EBufException {
		for (FList o : objects("/service/admin_client")) {
			if (name.equals(value(o, FldLogin.getInst()))) {
				return o.get(FldPoid.getInst());
			}
		}
		TreeMap<Integer, FList> all = allObjects();
		FList user = new FList();
		Poid poid = new Poid(db, nextId(all), "/service/admin_client");
		user.set(FldPoid.getInst(), poid);
		user.set(FldLogin.getInst(), name);
		all.put((int) poid.getId(), user);
		setObjects(all);
		save();
		return poid;
	}

	FList opcode(int op, FList in) throws EBufException {
		switch (op) {
		case 7:
			return search(in);
		case 17:
			stepResults = find(in);
			stepSize = templateId(in);
			return stepNext(in);
		case 18:
			if (stepResults == null) {
				throw new EBufException("opcode 18 without a step search started by opcode 17");
			}
			return stepNext(in);
		case 19:
			stepResults = null;
			return reply(in);
		case 419:
			return provisioningTags(in);
		case 509:
			return zoneModel(in);
		case 577:
			return describe(in);
		case 657:
			return product(in);
		case 662:
			return getPriceList(in);
		case 663:
			return setPriceList(in);
		case 1001:
			return setZonemaps(in);
		case 1002:
			return getZonemaps(in);
		default:
			throw new EBufException("opcode " + op + " is not known to this server");
		}
	}

	/**
	 * 663: stores each price object under its type and name, replacing an older one of that name;
	 * one that carries PIN_FLD_DELETED_FLAG (of any value) is deleted instead. When one cannot be
	 * done, nothing changes and the reply says why.
	 */
	private FList setPriceList(FList in) throws EBufException {
		TreeMap<Integer, FList> all = allObjects();
		Date now = new Date();
		for (Kind kind : KINDS) {
			for (FList elem : elements(in, kind.array())) {
				String key = key(kind, elem);
				if (key == null) {
					return refusal(in, 2, "a " + kind.type() + " without " + kind.key()[0].getName());
				}
				Integer id = null;
				for (Map.Entry<Integer, FList> e : all.entrySet()) {
					if (kind.type().equals(type(e.getValue())) && key.equals(key(kind, e.getValue()))) {
						id = e.getKey();
					}
				}
				if (elem.hasField(FldDeletedFlag.getInst())) {
					if (id == null) {
						return refusal(in, 1, "cannot delete " + kind.type() + " " + key + ": it is not stored");
					}
					all.remove(id);
					continue;
				}
				if (id == null) {
					id = nextId(all);
				}
				FList obj = stored(elem, new Poid(db, id, kind.type()), now);
				// A named object always has a code field, empty when none was given.
				if (kind.key()[0] == FldName.getInst() && !obj.hasField(FldCode.getInst())) {
					obj.set(FldCode.getInst(), "");
				}
				all.put(id, obj);
			}
		}
		setObjects(all);
		save();
		FList out = reply(in);
		out.set(FldResult.getInst(), 1);
		return out;
	}

	private static FList refusal(FList in, int format, String descr) throws EBufException {
		FList out = reply(in);
		out.set(FldResult.getInst(), 0);
		out.set(FldResultFormat.getInst(), format);
		out.set(FldDescr.getInst(), descr);
		return out;
	}

	/**
	 * 662: the stored price objects, each in its array, limited by the type bits in
	 * PIN_FLD_FLAGS (none: every type), PIN_FLD_NAME, PIN_FLD_PERMITTED and PIN_FLD_MOD_T (changed
	 * at or after).
	 */
	private FList getPriceList(FList in) throws EBufException {
		Integer flags = (Integer) value(in, FldFlags.getInst());
		int types = flags == null ? 0 : flags & 0x70;
		String name = (String) value(in, FldName.getInst());
		String service = (String) value(in, FldPermitted.getInst());
		Date since = (Date) value(in, FldModT.getInst());
		FList out = reply(in);
		for (Kind kind : KINDS) {
			if (types != 0 && (kind.flag() & types) == 0) {
				continue;
			}
			int n = 0;
			for (FList o : objects(kind.type())) {
				Date modT = (Date) value(o, FldModT.getInst());
				if ((name == null || name.equals(value(o, FldName.getInst())))
					&& (service == null || service.equals(value(o, FldPermitted.getInst())))
					&& (since == null || modT != null && !modT.before(since))) {
					out.setElement(kind.array(), n++, copy(o));
				}
			}
		}
		return out;
	}

	/** 7: the stored objects that match the search, with the result fields asked for. */
	private FList search(FList in) throws EBufException {
		FList out = reply(in);
		FList template = template(in);
		int n = 0;
		for (FList o : find(in)) {
			out.setElement(FldResults.getInst(), n++, project(o, template));
		}
		return out;
	}

	/** 17 and 18: the next batch of a step search, as many as its results element id says. */
	private FList stepNext(FList in) throws EBufException {
		FList out = reply(in);
		FList template = template(in);
		for (int n = 0; !stepResults.isEmpty() && (stepSize <= 0 || n < stepSize); n++) {
			out.setElement(FldResults.getInst(), n, project(asGroup(stepResults.remove(0)), template));
		}
		return out;
	}

	/**
	 * A plan list as the group object it is stored as: its plans are PIN_FLD_MEMBERS, each with
	 * the POID of the stored plan of that name.
	 */
	private FList asGroup(FList o) throws EBufException {
		if (!"/group/plan_list".equals(type(o))) {
			return o;
		}
		FList group = new FList();
		for (Field f : o.fieldSet()) {
			if (f != FldPlan.getInst()) {
				group.set(f, o.getField(f));
			}
		}
		int n = 0;
		for (FList plan : elements(o, FldPlan.getInst())) {
			for (FList stored : objects("/plan")) {
				if (value(stored, FldName.getInst()).equals(value(plan, FldName.getInst()))) {
					FList member = new FList();
					member.set(FldObject.getInst(), (Poid) value(stored, FldPoid.getInst()));
					group.setElement(FldMembers.getInst(), n++, member);
				}
			}
		}
		return group;
	}

	/**
	 * The objects that meet every condition: the fields of each PIN_FLD_ARGS element, or of those
	 * the template names, must equal the object's; a POID with id -1 matches any object of its
	 * type. A template also names the type of the objects.
	 */
	private List<FList> find(FList in) throws EBufException {
		List<FList> args = new ArrayList<FList>();
		String type = null;
		String templ = (String) value(in, FldTemplate.getInst());
		SparseArray argArray = (SparseArray) value(in, FldArgs.getInst());
		if (templ != null) {
			Matcher m = TEMPLATE.matcher(templ);
			if (!m.matches()) {
				throw new EBufException("search template not understood: " + templ);
			}
			type = m.group(1);
			Matcher cond = Pattern.compile("F(\\d+)\\s*=\\s*V(\\d+)").matcher(m.group(2));
			while (cond.find()) {
				if (!cond.group(1).equals(cond.group(2))) {
					throw new EBufException("search template not understood: " + templ);
				}
				FList arg = argArray == null ? null : argArray.elementAt(Integer.parseInt(cond.group(1)));
				if (arg == null) {
					throw new EBufException("search without PIN_FLD_ARGS " + cond.group(1));
				}
				args.add(arg);
			}
		} else {
			args.addAll(elements(in, FldArgs.getInst()));
		}
		List<FList> found = new ArrayList<FList>();
		for (FList o : allObjects().values()) {
			if ((type == null || type.equals(type(o))) && matchesAll(o, args)) {
				found.add(o);
			}
		}
		return found;
	}

	private static boolean matchesAll(FList o, List<FList> args) throws EBufException {
		for (FList arg : args) {
			for (Field f : arg.fieldSet()) {
				Object want = arg.getField(f);
				Object have = value(o, f);
				if (want instanceof Poid && have instanceof Poid) {
					Poid w = (Poid) want;
					Poid h = (Poid) have;
					if (!w.getType().equals(h.getType()) || w.getId() != -1 && w.getId() != h.getId()) {
						return false;
					}
				} else if (want == null ? have != null : !want.equals(have)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The first PIN_FLD_RESULTS element of a search; null when it asks for every field. */
	private static FList template(FList in) throws EBufException {
		SparseArray results = (SparseArray) value(in, FldResults.getInst());
		if (results == null || results.size() == 0) {
			return null;
		}
		FList first = results.elementAt(templateId(in));
		return first == null || first.size() == 0 ? null : first;
	}

	/** The element id of the first PIN_FLD_RESULTS element, or 0 without one. */
	private static int templateId(FList in) throws EBufException {
		SparseArray results = (SparseArray) value(in, FldResults.getInst());
		if (results == null || results.size() == 0) {
			return 0;
		}
		return (Integer) results.getKeyEnumerator().nextElement();
	}

	/**
	 * A copy of the object with only the fields the template names; an array element id of -1
	 * in the template stands for every element, and an empty element for all its fields.
	 */
	private static FList project(FList o, FList template) throws EBufException {
		if (template == null || template.size() == 0) {
			return copy(o);
		}
		FList out = new FList();
		for (Field f : template.fieldSet()) {
			if (!o.hasField(f)) {
				continue;
			}
			Object want = template.getField(f);
			Object have = o.getField(f);
			if (want instanceof SparseArray && have instanceof SparseArray) {
				SparseArray w = (SparseArray) want;
				SparseArray h = (SparseArray) have;
				for (Enumeration k = w.getKeyEnumerator(); k.hasMoreElements();) {
					int id = (Integer) k.nextElement();
					for (Enumeration j = h.getKeyEnumerator(); j.hasMoreElements();) {
						int hid = (Integer) j.nextElement();
						if ((id == -1 || id == hid) && h.elementAt(hid) != null) {
							out.setElement((ArrayField) f, hid, project(h.elementAt(hid), w.elementAt(id)));
						}
					}
				}
			} else if (want instanceof FList && have instanceof FList) {
				out.set((SubStructField) f, project((FList) have, (FList) want));
			} else if (have instanceof SparseArray || have instanceof FList) {
				out.append(copy(fieldOnly(o, f)));
			} else {
				out.append(fieldOnly(o, f));
			}
		}
		return out;
	}

	private static FList fieldOnly(FList o, Field f) throws EBufException {
		FList one = new FList();
		one.set(f, o.getField(f));
		return one;
	}

	/** 657: the object with the POID given, in a PIN_FLD_PRODUCTS array. */
	private FList product(FList in) throws EBufException {
		Poid poid = in.get(FldPoid.getInst());
		FList o = allObjects().get((int) poid.getId());
		if (o == null || !poid.getType().equals(type(o))) {
			throw new EBufException("no object " + poid);
		}
		FList out = new FList();
		out.set(FldPoid.getInst(), poid);
		out.setElement(FldProducts.getInst(), 0, copy(o));
		return out;
	}

	/**
	 * 577: the type descriptions whose name is one asked for in PIN_FLD_OBJ_DESC; a name ending in
	 * /* stands for every type below it.
	 */
	private FList describe(FList in) throws EBufException {
		FList out = reply(in);
		SparseArray descs = (SparseArray) value(store, FldObjDesc.getInst());
		if (descs == null) {
			return out;
		}
		for (FList ask : elements(in, FldObjDesc.getInst())) {
			String want = (String) value(ask, FldName.getInst());
			if (want == null) {
				continue;
			}
			for (Enumeration k = descs.getKeyEnumerator(); k.hasMoreElements();) {
				int id = (Integer) k.nextElement();
				String name = (String) value(descs.elementAt(id), FldName.getInst());
				if (name != null && (want.endsWith("/*")
					? name.startsWith(want.substring(0, want.length() - 1)) : name.equals(want))) {
					out.setElement(FldObjDesc.getInst(), id, copy(descs.elementAt(id)));
				}
			}
		}
		return out;
	}

	/** 419: the provisioning tags of every stored /config/provisioning_tag object. */
	private FList provisioningTags(FList in) throws EBufException {
		FList out = reply(in);
		int n = 0;
		for (FList o : objects("/config/provisioning_tag")) {
			for (FList tag : elements(o, FldProdProvisioningTags.getInst())) {
				out.setElement(FldProdProvisioningTags.getInst(), n++, copy(tag));
			}
		}
		return out;
	}

	/** 509: PIN_FLD_ZONEMAP_NAME comes back when a /zonemodel of that name is stored. */
	private FList zoneModel(FList in) throws EBufException {
		FList out = reply(in);
		String name = (String) value(in, FldZonemapName.getInst());
		for (FList o : objects("/zonemodel")) {
			if (name != null && name.equals(value(o, FldName.getInst()))) {
				out.set(FldZonemapName.getInst(), name);
			}
		}
		return out;
	}

	/** 1001: stores each zone map under its name, replacing an older one; replies with them. */
	private FList setZonemaps(FList in) throws EBufException {
		FList out = reply(in);
		TreeMap<Integer, FList> all = allObjects();
		List<FList> stored = new ArrayList<FList>();
		Date now = new Date();
		for (FList zm : elements(in, FldZonemaps.getInst())) {
			Object name = value(zm, FldName.getInst());
			if (name == null) {
				out.set(FldDescr.getInst(), "a zone map without PIN_FLD_NAME");
				return out;
			}
			Integer id = null;
			for (Map.Entry<Integer, FList> e : all.entrySet()) {
				if ("/zonemap".equals(type(e.getValue())) && name.equals(value(e.getValue(), FldName.getInst()))) {
					id = e.getKey();
				}
			}
			if (id == null) {
				id = nextId(all);
			}
			FList obj = stored(zm, new Poid(db, id, "/zonemap"), now);
			all.put(id, obj);
			stored.add(obj);
		}
		setObjects(all);
		save();
		int n = 0;
		for (FList obj : stored) {
			out.setElement(FldZonemaps.getInst(), n++, copy(obj));
		}
		return out;
	}

	/** 1002: the stored zone maps; without PIN_FLD_ZONEMAPS when there are none. */
	private FList getZonemaps(FList in) throws EBufException {
		FList out = reply(in);
		int n = 0;
		for (FList o : objects("/zonemap")) {
			out.setElement(FldZonemaps.getInst(), n++, copy(o));
		}
		return out;
	}

	/** A copy of what was sent, to be stored under this POID, changed at this time. */
	private static FList stored(FList sent, Poid poid, Date modT) throws EBufException {
		FList obj = new FList();
		obj.set(FldPoid.getInst(), poid);
		obj.append(copy(sent));
		obj.set(FldPoid.getInst(), poid);
		obj.set(FldModT.getInst(), modT);
		return obj;
	}

	/** A reply that starts with the POID of the request. */
	private static FList reply(FList in) throws EBufException {
		FList out = new FList();
		if (in.hasField(FldPoid.getInst())) {
			out.set(FldPoid.getInst(), in.get(FldPoid.getInst()));
		}
		return out;
	}

	/** The name of a price object: its key fields, POIDs by their type; null without a name. */
	private static String key(Kind kind, FList o) throws EBufException {
		Object first = value(o, kind.key()[0]);
		if (first == null || first.toString().length() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Field f : kind.key()) {
			Object v = value(o, f);
			sb.append(sb.length() == 0 ? "" : " / ").append(v instanceof Poid ? ((Poid) v).getType() : v);
		}
		return sb.toString();
	}

	private static Object value(FList o, Field f) throws EBufException {
		return o.hasField(f) ? o.getField(f) : null;
	}

	private static String type(FList o) throws EBufException {
		Poid p = (Poid) value(o, FldPoid.getInst());
		return p == null ? null : p.getType();
	}

	private static List<FList> elements(FList o, ArrayField f) throws EBufException {
		List<FList> list = new ArrayList<FList>();
		SparseArray a = (SparseArray) value(o, f);
		if (a != null) {
			for (Enumeration e = a.getValueEnumerator(); e.hasMoreElements();) {
				FList elem = (FList) e.nextElement();
				if (elem != null) {
					list.add(elem);
				}
			}
		}
		return list;
	}

	/** A deep copy, so that neither a caller nor the store sees the other's changes. */
	private static FList copy(FList o) throws EBufException {
		return FList.createFromString(o.toString());
	}

	private TreeMap<Integer, FList> allObjects() throws EBufException {
		TreeMap<Integer, FList> all = new TreeMap<Integer, FList>();
		SparseArray a = (SparseArray) value(store, FldResults.getInst());
		if (a != null) {
			for (Enumeration k = a.getKeyEnumerator(); k.hasMoreElements();) {
				int id = (Integer) k.nextElement();
				if (a.elementAt(id) != null) {
					all.put(id, a.elementAt(id));
				}
			}
		}
		return all;
	}

	private List<FList> objects(String type) throws EBufException {
		List<FList> list = new ArrayList<FList>();
		for (FList o : allObjects().values()) {
			if (type.equals(type(o))) {
				list.add(o);
			}
		}
		return list;
	}

	private void setObjects(TreeMap<Integer, FList> all) {
		SparseArray a = new SparseArray();
		for (Map.Entry<Integer, FList> e : all.entrySet()) {
			a.add(e.getKey(), e.getValue());
		}
		store.set(FldResults.getInst(), a);
	}

	private static int nextId(TreeMap<Integer, FList> all) {
		return all.isEmpty() ? 1 : all.lastKey() + 1;
	}

	private void save() throws EBufException {
		try {
			Files.writeString(file, store.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new EBufException("cannot write the store " + file + ": " + e);
		}
	}
}
