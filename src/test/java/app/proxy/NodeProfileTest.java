/*
 * Builds node profiles through Profiles.build and checks the config it returns and the marker
 * lines it records. Each test starts from node(), a valid request, and adds pool legs (ps), egress
 * tiers (ut) or other request keys. It then reads outbounds by tag and urltest members through the
 * lookup helpers. Refusals are checked by the IllegalArgumentException message, and marker lines
 * are found by a fragment of their tag. A test that builds twice makes a new Profiles for the
 * second build, because line() returns the first match among all recorded lines.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Node profiles (any profile type but the worker's) built through buildProfile. */
@RunWith(RobolectricTestRunner.class)
public class NodeProfileTest {

    private static JSONObject node() throws Exception {
        return Profiles.request(OutboundBuilder.defaultProfileType)
                .put("lineIP", "203.0.113.10").put("port", 443).put(OutboundBuilder.credentialKey, "tok");
    }

    /**
     * Fields common to every pool leg; callers add the fields for each type. The group assertions
     * show a member's tag as this tag plus the leg's one-based pool position, so "t" in the second
     * slot becomes t-2.
     */
    private static JSONObject leg(String type, String tag, String ip) throws Exception {
        return new JSONObject().put("type", type).put("tag", tag).put("server", ip).put("port", 443)
                .put("password", "p").put("sni", "sni.example.com");
    }

    /**
     * A reality leg adds uuid, public_key and short_id on top of leg().
     */
    private static JSONObject reality(String tag, String ip) throws Exception {
        return leg(OutboundBuilder.realityType, tag, ip).put("uuid", "u").put("public_key", "pk").put("short_id", "ab");
    }

    /**
     * visible is an Object so a test can pass the string "true", which the admission test expects
     * to be excluded.
     */
    private static JSONObject hy2(String tag, String ip, Object visible, String obfs) throws Exception {
        return leg(OutboundBuilder.hysteria2Type, tag, ip).put("productionVisible", visible)
                .put("obfs", new JSONObject().put("type", obfs).put("password", "o"));
    }

    /**
     * One tier entry: kind and nodeId beside an inner outbound. JSONObject.put with a null value
     * removes the key, so a null type gives an outbound with no type at all.
     */
    private static JSONObject tier(String kind, int nodeId, String ip, String type) throws Exception {
        return new JSONObject().put("kind", kind).put("nodeId", nodeId).put("outbound", new JSONObject()
                .put("type", type).put("server", ip).put("server_port", 443).put("password", "x"));
    }

    /**
     * Wraps tier entries in the ge_tiers.tiers shape that the ut key expects.
     */
    private static JSONObject tiers(JSONObject... entries) throws Exception {
        return new JSONObject().put("ge_tiers", new JSONObject().put("tiers", new JSONArray(Arrays.asList(entries))));
    }

    /**
     * Linear search of the outbounds array by tag. It returns null when no outbound has the tag,
     * and the clean-group test relies on that.
     */
    private static JSONObject outbound(JSONObject config, String tag) throws Exception {
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("tag").equals(tag)) {
                return outbounds.getJSONObject(i);
            }
        }
        return null;
    }

    /** The member tags of a urltest group. */
    private static List<String> group(JSONObject config, String tag) throws Exception {
        // Throws a NullPointerException when the tag is absent, because outbound() then returns
        // null.
        JSONArray members = outbound(config, tag).getJSONArray("outbounds");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            tags.add(members.getString(i));
        }
        return tags;
    }

    /** The servers of a urltest group's members. */
    private static List<String> groupServers(JSONObject config, String tag) throws Exception {
        // Maps each member tag back to its outbound, so the server list keeps the group's order.
        List<String> servers = new ArrayList<>();
        for (String member : group(config, tag)) {
            servers.add(outbound(config, member).getString("server"));
        }
        return servers;
    }

    private static String line(Profiles profiles, String part) {
        for (String line : profiles.lines) {
            if (line.contains(part)) {
                return line;
            }
        }
        return null;
    }

    /**
     * Expects build to throw IllegalArgumentException and returns its message. A build that
     * succeeds fails the test, and the return after fail is never reached because fail throws.
     */
    private static String refusal(Profiles profiles, JSONObject request) throws Exception {
        try {
            profiles.build(request);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        fail("built");
        return null;
    }

    /**
     * One leg of each kind, a relay, an anytls inner config ("at") and one trojan tier.
     */
    @Test
    public void nodeProfileBuildsLegsGroupTiersAndMarkers() throws Exception {
        JSONObject request = node()
                .put("relay", new JSONObject().put("cdnDomain", "cdn.example.com").put("cdnPort", 8443))
                .put("at", new JSONObject().put("domain", "inner.example.com").put("port", 8443).put("password", "pw"))
                .put("ps", new JSONArray()
                        .put(leg(OutboundBuilder.anytlsType, OutboundBuilder.anytlsType, "198.51.100.1"))
                        .put(leg(OutboundBuilder.trojanType, "t", "198.51.100.2"))
                        .put(hy2("h", "198.51.100.3", true, "salamander"))
                        .put(reality("r", "198.51.100.4"))
                        .put(new JSONObject().put("type", OutboundBuilder.amneziaWgType).put("tag", "w").put("server", "198.51.100.5")
                                .put("port", 51820).put("privateKey", "k").put("localAddresses", new JSONArray().put("10.0.0.2/32"))
                                .put("peers", new JSONArray().put(new JSONObject().put("publicKey", "pub")
                                        .put("allowedIPs", new JSONArray().put("0.0.0.0/0"))))))
                .put("ut", tiers(tier(OutboundBuilder.trojanType, 7, "192.0.2.7", null)));
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(request);

        // The proxy group starts with direct and the CDN WebSocket. The pool legs that follow are
        // not in pool order: w-5, r-4, the detoured leg, anytls-1, h-3, t-2.
        assertEquals(Arrays.asList(OutboundBuilder.directTag, OutboundBuilder.wsCdnTag, "w-5", "r-4",
                OutboundBuilder.detouredLegTag, OutboundBuilder.anytlsType + "-1", "h-3", "t-2"), group(config, "proxy"));
        // The direct leg dials the request's lineIP.
        assertEquals("203.0.113.10", outbound(config, OutboundBuilder.directTag).getString("server"));
        JSONObject ws = outbound(config, OutboundBuilder.wsCdnTag);
        assertEquals("cdn.example.com", ws.getJSONObject("tls").getString("server_name"));
        // The WebSocket URL is built from relay.cdnDomain and cdnPort with a root path.
        assertEquals("ws://cdn.example.com:8443/", ws.getString("ws_url"));
        // The detoured leg runs through the inner session leg, whose server comes from at.domain.
        assertEquals(OutboundBuilder.innerLegTag, outbound(config, OutboundBuilder.detouredLegTag).getString("detour"));
        JSONObject session = outbound(config, OutboundBuilder.innerLegTag);
        assertEquals(OutboundBuilder.sessionLegType, session.getString("type"));
        assertEquals("inner.example.com", session.getString("server"));
        // The amneziaWg leg's port 51820 appears on its first peer as server_port.
        assertEquals(51820, outbound(config, "w-5").getJSONArray("peers").getJSONObject(0).getInt("server_port"));
        // Egress tiers: the trojan seed, then the ps kinds not seeded (hysteria2, reality).
        assertEquals(Arrays.asList("192.0.2.7", "198.51.100.3", "198.51.100.4"), groupServers(config, "google-egress"));

        String summary = line(profiles, "tag=vpn218-sk6direct-suppression");
        // pool_size=8 counts the eight proxy members asserted above.
        assertTrue(summary, summary.contains(" anytls_inner=main:443 ws_cdn=main direct_in_pool=true pool_size=8 "));
        String built = line(profiles, "tag=sprint28-w4-materializer-built-android");
        // kind_trojan_ge_count counts the single ut tier. The a9 counts are 1 for reality and hy2
        // and 0 for trojan, which matches the ps kinds the egress group took beyond the seed.
        assertTrue(built, built.contains(" kind_trojan_ge_count=1 kind_hy2_ge_count=0 kind_vless_fb_ge_count=0 "
                + "a9_reality_ge_count=1 a9_trojan_ge_count=0 a9_hy2_ge_count=1 "));
        assertTrue(line(profiles, "tag=vpn93-smart-mode-config").contains(" dns_final=dns_proxy "));
        // The last recorded line is the whole config as JSON, so it comes after every marker.
        assertEquals(config.toString(), profiles.lines.get(profiles.lines.size() - 1));
    }

    @Test
    public void refusesInvalidPrimaryRelayOnlyWithoutCdnAndEmptyPool() throws Exception {
        // A private-range lineIP fails the primary endpoint check.
        assertEquals("invalid primary endpoint", refusal(new Profiles(), node().put("lineIP", "10.0.0.1")));
        assertEquals("relay-only/origin-hidden SK6 node requires CDN relay domain",
                refusal(new Profiles(), node().put("relay", new JSONObject().put("relayOnly", true))));
        // No credential and no node WebSocket: not even the rescued direct leg can carry traffic.
        Profiles profiles = new Profiles();
        // A credential of one space counts as absent. The suppression marker is still recorded
        // before the refusal, with rescue_fired=true and sk6_credential=false.
        assertEquals("no usable anti-blocking fallback candidates", refusal(profiles,
                node().put(OutboundBuilder.credentialKey, " ").put("relay", new JSONObject().put("hasSk6Ws", false))));
        assertTrue(line(profiles, "tag=vpn218-sk6direct-suppression").contains(" rescue_fired=true sk6_credential=false "));
    }

    @Test
    public void dsDropsIndexedSlotsAndTaggedLegsAndRescuesDirect() throws Exception {
        JSONArray ps = new JSONArray().put(reality("r", "198.51.100.1")).put(reality("s", "198.51.100.2"))
                .put(reality("q", "198.51.100.3")).put(leg(OutboundBuilder.trojanType, "t", "198.51.100.4"))
                .put(hy2("h", "198.51.100.5", true, "salamander")).put(leg(OutboundBuilder.sessionLegType, "a", "198.51.100.6"));
        // " 2 " is trimmed and read as a one-based slot, which drops s (slot 2) and keeps q-3. The
        // remaining entries name tags and types that remove the direct and WebSocket members and
        // the trojan, hy2 and session legs.
        JSONArray ds = new JSONArray().put(" 2 ").put(OutboundBuilder.directTag).put(OutboundBuilder.wsCdnTag)
                .put(OutboundBuilder.getTrojanType()).put(OutboundBuilder.getHysteria2Type()).put(OutboundBuilder.getAnytlsTag());
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(node().put("ps", ps).put("ds", ds));
        assertEquals(Arrays.asList("r-1", "q-3"), group(config, "proxy"));
        // The marker records the ds entries exactly as given, untrimmed and joined by commas.
        assertTrue(profiles.lines.get(0).contains(" applied ds=[ 2 ," + OutboundBuilder.directTag + ","));

        // Without a node WebSocket and nothing else, a disabled direct leg is kept.
        profiles = new Profiles();
        config = profiles.build(node().put("relay", new JSONObject().put("hasSk6Ws", false))
                .put("ds", new JSONArray().put(OutboundBuilder.directTag)));
        // With no pool, no node WebSocket and only a direct-disable request, the rescued direct
        // leg becomes "proxy" itself: it carries outboundType and the primary server, not a group.
        JSONObject proxy = outbound(config, "proxy");
        assertEquals(OutboundBuilder.outboundType, proxy.getString("type"));
        assertEquals("203.0.113.10", proxy.getString("server"));
        assertTrue(line(profiles, "tag=vpn218-sk6direct-suppression").contains(" disable_requested=true has_sk6ws=false "
                + "suppress_direct=false other_fallback_count=0 rescue_fired=true "));
    }

    @Test
    public void fpOrdersGroupsAndLastResortLegsGoLast() throws Exception {
        JSONArray ps = new JSONArray().put(reality("r", "198.51.100.1"))
                .put(reality("q", "198.51.100.2").put("priority", " last-resort "))
                .put(leg(OutboundBuilder.trojanType, "t", "198.51.100.3"))
                .put(leg(OutboundBuilder.anytlsType, OutboundBuilder.anytlsType, "198.51.100.4"));
        // " trojan " is trimmed and ranks first, "unsupported" names no kind, and reality ranks
        // second.
        JSONArray fp = new JSONArray().put(" " + OutboundBuilder.trojanType + " ").put("unsupported").put(OutboundBuilder.realityType);
        JSONObject config = new Profiles().build(node().put("ps", ps).put("fp", fp));
        // Ranked trojan, then reality; unranked legs keep their pool order; the last-resort leg ends the list.
        assertEquals(Arrays.asList("t-3", "r-1", OutboundBuilder.directTag, OutboundBuilder.wsProtocol,
                OutboundBuilder.anytlsType + "-4", "q-2"), group(config, "proxy"));
        // No _lastResort key appears on the emitted leg, although q was ordered last.
        assertFalse(outbound(config, "q-2").has("_lastResort"));
    }

    @Test
    public void hysteria2NeedsProductionVisibilityAndSalamander() throws Exception {
        JSONArray ps = new JSONArray().put(hy2("a", "198.51.100.1", true, "salamander"))
                .put(hy2("b", "198.51.100.2", "true", "salamander")).put(hy2("c", "198.51.100.3", true, "other"));
        Profiles profiles = new Profiles();
        JSONObject config = profiles.build(node().put("ps", ps));
        // Only "a" is admitted: it needs productionVisible as the boolean true and salamander
        // obfs, so the string "true" and another obfs type are both excluded.
        assertEquals(Arrays.asList(OutboundBuilder.directTag, OutboundBuilder.wsProtocol, "a-1"), group(config, "proxy"));
        List<String> admissions = new ArrayList<>();
        for (String line : profiles.lines) {
            if (line.contains("tag=vpn441-hy2-admission")) {
                // Reduces each admission marker to "decision reason" so that the three outcomes
                // compare in pool order.
                admissions.add(line.replaceAll(".* decision=(\\S+) reason=(\\S+) .*", "$1 $2"));
            }
        }
        assertEquals(Arrays.asList("include published", "exclude not_production_visible", "exclude missing_salamander_obfs"),
                admissions);
    }

    @Test
    public void f1RangesDropVlessFallbackLeavesOnlyWhenActive() throws Exception {
        JSONObject vc = new JSONObject().put("uuid", "vu").put("wsHost", "w.example.com");
        JSONArray vw = new JSONArray().put(new JSONObject().put("ip", "104.23.255.255").put("port", 443).put("vc", vc))
                .put(new JSONObject().put("ip", "104.24.0.0").put("port", 443).put("vc", vc));
        JSONArray cidrs = new JSONArray().put("104.16.0.0/13").put("bad").put("104.16.0.0/33");
        Profiles profiles = new Profiles();
        // An absent SIM together with countryIso cn turns F1 on with reason simless-cn.
        JSONObject config = profiles.build(node().put("vw", vw)
                .put("f1", new JSONObject().put("simState", "absent").put("countryIso", "cn").put("cidrs", cidrs)));
        // The one leaf left is retagged google-egress, without a group.
        JSONObject egress = outbound(config, "google-egress");
        assertEquals("104.24.0.0", egress.getString("server"));
        // The leaf's vc.wsHost becomes the transport's Host header.
        assertEquals("w.example.com", egress.getJSONObject("transport").getJSONObject("headers").getString("Host"));
        String f1 = line(profiles, "tag=sprint28-w5-f1-evaluate");
        assertTrue(f1, f1.contains(" active=true reason=simless-cn slug=empty sim_state=absent country_iso=cn cidr_count=1 "));

        // With countryIso us the filter stays off, so both leaves remain and form an egress group.
        config = new Profiles().build(node().put("vw", vw)
                .put("f1", new JSONObject().put("simState", "absent").put("countryIso", "us").put("cidrs", cidrs)));
        assertEquals(Arrays.asList("104.23.255.255", "104.24.0.0"), groupServers(config, "google-egress"));
    }

    @Test
    public void dflSetsTheDnsFinalOnlyFromTheStandbyAllowlist() throws Exception {
        Profiles profiles = new Profiles();
        // dfl is trimmed and applies only when it names a leg on the standby allowlist.
        JSONObject config = profiles.build(node().put("dfl", " dns_proxy_alt_quad9 "));
        assertEquals("dns_proxy_alt_quad9", config.getJSONObject("dns").getString("final"));
        assertTrue(line(profiles, "tag=vpn85-dns-final-leg-override").contains(" outcome=applied leg=dns_proxy_alt_quad9 "));

        profiles = new Profiles();
        // dns_proxy is the default final but is not on the allowlist, so it is rejected and the
        // final stays unchanged.
        config = profiles.build(node().put("dfl", "dns_proxy"));
        assertEquals("dns_proxy", config.getJSONObject("dns").getString("final"));
        assertTrue(line(profiles, "tag=vpn85-dns-final-leg-override").contains(" outcome=rejected reason=not_in_standby_allowlist "));
    }

    @Test
    public void cleanEgressGroupNeedsTheFlagAndTwoOutbounds() throws Exception {
        String clean = "google-egress-clean-as61112";
        JSONObject flags = new JSONObject().put("googleEgressCleanAs61112", true);
        JSONObject seed = tier(OutboundBuilder.trojanType, 7, "192.0.2.7", null);
        // The flag with only one clean-kind tier gives neither the dedicated group nor its route
        // rule.
        JSONObject config = new Profiles().build(node().put("flags", flags)
                .put("ut", tiers(seed, tier(clean, 8, "192.0.2.8", OutboundBuilder.trojanType))));
        assertNull(outbound(config, "google-egress-clean"));
        assertFalse(config.getJSONObject("route").getJSONArray("rules").toString().contains("google-egress-clean"));

        Profiles profiles = new Profiles();
        // Kind matching trims and ignores case, so the padded mixed-case kind counts as a second
        // clean tier, and with two the group is built.
        config = profiles.build(node().put("flags", flags).put("ut", tiers(seed,
                tier(" Google-Egress-Clean-AS61112 ", 8, "192.0.2.8", OutboundBuilder.trojanType),
                tier(clean, 9, "192.0.2.9", OutboundBuilder.trojanType))));
        assertEquals(Arrays.asList("192.0.2.8", "192.0.2.9"), groupServers(config, "google-egress-clean"));
        // The dedicated group gets a domain_suffix route rule for two suffixes.
        assertTrue(config.getJSONObject("route").getJSONArray("rules").toString()
                .contains("{\"domain_suffix\":[\"googlevideo.com\",\"m.youtube.com\"],\"action\":\"route\",\"outbound\":\"google-egress-clean\"}"));
        assertTrue(line(profiles, "outbound_group=google-egress-clean").contains(" dedicated_as61112_active=true "));
    }

    @Test
    public void odohFromOdNeedsEnabledHttpsUrls() throws Exception {
        JSONObject od = new JSONObject().put("pu", " https://p.example.com/q ").put("tu", "https://t.example.com/q");
        // pu is trimmed. The ODoH server comes first, detours through proxy and becomes the DNS
        // final.
        JSONObject dns = new Profiles().build(node().put("od", new JSONObject(od.toString()).put("en", true)))
                .getJSONObject("dns");
        JSONObject odoh = dns.getJSONArray("servers").getJSONObject(0);
        assertEquals("dns_odoh", odoh.getString("tag"));
        assertEquals("https://p.example.com/q", odoh.getString("proxy_url"));
        assertEquals("proxy", odoh.getString("detour"));
        assertEquals("dns_odoh", dns.getString("final"));

        // A missing en, or an http target URL, leaves ODoH off, so dns_proxy stays both the first
        // server and the final.
        for (JSONObject off : new JSONObject[]{new JSONObject(od.toString()),
                new JSONObject(od.toString()).put("en", true).put("tu", "http://t.example.com/q")}) {
            dns = new Profiles().build(node().put("od", off)).getJSONObject("dns");
            assertEquals("dns_proxy", dns.getJSONArray("servers").getJSONObject(0).getString("tag"));
            assertEquals("dns_proxy", dns.getString("final"));
        }
    }
}
