package app.proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {
    public static final OutboundBuilder instance = new OutboundBuilder();
    public static final String defaultOutbound = stringTable[13];
    public static final String defaultTag;
    public static final String backupTagPrefix;
    public static final String blockType;
    public static final String defaultNetwork;
    public static final String adKey;
    public static final String authKey;
    public static final String hostKey;
    public static final String defaultOutboundTag;
    public static final String amneziaWgType;
    public static final String defaultEncryption;
    public static final List appleMicrosoftHosts;
    public static final String dnsWhatsappTag;

    public final JSONObject buildVlessConfig(String str, int i, JSONObject jSONObject, List list, JSONObject jSONObject2, boolean z, String str2, String str3) throws ProxyConfigException, JSONException {
        // The primary endpoint is checked before anything is parsed; whether it is a loopback host
        // is passed into that check.
        if (!isValidEndpoint(str, i, isLoopbackHost(str))) {
            throw new IllegalArgumentException("invalid primary endpoint");
        }
        JSONObject defaultDohServer = defaultDohServer();
        // Missing fields become "" rather than null, so the check below is what rejects them.
        String string = jSONObject != null ? getNonBlankString(jSONObject, "uuid") : null;
        if (string == null) {
            string = "";
        }
        String strNormalizePath = normalizePath(jSONObject != null ? getNonBlankString(jSONObject, "wsPath") : null);
        String string2 = jSONObject != null ? getNonBlankString(jSONObject, "wsHost") : null;
        if (string2 == null) {
            string2 = "";
        }
        String string3 = jSONObject != null ? getNonBlankString(jSONObject, "sni") : null;
        if (string3 == null) {
            // SNI falls back to the WS host when not given.
            string3 = string2;
        }
        int iOptIntOrDefault = jSONObject != null ? optIntOrDefault(jSONObject, "rateLimitMbps", 0) : 0;
        String string4 = jSONObject != null ? getNonBlankString(jSONObject, hostKey) : null;
        // The defaultOutboundTag key is read only when the hostKey value is absent; if neither
        // normalizes, blockType is used.
        String string5 = (string4 == null && jSONObject != null) ? getNonBlankString(jSONObject, defaultOutboundTag) : null;
        String strNormalizeHttpsUrl = normalizeHttpsUrl(string4 != null ? string4 : string5);
        String str4 = strNormalizeHttpsUrl == null ? blockType : strNormalizeHttpsUrl;
        List<Endpoint> endpoints = resolveEndpoints(jSONObject, str, i, list);
        if (!isCustomNetworkEnabled(string, string2, string3) || endpoints.isEmpty()) {
            throw new IllegalArgumentException("invalid vless node config: missing uuid/wsHost/sni or usable endpoint");
        }
        ArrayList<JSONObject> outbounds = new ArrayList<>();
        int i2 = 0;
        for (Endpoint endpoint : endpoints) {
            // Tags are numbered from 1, in endpoint order: defaultTag + "1", defaultTag + "2", and
            // so on.
            i2++;
            outbounds.add(buildVlessOutbound(defaultTag + i2, endpoint.host, endpoint.port, string, string3, string2, strNormalizePath, jSONObject2, z));
        }
        // Only backup domains that pass the public host check get outbounds
        List<String> backupDomains = jsonArrayToList(jSONObject != null ? jSONObject.optJSONArray("backupDomains") : null);
        ArrayList<String> usableDomains = new ArrayList<>();
        for (String domain : backupDomains) {
            if (isPublicHost(domain, false)) {
                usableDomains.add(domain);
            }
        }
        // One outbound per backup domain and endpoint, using the domain as both SNI and WS host
        for (String domain : usableDomains) {
            for (Endpoint endpoint : endpoints) {
                // The tag combines backupTagPrefix, the domain's label before '.', a dash and the
                // endpoint host.
                String label = StringUtil.substringBefore(domain, '.');
                String host = endpoint.host;
                outbounds.add(buildVlessOutbound(backupTagPrefix + label + "-" + host, endpoint.host, endpoint.port, string, domain, domain, strNormalizePath, jSONObject2, z));
            }
        }
        ArrayList<String> hosts = new ArrayList<>(IterableUtil.collectionSize(endpoints));
        for (Endpoint endpoint : endpoints) {
            hosts.add(endpoint.host);
        }
        // The inbound receives every endpoint host followed by the DoH server.
        JSONObject tunInbound = buildTunInbound(ListUtil.plus(hosts, defaultDohServer.getString("server")));
        // A rate limit of zero or below, the default, leaves the field unset.
        if (iOptIntOrDefault > 0) {
            tunInbound.put("write_limit_mbps", iOptIntOrDefault);
        }
        // A lone outbound is retagged "proxy" and no list is passed. Otherwise the first outbound
        // keeps its numbered tag and the full list is passed.
        if (outbounds.size() == 1) {
            outbounds.get(0).put("tag", "proxy");
            return buildBaseConfig(this, defaultDohServer, outbounds.get(0), tunInbound, null, str4, str2, str3);
        }
        return buildBaseConfig(this, defaultDohServer, outbounds.get(0), tunInbound, outbounds, str4, str2, str3);
    }
}
