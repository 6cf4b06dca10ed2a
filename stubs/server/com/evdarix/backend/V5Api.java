/*
 * Serves the OAuth2 login flow and the v5 API over the shared BackendState. POST /oauth2/login
 * stores the request under a random session id, GET /oauth2/authorize shows a login form for that
 * session, and POST /oauth2/authorize checks credentials through V4Api and redirects with tokens
 * in the URL fragment. /token issues device tokens or trades a refresh token for new ones, and
 * each API call needs an unexpired access token. Tokens live in state.tokens: access tokens last
 * TOKEN_LIFETIME seconds, while refresh tokens never expire and disappear only through revoke.
 * Every read and write of pendingLogins and tokens holds the state monitor.
 */
package com.evdarix.backend;

import static com.evdarix.backend.BackendState.byMid;
import static com.evdarix.backend.BackendState.map;
import static com.evdarix.backend.BackendState.maps;
import static com.evdarix.backend.BackendState.str;

import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the publisher's backend (test only): the v5 OAuth2 service (https://auth.newsstand.example: oauth2/login,
 * the login page it points to, token, logout, oauth2/logout) and the v5 API (https://api.newsstand.example/v5/:
 * users/me, users/me/synchronize, users/me/rights, users/me/rights/synchronize) with bearer tokens.
 */
final class V5Api {

    static final String AUTH_BASE = "https://auth.newsstand.example";
    /**
     * In seconds. issue multiplies it by 1000 for expiresAt, and it is reported as expires_in.
     */
    static final long TOKEN_LIFETIME = 3600;

    private final BackendState state;
    private final V4Api v4;

    V5Api(BackendState state, V4Api v4) {
        this.state = state;
        this.v4 = v4;
    }

    KioskBackend.Reply auth(String method, String path, String query, String authorization, String body) {
        // Every auth request's body is parsed as JSON, even form posts. A body that does not parse
        // gives an empty map, so its fields read as null.
        Map<String, Object> json = parse(body);
        // The switch key is the method and path joined by a space, for example "POST /token". The
        // query string is not part of it.
        switch (method + " " + path) {
            case "POST /oauth2/login": {
                // No secret is passed here, so only client_id and account_database_id have to
                // match.
                Map<String, Object> client = client(str(json, "client_id"), null, str(json, "account_database_id"));
                if (client == null || str(json, "state") == null || str(json, "redirect_uri") == null) return error(400, "invalid_request");
                String session = UUID.randomUUID().toString();
                synchronized (state) {
                    // The whole parsed request is kept. submitLogin later reads client_id,
                    // redirect_uri and state from it.
                    state.pendingLogins.put(session, json);
                }
                return KioskBackend.Reply.json(200, Collections.singletonMap("url", AUTH_BASE + "/oauth2/authorize?session=" + session));
            }
            case "GET /oauth2/authorize":
                return loginPage(form(query).get("session"), null);
            case "POST /oauth2/authorize":
                return submitLogin(form(body));
            case "POST /token":
                return token(json);
            case "GET /logout": {
                // Plain logout accepts either a device token or a member token.
                BackendState.Token t = bearer(authorization);
                if (t == null) return error(401, "invalid_token");
                revoke(t);
                return new KioskBackend.Reply(204, null, new byte[0]);
            }
            case "POST /oauth2/logout": {
                BackendState.Token t = bearer(authorization);
                // This route needs a member token and echoes the body's redirect_uri back as url.
                if (t == null || t.memberMid == null) return error(401, "invalid_token");
                revoke(t);
                return KioskBackend.Reply.json(200, Collections.singletonMap("url", str(json, "redirect_uri")));
            }
            default:
                return error(404, "not_found");
        }
    }

    KioskBackend.Reply api(String method, String path, String authorization) {
        BackendState.Token t = bearer(authorization);
        // The token is checked before the route, so an unknown path with a bad token gets 401, not
        // 404.
        if (t == null) return error(401, "invalid_token");
        switch (method + " " + path) {
            case "GET /v5/users/me": {
                // Device tokens carry no member, so they get 403 here.
                if (t.memberMid == null) return error(403, "member_token_required");
                Map<String, Object> member = state.member(t.memberMid);
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("id", t.memberMid);
                // info is sent as a JSON string inside the JSON answer, not as a nested object.
                v.put("info", BackendState.GSON.toJson(map(member, "info")));
                return KioskBackend.Reply.json(200, v);
            }
            case "GET /v5/users/me/synchronize":
            case "GET /v5/users/me/rights/synchronize":
                // Both synchronize routes only answer an empty 204 and leave the state unchanged.
                return new KioskBackend.Reply(204, null, new byte[0]);
            case "GET /v5/users/me/rights": {
                List<Object> rights = new ArrayList<>();
                // state.rights always gets the token's device id. For a member token it also gets
                // the member's mid, and for a device token an empty member list.
                List<String> members = t.memberMid == null ? List.of() : List.of(t.memberMid);
                for (Map<String, Object> r : state.rights(t.deviceId, members)) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("id", str(r, "mid"));
                    // Each right's mid is sent as id. Optional string fields and integer fields
                    // are copied only when present, so absent ones are left out instead of sent as
                    // null.
                    for (String key : new String[] {"title_mid", "version_mid", "issue_mid", "issue_date", "issue_date_start", "issue_date_end"}) {
                        if (str(r, key) != null) v.put(key, str(r, key));
                    }
                    for (String key : new String[] {"issue_number", "issue_number_start", "issue_number_end"}) {
                        if (BackendState.integer(r, key) != null) v.put(key, BackendState.integer(r, key));
                    }
                    rights.add(v);
                }
                return KioskBackend.Reply.json(200, Collections.singletonMap("rights", rights));
            }
            default:
                return error(404, "not_found");
        }
    }

    private KioskBackend.Reply loginPage(String session, String message) {
        Map<String, Object> pending;
        synchronized (state) {
            pending = state.pendingLogins.get(session);
        }
        // An unknown or already-used session gets 400.
        if (pending == null) return error(400, "unknown_session");
        // The hidden session field carries the pending login into the form's POST. After failed
        // credentials the message paragraph is shown above the form.
        String html = "<html><body><form method=\"post\" action=\"/oauth2/authorize\">"
                + (message == null ? "" : "<p class=\"error\">" + message + "</p>")
                + "<input type=\"hidden\" name=\"session\" value=\"" + session + "\"/>"
                + "<input name=\"login\"/><input type=\"password\" name=\"password\"/><button type=\"submit\">Log in</button>"
                + "</form></body></html>";
        return new KioskBackend.Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Right credentials: redirect to redirect_uri#access_token=...&refresh_token=...&expires_in=...&state=... */
    private KioskBackend.Reply submitLogin(Map<String, String> form) {
        String session = form.get("session");
        Map<String, Object> pending;
        synchronized (state) {
            pending = state.pendingLogins.get(session);
        }
        if (pending == null) return error(400, "unknown_session");
        Map<String, Object> member;
        try {
            // Wrong credentials throw RpcError. The form is shown again with its message, and the
            // session stays pending so the user can try again.
            member = v4.checkCredentials(form.get("login"), form.get("password"));
        } catch (V4Api.RpcError e) {
            return loginPage(session, e.getMessage());
        }
        synchronized (state) {
            // The session is removed only after success, so it completes one login.
            state.pendingLogins.remove(session);
        }
        // Member tokens carry no device id, and each token records the client that started the
        // login.
        BackendState.Token access = issue(false, str(member, "mid"), null, str(pending, "client_id"));
        BackendState.Token refresh = issue(true, str(member, "mid"), null, str(pending, "client_id"));
        // Only state is URL-encoded: the token values are UUIDs and need no encoding. For example,
        // state "a b" ends the fragment with &state=a+b.
        String location = str(pending, "redirect_uri") + "#access_token=" + access.value + "&refresh_token=" + refresh.value
                + "&token_type=Bearer&expires_in=" + TOKEN_LIFETIME + "&state=" + URLEncoder.encode(str(pending, "state"), StandardCharsets.UTF_8);
        KioskBackend.Reply reply = new KioskBackend.Reply(302, null, new byte[0]);
        reply.headers.put("Location", location);
        return reply;
    }

    /** grant_type "mobile": a device token for a known client; "refresh_token": new tokens, 400 for an unknown one. */
    private KioskBackend.Reply token(Map<String, Object> json) {
        String grant = str(json, "grant_type");
        BackendState.Token access;
        BackendState.Token refresh;
        if ("mobile".equals(grant)) {
            if (client(str(json, "client_id"), str(json, "client_secret"), str(json, "account_database_id")) == null || str(json, "device_id") == null) {
                return error(401, "invalid_client");
            }
            access = issue(false, null, str(json, "device_id"), str(json, "client_id"));
            refresh = issue(true, null, str(json, "device_id"), str(json, "client_id"));
        } else if ("refresh_token".equals(grant)) {
            BackendState.Token old;
            synchronized (state) {
                // String.valueOf turns a missing refresh_token into "null", which matches no
                // stored token.
                old = state.tokens.get(String.valueOf(str(json, "refresh_token")));
            }
            // The token must exist, must be a refresh token and must belong to the same client_id.
            // Otherwise the answer is invalid_grant.
            if (old == null || !old.refresh || !old.clientId.equals(str(json, "client_id"))) return error(400, "invalid_grant");
            // revoke removes every token of that member or device and client, including this
            // refresh token. Each refresh token therefore works once, and earlier access tokens
            // stop working.
            revoke(old);
            access = issue(false, old.memberMid, old.deviceId, old.clientId);
            refresh = issue(true, old.memberMid, old.deviceId, old.clientId);
        } else {
            return error(400, "unsupported_grant_type");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("access_token", access.value);
        v.put("refresh_token", refresh.value);
        v.put("token_type", "Bearer");
        v.put("expires_in", TOKEN_LIFETIME);
        return KioskBackend.Reply.json(200, v);
    }

    private Map<String, Object> client(String clientId, String secret, String database) {
        // byMid is used here to match on client_id among the v5_clients of the accounts data.
        Map<String, Object> client = byMid(maps(state.accounts, "v5_clients"), "client_id", clientId);
        // A null secret skips the secret comparison, while account_database_id must always be
        // equal.
        if (client == null || (secret != null && !secret.equals(str(client, "client_secret")))
                || !str(client, "account_database_id").equals(database)) {
            return null;
        }
        return client;
    }

    private BackendState.Token issue(boolean refresh, String memberMid, String deviceId, String clientId) {
        // Refresh tokens get Long.MAX_VALUE and so never expire. An access token expires 3,600,000
        // ms after it is issued.
        BackendState.Token t = new BackendState.Token(UUID.randomUUID().toString(), refresh, memberMid, deviceId, clientId,
                refresh ? Long.MAX_VALUE : System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
        synchronized (state) {
            state.tokens.put(t.value, t);
        }
        return t;
    }

    /** An unexpired access token from "Authorization: Bearer ..." */
    private BackendState.Token bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        synchronized (state) {
            // "Bearer " is 7 characters long, and surrounding spaces are trimmed from the rest.
            // Refresh tokens are rejected here, so they cannot call the API.
            BackendState.Token t = state.tokens.get(authorization.substring(7).trim());
            return t == null || t.refresh || t.expiresAt < System.currentTimeMillis() ? null : t;
        }
    }

    /** Ends the session: every token of the same member (or device) and client. */
    private void revoke(BackendState.Token t) {
        synchronized (state) {
            // A member token removes all of that member's tokens for the client, whatever the
            // device. A device token removes only the client's tokens that have no member and the
            // same device id.
            state.tokens.values().removeIf(o -> o.clientId.equals(t.clientId)
                    && (t.memberMid != null ? t.memberMid.equals(o.memberMid) : o.memberMid == null && String.valueOf(t.deviceId).equals(o.deviceId)));
        }
    }

    private static KioskBackend.Reply error(int status, String error) {
        return KioskBackend.Reply.json(status, Collections.singletonMap("error", error));
    }

    private static Map<String, Object> parse(String body) {
        try {
            Map<String, Object> m = BackendState.GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
            // Gson gives null for an empty body, and that also becomes an empty map.
            return m == null ? Collections.emptyMap() : m;
        } catch (RuntimeException e) {
            // Malformed JSON throws a Gson runtime exception, which is caught here so the routes
            // see missing fields instead of a 500.
            return Collections.emptyMap();
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> m = new HashMap<>();
        if (encoded == null) return m;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name are skipped, and a repeated name keeps its
            // last value. For example, "a=1&b=x%20y&=z&c" gives {a=1, b=x y}.
            if (eq > 0) {
                // URLDecoder also turns '+' into a space. A malformed % escape throws, and
                // exchange turns that into a 500.
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
