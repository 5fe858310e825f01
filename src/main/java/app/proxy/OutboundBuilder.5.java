package app.proxy;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns parsed config entries into outbound JSON objects. Each entry yields at most one outbound,
 * and outbounds keep the input order. An entry whose type matches none of the branches below
 * yields nothing.
 */
public final class OutboundBuilder {
  public static volatile Context appContext;

  public static final String shadowsocksType = OutboundBuilder.configStrings[2];
  public static final String hysteria2Type = OutboundBuilder.configStrings[3];
  public static final String trojanType = OutboundBuilder.configStrings[5];
  public static final String vlessType = OutboundBuilder.configStrings[7];
  public static final String defaultFingerprint = OutboundBuilder.configStrings[9];
  public static final String defaultOutboundTag = OutboundBuilder.configStrings[10];
  public static final String configKey;
  public static final String directType;
  public static final String defaultTag;
  public static final String textValue;
  public static final String labelText;
  public static final String markerText;
  public static final String settingText;
  public static final List entryList;
  public static final List itemList;
  public static final List valueList;
  public static final String amneziaWgType;
  public static final SharedState sharedState;

  /**
   * Builds outbound configuration objects from a list of parsed config entries.
   * Entries of unsupported types or that fail validation are skipped.
   *
   * @return list of outbound JSON objects
   */
  public static ArrayList<JSONObject> buildOutbounds(
      JSONArray configs,
      String scrubbedServerIp,
      JSONObject existingOutbound,
      boolean cdnDistrustExpiry) throws JSONException {
    ArrayList<JSONObject> outbounds = new ArrayList<>();
    String lastResortFlag = "last-resort";

    int configLen = configs.length();
    for (int i = 0; i < configLen; ++i) {
      JSONObject cfg = configs.optJSONObject(i);
      if (cfg == null) continue;

      // The 1-based index suffix keeps tags distinct even when entries share a tag. For example,
      // tag "edge" at index 2 becomes "edge-3", and a missing tag becomes "-3".
      String tag = cfg.optString("tag") + "-" + (i + 1);
      // The address comes from the first non-blank value among server, domain and host. If all
      // three are blank, scrubbedServerIp is used.
      String serverAddr = getNonBlankString(cfg, "server");
      if (serverAddr == null) serverAddr = getNonBlankString(cfg, "domain");
      if (serverAddr == null) serverAddr = getNonBlankString(cfg, "host");
      if (serverAddr == null) serverAddr = scrubbedServerIp;

      String priorityStr = cfg.optString("priority", "");
      // Priority is trimmed before the comparison, so " last-resort " still matches. Any other
      // value leaves the entry as a normal candidate.
      boolean isLastResort = Objects.equals(TextUtils.trim(priorityStr).toString(), lastResortFlag);

      String protocolType;
      if (Objects.equals(cfg.optString("type"), shadowsocksType)) {
        protocolType = shadowsocksType;
        JSONObject rawShadowsocks = pairsToJson(
            new Pair[]{
                new Pair<>("tag", tag),
                new Pair<>("type", protocolType),
                new Pair<>("server", serverAddr),
                new Pair<>("server_port", cfg.optInt("port")),
                new Pair<>("password", cfg.optString("password")),
                new Pair<>("idle_session_check_interval", "30s"),
                new Pair<>("idle_session_timeout", "30m"),
                new Pair<>("min_idle_session", 0),
                new Pair<>("tls", pairsToJson(
                    new Pair[]{
                        new Pair<>("enabled", Boolean.valueOf(true)),
                        new Pair<>("server_name", cfg.optString("sni")),
                        new Pair<>("utls", pairsToJson(
                            new Pair[]{
                                new Pair<>("enabled", Boolean.valueOf(true)),
                                new Pair<>("fingerprint", optSupportedLowercase(existingOutbound, shadowsocksType, defaultFingerprint))
                            }))
                    })),
                new Pair<>("connect_timeout", "15s")
            });
        if (isValidOutbound(rawShadowsocks)) {
          // The _lastResort marker is added only after validation, so isValidOutbound never sees
          // it. The same order holds in every branch.
          if (isLastResort) rawShadowsocks.put("_lastResort", true);
          outbounds.add(rawShadowsocks);
        }
        continue;
      }
      if (Objects.equals(cfg.optString("type"), trojanType)) {
        protocolType = trojanType;
        JSONObject trojanTls = pairsToJson(
            new Pair[]{
                new Pair<>("enabled", Boolean.valueOf(true)),
                new Pair<>("server_name", cfg.optString("sni")),
                new Pair<>("utls", pairsToJson(
                    new Pair[]{
                        new Pair<>("enabled", Boolean.valueOf(true)),
                        new Pair<>("fingerprint", optSupportedLowercase(existingOutbound, trojanType, defaultFingerprint))
                    }))
            });
        // Record fragmentation is set only on trojan outbounds, and only when cdnDistrustExpiry is
        // true.
        if (cdnDistrustExpiry) trojanTls.put("record_fragment", true);
        JSONArray alpnArray = parseAlpn(cfg);
        if (alpnArray != null) trojanTls.put("alpn", alpnArray);
        JSONObject rawTrojan = pairsToJson(
            new Pair[]{
                new Pair<>("tag", tag),
                new Pair<>("type", protocolType),
                new Pair<>("server", serverAddr),
                new Pair<>("server_port", cfg.optInt("port")),
                new Pair<>("password", cfg.optString("password")),
                new Pair<>("tls", trojanTls),
                new Pair<>("tcp_fast_open", Boolean.valueOf(true)),
                new Pair<>("connect_timeout", "15s")
            });
        if (isValidOutbound(rawTrojan)) {
          if (isLastResort) rawTrojan.put("_lastResort", true);
          outbounds.add(rawTrojan);
        }
        continue;
      }
      if (Objects.equals(cfg.optString("type"), hysteria2Type)) {
        protocolType = hysteria2Type;
        // A hysteria2 entry is dropped unless the status equals exactly "published".
        if (!getSalamanderStatus(cfg).equals("published")) continue;
        JSONObject hy2Tls = pairsToJson(
            new Pair[]{
                new Pair<>("enabled", Boolean.valueOf(true)),
                new Pair<>("server_name", cfg.optString("sni"))
            });
        JSONArray alpnArray = parseAlpn(cfg);
        if (alpnArray != null) hy2Tls.put("alpn", alpnArray);
        JSONObject rawHysteria2 = pairsToJson(
            new Pair[]{
                new Pair<>("tag", tag),
                new Pair<>("type", protocolType),
                new Pair<>("server", serverAddr),
                new Pair<>("server_port", cfg.optInt("port")),
                new Pair<>("password", cfg.optString("password")),
                new Pair<>("tls", hy2Tls),
                new Pair<>("connect_timeout", "15s")
            });
        JSONObject obfs = cfg.optJSONObject("obfs");
        if (obfs != null) rawHysteria2.put("obfs", obfs);
        // server_ports is copied as-is, whatever its JSON type. An explicit JSON null counts as
        // absent, and the same applies to up_mbps and down_mbps below.
        if (cfg.has("server_ports") && !cfg.isNull("server_ports")) {
          rawHysteria2.put("server_ports", cfg.get("server_ports"));
        }
        String hopInterval = getNonBlankString(cfg, "hop_interval");
        if (hopInterval != null) rawHysteria2.put("hop_interval", hopInterval);
        if (cfg.has("up_mbps") && !cfg.isNull("up_mbps")) rawHysteria2.put("up_mbps", cfg.get("up_mbps"));
        if (cfg.has("down_mbps") && !cfg.isNull("down_mbps")) rawHysteria2.put("down_mbps", cfg.get("down_mbps"));
        if (isValidOutbound(rawHysteria2)) {
          if (isLastResort) rawHysteria2.put("_lastResort", true);
          outbounds.add(rawHysteria2);
        }
        continue;
      }
      // Entries of directType are emitted with type vlessType and a reality TLS block.
      if (Objects.equals(cfg.optString("type"), directType)) {
        protocolType = directType;

        JSONObject inlineRealityTls = pairsToJson(
            new Pair[]{
                new Pair<>("enabled", Boolean.valueOf(true)),
                new Pair<>("server_name", cfg.optString("sni")),
                new Pair<>("insecure", Boolean.valueOf(false)),
                new Pair<>("utls", pairsToJson(
                    new Pair[]{
                        new Pair<>("enabled", Boolean.valueOf(true)),
                        new Pair<>("fingerprint", optSupportedLowercase(existingOutbound, directType, defaultFingerprint))
                    })),
                new Pair<>("reality", pairsToJson(
                    new Pair[]{
                        new Pair<>("enabled", Boolean.valueOf(true)),
                        new Pair<>("public_key", cfg.optString("public_key")),
                        new Pair<>("short_id", cfg.optString("short_id"))
                    }))
            });

        // Expected certificate pins: blank entries are dropped and a "sha256/" prefix is stripped.
        JSONObject realityDest = cfg.optJSONObject("dest");
        // A pin that is exactly "sha256/" is empty after stripping and is dropped. If every pin is
        // dropped, certificate_public_key_sha256 is not set at all.
        JSONArray expectedCertPins = realityDest != null ? realityDest.optJSONArray("expected_cert_pins") : null;
        if (expectedCertPins != null && expectedCertPins.length() > 0) {
          JSONArray normalizedPins = new JSONArray();
          int pinCount = expectedCertPins.length();
          for (int pinIndex = 0; pinIndex < pinCount; pinIndex++) {
            String pin = expectedCertPins.optString(pinIndex, "");
            if (TextUtils.isBlank(pin)) continue;
            if (pin.startsWith("sha256/")) pin = pin.substring(7);
            if (!TextUtils.isBlank(pin)) normalizedPins.put(pin);
          }
          if (normalizedPins.length() > 0) {
            inlineRealityTls.put("certificate_public_key_sha256", normalizedPins);
          }
        }

        // Optional dialer fragment; it is only emitted when all four values are present and consistent.
        JSONObject dialerFragment = null;
        JSONObject fragObj = cfg.optJSONObject("dialerFragment");
        if (fragObj != null) {
          // A negative value counts as missing. Because all four values are required, a single
          // negative value drops the whole fragment.
          Integer sl = getOptionalInt(fragObj, "sleepMin");
          if (sl != null && sl < 0) sl = null;
          Integer sm = getOptionalInt(fragObj, "sleepMax");
          if (sm != null && sm < 0) sm = null;
          Integer pm = getOptionalInt(fragObj, "packetMin");
          if (pm != null && pm < 0) pm = null;
          Integer pmm = getOptionalInt(fragObj, "packetMax");
          if (pmm != null && pmm < 0) pmm = null;
          // sleepMin may be 0, but packetMin must be non-zero. For example, sleep 5..20 and packet
          // 10..40 give size_min 10, size_max 40, sleep_min "5ms" and sleep_max "20ms".
          if (sl != null && sm != null && pm != null && pmm != null
              && sl <= sm && pm != 0 && pm <= pmm) {
            dialerFragment = pairsToJson(
                new Pair[]{
                    new Pair<>("size_min", pm),
                    new Pair<>("size_max", pmm),
                    new Pair<>("sleep_min", sl + "ms"),
                    new Pair<>("sleep_max", sm + "ms")
                });
          }
        }
        // The fragment goes inside the reality object, not at the TLS level. That object is always
        // present because it is built just above.
        JSONObject realityForFragInsert = inlineRealityTls.optJSONObject("reality");
        if (dialerFragment != null && realityForFragInsert != null) {
          realityForFragInsert.put("dialer_fragment", dialerFragment);
          Log.i("Np", "[FireMarker] tag=reality-dialer-fragment-emitted realityTag=" + tag + " platform=android");
        }
        JSONObject rawVless = pairsToJson(
            new Pair[]{
                new Pair<>("tag", tag),
                new Pair<>("type", vlessType),
                new Pair<>("server", serverAddr),
                new Pair<>("server_port", cfg.optInt("port")),
                new Pair<>("uuid", cfg.optString("uuid")),
                new Pair<>("flow", getNonBlankString(cfg, "flow")),
                new Pair<>("tls", inlineRealityTls),
                new Pair<>("connect_timeout", "15s")
            });
        if (isValidOutbound(rawVless)) {
          if (isLastResort) rawVless.put("_lastResort", true);
          outbounds.add(rawVless);
        }
        continue;
      }
      if (Objects.equals(cfg.optString("type"), amneziaWgType)) {
        // This branch does not call isValidOutbound. Validity comes only from the checks inside
        // the labeled block.
        JSONObject rawAmzWg;
        // Any break leaves rawAmzWg null, and the entry is then logged as skipped. One bad peer
        // drops the whole entry, not just that peer.
        build:
        {
          rawAmzWg = null;
          String privateKey = TextUtils.trim(cfg.optString("privateKey")).toString();
          if (privateKey.length() == 0) break build;
          List localAddresses = JsonValues.toStringList(cfg.optJSONArray("localAddresses"));
          if (localAddresses.isEmpty()) break build;
          JSONArray peers = cfg.optJSONArray("peers");
          if (peers == null || peers.length() == 0) break build;
          // A peer without its own serverPort uses the entry's port.
          int offerPort = cfg.optInt("port", -1);
          JSONArray outPeers = new JSONArray();
          int pLen = peers.length();
          int pi = 0;
          while (pi < pLen) {
            JSONObject peer = peers.optJSONObject(pi);
            if (peer == null) break build;
            String publicKey = TextUtils.trim(peer.optString("publicKey")).toString();
            if (publicKey.length() == 0) break build;
            List allowedIps = JsonValues.toStringList(peer.optJSONArray("allowedIPs"));
            if (allowedIps.isEmpty()) break build;
            JSONObject outPeer = new JSONObject();
            outPeer.put("public_key", publicKey);
            outPeer.put("allowed_ips", new JSONArray(allowedIps));
            String endpoint = TextUtils.trim(peer.optString("serverEndpoint")).toString();
            // The endpoint falls back to serverAddr, which may itself be scrubbedServerIp. If the
            // result is still blank, server_endpoint is omitted and the peer is kept.
            if (endpoint.length() == 0) endpoint = TextUtils.trim(serverAddr).toString();
            if (endpoint.length() > 0) outPeer.put("server_endpoint", endpoint);
            int serverPort = peer.has("serverPort") && !peer.isNull("serverPort")
                ? peer.optInt("serverPort", -1)
                : offerPort;
            // Only ports 1..65535 are accepted.
            if (1 > serverPort || serverPort >= 65536) break build;
            outPeer.put("server_port", serverPort);
            String psk = TextUtils.trim(peer.optString("presharedKey")).toString();
            if (psk.length() > 0) outPeer.put("preshared_key", psk);
            if (peer.has("persistentKeepaliveInterval") && !peer.isNull("persistentKeepaliveInterval")) {
              int keepalive = peer.optInt("persistentKeepaliveInterval", -1);
              // An out-of-range keepalive is left out without rejecting the peer, unlike an
              // out-of-range port. A value of 0 is kept.
              if (keepalive >= 0 && keepalive < 65536) {
                outPeer.put("persistent_keepalive_interval", keepalive);
              }
            }
            outPeers.put(outPeer);
            pi++;
          }
          JSONObject ep = new JSONObject();
          ep.put("tag", tag);
          ep.put("type", amneziaWgType);
          ep.put("private_key", privateKey);
          ep.put("local_addresses", new JSONArray(localAddresses));
          ep.put("peers", outPeers);
          // The bounds passed here are MTU 1280..1500, junk count 0..256 and junk sizes 16..2000.
          // A field is written only when the helper returns non-null.
          Number nwMtu = JsonValues.optBoundedInt(cfg, "mtu", 1280, 1500);
          if (nwMtu != null) ep.put("mtu", nwMtu.intValue());
          Number nwJc = JsonValues.optBoundedInt(cfg, "junkCount", 0, 256);
          if (nwJc != null) ep.put("junk_packet_count", nwJc.intValue());
          Number nwJmin = JsonValues.optBoundedInt(cfg, "junkMinSize", 16, 2000);
          if (nwJmin != null) ep.put("junk_packet_min_size", nwJmin.intValue());
          Number nwJmax = JsonValues.optBoundedInt(cfg, "junkMaxSize", 16, 2000);
          if (nwJmax != null) ep.put("junk_packet_max_size", nwJmax.intValue());
          // s1Hex and s2Hex feed the init and response junk sizes as ints.
          Number nwS1 = JsonValues.optIntValue(cfg, "s1Hex");
          if (nwS1 != null) ep.put("init_packet_junk_size", nwS1.intValue());
          Number nwS2 = JsonValues.optIntValue(cfg, "s2Hex");
          if (nwS2 != null) ep.put("response_packet_junk_size", nwS2.intValue());
          // h1..h4 are read and stored as longs, not ints.
          Number nwH1 = JsonValues.optLongValue(cfg, "h1");
          if (nwH1 != null) ep.put("h1", nwH1.longValue());
          Number nwH2 = JsonValues.optLongValue(cfg, "h2");
          if (nwH2 != null) ep.put("h2", nwH2.longValue());
          Number nwH3 = JsonValues.optLongValue(cfg, "h3");
          if (nwH3 != null) ep.put("h3", nwH3.longValue());
          Number nwH4 = JsonValues.optLongValue(cfg, "h4");
          if (nwH4 != null) ep.put("h4", nwH4.longValue());
          rawAmzWg = ep;
        }
        // Emission is logged with the peer count. When peersProp is absent the count reads 0.
        if (rawAmzWg != null) {
          if (isLastResort) rawAmzWg.put("_lastResort", true);
          outbounds.add(rawAmzWg);
          JSONArray peersProp = rawAmzWg.optJSONArray("peers");
          Log.i("Np", "[NativeParity] android-amneziawg-outbound-emitted tag=" + tag + " peers=" + (peersProp != null ? peersProp.length() : 0));
        } else {
          Log.w("Np", "[NativeParity] android-amneziawg-outbound-skipped tag=" + tag + " reason=invalid-envelope");
        }
      }
    }
    return outbounds;
  }
}
