package com.evdarix.backend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backend stand-in under Robolectric, reached at the app's fixed hosts with the app's request shapes: the
 * JSON-RPC envelope of KCAPIRequestOperation (HttpURLConnection) and the v4 REST bodies of RemoteV4Repository
 * (OkHttp, as Retrofit sends them). To be replaced by tests through the app's operations once they compile.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private static final Gson GSON = new Gson();
    private static final String DEVICE = "device-" + UUID.randomUUID();

    /** As KCAPIRequestOperation builds it: point_of_sale and auth, then the caller's params. */
    private static JsonObject rpc(String service, String method, Map<String, Object> params) throws Exception {
        Map<String, Object> auth = new HashMap<>();
        auth.put("business", "POS-KIOSK-1");
        auth.put("basic_auth", "kiosk-app:7c1e9b24d5");
        Map<String, Object> payload = new HashMap<>(params);
        payload.put("point_of_sale", "POS-KIOSK-1");
        payload.put("auth", auth);
        Map<String, Object> envelope = new HashMap<>();
        envelope.put("jsonrpc", "2.0");
        envelope.put("method", method);
        envelope.put("id", UUID.randomUUID().toString());
        envelope.put("params", payload);
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.publisher.example/4.0/" + service).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        c.setRequestProperty("Accept", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(GSON.toJson(envelope).getBytes(UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return GSON.fromJson(new String(in.readAllBytes(), UTF_8), JsonObject.class);
        }
    }

    /** As RemoteV4Repository sends it through Retrofit: auth, point_of_sale and the request's own fields. */
    private static JsonObject rest(String path, String method, String params) throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"id\":\"" + UUID.randomUUID() + "\",\"params\":{"
                + "\"auth\":{\"basic_auth\":\"kiosk-app:7c1e9b24d5\",\"business\":\"POS-KIOSK-1\"},\"point_of_sale\":\"POS-KIOSK-1\"," + params + "}}";
        Request request = new Request.Builder().url("https://api.newsstand-legacy.example/4.0/" + path)
                .header("Accept", "application/json")
                .post(RequestBody.create(body, MediaType.get("application/json; charset=UTF-8"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return GSON.fromJson(response.body().string(), JsonObject.class);
        }
    }

    private static String member(String login, String password) {
        return "{\"cache_time\":3600,\"params\":{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}}";
    }

    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    @Test
    public void catalogMemberRightsTicketDownloadAndHits() throws Exception {
        JsonArray titles = rpc("catalog", "retrieve", params("accept_formats", List.of("x-ml-pdf"), "depth", "issue",
                "issues_by_version", 2, "with_previews", true, "with_size", true, "with_product_ids", List.of("google-play")))
                .getAsJsonObject("result").getAsJsonArray("value");
        assertEquals(3, titles.size());
        JsonArray ledger = titles.get(0).getAsJsonObject().getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonArray("issues");
        assertEquals(2, ledger.size());
        assertEquals("I-LEDGER-0304", ledger.get(0).getAsJsonObject().get("mid").getAsString());

        JsonObject wrong = rest("member", "authenticate", "\"database\":\"MDB-KIOSK-1\",\"sync\":" + member("alice@example.test", "guess"));
        assertEquals(-42203, wrong.getAsJsonObject("error").get("code").getAsInt());
        JsonObject right = rest("member", "authenticate", "\"database\":\"MDB-KIOSK-1\",\"sync\":" + member("SN-1001", "opensesame"));
        assertEquals("M-1001", right.getAsJsonObject("result").getAsJsonObject("value").get("mid").getAsString());

        JsonArray rights = rest("right", "retrieve", "\"device_id\":\"" + DEVICE + "\",\"raw\":true,\"members\":[{\"mid\":\"M-1001\",\"sync\":"
                + member("alice@example.test", "opensesame") + "}]").getAsJsonObject("result").getAsJsonArray("value");
        assertEquals("T-LEDGER", rights.get(0).getAsJsonObject().get("title_mid").getAsString());

        // the right covers 1-2 March only
        JsonObject refused = rpc("ticket", "create", params("issue", "I-LEDGER-0303", "format", "x-ml-pdf", "device_id", DEVICE, "members", List.of("M-1001")));
        assertEquals(-42301, refused.getAsJsonObject("error").get("code").getAsInt());
        JsonObject ticket = rpc("ticket", "create", params("issue", "I-LEDGER-0301", "format", "x-ml-pdf", "device_id", DEVICE, "members", List.of("M-1001")))
                .getAsJsonObject("result").getAsJsonObject("value");

        String url = "https://content.example/access/" + ticket.get("mid").getAsString() + "/download.complete";
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        head.setRequestMethod("HEAD");
        int size = head.getContentLength();
        byte[] zip;
        try (InputStream in = new URL(url).openStream()) {
            zip = in.readAllBytes();
        }
        assertEquals(size, zip.length);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("issue.pdf", entry.getName());
            try (PDDocument pdf = PDDocument.load(in.readAllBytes())) {
                assertEquals(3, pdf.getNumberOfPages());
            }
        }

        Map<String, Object> hit = params("tag1", "reader", "tag2", "I-LEDGER-0301", "time", "2024-03-01 10:00:00");
        rpc("stats", "add_hits", params("app_id", "com.evdarix.test", "device_id", DEVICE, "tags", List.of(hit)));
        assertEquals(1, BACKEND.state().hitCount("reader"));
    }

    @Test
    public void purchaseGrantsRightOnlyForAReceiptTheStoreConfirms() throws Exception {
        String device = "device-" + UUID.randomUUID();
        Map<String, Object> purchase = params("device_id", device, "product_id", "kiosk.issue.coast.10", "payment_service_provider", "google-play",
                "receipt", "token-" + device, "issue", "I-COAST-10", "price", 2.5);
        Map<String, Object> ticket = params("issue", "I-COAST-10", "format", "x-ml-pdf", "device_id", device);
        assertEquals(-42401, rpc("purchase", "purchase_issue", purchase).getAsJsonObject("error").get("code").getAsInt());
        assertEquals(-42301, rpc("ticket", "create", ticket).getAsJsonObject("error").get("code").getAsInt());

        BACKEND.state().recordStorePurchase("token-" + device, "kiosk.issue.coast.10");
        assertTrue(rpc("purchase", "purchase_issue", purchase).getAsJsonObject("result").getAsJsonObject("value").has("right"));
        assertTrue(rpc("ticket", "create", ticket).getAsJsonObject("result").getAsJsonObject("value").has("mid"));
    }
}
