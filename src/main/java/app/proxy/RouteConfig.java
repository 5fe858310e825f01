package app.proxy;

import java.util.List;

import org.json.JSONArray;

/**
 * What VpnRouteConfig.buildConfig gives: its outcome (mode), the rules, DNS servers and rule sets
 * to merge into the profile, the final DNS tag, the domains kept and how many were dropped.
 */
public final class RouteConfig {
    public final String mode;
    public final JSONArray routeRules;
    public final JSONArray dnsRules;
    public final JSONArray dnsServers;
    public final JSONArray ruleSets;
    public final String finalTag;
    public final List liveDomains;
    public final int droppedCount;

    public RouteConfig(String mode, JSONArray routeRules, JSONArray dnsRules, JSONArray dnsServers,
                       JSONArray ruleSets, String finalTag, List liveDomains, int droppedCount) {
        this.mode = mode;
        this.routeRules = routeRules;
        this.dnsRules = dnsRules;
        this.dnsServers = dnsServers;
        this.ruleSets = ruleSets;
        this.finalTag = finalTag;
        this.liveDomains = liveDomains;
        this.droppedCount = droppedCount;
    }
}
