package app.proxy;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {
    public static volatile Context appContext;
    public static final OutboundBuilder INSTANCE = new OutboundBuilder();
    /**
     * Every constant below reads a fixed position of this array, so changing the array's order
     * shifts all of them.
     */
    public static final String[] strings = com.pelvalin.kaiLian.X.INSTANCE.i("com.pelvalin.wudistar");
    public static final String outboundType = OutboundBuilder.strings[0];
    public static final String wsProtocol = OutboundBuilder.strings[1];
    public static final String sessionLegType = OutboundBuilder.strings[2];
    public static final String hy2Type = OutboundBuilder.strings[3];
    public static final String sharedStringH = OutboundBuilder.strings[4];
    public static final String trojanType = OutboundBuilder.strings[5];
    public static final String sharedStringJ = OutboundBuilder.strings[6];
    public static final String alternateNodeType = OutboundBuilder.strings[7];
    public static final String sharedStringL = OutboundBuilder.strings[8];
    public static final String defaultFingerprint = OutboundBuilder.strings[9];
    public static final String sharedStringN = OutboundBuilder.strings[10];
    public static final String directTag = OutboundBuilder.strings[11];
    public static final String wsCdnTag = OutboundBuilder.strings[12];
    public static final String extraLegTag = OutboundBuilder.strings[13];
    public static final String sharedStringT;
    public static final String sharedStringU;
    public static final String sharedStringV;
    public static final String realityLegTag;
    public static final String defaultModeValue;
    public static final String innerLegTag;
    public static final String detouredLegTag;
    public static final String sharedStringAa;
    public static final String sharedStringAb;
    public static final String sharedStringAe;
    public static final String credentialKey;
    public static final String credentialLongKey;
    public static final String modeKey;
    public static final String sharedStringAi;
    public static final String sharedStringAj;
    public static final String sharedStringAk;
    public static final String sharedStringAl;
    public static final String sharedStringAm;
    public static final List sharedListAn;
    public static final List sharedListAp;
    public static final List sharedListAr;
    public static final List sharedListAs;
    public static final List defaultRqdList;
    public static final LinkedHashMap standbyAllowlist;
    public static final List sharedListAv;
    public static final StateRef stateRef;

    public final JSONObject buildConfig(JSONObject node, MarkerSink sink) throws NodeConfigException, JSONException {
        // getString and getInt throw JSONException when "lineIP" or "port" is missing or has the
        // wrong type. This happens before any other validation.
        String rawLineIp = node.getString("lineIP");
        String host = TextOps.trim(rawLineIp).toString();
        int port = node.getInt("port");
        String credentialKey = OutboundBuilder.credentialKey;
        String credential = node.optString(credentialKey, "");
        String nodeType = node.optString("nodeType", "");
        List preferredIps = parsePreferredIps(node.optJSONArray("overridePreferredIPs"));
        boolean loopback = isLoopbackHost(host);
        if (!isValidEndpoint(host, port, loopback)) {
            throw new IllegalArgumentException("invalid primary endpoint");
        }
        String rawFinalLeg = node.optString("dfl", "");
        String dnsFinalLeg = TextOps.trim(rawFinalLeg).toString();
        String requestedLeg;
        // The override is honored only when "dfl" is non-empty and is a key of standbyAllowlist.
        // Otherwise dnsFinalLeg becomes null. requestedLeg keeps the trimmed raw value so a
        // rejected request can still be logged.
        if (dnsFinalLeg.length() > 0 && standbyAllowlist.containsKey(dnsFinalLeg)) {
            requestedLeg = dnsFinalLeg;
        } else {
            requestedLeg = dnsFinalLeg;
            dnsFinalLeg = null;
        }
        // A marker is emitted only when a leg was requested: "applied" when allowlisted,
        // "rejected" otherwise. An empty "dfl" emits nothing.
        if (requestedLeg.length() > 0) {
            String overrideMarker;
            if (dnsFinalLeg != null) {
                overrideMarker = StringConcat.concat("[FireMarker.native] tag=vpn85-dns-final-leg-override platform=android outcome=applied leg=",
                        dnsFinalLeg, " detour=proxy event=fire_marker");
            } else {
                overrideMarker = "[FireMarker.native] tag=vpn85-dns-final-leg-override platform=android outcome=rejected reason=not_in_standby_allowlist event=fire_marker";
            }
            MarkerLog.emit(overrideMarker, "[FireMarker.native] ", "FireMarker.native", sink, overrideMarker);
        }
        // An alternate node returns early. It uses only "rf.vlessFb", "vc", "fpm", "srs", the
        // preferred IPs and an allowlisted "dfl". Relay, ps and tier data are ignored.
        boolean alternateNode = Objects.equals(nodeType, alternateNodeType);
        boolean vlessFallbackDefault = false;
        if (alternateNode) {
            JSONObject altFlags = node.optJSONObject("rf");
            boolean altVlessFallback = altFlags != null && altFlags.optBoolean("vlessFb", false) ? true : vlessFallbackDefault;
            JSONObject vc = node.optJSONObject("vc");
            JSONObject altFpm = node.optJSONObject("fpm");
            String altSrs = node.optString("srs", "");
            return buildAlternateNodeConfig(host, port, vc, preferredIps, altFpm, altVlessFallback, normalizeSrs(altSrs), dnsFinalLeg);
        }
        JSONObject relay = node.optJSONObject("relay");
        String cdnDomain;
        if (relay != null) {
            cdnDomain = optStringOrNull(relay, "cdnDomain");
        } else {
            cdnDomain = null;
        }
        int cdnPort = relay != null ? optPort(relay, "cdnPort", 443) : 443;
        int wsPort;
        if (relay != null) {
            wsPort = optPort(relay, "sk6WsPort", 80);
        } else {
            wsPort = 80;
        }
        String wsPath = normalizeWsPath(relay != null ? optStringOrNull(relay, "sk6WsPath") : null);
        // Without a relay object, or without the key, the node is treated as having a node-side
        // WebSocket.
        boolean hasSk6Ws = relay != null ? relay.optBoolean("hasSk6Ws", true) : true;
        boolean relayOnly = relay != null && relay.optBoolean("relayOnly", false);
        boolean originHidden = relay != null && relay.optBoolean("originHidden", false);
        // Direct is denied only when the relay explicitly sets allowDirect to false.
        boolean directDenied = relay != null && !relay.optBoolean("allowDirect", true);
        // Any one of these three relay flags removes both the direct leg and the node-direct
        // WebSocket leg.
        boolean suppressDirect = relayOnly || originHidden || directDenied;
        // The "st" envelope is only logged. No outbound is built from it.
        if (node.optJSONObject("st") != null) {
            Log.w("Np", "[cfg][w2-2b] received st envelope but client sunset \u2014 suppressing shadowtls outbound");
        }
        JSONObject innerConfig = node.optJSONObject("at");
        Log.i("Np",
                "[FireMarker.native] tag=android-tcn-marker-read tcn=" + node.optBoolean("tcn", false)
                + " event=fire_marker");
        AnytlsSettings anytlsSettings = AnytlsSettingsParser.parse(innerConfig);
        DialOptions dialOptions = DialOptionsParser.parse(node.optJSONObject("da"));
        JSONObject od = node.optJSONObject("od");
        OdSettings odSettings;
        // OdSettings exists only when both "pu" and "tu" are non-empty. "en" defaults to false.
        // The raw "od" object is still passed on unchanged.
        if (od != null) {
            String pu = od.optString("pu", "");
            if (pu.length() != 0) {
                String tu = od.optString("tu", "");
                if (tu.length() != 0) {
                    boolean enabled = od.optBoolean("en", false);
                    String puValue = od.optString("pu", "");
                    String tuValue = od.optString("tu", "");
                    odSettings = new OdSettings(puValue, tuValue, enabled);
                } else {
                    odSettings = null;
                }
            } else {
                odSettings = null;
            }
        } else {
            odSettings = null;
        }
        JSONArray psArray = node.optJSONArray("ps");
        if (psArray == null) {
            psArray = new JSONArray();
        }
        List fpList = parsePriorityList(node.optJSONArray("fp"));
        String mode = validateMode(optStringOrNull(node, modeKey));
        // A missing or rejected mode falls back to defaultModeValue.
        String effectiveMode = mode == null ? defaultModeValue : mode;
        List disabledLegs = stringList(node.optJSONArray("ds"));
        JSONObject ut = node.optJSONObject("ut");
        Iterable rqd = stringList(node.optJSONArray("rqd"));
        ArrayList requiredHosts = new ArrayList<>();
        List requiredList = requiredHosts;
        // Blank entries are dropped. If none are left, including when "rqd" is absent,
        // defaultRqdList is used.
        for (Object item : rqd) {
            if (!TextOps.isBlank((String) item)) {
                requiredHosts.add(item);
            }
        }
        if (requiredHosts.isEmpty()) {
            requiredList = defaultRqdList;
        }
        JSONObject flags = node.optJSONObject("flags");
        boolean googleVideoRoute = flags != null && flags.optBoolean("vlessFbGoogleVideoRouteExperiment", false);
        boolean videoEscapeHatch = flags != null && flags.optBoolean("videoEscapeHatchAS61112", false);
        boolean googleEgressClean = flags != null && flags.optBoolean("googleEgressCleanAs61112", false);
        boolean tgRouteAudit;
        if (flags != null) {
            // Only a JSON boolean true counts here. Unlike the optBoolean reads above, a string
            // "true" leaves tgRouteAudit false.
            tgRouteAudit = Objects.equals(flags.opt("tgRouteAudit"), Boolean.TRUE);
        } else {
            tgRouteAudit = false;
        }
        String rawCm = node.optString("cm", "");
        String cm = TextOps.trim(rawCm).toString();
        // A blank "cm" is passed on as null, not as an empty string.
        if (cm.length() == 0) {
            cm = null;
        }
        List lsd = stringList(node.optJSONArray("lsd"));
        String rawSrs = node.optString("srs", "");
        String srs = normalizeSrs(rawSrs);
        JSONObject fpm = node.optJSONObject("fpm");
        JSONObject rf = node.optJSONObject("rf");
        if (rf != null) {
            rf.optBoolean("anytls", false);
        }
        if (rf != null) {
            rf.optBoolean("shadowtls", false);
        }
        // The reality flag is only logged and does not change any leg.
        if (rf != null && rf.optBoolean("reality", false)) {
            Log.w("Np", "[G12] rf.reality=true on wire envelope but ignored \u2014 sing-box silent no-op (S20-A)");
        }
        boolean trojanFallback = rf != null && rf.optBoolean("trojan", false);
        boolean vlessFallback = rf != null && rf.optBoolean("vlessFb", false);
        String[] initialServers = new String[1];
        JSONObject base = baseConfig();
        // getString throws JSONException when the base config has no "server". This base server is
        // always the first entry of the server rules.
        initialServers[0] = base.getString("server");
        ArrayList servers = CollectionFactory.arrayListOf(initialServers);
        // If the decoded credential lacks either credential key, the getString and getLong calls
        // below throw JSONException.
        JSONObject credentialJson = decodeCredential(credential);
        boolean credentialBlank = TextOps.isBlank(credential);
        boolean hasCredential = !credentialBlank;
        String rawInnerToken;
        String trimmedInnerToken;
        if (innerConfig != null && (rawInnerToken = innerConfig.optString("innerToken", "")) != null) {
            trimmedInnerToken = TextOps.trim(rawInnerToken).toString();
        } else {
            trimmedInnerToken = null;
        }
        String innerToken = trimmedInnerToken == null ? "" : trimmedInnerToken;
        String rawInnerServer;
        String trimmedInnerServer;
        if (innerConfig != null && (rawInnerServer = innerConfig.optString("innerServer", "")) != null) {
            trimmedInnerServer = TextOps.trim(rawInnerServer).toString();
        } else {
            trimmedInnerServer = null;
        }
        String innerServer = trimmedInnerServer == null ? "" : trimmedInnerServer;
        int innerPort;
        if (innerConfig != null) {
            innerPort = innerConfig.optInt("innerPort", 0);
        } else {
            innerPort = 0;
        }
        // A complete inner ticket lets the inner leg dial its own server instead of the main one.
        boolean ticketInner = innerToken.length() > 0 && innerServer.length() > 0 && 1 <= innerPort && innerPort < 65536;
        // The inner leg can carry traffic either with its own ticket or with the main credential.
        boolean innerUsable = ticketInner || !credentialBlank;
        String wsToken;
        if (cdnDomain != null && !TextOps.isBlank(cdnDomain)) {
            String rawWsToken;
            if (relay != null && (rawWsToken = relay.optString("wsToken", "")) != null) {
                wsToken = TextOps.trim(rawWsToken).toString();
            } else {
                wsToken = null;
            }
            if (wsToken == null) {
                wsToken = "";
            }
        } else {
            wsToken = "";
        }
        boolean hasWsToken = wsToken.length() > 0;
        boolean wsUsable;
        // With a CDN domain the WebSocket leg can run on its own relay token or the main
        // credential. Without one it needs the main credential.
        if (cdnDomain != null && !TextOps.isBlank(cdnDomain)) {
            wsUsable = hasWsToken || !credentialBlank;
        } else {
            wsUsable = hasCredential;
        }
        JSONObject multiplex = multiplexConfig();
        // The same plainTls and multiplex objects are passed to every leg built below.
        Pair[] plainTlsPairs = new Pair[2];
        Boolean off = Boolean.FALSE;
        plainTlsPairs[0] = Pairs.to("enabled", off);
        plainTlsPairs[1] = Pairs.to("insecure", off);
        JSONObject plainTls = jsonOf(plainTlsPairs);
        // A node that forbids direct needs a non-blank CDN domain, because no other primary leg is
        // left. Loopback nodes are exempt because they return before the pool is built.
        if (suppressDirect && (cdnDomain == null || TextOps.isBlank(cdnDomain)) && !loopback) {
            throw new IllegalArgumentException("relay-only/origin-hidden SK6 node requires CDN relay domain");
        }
        // Primary direct outbound
        Pair[] directPairs = new Pair[9];
        String directTag = OutboundBuilder.directTag;
        directPairs[0] = Pairs.to("tag", directTag);
        String outboundType = OutboundBuilder.outboundType;
        directPairs[1] = Pairs.to("type", outboundType);
        directPairs[2] = Pairs.to("server", host);
        directPairs[3] = Pairs.to("server_port", port);
        directPairs[4] = Pairs.to(credentialKey, credentialJson.getString(credentialKey));
        String credentialLongKey = OutboundBuilder.credentialLongKey;
        directPairs[5] = Pairs.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
        directPairs[6] = Pairs.to("tls", plainTls);
        directPairs[7] = Pairs.to("multiplex", multiplex);
        // Connect timeouts differ by leg: 8s for direct and node-direct WebSocket, 15s through the
        // CDN, and 10s for the inner leg.
        directPairs[8] = Pairs.to("connect_timeout", "8s");
        JSONObject directOutbound = jsonOf(directPairs);
        String wsCdnTag = OutboundBuilder.wsCdnTag;
        JSONObject wsOutbound;
        // When a CDN domain is present, the CDN WebSocket leg is built and the node-direct
        // WebSocket leg is not, whatever suppressDirect and hasSk6Ws say.
        if (cdnDomain != null && !TextOps.isBlank(cdnDomain)) {
            // WebSocket leg through the CDN relay domain
            Pair tagPair = Pairs.to("tag", wsCdnTag);
            Pair typePair = Pairs.to("type", outboundType);
            String wsProtocol = OutboundBuilder.wsProtocol;
            Pair protocolPair = Pairs.to("protocol", wsProtocol);
            Pair serverPair = Pairs.to("server", cdnDomain);
            Pair portPair = Pairs.to("server_port", cdnPort);
            // The relay token replaces only the main credential string. The long credential field
            // is shared.
            String wsCredential = hasWsToken ? wsToken : credentialJson.getString(credentialKey);
            Pair[] wsPairs = new Pair[12];
            wsPairs[0] = tagPair;
            wsPairs[1] = typePair;
            wsPairs[2] = protocolPair;
            wsPairs[3] = serverPair;
            wsPairs[4] = portPair;
            wsPairs[5] = Pairs.to(credentialKey, wsCredential);
            wsPairs[6] = Pairs.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            Pair[] wsTlsPairs = new Pair[6];
            Pair[] utlsPairs = new Pair[2];
            Boolean on = Boolean.TRUE;
            Pair enabledPair = Pairs.to("enabled", on);
            Pair insecurePair = Pairs.to("insecure", off);
            Pair serverNamePair = Pairs.to("server_name", cdnDomain);
            utlsPairs[0] = Pairs.to("enabled", on);
            utlsPairs[1] = Pairs.to("fingerprint", fingerprintFor(fpm, wsProtocol, defaultFingerprint));
            wsTlsPairs[0] = enabledPair;
            wsTlsPairs[1] = insecurePair;
            wsTlsPairs[2] = serverNamePair;
            wsTlsPairs[3] = Pairs.to("utls", jsonOf(utlsPairs));
            // A WebSocket handshake is an HTTP/1.1 upgrade, so this leg offers only http/1.1 for
            // ALPN.
            wsTlsPairs[4] = Pairs.to("alpn", jsonArrayOf("http/1.1"));
            wsTlsPairs[5] = Pairs.to("record_fragment", on);
            wsPairs[7] = Pairs.to("tls", jsonOf(wsTlsPairs));
            wsPairs[8] = Pairs.to("multiplex", multiplex);
            wsPairs[9] = Pairs.to("tcp_fast_open", on);
            wsPairs[10] = Pairs.to("connect_timeout", "15s");
            wsPairs[11] = Pairs.to("ws_url", wsUrl(cdnPort, 443, cdnDomain, wsPath));
            wsOutbound = jsonOf(wsPairs);
        } else if (!suppressDirect && hasSk6Ws) {
            // WebSocket leg straight to the node
            Pair[] wsPairs = new Pair[11];
            String wsProtocol = OutboundBuilder.wsProtocol;
            wsPairs[0] = Pairs.to("tag", wsProtocol);
            wsPairs[1] = Pairs.to("type", outboundType);
            wsPairs[2] = Pairs.to("protocol", wsProtocol);
            wsPairs[3] = Pairs.to("server", host);
            wsPairs[4] = Pairs.to("server_port", wsPort);
            wsPairs[5] = Pairs.to(credentialKey, credentialJson.getString(credentialKey));
            wsPairs[6] = Pairs.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            wsPairs[7] = Pairs.to("tls", plainTls);
            wsPairs[8] = Pairs.to("multiplex", multiplex);
            wsPairs[9] = Pairs.to("connect_timeout", "8s");
            wsPairs[10] = Pairs.to("ws_url", wsUrl(wsPort, 80, host, wsPath));
            wsOutbound = jsonOf(wsPairs);
        } else {
            // This marker fires only for a node that allows direct but has no node-side WebSocket.
            // The suppressed case without a CDN domain has already thrown above.
            if (!suppressDirect && !hasSk6Ws) {
                String typeLabel = TextOps.isBlank(nodeType) ? "unknown" : nodeType;
                Pattern pattern = Pattern.compile("[^A-Za-z0-9_-]");
                // Characters outside [A-Za-z0-9_-] become "_", so "a b/c" is logged as "a_b_c".
                // take(32) then keeps at most 32 characters.
                String safeType = pattern.matcher(typeLabel).replaceAll("_");
                String skipMarker = "[FireMarker.native] tag=sprint53-fix2370-sk6ws-skip platform=android suppress_direct=false has_sk6ws=false node_type="
                        + TextOps.take(32, safeType) + " port=" + port + " event=fire_marker";
                // A logging or sink failure is swallowed so it cannot abort the build.
                try {
                    Log.i("Np", "[cfg][fix-2370] sk6-only node skip synthetic sk6-ws fallback");
                    Log.i("Np", skipMarker);
                    sink.invoke(skipMarker);
                } catch (Throwable ignored) {}
            }
            wsOutbound = null;
        }
        // A loopback node returns here with only a copy of the direct leg, retagged "proxy". The
        // string round-trip means the retagged object is a fresh parse and not the directOutbound
        // instance. No inner, ps, tier or fallback legs are built for loopback.
        if (loopback) {
            String directJson = directOutbound.toString();
            JSONObject proxyOutbound = new JSONObject(directJson).put("tag", "proxy");
            String[] ruleHosts = new String[2];
            ruleHosts[0] = host;
            ruleHosts[1] = base.getString("server");
            // The server rules for loopback cover just the node host and the base config's server.
            return assembleConfig(base, proxyOutbound, buildServerRules(CollectionFactory.listOf(ruleHosts)));
        }
        ArrayList innerLegs = new ArrayList<>();
        ArrayList pool = new ArrayList<>();
        JSONObject innerOutbound;
        if (innerConfig != null && isInnerLegConfigured(innerConfig)) {
            // Session leg that carries the inner outbound as its detour
            String domain = innerConfig.optString("domain");
            String sni = optStringOrNull(innerConfig, "sni");
            // Without "sni", the TLS server name is the domain. A missing "domain" yields an empty
            // string.
            String serverName = sni == null ? domain : sni;
            Pair[] legPairs = new Pair[9];
            legPairs[0] = Pairs.to("tag", innerLegTag);
            Pair[] legTlsPairs = new Pair[3];
            Pair[] legUtlsPairs = new Pair[2];
            String sessionLegType = OutboundBuilder.sessionLegType;
            Pair typePair = Pairs.to("type", sessionLegType);
            Pair serverPair = Pairs.to("server", domain);
            Pair portPair = Pairs.to("server_port", innerConfig.optInt("port"));
            Pair passwordPair = Pairs.to("password", innerConfig.optString("password"));
            Pair checkIntervalPair = Pairs.to("idle_session_check_interval", "30s");
            Pair idleTimeoutPair = Pairs.to("idle_session_timeout", "30m");
            Pair minIdlePair = Pairs.to("min_idle_session", 0);
            Boolean on = Boolean.TRUE;
            Pair enabledPair = Pairs.to("enabled", on);
            Pair serverNamePair = Pairs.to("server_name", serverName);
            legUtlsPairs[0] = Pairs.to("enabled", on);
            legUtlsPairs[1] = Pairs.to("fingerprint", fingerprintFor(fpm, sessionLegType, defaultFingerprint));
            legTlsPairs[0] = enabledPair;
            legTlsPairs[1] = serverNamePair;
            legTlsPairs[2] = Pairs.to("utls", jsonOf(legUtlsPairs));
            legPairs[1] = typePair;
            legPairs[2] = serverPair;
            legPairs[3] = portPair;
            legPairs[4] = passwordPair;
            legPairs[5] = checkIntervalPair;
            legPairs[6] = idleTimeoutPair;
            legPairs[7] = minIdlePair;
            legPairs[8] = Pairs.to("tls", jsonOf(legTlsPairs));
            JSONObject sessionLeg = jsonOf(legPairs);
            LinkedHashMap extras = new LinkedHashMap<>();
            // Parsed anytls settings take precedence. Defaults read from the raw inner config are
            // used only when parsing returned null.
            if (anytlsSettings != null) {
                putAnytlsSettings(extras, anytlsSettings);
            } else {
                putAnytlsDefaults(extras, innerConfig);
            }
            putAnytlsExtras(extras, innerConfig);
            putDialOptions(extras, dialOptions);
            // Extras are copied after the fixed fields. An extra with the same key as a fixed
            // field, such as tls, replaces it. With LinkedHashMap, later puts of a key win, so
            // dial options override the anytls values.
            for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
                sessionLeg.put((String) entry.getKey(), entry.getValue());
            }
            // The session leg is kept in innerLegs even when the inner outbound is later left out
            // of the pool by "ds" or by a missing credential.
            innerLegs.add(sessionLeg);
            Pair innerTagPair = Pairs.to("tag", detouredLegTag);
            Pair innerTypePair = Pairs.to("type", outboundType);
            // ticketInner switches the server, port and credential together. The long credential
            // field always comes from the main credential.
            Pair innerServerPair = Pairs.to("server", ticketInner ? innerServer : host);
            Pair innerPortPair = Pairs.to("server_port", ticketInner ? innerPort : port);
            String innerCredential = ticketInner ? innerToken : credentialJson.getString(credentialKey);
            Pair[] innerPairs = new Pair[10];
            innerPairs[0] = innerTagPair;
            innerPairs[1] = innerTypePair;
            innerPairs[2] = innerServerPair;
            innerPairs[3] = innerPortPair;
            innerPairs[4] = Pairs.to(credentialKey, innerCredential);
            innerPairs[5] = Pairs.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            innerPairs[6] = Pairs.to("detour", innerLegTag);
            innerPairs[7] = Pairs.to("tls", plainTls);
            innerPairs[8] = Pairs.to("multiplex", multiplex);
            innerPairs[9] = Pairs.to("connect_timeout", "10s");
            innerOutbound = jsonOf(innerPairs);
        } else {
            innerOutbound = null;
        }
        ArrayList psLegs = buildPsLegs(psArray, host, fpm, trojanFallback);
        ArrayList usableLegs = new ArrayList<>();
        for (Object leg : psLegs) {
            if (isUsableLeg((JSONObject) leg)) {
                usableLegs.add(leg);
            }
        }
        // Servers of every usable ps leg go into the server rules, including legs later dropped by
        // "ds".
        for (JSONObject leg : (ArrayList<JSONObject>) usableLegs) {
            String legServer = optStringOrNull(leg, "server");
            if (legServer != null) {
                servers.add(legServer);
            }
        }
        boolean directDisabled = disabledLegs.contains(directTag);
        // wsDisabled is matched against wsCdnTag for whichever WebSocket leg was built. The
        // node-direct variant is tagged wsProtocol but is dropped by the same entry.
        boolean wsDisabled = disabledLegs.contains(wsCdnTag);
        boolean innerDisabled = disabledLegs.contains(anytlsTag()) || disabledLegs.contains(anytlsInnerTag());
        disabledLegs.contains(extraLegTag);
        boolean trojanDisabled = disabledLegs.contains(trojanDisableTag());
        boolean hy2Disabled = disabledLegs.contains(hy2DisableTag());
        // Slot disabling applies only to indexed legs. Hy2 and other legs are dropped by type
        // through the flags above.
        Set disabledSlots = disabledIndexes(disabledLegs);
        ArrayList indexedLegs = new ArrayList<>();
        for (Object leg : usableLegs) {
            if (isIndexedLeg((JSONObject) leg)) {
                indexedLegs.add(leg);
            }
        }
        // Slots in the disabled list are 1-based
        IndexedIterable indexed = CollectionOps.withIndex(indexedLegs);
        ArrayList keptIndexed = new ArrayList<>();
        Iterator iterator = indexed.iterator();
        while (true) {
            IndexedIterator cursor = (IndexedIterator) iterator;
            if (!cursor.hasNext()) {
                break;
            }
            Object item = cursor.next();
            // IndexedItem.index() is 0-based and the disabled slots are 1-based. A slot of 2
            // removes the second indexed leg, which has index 1.
            if (!disabledSlots.contains(((IndexedItem) item).index() + 1)) {
                keptIndexed.add(item);
            }
        }
        int keptCapacity = Sizes.capacityOf(keptIndexed);
        ArrayList indexedOutbounds = new ArrayList<>(keptCapacity);
        for (IndexedItem item : (ArrayList<IndexedItem>) keptIndexed) {
            indexedOutbounds.add((JSONObject) item.value());
        }
        String hy2Type = OutboundBuilder.hy2Type;
        List hy2Legs;
        // Disabling hy2 empties this list. Hy2 legs are also kept out of otherLegs, so none reach
        // the pool.
        if (hy2Disabled) {
            hy2Legs = EmptyItems.INSTANCE;
        } else {
            ArrayList matching = new ArrayList<>();
            hy2Legs = matching;
            for (Object leg : usableLegs) {
                if (Objects.equals(((JSONObject) leg).optString("type"), hy2Type)) {
                    matching.add(leg);
                }
            }
        }
        // Other legs are usable legs that are neither indexed nor hy2. Trojan and session-type
        // legs are removed when their tags are disabled.
        ArrayList otherLegs = new ArrayList<>();
        for (Object leg : usableLegs) {
            JSONObject legJson = (JSONObject) leg;
            if (!isIndexedLeg(legJson) && !Objects.equals(legJson.optString("type"), hy2Type)) {
                if (trojanDisabled && Objects.equals(legJson.optString("type"), trojanType)) {
                    continue;
                }
                if (!innerDisabled || !Objects.equals(legJson.optString("type"), sessionLegType)) {
                    otherLegs.add(leg);
                }
            }
        }
        boolean wsInPool = wsOutbound != null && !wsDisabled && wsUsable;
        boolean innerInPool = innerOutbound != null && !innerDisabled && innerUsable;
        // Example: 2 kept indexed legs, the WebSocket leg pooled and the inner leg not pooled give
        // primaryCount 3. One hy2 leg makes withHy2Count 4. No other legs leaves fallbackCount at
        // 4, so rescue stays false.
        int primaryCount = indexedOutbounds.size() + (wsInPool ? 1 : 0) + (innerInPool ? 1 : 0);
        int withHy2Count = hy2Legs.size() + primaryCount;
        int fallbackCount = otherLegs.size() + withHy2Count;
        // Keep the direct leg when nothing else could carry traffic
        boolean rescue = !hasSk6Ws && fallbackCount == 0;
        // The direct leg enters the pool only with a non-blank credential and direct not
        // suppressed. Its host is added to the server rules only in that case.
        if (!suppressDirect && !credentialBlank && (!directDisabled || rescue)) {
            pool.add(directOutbound);
            servers.add(host);
        }
        // Before priority ordering, the pool runs: direct, WebSocket, indexed, inner, hy2, other.
        if (wsInPool) {
            pool.add(wsOutbound);
        }
        pool.addAll(indexedOutbounds);
        if (innerInPool) {
            pool.add(innerOutbound);
        }
        String innerLabel;
        if (innerInPool) {
            String prefix;
            if (ticketInner) {
                prefix = "ticket:";
            } else {
                prefix = "main:";
                // For the main-credential case, innerPort is overwritten only for the label. The
                // inner outbound was already built.
                innerPort = port;
            }
            innerLabel = LabelFormat.withNumber(innerPort, prefix);
        } else {
            innerLabel = "none";
        }
        String wsLabel = cdnDomain != null && !TextOps.isBlank(cdnDomain) && wsInPool ? hasWsToken ? "ticket" : "main"
                : "none";
        pool.addAll(hy2Legs);
        pool.addAll(otherLegs);
        ArrayList ordered = orderByPriority(pool, fpList);
        // The whole summary is best-effort. Any Throwable is dropped so diagnostics never block
        // the config.
        try {
            String directLegTag = directOutbound.optString("tag");
            boolean directInPool = false;
            for (Object leg : ordered) {
                if (Objects.equals(((JSONObject) leg).optString("tag"), directLegTag)) {
                    directInPool = true;
                    break;
                }
            }
            // The leg list is cut to 200 characters.
            String legs = TextOps.take(200, CollectionOps.joinToString(ordered, ",", null, null, new LegLabel(0), 30));
            if (TextOps.isBlank(legs)) {
                legs = "none";
            }
            int summaryCapacity = Sizes.capacityOf(ordered);
            ArrayList alpnSummaries = new ArrayList<>(summaryCapacity);
            for (JSONObject leg : (ArrayList<JSONObject>) ordered) {
                JSONObject tls = leg.optJSONObject("tls");
                if (tls == null) {
                    tls = new JSONObject();
                }
                JSONArray alpn = tls.optJSONArray("alpn");
                if (alpn == null) {
                    alpn = new JSONArray();
                }
                IntSpan range = Ranges.until(0, alpn.length());
                int alpnCapacity = Sizes.capacityOf(range);
                ArrayList alpnValues = new ArrayList<>(alpnCapacity);
                Iterator rangeIterator = range.iterator();
                while (((IntCursor) rangeIterator).hasNext()) {
                    alpnValues.add(alpn.optString(((IntCursor) rangeIterator).nextInt(), ""));
                }
                ArrayList nonBlankAlpn = new ArrayList<>();
                for (Object value : alpnValues) {
                    if (!TextOps.isBlank((String) value)) {
                        nonBlankAlpn.add(value);
                    }
                }
                int sanitizedCapacity = Sizes.capacityOf(nonBlankAlpn);
                ArrayList sanitizedAlpn = new ArrayList<>(sanitizedCapacity);
                for (String value : (ArrayList<String>) nonBlankAlpn) {
                    sanitizedAlpn.add(sanitizeTag(16, value));
                }
                JSONObject utls = tls.optJSONObject("utls");
                String fingerprint;
                if (utls != null) {
                    fingerprint = utls.optString("fingerprint");
                } else {
                    fingerprint = null;
                }
                if (fingerprint == null) {
                    fingerprint = "";
                }
                if (TextOps.isBlank(fingerprint)) {
                    // A leg without a utls fingerprint is labeled "noutls".
                    fingerprint = "noutls";
                }
                String fingerprintLabel = sanitizeTag(16, fingerprint);
                String legTag = leg.optString("tag");
                String tagLabel = sanitizeTag(24, legTag);
                alpnSummaries.add(new Trio(tagLabel, fingerprintLabel, sanitizedAlpn));
            }
            ArrayList withAlpn = new ArrayList<>();
            // Only legs that declare at least one non-blank ALPN value appear in alpn_legs.
            for (Object summary : alpnSummaries) {
                if (!((Collection) ((Trio) summary).third).isEmpty()) {
                    withAlpn.add(summary);
                }
            }
            String alpnJoined = TextOps.take(200, CollectionOps.joinToString(withAlpn, ",", null, null, new JoinTransforms(28), 30));
            String alpnLegs = TextOps.isBlank(alpnJoined) ? "none" : alpnJoined;
            int poolSize = ordered.size();
            String nodeTypeLabel = sanitizeTag(32, nodeType);
            String suppressionMarker = new StringBuilder()
                    .append("[FireMarker.native] tag=vpn218-sk6direct-suppression platform=android alpn_legs=")
                    .append(alpnLegs).append(" disable_requested=").append(directDisabled).append(" has_sk6ws=").append(hasSk6Ws)
                    .append(" suppress_direct=").append(suppressDirect).append(" other_fallback_count=").append(fallbackCount)
                    .append(" rescue_fired=").append(rescue).append(" sk6_credential=").append(hasCredential).append(" anytls_inner=")
                    .append(innerLabel).append(" ws_cdn=").append(wsLabel).append(" direct_in_pool=").append(directInPool)
                    .append(" pool_size=").append(poolSize).append(" legs=").append(legs).append(" node_type=").append(nodeTypeLabel)
                    .append(" event=fire_marker").toString();
            Log.i("Np", suppressionMarker);
            sink.invoke(suppressionMarker);
        } catch (Throwable ignored) {}
        // This check comes after the summary marker, so a collapsed pool is still logged with
        // pool_size=0 before the build fails. It also guarantees that CollectionOps.first(ordered)
        // at the return has an element.
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("no usable anti-blocking fallback candidates");
        }
        JSONArray vw = node.optJSONArray("vw");
        if (vw == null) {
            vw = new JSONArray();
        }
        JSONObject auditUt = node.optJSONObject("ut");
        JSONObject auditGeTiers;
        if (auditUt != null) {
            auditGeTiers = auditUt.optJSONObject("ge_tiers");
        } else {
            auditGeTiers = null;
        }
        JSONArray auditTiers;
        if (auditGeTiers != null) {
            auditTiers = auditGeTiers.optJSONArray("tiers");
        } else {
            auditTiers = null;
        }
        int tierCount;
        if (auditTiers != null) {
            tierCount = auditTiers.length();
        } else {
            tierCount = 0;
        }
        LinkedHashMap kindCounts = new LinkedHashMap<>();
        for (int index = 0; index < tierCount; index++) {
            if (auditTiers != null) {
                JSONObject tier = auditTiers.optJSONObject(index);
                if (tier != null) {
                    // A tier without "kind" is counted as "unknown". Tiers
                    // [{kind:a},{kind:a},{kind:b}] give {a=2,b=1}. Non-object entries are skipped.
                    String kind = tier.optString("kind", "unknown");
                    Integer count = (Integer) kindCounts.get(kind);
                    int countValue;
                    if (count != null) {
                        countValue = count;
                    } else {
                        countValue = 0;
                    }
                    countValue++;
                    kindCounts.put(kind, countValue);
                }
            }
        }
        String unknownCountry = "unknown";
        int schemaVersion = -1;
        // schemaVersion comes from "ge_tiers" first, then from "ut", and is -1 when neither has
        // it.
        if (auditGeTiers != null) {
            schemaVersion = auditGeTiers.optInt("schemaVersion", -1);
        } else if (auditUt != null) {
            schemaVersion = auditUt.optInt("schemaVersion", -1);
        }
        String advertisedKinds = CollectionOps.joinToString(kindCounts.entrySet(), ",", null, null, new JoinTransforms(29), 30);
        int vwCount = vw.length();
        Log.i("Np",
                androidx.media3.common.e.f("[GeTiersAudit] envelope advertised: {", advertisedKinds, "} ge_tier_count=", tierCount,
                " vw_count=").append(vwCount).append(" schema_version=").append(schemaVersion).toString());
        String auditMarker = "[FireMarker.native] tag=sprint28-w4-native-getiers-audit platform=android ge_tier_count=" + tierCount
                + " advertised_kinds={" + advertisedKinds + "} vw_count=" + vwCount + " schema_version=" + schemaVersion
                + " event=fire_marker";
        Log.i("Np", auditMarker);
        sink.invoke(auditMarker);
        F1Evaluation f1 = evaluateF1(node);
        boolean f1Active = f1.isActive();
        String f1Reason = f1.reason();
        // Empty F1 fields are logged as "empty" or "unknown" so the marker never has a blank
        // value.
        String slug = f1.slug.length() == 0 ? "empty" : f1.slug;
        String simState = f1.simState.length() == 0 ? "unknown" : f1.simState;
        String countryIso = f1.countryIso.length() != 0 ? f1.countryIso : unknownCountry;
        int cidrCount = f1.cidrs().size();
        StringBuilder f1Builder = new StringBuilder("[FireMarker.native] tag=sprint28-w5-f1-evaluate platform=android active=");
        f1Builder.append(f1Active);
        f1Builder.append(" reason=");
        f1Builder.append(f1Reason);
        f1Builder.append(" slug=");
        LabelFormat.appendParts(f1Builder, slug, " sim_state=", simState, " country_iso=");
        String f1Marker = f1Builder.append(countryIso).append(" cidr_count=").append(cidrCount).append(" event=fire_marker").toString();
        MarkerLog.emit(f1Marker, "[FireMarker.native] ", "Np", sink, f1Marker);
        List vlessLeaves = buildVlessFallbackLeaves(vw, preferredIps, fpm, vlessFallback, f1);
        JSONObject tierUt = node.optJSONObject("ut");
        JSONObject geTiers;
        if (tierUt != null) {
            geTiers = tierUt.optJSONObject("ge_tiers");
        } else {
            geTiers = null;
        }
        JSONArray tierArray;
        if (geTiers != null) {
            tierArray = geTiers.optJSONArray("tiers");
        } else {
            tierArray = null;
        }
        GeTierBuild seeds = buildGeTiers(tierArray);
        int trojanCount = seeds.trojanCount;
        int realityCount = seeds.realityCount;
        GeTierBuild cleanEgress;
        if (googleEgressClean && tierArray != null) {
            cleanEgress = buildCleanEgressTiers(tierArray);
        } else {
            EmptyItems empty = EmptyItems.INSTANCE;
            cleanEgress = new GeTierBuild(empty, 0, 0, 0, empty);
        }
        int cleanEgressCount = cleanEgress.outbounds().size();
        // Clean egress is handed on as active only with the flag set and at least two outbounds.
        // With a single outbound it stays inactive.
        boolean cleanEgressActive = googleEgressClean && cleanEgressCount >= 2;
        // realityKind is realityLegTag without its first six characters. A tag shorter than six
        // characters would throw StringIndexOutOfBoundsException here.
        String realityKind = OutboundBuilder.realityLegTag.substring(6);
        // Kinds already built from the seeds are skipped by the fallback tiers
        LinkedHashSet builtKinds = new LinkedHashSet<>();
        if (realityCount > 0) {
            builtKinds.add(realityKind);
        }
        if (trojanCount > 0) {
            builtKinds.add(OutboundBuilder.trojanType);
        }
        if (seeds.hy2Count() > 0) {
            builtKinds.add(hy2Type);
        }
        GeTierBuild fallbackTiers = buildFallbackTiers(psArray, builtKinds, host, fpm);
        ArrayList geLeaves = new ArrayList<>();
        // Tier leaves are ordered seeds first, then fallback tiers, then vless fallback leaves.
        // Clean-egress outbounds stay in a separate list.
        geLeaves.addAll(seeds.outbounds());
        geLeaves.addAll(fallbackTiers.outbounds());
        geLeaves.addAll(vlessLeaves);
        if (!geLeaves.isEmpty()) {
            for (JSONObject leaf : (ArrayList<JSONObject>) geLeaves) {
                String leafServer = optStringOrNull(leaf, "server");
                if (leafServer != null) {
                    servers.add(leafServer);
                }
            }
        }
        // Clean-egress servers are added to the server rules even when fewer than two were built
        // and the feature is inactive.
        if (!cleanEgress.outbounds().isEmpty()) {
            for (JSONObject leaf : (List<JSONObject>) cleanEgress.outbounds()) {
                String leafServer = optStringOrNull(leaf, "server");
                if (leafServer != null) {
                    servers.add(leafServer);
                }
            }
        }
        // An empty tier pool does not fail the build. It only logs when tiers or "vw" entries were
        // advertised, and finishConfig then receives an empty geLeaves.
        if (geLeaves.isEmpty()) {
            int advertisedCount;
            if (tierArray != null) {
                advertisedCount = tierArray.length();
            } else {
                advertisedCount = 0;
            }
            int vwLength = vw.length();
            if (advertisedCount > 0 || vwLength > 0) {
                int seedBuilt = seeds.outbounds().size();
                int a9Built = fallbackTiers.outbounds().size();
                int vlessBuilt = vlessLeaves.size();
                StringBuilder emptyBuilder = androidx.media3.common.e.e("[FireMarker.native] tag=sprint28-w5-ge-pool-empty-fastfail platform=android advertised_ge_tier_count=",
                        advertisedCount, " vw_count=", vwLength, " bo_seed_built=");
                androidx.media3.common.e.k(emptyBuilder, seedBuilt, " a9_built=", a9Built, " vless_fb_built=");
                String emptyMarker = StringConcat.finish(emptyBuilder, vlessBuilt,
                        " reason=pool_collapsed_falls_through_to_main_proxy event=fire_marker");
                MarkerLog.emit(emptyMarker, "[FireMarker.native] ", "Np", sink, emptyMarker);
            }
        }
        JSONArray kindsArray;
        if (geTiers != null) {
            kindsArray = geTiers.optJSONArray("tiers");
        } else {
            kindsArray = null;
        }
        boolean tiersPresent;
        // Tiers count as present whenever "ge_tiers" is an object, even without a "tiers" array.
        if (geTiers != null) {
            tiersPresent = true;
        } else {
            tiersPresent = false;
        }
        int kindsCount;
        if (kindsArray != null) {
            kindsCount = kindsArray.length();
        } else {
            kindsCount = 0;
        }
        Pair[] telemetryPairs = new Pair[8];
        int vlessCount = vlessLeaves.size();
        telemetryPairs[0] = Pairs.to("platform", "android");
        telemetryPairs[1] = Pairs.to("kind_reality_ge_count", String.valueOf(realityCount));
        telemetryPairs[2] = Pairs.to("kind_trojan_ge_count", String.valueOf(trojanCount));
        telemetryPairs[3] = Pairs.to("kind_hy2_ge_count", String.valueOf(seeds.hy2Count()));
        telemetryPairs[4] = Pairs.to("kind_vless_fb_ge_count", String.valueOf(vlessCount));
        telemetryPairs[5] = Pairs.to("envelope_ge_tiers_present", String.valueOf(tiersPresent));
        telemetryPairs[6] = Pairs.to("envelope_ge_tiers_kinds_count", String.valueOf(kindsCount));
        telemetryPairs[7] = Pairs.to("total_leaves", String.valueOf(geLeaves.size()));
        Telemetry.record(telemetryPairs);
        int hy2Count = seeds.hy2Count();
        int a9Reality = fallbackTiers.realityCount;
        int a9Trojan = fallbackTiers.trojanCount;
        int a9Hy2 = fallbackTiers.hy2Count();
        int totalLeaves = geLeaves.size();
        StringBuilder builtBuilder = androidx.media3.common.e.e("[FireMarker.native] tag=sprint28-w4-materializer-built-android platform=android kind_reality_ge_count=",
                realityCount, " kind_trojan_ge_count=", trojanCount, " kind_hy2_ge_count=");
        androidx.media3.common.e.k(builtBuilder, hy2Count, " kind_vless_fb_ge_count=", vlessCount, " a9_reality_ge_count=");
        androidx.media3.common.e.k(builtBuilder, a9Reality, " a9_trojan_ge_count=", a9Trojan, " a9_hy2_ge_count=");
        String builtMarker = builtBuilder.append(a9Hy2).append(" envelope_ge_tiers_present=").append(tiersPresent)
                .append(" envelope_ge_tiers_kinds_count=").append(kindsCount).append(" total_leaves=").append(totalLeaves)
                .append(" event=fire_marker").toString();
        MarkerLog.emit(builtMarker, "[FireMarker.native] ", "FireMarker.native", sink, builtMarker);
        List seedSkips = seeds.skipped();
        // Fallback skips come first, then seed skips. A fallback skip with the same kind and index
        // as a seed skip is also reported as "bo_seed".
        for (Trio skip : (ArrayList<Trio>) CollectionOps.plus(fallbackTiers.skipped(), seedSkips)) {
            String kind = (String) skip.component1();
            String skipReason = (String) skip.component2();
            int kindIndex = ((Number) skip.component3()).intValue();
            List seedSkipList = seeds.skipped();
            String skipSource = "a9_fallback";
            for (Object entry : seedSkipList) {
                Trio seedSkip = (Trio) entry;
                if (Objects.equals(seedSkip.getFirst(), kind) && ((Number) seedSkip.third).intValue() == kindIndex) {
                    skipSource = "bo_seed";
                    break;
                }
            }
            String skipMarker = androidx.media3.common.e.g("[FireMarker.native] tag=sprint28-w4-materializer-kind-skip platform=android kind=",
                    kind, " skip_reason=", skipReason, " skip_source=").append(skipSource).append(" envelope_kind_index=")
                    .append(kindIndex).append(" event=fire_marker").toString();
            Log.i("Np", skipMarker);
            sink.invoke(skipMarker);
            String legTag = kind + "-ge";
            // pool_size here is the final number of tier leaves, not the pool size at the moment
            // of the skip.
            int currentPoolSize = geLeaves.size();
            String dispositionMarker = androidx.media3.common.e.g("[FireMarker.native] tag=sprint31-leg-disposition platform=android network=materializer leg_tag=",
                    legTag, " dispose_reason=materializer_dropped dispose_detail=", skipReason, "_").append(skipSource)
                    .append(" pool_size=").append(currentPoolSize).append(" event=fire_marker").toString();
            MarkerLog.emit(dispositionMarker, "[FireMarker.native] ", "FireMarker.native", sink, dispositionMarker);
        }
        if (seeds.hy2Count() > 0 || fallbackTiers.hy2Count() > 0) {
            String hy2TlsMarker = androidx.media3.common.e.c("[FireMarker.native] tag=sprint39-ge-hysteria2-tls-config-emit platform=android kind=hysteria2 hy2_ge_utls_attached=false hy2_ge_tls_server_name_set=true reality_ge_utls_attached=true bo_seed_hy2_count=",
                    seeds.hy2Count(), " a9_hy2_count=", fallbackTiers.hy2Count(), " event=fire_marker");
            MarkerLog.emit(hy2TlsMarker, "[FireMarker.native] ", "FireMarker.native", sink, hy2TlsMarker);
        }
        int psCount = psArray.length();
        for (int index = 0; index < psCount; index++) {
            JSONObject psNode = psArray.optJSONObject(index);
            if (psNode != null && Objects.equals(psNode.optString("type"), hy2Type)) {
                String admission = hy2Admission(psNode);
                // This marker only reports admission. Hy2 ps entries are not filtered here, and a
                // missing nodeId is logged as 0.
                String decision = Objects.equals(admission, "published") ? "include" : "exclude";
                String proof = hy2Proof(psNode);
                int nodeId = psNode.optInt("nodeId", 0);
                String admissionMarker = androidx.media3.common.e.g("[FireMarker.native] tag=vpn441-hy2-admission platform=android decision=",
                        decision, " reason=", admission, " proof=").append(proof).append(" per_node_id=").append(nodeId)
                        .append(" event=fire_marker").toString();
                MarkerLog.emit(admissionMarker, "[FireMarker.native] ", "FireMarker.native", sink, admissionMarker);
            }
        }
        // Presence markers so the registry sees every tag on this platform
        MarkerLog.emit("[FireMarker.native] tag=sprint31-leg-dial-outcome platform=android chosen_leg_tag=unknown outcome=unknown dialed_ip=registry site_host=registry ttfb_ms=0 total_ms=0 bytes_received=0 reality_session_age_ms=null event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-leg-dial-outcome platform=android chosen_leg_tag=unknown outcome=unknown dialed_ip=registry site_host=registry ttfb_ms=0 total_ms=0 bytes_received=0 reality_session_age_ms=null event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-reality-session-stats platform=android leg=reality-ge session_age_ms=0 bytes_in=0 bytes_out=0 rst_count=0 last_sample_ts=registry event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-reality-session-stats platform=android leg=reality-ge session_age_ms=0 bytes_in=0 bytes_out=0 rst_count=0 last_sample_ts=registry event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-reality-handshake-outcome platform=android leg=reality-ge attempt=0 outcome=unknown carrier=unknown duration_ms=0 failmode=registry event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-reality-handshake-outcome platform=android leg=reality-ge attempt=0 outcome=unknown carrier=unknown duration_ms=0 failmode=registry event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-real-videoplayback-outcome platform=android host_pool_attempts=0 chosen_leg_tag=unknown outcome=unknown http_code=0 bytes=0 ttfb_ms=0 failmode=registry signed=false event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-real-videoplayback-outcome platform=android host_pool_attempts=0 chosen_leg_tag=unknown outcome=unknown http_code=0 bytes=0 ttfb_ms=0 failmode=registry signed=false event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-tunnel-throughput-window platform=android axis=cloudflare_sustained host=speed.cloudflare.com chosen_leg_tag=unknown http_code=0 bytes_received=0 duration_ms=0 throughput_kbps=0 window_ms=0 failmode=registry exit_code=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-tunnel-throughput-window platform=android axis=cloudflare_sustained host=speed.cloudflare.com chosen_leg_tag=unknown http_code=0 bytes_received=0 duration_ms=0 throughput_kbps=0 window_ms=0 failmode=registry exit_code=0 event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-leg-throughput-delta platform=android probe_leg_tag=unknown production_leg_tag=unknown delta_kbps=0 attribution=registry probe_kbps=0 production_kbps=0 window_ms=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-leg-throughput-delta platform=android probe_leg_tag=unknown production_leg_tag=unknown delta_kbps=0 attribution=registry probe_kbps=0 production_kbps=0 window_ms=0 event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-first-connect-throughput-window platform=android chosen_leg_tag=unknown kbps=0 carrier_slug=unknown ttfb_ms=0 cold_start=true retransmit_count=0 sample_at_sec=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-first-connect-throughput-window platform=android chosen_leg_tag=unknown kbps=0 carrier_slug=unknown ttfb_ms=0 cold_start=true retransmit_count=0 sample_at_sec=0 event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-cronet-probe-outcome platform=android quic_attempted=false quic_error=registry fell_back_to_h2=false h2_success=false total_bytes=0 site_host=registry event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-cronet-probe-outcome platform=android quic_attempted=false quic_error=registry fell_back_to_h2=false h2_success=false total_bytes=0 site_host=registry event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint36-cronet-engine-init-outcome platform=android init_outcome=registry engine_class=registry exception_class=registry cause_chain_class=registry gms_availability_code=-1 gms_play_services_version=registry device_class=registry event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint36-cronet-engine-init-outcome platform=android init_outcome=registry engine_class=registry exception_class=registry cause_chain_class=registry gms_availability_code=-1 gms_play_services_version=registry device_class=registry event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-leg-disposition platform=android network=registry leg_tag=registry dispose_reason=unknown dispose_detail=none pool_size=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-leg-disposition platform=android network=registry leg_tag=registry dispose_reason=unknown dispose_detail=none pool_size=0 event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint31-vless-pool-leg-outcome platform=android worker_tag=registry cf_anycast_ip=registry error_class=other stage=unknown attempt_seq=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint31-vless-pool-leg-outcome platform=android worker_tag=registry cf_anycast_ip=registry error_class=other stage=unknown attempt_seq=0 event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint44-gms-reflection-step platform=android step=registry threw_at_step=registry exception_class=registry gms_availability_code=-1 engine_class=registry device_class=registry event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint44-gms-reflection-step platform=android step=registry threw_at_step=registry exception_class=registry gms_availability_code=-1 engine_class=registry device_class=registry event=registry_presence");
        MarkerLog.emit("[FireMarker.native] tag=sprint44-bind-retry-timing platform=android sdk_int=0 outcome=registry find_vpn_ms=-1 bind_syscall_ms=-1 total_ms=-1 total_ms_bucket=unknown exit_code=0 event=registry_presence",
                "[FireMarker.native] ", "FireMarker.native", sink,
                "[FireMarker.native] tag=sprint44-bind-retry-timing platform=android sdk_int=0 outcome=registry find_vpn_ms=-1 bind_syscall_ms=-1 total_ms=-1 total_ms_bucket=unknown exit_code=0 event=registry_presence");
        // The first ordered leg becomes the main outbound. servers may hold duplicates, since it
        // is a plain list.
        return finishConfig(base, (JSONObject) CollectionOps.first(ordered), buildServerRules(servers), ordered, innerLegs, effectiveMode, od,
                odSettings, srs, geLeaves, ut, sink, requiredList, googleVideoRoute, videoEscapeHatch, tgRouteAudit,
                cleanEgress.outbounds(), cleanEgressActive, cleanEgressCount, dnsFinalLeg, cm, lsd);
    }
}
