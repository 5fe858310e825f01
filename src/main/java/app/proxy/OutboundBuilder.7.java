package app.proxy;

import android.content.Context;
import android.util.Log;

import com.pelvalin.kaiLian.X;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one sing-box style configuration as a JSONObject from the nodes, DNS settings and options
 * the caller passes in.
 */
public final class OutboundBuilder {
    public static volatile Context appContext;
    public static final OutboundBuilder INSTANCE = new OutboundBuilder();
    public static final String[] DECODED_STRINGS = X.INSTANCE.i("com.pelvalin.wudistar");
    public static final String DECODED_FIRST = OutboundBuilder.DECODED_STRINGS[0];
    public static final String DECODED_THIRD = OutboundBuilder.DECODED_STRINGS[2];
    public static final String DECODED_FOURTH = OutboundBuilder.DECODED_STRINGS[3];
    public static final String DECODED_SIXTH = OutboundBuilder.DECODED_STRINGS[5];
    public static final String DECODED_EIGHTH = OutboundBuilder.DECODED_STRINGS[7];
    public static final String DECODED_NINTH = OutboundBuilder.DECODED_STRINGS[8];
    public static final String DECODED_TENTH = OutboundBuilder.DECODED_STRINGS[9];
    public static final String AUX_TEXT;
    public static final String AUX_LABEL;
    public static final String DNS_GOOGLE_ALT_TAG;
    public static final String DOH_GOOGLE;
    public static final String DNS_WHATSAPP_TAG;
    public static final String DOH_WHATSAPP;
    public static final List WHATSAPP_RULE_SUFFIXES;
    public static final List ALLOWED_OUTBOUNDS;
    public static final List CAPTIVE_PORTAL_HOSTS;
    public static final List APPLE_MICROSOFT_HOSTS;
    public static final List BLOCKED_DOMAIN_SUFFIXES;
    public static final List AUX_LIST;
    public static final LinkedHashMap ALT_DNS_SERVERS;
    public static final SharedState AUX_STATE;

    /**
     * Preconditions: dnsConfig, googleEgressNodes, quicRejectSuffixes and cleanEgressNodes must be
     * non-null. proxyOutbound must be non-null whenever proxyNodes holds fewer than two nodes.
     * Every node in proxyNodes, googleEgressNodes and a multi-node cleanEgressNodes needs a "tag",
     * or getString throws JSONException. DNS and route rules are matched first to last, so the
     * order in which they are appended below decides which rule wins.
     */
    public final JSONObject buildSingBoxConfig(
            JSONObject dnsConfig,
            JSONObject proxyOutbound,
            JSONObject inbounds,
            List proxyNodes,
            ArrayList extraOutbounds,
            String urlTestUrl,
            JSONObject odohConfig,
            OdohSettings odohSettings,
            String configPath,
            List googleEgressNodes,
            JSONObject egressOptions,
            LogCallback callback,
            List quicRejectSuffixes,
            boolean vlessFallback,
            boolean googleEgressRouting,
            boolean telegramRoute,
            List cleanEgressNodes,
            boolean cleanEgressActive,
            int aliveLegCount,
            String dnsFinalOverride,
            String routeProfile,
            List routeEntries
    ) throws ConfigException, JSONException {
        Integer httpsPort = 443;
        Integer rewriteTtl = 60;
        String configDirSafe = requireConfigPath(configPath);
        RuleSetConfig ruleSetConfig = new RuleSetConfig(new JSONArray(), new JSONArray(), new JSONArray());
        String localBase = requireConfigPath(configDirSafe);

        // This rule set is listed first and its tag must stay exactly "geosite-geolocation-!cn",
        // because a DNS rule further down refers to it by that name.
        JSONObject geoSiteNotCn = pairsToJson(
                new Pair<>("type", "local"),
                new Pair<>("format", "binary"),
                new Pair<>("tag", "geosite-geolocation-!cn"),
                new Pair<>("path", localBase.concat("/geosite-geolocation-!cn.srs"))
        );

        JSONArray ruleSetsArr = new JSONArray().put(geoSiteNotCn);
        JSONArray baseRuleSets = ruleSetConfig.ruleSets;
        // Base entries with the same tag are skipped, so the list carries that tag only once.
        for (int i = 0, n = baseRuleSets.length(); i < n; i++) {
            JSONObject rs = baseRuleSets.getJSONObject(i);
            if (!Objects.equals(rs.optString("tag"), "geosite-geolocation-!cn")) {
                ruleSetsArr.put(rs);
            }
        }

        IntRange range = RangesKt.until(0, ruleSetsArr.length());
        ArrayList<String> tags = new ArrayList<>();
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            tags.add(ruleSetsArr.getJSONObject(it.nextInt()).optString("tag"));
        }
        // The tags already present go to VpnRouteConfig as input. Its own rule sets are appended
        // after the local ones.
        Set<String> tagSet = CollectionsKt.toSet(tags);
        RouteConfig routeConfig = VpnRouteConfig.buildConfig(
                new RouteConfigRequest(routeProfile, routeEntries, configDirSafe, tagSet));

        for (int i = 0, n = routeConfig.ruleSets.length(); i < n; i++) {
            ruleSetsArr.put(routeConfig.ruleSets.getJSONObject(i));
        }

        // The local host lists come first, so those names match the "local" server before any
        // remote rule can claim them.
        JSONArray dnsRules = new JSONArray();
        JSONArray base = collectHosts();
        if (base.length() > 0) {
            dnsRules.put(pairsToJson(
                    new Pair<>("domain", base),
                    new Pair<>("server", "local")
            ));
        }
        dnsRules.put(RuleFactory.localDnsRule());
        dnsRules.put(pairsToJson(
                new Pair<>("domain", new JSONArray(ALLOWED_OUTBOUNDS)),
                new Pair<>("server", "local")
        ));
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(CAPTIVE_PORTAL_HOSTS)),
                new Pair<>("server", "local")
        ));
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(APPLE_MICROSOFT_HOSTS)),
                new Pair<>("server", "local")
        ));
        // This rule and the DNS_GOOGLE_ALT_TAG server added further down share this one condition.
        // Adding either without the other would leave a rule naming a server that does not exist.
        // egressSuppressed does not affect either of them.
        boolean noGoogleEgress = googleEgressNodes.isEmpty();
        if (!noGoogleEgress) {
            dnsRules.put(pairsToJson(
                    new Pair<>("domain_suffix", jsonArrayOf(
                            "google.com", "googleapis.com", "googleusercontent.com",
                            "gstatic.com", "googlevideo.com", "youtube.com",
                            "youtubekids.com", "youtu.be", "ytimg.com", "ggpht.com",
                            "youtube-nocookie.com", "gvt1.com"
                    )),
                    new Pair<>("server", DNS_GOOGLE_ALT_TAG),
                    new Pair<>("rewrite_ttl", rewriteTtl),
                    new Pair<>("disable_cache", Boolean.TRUE)
            ));
        }
        // Answers here are handed out with a 60-second TTL, and disable_cache sends every lookup
        // out again.
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(WHATSAPP_RULE_SUFFIXES)),
                new Pair<>("server", DNS_WHATSAPP_TAG),
                new Pair<>("rewrite_ttl", rewriteTtl),
                new Pair<>("disable_cache", Boolean.TRUE)
        ));
        // Everything in the geolocation-!cn set shares DNS_WHATSAPP_TAG. Because matching is
        // first-match, the narrower rules above must stay ahead of this one.
        dnsRules.put(pairsToJson(
                new Pair<>("rule_set", "geosite-geolocation-!cn"),
                new Pair<>("server", DNS_WHATSAPP_TAG),
                new Pair<>("rewrite_ttl", rewriteTtl)
        ));
        // Rules from routeConfig come after the built-in ones, so they only see names that no
        // earlier rule matched.
        for (int i = 0, n = routeConfig.dnsRules.length(); i < n; i++) {
            dnsRules.put(routeConfig.dnsRules.getJSONObject(i));
        }

        JSONObject odohParsed = null;
        if (odohSettings != null) {
            if (odohSettings.enabled) {
                String pu = StringsKt.trim((CharSequence) odohSettings.proxyUrl).toString();
                String tu = StringsKt.trim((CharSequence) odohSettings.targetUrl).toString();
                if (StringsKt.startsWith(pu, "https://", false) && StringsKt.startsWith(tu, "https://", false)) {
                    odohParsed = pairsToJson(
                            new Pair<>("tag", "dns_odoh"),
                            new Pair<>("type", "odoh"),
                            new Pair<>("proxy_url", pu),
                            new Pair<>("target_url", tu),
                            new Pair<>("detour", "proxy")
                    );
                }
            }
        } else if (odohConfig != null && odohConfig.optBoolean("en", false)) {
            // Used only when odohSettings is null. The keys "en", "pu" and "tu" mirror enabled,
            // proxyUrl and targetUrl.
            String pu = StringsKt.trim((CharSequence) odohConfig.optString("pu", "")).toString();
            String tu = StringsKt.trim((CharSequence) odohConfig.optString("tu", "")).toString();
            if (StringsKt.startsWith(pu, "https://", false) && StringsKt.startsWith(tu, "https://", false)) {
                odohParsed = pairsToJson(
                        new Pair<>("tag", "dns_odoh"),
                        new Pair<>("type", "odoh"),
                        new Pair<>("proxy_url", pu),
                        new Pair<>("target_url", tu),
                        new Pair<>("detour", "proxy")
                );
            }
        }

        JSONArray dnsServers = new JSONArray();
        // When ODoH is built it is listed first and, unless dnsFinalOverride is given, becomes the
        // DNS final server.
        if (odohParsed != null) dnsServers.put(odohParsed);

        // Keys from dnsConfig are copied over this object, so a "tag" in dnsConfig would replace
        // "dns_proxy". Both default_domain_resolver and the fallback DNS final name "dns_proxy",
        // so dnsConfig should not carry its own tag.
        JSONObject dnsProxyObj = pairsToJson(
                new Pair<>("tag", "dns_proxy")
        );
        Iterator<String> keys = dnsConfig.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            dnsProxyObj.put(k, dnsConfig.get(k));
        }
        dnsServers.put(dnsProxyObj);

        if (!noGoogleEgress) {
            dnsServers.put(pairsToJson(
                    new Pair<>("tag", DNS_GOOGLE_ALT_TAG),
                    new Pair<>("type", "https"),
                    new Pair<>("server", DOH_GOOGLE),
                    new Pair<>("server_port", httpsPort),
                    new Pair<>("detour", "proxy")
            ));
        }
        dnsServers.put(pairsToJson(
                new Pair<>("tag", DNS_WHATSAPP_TAG),
                new Pair<>("type", "https"),
                new Pair<>("server", DOH_WHATSAPP),
                new Pair<>("server_port", httpsPort),
                new Pair<>("detour", "proxy")
        ));
        // ALT_DNS_SERVERS is a LinkedHashMap, so these servers keep its insertion order. Each key
        // becomes a server tag, and each value becomes a DoH host on port 443 reached through
        // "proxy".
        Iterator altIterator = ALT_DNS_SERVERS.entrySet().iterator();
        while (altIterator.hasNext()) {
            Map.Entry e = (Map.Entry) altIterator.next();
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            dnsServers.put(pairsToJson(
                    new Pair<>("tag", key),
                    new Pair<>("type", "https"),
                    new Pair<>("server", value),
                    new Pair<>("server_port", httpsPort),
                    new Pair<>("detour", "proxy")
            ));
        }
        for (int i = 0, n = routeConfig.dnsServers.length(); i < n; i++) {
            dnsServers.put(routeConfig.dnsServers.getJSONObject(i));
        }
        // The "local" server goes last. The rules above refer to it by tag.
        dnsServers.put(pairsToJson(
                new Pair<>("type", "local"),
                new Pair<>("tag", "local")
        ));

        // Each marker goes to logcat without its bracketed prefix and to the callback with it.
        if (!noGoogleEgress) {
            String marker = "[FireMarker.native] tag=sprint29-a1-domain-resolver platform=android doh_server=" + DOH_GOOGLE
                    + " detour=proxy rule_routing=false domain_suffix_count=12 disable_cache=true event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }
        String whatsappMarker = "[FireMarker.native] tag=sprint46-whatsapp-doh-rule-loaded platform=android doh_server=" + DOH_WHATSAPP
                + " detour=proxy domain_suffix_count=" + WHATSAPP_RULE_SUFFIXES.size() + " disable_cache=true event=fire_marker";
        Log.i("FireMarker.native", StringsKt.removePrefix(whatsappMarker, "[FireMarker.native] "));
        if (callback != null) {
            callback.invoke(whatsappMarker);
        }

        // Sniffing on tun-in must stay first, because the domain and domain_suffix rules below can
        // only match once the domain has been sniffed from the connection. DNS hijack comes next,
        // so DNS traffic is answered by the DNS section instead of being forwarded.
        JSONArray routeRules = new JSONArray()
                .put(pairsToJson(
                        new Pair<>("inbound", jsonArrayOf("tun-in")),
                        new Pair<>("action", "sniff")
                ))
                .put(pairsToJson(
                        new Pair<>("protocol", "dns"),
                        new Pair<>("action", "hijack-dns")
                ));
        // Direct exceptions come before every proxy or egress rule, so no broader suffix later in
        // the list can override them.
        JSONArray directHosts = collectHosts();
        if (directHosts.length() > 0) {
            routeRules.put(pairsToJson(
                    new Pair<>("domain", directHosts),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "direct")
            ));
        }
        routeRules.put(RuleFactory.localRouteRule());
        routeRules.put(pairsToJson(
                new Pair<>("domain", new JSONArray(ALLOWED_OUTBOUNDS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(CAPTIVE_PORTAL_HOSTS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(APPLE_MICROSOFT_HOSTS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        // These suffixes are forced to "proxy" only when telegramRoute is set. Otherwise they fall
        // through to the remaining rules and the "proxy" final.
        if (telegramRoute) {
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray(BLOCKED_DOMAIN_SUFFIXES)),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "proxy")
            ));
            String marker = "[FireMarker.native] tag=sprint-tg-route-audit platform=android tg_canary_on=true tg_domain_route_target=proxy tg_dns_via=doh_tunnel domain_suffix_count="
                    + BLOCKED_DOMAIN_SUFFIXES.size()
                    + " claim_boundary=candidate_route_audit_not_app_usability event=fire_marker";
            // Logging failures here are swallowed, so a marker can never abort config building.
            try {
                Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(marker);
                }
            } catch (Exception ignored) {}
        }

        // Rejects UDP on port 443 for the given suffixes, and only when googleEgressRouting is
        // off.
        if (!quicRejectSuffixes.isEmpty() && !googleEgressRouting) {
            JSONArray quicSuffixes = new JSONArray();
            Iterator quicIterator = quicRejectSuffixes.iterator();
            while (quicIterator.hasNext()) {
                quicSuffixes.put((String) quicIterator.next());
            }
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", quicSuffixes),
                    new Pair<>("network", "udp"),
                    new Pair<>("port", httpsPort),
                    new Pair<>("action", "reject"),
                    new Pair<>("method", "default")
            ));
            String marker = "[FireMarker.native] tag=sprint30-reject-quic-googlevideo-rule-loaded platform=android domain_suffix_count="
                    + quicRejectSuffixes.size()
                    + " network=udp port=443 method=default rule_routing=false event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }

        // When google_egress_route_suppressed is set, no google-egress rule or outbound is
        // emitted, so that traffic falls through to the later rules and ends on "proxy". The
        // "proxy" group then probes defaultProbeUrl instead of urlTestUrl.
        boolean noEgressNodes = googleEgressNodes.isEmpty();
        boolean egressSuppressed = egressOptions != null
                ? egressOptions.optBoolean("google_egress_route_suppressed", false) : false;
        if (egressSuppressed) {
            String marker = "[FireMarker.native] tag=vpn73-ge-route-suppressed-fallthrough platform=android ge_pool_size="
                    + googleEgressNodes.size()
                    + " reason=runtime_pool_dead_fallthrough_to_main_proxy event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }

        if (!noEgressNodes && !egressSuppressed) {
            // When cleanEgressActive is true, the clean group takes precedence over google-egress.
            // The outbound "google-egress-clean" is only emitted when cleanEgressNodes is
            // non-empty, so cleanEgressActive needs at least one clean node.
            if (googleEgressRouting || cleanEgressActive) {
                String egressGroup = cleanEgressActive ? "google-egress-clean" : "google-egress";
                routeRules.put(pairsToJson(
                        new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com").put("m.youtube.com")),
                        new Pair<>("action", "route"),
                        new Pair<>("outbound", egressGroup)
                ));
                String decision = "[FireMarker.native] tag=sprint33-video-egress-routing-decision platform=android chosen_egress_asn="
                        + (cleanEgressActive ? "as61112_dedicated_pending_verify" : "mixed_google_egress_group")
                        + " target_host_sni=googlevideo.com+m.youtube.com route_table_match=domain_suffix canary_flag_state=enabled outbound_group="
                        + egressGroup + " rule_routing=false dedicated_as61112_active=" + cleanEgressActive
                        + " asn_whitelist_verified=false pool_leg_count_alive=" + aliveLegCount
                        + " cdn_request_phase=route_table_decision event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(decision, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(decision);
                }
                String saturation = "[FireMarker.native] tag=sprint32-as61112-canary-saturation platform=android dedicated_active="
                        + cleanEgressActive + " pool_leg_count_alive=" + aliveLegCount + " saturation_guard_fired="
                        + (!cleanEgressActive && googleEgressRouting) + " min_alive_threshold=2 event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(saturation, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(saturation);
                }
            }
            // This rule comes after the one above, so when googleEgressRouting or
            // cleanEgressActive is set, googlevideo.com never reaches "vless-fb". An outbound
            // tagged "vless-fb" must be among the outbounds passed in.
            if (vlessFallback) {
                routeRules.put(pairsToJson(
                        new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com")),
                        new Pair<>("action", "route"),
                        new Pair<>("outbound", "vless-fb")
                ));
            }
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com").put("youtube.com")
                            .put("youtubekids.com").put("youtubeeducation.com").put("youtubegaming.com")
                            .put("withyoutube.com").put("youtu.be").put("ytimg.com").put("ggpht.com")
                            .put("youtube-nocookie.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("accounts.google.com").put("youtubei.googleapis.com")
                            .put("youtubeembeddedplayer.googleapis.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            try {
                String marker = "[FireMarker.native] tag=sprint33-video-egress-routing-decision platform=android target_family=innertube_player target_host_sni=youtubei.googleapis.com route_table_match=domain_exact outbound_group=google-egress pool_leg_count_alive="
                        + googleEgressNodes.size()
                        + " chosen_egress_asn=pool_selection_pending decision_scope=config_rule_emitted_not_request_hit join_key=session_id event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(marker);
                }
            } catch (Exception ignored) {}
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("www.google.com").put("google.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("yt3.googleusercontent.com").put("yt4.googleusercontent.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            // These narrower suffixes go to "proxy" and must stay ahead of the broad google-egress
            // suffix rule below. If they were moved after it, that rule would capture them.
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("mail.google.com").put("gmail.com")
                            .put("maps.google.com").put("maps.googleapis.com").put("play.google.com")
                            .put("play.googleapis.com").put("fcm.googleapis.com")
                            .put("firebase-settings.crashlytics.com").put("clients2.google.com")
                            .put("clients4.google.com").put("gvt1.com").put("chrome.google.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "proxy")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("google.com").put("googleapis.com")
                            .put("googleusercontent.com").put("gstatic.com").put("gmail.com").put("googlevideo.com")
                            .put("youtube.com").put("youtu.be").put("ytimg.com").put("ggpht.com")
                            .put("google-analytics.com").put("doubleclick.net").put("android.com")
                            .put("googletagmanager.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            // These address ranges catch connections that carry no sniffable domain.
            routeRules.put(pairsToJson(
                    new Pair<>("ip_cidr", new JSONArray().put("142.250.0.0/15").put("216.239.32.0/19")
                            .put("172.217.0.0/16").put("173.194.0.0/16").put("74.125.0.0/16")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
        }

        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", jsonArrayOf("facebook.com", "fbcdn.net", "instagram.com",
                        "cdninstagram.com", "messenger.com", "whatsapp.net", "whatsapp.com")),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "proxy")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("ip_cidr", jsonArrayOf("172.19.0.2/32")),
                new Pair<>("port", Integer.valueOf(853)),
                new Pair<>("action", "reject"),
                new Pair<>("method", "default")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("ip_is_private", Boolean.TRUE),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        // Route rules from routeConfig only see traffic that no built-in rule above matched,
        // including the private-address rule.
        for (int i = 0, n = routeConfig.routeRules.length(); i < n; i++) {
            routeRules.put(routeConfig.routeRules.getJSONObject(i));
        }

        // Non-numeric values fall back silently: tolerance becomes 200 ms, interval becomes "1m",
        // and idle_timeout is left out.
        Object tolerance = egressOptions != null ? egressOptions.opt("tolerance_ms") : null;
        Integer toleranceMs = tolerance instanceof Number ? ((Number) tolerance).intValue() : 200;
        Object interval = egressOptions != null ? egressOptions.opt("interval_ms") : null;
        String intervalText;
        if (interval instanceof Number) {
            // Milliseconds become whole seconds, truncated and raised to at least 1. For example,
            // 1500 gives "1s", 500 gives "1s" and 90000 gives "90s".
            long seconds = ((Number) interval).longValue() / 1000L;
            intervalText = (seconds < 1L ? 1L : seconds) + "s";
        } else {
            intervalText = "1m";
        }
        boolean interruptExisting = egressOptions != null
                ? egressOptions.optBoolean("interrupt_exist_connections", false) : false;
        Object idle = egressOptions != null ? egressOptions.opt("idle_timeout_s") : null;
        String idleTimeout;
        if (idle instanceof Number) {
            // Negative idle values clamp to "0s". When the key is absent or not a number, every
            // urltest group omits idle_timeout.
            long idleSeconds = ((Number) idle).longValue();
            idleTimeout = (idleSeconds < 0L ? 0L : idleSeconds) + "s";
        } else {
            idleTimeout = null;
        }

        // The default probe URL rotates every minute, seeded by the first egress node's tag (FNV-1a hash).
        List probeUrls = CollectionsKt.listOf("https://www.gstatic.com/generate_204",
                "https://connectivitycheck.gstatic.com/generate_204", "https://www.google.com/generate_204");
        JSONObject firstEgressNode = (JSONObject) CollectionsKt.firstOrNull(googleEgressNodes);
        String seed;
        // optString with a default never returns null, so the seed is only empty when there is no
        // egress node or it has no tag.
        if (firstEgressNode == null || (seed = firstEgressNode.optString("tag", "")) == null) {
            seed = "";
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // Negative clock readings are clamped to 0 before being divided into minutes.
        int epochMinute = (int) ((nowSeconds >= 0L ? nowSeconds : 0L) / 60);
        // -2128831035 and 16777619 are the 32-bit FNV offset basis and prime. The int multiply
        // wraps modulo 2^32, as FNV-1a requires.
        int seedHash = -2128831035;
        if (seed.length() != 0) {
            int hash = -2128831035;
            for (int i = 0, n = seed.length(); i < n; i++) {
                hash = (hash ^ seed.charAt(i)) * 16777619;
            }
            seedHash = hash;
        }
        // Both terms are masked to unsigned 32-bit values held in a long, so their sum cannot
        // overflow. For example, an unsigned hash of 10 and epoch minute 4 give 14 mod 3 = 2, the
        // third URL; a minute later, 15 mod 3 = 0, the first. Each minute therefore steps to the
        // next URL in turn, and the seed only shifts the starting point.
        String defaultProbeUrl = (String) probeUrls.get((int) Math.floorMod(
                (seedHash & 0xffffffffL) + (epochMinute & 0xffffffffL), (long) probeUrls.size()));

        // An override that names one of these hosts, lacks an http or https scheme or a host, or
        // fails to parse falls back to defaultProbeUrl. The host is compared in lower case.
        Set rejectedProbeHosts = SetsKt.setOf("cp.cloudflare.com", "1.1.1.1", "1.0.0.1", "one.one.one.one",
                "cloudflare.com", "www.cloudflare.com");
        String overrideRaw;
        String probeUrl;
        if (egressOptions != null && (overrideRaw = stringOrNull(egressOptions, "google_egress_probe_url")) != null) {
            probeUrl = StringsKt.trim((CharSequence) overrideRaw).toString();
        } else {
            probeUrl = null;
        }
        // An override that is blank after trimming also falls back. The override only reaches the
        // google-egress and google-egress-clean groups; the "proxy" group uses urlTestUrl or
        // defaultProbeUrl.
        if (probeUrl != null && probeUrl.length() != 0) {
            try {
                URI uri = new URI(probeUrl);
                String scheme = uri.getScheme();
                String schemeLower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
                String host = uri.getHost();
                String hostLower = host != null ? host.toLowerCase(Locale.ROOT) : null;
                if (!Objects.equals(schemeLower, "http") && !Objects.equals(schemeLower, "https")
                        || hostLower == null || rejectedProbeHosts.contains(hostLower)) {
                    probeUrl = defaultProbeUrl;
                }
            } catch (Exception ex) {
                probeUrl = defaultProbeUrl;
            }
        } else {
            probeUrl = defaultProbeUrl;
        }

        // This block only prints a diagnostic line. The class is read from substrings of probeUrl,
        // and nothing here feeds back into the config.
        try {
            String pickedClass = StringsKt.contains(probeUrl, "connectivitycheck.gstatic.com", false) ? "connectivitycheck"
                    : StringsKt.contains(probeUrl, "www.gstatic.com", false) ? "gstatic"
                    : StringsKt.contains(probeUrl, "www.google.com", false) ? "google" : "other";
            int epochMin = (int) (nowSeconds / 60L);
            String overrideText;
            boolean fromOverride = egressOptions != null
                    && (overrideText = stringOrNull(egressOptions, "google_egress_probe_url")) != null
                    && overrideText.length() > 0;
            try {
                String probeLine = "[R11C-GE-Probe] native pickedClass=" + pickedClass + " epochMin=" + epochMin
                        + " seed=" + seed + " fromOverride=" + fromOverride;
                System.out.println((Object) probeLine);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}

        boolean interruptEgress = egressOptions != null
                ? egressOptions.optBoolean("google_egress_interrupt_exist_connections", false) : false;
        String proxyTestUrl = egressSuppressed ? defaultProbeUrl : urlTestUrl;

        JSONArray outbounds = new JSONArray();
        // Two or more nodes become a urltest group tagged "proxy", followed by the nodes
        // themselves. With zero or one node, proxyNodes is ignored and proxyOutbound is used
        // instead.
        if (proxyNodes != null && proxyNodes.size() > 1) {
            JSONArray nodeTags = new JSONArray();
            Iterator nodeIterator = proxyNodes.iterator();
            while (nodeIterator.hasNext()) {
                nodeTags.put(((JSONObject) nodeIterator.next()).getString("tag"));
            }
            JSONObject urlTest = pairsToJson(
                    new Pair<>("type", "urltest"),
                    new Pair<>("tag", "proxy"),
                    new Pair<>("outbounds", nodeTags),
                    new Pair<>("url", proxyTestUrl),
                    new Pair<>("interval", intervalText),
                    new Pair<>("tolerance", toleranceMs),
                    new Pair<>("interrupt_exist_connections", interruptExisting)
            );
            if (idleTimeout != null) {
                urlTest.put("idle_timeout", idleTimeout);
            }
            outbounds.put(urlTest);
            Iterator outboundIterator = proxyNodes.iterator();
            while (outboundIterator.hasNext()) {
                outbounds.put((JSONObject) outboundIterator.next());
            }
        } else {
            // Round-tripping through toString makes an independent copy, so renaming its tag to
            // "proxy" leaves the caller's proxyOutbound unchanged.
            outbounds.put(new JSONObject(proxyOutbound.toString()).put("tag", "proxy"));
            try {
                String originalTag = proxyOutbound.optString("tag");
                String gateLine = "[OutboundEmitGate] native single-fallback tag rewrite \u2192 proxy (originalTag="
                        + originalTag + ")";
                System.out.println((Object) gateLine);
            } catch (Exception ignored) {}
        }
        if (extraOutbounds != null) {
            for (Object extra : extraOutbounds) {
                outbounds.put((JSONObject) extra);
            }
        }

        if (!noEgressNodes && !egressSuppressed) {
            // A single egress node is copied and retagged "google-egress" directly, without a
            // urltest wrapper. The caller's node keeps its own tag.
            if (googleEgressNodes.size() <= 1) {
                outbounds.put(new JSONObject(((JSONObject) googleEgressNodes.get(0)).toString()).put("tag", "google-egress"));
            } else {
                JSONArray egressTags = new JSONArray();
                Iterator egressIterator = googleEgressNodes.iterator();
                while (egressIterator.hasNext()) {
                    egressTags.put(((JSONObject) egressIterator.next()).getString("tag"));
                }
                JSONObject urlTest = pairsToJson(
                        new Pair<>("type", "urltest"),
                        new Pair<>("tag", "google-egress"),
                        new Pair<>("outbounds", egressTags),
                        new Pair<>("url", probeUrl),
                        new Pair<>("interval", intervalText),
                        new Pair<>("tolerance", toleranceMs),
                        new Pair<>("interrupt_exist_connections", interruptEgress)
                );
                if (idleTimeout != null) {
                    urlTest.put("idle_timeout", idleTimeout);
                }
                outbounds.put(urlTest);
                Iterator outboundIterator = googleEgressNodes.iterator();
                while (outboundIterator.hasNext()) {
                    outbounds.put((JSONObject) outboundIterator.next());
                }
            }
        }

        if (cleanEgressActive && !cleanEgressNodes.isEmpty()) {
            if (cleanEgressNodes.size() <= 1) {
                outbounds.put(new JSONObject(((JSONObject) cleanEgressNodes.get(0)).toString()).put("tag", "google-egress-clean"));
            } else {
                JSONArray cleanTags = new JSONArray();
                Iterator cleanIterator = cleanEgressNodes.iterator();
                while (cleanIterator.hasNext()) {
                    cleanTags.put(((JSONObject) cleanIterator.next()).getString("tag"));
                }
                JSONObject urlTest = pairsToJson(
                        new Pair<>("type", "urltest"),
                        new Pair<>("tag", "google-egress-clean"),
                        new Pair<>("outbounds", cleanTags),
                        new Pair<>("url", probeUrl),
                        new Pair<>("interval", intervalText),
                        new Pair<>("tolerance", toleranceMs),
                        new Pair<>("interrupt_exist_connections", interruptEgress)
                );
                if (idleTimeout != null) {
                    urlTest.put("idle_timeout", idleTimeout);
                }
                outbounds.put(urlTest);
                Iterator outboundIterator = cleanEgressNodes.iterator();
                while (outboundIterator.hasNext()) {
                    outbounds.put((JSONObject) outboundIterator.next());
                }
            }
        }

        // The "direct" outbound is always emitted because the direct route rules above name it.
        outbounds.put(pairsToJson(
                new Pair<>("type", "direct"),
                new Pair<>("tag", "direct")
        ));

        // Guarantee that an outbound tagged "proxy" exists; otherwise fall back to direct.
        int outboundCount = outbounds.length();
        // Every "proxy" reference above needs an outbound with that tag: the route final, the rule
        // targets, and the ODoH and DoH detours. If none was emitted, a direct outbound named
        // "proxy" is appended so the configuration still resolves.
        for (int index = 0; ; index++) {
            if (index >= outboundCount) {
                outbounds.put(pairsToJson(
                        new Pair<>("type", "direct"),
                        new Pair<>("tag", "proxy")
                ));
                try {
                    System.out.println((Object) "[OutboundEmitGate] Layer B-2 fail-safe fired (no proxy tag emitted; appended direct fallback)");
                } catch (Exception ignored) {}
                break;
            }
            JSONObject outbound = outbounds.optJSONObject(index);
            if (Objects.equals(outbound != null ? outbound.optString("tag", "") : null, "proxy")) {
                break;
            }
        }

        String dnsFinal = routeConfig.finalTag;
        // The DNS final server is chosen in this order: dnsFinalOverride, then dns_odoh when ODoH
        // was built, then routeConfig.finalTag, then dns_proxy.
        if (dnsFinalOverride == null) {
            if (odohParsed != null) {
                dnsFinal = "dns_odoh";
            } else if (dnsFinal == null) {
                dnsFinal = "dns_proxy";
            }
        } else {
            dnsFinal = dnsFinalOverride;
        }
        String summary = VpnRouteConfig.buildSummaryMarker(routeConfig, dnsFinal, runtimeLabel());
        Log.i("FireMarker.native", StringsKt.removePrefix(summary, "[FireMarker.native] "));
        if (callback != null) {
            callback.invoke(summary);
        }

        // Traffic that matches no rule goes to "proxy". Domains in outbound server addresses are
        // resolved by dns_proxy, with TTLs rewritten to 3600 seconds.
        return pairsToJson(
                new Pair<>("dns", pairsToJson(
                        new Pair<>("final", dnsFinal),
                        new Pair<>("fakeip", null),
                        new Pair<>("rules", dnsRules.length() > 0 ? dnsRules : null),
                        new Pair<>("servers", dnsServers)
                )),
                new Pair<>("experimental", pairsToJson(
                        new Pair<>("cache_file", pairsToJson(
                                new Pair<>("enabled", Boolean.TRUE),
                                new Pair<>("path", "cache.db"),
                                new Pair<>("store_rdrc", Boolean.TRUE)
                        ))
                )),
                new Pair<>("log", pairsToJson(
                        new Pair<>("level", "warning"),
                        new Pair<>("timestamp", Boolean.TRUE)
                )),
                new Pair<>("inbounds", jsonArrayOf(inbounds)),
                new Pair<>("outbounds", outbounds),
                new Pair<>("route", pairsToJson(
                        new Pair<>("final", "proxy"),
                        new Pair<>("auto_detect_interface", Boolean.TRUE),
                        new Pair<>("default_domain_resolver", pairsToJson(
                                new Pair<>("server", "dns_proxy"),
                                new Pair<>("rewrite_ttl", 3600)
                        )),
                        new Pair<>("rule_set", ruleSetsArr),
                        new Pair<>("rules", routeRules)
                ))
        );
    }
}
