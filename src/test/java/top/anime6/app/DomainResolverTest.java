/*
 * Tests DomainResolver against StubServer, which serves signed domain lists, DNS TXT answers and
 * the hosts marked up. Each resolver gets this test's own key by reflection, so lists signed here
 * verify. The tests cover several cases: the order in which sources are tried, rejection of bad
 * signatures and of other app codes, the TXT fallback, the preference for a live last domain, the
 * final fallback, and the storage of gateways only when a payload carries them.
 */
package top.anime6.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Base64;

import top.anime6.app.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {

    /**
     * The order is the order of trial, since a bad first source falls through to the second and
     * third. StubServer matches requests by host plus path, so these must equal what the resolver
     * fetches.
     */
    private static final String[] SOURCES = {
        "https://raw.githubusercontent.com/example-dev/pupupu/main/a6.json",
        "https://cdn.jsdelivr.net/gh/example-dev/pupupu@main/a6.json",
        "https://gitlab.com/example-dev/pupupu/-/raw/main/a6.json",
    };

    /**
     * A fresh Ed25519 pair for each test instance. Only resolvers from resolver() trust it.
     */
    private final KeyPair keys = new KeyPairGenerator().generateKeyPair();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * start() returns the one server for this JVM, cleared of files, statuses, TXT records and up
     * hosts from earlier tests.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
    }

    /** A resolver that trusts this test's own key pair instead of the real list-signing key. */
    private DomainResolver resolver() throws Exception {
        DomainResolver resolver = new DomainResolver(context);
        // Looks up the private field by name, so renaming it makes every test here fail with
        // NoSuchFieldException.
        Field key = DomainResolver.class.getDeclaredField("publicKey");
        key.setAccessible(true);
        key.set(resolver, keys.getPublic());
        return resolver;
    }

    /** The payload as base64url and its Ed25519 signature as base64url, unpadded. */
    private String[] signed(String app, JSONObject extra, String... domains) throws Exception {
        // extra is changed in place, so "app" and "domains" overwrite keys of the same name in it;
        // gateway keys sit beside them.
        JSONObject payload = extra.put("app", app).put("domains", new JSONArray(domains));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String p = b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initSign(keys.getPrivate());
        // The signature covers the ASCII bytes of the base64url payload text, not the raw JSON.
        engine.update(p.getBytes(StandardCharsets.UTF_8));
        return new String[] {p, b64.encodeToString(engine.sign())};
    }

    private void serveList(String source, String[] ps) throws Exception {
        // A list file is a JSON object with the payload under "p" and the signature under "s".
        stub.file(source, new JSONObject().put("p", ps[0]).put("s", ps[1]).toString().getBytes(StandardCharsets.UTF_8));
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void verifiedListDecidesTheDomainThatTheAppOpens() throws Exception {
        serveList(SOURCES[0], signed("a6", new JSONObject(), "site-one.example", "site-two.example"));
        // Only site-two answers, so site-one is passed over although it comes first in the list.
        stub.up("site-two.example");
        assertEquals("site-two.example", resolver().resolve());
        // The chosen domain is saved as last_domain.
        assertEquals("site-two.example", prefs("domain_prefs").getString("last_domain", null));

        WebView web = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webview);
        // Polled because the URL is loaded from a background thread's post. The expected form is
        // https, the domain, then a trailing slash.
        assertEquals("https://site-two.example/", MainActivityTest.await(() -> shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void liveLastDomainIsKeptOverTheList() throws Exception {
        // commit() writes synchronously, so the value is stored before resolve() reads it.
        prefs("domain_prefs").edit().putString("last_domain", "site-one.example").commit();
        serveList(SOURCES[0], signed("a6", new JSONObject(), "site-two.example"));
        stub.up("site-one.example", "site-two.example");
        // The saved domain still answers, so it wins although the fresh list names only site-two.
        assertEquals("site-one.example", resolver().resolve());
    }

    @Test
    public void badSignatureAndOtherAppCodeAreSkippedForTheNextSource() throws Exception {
        String[] tampered = signed("a6", new JSONObject(), "site-one.example");
        // Puts another payload's text under the first signature, so verification of this source
        // fails and its fallback-site entry is never used, although that host is up.
        tampered[0] = signed("a6", new JSONObject(), "fallback-site.example")[0];
        serveList(SOURCES[0], tampered);
        // Correctly signed but for app code a7, so it is skipped as well.
        serveList(SOURCES[1], signed("a7", new JSONObject(), "site-one.example"));
        serveList(SOURCES[2], signed("a6", new JSONObject(), "site-two.example"));
        stub.up("site-one.example", "site-two.example", "fallback-site.example");
        assertEquals("site-two.example", resolver().resolve());
    }

    @Test
    public void dnsTxtRecordIsUsedWhenEverySourceFails() throws Exception {
        stub.status(SOURCES[0], 500);
        // Both statuses count as failures. The third source has neither a file nor an up host, so
        // StubServer drops its connection.
        stub.status(SOURCES[1], 301); // and the third source is down
        String[] ps = signed("a6", new JSONObject(), "site-two.example");
        // The TXT record carries the same two base64url parts joined by a dot.
        stub.txt("a6.domain-records.example", ps[0] + "." + ps[1]);
        // fallback-site is up too, so getting site-two proves the TXT payload decided the result.
        stub.up("site-two.example", "fallback-site.example");
        assertEquals("site-two.example", resolver().resolve());
    }

    @Test
    public void withNoAnswerTheLastDomainElseTheFallbackIsUsed() throws Exception {
        // No host is up and every source fails, yet the fallback is returned without being checked
        // as up.
        assertEquals("fallback-site.example", resolver().resolve());

        prefs("domain_prefs").edit().putString("last_domain", "site-one.example").commit();
        assertEquals("site-one.example", resolver().resolve());
    }

    @Test
    public void gatewaysAreKeptOnlyWhenThePayloadHasThem() throws Exception {
        // Gateway hosts go under "gw" and ports under "gwp" in the payload, and the same keys are
        // used in gateway_prefs.
        JSONObject gw = new JSONObject().put("gw", new JSONArray().put("gw1.example").put("gw2.example"))
                .put("gwp", new JSONArray().put("8443"));
        serveList(SOURCES[0], signed("a6", gw, "site-one.example"));
        stub.up("site-one.example");
        resolver().resolve();
        assertEquals("[\"gw1.example\",\"gw2.example\"]", prefs("gateway_prefs").getString("gw", null));
        assertEquals("[\"8443\"]", prefs("gateway_prefs").getString("gwp", null));

        // Clearing last_domain makes the second run read the list again. That payload has no
        // gateways, so the stored ones must stay as they were.
        prefs("domain_prefs").edit().clear().commit();
        serveList(SOURCES[0], signed("a6", new JSONObject(), "site-one.example"));
        resolver().resolve();
        assertEquals("[\"gw1.example\",\"gw2.example\"]", prefs("gateway_prefs").getString("gw", null));
    }
}
