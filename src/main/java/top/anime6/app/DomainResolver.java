/*
 * Picks a working host by first rechecking the saved last domain, then pulling an Ed25519-signed
 * domain list from HTTP mirrors and finally from a DNS-over-HTTPS TXT record, and probing each
 * candidate with a HEAD request. resolve drives the flow. fetchDomainList tries the sources in
 * order, and parseAndVerify checks the signature before reading any content. parseAndVerify also
 * passes any gateway lists to Gateway.setGateways. The chosen host is stored in SharedPreferences
 * for the next call, and the single public key built in the constructor is shared by every
 * verification.
 */
package top.anime6.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves the active domain for {@code a6}.
 *
 * <p>Domain lists and optional gateways come from an Ed25519-signed payload.
 * The online sources are tried first, then a DNS TXT record.
 */
public class DomainResolver {

    private static final String TAG = "DomainResolver";
    private static final String APP_CODE = "a6";
    private static final String FALLBACK_DOMAIN = "fallback-site.example";

    // Ed25519 public key used to verify the signed domain payload.
    private static final String PUBLIC_KEY_B64 = "0ymgWysp0paSvpADzgqECOvQVlRAM24c0USPpEDvmgI=";

    private final Context context;
    private final EdDSAPublicKey publicKey;

    /**
     * Decodes the fixed key once, so a malformed constant fails here at construction rather than
     * later during verification.
     */
    public DomainResolver(Context context) {
        this.context = context;
        EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName("Ed25519");
        byte[] pubBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
        EdDSAPublicKeySpec pubSpec = new EdDSAPublicKeySpec(pubBytes, spec);
        this.publicKey = new EdDSAPublicKey(pubSpec);
    }

    /**
     * Resolve the active domain. Returns the domain to use.
     * May block for several seconds — call from background thread.
     */
    public String resolve() {
        // Try last known domain first (returns immediately if alive)
        String lastDomain = getLastDomain();
        if (lastDomain != null) {
            // A saved domain that fails the probe falls through to a full fetch, but lastDomain is
            // kept for the final fallback choice.
            if (isDomainAlive(lastDomain)) {
                // Also update domain list in background
                new Thread(() -> fetchDomainList()).start();
                return lastDomain;
            }
        }

        // Fetch verified domain payload
        List<String> domains = fetchDomainList();
        // A null result and a signed payload with an empty domain list are treated alike, and both
        // lead to the fallback host.
        boolean fetched = domains != null && !domains.isEmpty();

        // Last-resort fallback
        if (!fetched) {
            domains = new ArrayList<>();
            domains.add(FALLBACK_DOMAIN);
        }

        // Find first alive domain
        for (String domain : domains) {
            if (isDomainAlive(domain)) {
                saveLastDomain(domain);
                return domain;
            }
        }

        // All dead — use last known or first in list
        String fallback = lastDomain != null && (!fetched || domains.contains(lastDomain))
                ? lastDomain : domains.get(0);
        saveLastDomain(fallback);
        return fallback;
    }

    // --- Extensible domain source URLs (Ed25519 signed JSON) ---
    private static final String[] SOURCES = {
        "https://raw.githubusercontent.com/example-dev/pupupu/main/a6.json",
        "https://cdn.jsdelivr.net/gh/example-dev/pupupu@main/a6.json",
        "https://gitlab.com/example-dev/pupupu/-/raw/main/a6.json",
    };

    /**
     * Returns the first list whose signature and app code check out. A source that serves a bad
     * signature is skipped just like one that fails on the network. Returns null only when every
     * mirror and the TXT lookup fail.
     */
    private List<String> fetchDomainList() {
        // Try each source in order
        for (String sourceUrl : SOURCES) {
            try {
                // A non-200 status yields null and moves on to the next mirror.
                String json = httpGet(sourceUrl, 5000);
                if (json == null) continue;
                List<String> domains = parseAndVerify(json);
                if (domains != null) return domains;
            } catch (Exception e) {
                Log.w(TAG, "Source failed: " + sourceUrl, e);
            }
        }

        // All JSON sources failed — try DNS TXT as emergency fallback
        List<String> dnsDomains = fetchFromTxt();
        if (dnsDomains != null) return dnsDomains;

        return null;
    }

    /** Fetch the signed payload from a DNS TXT record. */
    private List<String> fetchFromTxt() {
        // Queries the JSON DNS-over-HTTPS API and rebuilds each TXT answer into the same {p, s}
        // JSON the mirrors serve, so one verifier handles both.
        try {
            String dohUrl = "https://cloudflare-dns.com/dns-query?name=a6.domain-records.example&type=TXT";
            String resp = httpGetWithHeader(dohUrl, "Accept", "application/dns-json", 5000);
            if (resp == null) return null;
            JSONObject json = new JSONObject(resp);
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) return null;
            for (int i = 0; i < answers.length(); i++) {
                JSONObject ans = answers.getJSONObject(i);
                // Skips answer entries that are not TXT records.
                if (ans.optInt("type") != 16) continue;
                String txt = ans.optString("data", "");
                // Strips the quote marks that the JSON DNS answer puts around TXT data.
                txt = txt.replace("\"", "");
                if (txt.isEmpty()) continue;
                // TXT format: "payload.signature"
                int dot = txt.indexOf('.');
                if (dot < 0) continue;
                String payload = txt.substring(0, dot);
                String sig = txt.substring(dot + 1);
                // Built without escaping, which works because base64url characters need no
                // escaping inside a JSON string.
                String fullJson = "{\"p\":\"" + payload + "\",\"s\":\"" + sig + "\"}";
                // Verify signature
                List<String> domains = parseAndVerify(fullJson);
                if (domains != null) return domains;
            }
        } catch (Exception e) {
            Log.w(TAG, "TXT fetch failed", e);
        }
        return null;
    }

    /**
     * Parse JSON {p, s}, verify Ed25519 signature, return domain list.
     * Returns null if signature invalid or format wrong.
     */
    private List<String> parseAndVerify(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String p = obj.getString("p");
            String s = obj.getString("s");

            // Signed bytes of the payload string
            byte[] payloadBytes = p.getBytes("UTF-8");

            // Decode signature (base64url)
            byte[] sigBytes = base64UrlDecode(s);

            // Verify Ed25519
            EdDSAEngine sig = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
            sig.initVerify(this.publicKey);
            sig.update(payloadBytes);
            // Any failure from here on, such as bad base64, bad JSON or a missing domains array,
            // is caught below and becomes null, so callers see a single failure signal.
            if (!sig.verify(sigBytes)) {
                Log.w(TAG, "Signature verification failed");
                return null;
            }

            // Parse payload: {app, domains, gw, gwp}
            byte[] decoded = base64UrlDecode(p);
            JSONObject payload = new JSONObject(new String(decoded, "UTF-8"));
            // Rejects a correctly signed payload whose app code is not a6, so a list signed with
            // the same key for another app is refused.
            if (!APP_CODE.equals(payload.optString("app"))) {
                Log.w(TAG, "Wrong app code");
                return null;
            }

            JSONArray arr = payload.getJSONArray("domains");
            List<String> domains = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                domains.add(arr.getString(i));
            }
            // Parse gateways
            JSONArray gwArr = payload.optJSONArray("gw");
            if (gwArr != null) {
                List<String> gws = new ArrayList<String>();
                for (int i = 0; i < gwArr.length(); i++) gws.add(gwArr.optString(i));
                // Also parse the optional "gwp" list
                JSONArray gwpArr = payload.optJSONArray("gwp");
                List<String> gwPorts = new ArrayList<String>();
                if (gwpArr != null) {
                    for (int i = 0; i < gwpArr.length(); i++) gwPorts.add(gwpArr.optString(i));
                }
                Gateway.setGateways(context, gws, gwPorts);
            }

            return domains;
        } catch (Exception e) {
            Log.w(TAG, "Parse/verify failed", e);
            return null;
        }
    }

    /**
     * Treats any status from 200 to 499 as alive, so a 404 for robots.txt still counts. A 5xx, a
     * timeout or a connection error counts as dead. Redirects are not followed, so a 301 counts as
     * alive without its target being checked.
     */
    private boolean isDomainAlive(String domain) {
        try {
            String url = "https://" + domain + "/robots.txt";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code >= 200 && code < 500;
        } catch (Exception e) {
            return false;
        }
    }

    // --- SharedPreferences ---
    private static final String PREFS_NAME = "domain_prefs";
    private static final String KEY_LAST_DOMAIN = "last_domain";

    private String getLastDomain() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LAST_DOMAIN, null);
    }

    private void saveLastDomain(String domain) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes asynchronously, so resolve returns without waiting for the disk write.
        prefs.edit().putString(KEY_LAST_DOMAIN, domain).apply();
    }

    // --- HTTP helpers ---
    private static String httpGet(String url, int timeoutMs) throws Exception {
        return httpGetWithHeader(url, null, null, timeoutMs);
    }

    /**
     * Returns the body as UTF-8 text only for status 200 and null for any other status, while
     * network errors propagate to the caller. The finally block disconnects the connection on
     * every path.
     */
    private static String httpGetWithHeader(String url, String headerName,
            String headerValue, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        if (headerName != null) conn.setRequestProperty(headerName, headerValue);
        try {
            int code = conn.getResponseCode();
            if (code != 200) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
            return os.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Decodes unpadded URL-safe base64, the form used for both p and s.
     */
    private static byte[] base64UrlDecode(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
