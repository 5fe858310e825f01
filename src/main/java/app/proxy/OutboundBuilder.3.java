package app.proxy;

import android.content.Context;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Turns outbound descriptions from JSON arrays into validated proxy outbound objects.
public final class OutboundBuilder {
    public static volatile Context appContext;
    public static final String configString2 = OutboundBuilder.configStrings[2];
    public static final String hysteria2Type = OutboundBuilder.configStrings[3];
    public static final String trojanType = OutboundBuilder.configStrings[5];
    public static final String configString6 = OutboundBuilder.configStrings[6];
    public static final String vlessType = OutboundBuilder.configStrings[7];
    public static final String configString8 = OutboundBuilder.configStrings[8];
    public static final String defaultFingerprint = OutboundBuilder.configStrings[9];
    public static final String directType;
    public static final String extraConfigString;
    public static final List primaryList;
    public static final List secondaryList;
    public static final LazyValue dnsRuleSet14;
    public static final LazyValue dnsRuleSet15;

    /**
     * Only entries whose trimmed, lowercased kind equals "google-egress-clean-as61112" are
     * considered. Other kinds and non-object entries are skipped without a failure record. Every
     * other rejection adds an OutboundFailure carrying that lowercased kind, a reason and the
     * array index. Unlike parseNodeOutbounds, any number of outbounds of the same protocol may be
     * returned. The counts include only outbounds that passed isValidOutbound.
     */
    public static OutboundResult parseCleanOutbounds(JSONArray cleanArray) throws JSONException {
        if (cleanArray.length() == 0) {
            // Empty input returns zero counts before the host getters and the lazy dnsRuleSet14
            // value are read.
            return new OutboundResult(EmptyLists.INSTANCE, 0, 0, 0, EmptyLists.INSTANCE);
        }

        // The clean inner "type" must equal directType with its first six characters dropped, not
        // the full directType that node entries are compared to.
        String innerVlessType = directType.substring(6);
        String googleSni = getGoogleHost();
        String okSni = getOkBallHost();
        String flow = getVisionFlow();
        String hyObfsType = getObfsType();
        String cleanIphoneMarker = (String) dnsRuleSet14.getValue();
        List outbounds = new ArrayList();
        List failures = new ArrayList();
        int total = cleanArray.length();
        int vless = 0;
        int trojan = 0;
        int hysteria = 0;

        for (int i = 0; i < total; ++i) {
            JSONObject clean = cleanArray.optJSONObject(i);
            if (clean == null) {
                continue;
            }

            String kind = StringTools.trim(clean.optString("kind", "")).toString();
            kind = kind.toLowerCase(Locale.ROOT);
            if (!kind.equals("google-egress-clean-as61112")) {
                continue;
            }

            JSONObject innerOutbound = clean.optJSONObject("outbound");
            Object nodeId = clean.opt("nodeId");
            // Only an Integer nodeId becomes the tag suffix. A nodeId held as Long, Double or
            // String falls back to "x", so all such entries share one suffix.
            String nodeSuffix = nodeId instanceof Integer ? String.valueOf(((Number) nodeId).intValue()) : "x";
            if (innerOutbound == null) {
                failures.add(new OutboundFailure(kind, "missing_outbound_credentials", Integer.valueOf(i)));
                continue;
            }

            // Checks run in this order: missing outbound, missing inner type, server and port,
            // then the type-specific fields. An entry with an unknown type and no server therefore
            // reports missing_server_or_port.
            String innerType = StringTools.trim(innerOutbound.optString("type", "")).toString();
            innerType = innerType.toLowerCase(Locale.ROOT);
            if (innerType.length() == 0) {
                failures.add(new OutboundFailure(kind, "as61112_missing_inner_type", Integer.valueOf(i)));
                continue;
            }

            String server = getNonBlankString(innerOutbound, "server");
            int port = innerOutbound.optInt("server_port", 0);
            // optInt yields 0 for an absent or non-numeric server_port, so such entries fail here.
            // Only the lower bound of the port is checked.
            if (server != null && !StringTools.isBlank(server) && port > 0) {
                // The tag is built once per entry. Each protocol branch then prefixes it with
                // innerType.
                String tag = LogFormat.format(cleanIphoneMarker, nodeSuffix, "-as61112-clean");
                JSONObject outbound;
                if (innerType.equals(innerVlessType)) {
                    String uuid = getNonBlankString(innerOutbound, "uuid");
                    String publicKey = getNonBlankString(innerOutbound, "public_key");
                    String shortId = null;
                    if (uuid != null && !StringTools.isBlank(uuid) && publicKey != null && !StringTools.isBlank(publicKey)) {
                        String serverName = getNonBlankString(innerOutbound, "server_name");
                        // VLESS falls back to the Google host for SNI, while trojan and hysteria2
                        // fall back to the OK host.
                        if (serverName == null) {
                            serverName = googleSni;
                        }

                        // An absent short_id becomes "", so the reality block always carries a
                        // short_id key.
                        shortId = getNonBlankString(innerOutbound, "short_id");
                        if (shortId == null) {
                            shortId = "";
                        }

                        JSONObject reality = pairsToJson(new Pair<>("enabled", true), new Pair<>("public_key", publicKey), new Pair<>("short_id", shortId));
                        outbound = pairsToJson(
                                new Pair<>("tag", LogFormat.concat(innerType, tag)),
                                new Pair<>("type", vlessType),
                                new Pair<>("server", server),
                                new Pair<>("server_port", Integer.valueOf(port)),
                                new Pair<>("uuid", uuid),
                                new Pair<>("flow", flow),
                                new Pair<>("tls", pairsToJson(
                                        new Pair<>("enabled", Boolean.TRUE),
                                        new Pair<>("server_name", serverName),
                                        new Pair<>("insecure", Boolean.FALSE),
                                        new Pair<>("utls", pairsToJson(
                                                new Pair<>("enabled", Boolean.TRUE),
                                                new Pair<>("fingerprint", defaultFingerprint)
                                        )),
                                        new Pair<>("reality", reality)
                                )),
                                new Pair<>("packet_encoding", "xudp"),
                                new Pair<>("connect_timeout", "15s")
                        );
                        // Validation runs on the fully built object. A rejection is reported as
                        // failed_outbound_validation, not as a missing field.
                        if (isValidOutbound(outbound)) {
                            outbounds.add(outbound);
                            ++vless;
                            continue;
                        }

                        failures.add(new OutboundFailure(kind, "failed_outbound_validation", Integer.valueOf(i)));
                        continue;
                    }

                    // This is reached when either uuid or public_key is absent or blank. The
                    // failure does not say which one.
                    failures.add(new OutboundFailure(kind, "missing_uuid_or_public_key", Integer.valueOf(i)));
                    continue;
                }

                if (innerType.equals(trojanType)) {
                    String password = getNonBlankString(innerOutbound, "password");
                    if (password == null || StringTools.isBlank(password)) {
                        failures.add(new OutboundFailure(kind, "missing_password", Integer.valueOf(i)));
                        continue;
                    }

                    String serverName = getNonBlankString(innerOutbound, "server_name");
                    if (serverName == null) {
                        serverName = okSni;
                    }

                    outbound = pairsToJson(
                            new Pair<>("tag", LogFormat.concat(innerType, tag)),
                            new Pair<>("type", trojanType),
                            new Pair<>("server", server),
                            new Pair<>("server_port", Integer.valueOf(port)),
                            new Pair<>("password", password),
                            new Pair<>("tls", pairsToJson(
                                    new Pair<>("enabled", Boolean.TRUE),
                                    new Pair<>("server_name", serverName),
                                    new Pair<>("utls", pairsToJson(
                                            new Pair<>("enabled", Boolean.TRUE),
                                            new Pair<>("fingerprint", defaultFingerprint)
                                    )),
                                    new Pair<>("alpn", jsonArrayOf("h2", "http/1.1"))
                            )),
                            new Pair<>("tcp_fast_open", Boolean.TRUE),
                            new Pair<>("connect_timeout", "15s")
                    );
                    if (isValidOutbound(outbound)) {
                        outbounds.add(outbound);
                        ++trojan;
                        continue;
                    }

                    failures.add(new OutboundFailure(kind, "failed_outbound_validation", Integer.valueOf(i)));
                    continue;
                }

                // Hysteria2 needs a non-blank password and an obfs object whose type equals
                // hyObfsType and whose password is non-blank. The emitted obfs type is always
                // hyObfsType, never the raw input.
                if (innerType.equals(hysteria2Type)) {
                    String password = getNonBlankString(innerOutbound, "password");
                    if (password == null || StringTools.isBlank(password)) {
                        failures.add(new OutboundFailure(kind, "missing_password", Integer.valueOf(i)));
                        continue;
                    }

                    JSONObject obfs = innerOutbound.optJSONObject("obfs");
                    String obfsTypeValue = null;
                    String obfsPassword = null;
                    if (obfs != null) {
                        obfsTypeValue = getNonBlankString(obfs, "type");
                    }

                    if (obfs != null) {
                        obfsPassword = getNonBlankString(obfs, "password");
                    }

                    if (JsonUtils.equalsSafe(obfsTypeValue, hyObfsType) && obfsPassword != null && !StringTools.isBlank(obfsPassword)) {
                        String serverName = getNonBlankString(innerOutbound, "server_name");
                        if (serverName == null) {
                            serverName = okSni;
                        }

                        outbound = pairsToJson(
                                new Pair<>("tag", LogFormat.concat(innerType, tag)),
                                new Pair<>("type", hysteria2Type),
                                new Pair<>("server", server),
                                new Pair<>("server_port", Integer.valueOf(port)),
                                new Pair<>("password", password),
                                new Pair<>("obfs", pairsToJson(
                                        new Pair<>("type", hyObfsType),
                                        new Pair<>("password", obfsPassword)
                                )),
                                new Pair<>("tls", pairsToJson(
                                        new Pair<>("enabled", Boolean.TRUE),
                                        new Pair<>("server_name", serverName)
                                )),
                                new Pair<>("connect_timeout", "15s")
                        );
                        if (isValidOutbound(outbound)) {
                            outbounds.add(outbound);
                            ++hysteria;
                            continue;
                        }

                        failures.add(new OutboundFailure(kind, "failed_outbound_validation", Integer.valueOf(i)));
                    } else {
                        // This covers a missing obfs object, a wrong obfs type and a blank obfs
                        // password alike.
                        failures.add(new OutboundFailure(kind, "missing_or_invalid_salamander_obfs", Integer.valueOf(i)));
                    }
                } else {
                    // An unknown inner type is only reported once the server and port have passed.
                    failures.add(new OutboundFailure(kind, "as61112_unknown_inner_type", Integer.valueOf(i)));
                }
            } else {
                failures.add(new OutboundFailure(kind, "missing_server_or_port", Integer.valueOf(i)));
            }
        }

        return new OutboundResult(outbounds, vless, trojan, hysteria, failures);
    }

    /**
     * Returns at most one outbound per protocol. Protocols already present in singboxOutboundMap
     * are never added again, and the first valid entry in array order wins. Only validation
     * failures are recorded, with the protocol type as the failure kind. These entries are skipped
     * silently: non-objects, a blank server, a port of 0 or less, a missing uuid or public key, a
     * missing password, a bad obfs block, or a protocol already taken.
     */
    public static OutboundResult parseNodeOutbounds(JSONArray outboundArray, LinkedHashSet singboxOutboundMap, String fallbackHost, JSONObject singboxOutbound) throws JSONException {
        if (outboundArray.length() == 0) {
            return new OutboundResult(EmptyLists.INSTANCE, 0, 0, 0, EmptyLists.INSTANCE);
        }

        String innerVlessType = directType.substring(6);
        String googleSni = getGoogleHost();
        String okSni = getOkBallHost();
        String flow = getVisionFlow();
        String hyObfsType = getObfsType();
        String cleanIphoneMarker = (String) dnsRuleSet14.getValue();
        List outbounds = new ArrayList();
        List failures = new ArrayList();
        // Each protocol is taken at most once; protocols already in the set are skipped.
        boolean usedVless = singboxOutboundMap.contains(innerVlessType);
        boolean usedTrojan = singboxOutboundMap.contains(trojanType);
        boolean usedHysteria = singboxOutboundMap.contains(hysteria2Type);
        int total = outboundArray.length();
        int vlessCount = 0;
        int trojanCount = 0;
        int hysteriaCount = 0;

        for (int i = 0; i < total; ++i) {
            JSONObject outbound = outboundArray.optJSONObject(i);
            if (outbound == null) {
                continue;
            }

            String bufferName = outbound.optString("type");
            String server = getNonBlankString(outbound, "server");
            // The host is taken from "server", then "domain", then "host", then fallbackHost. If
            // all of them are blank, the entry is skipped.
            if (server == null) {
                server = getNonBlankString(outbound, "domain");
                if (server == null) {
                    server = getNonBlankString(outbound, "host");
                    if (server == null) {
                        server = fallbackHost;
                    }
                }
            }

            // Node entries carry the port under "port", not "server_port" as in the clean entries.
            int port = outbound.optInt("port", 0);
            if (StringTools.isBlank(server) || port <= 0) {
                continue;
            }

            JSONObject hysteriaOutbound;
            // The entry type is matched against the full directType here, while the used-set and
            // the tag use the shortened innerVlessType. usedVless is set only after validation
            // passes, so an invalid first VLESS entry lets a later one be tried.
            if (JsonUtils.equalsSafe(bufferName, directType) && !usedVless) {
                String uuid = getNonBlankString(outbound, "uuid");
                String publicKey = getNonBlankString(outbound, "public_key");
                String shortId = null;
                String serverNameValue = null;
                if (uuid != null && !StringTools.isBlank(uuid) && publicKey != null && !StringTools.isBlank(publicKey)) {
                    // For VLESS the SNI comes from dest.server, with googleSni as the fallback
                    // when dest is absent or its server is blank.
                    JSONObject dest = outbound.optJSONObject("dest");
                    if (dest != null) {
                        serverNameValue = getNonBlankString(dest, "server");
                        if (serverNameValue != null && StringTools.isBlank(serverNameValue)) {
                            serverNameValue = null;
                        }
                    }

                    if (serverNameValue == null) {
                        serverNameValue = googleSni;
                    }

                    shortId = getNonBlankString(outbound, "short_id");
                    if (shortId == null) {
                        shortId = "";
                    }

                    JSONObject reality = pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("public_key", publicKey), new Pair<>("short_id", shortId));
                    String fullVlessType = directType;
                    // The tag suffix here is the literal "x". The tag is unique per protocol only
                    // because at most one outbound per protocol is emitted by this method. The
                    // uTLS fingerprint comes from optSupportedLowercase, keyed by the full
                    // protocol type, with defaultFingerprint passed as its default.
                    JSONObject vlessOutbound = pairsToJson(
                            new Pair<>("tag", LogFormat.format(innerVlessType, cleanIphoneMarker, "x")),
                            new Pair<>("type", vlessType),
                            new Pair<>("server", server),
                            new Pair<>("server_port", Integer.valueOf(port)),
                            new Pair<>("uuid", uuid),
                            new Pair<>("flow", flow),
                            new Pair<>("tls", pairsToJson(
                                    new Pair<>("enabled", Boolean.TRUE),
                                    new Pair<>("server_name", serverNameValue),
                                    new Pair<>("insecure", Boolean.FALSE),
                                    new Pair<>("utls", pairsToJson(
                                            new Pair<>("enabled", Boolean.TRUE),
                                            new Pair<>("fingerprint", optSupportedLowercase(singboxOutbound, fullVlessType, defaultFingerprint))
                                    )),
                                    new Pair<>("reality", reality)
                            )),
                            new Pair<>("packet_encoding", "xudp"),
                            new Pair<>("connect_timeout", "15s")
                    );
                    if (isValidOutbound(vlessOutbound)) {
                        outbounds.add(vlessOutbound);
                        ++vlessCount;
                        usedVless = true;
                        continue;
                    }

                    failures.add(new OutboundFailure(innerVlessType, "failed_outbound_validation", Integer.valueOf(i)));
                    continue;
                }

                // A missing uuid or public_key drops the entry without a failure record, unlike
                // the clean path.
                continue;
            }

            // Reached as well when a VLESS-typed entry was skipped because VLESS was already used.
            // In that case the type check fails here and in the hysteria2 branch, so the entry is
            // ignored.
            if (JsonUtils.equalsSafe(bufferName, trojanType) && !usedTrojan) {
                String password = getNonBlankString(outbound, "password");
                if (password == null || StringTools.isBlank(password)) {
                    continue;
                }

                // For trojan the SNI is read from "sni", not "server_name", and defaults to okSni
                // when it is absent or blank.
                String serverNameValue = getNonBlankString(outbound, "sni");
                if (serverNameValue != null && StringTools.isBlank(serverNameValue)) {
                    serverNameValue = null;
                }

                if (serverNameValue == null) {
                    serverNameValue = okSni;
                }

                // The trojan fingerprint is looked up by trojanType, so VLESS and trojan can end
                // up with different fingerprints.
                JSONObject trojanOutbound = pairsToJson(
                        new Pair<>("tag", LogFormat.format(trojanType, cleanIphoneMarker, "x")),
                        new Pair<>("type", trojanType),
                        new Pair<>("server", server),
                        new Pair<>("server_port", Integer.valueOf(port)),
                        new Pair<>("password", password),
                        new Pair<>("tls", pairsToJson(
                                new Pair<>("enabled", Boolean.TRUE),
                                new Pair<>("server_name", serverNameValue),
                                new Pair<>("utls", pairsToJson(
                                        new Pair<>("enabled", Boolean.TRUE),
                                        new Pair<>("fingerprint", optSupportedLowercase(singboxOutbound, trojanType, defaultFingerprint))
                                )),
                                new Pair<>("alpn", jsonArrayOf("h2", "http/1.1"))
                        )),
                        new Pair<>("tcp_fast_open", Boolean.TRUE),
                        new Pair<>("connect_timeout", "15s")
                );
                if (isValidOutbound(trojanOutbound)) {
                    outbounds.add(trojanOutbound);
                    ++trojanCount;
                    usedTrojan = true;
                    continue;
                }

                failures.add(new OutboundFailure(trojanType, "failed_outbound_validation", Integer.valueOf(i)));
                continue;
            }

            if (JsonUtils.equalsSafe(bufferName, hysteria2Type) && !usedHysteria) {
                String password = getNonBlankString(outbound, "password");
                if (password == null || StringTools.isBlank(password)) {
                    continue;
                }

                JSONObject obfs = outbound.optJSONObject("obfs");
                String obfsTypeValue = null;
                String obfsPassword = null;
                if (obfs != null) {
                    obfsTypeValue = getNonBlankString(obfs, "type");
                }

                if (obfs != null) {
                    obfsPassword = getNonBlankString(obfs, "password");
                }

                // An obfs block that does not match leaves this entry unused and records nothing.
                // A later hysteria2 entry may still be taken.
                if (JsonUtils.equalsSafe(obfsTypeValue, hyObfsType) && obfsPassword != null && !StringTools.isBlank(obfsPassword)) {
                    String sni = getNonBlankString(outbound, "sni");
                    String serverNameValue = null;
                    if (sni != null && !StringTools.isBlank(sni)) {
                        serverNameValue = sni;
                    }

                    if (serverNameValue == null) {
                        serverNameValue = okSni;
                    }

                    hysteriaOutbound = pairsToJson(
                            new Pair<>("tag", LogFormat.format(hysteria2Type, cleanIphoneMarker, "x")),
                            new Pair<>("type", hysteria2Type),
                            new Pair<>("server", server),
                            new Pair<>("server_port", Integer.valueOf(port)),
                            new Pair<>("password", password),
                            new Pair<>("obfs", pairsToJson(
                                    new Pair<>("type", hyObfsType),
                                    new Pair<>("password", obfsPassword)
                            )),
                            new Pair<>("tls", pairsToJson(
                                    new Pair<>("enabled", Boolean.TRUE),
                                    new Pair<>("server_name", serverNameValue)
                            )),
                            new Pair<>("connect_timeout", "15s")
                    );
                    // usedHysteria is set only on success, so later hysteria2 entries stay
                    // eligible after a rejected one.
                    if (isValidOutbound(hysteriaOutbound)) {
                        outbounds.add(hysteriaOutbound);
                        ++hysteriaCount;
                        usedHysteria = true;
                    } else {
                        failures.add(new OutboundFailure(hysteria2Type, "failed_outbound_validation", Integer.valueOf(i)));
                    }
                }
            }
        }

        return new OutboundResult(outbounds, vlessCount, trojanCount, hysteriaCount, failures);
    }
}
