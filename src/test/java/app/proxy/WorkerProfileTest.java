/*
 * Checks that Profiles.build turns a worker-profile request into a config whose outbounds are a
 * urltest group tagged proxy, the VLESS WebSocket outbounds derived from the workers, and a direct
 * outbound. The config also holds a TUN inbound with route exclusions and an optional write limit,
 * plus dns and log sections. The helpers worker, request and tag assemble the requests and the
 * expected tags, and every build uses a new Profiles. The tests pin outbound order, tag numbering
 * across workers, which workers, endpoints and hosts are dropped, the error each refused request
 * raises, and which dns and log values are kept.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WorkerProfileTest {

    /**
     * Every worker is given port 443, and the tests expect that port on any outbound whose
     * endpoint names no port of its own.
     */
    private static JSONObject worker(String ip, JSONObject vc) throws Exception {
        return new JSONObject().put("ip", ip).put("port", 443).put("vc", vc);
    }

    /**
     * Builds on the base that Profiles.request returns for the worker profile type, which carries
     * OutboundBuilder.envelopeKey as the refusal test shows, and adds the workers in argument
     * order; called with none, it sends an empty array.
     */
    private static JSONObject request(JSONObject... workers) throws Exception {
        return Profiles.request(OutboundBuilder.workerProfileType).put("workers", new JSONArray(workers));
    }

    /**
     * Expected tags are the prefix plus a counter starting at 1, so the first test's two outbounds
     * are tag(1) and tag(2).
     */
    private static String tag(int n) {
        return OutboundBuilder.outboundTagPrefix + n;
    }

    @Test
    public void workerProfileGroupsItsWebSocketOutboundsUnderProxy() throws Exception {
        // One wsHost and one backup domain give two outbounds on the same worker IP, one per host
        // name; the path "ws" is expected back as "/ws".
        JSONObject vc = new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com").put("wsPath", "ws")
                .put("rateLimitMbps", 20).put("backupDomains", new JSONArray().put("b1.example.org"));
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(request(worker("203.0.113.5", vc)));

        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject group = outbounds.getJSONObject(0);
        assertEquals("urltest", group.getString("type"));
        assertEquals("proxy", group.getString("tag"));
        assertEquals(new JSONArray().put(tag(1)).put(tag(2)).toString(), group.getJSONArray("outbounds").toString());
        String[] serverNames = {"w1.example.com", "b1.example.org"};
        // Outbound i+1 serves serverNames[i], and that name must appear both as the TLS
        // server_name and as the WebSocket Host header.
        for (int i = 0; i < 2; i++) {
            JSONObject vless = outbounds.getJSONObject(i + 1);
            assertEquals(tag(i + 1), vless.getString("tag"));
            assertEquals(OutboundBuilder.vlessType, vless.getString("type"));
            assertEquals("203.0.113.5", vless.getString("server"));
            assertEquals("u-1", vless.getString("uuid"));
            assertEquals(serverNames[i], vless.getJSONObject("tls").getString("server_name"));
            JSONObject transport = vless.getJSONObject("transport");
            assertEquals(OutboundBuilder.configKey, transport.getString("type"));
            assertEquals("/ws", transport.getString("path"));
            assertEquals(serverNames[i], transport.getJSONObject("headers").getString("Host"));
        }
        assertEquals("direct", outbounds.getJSONObject(3).getString("tag"));

        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("[\"203.0.113.5\\/32\",\"223.5.5.5\\/32\"]", tun.getJSONArray("route_exclude_address").toString());
        // rateLimitMbps 20 is carried over as write_limit_mbps, and with no dfl or logLevel in the
        // request, dns final and log level take dns_proxy and warning.
        assertEquals(20, tun.getInt("write_limit_mbps"));
        assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
        assertEquals("warning", config.getJSONObject("log").getString("level"));
        // The first recorded line must start with the NativeParity summary and the last must equal
        // the whole config; the line itself serves as the failure message.
        assertTrue(profiles.lines.get(0), profiles.lines.get(0).startsWith("[NativeParity] applied ds=[] fp=[]"));
        assertEquals(config.toString(), profiles.lines.get(profiles.lines.size() - 1));
        // The config goes to the sink; the system log of a release build never carries it.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("u-1")));
    }

    @Test
    public void refusesMissingEnvelopeBlankSrsAndNoUsableWorker() throws Exception {
        JSONObject usable = worker("203.0.113.5", new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com"));
        JSONObject noEnvelope = request(usable);
        // Without the envelope key the request is refused with IllegalArgumentException, not
        // ConfigException.
        noEnvelope.remove(OutboundBuilder.envelopeKey);
        assertThrows(IllegalArgumentException.class, () -> new Profiles().build(noEnvelope));
        // An srs of spaces only counts as blank and yields ConfigException with the message
        // config_path_empty.
        ConfigException blank = assertThrows(ConfigException.class,
                () -> new Profiles().build(request(usable).put("srs", "  ")));
        assertEquals("config_path_empty", blank.getMessage());

        // Blank uuid, private hosts only, a private worker address, and no workers at all.
        JSONObject[][] unusable = {
                {worker("203.0.113.5", new JSONObject().put("uuid", " ").put("wsHost", "w1.example.com")),
                        worker("203.0.113.6", new JSONObject().put("uuid", "u-2").put("wsHost", "nas.local")),
                        worker("10.0.0.7", new JSONObject().put("uuid", "u-3").put("wsHost", "w3.example.com"))},
                {}};
        // Three rejected workers and no workers at all end in the same message, so the refusal
        // does not tell an all-rejected list from an empty one.
        for (JSONObject[] workers : unusable) {
            IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                    () -> new Profiles().build(request(workers)));
            assertEquals("empty vless worker profile", empty.getMessage());
        }
    }

    @Test
    public void tagsCountAcrossWorkersWithBackupDomainsAfterEndpoints() throws Exception {
        JSONObject first = new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com")
                .put("preferredIPs", new JSONArray()
                        .put(new JSONObject().put("address", "198.51.100.1"))
                        .put(new JSONObject().put("address", "[2001:db8::1]").put("port", 8443))
                        .put(new JSONObject().put("address", "198.51.100.1")))
                .put("backupDomains", new JSONArray().put("b1.example.org").put("localhost").put("10.0.0.1"));
        JSONObject rejected = new JSONObject().put("uuid", "").put("wsHost", "w2.example.com");
        // With no wsHost, sni supplies the server name, and without preferredIPs the worker's own
        // IP is the server.
        JSONObject third = new JSONObject().put("uuid", "u-3").put("sni", "s3.example.com");
        JSONObject config = new Profiles().build(request(worker("203.0.113.5", first),
                worker("203.0.113.6", rejected), worker("203.0.113.7", third)));

        JSONArray outbounds = config.getJSONArray("outbounds");
        assertEquals(5, outbounds.getJSONObject(0).getJSONArray("outbounds").length());
        // Outbounds go host by host, with all endpoints for w1 before b1; the IPv6 address loses
        // its brackets and keeps its own port 8443, while the first endpoint falls back to 443.
        String[][] expected = {
                {"198.51.100.1", "443", "w1.example.com"}, {"2001:db8::1", "8443", "w1.example.com"},
                {"198.51.100.1", "443", "b1.example.org"}, {"2001:db8::1", "8443", "b1.example.org"},
                {"203.0.113.7", "443", "s3.example.com"}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject vless = outbounds.getJSONObject(i + 1);
            assertEquals(tag(i + 1), vless.getString("tag"));
            assertEquals(expected[i][0], vless.getString("server"));
            assertEquals(Integer.parseInt(expected[i][1]), vless.getInt("server_port"));
            assertEquals(expected[i][2], vless.getJSONObject("tls").getString("server_name"));
        }
        assertEquals("[\"198.51.100.1\\/32\",\"2001:db8::1\\/128\",\"203.0.113.7\\/32\",\"223.5.5.5\\/32\"]",
                config.getJSONArray("inbounds").getJSONObject(0).getJSONArray("route_exclude_address").toString());
    }

    @Test
    public void loneOutboundIsProxyAndWriteLimitNeedsAPositiveRate() throws Exception {
        // One usable worker gives a single VLESS outbound, which carries the proxy tag itself with
        // no urltest group, so only it and direct remain.
        JSONObject config = new Profiles().build(request(
                worker("203.0.113.5", new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com").put("rateLimitMbps", -5)),
                worker("203.0.113.6", new JSONObject().put("uuid", " ").put("rateLimitMbps", 7))));

        JSONArray outbounds = config.getJSONArray("outbounds");
        assertEquals(2, outbounds.length());
        assertEquals("proxy", outbounds.getJSONObject(0).getString("tag"));
        assertEquals(OutboundBuilder.vlessType, outbounds.getJSONObject(0).getString("type"));
        assertEquals("direct", outbounds.getJSONObject(1).getString("tag"));
        // A rejected worker's rate still counts; only no positive rate at all leaves the limit out.
        assertEquals(7, config.getJSONArray("inbounds").getJSONObject(0).getInt("write_limit_mbps"));

        JSONObject unlimited = new Profiles().build(request(
                worker("203.0.113.5", new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com").put("rateLimitMbps", -5))));
        // A rate of -5 alone leaves the key out.
        assertFalse(unlimited.getJSONArray("inbounds").getJSONObject(0).has("write_limit_mbps"));
    }

    @Test
    public void dnsFinalAndLogLevelTakeOnlyKnownValues() throws Exception {
        JSONObject usable = worker("203.0.113.5", new JSONObject().put("uuid", "u-1").put("wsHost", "w1.example.com"));
        // A known dfl is accepted after its surrounding spaces are trimmed, and debug is kept as
        // the log level.
        JSONObject known = new Profiles().build(request(usable).put("dfl", " dns_proxy_alt_quad9 ").put("logLevel", "debug"));
        assertEquals("dns_proxy_alt_quad9", known.getJSONObject("dns").getString("final"));
        assertEquals("debug", known.getJSONObject("log").getString("level"));

        // Unknown values fall back to dns_proxy and warning instead of failing the build.
        JSONObject unknown = new Profiles().build(request(usable).put("dfl", "dns_proxy_alt_other").put("logLevel", "verbose"));
        assertEquals("dns_proxy", unknown.getJSONObject("dns").getString("final"));
        assertEquals("warning", unknown.getJSONObject("log").getString("level"));
    }
}
