/*
 * Reads catalog.json and accounts.json once into Gson maps and indexes every issue, preview and
 * add-in by mid as an IssueRef linked to its parent. Changes made by requests live only in this
 * instance's memory. Right checks merge data rights with granted ones and test each against the
 * IssueRef's own or inherited date and number.
 */
package com.evdarix.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the publisher's backend (test only): the data it answers from (stubs/server/data/catalog.json and
 * accounts.json) and the state that requests change (rights granted by purchases and consumables, tickets,
 * downloads, hits, push registrations, v5 tokens). Every method is synchronized: requests run on several threads.
 */
public final class BackendState {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // catalog
    final List<Map<String, Object>> titles;
    final List<Map<String, Object>> categories;
    final List<Map<String, Object>> products;
    final List<Map<String, Object>> terms;
    final List<Map<String, Object>> sales;
    final List<Map<String, Object>> carousels;
    // accounts
    final Map<String, Object> accounts;
    final List<Map<String, Object>> members;

    // issue mid -> issue, version and title maps; previews and add-ins are listed too
    private final Map<String, IssueRef> issues = new LinkedHashMap<>();

    // state changed by requests
    private final List<Map<String, Object>> grantedRights = new ArrayList<>();
    private final Map<String, String> storeReceipts = new HashMap<>();
    private final Map<String, String> redeemedReceipts = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, Boolean> usedConsumables = new HashMap<>();
    private final List<Map<String, Object>> hits = new ArrayList<>();
    private final Map<String, Integer> pings = new HashMap<>();
    private final Map<String, Map<String, Object>> pushRegistrations = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Map<String, Object>> pendingLogins = new HashMap<>();
    final Map<String, byte[]> releases = new ConcurrentHashMap<>();
    private int rightCounter;

    /** An issue (main issue, preview or add-in) with its parents. */
    static final class IssueRef {
        final Map<String, Object> issue;
        final Map<String, Object> version;
        final Map<String, Object> title;
        final IssueRef parent;
        final boolean preview;

        IssueRef(Map<String, Object> issue, Map<String, Object> version, Map<String, Object> title, IssueRef parent, boolean preview) {
            this.issue = issue;
            this.version = version;
            this.title = title;
            this.parent = parent;
            this.preview = preview;
        }

        String mid() {
            return str(issue, "mid");
        }

        boolean isAddIn() {
            return parent != null && !preview;
        }

        /** Date of the issue, or of its parent for previews. */
        String date() {
            String d = str(issue, "date");
            // Any ref with a parent, add-ins as well as previews, takes its parent's date when it
            // has none of its own; number() falls back the same way.
            return d != null || parent == null ? d : parent.date();
        }

        Integer number() {
            Integer n = integer(issue, "number");
            return n != null || parent == null ? n : parent.number();
        }

        /** Page texts: the issue's own, or a preview's first pages of its parent. */
        List<String> pages() {
            if (preview) {
                List<String> all = parent.pages();
                Integer count = integer(issue, "pages");
                // A preview without a pages count shows one page, and a larger count is capped: 5
                // over a parent with 3 texts gives 3.
                return all.subList(0, Math.min(all.size(), count == null ? 1 : count));
            }
            List<Object> list = list(issue, "pages");
            List<String> texts = new ArrayList<>();
            if (list != null) {
                for (Object o : list) texts.add(String.valueOf(o));
            }
            return texts;
        }
    }

    static final class Ticket {
        final String mid;
        final String issueMid;
        final String format;
        final String deviceId;
        long expiresAt;
        boolean used;

        Ticket(String mid, String issueMid, String format, String deviceId, long expiresAt) {
            this.mid = mid;
            this.issueMid = issueMid;
            this.format = format;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    /** A v5 access or refresh token: for a member (memberMid set) or for a device. */
    static final class Token {
        final String value;
        final boolean refresh;
        final String memberMid;
        final String deviceId;
        final String clientId;
        final long expiresAt;

        Token(String value, boolean refresh, String memberMid, String deviceId, String clientId, long expiresAt) {
            this.value = value;
            this.refresh = refresh;
            this.memberMid = memberMid;
            this.deviceId = deviceId;
            this.clientId = clientId;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Previews and add-ins go into the same index as main issues; a later entry with a repeated
     * mid replaces the earlier one.
     */
    BackendState(Path dataDir) throws IOException {
        Map<String, Object> catalog = read(dataDir.resolve("catalog.json"));
        titles = maps(catalog, "titles");
        categories = maps(catalog, "categories");
        products = maps(catalog, "products");
        terms = maps(catalog, "terms");
        sales = maps(catalog, "sales");
        carousels = maps(catalog, "carousels");
        accounts = read(dataDir.resolve("accounts.json"));
        members = maps(accounts, "members");
        for (Map<String, Object> title : titles) {
            for (Map<String, Object> version : maps(title, "versions")) {
                for (Map<String, Object> issue : maps(version, "issues")) {
                    IssueRef ref = new IssueRef(issue, version, title, null, false);
                    issues.put(ref.mid(), ref);
                    Map<String, Object> preview = map(issue, "preview");
                    if (preview != null) {
                        issues.put(str(preview, "mid"), new IssueRef(preview, version, title, ref, true));
                    }
                    for (Map<String, Object> addIn : maps(issue, "add_ins")) {
                        issues.put(str(addIn, "mid"), new IssueRef(addIn, version, title, ref, false));
                    }
                }
            }
        }
    }

    private static Map<String, Object> read(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
        }
    }

    // region lookups

    synchronized IssueRef issue(String mid) {
        return mid == null ? null : issues.get(mid);
    }

    /** Main issues of a version, newest first. */
    synchronized List<IssueRef> mainIssues(Map<String, Object> version) {
        List<IssueRef> list = new ArrayList<>();
        for (IssueRef ref : issues.values()) {
            if (ref.version == version && ref.parent == null) list.add(ref);
        }
        // Dates compare as strings, newest first; a missing date compares as the text "null",
        // which sorts above digit-led dates and so comes first.
        list.sort((a, b) -> String.valueOf(b.date()).compareTo(String.valueOf(a.date())));
        return list;
    }

    static Map<String, Object> byMid(List<Map<String, Object>> list, String key, String value) {
        if (value == null) return null;
        for (Map<String, Object> m : list) {
            if (value.equals(str(m, key))) return m;
        }
        return null;
    }

    Map<String, Object> member(String mid) {
        return byMid(members, "mid", mid);
    }

    /** A member found by login (e-mail) or by subscriber number. */
    Map<String, Object> memberByLogin(String login) {
        if (login == null) return null;
        for (Map<String, Object> m : members) {
            if (login.equalsIgnoreCase(str(m, "login")) || login.equals(str(m, "subscriber_number"))) return m;
        }
        return null;
    }

    Map<String, Object> product(String productId, String psp) {
        for (Map<String, Object> p : products) {
            if (Objects.equals(productId, str(p, "product_id")) && Objects.equals(psp, str(p, "payment_service_provider"))) return p;
        }
        return null;
    }

    // endregion

    // region rights

    /** Rights held by the device and by the given members: the data's member rights plus the rights granted since start. */
    synchronized List<Map<String, Object>> rights(String deviceId, List<String> memberMids) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String memberMid : memberMids) {
            Map<String, Object> member = member(memberMid);
            if (member != null) {
                for (Map<String, Object> r : maps(member, "rights")) {
                    Map<String, Object> copy = new LinkedHashMap<>(r);
                    copy.put("account_mid", memberMid);
                    result.add(copy);
                }
            }
        }
        for (Map<String, Object> r : grantedRights) {
            String owner = str(r, "account_mid");
            // A granted right with account_mid counts only for listed members; one without counts
            // only for the same device id, and a null device matches none.
            if (owner != null ? memberMids.contains(owner) : deviceId != null && deviceId.equals(str(r, "device_id"))) {
                result.add(r);
            }
        }
        return result;
    }

    /** Same filters as the app applies to its stored rights: every field a right sets must match; bounds are inclusive. */
    static boolean matches(Map<String, Object> right, IssueRef ref) {
        if (str(right, "title_mid") != null && !str(right, "title_mid").equals(str(ref.title, "mid"))) return false;
        if (str(right, "version_mid") != null && !str(right, "version_mid").equals(str(ref.version, "mid"))) return false;
        if (str(right, "issue_mid") != null && !str(right, "issue_mid").equals(ref.mid())) return false;
        String date = ref.date();
        if (str(right, "issue_date") != null && !str(right, "issue_date").equals(date)) return false;
        // Bounds compare dates as strings, e.g. 2024-03-01 lies within 2024-01-01 to 2024-12-31;
        // an issue without a date fails every date bound.
        if (str(right, "issue_date_start") != null && (date == null || date.compareTo(str(right, "issue_date_start")) < 0)) return false;
        if (str(right, "issue_date_end") != null && (date == null || date.compareTo(str(right, "issue_date_end")) > 0)) return false;
        Integer number = ref.number();
        if (integer(right, "issue_number") != null && !integer(right, "issue_number").equals(number)) return false;
        if (integer(right, "issue_number_start") != null && (number == null || number < integer(right, "issue_number_start"))) return false;
        if (integer(right, "issue_number_end") != null && (number == null || number > integer(right, "issue_number_end"))) return false;
        return true;
    }

    /** Free issues, issues a right covers, and add-ins of such issues. Previews need no right. */
    synchronized boolean hasRight(IssueRef ref, String deviceId, List<String> memberMids) {
        if (ref.preview || bool(ref.issue, "is_free")) return true;
        for (Map<String, Object> right : rights(deviceId, memberMids)) {
            if (matches(right, ref)) return true;
        }
        return ref.isAddIn() && hasRight(ref.parent, deviceId, memberMids);
    }

    /** Records a right (once: the same grant again gives the same right); owned by the member when one is given, by the device otherwise. */
    synchronized Map<String, Object> grantRight(Map<String, Object> filters, String deviceId, String memberMid) {
        Map<String, Object> right = new LinkedHashMap<>(filters);
        if (memberMid != null) right.put("account_mid", memberMid);
        else right.put("device_id", deviceId);
        // Compares every field but mid, so the same filters and owner return the stored right; new
        // mids run R-G1, R-G2 in grant order.
        for (Map<String, Object> granted : grantedRights) {
            Map<String, Object> same = new LinkedHashMap<>(granted);
            same.remove("mid");
            if (same.equals(right)) return granted;
        }
        Map<String, Object> withMid = new LinkedHashMap<>();
        withMid.put("mid", "R-G" + (++rightCounter));
        withMid.putAll(right);
        grantedRights.add(withMid);
        return withMid;
    }

    // endregion

    // region store receipts

    /** What the store's server confirms: a purchase token for a product. Only a test's own call sets one. */
    public synchronized void recordStorePurchase(String purchaseToken, String productId) {
        storeReceipts.put(purchaseToken, productId);
    }

    /** True when the store knows the purchase token for this product (restore: the store account holds it on any device). */
    synchronized boolean storeConfirms(String purchaseToken, String productId) {
        return purchaseToken != null && productId != null && productId.equals(storeReceipts.get(purchaseToken));
    }

    /** True when the store knows the receipt for this product and it was not redeemed for another device/member. */
    synchronized boolean redeemReceipt(String receipt, String productId, String owner) {
        if (receipt == null || !productId.equals(storeReceipts.get(receipt))) return false;
        String previous = redeemedReceipts.putIfAbsent(receipt, owner);
        // The first owner to redeem a receipt keeps it: that owner may redeem again, while any
        // other gets false.
        return previous == null || previous.equals(owner);
    }

    // endregion

    // region tickets and downloads

    synchronized Ticket newTicket(String issueMid, String format, String deviceId, long lifetimeSeconds) {
        Ticket t = new Ticket("TK-" + UUID.randomUUID(), issueMid, format, deviceId, System.currentTimeMillis() + lifetimeSeconds * 1000);
        tickets.put(t.mid, t);
        return t;
    }

    synchronized Ticket ticket(String mid) {
        return mid == null ? null : tickets.get(mid);
    }

    synchronized int downloads(String issueMid, String deviceId) {
        return downloads.getOrDefault(issueMid + "|" + deviceId, 0);
    }

    /** A GET of the content: the first one per ticket counts as a download. */
    synchronized void useTicket(Ticket t) {
        if (!t.used) {
            t.used = true;
            downloads.merge(t.issueMid + "|" + t.deviceId, 1, Integer::sum);
        }
    }

    // endregion

    // region consumables

    synchronized List<Map<String, Object>> consumables(List<String> memberMids) {
        List<Map<String, Object>> result = new ArrayList<>();
        String today = LocalDate.now().toString();
        for (String memberMid : memberMids) {
            Map<String, Object> member = member(memberMid);
            if (member == null) continue;
            for (Map<String, Object> c : maps(member, "consumables")) {
                String expires = str(c, "expires_at");
                // A consumable drops out once used or when expires_at is before today's ISO date;
                // an expiry equal to today still counts.
                if (!usedConsumables.containsKey(str(c, "mid")) && (expires == null || expires.compareTo(today) >= 0)) {
                    Map<String, Object> copy = new LinkedHashMap<>(c);
                    copy.put("member", memberMid);
                    result.add(copy);
                }
            }
        }
        return result;
    }

    /** The member owning a consumable, or null. */
    synchronized Map<String, Object> consumableOwner(String consumableMid) {
        for (Map<String, Object> m : members) {
            if (byMid(maps(m, "consumables"), "mid", consumableMid) != null) return m;
        }
        return null;
    }

    synchronized boolean useConsumable(String consumableMid) {
        return usedConsumables.put(consumableMid, Boolean.TRUE) == null;
    }

    // endregion

    // region hits, pings, push

    synchronized int addHits(Map<String, Object> request, List<Map<String, Object>> tags) {
        for (Map<String, Object> tag : tags) {
            Map<String, Object> hit = new LinkedHashMap<>(tag);
            hit.put("device_id", request.get("device_id"));
            hit.put("app_id", request.get("app_id"));
            hit.put("member_id", request.get("member_id"));
            hits.add(hit);
        }
        return hits.size();
    }

    /** Hits counted so far whose tag1 is the given value (null: all hits). */
    public synchronized int hitCount(String tag1) {
        return hitCount(tag1, null);
    }

    /** The same, of one device (null: any device). */
    public synchronized int hitCount(String tag1, String deviceId) {
        int n = 0;
        for (Map<String, Object> hit : hits) {
            if ((tag1 == null || tag1.equals(hit.get("tag1"))) && (deviceId == null || deviceId.equals(hit.get("device_id")))) n++;
        }
        return n;
    }

    synchronized void ping(String path) {
        pings.merge(path, 1, Integer::sum);
    }

    public synchronized int pingCount(String path) {
        return pings.getOrDefault(path, 0);
    }

    synchronized void registerPush(String deviceId, Map<String, Object> registration) {
        pushRegistrations.put(deviceId, registration);
    }

    public synchronized Map<String, Object> pushRegistration(String deviceId) {
        return pushRegistrations.get(deviceId);
    }

    // endregion

    // region JSON helpers (Gson reads objects as maps, numbers as doubles)

    static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        // Gson reads 3 as 3.0, so whole doubles print as 3 and numeric mids still compare as text;
        // 3.5 stays 3.5.
        return v == null ? null : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : v.toString();
    }

    static Integer integer(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
    }

    static boolean bool(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        // Accepts true or the text "true" in any case; anything else, a missing key included, is
        // false.
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        List<Object> l = list(m, key);
        if (l == null) return Collections.emptyList();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object o : l) {
            if (o instanceof Map) result.add((Map<String, Object>) o);
        }
        return result;
    }

    static List<String> strings(Map<String, Object> m, String key) {
        List<Object> l = list(m, key);
        List<String> result = new ArrayList<>();
        if (l != null) {
            for (Object o : l) {
                if (o != null) result.add(o.toString());
            }
        }
        return result;
    }

    // endregion
}
