/*
 * Checks how OutboundBuilder.buildProfile turns a node request into a proxy config when the
 * request leaves the usual public-node path: loopback hosts, the alternate node type with its vc
 * block, and the smart routing mode with its domain list. Each test builds a request from
 * Profiles.request plus the helpers below. It runs the request through Profiles.build, which
 * parses the returned JSON and collects every sink line into profiles.lines. It then asserts on
 * the outbounds, the tun inbound, the dns and route sections and the summary marker line. Refusals
 * are read through message, which expects an IllegalArgumentException.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Node profiles that leave the main path: loopback nodes, the alternate node, smart routing. */
@RunWith(RobolectricTestRunner.class)
public class NodeVariantsTest {

    /**
     * Runs before each test because appContext is a static field on OutboundBuilder, and the smart
     * routing test fetches the connectivity service through that same field.
     */
    @Before
    public void setUp() {
        // As the start does.
        OutboundBuilder.appContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The smallest main-path request: the default profile type, the given lineIP and port, and the
     * credential set to "tok", which the loopback test expects back unchanged on the proxy
     * outbound.
     */
    private static JSONObject node(String lineIp, int port) throws Exception {
        return Profiles.request(OutboundBuilder.defaultProfileType)
                .put("lineIP", lineIp).put("port", port).put(OutboundBuilder.credentialKey, "tok");
    }

    private static JSONObject alternate(JSONObject vc) throws Exception {
        return Profiles.request(OutboundBuilder.defaultProfileType).put("lineIP", "203.0.113.5").put("port", 443)
                .put("nodeType", OutboundBuilder.alternateNodeType).put("vc", vc);
    }

    /** Entries from which a public node builds inner and ps legs. */
    private static JSONObject withLegs(JSONObject request) throws Exception {
        // Adds an "at" entry with domain, port and password and a one-item "ps" list holding a
        // trojan leg tagged tj; the loopback and alternate tests pass these to show they are left
        // out of the config.
        return request
                .put("at", new JSONObject().put("domain", "inner.example.com").put("port", 443).put("password", "pw"))
                .put("ps", new JSONArray().put(new JSONObject().put("type", OutboundBuilder.trojanType).put("tag", "tj")
                        .put("server", "tj.example.com").put("port", 443).put("password", "pw").put("sni", "tj.example.com")));
    }

    /**
     * Returns the first sink line carrying the smart-mode summary tag, and fails with the whole
     * line list in the message when the build wrote none, so a missing marker shows what was
     * logged instead.
     */
    private static String marker(Profiles profiles) {
        for (String line : profiles.lines) {
            if (line.contains("tag=vpn93-smart-mode-config")) {
                return line;
            }
        }
        throw new AssertionError("no summary marker in " + profiles.lines);
    }

    /**
     * Returns the message of the IllegalArgumentException the build throws; if the build succeeds
     * the test fails, and any other exception type passes straight through to the caller.
     */
    private static String message(JSONObject request) throws Exception {
        try {
            new Profiles().build(request);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        throw new AssertionError("built");
    }

    @Test
    public void loopbackNodeGivesOnlyTheDirectLegAsProxyInThePlainConfig() throws Exception {
        // A loopback lineIP keeps the plain config: just the proxy leg pointing at the local port
        // plus direct, no rule sets, the default dns_proxy final and exactly two sink lines.
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(node("127.0.0.1", 8443));

        JSONArray outbounds = config.getJSONArray("outbounds");
        assertEquals(2, outbounds.length());
        JSONObject proxy = outbounds.getJSONObject(0);
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals(OutboundBuilder.outboundType, proxy.getString("type"));
        assertEquals("127.0.0.1", proxy.getString("server"));
        assertEquals(8443, proxy.getInt("server_port"));
        assertEquals("tok", proxy.getString(OutboundBuilder.credentialKey));
        assertEquals("direct", outbounds.getJSONObject(1).getString("tag"));
        // The node address is excluded from the tun as a /32 route, ahead of the fixed second
        // entry that every config here carries.
        assertEquals("[\"127.0.0.1\\/32\",\"223.5.5.5\\/32\"]",
                config.getJSONArray("inbounds").getJSONObject(0).getJSONArray("route_exclude_address").toString());
        assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
        assertFalse(config.getJSONObject("route").has("rule_set"));
        assertEquals(2, profiles.lines.size());
    }

    @Test
    public void loopbackSkipsInnerPsLegsRoutingAndTheRelayRefusal() throws Exception {
        // relayOnly alone is enough for a public node to be refused, as the last assertion shows,
        // so accepting it here proves loopback skips that check.
        JSONObject relayOnly = new JSONObject().put("relayOnly", true);
        // Covers a hostname and an IPv6 loopback; each gets the inner and ps legs, the relay,
        // smart mode and a domain list, and still yields just two outbounds with the host as
        // server, the dns_proxy final and no summary marker line.
        for (String host : new String[]{"localhost", "::1"}) {
            Profiles profiles = new Profiles();
            JSONObject config = profiles.build(withLegs(node(host, 8443)).put("relay", relayOnly)
                    .put("cm", "smart").put("lsd", new JSONArray().put("example.com")));
            JSONArray outbounds = config.getJSONArray("outbounds");
            assertEquals(host, 2, outbounds.length());
            assertEquals(host, outbounds.getJSONObject(0).getString("server"));
            assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
            assertFalse(profiles.lines.toString().contains("vpn93"));
        }
        // An IPv6 loopback is excluded with a /128 prefix, the full length of an IPv6 address,
        // where the IPv4 case used /32.
        assertEquals("[\"::1\\/128\",\"223.5.5.5\\/32\"]", new Profiles().build(node("::1", 1)).getJSONArray("inbounds")
                .getJSONObject(0).getJSONArray("route_exclude_address").toString());
        // The same relay on a public node is refused.
        assertTrue(message(node("203.0.113.5", 443).put("relay", relayOnly)).startsWith("relay-only"));
    }

    @Test
    public void alternateNodeGoesThroughTheVlessConfig() throws Exception {
        // Picks a fingerprint other than the default from the supported set, keeping the last one
        // iterated, so the assertion can tell the fpm entry was used; it is passed upper-cased and
        // expected back as listed, so the lookup ignores case.
        String fingerprint = null;
        for (Object name : (Set) OutboundBuilder.supportedValues.getValue()) {
            if (!name.equals(OutboundBuilder.defaultFingerprint)) {
                fingerprint = (String) name;
            }
        }
        Profiles profiles = new Profiles();
        // One preferred IP and two backup domains, of which localhost produces no outbound;
        // rf.vlessFb turns on TLS record fragmenting, and dfl names an allowlisted DNS leg.
        JSONObject config = profiles.build(alternate(new JSONObject().put("uuid", "u-1").put("wsHost", "ws.example.com")
                        .put("wsPath", "p").put("rateLimitMbps", 50).put("backupDomains", new JSONArray().put("b.example.org").put("localhost")))
                .put("overridePreferredIPs", new JSONArray().put(new JSONObject().put("address", "198.51.100.7").put("port", 8443)))
                .put("fpm", new JSONObject().put(OutboundBuilder.vlessType, fingerprint.toUpperCase()))
                .put("rf", new JSONObject().put("vlessFb", true))
                .put("dfl", "dns_proxy_alt_cf"));

        JSONArray outbounds = config.getJSONArray("outbounds");
        // With a backup present, the proxy tag moves to a urltest group listing the primary,
        // tagged defaultTag plus 1, and then the backup.
        JSONObject group = outbounds.getJSONObject(0);
        assertEquals("urltest", group.getString("type"));
        assertEquals("proxy", group.getString("tag"));
        // Expected backup tag: the prefix, then b, a dash and the preferred IP 198.51.100.7.
        String backupTag = OutboundBuilder.backupTagPrefix + "b-198.51.100.7";
        assertEquals("[\"" + OutboundBuilder.defaultTag + "1\",\"" + backupTag + "\"]", group.getJSONArray("outbounds").toString());
        JSONObject first = outbounds.getJSONObject(1);
        assertEquals(OutboundBuilder.vlessType, first.getString("type"));
        assertEquals("198.51.100.7", first.getString("server"));
        assertEquals(8443, first.getInt("server_port"));
        assertEquals("u-1", first.getString("uuid"));
        JSONObject tls = first.getJSONObject("tls");
        assertEquals("ws.example.com", tls.getString("server_name"));
        assertEquals(fingerprint, tls.getJSONObject("utls").getString("fingerprint"));
        assertTrue(tls.getBoolean("record_fragment"));
        // The wsPath value p is given a leading slash.
        assertEquals("/p", first.getJSONObject("transport").getString("path"));
        JSONObject backup = outbounds.getJSONObject(2);
        assertEquals(backupTag, backup.getString("tag"));
        assertEquals("b.example.org", backup.getJSONObject("tls").getString("server_name"));
        // Group, primary, the one backup and one further leg, so the localhost backup domain added
        // no outbound.
        assertEquals(4, outbounds.length());
        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0);
        // rateLimitMbps 50 from vc becomes the tun's write limit, and the tun exclusion follows
        // the preferred IP rather than lineIP.
        assertEquals(50, tun.getInt("write_limit_mbps"));
        assertEquals("[\"198.51.100.7\\/32\",\"223.5.5.5\\/32\"]", tun.getJSONArray("route_exclude_address").toString());
        assertEquals("dns_proxy_alt_cf", config.getJSONObject("dns").getString("final"));
        // The rule set path joins the request's srs directory /data/srs with the set's file name.
        assertEquals("/data/srs/geosite-geolocation-!cn.srs",
                config.getJSONObject("route").getJSONArray("rule_set").getJSONObject(0).getString("path"));
        assertTrue(profiles.lines.toString().contains("outcome=applied leg=dns_proxy_alt_cf "));
    }

    @Test
    public void alternateNodeRefusesAnIncompleteVcAndIgnoresTheMainPathFields() throws Exception {
        // A vc without uuid, or one whose wsHost is localhost, is refused before any config is
        // built.
        assertTrue(message(alternate(new JSONObject().put("wsHost", "ws.example.com"))).startsWith("invalid vless node config"));
        assertTrue(message(alternate(new JSONObject().put("uuid", "u-1").put("wsHost", "localhost"))).startsWith("invalid vless node config"));

        // No credential, relay, inner or ps legs, smart routing or unlisted dfl reach the config.
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(withLegs(alternate(new JSONObject().put("uuid", "u-1").put("sni", "ws.example.com")))
                .put("relay", new JSONObject().put("cdnDomain", "cdn.example.com").put("relayOnly", true))
                .put("cm", "smart").put("lsd", new JSONArray().put("example.com")).put("dfl", "dns_elsewhere"));
        JSONArray outbounds = config.getJSONArray("outbounds");
        // With no backups or preferred IPs there is no urltest group, so the VLESS leg itself is
        // tagged proxy and uses lineIP.
        assertEquals(2, outbounds.length());
        JSONObject proxy = outbounds.getJSONObject(0);
        assertEquals("proxy", proxy.getString("tag"));
        assertEquals(OutboundBuilder.vlessType, proxy.getString("type"));
        assertEquals("203.0.113.5", proxy.getString("server"));
        // Without rf, rateLimitMbps or an allowlisted dfl the defaults hold: no record
        // fragmenting, no write limit, dns_proxy as final, and just one rule set even though cm is
        // smart.
        assertFalse(proxy.getJSONObject("tls").has("record_fragment"));
        assertFalse(config.getJSONArray("inbounds").getJSONObject(0).has("write_limit_mbps"));
        assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
        assertEquals(1, config.getJSONObject("route").getJSONArray("rule_set").length());
        assertFalse(config.toString().contains("dns_vpn93_remote"));
        // The sink is not handed on to the alternate config: only the dfl marker and the config reach it.
        assertEquals(3, profiles.lines.size());
        // The second sink line records that dns_elsewhere was refused for not being on the standby
        // allowlist.
        assertTrue(profiles.lines.get(1).contains("outcome=rejected reason=not_in_standby_allowlist"));
    }

    @Test
    public void smartRoutingJoinsTheNodeConfigAndReportsPrivateDns() throws Exception {
        // Gives the first Robolectric network the internet and not-VPN capabilities, and link
        // properties with private DNS on and a server name; the summary reports this as
        // privdns=strict.
        ConnectivityManager manager = (ConnectivityManager) OutboundBuilder.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getAllNetworks()[0];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setUsePrivateDns(true);
        properties.setPrivateDnsServerName("dns.example");
        shadowOf(manager).setLinkProperties(network, properties);

        Profiles profiles = new Profiles();
        // cm is padded to show it is trimmed; Example.COM. is lower-cased and loses its trailing
        // dot while localhost is dropped, giving live=1 live_dropped=1.
        JSONObject config = profiles.build(node("203.0.113.5", 443)
                .put("cm", " smart ").put("lsd", new JSONArray().put("Example.COM.").put("localhost")));

        JSONObject route = config.getJSONObject("route");
        JSONArray sets = route.getJSONArray("rule_set");
        // The node's own rule set comes first, then geoip-cn and geosite-cn from the smart config,
        // with paths under the srs directory.
        assertEquals(3, sets.length());
        assertEquals("/data/srs/geoip-cn.srs", sets.getJSONObject(1).getString("path"));
        assertEquals("geosite-cn", sets.getJSONObject(2).getString("tag"));
        JSONArray rules = route.getJSONArray("rules");
        // Smart route rules are appended after the node's own: the last sends geoip-cn to direct,
        // and the fourth from last holds the live domains, matching the four-rule order
        // VpnRouteConfig builds.
        JSONObject cnRule = rules.getJSONObject(rules.length() - 1);
        assertEquals("geoip-cn", cnRule.getString("rule_set"));
        assertEquals("direct", cnRule.getString("outbound"));
        assertEquals("[\"example.com\"]", rules.getJSONObject(rules.length() - 4).getJSONArray("domain_suffix").toString());
        JSONObject dns = config.getJSONObject("dns");
        // The smart remote DNS server replaces dns_proxy as final; its three DNS rules end the
        // rule list, from the live domains to geosite-cn, and its server sits second to last among
        // the servers.
        assertEquals("dns_vpn93_remote", dns.getString("final"));
        JSONArray dnsRules = dns.getJSONArray("rules");
        assertEquals("[\"example.com\"]", dnsRules.getJSONObject(dnsRules.length() - 3).getJSONArray("domain_suffix").toString());
        assertEquals("geosite-cn", dnsRules.getJSONObject(dnsRules.length() - 1).getString("rule_set"));
        JSONArray servers = dns.getJSONArray("servers");
        assertEquals("dns_vpn93_remote", servers.getJSONObject(servers.length() - 2).getString("tag"));
        String summary = marker(profiles);
        // routes=4 and dns_rules=3 count only the smart additions, and sets=2 counts the rule sets
        // the smart config declared.
        assertTrue(summary, summary.contains(" mode=smart outcome=smart routes=4 dns_rules=3 sets=2 live=1 live_dropped=1 "
                + "dns_final=dns_vpn93_remote "));
        assertTrue(summary, summary.contains(" privdns=strict "));
    }

    @Test
    public void otherModesAddNoRoutingAndAnAllowlistedDflWinsTheDnsFinal() throws Exception {
        JSONArray lsd = new JSONArray().put("example.com");
        // A missing cm and a blank one both read as absent, while an unrecognized value such as
        // global is reported as unknown_mode; in every case the summary shows mode=global with no
        // routes, DNS rules or sets, and the lsd domains go unused.
        String[][] cases = {{null, "absent"}, {"  ", "absent"}, {"global", "unknown_mode"}};
        for (String[] c : cases) {
            Profiles profiles = new Profiles();
            JSONObject request = node("203.0.113.5", 443).put("lsd", lsd);
            JSONObject config = profiles.build(c[0] == null ? request : request.put("cm", c[0]));
            assertEquals(1, config.getJSONObject("route").getJSONArray("rule_set").length());
            assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
            assertFalse(config.toString().contains("dns_vpn93_remote"));
            String summary = marker(profiles);
            assertTrue(summary, summary.contains(" mode=global outcome=" + c[1] + " routes=0 dns_rules=0 sets=0 live=0 "
                    + "live_dropped=0 dns_final=dns_proxy "));
        }

        // An allowlisted dfl overrides even the smart remote final, yet the smart rules and both
        // sets are still added; lsd here holds no bad hosts, so live_dropped=0.
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(node("203.0.113.5", 443).put("cm", "smart").put("lsd", lsd).put("dfl", "dns_proxy_alt_quad9"));
        assertEquals("dns_proxy_alt_quad9", config.getJSONObject("dns").getString("final"));
        assertEquals(3, config.getJSONObject("route").getJSONArray("rule_set").length());
        assertTrue(marker(profiles).contains(" outcome=smart routes=4 dns_rules=3 sets=2 live=1 live_dropped=0 dns_final=dns_proxy_alt_quad9 "));
    }
}
