/*
 * Checks VpnRouteConfig.buildConfig, which turns a routing mode, a domain list, a rule-set
 * directory and the set of already loaded rule sets into a RouteConfig holding route rules, DNS
 * rules, DNS servers, rule sets and a final DNS tag. The tests also cover its host filtering and
 * the 64-host cap. They cover buildMarkerLog's summary line and resolveMode's private DNS label as
 * well. Only a trimmed, lower-case smart mode gives a non-empty config; the other modes give an
 * empty config labelled absent or unknown_mode.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;

public class VpnRouteConfigTest {

    /**
     * The mode is padded to show buildConfig trims it; rule-set paths are built under /data/sets.
     */
    private static RouteConfig smart(List<String> domains, Set<String> loaded) throws Exception {
        return VpnRouteConfig.buildConfig(new RouteConfigRequest(" smart ", domains, "/data/sets", loaded));
    }

    private static RouteConfig smart(List<String> domains) throws Exception {
        return smart(domains, Collections.<String>emptySet());
    }

    @Test
    public void smartModeBuildsRulesServerSetsAndMarker() throws Exception {
        RouteConfig config = smart(Arrays.asList("Example.COM.", "www.news.example.org", "localhost"));

        assertEquals(Arrays.asList("example.com", "news.example.org"), config.liveDomains);
        JSONArray routes = config.routeRules;
        // Four route rules in order: live domains to proxy, the fixed proxyDomains list, a port
        // 853 rule, and a last rule to direct.
        assertEquals(4, routes.length());
        assertEquals("[\"example.com\",\"news.example.org\"]", routes.getJSONObject(0).getJSONArray("domain_suffix").toString());
        assertEquals("proxy", routes.getJSONObject(0).getString("outbound"));
        assertEquals(VpnRouteConfig.proxyDomains.size(), routes.getJSONObject(1).getJSONArray("domain_suffix").length());
        assertEquals(853, routes.getJSONObject(2).getInt("port"));
        assertEquals("direct", routes.getJSONObject(3).getString("outbound"));
        assertEquals(3, config.dnsRules.length());
        assertEquals("dns_vpn93_remote", config.dnsRules.getJSONObject(0).getString("server"));
        assertEquals("dns_vpn93_remote", config.dnsServers.getJSONObject(0).getString("tag"));
        assertEquals("proxy", config.dnsServers.getJSONObject(0).getString("detour"));
        assertEquals("dns_vpn93_remote", config.finalTag);
        assertEquals("/data/sets/geoip-cn.srs", config.ruleSets.getJSONObject(0).getString("path"));
        assertEquals("geosite-cn", config.ruleSets.getJSONObject(1).getString("tag"));

        // resolveMode(35, true, "dns.example") gives strict, which the marker prints as privdns,
        // and the marker reports the port 853 rule as dot853=proxy.
        String marker = VpnRouteConfig.buildMarkerLog(config, config.finalTag, VpnRouteConfig.resolveMode(35, true, "dns.example"));
        assertTrue(marker, marker.contains(" mode=smart outcome=smart routes=4 dns_rules=3 sets=2 live=2 live_dropped=1 "
                + "dns_final=dns_vpn93_remote "));
        assertTrue(marker, marker.contains(" dot853=proxy privdns=strict "));
    }

    @Test
    public void dropsMalformedHostsAndSkipsDuplicatesUncounted() throws Exception {
        String longLabel = new String(new char[64]).replace('\0', 'a') + ".com";
        RouteConfig config = smart(Arrays.asList(
                "ok.example.com", "OK.example.com.", "www.ok.example.com", // one host, duplicates not counted
                "localhost", "...", "host.example:443", "-a.example.com", "a-.example.com",
                "under_score.com", "1.2.3.4", longLabel, "x.y1"));

        assertEquals(Arrays.asList("ok.example.com", "x.y1"), config.liveDomains);
        assertEquals(8, config.droppedCount);
        assertEquals(2, config.dnsRules.getJSONObject(0).getJSONArray("domain_suffix").length());

        // With no valid host, the live-domain route and DNS rules are left out, leaving three
        // route rules and two DNS rules.
        RouteConfig none = smart(Arrays.asList("localhost"));
        assertEquals(3, none.routeRules.length());
        assertEquals(2, none.dnsRules.length());
        assertEquals(1, none.droppedCount);
    }

    @Test
    public void capsAt64HostsAndCountsTheRestOnce() throws Exception {
        // 71 entries: host0 to host69 plus a repeat of host65. The first 64 (host0 to host63) are
        // kept, host64 to host69 make 6 dropped, and the repeat is not counted again.
        List<String> domains = new ArrayList<>();
        for (int i = 0; i < 70; i++) {
            domains.add("host" + i + ".example.com");
        }
        domains.add("host65.example.com");
        RouteConfig config = smart(domains);

        assertEquals(64, config.liveDomains.size());
        assertEquals("host63.example.com", config.liveDomains.get(63));
        assertEquals(6, config.droppedCount);
    }

    @Test
    public void loadedRuleSetsAreNotDeclaredAgain() throws Exception {
        // geoip-cn counts as already loaded, so only geosite-cn is declared and the caller's set
        // is left as it was; with both loaded, none are declared.
        Set<String> loaded = new HashSet<>(Arrays.asList("geoip-cn"));
        RouteConfig config = smart(Arrays.asList("a.example.com"), loaded);

        assertEquals(1, config.ruleSets.length());
        assertEquals("geosite-cn", config.ruleSets.getJSONObject(0).getString("tag"));
        assertEquals(Collections.singleton("geoip-cn"), loaded);
        assertEquals(0, smart(Arrays.asList("a.example.com"), new HashSet<>(Arrays.asList("geoip-cn", "geosite-cn"))).ruleSets.length());
    }

    @Test
    public void absentAndUnknownModesGiveTheEmptyConfig() throws Exception {
        List<String> domains = Arrays.asList("a.example.com");
        // Mode matching is case-sensitive after trimming: Smart is unknown like global, while null
        // and blank are absent. Each gives no rules, servers or sets, a null final tag and no live
        // domains.
        String[][] cases = {{null, "absent"}, {"  ", "absent"}, {"Smart", "unknown_mode"}, {"global", "unknown_mode"}};
        for (String[] c : cases) {
            RouteConfig config = VpnRouteConfig.buildConfig(new RouteConfigRequest(c[0], domains, "/d", Collections.<String>emptySet()));
            assertEquals(c[1], config.mode);
            assertEquals(0, config.routeRules.length() + config.dnsRules.length() + config.dnsServers.length() + config.ruleSets.length());
            assertNull(config.finalTag);
            assertTrue(config.liveDomains.isEmpty());
        }

        RouteConfig absent = VpnRouteConfig.emptyConfig("absent");
        // An unrecognized private DNS label prints as privdns=unknown, and with no rules the
        // marker shows dot853=none and mode=global.
        String marker = VpnRouteConfig.buildMarkerLog(absent, "dns_proxy", "bogus");
        assertTrue(marker, marker.contains(" mode=global outcome=absent routes=0 dns_rules=0 sets=0 live=0 live_dropped=0 dns_final=dns_proxy "));
        assertTrue(marker, marker.contains(" dot853=none privdns=unknown "));
    }

    @Test
    public void privateDnsModeFollowsSdkStateAndSpecifier() {
        // SDK levels below 28 give unsupported whatever the settings. From 28, a null state is
        // unknown and false is off, while true is auto with an empty specifier and strict with a
        // server name.
        assertEquals("unsupported", VpnRouteConfig.resolveMode(27, true, "dns.example"));
        assertEquals("unknown", VpnRouteConfig.resolveMode(28, null, null));
        assertEquals("off", VpnRouteConfig.resolveMode(28, false, "dns.example"));
        assertEquals("auto", VpnRouteConfig.resolveMode(28, true, ""));
        assertEquals("strict", VpnRouteConfig.resolveMode(28, true, "dns.example"));
    }
}
