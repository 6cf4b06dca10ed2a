package com.evdarix.backend;

import static com.evdarix.backend.BackendState.bool;
import static com.evdarix.backend.BackendState.byMid;
import static com.evdarix.backend.BackendState.integer;
import static com.evdarix.backend.BackendState.list;
import static com.evdarix.backend.BackendState.map;
import static com.evdarix.backend.BackendState.maps;
import static com.evdarix.backend.BackendState.str;
import static com.evdarix.backend.BackendState.strings;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the publisher's backend (test only): the v4 JSON-RPC services (https://api.publisher.example/4.0/&lt;service&gt;)
 * and the v4 REST services (https://api.newsstand-legacy.example/4.0/member and /right), which share the envelope
 * {jsonrpc, method, id, params{auth{basic_auth, business}, point_of_sale, ...}}. Answers are computed from the data
 * and the state; a refused call answers {error{code, message}}.
 */
final class V4Api {

    // error codes; the app handles -42203/-42204/-42211 (member rejected), -42210, -42212 and -42303 itself
    static final int BAD_REQUEST = -32600;
    static final int NO_METHOD = -32601;
    static final int BAD_PARAMS = -32602;
    static final int BAD_AUTH = -42001;
    static final int WRONG_PASSWORD = -42203;
    static final int UNKNOWN_MEMBER = -42204;
    static final int MEMBER_DISABLED = -42211;
    static final int NO_RIGHT = -42301;
    static final int UNKNOWN_ISSUE = -42302;
    static final int MAX_DOWNLOADS = -42303;
    static final int UNKNOWN_FORMAT = -42304;
    static final int BAD_TICKET = -42305;
    static final int BAD_RECEIPT = -42401;
    static final int BAD_PRODUCT = -42402;
    static final int BAD_CONSUMABLE = -42501;

    static final long TICKET_LIFETIME = 3600;
    static final String CDN = "https://content.example";

    static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final BackendState state;

    V4Api(BackendState state) {
        this.state = state;
    }

    /** Handles one envelope; returns the JSON response envelope. */
    Map<String, Object> handle(String service, String body) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        Map<String, Object> request;
        try {
            request = BackendState.GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (RuntimeException e) {
            // Body that is not JSON ends here as the Invalid Request code -32600 with a null id,
            // while a JSON-RPC 2.0 server answers such a body with the Parse error code -32700.
            request = null;
        }
        // Every envelope gets a response, even one with no id, whereas under JSON-RPC 2.0 a
        // request without an id is a notification that the server leaves unanswered.
        response.put("id", request == null ? null : request.get("id"));
        try {
            if (request == null || !"2.0".equals(str(request, "jsonrpc")) || map(request, "params") == null) {
                throw new RpcError(BAD_REQUEST, "Invalid JSON-RPC request");
            }
            Map<String, Object> params = map(request, "params");
            checkAuth(params);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("value", call(service + "/" + str(request, "method"), params));
            response.put("result", result);
        } catch (RpcError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("code", e.code);
            error.put("message", e.getMessage());
            response.put("error", error);
        }
        return response;
    }

    /** Basic auth, business and point of sale must name a kiosk of the data. */
    private void checkAuth(Map<String, Object> params) throws RpcError {
        Map<String, Object> auth = map(params, "auth");
        for (Map<String, Object> kiosk : maps(state.accounts, "kiosks")) {
            if (str(kiosk, "basic_auth").equals(str(auth, "basic_auth")) && str(kiosk, "business").equals(str(auth, "business"))
                    && str(kiosk, "point_of_sale").equals(str(params, "point_of_sale"))) {
                return;
            }
        }
        throw new RpcError(BAD_AUTH, "Authentication failed");
    }

    private Object call(String call, Map<String, Object> p) throws RpcError {
        switch (call) {
            case "catalog/retrieve": return catalog(p);
            case "category/retrieve": return categories(state.categories, p.containsKey("depth") ? integer(p, "depth") : null, bool(p, "with_titles"));
            case "issue/retrieve": return issues(p);
            case "summary/retrieve": return summary(p);
            case "ticket/create": return createTicket(p);
            case "ticket/create_for_preview": return createPreviewTicket(p);
            case "ticket/renew": return renewTicket(p);
            case "purchase/purchase_issue": return purchaseIssue(p);
            case "purchase/purchase_with_term": return purchaseTerm(p);
            case "purchase/restore": return restore(p);
            case "consumable/retrieve": return consumables(p);
            case "consumable/use": return useConsumable(p);
            case "term/retrieve": return terms(p);
            case "sale/retrieve": return sales(p);
            case "search/search": return search(p);
            case "stats/add_hits": return addHits(p);
            case "push/register": return registerPush(p);
            case "member/authenticate": return authenticate(p);
            case "right/retrieve": return retrieveRights(p);
            default: throw new RpcError(NO_METHOD, "Method not found: " + call);
        }
    }

    // region catalog

    private List<Object> catalog(Map<String, Object> p) {
        boolean issuesToo = !"version".equals(str(p, "depth"));
        Integer perVersion = integer(p, "issues_by_version");
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> title : state.titles) {
            Map<String, Object> t = titleJson(title, strings(p, "with_description").contains("title"));
            List<Object> versions = new ArrayList<>();
            for (Map<String, Object> version : maps(title, "versions")) {
                Map<String, Object> v = versionJson(version);
                if (issuesToo) {
                    List<Object> issues = new ArrayList<>();
                    for (BackendState.IssueRef ref : state.mainIssues(version)) {
                        if (perVersion != null && issues.size() >= perVersion) break;
                        issues.add(issueJson(ref, p, false));
                    }
                    v.put("issues", issues);
                }
                versions.add(v);
            }
            t.put("versions", versions);
            result.add(t);
        }
        return result;
    }

    private static Map<String, Object> titleJson(Map<String, Object> title, boolean description) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("mid", str(title, "mid"));
        t.put("title", str(title, "title"));
        t.put("periodicity", str(title, "periodicity"));
        if (description) t.put("description", str(title, "description"));
        return t;
    }

    private static Map<String, Object> versionJson(Map<String, Object> version) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("mid", str(version, "mid"));
        v.put("name", str(version, "name"));
        v.put("is_main", bool(version, "is_main"));
        v.put("language_code", str(version, "language_code"));
        return v;
    }

    /** An issue as the catalog, issue, and compiled-right answers give it, shaped by the request's with_* flags. */
    private Map<String, Object> issueJson(BackendState.IssueRef ref, Map<String, Object> p, boolean withParents) {
        Map<String, Object> i = new LinkedHashMap<>();
        i.put("mid", ref.mid());
        i.put("name", str(ref.issue, "name"));
        String date = ref.date();
        if (date != null) {
            LocalDate d = LocalDate.parse(date);
            i.put("date", date);
            i.put("year", d.getYear());
            i.put("month", d.getMonthValue());
            i.put("day", d.getDayOfMonth());
        }
        i.put("number", ref.number());
        i.put("number_of_pages", ref.pages().size());
        i.put("is_free", bool(ref.issue, "is_free"));
        i.put("has_right", bool(ref.issue, "is_free"));
        List<String> psps = strings(p, "with_product_ids");
        String productId = str(ref.issue, "product_id");
        List<String> productIds = new ArrayList<>();
        if (productId != null) {
            for (String psp : psps) {
                if (state.product(productId, psp) != null) productIds.add(productId);
            }
        }
        i.put("product_ids", productIds);
        List<String> formats = p.containsKey("accept_formats") ? strings(p, "accept_formats") : List.of("x-ml-pdf");
        List<Object> releases = new ArrayList<>();
        if (formats.contains("x-ml-pdf")) {
            Map<String, Object> release = new LinkedHashMap<>();
            release.put("format", "x-ml-pdf");
            if (bool(p, "with_size") || !p.containsKey("with_size")) release.put("size", KioskBackend.releaseSize(state, ref));
            releases.add(release);
        }
        i.put("releases", releases);
        Map<String, Object> preview = map(ref.issue, "preview");
        if (preview != null && bool(p, "with_previews")) {
            Map<String, Object> pv = new LinkedHashMap<>();
            pv.put("mid", str(preview, "mid"));
            i.put("preview", pv);
        }
        if (bool(p, "with_add_ins") || bool(p, "with_release_format")) {
            List<Object> addIns = new ArrayList<>();
            for (Map<String, Object> addIn : maps(ref.issue, "add_ins")) {
                Map<String, Object> a = issueJson(state.issue(str(addIn, "mid")), Collections.singletonMap("accept_formats", formats), true);
                addIns.add(a);
            }
            if (!addIns.isEmpty()) i.put("add_ins", addIns);
        }
        if (withParents) {
            Map<String, Object> v = versionJson(ref.version);
            v.put("title", titleJson(ref.title, false));
            i.put("version", v);
        }
        return i;
    }

    private List<Object> categories(List<Map<String, Object>> list, Integer depth, boolean withTitles) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> category : list) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("mid", str(category, "mid"));
            c.put("name", str(category, "name"));
            if (withTitles) c.put("titles", strings(category, "titles"));
            if (depth == null || depth > 1) {
                c.put("categories", categories(maps(category, "categories"), depth == null ? null : depth - 1, withTitles));
            }
            result.add(c);
        }
        return result;
    }

    /** By "issue" (one issue, with parents when asked) or by "version" (newest first, max_issues, start/end dates). */
    private List<Object> issues(Map<String, Object> p) throws RpcError {
        List<Object> result = new ArrayList<>();
        if (p.get("issue") != null) {
            BackendState.IssueRef ref = state.issue(str(p, "issue"));
            if (ref == null) throw new RpcError(UNKNOWN_ISSUE, "Unknown issue: " + str(p, "issue"));
            result.add(issueJson(ref, p, bool(p, "with_parents")));
            return result;
        }
        Map<String, Object> version = null;
        for (Map<String, Object> title : state.titles) {
            Map<String, Object> v = byMid(maps(title, "versions"), "mid", str(p, "version"));
            if (v != null) version = v;
        }
        if (version == null) throw new RpcError(BAD_PARAMS, "Unknown version: " + str(p, "version"));
        Integer max = integer(p, "max_issues");
        String start = day(str(p, "start_date"));
        String end = day(str(p, "end_date"));
        for (BackendState.IssueRef ref : state.mainIssues(version)) {
            if (max != null && result.size() >= max) break;
            if (start != null && ref.date().compareTo(start) < 0) continue;
            if (end != null && ref.date().compareTo(end) > 0) continue;
            result.add(issueJson(ref, p, false));
        }
        return result;
    }

    /** The articles of an issue (or preview or add-in), as the summary in its release zip lists them. */
    private List<Map<String, Object>> summary(Map<String, Object> p) throws RpcError {
        BackendState.IssueRef ref = state.issue(str(p, "issue"));
        if (ref == null) throw new RpcError(UNKNOWN_ISSUE, "Unknown issue: " + str(p, "issue"));
        return ContentFactory.summary(ref);
    }

    private static String day(String date) {
        return date == null || date.length() < 10 ? date : date.substring(0, 10);
    }

    // endregion

    // region tickets

    private Map<String, Object> createTicket(Map<String, Object> p) throws RpcError {
        BackendState.IssueRef ref = state.issue(str(p, "issue"));
        if (ref == null || ref.preview) throw new RpcError(UNKNOWN_ISSUE, "Unknown issue: " + str(p, "issue"));
        checkFormat(str(p, "format"));
        String deviceId = str(p, "device_id");
        if (deviceId == null) throw new RpcError(BAD_PARAMS, "Missing device_id");
        if (!state.hasRight(ref, deviceId, strings(p, "members"))) {
            throw new RpcError(NO_RIGHT, "No right to download issue " + ref.mid());
        }
        int max = integer(ref.version, "max_downloads") == null ? Integer.MAX_VALUE : integer(ref.version, "max_downloads");
        int done = state.downloads(ref.mid(), deviceId);
        if (done >= max) throw new RpcError(MAX_DOWNLOADS, "Maximum number of downloads reached for this issue");
        return ticketJson(state.newTicket(ref.mid(), str(p, "format"), deviceId, TICKET_LIFETIME), done >= max - 1);
    }

    private Map<String, Object> createPreviewTicket(Map<String, Object> p) throws RpcError {
        BackendState.IssueRef ref = state.issue(str(p, "preview"));
        if (ref == null || !ref.preview) throw new RpcError(UNKNOWN_ISSUE, "Unknown preview: " + str(p, "preview"));
        checkFormat(str(p, "format"));
        return ticketJson(state.newTicket(ref.mid(), str(p, "format"), null, TICKET_LIFETIME), false);
    }

    private Map<String, Object> renewTicket(Map<String, Object> p) throws RpcError {
        BackendState.Ticket t = state.ticket(str(p, "ticket"));
        if (t == null || t.used) throw new RpcError(BAD_TICKET, "Unknown or used ticket: " + str(p, "ticket"));
        Integer lifetime = integer(p, "lifetime");
        long seconds = lifetime != null && lifetime > 0 ? lifetime : TICKET_LIFETIME;
        synchronized (state) {
            t.expiresAt = System.currentTimeMillis() + seconds * 1000;
        }
        return ticketJson(t, false);
    }

    private static void checkFormat(String format) throws RpcError {
        if (!"x-ml-pdf".equals(format)) throw new RpcError(UNKNOWN_FORMAT, "Unavailable format: " + format);
    }

    private static Map<String, Object> ticketJson(BackendState.Ticket t, boolean lastDownload) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("mid", t.mid);
        v.put("lifetime", Math.max(0, (t.expiresAt - System.currentTimeMillis()) / 1000));
        v.put("download_limit_exceeded", lastDownload);
        v.put("url", CDN + "/access/" + t.mid + "/download.complete");
        return v;
    }

    // endregion

    // region purchases and consumables

    private Map<String, Object> purchaseIssue(Map<String, Object> p) throws RpcError {
        BackendState.IssueRef ref = state.issue(str(p, "issue"));
        if (ref == null || ref.parent != null) throw new RpcError(UNKNOWN_ISSUE, "Unknown issue: " + str(p, "issue"));
        String productId = checkProduct(p, str(ref.issue, "product_id"));
        String member = checkMember(str(p, "member"));
        checkReceipt(p, productId, member);
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("title_mid", str(ref.title, "mid"));
        filters.put("version_mid", str(ref.version, "mid"));
        filters.put("issue_mid", ref.mid());
        return Collections.singletonMap("right", state.grantRight(filters, str(p, "device_id"), member).get("mid"));
    }

    /** A term starts with the title's current (newest) issue and runs for its months. */
    private Map<String, Object> purchaseTerm(Map<String, Object> p) throws RpcError {
        Map<String, Object> term = byMid(state.terms, "mid", str(p, "term"));
        if (term == null) throw new RpcError(BAD_PARAMS, "Unknown term: " + str(p, "term"));
        String productId = checkProduct(p, str(term, "product_id"));
        String member = checkMember(str(p, "member"));
        checkReceipt(p, productId, member);
        return Collections.singletonMap("right", state.grantRight(termFilters(term), str(p, "device_id"), member).get("mid"));
    }

    private Map<String, Object> termFilters(Map<String, Object> term) {
        Map<String, Object> title = byMid(state.titles, "mid", str(term, "title_mid"));
        String start = null;
        for (Map<String, Object> version : maps(title, "versions")) {
            for (BackendState.IssueRef ref : state.mainIssues(version)) {
                if (start == null || ref.date().compareTo(start) > 0) start = ref.date();
            }
        }
        LocalDate from = start == null ? LocalDate.now() : LocalDate.parse(start);
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("title_mid", str(term, "title_mid"));
        filters.put("term_mid", str(term, "mid"));
        filters.put("issue_date_start", from.toString());
        filters.put("issue_date_end", from.plusMonths(integer(term, "months")).minusDays(1).toString());
        return filters;
    }

    /** Receipt = Base64 of the JSON list [{purchaseKind, purchaseToken, productId}]; each known receipt grants its right again. */
    private Map<String, Object> restore(Map<String, Object> p) throws RpcError {
        String psp = str(p, "payment_service_provider");
        if (!strings(state.accounts, "payment_service_providers").contains(psp)) throw new RpcError(BAD_PARAMS, "Unknown payment service provider");
        List<Map<String, Object>> entries;
        try {
            String json = new String(Base64.getMimeDecoder().decode(String.valueOf(str(p, "receipt"))), StandardCharsets.UTF_8);
            entries = BackendState.GSON.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
        } catch (RuntimeException e) {
            throw new RpcError(BAD_RECEIPT, "Unreadable restore receipt");
        }
        String deviceId = str(p, "device_id");
        int restored = 0;
        for (Map<String, Object> entry : entries == null ? List.<Map<String, Object>>of() : entries) {
            String productId = str(entry, "productId");
            if (!state.storeConfirms(str(entry, "purchaseToken"), productId)) continue;
            Map<String, Object> filters = null;
            for (BackendState.IssueRef ref : allMainIssues()) {
                if (productId.equals(str(ref.issue, "product_id"))) {
                    filters = new LinkedHashMap<>();
                    filters.put("issue_mid", ref.mid());
                }
            }
            Map<String, Object> term = byMid(state.terms, "product_id", productId);
            if (term != null) filters = termFilters(term);
            if (filters != null) {
                state.grantRight(filters, deviceId, null);
                restored++;
            }
        }
        return Collections.singletonMap("restored", restored);
    }

    private List<BackendState.IssueRef> allMainIssues() {
        List<BackendState.IssueRef> all = new ArrayList<>();
        for (Map<String, Object> title : state.titles) {
            for (Map<String, Object> version : maps(title, "versions")) all.addAll(state.mainIssues(version));
        }
        return all;
    }

    private String checkProduct(Map<String, Object> p, String expected) throws RpcError {
        String productId = str(p, "product_id");
        if (expected == null || !expected.equals(productId) || state.product(productId, str(p, "payment_service_provider")) == null) {
            throw new RpcError(BAD_PRODUCT, "Product " + productId + " is not sold for this item");
        }
        return productId;
    }

    private String checkMember(String memberMid) throws RpcError {
        if (memberMid != null && state.member(memberMid) == null) throw new RpcError(UNKNOWN_MEMBER, "Unknown member");
        return memberMid;
    }

    private void checkReceipt(Map<String, Object> p, String productId, String member) throws RpcError {
        String owner = member != null ? member : str(p, "device_id");
        if (owner == null || !state.redeemReceipt(str(p, "receipt"), productId, owner)) {
            throw new RpcError(BAD_RECEIPT, "The store does not confirm this purchase");
        }
    }

    private List<Object> consumables(Map<String, Object> p) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> c : state.consumables(strings(p, "members"))) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("mid", str(c, "mid"));
            v.put("expires_at", str(c, "expires_at"));
            Map<String, Object> sale = byMid(state.sales, "mid", str(c, "sale"));
            if (sale != null) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("mid", str(sale, "mid"));
                s.put("name", str(sale, "name"));
                if (str(sale, "term") != null) s.put("term", Collections.singletonMap("mid", str(sale, "term")));
                v.put("sale", s);
            }
            result.add(v);
        }
        return result;
    }

    /** The catalog's terms: a term gives access to its title; its product is listed for the providers that sell it. */
    private List<Object> terms(Map<String, Object> p) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> term : state.terms) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("mid", str(term, "mid"));
            t.put("name", str(term, "name"));
            t.put("kind", str(term, "kind"));
            t.put("is_available", bool(term, "is_available"));
            List<String> productIds = new ArrayList<>();
            for (String psp : strings(p, "with_product_ids")) {
                if (state.product(str(term, "product_id"), psp) != null) productIds.add(str(term, "product_id"));
            }
            t.put("product_ids", productIds);
            t.put("scope", Collections.singletonMap("titles", List.of(str(term, "title_mid"))));
            result.add(t);
        }
        return result;
    }

    /** The members' sales (accounts), each with its catalog sale's term. */
    private List<Object> sales(Map<String, Object> p) {
        List<Object> result = new ArrayList<>();
        for (String memberMid : strings(p, "members")) {
            for (Map<String, Object> memberSale : maps(state.member(memberMid), "sales")) {
                Map<String, Object> sale = byMid(state.sales, "mid", str(memberSale, "sale"));
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("mid", str(memberSale, "mid"));
                s.put("member", Collections.singletonMap("mid", memberMid));
                if (str(sale, "term") != null) s.put("term", Collections.singletonMap("mid", str(sale, "term")));
                s.put("expires_at", str(memberSale, "expires_at"));
                s.put("automatic_renew", bool(memberSale, "automatic_renew"));
                result.add(s);
            }
        }
        return result;
    }

    /** The consumable's sale term must cover the issue's title; the right goes to the consumable's member. */
    private Map<String, Object> useConsumable(Map<String, Object> p) throws RpcError {
        String mid = str(p, "consumable");
        Map<String, Object> owner = state.consumableOwner(mid);
        BackendState.IssueRef ref = state.issue(str(p, "issue"));
        if (ref == null || ref.parent != null) throw new RpcError(UNKNOWN_ISSUE, "Unknown issue: " + str(p, "issue"));
        boolean available = false;
        if (owner != null) {
            for (Map<String, Object> c : state.consumables(List.of(str(owner, "mid")))) {
                if (mid.equals(str(c, "mid"))) {
                    Map<String, Object> sale = byMid(state.sales, "mid", str(c, "sale"));
                    Map<String, Object> term = byMid(state.terms, "mid", str(sale, "term"));
                    available = term == null || str(ref.title, "mid").equals(str(term, "title_mid"));
                }
            }
        }
        if (!available || !state.useConsumable(mid)) throw new RpcError(BAD_CONSUMABLE, "Consumable not usable for this issue");
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("title_mid", str(ref.title, "mid"));
        filters.put("issue_mid", ref.mid());
        return Collections.singletonMap("right", state.grantRight(filters, null, str(owner, "mid")).get("mid"));
    }

    // endregion

    // region search, stats, push

    private Map<String, Object> search(Map<String, Object> p) {
        String text = String.valueOf(str(p, "search_text")).toLowerCase(Locale.ROOT).trim();
        Integer page = integer(p, "page");
        int pageIndex = page == null ? 1 : Math.max(1, page);
        String since = day(str(p, "date"));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (BackendState.IssueRef ref : allMainIssues()) {
            if (bool(p, "only_main_versions") && !bool(ref.version, "is_main")) continue;
            if (since != null && ref.date().compareTo(since) < 0) continue;
            List<String> pages = ref.pages();
            for (int n = 0; n < pages.size(); n++) {
                String pageText = pages.get(n);
                int count = text.isEmpty() ? 0 : pageText.toLowerCase(Locale.ROOT).split(java.util.regex.Pattern.quote(text), -1).length - 1;
                if (count == 0) continue;
                LocalDate d = LocalDate.parse(ref.date());
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("mid", ref.mid() + "-p" + (n + 1));
                r.put("issue_mid", ref.mid());
                r.put("title", str(ref.title, "title"));
                r.put("title_mid", str(ref.title, "mid"));
                r.put("version_mid", str(ref.version, "mid"));
                r.put("start_page", n + 1);
                r.put("highlights", List.of(pageText));
                r.put("publication_date", ref.date());
                r.put("year", d.getYear());
                r.put("month", d.getMonthValue());
                r.put("day", d.getDayOfMonth());
                r.put("is_free", bool(ref.issue, "is_free"));
                r.put("product_id", str(ref.issue, "product_id"));
                r.put("score", String.valueOf(count));
                if (!matchesFilters(r, maps(p, "filters"))) continue;
                hits.add(r);
            }
        }
        hits.sort((a, b) -> Integer.parseInt((String) b.get("score")) - Integer.parseInt((String) a.get("score")));
        int size = 10;
        int from = Math.min(hits.size(), (pageIndex - 1) * size);
        List<Map<String, Object>> pageHits = hits.subList(from, Math.min(hits.size(), from + size));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("total_results", hits.size());
        v.put("nb_results", pageHits.size());
        v.put("nb_pages", (hits.size() + size - 1) / size);
        v.put("results", new ArrayList<>(pageHits));
        v.put("suggestion", List.of());
        return v;
    }

    /** Each filter ({field, filter_type, value}) keeps the hits whose field holds that value. */
    private static boolean matchesFilters(Map<String, Object> hit, List<Map<String, Object>> filters) {
        for (Map<String, Object> filter : filters) {
            if (!String.valueOf(filter.get("value")).equals(String.valueOf(hit.get(String.valueOf(filter.get("field")))))) return false;
        }
        return true;
    }

    private Map<String, Object> addHits(Map<String, Object> p) throws RpcError {
        List<Map<String, Object>> tags = maps(p, "tags");
        if (str(p, "device_id") == null || list(p, "tags") == null || tags.size() != list(p, "tags").size()) {
            throw new RpcError(BAD_PARAMS, "Expecting device_id and a list of tags");
        }
        for (Map<String, Object> tag : tags) {
            if (str(tag, "time") == null) throw new RpcError(BAD_PARAMS, "Each hit needs a time");
        }
        return Collections.singletonMap("hits", state.addHits(p, tags));
    }

    private Object registerPush(Map<String, Object> p) throws RpcError {
        Map<String, Object> params = map(p, "params");
        if (str(p, "device_id") == null || str(params, "token") == null || !"google_play".equals(str(p, "push_provider"))) {
            throw new RpcError(BAD_PARAMS, "Expecting push_provider google_play, device_id and params.token");
        }
        state.registerPush(str(p, "device_id"), params);
        return Boolean.TRUE;
    }

    // endregion

    // region members and rights (v4 REST)

    private Map<String, Object> authenticate(Map<String, Object> p) throws RpcError {
        if (!String.valueOf(str(state.accounts, "member_database")).equals(str(p, "database"))) {
            throw new RpcError(BAD_PARAMS, "Unknown member database");
        }
        Map<String, Object> credentials = map(map(p, "sync"), "params");
        Map<String, Object> member = checkCredentials(str(credentials, "login"), str(credentials, "password"));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("mid", str(member, "mid"));
        v.put("info", map(member, "info"));
        return v;
    }

    Map<String, Object> checkCredentials(String login, String password) throws RpcError {
        Map<String, Object> member = state.memberByLogin(login);
        if (member == null) throw new RpcError(UNKNOWN_MEMBER, "Unknown member");
        // A subscriber number logs in without a password (the subscriber-number login method sends an empty one).
        boolean bySubscriberNumber = login.equals(str(member, "subscriber_number")) && (password == null || password.isEmpty());
        if (!bySubscriberNumber && !String.valueOf(str(member, "password")).equals(password)) throw new RpcError(WRONG_PASSWORD, "Wrong password");
        if (bool(member, "disabled")) throw new RpcError(MEMBER_DISABLED, "Member account disabled");
        return member;
    }

    /** raw=true: the right entries; otherwise the compiled form: titles, versions and the issues the rights cover. */
    private List<Object> retrieveRights(Map<String, Object> p) throws RpcError {
        List<String> memberMids = new ArrayList<>();
        for (Map<String, Object> m : maps(p, "members")) {
            Map<String, Object> credentials = map(map(m, "sync"), "params");
            Map<String, Object> member = checkCredentials(str(credentials, "login"), str(credentials, "password"));
            if (!str(member, "mid").equals(str(m, "mid"))) throw new RpcError(UNKNOWN_MEMBER, "Member does not match its credentials");
            memberMids.add(str(member, "mid"));
        }
        String deviceId = str(p, "device_id");
        List<Object> result = new ArrayList<>();
        if (bool(p, "raw")) {
            for (Map<String, Object> r : state.rights(deviceId, memberMids)) {
                Map<String, Object> copy = new LinkedHashMap<>(r);
                copy.remove("device_id");
                result.add(copy);
            }
            return result;
        }
        for (Map<String, Object> title : state.titles) {
            List<Object> versions = new ArrayList<>();
            for (Map<String, Object> version : maps(title, "versions")) {
                List<Object> issues = new ArrayList<>();
                for (BackendState.IssueRef ref : state.mainIssues(version)) {
                    if (!bool(ref.issue, "is_free") && state.hasRight(ref, deviceId, memberMids)) issues.add(issueJson(ref, p, false));
                }
                if (!issues.isEmpty()) {
                    Map<String, Object> v = versionJson(version);
                    v.put("issues", issues);
                    versions.add(v);
                }
            }
            if (!versions.isEmpty()) {
                Map<String, Object> t = titleJson(title, true);
                t.put("versions", versions);
                result.add(t);
            }
        }
        return result;
    }

    // endregion
}
