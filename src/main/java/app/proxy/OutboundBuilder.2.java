package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {
    public static final OutboundBuilder instance = new OutboundBuilder();
    public static volatile Context appContext;
    /**
     * Fields below read fixed indices up to 13, so this array must hold at least 14 entries or
     * class initialisation fails.
     */
    public static final String[] configStrings = com.pelvalin.kaiLian.X.INSTANCE.i("com.pelvalin.wudistar");
    public static final String dnsProxyTag = configStrings[0];
    public static final String shadowsocksType = configStrings[2];
    public static final List allowedKinds;
    public static final List allowedOutbounds;
    public static final List appleMicrosoftHosts;
    public static final String hysteria2Type = configStrings[3];
    public static final String bridgeType = configStrings[4];
    public static final String trojanType = configStrings[5];
    public static final String vlessType = configStrings[7];
    public static final String defaultName = configStrings[8];
    public static final String defaultFingerprint = configStrings[9];
    public static final String configKey = configStrings[10];
    public static final String baseKey = configStrings[11];
    public static final String defaultNetwork = configStrings[13];
    public static final String dnsRoutingTag;
    public static final String directType;
    public static final String adKey;
    public static final String authKey;
    public static final String dnsAltGoogleTag;
    public static final String hostKey;
    public static final String akKey;
    public static final String pathKey;
    public static final LazyValue dnsRuleSet12;
    public static final LazyValue dnsRuleSet13;
    public static final LazyValue dnsRuleSet14;
    public static final LazyValue dnsRuleSet15;
    public static final String amneziaWgType;
    public static final LinkedHashMap altDnsServers;

    /**
     * Sources in priority order: extraHosts, then the preferredIPs array, then a single
     * preferredIP. Every path goes through filterEndpoints, so the fallback host and port apply
     * whenever the chosen list filters down to nothing.
     */
    public static List buildEndpoints(JSONObject object, String fallbackHostRaw, int fallbackPort, List extraHosts) {
        if (!extraHosts.isEmpty()) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, extraHosts);
        }
        String nonBlankString = null;
        List endpoints = parseEndpoints(object == null ? null : object.optJSONArray("preferredIPs"));
        if (!endpoints.isEmpty()) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, endpoints);
        }
        if (object != null) {
            nonBlankString = getNonBlankString(object, "preferredIP");
        }
        String fallbackHost = nonBlankString;
        // A blank preferredIP counts as absent, leaving only the fallback.
        if (fallbackHost == null || TextUtils.isBlank(fallbackHost)) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, EmptyLists.INSTANCE);
        }
        // preferredPort defaults to 443 when missing or not numeric.
        return filterEndpoints(fallbackHostRaw, fallbackPort,
            ListUtils.listOf(new VlessEndpoint(fallbackHost, optIntOrDefault(object, "preferredPort", 443))));
    }

    /**
     * Returns null rather than an empty array when no non-blank entry remains, so callers can
     * leave the field out.
     */
    public static JSONArray parseAlpn(JSONObject alpnJson) {
        JSONArray alpn = alpnJson.optJSONArray("alpn");
        if (alpn != null) {
            JSONArray extracted = new JSONArray();
            int length = alpn.length();
            for (int i = 0; i < length; i++) {
                String trimmed = TextUtils.trim(alpn.optString(i, "")).toString();
                if (trimmed.length() > 0) {
                    extracted.put(trimmed);
                }
            }
            if (extracted.length() > 0) {
                return extracted;
            }
        }
        return null;
    }

    /**
     * Non-object entries and blank addresses are skipped; a missing port becomes 443.
     */
    public static List parseEndpoints(JSONArray extractedArray) {
        if (extractedArray == null) {
            return EmptyLists.INSTANCE;
        }
        ArrayList results = new ArrayList();
        int length = extractedArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = extractedArray.optJSONObject(i);
            if (obj != null) {
                String address = TextUtils.trim(obj.optString("address")).toString();
                if (address.length() > 0) {
                    results.add(new VlessEndpoint(address, optIntOrDefault(obj, "port", 443)));
                }
            }
        }
        return results;
    }

    /** Reads the Private DNS state from the first non-VPN network with internet access. */
    public static String getPrivateDnsStatus() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Private DNS fields on LinkProperties exist only from API 28, so older releases are
        // described without them.
        if (sdkInt < Build.VERSION_CODES.P) {
            return PrivateDnsStatus.describe(sdkInt, null, null);
        }
        try {
            Context context = appContext;
            Object systemService = context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
            ConnectivityManager manager = systemService instanceof ConnectivityManager
                    ? (ConnectivityManager) systemService : null;
            if (manager == null) {
                // Used when appContext is unset or yields no ConnectivityManager.
                manager = ConnectivityAccess.connectivityManager();
            }
            LinkProperties properties = null;
            // VPN networks are excluded so that any VPN tunnel does not stand in for the
            // underlying network's DNS settings.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    properties = manager.getLinkProperties(network);
                    // A matching network without link properties does not end the search; the next
                    // candidate is tried.
                    if (properties != null) {
                        break;
                    }
                }
            }
            if (properties == null) {
                return PrivateDnsStatus.describe(sdkInt, null, null);
            }
            return PrivateDnsStatus.describe(sdkInt, properties.isPrivateDnsActive(),
                    properties.getPrivateDnsServerName());
        } catch (Throwable e) {
            return "unknown";
        }
    }

    public static String getP1Tag() {
        return LogFormat.concat(shadowsocksType, "-p1");
    }

    public static String getGoogleHost() {
        return new String(new char[]{'d', 'l', '.', 'g', 'o', 'o', 'g', 'l', 'e', '.', 'c', 'o', 'm'});
    }

    public static String getVisionFlow() {
        return new String(new char[]{'x', 't', 'l', 's', '-', 'r', 'p', 'r', 'x', '-', 'v', 'i', 's', 'i', 'o', 'n'});
    }

    public static String requireConfigPath(final String configPath) throws ConfigException {
        String trimmed = TextUtils.trim(configPath).toString();
        // Surrounding whitespace is removed from the returned path; a blank or all-whitespace path
        // throws.
        if (trimmed.length() != 0) {
            return trimmed;
        }
        throw new ConfigException("config_path_empty", null, null, 6);
    }

    public static F1Result parseF1Rules(JSONObject config) {
        org.json.JSONObject optJSONObject = config.optJSONObject("f1");
        if (optJSONObject == null) {
            // Without an "f1" object the result is disabled with no ranges.
            return new F1Result(false, EmptyLists.INSTANCE, "no-f1-key", "", "", "");
        }
        String slug = optJSONObject.optString("slug", "");
        String simState = optJSONObject.optString("simState", "");
        String countryIso = optJSONObject.optString("countryIso", "");
        JSONArray optJSONArray = optJSONObject.optJSONArray("cidrs");
        ArrayList ranges = new ArrayList();
        if (optJSONArray != null) {
            int length = optJSONArray.length();
            for (int i = 0; i < length; i++) {
                String optString = optJSONArray.optString(i, "");
                // Entries with no slash, or with nothing before it, give bq <= 0 and are dropped
                // without error.
                int bq = TextUtils.indexOf(optString, '/', 0, 6);
                Pair cidr = null;
                if (bq > 0) {
                    String substring = optString.substring(0, bq);
                    java.lang.Long parseIpv4ToLong = parseIpv4ToLong(substring);
                    if (parseIpv4ToLong != null) {
                        long ipLong = parseIpv4ToLong;
                        String substring2 = optString.substring(bq + 1);
                        Integer au = NumberParsing.toIntOrNull(substring2);
                        if (au != null) {
                            int prefix = au;
                            // Prefixes outside 0..32 and non-numeric prefixes are dropped.
                            if (prefix >= 0 && prefix <= 32) {
                                long mask = prefix == 0 ? 0L : (4294967295L << (32 - prefix)) & 4294967295L;
                                long network = ipLong & mask;
                                long broadcast = network + (prefix == 0 ? 1L << 32 : 1L << (32 - prefix)) - 1;
                                java.lang.Long networkAddress = network;
                                java.lang.Long broadcastAddress = broadcast;
                                cidr = new Pair<>(networkAddress, broadcastAddress);
                            }
                        }
                    }
                }
                if (cidr != null) {
                    ranges.add(cidr);
                }
            }
        }
        // A slug match takes precedence over simless-cn when naming the reason, though either one
        // enables the result.
        boolean slugMatch = slug.length() > 0 && ((Set) dnsRuleSet13.getValue()).contains(slug);
        // Both checks are exact, case-sensitive string matches.
        boolean simlessCn = JsonUtils.areEqual(simState, "absent") && JsonUtils.areEqual(countryIso, "cn");
        return new F1Result(slugMatch || simlessCn,
            ranges,
            slugMatch ? "slug-match" : simlessCn ? "simless-cn" : "skipped-non-cn",
            slug, simState, countryIso);
    }

    public static String getObfsType() {
        return new String(new char[]{'s', 'a', 'l', 'a', 'm', 'a', 'n', 'd', 'e', 'r'});
    }

    /** Keeps the valid endpoints, without duplicates; falls back to the given host and port when none is left. */
    public static List filterEndpoints(String host, int port, List preferredEndpoints) {
        ArrayList filtered = new ArrayList();
        Iterator it = preferredEndpoints.iterator();
        while (it.hasNext()) {
            VlessEndpoint endpoint = (VlessEndpoint) it.next();
            String address = endpoint.host;
            int servicePort = endpoint.port;
            String host2 = normalizeBracketedHost(address);
            VlessEndpoint candidate = host2 != null && isValidEndpoint(host2, servicePort, isLoopbackHost(host2)) ?
                    new VlessEndpoint(host2, servicePort) : null;
            if (candidate != null) {
                filtered.add(candidate);
            }
        }
        List distinctEndpoints = CollectionUtils.distinct(filtered);
        if (!distinctEndpoints.isEmpty()) {
            return distinctEndpoints;
        }
        // The fallback goes through the same normalisation and validation, so an invalid fallback
        // gives an empty list.
        String host3 = normalizeBracketedHost(host);
        return host3 != null && isValidEndpoint(host3, port, isLoopbackHost(host3)) ?
                ListUtils.listOf(new VlessEndpoint(host3, port)) :
                EmptyLists.INSTANCE;
    }

    public static org.json.JSONObject buildAuthPayload(final java.lang.String token) throws org.json.JSONException {
        kotlin.Pair[] pairs = new kotlin.Pair[2];
        pairs[0] = new kotlin.Pair<>(authKey, token);
        // The second value is the current Unix time in seconds plus one hour.
        java.lang.Long epochSeconds = (System.currentTimeMillis() / 1000L) + 3600;
        pairs[1] = new kotlin.Pair<>(dnsAltGoogleTag, epochSeconds);
        return pairsToJson(pairs);
    }

    public static String buildFingerprintTag() {
        // Throws if baseKey is shorter than 4 characters.
        String substring = baseKey.substring(0, 4);
        return LogFormat.concat(substring, shadowsocksType);
    }

    /** Calls the full builder with all optional arguments left empty. */
    public static org.json.JSONObject buildBaseConfig(final OutboundBuilder builder, final org.json.JSONObject proxyOutbound, final org.json.JSONObject p1Outbound, final org.json.JSONObject tunInbound, final java.util.ArrayList endpoints, final java.lang.String outboundTag, final java.lang.String globalDns, final java.lang.String domesticDnsServer) throws ConfigException, org.json.JSONException {
        final EmptyLists emptyList = EmptyLists.INSTANCE;
        return builder.buildFullSingBoxConfig(proxyOutbound, p1Outbound, tunInbound, endpoints, null, outboundTag, null, null, globalDns, emptyList, null, null, emptyList, false, false, false, emptyList, false, 0, domesticDnsServer, null, emptyList);
    }

    public static List parseStringList(JSONArray array) {
        if (array == null) {
            return EmptyLists.INSTANCE;
        }
        ArrayList results = new ArrayList();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String value = TextUtils.trim(array.optString(i)).toString();
            if (value.length() > 0) {
                results.add(value);
            }
        }
        return results;
    }

    public static String getProbeHost() {
        return new String(new char[]{'e', 'n', 'd', 'p', 'o', 'i', 'n', 't', '.', 'p', 'r', 'o', 'b', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'});
    }

    public static String getSixthKey() {
        return trojanType;
    }

    public static org.json.JSONObject buildVlessOutbound(final java.lang.String outboundTag, final java.lang.String fullEndpoint, final int port, final java.lang.String uuid, final java.lang.String hostForSni, final java.lang.String hostHeader, final java.lang.String path, final org.json.JSONObject config, boolean recordFragment) throws org.json.JSONException {
        kotlin.Pair[] pairs = new kotlin.Pair[5];
        kotlin.Pair[] pairs2 = new kotlin.Pair[2];
        pairs2[0] = new kotlin.Pair<>("enabled", true);
        pairs2[1] = new kotlin.Pair<>("fingerprint", optSupportedLowercase(config, vlessType, defaultFingerprint));
        pairs[0] = new kotlin.Pair<>("enabled", true);
        pairs[1] = new kotlin.Pair<>("server_name", hostForSni);
        pairs[2] = new kotlin.Pair<>("insecure", false);
        pairs[3] = new kotlin.Pair<>("utls", pairsToJson(pairs2));
        // Only http/1.1 is offered because the WebSocket transport below starts with an HTTP/1.1
        // upgrade.
        pairs[4] = new kotlin.Pair<>("alpn", jsonArrayOf("http/1.1"));
        final org.json.JSONObject supportedWebSocketPath = pairsToJson(pairs);
        // The key is absent, not false, when recordFragment is off.
        if (recordFragment) {
            supportedWebSocketPath.put("record_fragment", true);
        }
        kotlin.Pair[] pairs3 = new kotlin.Pair[9];
        pairs3[0] = new kotlin.Pair<>("tag", outboundTag);
        pairs3[1] = new kotlin.Pair<>("type", vlessType);
        pairs3[2] = new kotlin.Pair<>("server", fullEndpoint);
        pairs3[3] = new kotlin.Pair<>("server_port", port);
        pairs3[4] = new kotlin.Pair<>("uuid", uuid);
        pairs3[5] = new kotlin.Pair<>("tls", supportedWebSocketPath);
        org.json.JSONObject object2 = pairsToJson(
                new kotlin.Pair<>("type", configKey),
                new kotlin.Pair<>("path", normalizePath(path)),
                new kotlin.Pair<>("headers", pairsToJson(new kotlin.Pair<>("Host", hostHeader))),
                new kotlin.Pair<>("max_early_data", 2048),
                new kotlin.Pair<>("early_data_header_name", "Sec-WebSocket-Protocol")
        );
        pairs3[6] = new kotlin.Pair<>("transport", object2);
        pairs3[7] = new kotlin.Pair<>("tcp_fast_open", true);
        pairs3[8] = new kotlin.Pair<>("connect_timeout", "15s");
        return pairsToJson(pairs3);
    }

    public static void putJunkParams(LinkedHashMap map, final JunkSettings settings) {
        java.lang.Integer count = settings.junkCount;
        // A null count counts as 0, and nothing is written.
        final int i = count != null ? count : 0;
        if (i <= 0) {
            return;
        }
        // For example, count 500 becomes 256.
        final int clampedCount = MathUtils.coerceIn(i, 0, 256);
        java.lang.Integer minSize = settings.junkMinSize;
        int clampedMin = MathUtils.coerceIn(minSize != null ? minSize.intValue() : 50, 16, 2000);
        java.lang.Integer maxSize = settings.junkMaxSize;
        // The lower bound is the clamped minimum, so max is never below min. With min 3000 and no
        // max, min becomes 2000 and the default max of 1000 is raised to 2000.
        int clampedMax = MathUtils.coerceIn(maxSize != null ? maxSize.intValue() : 1000, clampedMin, 2000);
        map.put("junk_packet_count", clampedCount);
        map.put("junk_packet_min_size", clampedMin);
        map.put("junk_packet_max_size", clampedMax);
    }

    public static void putJunkParamsJson(final LinkedHashMap map, final org.json.JSONObject config) {
        // optInt returns 0 for a missing or non-numeric count, which disables junk packets just
        // like an explicit 0.
        final int count = config.optInt("junkCount", 0);
        if (count <= 0) {
            return;
        }
        final int clampedCount = MathUtils.coerceIn(count, 0, 256);
        int clampedMin = MathUtils.coerceIn(config.optInt("junkMinSize", 50), 16, 2000);
        // Same ordering as putJunkParams: max is raised to at least the clamped min.
        int clampedMax = MathUtils.coerceIn(config.optInt("junkMaxSize", 1000), clampedMin, 2000);
        map.put("junk_packet_count", clampedCount);
        map.put("junk_packet_min_size", clampedMin);
        map.put("junk_packet_max_size", clampedMax);
    }

    public static void putCoverTraffic(final LinkedHashMap map, final org.json.JSONObject config) {
        final org.json.JSONObject object = config.optJSONObject("coverTraffic");
        // A missing object or an enabled flag that is not true leaves the map untouched.
        if (object == null || !object.optBoolean("enabled", false)) {
            return;
        }
        map.put("cover_traffic_enabled", true);
        // Each value is clamped on its own: idle threshold 50..5000 ms, packet sizes 50..1500,
        // intervals 50..300 ms.
        map.put("cover_traffic_idle_threshold_ms", MathUtils.coerceIn(object.optInt("idleThresholdMs", 200), 50, 5000));
        map.put("cover_traffic_min_packet_size", MathUtils.coerceIn(object.optInt("minPacketSize", 50), 50, 1500));
        map.put("cover_traffic_max_packet_size", MathUtils.coerceIn(object.optInt("maxPacketSize", 1500), 50, 1500));
        map.put("cover_traffic_min_interval_ms", MathUtils.coerceIn(object.optInt("minIntervalMs", 50), 50, 300));
        map.put("cover_traffic_max_interval_ms", MathUtils.coerceIn(object.optInt("maxIntervalMs", 300), 50, 300));
    }

    public static void putMaybenotParams(final LinkedHashMap map, final MaybenotSettings settings) {
        // A null enabled flag counts as disabled.
        if (settings == null || !JsonUtils.areEqual(settings.enabled, true)) {
            return;
        }
        final java.lang.String a = TextUtils.trim(settings.machineSpec == null ? "" : settings.machineSpec).toString();
        final java.lang.String a2 = TextUtils.trim(settings.replyMachineSpec != null ? settings.replyMachineSpec : "").toString();
        // With both specs blank nothing is written, not even maybenot_enabled.
        if (a.length() == 0 && a2.length() == 0) {
            return;
        }
        map.put("maybenot_enabled", true);
        if (a.length() > 0) {
            map.put("maybenot_machine_spec", a);
        }
        if (a2.length() > 0) {
            map.put("maybenot_reply_machine_spec", a2);
        }
        // Defaults are 0.5 for padding and 0.1 for blocking when unset.
        final double clampedPaddingFrac = MathUtils.clampFraction(settings.maxPaddingFrac != null ? settings.maxPaddingFrac.doubleValue() : 0.5);
        final double clampedBlockingFrac = MathUtils.clampFraction(settings.maxBlockingFrac != null ? settings.maxBlockingFrac.doubleValue() : 0.1);
        map.put("maybenot_max_padding_frac", clampedPaddingFrac);
        map.put("maybenot_max_blocking_frac", clampedBlockingFrac);
    }

    /**
     * Values are appended in argument order; a null argument is passed to JSONArray.put as is.
     */
    public static JSONArray jsonArrayOf(Object... values) {
        JSONArray jSONArray = new JSONArray();
        for (Object obj : values) {
            jSONArray.put(obj);
        }
        return jSONArray;
    }

    public static org.json.JSONObject buildSingBoxConfig(final org.json.JSONObject proxyDnsServer, final org.json.JSONObject proxyOutbound, final org.json.JSONObject tunInbound) throws org.json.JSONException {
        final org.json.JSONArray collectHosts = collectHosts();
        org.json.JSONArray jSONArray = new org.json.JSONArray();
        // Route rules match in order. Sniffing comes first so later domain rules can see
        // hostnames, and DNS is hijacked before any routing decision.
        org.json.JSONArray array = jSONArray.put(pairsToJson(new kotlin.Pair<>("inbound", jsonArrayOf("tun-in")), new kotlin.Pair<>("action", "sniff"))).put(pairsToJson(new kotlin.Pair<>("protocol", "dns"), new kotlin.Pair<>("action", "hijack-dns")));
        if (collectHosts.length() > 0) {
            // Added only when there are hosts, so no rule with an empty domain list is emitted.
            array.put(pairsToJson(new kotlin.Pair<>("domain", collectHosts), new kotlin.Pair<>("action", "route"), new kotlin.Pair<>("outbound", "direct")));
        }
        // Rejects port 853 (DNS over TLS) to this one address, then sends private IPs direct;
        // anything unmatched falls to route.final "proxy".
        org.json.JSONArray put = array.put(RuleFactory.routeRule()).put(pairsToJson(new kotlin.Pair<>("ip_cidr", jsonArrayOf("172.19.0.2/32")), new kotlin.Pair<>("port", 853), new kotlin.Pair<>("action", "reject"), new kotlin.Pair<>("method", "default"))).put(pairsToJson(new kotlin.Pair<>("ip_is_private", true), new kotlin.Pair<>("action", "route"), new kotlin.Pair<>("outbound", "direct")));
        // route.final names "proxy", so proxyOutbound must carry that tag.
        final org.json.JSONArray put2 = new org.json.JSONArray().put(proxyOutbound).put(pairsToJson(new kotlin.Pair<>("type", "direct"), new kotlin.Pair<>("tag", "direct")));
        final kotlin.Pair finalPair = new kotlin.Pair<>("final", "dns_proxy");
        final kotlin.Pair independentCachePair = new kotlin.Pair<>("independent_cache", true);
        final kotlin.Pair dnsRulesPair = new kotlin.Pair<>("rules", new org.json.JSONArray().put(RuleFactory.dnsRule()));
        // The proxy DNS server takes every field of the given server object
        final org.json.JSONObject proxyServer = pairsToJson(new kotlin.Pair<>("tag", "dns_proxy"));
        // Keys are copied after the tag is set, so a "tag" in proxyDnsServer replaces "dns_proxy"
        // and leaves dns.final pointing at no server.
        Iterator<String> iterator = proxyDnsServer.keys();
        while (iterator.hasNext()) {
            String str = iterator.next();
            proxyServer.put(str, proxyDnsServer.get(str));
        }
        final org.json.JSONArray put3 = new org.json.JSONArray().put(proxyServer);
        // default_domain_resolver uses dns_direct, which detours through "direct", so outbound
        // server names resolve without going through the proxy.
        return pairsToJson(
            new kotlin.Pair<>("dns", pairsToJson(
                finalPair,
                independentCachePair,
                dnsRulesPair,
                new kotlin.Pair<>("servers", put3.put(pairsToJson(new kotlin.Pair<>("tag", "dns_direct"), new kotlin.Pair<>("type", "https"), new kotlin.Pair<>("server", "223.5.5.5"), new kotlin.Pair<>("server_port", 443), new kotlin.Pair<>("detour", "direct"))).put(pairsToJson(new kotlin.Pair<>("type", "local"), new kotlin.Pair<>("tag", "local")))))),
            new kotlin.Pair<>("experimental", pairsToJson(new kotlin.Pair<>("cache_file", pairsToJson(new kotlin.Pair<>("enabled", true), new kotlin.Pair<>("path", "cache.db"), new kotlin.Pair<>("store_rdrc", true))))),
            new kotlin.Pair<>("log", pairsToJson(new kotlin.Pair<>("level", "warning"), new kotlin.Pair<>("timestamp", true))),
            new kotlin.Pair<>("inbounds", jsonArrayOf(tunInbound)),
            new kotlin.Pair<>("outbounds", put2),
            new kotlin.Pair<>("route", pairsToJson(
                new kotlin.Pair<>("auto_detect_interface", true),
                new kotlin.Pair<>("final", "proxy"),
                new kotlin.Pair<>("default_domain_resolver", pairsToJson(new kotlin.Pair<>("server", "dns_direct"), new kotlin.Pair<>("rewrite_ttl", 3600))),
                new kotlin.Pair<>("rules", put)
            ))
        );
    }
}
