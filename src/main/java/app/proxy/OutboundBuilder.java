package app.proxy;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {

    public static volatile Context appContext;

    public static final OutboundBuilder INSTANCE = new OutboundBuilder();

    public static final String[] stringTable = com.pelvalin.kaiLian.X.INSTANCE.i("");

    public static final String dnsProxyTag = OutboundBuilder.stringTable[0];

    public static final String tableEntry1 = OutboundBuilder.stringTable[1];

    public static final String shadowsocksType = OutboundBuilder.stringTable[2];

    public static final String trojanProtocol = OutboundBuilder.stringTable[3];

    public static final String tunInterfaceName = OutboundBuilder.stringTable[4];

    public static final String hysteria2Type = OutboundBuilder.stringTable[5];

    public static final String dnsFallbackTag = OutboundBuilder.stringTable[6];

    public static final String vlessType = OutboundBuilder.stringTable[7];

    public static final String defaultName = OutboundBuilder.stringTable[8];

    public static final String tableEntry9 = OutboundBuilder.stringTable[9];

    public static final String tableEntry10 = OutboundBuilder.stringTable[10];

    public static final String tableEntry11 = OutboundBuilder.stringTable[11];

    public static final String tableEntry12 = OutboundBuilder.stringTable[12];

    public static final String tableEntry13 = OutboundBuilder.stringTable[13];

    public static final String dnsRoutingTag;

    public static final String tableEntry16;

    public static final String tableEntry17;

    public static final String tableEntry18;

    public static final String directType;

    public static final String tableEntry20;

    public static final String tableEntry21;

    public static final String dnsSniTag;

    public static final String tableEntry23;

    public static final String tableEntry24;

    public static final String tableEntry25;

    public static final String tableEntry26;

    public static final String tableEntry27;

    public static final String tableEntry28;

    public static final String tableEntry29;

    public static final String tableEntry30;

    public static final String tableEntry31;

    public static final String dnsGoogleTag;

    public static final String dnsGoogleAddress;

    public static final String dnsWhatsappTag;

    public static final String dnsWhatsappAddress;

    public static final List blockedDomains;

    public static final List captivePortalHosts;

    public static final List portalProbeHosts;

    public static final List appleMicrosoftHosts;

    public static final List telegramDomains;

    public static final List additionalHosts;

    public static final LinkedHashMap altDnsServers;

    public static final List groupOrder;

    public static final String wireguardType;

    public static final LazyValue dnsRuleSet12;

    public static final LazyValue dnsRuleSet13;

    public static final LazyValue dnsRuleSet14;

    public static final LazyValue dnsRuleSet15;

    static {
        String tableEntry14 = stringTable[14];
        dnsRoutingTag = stringTable[15];
        tableEntry16 = stringTable[16];
        tableEntry17 = stringTable[17];
        tableEntry18 = stringTable[18];
        directType = stringTable[19];
        tableEntry20 = stringTable[20];
        tableEntry21 = stringTable[21];
        dnsSniTag = stringTable[22];
        tableEntry23 = stringTable[23];
        tableEntry24 = stringTable[24];
        tableEntry25 = stringTable[25];
        tableEntry26 = stringTable[26];
        tableEntry27 = stringTable[27];
        tableEntry28 = stringTable[28];
        tableEntry29 = stringTable[29];
        tableEntry30 = stringTable[30];
        tableEntry31 = stringTable[31];
        dnsGoogleTag = "dns_google_a1";
        dnsGoogleAddress = "8.8.8.8";
        dnsWhatsappTag = "dns_whatsapp_a1";
        dnsWhatsappAddress = "8.8.8.8";
        blockedDomains = Lists.listOf(new String[]{"whatsapp.net", "whatsapp.com", "instagram.com", "cdninstagram.com", "facebook.com",
                "", "messenger.com", "telegram.org", "", "telegra.ph", "signal.org", "twitter.com",
                "", "twimg.com", "", "line.me", "line-apps.com", "line-scdn.net", "reddit.com", "redd.it",
                "redditstatic.com", "redditmedia.com", "discord.com", "discord.gg", "discordapp.com", "discordapp.net",
                "discordcdn.com", "wikipedia.org", "wikimedia.org", "wikimediafoundation.org", "wmfusercontent.org",
                "pinterest.com", "pinimg.com", "pin.it", "medium.com", "twitch.tv", "", "",
                "", "live-video.net", "", "", "vimeo.com", "",
                "dropbox.com", "dropboxapi.com", "dropboxstatic.com", "dropboxusercontent.com", "tumblr.com",
                "", "quora.com", "quoracdn.net", "", "duckduckgo.com"});
        captivePortalHosts = Lists.listOf(new String[]{"connectivitycheck.gstatic.com", "captive.apple.com", "clients3.google.com",
                "msftconnecttest.com", ""});
        portalProbeHosts = Lists.listOf(new String[]{"cp.cloudflare.com", "evawifi.com", "inflightpanasonic.aero", "pacwisp.net"});
        appleMicrosoftHosts = Lists.listOf(new String[]{"apple.com", "", "", "", "aaplimg.com",
                "apple-dns.net", "microsoft.com", "microsoft.com.cn", "windowsupdate.com", "office.com", "azure.cn",
                "chinacloudapi.cn", "amazon.cn", "", "amazonaws.com.cn", "amazoncloud.cn"});
        telegramDomains = Lists.listOf(new String[]{"telegram.org", "", "telegra.ph"});
        additionalHosts = Lists.listOf(new String[]{"", "", "", ""});
        altDnsServers = Maps.linkedMapOf(new Pair<>("dns_proxy_alt_cf", "1.1.1.1"), new Pair<>("dns_proxy_alt_google", "8.8.8.8"),
                new Pair<>("dns_proxy_alt_quad9", "9.9.9.9"), new Pair<>("dns_proxy_alt_nextdns", "dns.nextdns.io"),
                new Pair<>("dns_proxy_alt_adguard", "dns.adguard-dns.com"));
        groupOrder = Lists.listOf(new String[]{dnsProxyTag, tableEntry1, directType, shadowsocksType, trojanProtocol});
        wireguardType = new String(new char[]{});
        LazyInitializer initializer12 = new LazyInitializer(12);
        dnsRuleSet12 = new LazyValue(initializer12);
        LazyInitializer initializer13 = new LazyInitializer(13);
        dnsRuleSet13 = new LazyValue(initializer13);
        LazyInitializer initializer14 = new LazyInitializer(14);
        dnsRuleSet14 = new LazyValue(initializer14);
        LazyInitializer initializer15 = new LazyInitializer(15);
        dnsRuleSet15 = new LazyValue(initializer15);
    }

    // Rank of the group an outbound belongs to; outbounds of unknown groups go last.
    public static final int outboundPriority(LinkedHashMap map, IndexedEntry entry) {
        JSONObject o = (JSONObject) entry.value;
        String oTag = o.optString("tag");
        String oType = o.optString("type");

        String str;

        if (Prefixes.startsWith(oTag, dnsRoutingTag, false)) {
            str = dnsFallbackTag;
        } else if (oTag.equals(dnsSniTag) || StringUtils.contains(oTag, shadowsocksType, false)) {
            str = shadowsocksType;
        } else if (StringUtils.contains(oTag, tunInterfaceName, false)) {
            str = tunInterfaceName;
        } else if (JsonUtils.areEqual(oType, trojanProtocol)) {
            str = trojanProtocol;
        } else if (JsonUtils.areEqual(oType, hysteria2Type)) {
            str = hysteria2Type;
        } else if (isRealityEnabled(o)) {
            str = directType;
        } else {
            str = dnsProxyTag;
        }

        Integer n = (Integer) map.get(str);

        return (n != null) ? n : Integer.MAX_VALUE;
    }

    public static String getTrojanProtocol() {
        return trojanProtocol;
    }

    public static String productionProofState(JSONObject object) {
        JSONObject proof = object.optJSONObject("productionProof");
        if (proof != null && proof.length() > 0) {
            return "present";
        }
        return "absent";
    }

    public static boolean isIpv6Literal(String s) {
        if (StringUtils.contains(s, ":", false)) {
            Pattern pattern = Pattern.compile("", 66);
            if (pattern.matcher(s).matches()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoopbackHost(String s) {
        String s2 = normalizeBracketedHost(s);
        if (s2 == null) return false;
        Locale locale = Locale.ROOT;
        String s3 = s2.toLowerCase(locale);
        if (StringUtils.removeSuffix(s3, ".").equals("localhost")) return true;

        ArrayList a2 = parseIpv4Octets(s2);
        if (a2 != null) {
            int oct = ((Number) CollectionUtils.first((List) a2)).intValue();
            if (oct == 127) return true;
            return false;
        }

        if (isIpv6Literal(s2)) {
            String s4 = s2.toLowerCase(locale);
            return s4.equals("::1") || s4.equals("");
        }
        return false;
    }

    public static boolean isRealityEnabled(JSONObject object) {
        JSONObject tls = object.optJSONObject("tls");
        if (tls != null) {
            JSONObject reality = tls.optJSONObject("reality");
            if (reality != null && JsonUtils.areEqual(object.optString("type"), vlessType) && reality.optBoolean("enabled", false)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPublicHost(String s, boolean allowLoopback) {
        String host = normalizeBracketedHost(s);
        if (host == null) {
            return false;
        }

        ArrayList octets = parseIpv4Octets(host);
        if (octets != null) {
            int a = ((Number) octets.get(0)).intValue();
            int b = ((Number) octets.get(1)).intValue();
            if (a == 0) return false;
            if (host.equals("")) return false;
            if (!allowLoopback && a == 127) return false;
            if (a == 10) return false;
            if (a == 172 && b >= 16 && b < 32) return false;
            if (a == 192 && b == 168) return false;
            if (a == 169 && b == 254) return false;
            if (a >= 224) return false;
            return true;
        }

        if (isIpv6Literal(host)) {
            Locale locale = Locale.ROOT;
            String s3 = host.toLowerCase(locale);

            if (s3.equals("::")) return false;
            if (!allowLoopback && (s3.equals("::1") || s3.equals(""))) return false;

            List patterns = Arrays.asList(
                    Pattern.compile("", 66),
                    Pattern.compile("", 66),
                    Pattern.compile("", 66)
            );

            Iterator it = patterns.iterator();
            while (it.hasNext()) {
                if (((Pattern) it.next()).matcher(s3).matches()) {
                    return false;
                }
            }

            return true;

        } else {
            String s2 = host.toLowerCase(Locale.ROOT);
            String s2trimmed = StringUtils.removeSuffix(s2, ".");

            if (s2trimmed.equals("localhost")) {
                return allowLoopback;
            }
            if (Prefixes.endsWith(s2trimmed, ".local", false)) {
                return false;
            }
            if (!StringUtils.containsChar(s2trimmed, '.')) {
                return false;
            }
            if (StringUtils.contains(s2trimmed, "..", false)) {
                return false;
            }

            Pattern labelPattern = Pattern.compile("", 66);

            if (!labelPattern.matcher(s2trimmed).matches()) {
                return false;
            }

            List labels = StringUtils.split(s2trimmed, new char[]{});

            if (labels.isEmpty()) {
                return true;
            }

            Iterator it2 = labels.iterator();
            while (it2.hasNext()) {
                String label = (String) it2.next();
                if (label.length() <= 0 || label.length() > 63) {
                    return false;
                }
                if (StringUtils.startsWithChar(label, '-')) {
                    return false;
                }
                if (StringUtils.endsWithChar(label, '-')) {
                    return false;
                }
            }

            return true;
        }
    }

    public static boolean isValidTlsSniEntry(JSONObject j) {
        String domain = getNonBlankString(j, "domain");
        domain = normalizeBracketedHost(domain);

        String sniHost = getNonBlankString(j, "");
        sniHost = normalizeBracketedHost(sniHost);
        if (sniHost == null) {
            sniHost = domain;
        }

        String password = getNonBlankString(j, "password");
        int port = optIntOrDefault(j, "port", 0);

        if (!isValidSecurity(domain, port, false) || password == null || StringUtils.isBlank(password) || sniHost == null || StringUtils.isBlank(sniHost)) {
            return false;
        }
        return isPublicHost(sniHost, false);
    }

    // Host must be usable and the port inside 1..65535.
    public static boolean isValidSecurity(String s, int port, boolean allowLoopback) {
        String host = normalizeBracketedHost(s);
        return host != null && 1 <= port && port < 65536 && isPublicHost(host, allowLoopback);
    }

    public static boolean isValidOutbound(JSONObject object) {
        String type = object.optString("type");
        if (JsonUtils.areEqual(type, wireguardType)) {
            JSONArray peers = object.optJSONArray("peers");
            JSONArray localAddresses = object.optJSONArray("local_addresses");
            String privateKey = getNonBlankString(object, "private_key");
            if (peers == null || peers.length() <= 0 || localAddresses == null || localAddresses.length() <= 0
                    || privateKey == null || StringUtils.isBlank(privateKey)) {
                return false;
            }
        } else {
            if (!isValidSecurity(getNonBlankString(object, "server"), object.optInt("server_port"), false)) {
                return false;
            }
            boolean isHysteria2 = JsonUtils.areEqual(type, hysteria2Type);
            String value = null;
            if (!isHysteria2 && !JsonUtils.areEqual(type, trojanProtocol) && !JsonUtils.areEqual(type, shadowsocksType)) {
                if (!JsonUtils.areEqual(type, vlessType)) {
                    return false;
                }
                String uuid = getNonBlankString(object, "uuid");
                if (uuid == null || StringUtils.isBlank(uuid)) {
                    return false;
                }
                JSONObject tls = object.optJSONObject("tls");
                String serverName;
                if (tls != null) {
                    serverName = getNonBlankString(tls, "server_name");
                } else {
                    serverName = null;
                }
                if (serverName == null || StringUtils.isBlank(serverName)) {
                    return false;
                }
                JSONObject tls2 = object.optJSONObject("tls");
                JSONObject reality;
                String publicKey;
                if (tls2 != null && (reality = tls2.optJSONObject("reality")) != null) {
                    publicKey = getNonBlankString(reality, "public_key");
                } else {
                    publicKey = null;
                }
                if (publicKey == null || StringUtils.isBlank(publicKey)) {
                    return false;
                }
                JSONObject tls3 = object.optJSONObject("tls");
                if (tls3 != null) {
                    JSONObject reality2 = tls3.optJSONObject("reality");
                    if (reality2 != null) {
                        value = getNonBlankString(reality2, "short_id");
                    }
                }
                if (value == null || StringUtils.isBlank(value)) {
                    return false;
                }
            } else {
                String password = getNonBlankString(object, "password");
                if (password == null || StringUtils.isBlank(password)) {
                    return false;
                }
                JSONObject tls = object.optJSONObject("tls");
                if (tls != null) {
                    value = getNonBlankString(tls, "server_name");
                }
                if (value == null || StringUtils.isBlank(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static JSONObject buildMuxConfig() throws JSONException {
        return pairsToJson(
                new Pair<>("enabled", Boolean.TRUE),
                new Pair<>("protocol", defaultName),
                new Pair<>("max_connections", Integer.valueOf(2)),
                new Pair<>("min_streams", Integer.valueOf(1)),
                new Pair<>("max_streams", Integer.valueOf(4)),
                new Pair<>("padding", Boolean.TRUE)
        );
    }

    // Trims the host and strips the brackets around an IPv6 literal.
    public static String normalizeBracketedHost(String s) {
        String host;
        if (s != null) {
            host = StringUtils.trim(s).toString();
        } else {
            host = null;
        }
        if (host == null || host.length() == 0)
            host = null;
        if (host != null) {
            if (Prefixes.startsWith(host, "[", false) && Prefixes.endsWith(host, "]", false) && StringUtils.contains(host, ":", false)) {
                String h = host.substring(1, host.length() - 1);
                host = StringUtils.trim(h).toString();
                if (host.length() == 0) {
                    return null;
                }
            }
            return host;
        }
        return null;
    }

    // Accepts only https URLs without user info whose host is public.
    public static String normalizeHttpsUrl(String s) {
        String trimmed;
        if (s != null) {
            trimmed = StringUtils.trim(s).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null || trimmed.length() == 0) {
            trimmed = null;
        }
        if (trimmed != null) {
            try {
                URI uri = new URI(trimmed);
                if (JsonUtils.areEqual(uri.getScheme(), "https")) {
                    String host = uri.getHost();
                    if (host != null && !StringUtils.isBlank(host) && uri.getUserInfo() == null) {
                        String uriHost = uri.getHost();
                        if (isPublicHost(uriHost, false)) {
                            return uri.toString();
                        }
                    }
                }
            } catch (Exception ignored) {
                // malformed URLs are rejected
            }
        }
        return null;
    }

    public static String normalizePath(String s) {
        String s2;
        if (s != null) {
            s2 = StringUtils.trim(s).toString();
        } else {
            s2 = null;
        }
        if (s2 == null || s2.length() == 0)
            s2 = null;

        if (s2 == null)
            s2 = "/";

        if (Prefixes.startsWith(s2, "/", false))
            return s2;

        return "/".concat(s2);
    }

    // Pairs with a null value are left out.
    public static JSONObject pairsToJson(Pair... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (Pair pair : pairs) {
            String key = (String) pair.getFirst();
            Object value = pair.getSecond();
            if (value != null) {
                object.put(key, value);
            }
        }
        return object;
    }

    public static int optIntOrDefault(JSONObject j, String s, int i) {
        if (j.has(s) && !j.isNull(s)) return j.optInt(s, i);
        return i;
    }

    public static Integer getOptionalInt(JSONObject j, String s) {
        if (j.has(s) && !j.isNull(s)) {
            try {
                return j.getInt(s);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static String getNonBlankString(JSONObject j, String s) {
        if (j.has(s) && !j.isNull(s)) {
            String value = j.optString(s);
            if (!StringUtils.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    // Orders outbounds by the rank of their group; "_lastResort" outbounds are kept apart and the marker is removed.
    public static ArrayList sortOutbounds(ArrayList outbounds, List order) {
        IndexedIterable indexedOrder = CollectionUtils.withIndex(order);
        int capacity = MapSizes.mapCapacity(CollectionSizes.collectionSizeOrDefault(indexedOrder));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        Map rankByName = new LinkedHashMap<>(initialCapacity);
        Iterator iterator = indexedOrder.iterator();
        while (true) {
            IndexedIterator indexedIterator = (IndexedIterator) iterator;
            if (!indexedIterator.source.hasNext()) {
                break;
            }
            IndexedEntry entry = (IndexedEntry) indexedIterator.next();
            rankByName.put(entry.value, entry.index);
        }
        ArrayList regular = new ArrayList<>();
        ArrayList lastResort = new ArrayList<>();
        Iterator iterator1 = CollectionUtils.withIndex(outbounds).iterator();
        while (true) {
            IndexedIterator indexedIterator = (IndexedIterator) iterator1;
            if (!indexedIterator.source.hasNext()) {
                break;
            }
            IndexedEntry entry = (IndexedEntry) indexedIterator.next();
            if (((JSONObject) entry.value).optBoolean("_lastResort", false)) {
                lastResort.add(entry);
                continue;
            }
            regular.add(entry);
        }
        EntryComparator rankComparator = new EntryComparator(1, rankByName);
        EntryComparator comparator = new EntryComparator(2, rankComparator);
        Iterable sortedRegular = CollectionUtils.sortedWith(regular, comparator);
        ArrayList regularObjects = new ArrayList<>(CollectionSizes.collectionSizeOrDefault(sortedRegular));
        for (IndexedEntry entry : (Iterable<IndexedEntry>) sortedRegular) {
            regularObjects.add((JSONObject) entry.value);
        }
        Iterable sortedLastResort = CollectionUtils.sortedWith(lastResort, comparator);
        ArrayList lastResortObjects = new ArrayList<>(CollectionSizes.collectionSizeOrDefault(sortedLastResort));
        for (IndexedEntry entry : (Iterable<IndexedEntry>) sortedLastResort) {
            lastResortObjects.add((JSONObject) entry.value);
        }
        ArrayList result = CollectionUtils.plus(lastResortObjects, regularObjects);
        for (JSONObject object : (ArrayList<JSONObject>) result) {
            if (object.has("_lastResort")) {
                object.remove("_lastResort");
            }
        }
        return result;
    }

    public static ArrayList parseIpv4Octets(String s) {
        Pattern pattern = Pattern.compile("");

        if (pattern.matcher(s).matches()) {
            Iterable parts = StringUtils.split(s, new char[]{});
            ArrayList octets = new ArrayList();
            for (String x : (Iterable<String>) parts) {
                Integer i = Numbers.toIntOrNull(x);

                if (i != null) octets.add(i);
            }
            if (octets.size() == 4) {
                if (!octets.isEmpty()) {
                    for (Object obj : octets) {
                        Number n = (Number) obj;
                        int i = n.intValue();
                        if (i < 0 || i >= 256) {
                            return null;
                        }
                    }
                    return octets;
                }
                return octets;
            }
        }
        return null;
    }

    // Packs a dotted IPv4 address into an unsigned 32-bit value.
    public static Long parseIpv4ToLong(String s) {
        List parts = StringUtils.split(StringUtils.trim(s).toString(), new char[]{});
        if (parts.size() == 4) {
            long value = 0L;
            for (String part : (List<String>) parts) {
                Integer octet = Numbers.toIntOrNull(part);
                if (octet != null) {
                    int intValue = octet;
                    if (intValue >= 0 && intValue <= 255) {
                        value = value << 8 | intValue;
                        continue;
                    }
                }
                return null;
            }
            return value & 0xffffffffL;
        }
        return null;
    }

    // Collects the positive numbers that follow a fixed prefix in the given tags.
    public static Set parseNumericSuffixes(List tags) {
        if (tags.isEmpty()) {
            return EmptySetImpl.INSTANCE;
        }
        String prefix = new String(new char[]{});

        Set result = new LinkedHashSet<>();
        for (String obj : (List<String>) tags) {
            String tag = StringUtils.trim(obj).toString();

            if (Prefixes.startsWith(tag, prefix, false)) {
                String suffix = tag.substring(prefix.length());
                Integer n = Numbers.toIntOrNull(suffix);
                if (n != null && n.intValue() >= 1) {
                    result.add(n);
                }
            }
        }
        return result;
    }

}
