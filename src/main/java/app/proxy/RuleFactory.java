/*
 * Builds DNS and route rules that send each host in OutboundBuilder.additionalHosts to the "local"
 * server and the "direct" outbound. Each call wraps the hosts in a new JSONArray, so a rule holds
 * the hosts as they were at that call.
 */
package app.proxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules for OutboundBuilder.additionalHosts: they resolve through the "local" DNS server and
 * connect through "direct".
 */
public final class RuleFactory {

    public static JSONObject dnsRule() throws JSONException {
        return new JSONObject().put("domain", new JSONArray(OutboundBuilder.additionalHosts)).put("server", "local");
    }

    public static JSONObject routeRule() throws JSONException {
        return new JSONObject().put("domain", new JSONArray(OutboundBuilder.additionalHosts))
                .put("action", "route").put("outbound", "direct");
    }

    /**
     * Alias of dnsRule; each call builds a new, equal rule.
     */
    public static JSONObject localDnsRule() throws JSONException {
        return dnsRule();
    }

    /**
     * Alias of routeRule, built afresh on each call.
     */
    public static JSONObject localRouteRule() throws JSONException {
        return routeRule();
    }
}
