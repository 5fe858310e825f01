package app.proxy;

import org.json.JSONArray;

/**
 * The base rule sets, DNS rules and route rules a config starts from.
 */
public final class RuleSetConfig {
    public final JSONArray ruleSets;
    public final JSONArray dnsRules;
    public final JSONArray routeRules;

    public RuleSetConfig(JSONArray ruleSets, JSONArray dnsRules, JSONArray routeRules) {
        this.ruleSets = ruleSets;
        this.dnsRules = dnsRules;
        this.routeRules = routeRules;
    }
}
