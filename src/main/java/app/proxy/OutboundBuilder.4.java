package app.proxy;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds outbound JSON objects from node lists.
 */
public final class OutboundBuilder {

    public static volatile Context appContext;
    public static final OutboundBuilder INSTANCE = new OutboundBuilder();

    public static final String shadowsocksType = configStrings[2];
    public static final String hysteria2Type = configStrings[3];
    public static final String trojanType = configStrings[5];
    public static final String vlessType = configStrings[7];
    public static final String directType = configStrings[8];
    public static final String defaultFingerprint = configStrings[9];
    public static final String baseKey = configStrings[11];
    public static final String anytlsType = configStrings[12];
    public static final String dnsRoutingTag;
    public static final String defaultOutboundTag;
    public static final String vlessKindWithPrefix;
    public static final String defaultOutbound;
    public static final String defaultName;
    public static final String pathKey;
    public static final String authKey;
    public static final List allowedKinds;
    public static final List hostList;
    public static final LinkedHashMap altDnsServers;
    public static final String defaultEncryption;
    public static final LazyValue dnsRuleSet14;
    public static final LazyValue dnsRuleSet15;

    /**
     * Null or empty input gives an empty result with all counts at zero. Non-object entries and
     * kinds other than the three handled here are dropped without a skip record. Every other
     * rejection records the kind, a reason and the array index.
     */
    public static ParseResult parseOutbounds(JSONArray root) throws JSONException {
        if (root == null || root.length() == 0) {
            return new ParseResult(EmptyLists.INSTANCE, 0, 0, 0, EmptyLists.INSTANCE);
        }
        JSONArray outbounds = root;
        // Only the text after the first six characters of vlessKindWithPrefix is compared with
        // kind, so the VLESS branch below is selected by this value and not by vlessType.
        String directPrefix = vlessKindWithPrefix.substring(6);
        String sniServer = getDefaultVlessSni();
        String wsHost = getDefaultTlsSni();
        String flow = getVisionFlow();
        String obfs = getObfsType();
        String suffix = ((String) dnsRuleSet14.getValue());

        ArrayList tier1 = new ArrayList();
        ArrayList tier1Skip = new ArrayList();
        int vlessCount = 0;
        int trojanCount = 0;
        int hysteria2Count = 0;

        int size = outbounds.length();
        for (int i = 0; i < size; i++) {
            JSONObject entry = outbounds.optJSONObject(i);
            if (entry == null) continue;
            String kind = StringExt.trim(entry.optString("kind", "")).toString().toLowerCase(Locale.ROOT);
            JSONObject creds = entry.optJSONObject("outbound");
            Object valid = entry.opt("nodeId");
            // Only an Integer nodeId is used. A string, any other number type or a missing value
            // gives "x" in the tag.
            String node = valid instanceof Integer ? String.valueOf(((Number) valid).intValue()) : "x";

            if (kind.equals(directPrefix) || kind.equals(trojanType) || kind.equals(hysteria2Type)) {
                if (creds == null) {
                    tier1Skip.add(new SkippedOutbound(kind, "missing_outbound_credentials", i));
                    continue;
                }
                String server = getNonBlankString(creds, "server");
                int port = creds.optInt("server_port", 0);
                // optInt returns 0 when server_port is absent or not numeric, so the check for
                // values of 0 or below also rejects a missing port.
                if (server == null || StringExt.isBlank(server) || port <= 0) {
                    tier1Skip.add(new SkippedOutbound(kind, "missing_server_or_port", i));
                    continue;
                }

                if (kind.equals(directPrefix)) {
                    String uuid = getNonBlankString(creds, "uuid");
                    String pbk = getNonBlankString(creds, "public_key");
                    if (uuid == null || StringExt.isBlank(uuid) || pbk == null || StringExt.isBlank(pbk)) {
                        tier1Skip.add(new SkippedOutbound(kind, "missing_uuid_or_public_key", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    String realityShortId = getNonBlankString(creds, "short_id");

                    // When short_id is absent, an empty string is sent rather than leaving the key
                    // out. When server_name is absent, getDefaultVlessSni is used.
                    JSONObject tls = pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : sniServer), new Pair<>("insecure", Boolean.FALSE), new Pair<>("utls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("fingerprint", defaultFingerprint))), new Pair<>("reality", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("public_key", pbk), new Pair<>("short_id", realityShortId != null ? realityShortId : ""))));
                    JSONObject obj = pairsToJson(new Pair<>("tag", LogFormat.formatTag(kind, suffix, node)), new Pair<>("type", vlessType), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("uuid", uuid), new Pair<>("flow", flow), new Pair<>("tls", tls), new Pair<>("packet_encoding", "xudp"), new Pair<>("connect_timeout", "15s"));

                    // Counters rise only for outbounds that pass validation, so each count matches
                    // the entries of that type in tier1.
                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        vlessCount++;
                    } else {
                        tier1Skip.add(new SkippedOutbound(kind, "failed_outbound_validation", i));
                    }
                } else if (kind.equals(trojanType)) {
                    String password = getNonBlankString(creds, "password");
                    if (password == null || StringExt.isBlank(password)) {
                        tier1Skip.add(new SkippedOutbound(kind, "missing_password", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    JSONObject tls = pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : wsHost), new Pair<>("utls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("fingerprint", defaultFingerprint))), new Pair<>("alpn", jsonArrayOf("h2", "http/1.1")));
                    JSONObject obj = pairsToJson(new Pair<>("tag", LogFormat.formatTag(kind, suffix, node)), new Pair<>("type", trojanType), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("password", password), new Pair<>("tls", tls), new Pair<>("tcp_fast_open", Boolean.TRUE), new Pair<>("connect_timeout", "15s"));

                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        trojanCount++;
                    } else {
                        tier1Skip.add(new SkippedOutbound(kind, "failed_outbound_validation", i));
                    }
                } else if (kind.equals(hysteria2Type)) {
                    String password = getNonBlankString(creds, "password");
                    if (password == null || StringExt.isBlank(password)) {
                        tier1Skip.add(new SkippedOutbound(kind, "missing_password", i));
                        continue;
                    }
                    // Salamander obfuscation is mandatory for hysteria2.
                    JSONObject obfsObj = creds.optJSONObject("obfs");
                    String obfsTypeRaw = obfsObj != null ? getNonBlankString(obfsObj, "type") : null;
                    String obfsPassword = obfsObj != null ? getNonBlankString(obfsObj, "password") : null;
                    // The obfs type must equal getObfsType exactly, so a missing obfs object or
                    // type is rejected here as well.
                    if (!JsonUtils.areEqual(obfsTypeRaw, obfs) || obfsPassword == null || StringExt.isBlank(obfsPassword)) {
                        tier1Skip.add(new SkippedOutbound(kind, "missing_or_invalid_salamander_obfs", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    JSONObject obj = pairsToJson(new Pair<>("tag", LogFormat.formatTag(kind, suffix, node)), new Pair<>("type", hysteria2Type), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("password", password), new Pair<>("obfs", pairsToJson(new Pair<>("type", obfs), new Pair<>("password", obfsPassword))), new Pair<>("tls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : wsHost))), new Pair<>("connect_timeout", "15s"));

                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        hysteria2Count++;
                    } else {
                        tier1Skip.add(new SkippedOutbound(kind, "failed_outbound_validation", i));
                    }
                }
            }
        }

        return new ParseResult(tier1, vlessCount, trojanCount, hysteria2Count, tier1Skip);
    }

    /**
     * The array must be non-null. Tags are dnsRoutingTag, then a running index starting at 1, then
     * the suffix. The index runs across every endpoint in one call, so tags do not repeat within a
     * call. An endpoint with 2 hosts and 1 public backup domain yields 4 outbounds with indices 1
     * to 4.
     */
    public static List buildEndpoints(JSONArray array, List whitelistPairs, JSONObject defaultFpm, boolean enableGrpc, EndpointFilter endpointFilter) throws JSONException {
        if (array.length() == 0) {
            return EmptyLists.INSTANCE;
        }

        ArrayList results = new ArrayList();
        String suffix = (String) dnsRuleSet15.getValue();

        int outboundIndex = 0;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject endpoint = array.optJSONObject(i);
            if (endpoint == null) continue;

            JSONObject vc = endpoint.optJSONObject("vc");
            JSONObject endpointFpm = endpoint.optJSONObject("fpm");
            JSONObject fpmSettings = endpointFpm != null ? endpointFpm : defaultFpm;

            // Without vc, uuid and wsHost become empty strings and sni falls back to wsHost.
            String uuid = vc != null ? (getNonBlankString(vc, "uuid") != null ? getNonBlankString(vc, "uuid") : "") : "";
            String wsPath = normalizePath(vc != null ? getNonBlankString(vc, "wsPath") : null);
            String wsHost = vc != null ? (getNonBlankString(vc, "wsHost") != null ? getNonBlankString(vc, "wsHost") : "") : "";
            String sni = vc != null ? (getNonBlankString(vc, "sni") != null ? getNonBlankString(vc, "sni") : wsHost) : wsHost;

            List endpointHosts = resolveEndpoints(vc, endpoint.optString("ip"), endpoint.optInt("port"), whitelistPairs);
            // Filtering runs only when it is enabled and at least one range exists. Both range
            // bounds are inclusive. A host that parseIpv4ToLong cannot read as IPv4 gives null and
            // is always kept.
            if (endpointFilter.enabled && !((Collection) endpointFilter.ranges).isEmpty()) {
                // Drop endpoints whose IPv4 address falls inside one of the filtered ranges.
                List ranges = (List) endpointFilter.ranges;
                ArrayList filtered = new ArrayList();
                for (Object obj : endpointHosts) {
                    String host = ((VlessEndpoint) obj).host;
                    boolean isBad = false;
                    if (!ranges.isEmpty()) {
                        Long numericIp = parseIpv4ToLong(host);
                        if (numericIp != null) {
                            long ip = numericIp.longValue();
                            Iterator it = ranges.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Pair pair = (Pair) it.next();
                                long lower = ((Number) pair.getFirst()).longValue();
                                long upper = ((Number) pair.getSecond()).longValue();
                                if (lower <= ip && ip <= upper) {
                                    isBad = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isBad) {
                        filtered.add(obj);
                    }
                }
                endpointHosts = filtered;
            }
            // An endpoint produces outbounds only when isCustomNetworkEnabled accepts its uuid,
            // wsHost and sni and at least one host survives filtering. Otherwise it adds nothing,
            // and its backup domains are ignored too.
            if (isCustomNetworkEnabled(uuid, wsHost, sni) && !endpointHosts.isEmpty()) {
                Iterator it2 = endpointHosts.iterator();
                while (it2.hasNext()) {
                    VlessEndpoint ep2 = (VlessEndpoint) it2.next();
                    // The index is incremented before use, so the first tag ends in 1 and not 0.
                    int outboundIndex2 = outboundIndex + 1;
                    results.add(buildVlessOutbound(dnsRoutingTag + outboundIndex2 + suffix, ep2.host, ep2.port, uuid, sni, wsHost, wsPath, fpmSettings, enableGrpc));
                    outboundIndex = outboundIndex2;
                }

                // Only backup domains that pass isPublicHost are used. Each one is paired with
                // every remaining host and serves as both sni and wsHost for those outbounds.
                List allowedAddresses = parseStringList(vc != null ? vc.optJSONArray("backupDomains") : null);
                Iterable addressIterable = allowedAddresses;
                Collection publicAddresses = new ArrayList();
                Iterator it3 = addressIterable.iterator();
                while (it3.hasNext()) {
                    Object element = it3.next();
                    String address = (String) element;
                    if (isPublicHost(address, false)) {
                        publicAddresses.add(element);
                    }
                }
                Iterator it4 = ((List) publicAddresses).iterator();
                while (it4.hasNext()) {
                    String address2 = (String) it4.next();
                    for (VlessEndpoint ep : (List<VlessEndpoint>) endpointHosts) {
                        outboundIndex++;
                        results.add(buildVlessOutbound(dnsRoutingTag + outboundIndex + suffix, ep.host, ep.port, uuid, address2, address2, wsPath, fpmSettings, enableGrpc));
                    }
                }
            }
        }
        return results;
    }

    /**
     * A blank input becomes "unknown". Each character outside letters, digits, "_" and "-" is
     * replaced by one "_", so "a.b c" becomes "a_b_c" before the length limit is applied.
     */
    public static final String sanitizeTag(int maxLength, String raw) {
        if (StringExt.isBlank(raw)) raw = "unknown";
        Pattern compile = Pattern.compile("[^A-Za-z0-9_-]");
        String sanitized = compile.matcher(raw).replaceAll("_");
        return StringExt.limitLength(maxLength, sanitized);
    }

    public static String buildWsUrl(int serverPort, int defaultPort, String host, String path) {
        String portSuffix = serverPort == defaultPort ? "" : TextFormat.prefixed(serverPort, ":");
        return LogFormat.join("ws://", StringExt.containsText(host, ":", false) && !Prefixes.startsWith(host, "[", false) ? LogFormat.wrap("[", host, "]") : host, portSuffix, normalizePath(path));
    }

    /**
     * A missing or non-iterable "f" value gives an empty array. Entries whose URI cannot be parsed
     * or has no host are skipped. The exact host "localhost" is excluded, and duplicates keep only
     * their first position.
     */
    public static JSONArray collectHosts() {
        Object objOr;
        Object f = com.pelvalin.kaiLian.Rs.INSTANCE.characters("mobile").get("f");
        if (!(f instanceof Iterable)) {
            f = null;
        }

        Iterable resolvedIps = (Iterable) f;

        if (resolvedIps == null) {
            JSONArray ips = new JSONArray();
            return ips;
        }

        JSONArray ips2 = new JSONArray();
        Set seen = new LinkedHashSet();
        Iterator jniPath = resolvedIps.iterator();

        while (jniPath.hasNext()) {
            Object element = jniPath.next();

            try {
                // getHost returns null for text without an authority part, such as a bare name
                // with no scheme, so such entries are dropped below.
                objOr = new URI(String.valueOf(element)).getHost();
            } catch (Throwable e) {
                objOr = Results.initFailure(e);
            }

            // A failed parse is turned into null so it falls through the same blank-host check.
            if (objOr instanceof FailureMarker) objOr = null;

            String host = (String) objOr;

            if (host != null && !StringExt.isBlank(host)) {
                if (!host.equals("localhost")) {
                    if (seen.add(host)) {
                        ips2.put(host);
                    }
                }
            }
        }

        return ips2;
    }

    /**
     * A new object is built on each call, so callers may change the result without affecting other
     * callers.
     */
    public static JSONObject defaultDohServer() throws JSONException {
        return pairsToJson(new Pair<>("type", "https"), new Pair<>("server", "223.5.5.5"), new Pair<>("server_port", 443));
    }
}
