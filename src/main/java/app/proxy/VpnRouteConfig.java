/*
 * Builds JSON routing and DNS fragments from a RouteConfigRequest and reports on them. For the
 * "smart" mode it normalizes and validates the request's domains, then lists route rules, DNS
 * rules, one remote DNS server and any local rule sets not yet loaded. Any other mode gets an
 * emptyConfig that records the reason. routeRule and dnsRule are the shared JSON builders.
 * buildMarkerLog turns a finished RouteConfig into one log line, and resolveMode maps the device's
 * private DNS state onto the names in validModes.
 */
package app.proxy;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnRouteConfig {

    /**
     * These are all the values resolveMode can return, and buildMarkerLog reports anything outside
     * this set as "unknown".
     */
    public static final Set<String> validModes = SetsKt.setOf(new String[]{"off", "auto", "strict", "unsupported", "unknown"});

    /**
     * These suffixes are always routed through the proxy and resolved remotely, after the
     * request's own domains.
     */
    public static final List<String> proxyDomains = CollectionsKt.listOf(new String[]{"alpha-host.example", "bravo-host.example", "charlie-host.example", "delta-host.example", "echo-host.example", "foxtrot-host.example", "golf-host.example"});

    /**
     * A null or blank mode gives emptyConfig("absent"), and any trimmed mode other than "smart"
     * gives "unknown_mode". So " smart " is accepted, but "Smart" is not.
     */
    public static RouteConfig buildConfig(RouteConfigRequest options) throws JSONException {
        String normalized;
        if (options.mode != null) {
            normalized = StringsKt.trim(options.mode).toString();
        } else {
            normalized = null;
        }

        if (normalized == null) {
            normalized = "";
        }

        if (normalized.length() == 0) {
            return emptyConfig("absent");
        }
        if (!normalized.equals("smart")) {
            return emptyConfig("unknown_mode");
        }
        // Entries are handled in request order. A rejected entry adds to dropped, while a repeat
        // of an accepted host is skipped without counting.
        List domains = options.domains;
        ArrayList valid = new ArrayList();
        HashSet seen = new HashSet();
        int dropped = 0;

        domainLoop:
        for (Object domainObj : domains) {
            String domain = (String) domainObj;
            String trimmed = StringsKt.trim(domain).toString();
            Locale locale = Locale.ROOT;
            String lower = trimmed.toLowerCase(locale);
            char[] trailing = {'.'};

            CharSequence result;
            // Strip trailing dots
            stripDots:
            {
                // The scan runs back to the last non-dot character. An all-dot string becomes
                // empty and fails the length check below.
                for (int index = lower.length() - 1; index >= 0; --index) {
                    if (!ArraysKt.contains(trailing, lower.charAt(index))) {
                        result = lower.subSequence(0, index + 1);
                        break stripDots;
                    }
                }

                result = "";
            }
            String candidate = result.toString();
            if (StringsKt.startsWith(candidate, "www.", false)) {
                candidate = StringsKt.removePrefix(candidate, "www.");
            }

            String host = candidate;
            // Names up to 253 characters are allowed, and any colon rejects the entry, such as a
            // port suffix or an IPv6 literal.
            if (candidate.length() != 0 && candidate.length() <= 253 && !StringsKt.contains(candidate, ':', false)) {

                // split keeps empty labels, so "a..com" fails the label check. A single label such
                // as "localhost" is dropped because it has fewer than two labels.
                List labels = StringsKt.split(candidate, new char[]{'.'}, false, 0);
                if (labels.size() < 2) {
                    ++dropped;
                } else {
                    for (Object labelObj : labels) {
                        int labelValid;
                        checkLabel:
                        {
                            String label = (String) labelObj;
                            // Each label must have 1 to 63 characters, no leading or trailing
                            // hyphen, and only a-z, 0-9 or '-'. '{' and ':' come right after 'z'
                            // and '9', so the ranges below are inclusive.
                            if (label.length() != 0 && label.length() <= 63 && StringsKt.first(label) != '-' && StringsKt.last(label) != '-') {
                                labelValid = label.length();

                                for (int pos = 0; pos < labelValid; ++pos) {
                                    char c = label.charAt(pos);
                                    if (!('a' <= c && c < '{') && (!('0' <= c && c < ':') && c != '-')) {
                                        labelValid = 0;
                                        break checkLabel;
                                    }
                                }

                                labelValid = 1;
                            } else {
                                labelValid = 0;
                            }
                        }

                        // One bad label drops the whole domain, and the loop moves to the next
                        // entry.
                        if (labelValid == 0) {
                            ++dropped;
                            continue domainLoop;
                        }
                    }

                    // The top-level label must contain at least one letter
                    CharSequence topLabel = (CharSequence) CollectionsKt.last(labels);
                    for (int pos = 0; pos < topLabel.length(); ++pos) {
                        char c = topLabel.charAt(pos);
                        if ('a' <= c && c < '{') {
                            // A first-seen host is kept while fewer than 64 are held. Once the
                            // list is full, break leaves only this letter scan, so the entry,
                            // already added to seen, falls through to the dropped count below.
                            if (seen.add(host)) {
                                if (valid.size() >= 64) {
                                    break;
                                }

                                valid.add(host);
                            }
                            continue domainLoop;
                        }
                    }

                    ++dropped;
                }
            } else {
                ++dropped;
            }
        }

        // The routes go in this order: the request's suffixes if any were kept, the fixed
        // suffixes, TCP port 853 through the proxy, and the geoip-cn rule set sent direct.
        JSONArray routes = new JSONArray();
        if (!valid.isEmpty()) {
            routes.put(routeRule(new JSONArray(valid), "domain_suffix", "proxy"));
        }

        List<String> fixedDomains = proxyDomains;
        routes.put(routeRule(new JSONArray(fixedDomains), "domain_suffix", "proxy"));
        // This rule sends DNS-over-TLS traffic through the proxy, and buildMarkerLog looks for
        // exactly this shape to report dot853=proxy.
        JSONObject dotRule = (new JSONObject()).put("network", "tcp").put("port", 853);
        routes.put(dotRule.put("action", "route").put("outbound", "proxy"));
        routes.put(routeRule("geoip-cn", "rule_set", "direct"));
        // The DNS rules send both suffix lists to the remote server, then send the geosite-cn rule
        // set to the "dns_proxy" server.
        JSONArray dnsRules = new JSONArray();
        if (!valid.isEmpty()) {
            dnsRules.put(dnsRule(new JSONArray(valid)));
        }

        dnsRules.put(dnsRule(new JSONArray(fixedDomains)));
        JSONObject cnDnsRule = (new JSONObject()).put("rule_set", "geosite-cn").put("server", "dns_proxy");
        dnsRules.put(cnDnsRule);
        JSONArray dnsServers = new JSONArray();
        // This is the only server added here. Its tag matches the one dnsRule uses and the final
        // DNS tag passed to RouteConfig.
        JSONObject remoteServer = (new JSONObject()).put("tag", "dns_vpn93_remote").put("type", "https").put("server", "8.8.8.8").put("server_port", 443).put("detour", "proxy");
        dnsServers.put(remoteServer);
        JSONArray ruleSets = new JSONArray();
        // The loaded tags are copied so the caller's collection is not changed. add returns false
        // for a tag already present, so if "geoip-cn" is loaded, only geosite-cn is added, with
        // the path ruleSetDir + "/geosite-cn.srs".
        HashSet loaded = new HashSet(options.loadedRuleSets);
        for (Object setTagObj : CollectionsKt.listOf(new String[]{"geoip-cn", "geosite-cn"})) {
            String setTag = (String) setTagObj;
            // Only add rule sets that are not already loaded
            if (loaded.add(setTag)) {
                JSONObject ruleSet = (new JSONObject()).put("type", "local").put("format", "binary").put("tag", setTag);
                ruleSets.put(ruleSet.put("path", options.ruleSetDir + '/' + setTag + ".srs"));
            }
        }

        return new RouteConfig("smart", routes, dnsRules, dnsServers, ruleSets, "dns_vpn93_remote", valid, dropped);
    }

    /**
     * Any mode other than "smart" is labelled global, while outcome keeps the raw mode, such as
     * "absent".
     */
    public static String buildMarkerLog(RouteConfig config, String dnsFinal, String privDnsMode) {
        JSONArray routes = config.routeRules;
        String outcome = config.mode;
        String modeLabel;
        if (outcome.equals("smart")) {
            modeLabel = "smart";
        } else {
            modeLabel = "global";
        }

        String dot853;
        // Look for a route sending DNS-over-TLS (tcp/853) through the proxy
        checkDot:
        {
            // This scans every route for an object with network tcp, port 853, action route and
            // outbound proxy. optString gives "" and optInt gives -1 for missing keys, so partial
            // rules don't match, and entries that are not objects come back null.
            Iterable indices = RangesKt.until(0, routes.length());
            if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                IntIterator iterator = (IntIterator) indices.iterator();

                while (iterator.hasNext()) {
                    JSONObject it = routes.optJSONObject(iterator.nextInt());
                    if (it != null && Intrinsics.areEqual(it.optString("network"), "tcp") && it.optInt("port", -1) == 853 && Intrinsics.areEqual(it.optString("action"), "route")) {
                        String outbound = it.optString("outbound");
                        if (Intrinsics.areEqual(outbound, "proxy")) {
                            dot853 = "proxy";
                            break checkDot;
                        }

                    }
                }
            }

            // This is reached only when no route matched.
            dot853 = "none";
        }

        String privDns;
        // A state outside validModes, including null, is logged as "unknown".
        if (validModes.contains(privDnsMode)) {
            privDns = privDnsMode;
        } else {
            privDns = "unknown";
        }

        int routeCount = routes.length();
        int dnsRuleCount = config.dnsRules.length();
        int ruleSetCount = config.ruleSets.length();
        int liveCount = config.liveDomains.size();
        int droppedCount = config.droppedCount;
        // This is a single line of space-separated key=value pairs, and dnsFinal goes in exactly
        // as given.
        return "[FireMarker.native] tag=vpn93-smart-mode-config platform=android mode=" + modeLabel + " outcome=" + outcome + " routes=" + routeCount + " dns_rules=" + dnsRuleCount + " sets=" + ruleSetCount + " live=" + liveCount + " live_dropped=" + droppedCount + " dns_final=" + dnsFinal + " bundle=bd033df0639cb01d dot853=" + dot853 + " privdns=" + privDns + " event=fire_marker";
    }

    /**
     * The value can be a JSONArray of suffixes or a single rule-set tag, stored under the matcher
     * key.
     */
    public static JSONObject routeRule(Object value, String matcher, String outbound) throws JSONException {
        JSONObject rule = (new JSONObject()).put(matcher, value).put("action", "route").put("outbound", outbound);
        return rule;
    }

    /**
     * Each list is resolved by the remote server, with answers cached for 60 seconds and the DNS
     * cache turned off for these names.
     */
    public static JSONObject dnsRule(JSONArray domains) throws JSONException {
        JSONObject rule = (new JSONObject()).put("domain_suffix", domains).put("server", "dns_vpn93_remote").put("rewrite_ttl", 60).put("disable_cache", true);
        return rule;
    }

    /**
     * Below API 28 the result is always "unsupported", and a null state gives "unknown". An active
     * state with a non-empty specifier is "strict", an active state without one is "auto", and an
     * inactive state is "off".
     */
    public static String resolveMode(int sdkInt, Boolean privateDnsActive, String specifier) {
        if (sdkInt < Build.VERSION_CODES.P) {
            return "unsupported";
        }
        if (privateDnsActive == null) {
            return "unknown";
        }
        return !privateDnsActive ? "off" : (specifier != null && specifier.length() != 0 ? "strict" : "auto");
    }

    /**
     * The mode carries the reason, such as "absent" or "unknown_mode". Every array is empty, there
     * is no final DNS tag, and the dropped count is zero.
     */
    public static RouteConfig emptyConfig(String mode) {
        JSONArray routes = new JSONArray();
        JSONArray dnsRules = new JSONArray();
        JSONArray dnsServers = new JSONArray();
        JSONArray ruleSets = new JSONArray();
        List noDomains = CollectionsKt.emptyList();
        return new RouteConfig(mode, routes, dnsRules, dnsServers, ruleSets, null, noDomains, 0);
    }
}
