package app.proxy;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {

    public static volatile Context appContext;
    public static final OutboundBuilder INSTANCE = new OutboundBuilder();
    public static final String[] stringTable = com.pelvalin.kaiLian.X.INSTANCE.loadStrings("com.pelvalin.wudistar");
    public static final String tableEntry3 = OutboundBuilder.stringTable[3];
    public static final String tableEntry4 = OutboundBuilder.stringTable[4];
    public static final String tableEntry5 = OutboundBuilder.stringTable[5];
    public static final String tableEntry9 = OutboundBuilder.stringTable[9];
    public static final String tableEntry10 = OutboundBuilder.stringTable[10];
    public static final String presetText;
    public static final String outboundTagPrefix;
    public static final String presetLabel;
    public static final String defaultUrl;
    public static final String presetValue;
    public static final String presetMarker;
    public static final String envelopeMarker;
    public static final String envelopeKey;
    public static final String profileTypeKey;
    public static final String defaultProfileType;
    public static final String workerProfileType;
    public static final String presetOption;
    public static final String urlKey;
    public static final String fallbackUrlKey;
    public static final String presetSetting;
    public static final String presetKey;
    public static final List builtInList;
    public static final List extraList;
    public static final List reservedList;
    public static final LinkedHashMap altDnsServers;
    public static final String presetName;
    public static final Holder holder;

    /**
     * Builds the profile JSON from a request. A worker profile is built when the profile type
     * equals workerProfileType, and a node profile otherwise. The requested log level is then
     * applied and the config is returned as a compact string.
     */
    public final String buildProfile(String requestJson, LogCallback sendLog) throws ConfigException, JSONException {
        JSONObject parsed = new JSONObject(requestJson);
        // The request is rejected before any other field is read unless envelopeKey holds
        // envelopeMarker.
        if (!JsonUtils.equalsValue(parsed.optString(envelopeKey), envelopeMarker)) {
            throw new IllegalArgumentException("missing Android native profile request envelope");
        }
        String srsPath = parsed.optString("srs", "");
        JsonUtils.checkNotNullExpressionValue(srsPath, "optString(...)");
        requireConfigPath(srsPath);
        // This diagnostic message is best effort. Any failure while formatting it is dropped, so
        // it never stops the profile from being built.
        try {
            JSONArray ds = parsed.optJSONArray("ds");
            JSONArray dsx = parsed.optJSONArray("fp");
            JSONObject utx = parsed.optJSONObject("ut");
            // A missing "ds" or "fp" array counts as zero entries and is logged as "[]".
            int dsCount = ds != null ? ds.length() : 0;
            int fpCount = dsx != null ? dsx.length() : 0;
            String dsText = CollectionUtils.join(MathUtils.max(0, dsCount), ",", null, null, new ArrayElementFormatter(ds, 0), 30);
            String dxText = CollectionUtils.join(MathUtils.max(0, fpCount), ",", null, null, new ArrayElementFormatter(dsx, 1), 30);
            String utText = utx != null ? utx.toString() : null;
            if (utText == null) {
                utText = "null";
            }
            String message = "[NativeParity] applied ds=[" + dsText + "] fp=[" + dxText + "] ut=" + utText + " platform=" + "android";
            sendLog.invoke(message);
        } catch (Exception e) {
        }
        JSONObject config;
        if (JsonUtils.equalsValue(parsed.optString(profileTypeKey, defaultProfileType), workerProfileType)) {
            JSONArray workers = parsed.optJSONArray("workers");
            JSONArray workers2 = workers == null ? new JSONArray() : workers;
            List overrides = parseEndpoints(parsed.optJSONArray("overridePreferredIPs"));
            String str = "";
            String srsPath2 = parsed.optString("srs", str);
            JsonUtils.checkNotNullExpressionValue(srsPath2, "optString(...)");
            String configPath = requireConfigPath(srsPath2);
            String defaultDohServer = parsed.optString("dfl", str);
            JsonUtils.checkNotNullExpressionValue(defaultDohServer, "optString(...)");
            String defaultDohServer2 = TextUtils.trim(defaultDohServer).toString();
            // The requested default DoH server is kept only when it is non-blank after trimming
            // and is a key of altDnsServers. Otherwise null is passed on.
            String defaultDohServer3 = defaultDohServer2.length() > 0 && altDnsServers.containsKey(defaultDohServer2) ? defaultDohServer2 : null;
            JSONObject routing = parsed.optJSONObject("rf");
            boolean vlessFallback = routing != null && routing.optBoolean("vlessFb", false);
            ArrayList output = new ArrayList<>();
            ArrayList allowList = new ArrayList<>();
            int length2 = workers2.length();
            // The URL comes from the first worker whose urlKey, or else fallbackUrlKey, normalizes
            // to a non-null value. Later workers never replace it, and defaultUrl stays only when
            // none qualifies.
            String selectedUrl = defaultUrl;
            int io = 0;
            boolean topSet = false;
            // Running counter that numbers every generated outbound tag across all workers.
            int tagIndex = 0;
            for (int index = 0; index < length2; index++) {
                JSONObject worker = workers2.optJSONObject(index);
                if (worker != null) {
                    JSONObject index2 = worker.optJSONObject("vc");
                    JSONObject oj = worker.optJSONObject("fpm");
                    getNonBlankString(worker, "cdnProvider");
                    String lastHost = index2 != null ? getNonBlankString(index2, "uuid") : null;
                    String uuid = lastHost == null ? str : lastHost;
                    String str9 = normalizePath(index2 != null ? getNonBlankString(index2, "wsPath") : null);
                    String workerHost = index2 != null ? getNonBlankString(index2, "wsHost") : null;
                    String host = workerHost == null ? str : workerHost;
                    String str10 = index2 != null ? getNonBlankString(index2, "sni") : null;
                    String sni2 = str10 == null ? host : str10;
                    // The largest rateLimitMbps over all workers wins. Workers without a "vc"
                    // object count as 0.
                    io = Math.max(io, index2 != null ? readInt(index2, "rateLimitMbps", 0) : 0);
                    String workerTag = index2 != null ? getNonBlankString(index2, urlKey) : null;
                    String str2;
                    if (workerTag == null) {
                        str2 = index2 != null ? getNonBlankString(index2, fallbackUrlKey) : null;
                    } else {
                        str2 = workerTag;
                    }
                    String str11 = normalizeHttpsUrl(str2);
                    if (!topSet && str11 != null) {
                        selectedUrl = str11;
                        topSet = true;
                    }
                    String str12 = worker.optString("ip");
                    JsonUtils.checkNotNullExpressionValue(str12, "optString(...)");
                    int workerPort = worker.optInt("port");
                    List endpoints = buildEndpoints(index2, str12, workerPort, overrides);
                    // Workers rejected here, or with no endpoints, add no hosts to allowList and
                    // use up no tag numbers.
                    if (isCustomNetworkEnabled(uuid, host, sni2) && !endpoints.isEmpty()) {
                        ArrayList endpointHosts = new ArrayList<>(CollectionHelpers.sizeOf(endpoints));
                        Iterator iterator = endpoints.iterator();
                        while (iterator.hasNext()) {
                            endpointHosts.add(((VlessEndpoint) iterator.next()).host);
                        }
                        // Endpoint hosts of every accepted worker are collected so the tun inbound
                        // can route them, together with the DNS server address.
                        allowList.addAll(endpointHosts);
                        for (VlessEndpoint endpoint : (List<VlessEndpoint>) endpoints) {
                            // Tags are numbered from 1 and keep counting across workers. For
                            // example, a first worker with 2 endpoints and 1 backup domain takes
                            // tags 1–4, and the next worker starts at 5.
                            tagIndex++;
                            JSONObject tunnel = buildVlessOutbound(outboundTagPrefix + tagIndex, endpoint.host, endpoint.port, uuid, sni2, host, str9, oj, vlessFallback);
                            output.add(tunnel);
                        }
                        Iterable iterablePath = parseStringList(index2 != null ? index2.optJSONArray("backupDomains") : null);
                        ArrayList values = new ArrayList<>();
                        for (Object element : iterablePath) {
                            if (isPublicHost((String) element, false)) {
                                values.add(element);
                            }
                        }
                        // Each accepted backup domain is paired with every endpoint of the worker,
                        // with the domain used as both SNI and host. These tunnels follow the
                        // primary ones in the output order.
                        for (String backupHost : (ArrayList<String>) values) {
                            for (VlessEndpoint endpoint2 : (List<VlessEndpoint>) endpoints) {
                                tagIndex++;
                                JSONObject tunnel2 = buildVlessOutbound(outboundTagPrefix + tagIndex, endpoint2.host, endpoint2.port, uuid, backupHost, backupHost, str9, oj, vlessFallback);
                                output.add(tunnel2);
                            }
                        }
                    }
                }
            }
            // A worker profile that yields no tunnel at all is rejected rather than built without
            // an outbound.
            if (output.isEmpty()) {
                throw new IllegalArgumentException("empty vless worker profile");
            }
            JSONObject dnsServerObject = defaultDohServer();
            String dnsServer = dnsServerObject.getString("server");
            JSONObject inbounds = buildTunInbound(CollectionUtils.addServerRoutes(allowList, dnsServer));
            // The write limit is only set when at least one worker gave a positive rate.
            if (io > 0) {
                inbounds.put("write_limit_mbps", io);
            }
            // A lone outbound is retagged "proxy" and passed without a list. With several
            // outbounds, the first is passed as the primary and the full list is passed as well.
            if (output.size() == 1) {
                JSONObject single = (JSONObject) output.get(0);
                single.put("tag", "proxy");
                config = buildBaseConfig(this, dnsServerObject, single, inbounds, null, selectedUrl, configPath, defaultDohServer3);
            } else {
                config = buildBaseConfig(this, dnsServerObject, (JSONObject) output.get(0), inbounds, output, selectedUrl, configPath, defaultDohServer3);
            }
        } else {
            config = buildNodeConfig(parsed, sendLog);
        }
        // UAT variants default to "info" and all others to "warning". The default only applies
        // when the request has no "logLevel".
        boolean isUat = Prefixes.isVariantEnabled("com.pelvalin.wudistar", ".uat", false);
        String level = "warning";
        String defaultLevel = isUat ? "info" : "warning";
        JSONObject logObject = config.optJSONObject("log");
        // The level is only written when the built config already has a "log" object.
        if (logObject != null) {
            String workingText = parsed.optString("logLevel", defaultLevel);
            JsonUtils.checkNotNullExpressionValue(workingText, "optString(...)");
            // Only known level names are passed through; anything else stays "warning".
            switch (workingText) {
                case "trace":
                    level = workingText;
                    break;
                case "debug":
                    level = workingText;
                    break;
                case "info":
                    level = workingText;
                    break;
                case "warn":
                    level = workingText;
                    break;
                case "error":
                    level = workingText;
                    break;
                case "fatal":
                    level = workingText;
                    break;
                case "panic":
                    level = workingText;
                    break;
                default:
                    break;
            }
            logObject.put("level", level);
        }
        try {
            String configWithoutDns = ConfigJsonWriter.toJson(config);
            Log.i("FireMarker.native", TextUtils.withPrefix(configWithoutDns, "[FireMarker.native] "));
            sendLog.invoke(configWithoutDns);
        } catch (Exception exception) {
        }
        // UAT variants also log the pretty-printed form of the same config.
        if (Prefixes.isVariantEnabled("com.pelvalin.wudistar", ".uat", false)) {
            try {
                String configWithoutLog = LogConfigWriter.toPrettyString(config);
                Log.i("FireMarker.native", TextUtils.withPrefix(configWithoutLog, "[FireMarker.native] "));
                sendLog.invoke(configWithoutLog);
            } catch (Exception exception2) {
            }
        }
        String profileText = config.toString();
        JsonUtils.checkNotNullExpressionValue(profileText, "toString(...)");
        return profileText;
    }

}
