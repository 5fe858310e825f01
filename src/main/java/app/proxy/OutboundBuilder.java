/*
 * Builds sing-box style JSON configurations for an Android VPN client from a node request.
 * buildProfile parses the request and checks its envelope. It then either turns a list of workers
 * into VLESS-over-WebSocket outbounds or hands one node to buildConfig. buildConfig assembles
 * direct, WebSocket, session, ps and tier outbounds, filters them through isValidOutbound, orders
 * them with sortOutbounds and passes them to the full buildSingBoxConfig. Hosts and endpoints go
 * through normalizeBracketedHost, isPublicHost and isValidEndpoint before any outbound is built
 * from them. The constants come from one string table and from lists set in the static block, many
 * under several alias names, and appContext is the only mutable shared state.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds outbound JSON objects from node lists.
 */
public final class OutboundBuilder {

    /**
     * Set from outside this class. getPrivateDnsStatus reads it to reach the connectivity service,
     * and falls back to ConnectivityAccess when it is null or yields no ConnectivityManager.
     * volatile makes a write on one thread visible to a later read on another.
     */
    public static volatile Context appContext;

    /**
     * Receiver for the instance methods buildSingBoxConfig, buildProfile, buildConfig and
     * buildVlessConfig. The class declares no instance fields, so every caller of INSTANCE shares
     * the same stateless object.
     */
    public static final OutboundBuilder INSTANCE = new OutboundBuilder();

    /**
     * Second name for INSTANCE; both refer to one object.
     */
    public static final OutboundBuilder instance = INSTANCE;

    /**
     * Every String constant below indexes into this array, so it must be assigned before them and
     * hold at least 36 entries, since index 35 is the highest read. A shorter array makes class
     * initialisation fail with ArrayIndexOutOfBoundsException, and the whole class becomes
     * unusable.
     */
    public static final String[] stringTable = com.pelvalin.kaiLian.X.INSTANCE.i("");

    // The same table under its other names; declared before every field that reads it.
    public static final String[] configStrings = stringTable;
    public static final String[] DECODED_STRINGS = stringTable;
    public static final String[] strings = stringTable;

    /**
     * Entry 0. outboundPriority puts every outbound that matches no other group under this name,
     * and filterSupportedTypes accepts it as a group name.
     */
    public static final String dnsProxyTag = OutboundBuilder.stringTable[0];

    /**
     * Entry 1; second in groupOrder, so its outbounds rank just after entry 0's group when the
     * default order is used.
     */
    public static final String tableEntry1 = OutboundBuilder.stringTable[1];

    /**
     * Entry 2. It is compared with outbound types in isValidOutbound and buildOutbounds, searched
     * for as a substring of tags in outboundPriority, and used as the tail of the tags built by
     * getAnytlsTag and getAnytlsInnerTag. sessionLegType and dnsDirectTag read the same slot.
     */
    public static final String anytlsType = OutboundBuilder.stringTable[2];

    /**
     * Entry 4. outboundPriority files any tag that contains it under this name. bridgeType,
     * tableEntry4 and sharedStringH read the same slot.
     */
    public static final String tunInterfaceName = OutboundBuilder.stringTable[4];

    /**
     * Entry 3, the hysteria2 type checked by validation, the tier parsers and buildOutbounds.
     * hy2Type and tableEntry3 read the same slot, so comparisons against either name agree.
     */
    public static final String hysteria2Type = OutboundBuilder.stringTable[3];

    /**
     * Entry 6. outboundPriority gives every tag that starts with vlessLeafTagPrefix this group
     * name, and filterSupportedTypes accepts it.
     */
    public static final String dnsFallbackTag = OutboundBuilder.stringTable[6];

    /**
     * Entry 7. It is the type written into every VLESS outbound and the type that isRealityEnabled
     * and the VLESS branch of isValidOutbound require. It is also the key under which
     * buildVlessOutbound looks up the fingerprint.
     */
    public static final String vlessType = OutboundBuilder.stringTable[7];

    /**
     * Entry 8; buildMuxConfig writes it as the multiplex protocol.
     */
    public static final String defaultName = OutboundBuilder.stringTable[8];

    /**
     * Entries 9 to 13 are also read under other names further down, such as defaultFingerprint,
     * configKey, baseKey, directTag, wsCdnTag and defaultNetwork. All of these names point at the
     * same array slots.
     */
    public static final String tableEntry9 = OutboundBuilder.stringTable[9];

    public static final String tableEntry10 = OutboundBuilder.stringTable[10];

    public static final String tableEntry11 = OutboundBuilder.stringTable[11];

    public static final String tableEntry12 = OutboundBuilder.stringTable[12];

    public static final String tableEntry13 = OutboundBuilder.stringTable[13];

    /**
     * Entry 15, set in the static block. Leaf tags made by the JSONArray overload of
     * buildEndpoints start with it, and outboundPriority recognises those leaves by this prefix.
     */
    public static final String vlessLeafTagPrefix;

    public static final String tableEntry16;

    public static final String tableEntry17;

    public static final String tableEntry18;

    /**
     * Entry 19. Entries of this type become VLESS outbounds with a reality block in buildOutbounds
     * and parseNodeOutbounds. The parsers also compare kinds with the part after its first six
     * characters, so the entry must be at least six characters long or substring(6) throws.
     */
    public static final String realityType;

    public static final String tableEntry20;

    public static final String tableEntry21;

    /**
     * Entry 22. outboundPriority ranks a tag equal to it in the anytlsType group. detouredLegTag,
     * the tag of buildConfig's inner outbound, is this same value.
     */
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

    /**
     * Tag of the DNS-over-HTTPS server that answers the suffix rule added when egress nodes exist.
     * DNS_GOOGLE_ALT_TAG aliases it, so the rule and the server it names always agree.
     */
    public static final String dnsGoogleTag;

    /**
     * Written as the server of that DNS entry on port 443, which buildSingBoxConfig dials through
     * the proxy outbound.
     */
    public static final String dnsGoogleAddress;

    /**
     * Tag of the DNS server used by the rule over WHATSAPP_RULE_SUFFIXES and by the geosite rule.
     * DNS_WHATSAPP_TAG aliases it.
     */
    public static final String dnsWhatsappTag;

    public static final String dnsWhatsappAddress;

    /**
     * Read as WHATSAPP_RULE_SUFFIXES: the whole list becomes the domain_suffix of one DNS rule,
     * and its size is printed in a marker, so adding an entry changes both.
     */
    public static final List blockedDomains;

    /**
     * Read as ALLOWED_OUTBOUNDS. buildSingBoxConfig matches these names as exact domains, resolves
     * them with the local server and routes them direct.
     */
    public static final List captivePortalHosts;

    /**
     * Read as CAPTIVE_PORTAL_HOSTS and matched as domain suffixes, both for local DNS and for the
     * direct route.
     */
    public static final List portalProbeHosts;

    /**
     * Read as APPLE_MICROSOFT_HOSTS and matched as domain suffixes, resolved locally and routed
     * direct.
     */
    public static final List appleMicrosoftHosts;

    /**
     * Read as BLOCKED_DOMAIN_SUFFIXES. These suffixes are routed to proxy only when
     * buildSingBoxConfig gets telegramRoute true.
     */
    public static final List telegramDomains;

    public static final List additionalHosts;

    /**
     * Insertion-ordered map from tag to address. Each pair becomes a DNS-over-HTTPS server on port
     * 443 with the proxy detour, in this order. Its keys are the only values that buildProfile and
     * buildConfig accept as the requested DNS final leg.
     */
    public static final LinkedHashMap altDnsServers;

    /**
     * Default group ranking. filterSupportedTypes returns it as defaultDnsTags when the request's
     * fp list gives nothing usable, and sortOutbounds then ranks groups by position in it.
     */
    public static final List groupOrder;

    /**
     * isValidOutbound compares the type with it, and buildOutbounds compares it as amneziaWgType.
     * An outbound of this type is checked for peers, local addresses and a private key instead of
     * a server endpoint.
     */
    public static final String wireguardType;

    /**
     * Computed by LazyInitializer on first getValue. optSupportedLowercase reads it through the
     * supportedValues alias and casts it to a Set of allowed lowercase values.
     */
    public static final Lazy supportedFingerprints;

    /**
     * parseF1Rules reads it as a Set of slugs; a slug found in it turns the F1 filter on.
     */
    public static final Lazy f1Slugs;

    /**
     * Read as a String and placed between kind and node suffix in the tier outbound tags. The tier
     * parsers read it only after they have checked that their input is not empty.
     */
    public static final Lazy tierTagInfix;

    /**
     * Appended after the running index in the leaf tags of the JSONArray overload of
     * buildEndpoints.
     */
    public static final Lazy leafTagSuffix;

    /**
     * Same slot as tunInterfaceName; filterSupportedTypes accepts it as a group name.
     */
    public static final String bridgeType = configStrings[4];
    /**
     * Entry 5, the trojan type checked by validation and by every parser. outboundPriority also
     * uses it as a group name, and tier entries use it as a kind.
     */
    public static final String trojanType = configStrings[5];
    /**
     * Fallback utls fingerprint whenever optSupportedLowercase finds no allowed value, and the
     * fixed fingerprint of every tier outbound.
     */
    public static final String defaultFingerprint = configStrings[9];
    /**
     * Entry 10. buildVlessOutbound writes it as the transport type. defaultOutboundTag and
     * fallbackUrlKey read the same slot.
     */
    public static final String configKey = configStrings[10];
    /**
     * getAnytlsInnerTag takes its first four characters, so this entry must be at least four
     * characters long or substring throws.
     */
    public static final String baseKey = configStrings[11];
    public static final String defaultNetwork = configStrings[13];
    public static final List allowedKinds;
    public static final List allowedOutbounds;
    public static final String adKey;
    public static final String authKey;
    public static final String dnsAltGoogleTag;
    public static final String hostKey;
    public static final String akKey;
    public static final String pathKey;
    /**
     * Same value as wireguardType, so buildOutbounds and isValidOutbound test types against one
     * string.
     */
    public static final String amneziaWgType;
    public static final String configString2 = OutboundBuilder.configStrings[2];
    public static final String configString6 = OutboundBuilder.configStrings[6];
    public static final String configString8 = OutboundBuilder.configStrings[8];
    public static final String extraConfigString;
    public static final List primaryList;
    public static final List secondaryList;
    /**
     * Entry 10 again. buildProfile and buildVlessConfig read the URL under this key through the
     * fallbackUrlKey alias when urlKey is absent.
     */
    public static final String defaultOutboundTag = OutboundBuilder.configStrings[10];
    /**
     * Equal to realityType. parseOutbounds drops its first six characters to get the tier kind it
     * compares entries against.
     */
    public static final String vlessKindWithPrefix;
    public static final String defaultOutbound = stringTable[13];
    public static final List hostList;
    public static final String defaultEncryption;
    /**
     * Same value as outboundTagPrefix. buildVlessConfig's endpoint outbounds are tagged with it
     * plus a 1-based index.
     */
    public static final String defaultTag;
    public static final String textValue;
    public static final String labelText;
    public static final String markerText;
    public static final String settingText;
    public static final List entryList;
    public static final List itemList;
    public static final List valueList;
    /**
     * Same slot as anytlsType; filterSupportedTypes lists it among the accepted names.
     */
    public static final String dnsDirectTag = OutboundBuilder.configStrings[2];
    public static final String encryptionMethod = OutboundBuilder.configStrings[9];
    public static final String blockType;
    public static final List<String> allowedDnsTags;
    /**
     * Returned by filterSupportedTypes whenever the input yields no accepted name.
     */
    public static final List<String> defaultDnsTags;
    public static final Lazy supportedValues;
    public static final String DECODED_FIRST = OutboundBuilder.DECODED_STRINGS[0];
    public static final String DECODED_THIRD = OutboundBuilder.DECODED_STRINGS[2];
    public static final String DECODED_FOURTH = OutboundBuilder.DECODED_STRINGS[3];
    public static final String DECODED_SIXTH = OutboundBuilder.DECODED_STRINGS[5];
    public static final String DECODED_EIGHTH = OutboundBuilder.DECODED_STRINGS[7];
    public static final String DECODED_NINTH = OutboundBuilder.DECODED_STRINGS[8];
    public static final String DECODED_TENTH = OutboundBuilder.DECODED_STRINGS[9];
    public static final String AUX_TEXT;
    public static final String AUX_LABEL;
    public static final String DNS_GOOGLE_ALT_TAG;
    public static final String DOH_GOOGLE;
    public static final String DNS_WHATSAPP_TAG;
    public static final String DOH_WHATSAPP;
    public static final List WHATSAPP_RULE_SUFFIXES;
    /**
     * buildSingBoxConfig reads ALLOWED_OUTBOUNDS, CAPTIVE_PORTAL_HOSTS, APPLE_MICROSOFT_HOSTS and
     * BLOCKED_DOMAIN_SUFFIXES. Each one points at a differently named list set in the static
     * block, so check the assignment there before changing either side.
     */
    public static final List ALLOWED_OUTBOUNDS;
    public static final List CAPTIVE_PORTAL_HOSTS;
    public static final List APPLE_MICROSOFT_HOSTS;
    public static final List BLOCKED_DOMAIN_SUFFIXES;
    public static final List AUX_LIST;
    public static final LinkedHashMap ALT_DNS_SERVERS;
    public static final String tableEntry3 = OutboundBuilder.stringTable[3];
    public static final String tableEntry4 = OutboundBuilder.stringTable[4];
    public static final String tableEntry5 = OutboundBuilder.stringTable[5];
    public static final String presetText;
    /**
     * Entry 18. In the worker path of buildProfile each outbound tag is this prefix plus a running
     * number.
     */
    public static final String outboundTagPrefix;
    public static final String presetLabel;
    /**
     * Set to blockType, which is entry 20. It is the URL test URL whenever no request value passes
     * normalizeHttpsUrl.
     */
    public static final String defaultUrl;
    public static final String presetValue;
    public static final String presetMarker;
    /**
     * buildProfile rejects the request unless the value under envelopeKey equals this entry
     * exactly.
     */
    public static final String envelopeMarker;
    public static final String envelopeKey;
    /**
     * buildProfile reads the profile type under this key with defaultProfileType as the default.
     * Only a value equal to workerProfileType selects the worker path.
     */
    public static final String profileTypeKey;
    public static final String defaultProfileType;
    public static final String workerProfileType;
    public static final String presetOption;
    /**
     * Key of the URL-test URL in node and vc objects. modeKey is another name for the same value.
     */
    public static final String urlKey;
    /**
     * Second key for the URL. It is read only when urlKey gives no value.
     */
    public static final String fallbackUrlKey;
    public static final String presetSetting;
    public static final String presetKey;
    public static final List builtInList;
    public static final List extraList;
    public static final List reservedList;
    public static final String presetName;
    /**
     * Type given to the direct, WebSocket and inner outbounds that buildConfig builds.
     */
    public static final String outboundType = OutboundBuilder.strings[0];
    /**
     * Written as the protocol field of both WebSocket legs, and used as the tag of the direct
     * WebSocket leg. It is also the key for that leg's fingerprint lookup.
     */
    public static final String wsProtocol = OutboundBuilder.strings[1];
    /**
     * Type of the session leg. It reads the same slot as anytlsType, so the session leg ranks in
     * that group and counts as one of the session-type legs when they are disabled.
     */
    public static final String sessionLegType = OutboundBuilder.strings[2];
    /**
     * Same slot as hysteria2Type; buildConfig uses it to split hysteria2 legs from the rest.
     */
    public static final String hy2Type = OutboundBuilder.strings[3];
    public static final String sharedStringH = OutboundBuilder.strings[4];
    public static final String sharedStringJ = OutboundBuilder.strings[6];
    /**
     * Reads entry 7, the same as vlessType. A node whose nodeType equals it is handed whole to
     * buildVlessConfig.
     */
    public static final String alternateNodeType = OutboundBuilder.strings[7];
    public static final String sharedStringL = OutboundBuilder.strings[8];
    public static final String sharedStringN = OutboundBuilder.strings[10];
    /**
     * Tag of the primary direct outbound. buildConfig also looks it up in the ds list to disable
     * that leg.
     */
    public static final String directTag = OutboundBuilder.strings[11];
    /**
     * Tag of the CDN WebSocket leg, also looked up in the ds list.
     */
    public static final String wsCdnTag = OutboundBuilder.strings[12];
    public static final String extraLegTag = OutboundBuilder.strings[13];
    public static final String sharedStringT;
    public static final String sharedStringU;
    public static final String sharedStringV;
    /**
     * Equal to realityType. buildConfig drops its first six characters to name the reality kind in
     * builtKinds.
     */
    public static final String realityLegTag;
    public static final String defaultModeValue;
    /**
     * Tag of the session leg; the inner outbound names it as its detour.
     */
    public static final String innerLegTag;
    /**
     * Tag of the inner outbound, the same value as dnsSniTag.
     */
    public static final String detouredLegTag;
    public static final String sharedStringAa;
    public static final String sharedStringAb;
    public static final String sharedStringAe;
    /**
     * buildAuthPayload stores the token under this key and buildConfig reads it back with
     * getString. credentialLongKey is the key of the expiry that getLong reads.
     */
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
    /**
     * Single-suffix default for the UDP 443 reject rule, used when the request's rqd list is empty
     * or all blank. Several aliases point at this same list.
     */
    public static final List defaultRqdList;
    /**
     * Same map as altDnsServers; buildConfig checks the requested DNS final leg against its keys.
     */
    public static final LinkedHashMap standbyAllowlist;
    public static final List sharedListAv;
    /**
     * Entry 19. buildVlessConfig starts the tags of its backup-domain outbounds with it.
     */
    public static final String backupTagPrefix;
    static {
        vlessLeafTagPrefix = stringTable[15];
        tableEntry16 = stringTable[16];
        tableEntry17 = stringTable[17];
        tableEntry18 = stringTable[18];
        realityType = stringTable[19];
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
        // Both extra DNS-over-HTTPS servers use the same resolver address, so only these tags tell
        // the two servers and their rules apart.
        dnsGoogleTag = "dns_google_a1";
        dnsGoogleAddress = "8.8.8.8";
        dnsWhatsappTag = "dns_whatsapp_a1";
        dnsWhatsappAddress = "8.8.8.8";
        blockedDomains = CollectionsKt.listOf(new String[]{"whatsapp.net", "whatsapp.com", "instagram.com", "cdninstagram.com", "facebook.com",
                "", "messenger.com", "telegram.org", "", "telegra.ph", "signal.org", "twitter.com",
                "", "twimg.com", "", "line.me", "line-apps.com", "line-scdn.net", "reddit.com", "redd.it",
                "redditstatic.com", "redditmedia.com", "discord.com", "discord.gg", "discordapp.com", "discordapp.net",
                "discordcdn.com", "wikipedia.org", "wikimedia.org", "wikimediafoundation.org", "wmfusercontent.org",
                "pinterest.com", "pinimg.com", "pin.it", "medium.com", "twitch.tv", "", "",
                "", "live-video.net", "", "", "vimeo.com", "",
                "dropbox.com", "dropboxapi.com", "dropboxstatic.com", "dropboxusercontent.com", "tumblr.com",
                "", "quora.com", "quoracdn.net", "", "duckduckgo.com"});
        captivePortalHosts = CollectionsKt.listOf(new String[]{"connectivitycheck.gstatic.com", "captive.apple.com", "clients3.google.com",
                "msftconnecttest.com", ""});
        portalProbeHosts = CollectionsKt.listOf(new String[]{"cp.cloudflare.com", "evawifi.com", "inflightpanasonic.aero", "pacwisp.net"});
        appleMicrosoftHosts = CollectionsKt.listOf(new String[]{"apple.com", "", "", "", "aaplimg.com",
                "apple-dns.net", "microsoft.com", "microsoft.com.cn", "windowsupdate.com", "office.com", "azure.cn",
                "chinacloudapi.cn", "amazon.cn", "", "amazonaws.com.cn", "amazoncloud.cn"});
        telegramDomains = CollectionsKt.listOf(new String[]{"telegram.org", "", "telegra.ph"});
        additionalHosts = CollectionsKt.listOf(new String[]{"", "", "", ""});
        // linkedMapOf keeps insertion order, so the servers appear in dns.servers in exactly this
        // order.
        altDnsServers = MapsKt.linkedMapOf(new Pair<>("dns_proxy_alt_cf", "1.1.1.1"), new Pair<>("dns_proxy_alt_google", "8.8.8.8"),
                new Pair<>("dns_proxy_alt_quad9", "9.9.9.9"), new Pair<>("dns_proxy_alt_nextdns", "dns.nextdns.io"),
                new Pair<>("dns_proxy_alt_adguard", "dns.adguard-dns.com"));
        // Position is the rank: sortOutbounds maps each name to its index, so outbounds in the
        // first name's group come first.
        groupOrder = CollectionsKt.listOf(new String[]{dnsProxyTag, tableEntry1, realityType, anytlsType, hysteria2Type});
        wireguardType = new String(new char[]{});
        // LazyKt.lazy without a mode uses synchronised initialisation: each LazyInitializer case
        // runs once, on the first getValue call, and the result is cached.
        supportedFingerprints = LazyKt.lazy(new LazyInitializer(12));
        f1Slugs = LazyKt.lazy(new LazyInitializer(13));
        tierTagInfix = LazyKt.lazy(new LazyInitializer(14));
        leafTagSuffix = LazyKt.lazy(new LazyInitializer(15));
        // Other names of the fields above read those fields; the remaining finals get the table
        // entry of their place in the declaration order.
        defaultRqdList = CollectionsKt.listOf(new String[]{"googlevideo.com"});
        // Java rejects a read of a static final by simple name before it has been assigned in this
        // block. A read through the class name would instead see null, so keep each alias after
        // the assignment it copies.
        allowedKinds = captivePortalHosts;
        allowedOutbounds = portalProbeHosts;
        adKey = stringTable[27];
        authKey = tableEntry28;
        dnsAltGoogleTag = tableEntry29;
        hostKey = tableEntry30;
        akKey = stringTable[31];
        pathKey = stringTable[32];
        amneziaWgType = wireguardType;
        extraConfigString = stringTable[20];
        primaryList = defaultRqdList;
        secondaryList = groupOrder;
        vlessKindWithPrefix = realityType;
        hostList = defaultRqdList;
        defaultEncryption = wireguardType;
        outboundTagPrefix = tableEntry18;
        defaultTag = outboundTagPrefix;
        textValue = stringTable[18];
        labelText = stringTable[19];
        markerText = stringTable[20];
        settingText = stringTable[21];
        entryList = additionalHosts;
        itemList = defaultRqdList;
        valueList = groupOrder;
        blockType = tableEntry20;
        allowedDnsTags = defaultRqdList;
        defaultDnsTags = groupOrder;
        supportedValues = supportedFingerprints;
        AUX_TEXT = stringTable[30];
        AUX_LABEL = stringTable[31];
        DNS_GOOGLE_ALT_TAG = dnsGoogleTag;
        DOH_GOOGLE = dnsGoogleAddress;
        DNS_WHATSAPP_TAG = dnsWhatsappTag;
        DOH_WHATSAPP = dnsWhatsappAddress;
        WHATSAPP_RULE_SUFFIXES = blockedDomains;
        ALLOWED_OUTBOUNDS = captivePortalHosts;
        CAPTIVE_PORTAL_HOSTS = portalProbeHosts;
        APPLE_MICROSOFT_HOSTS = appleMicrosoftHosts;
        BLOCKED_DOMAIN_SUFFIXES = telegramDomains;
        AUX_LIST = additionalHosts;
        ALT_DNS_SERVERS = altDnsServers;
        presetText = stringTable[17];
        presetLabel = stringTable[19];
        defaultUrl = blockType;
        presetValue = stringTable[21];
        presetMarker = stringTable[22];
        envelopeMarker = tableEntry23;
        envelopeKey = tableEntry24;
        profileTypeKey = tableEntry25;
        defaultProfileType = tableEntry26;
        workerProfileType = tableEntry27;
        presetOption = stringTable[28];
        urlKey = hostKey;
        fallbackUrlKey = defaultOutboundTag;
        presetSetting = stringTable[32];
        presetKey = stringTable[33];
        builtInList = telegramDomains;
        extraList = additionalHosts;
        reservedList = defaultRqdList;
        presetName = wireguardType;
        sharedStringT = stringTable[16];
        sharedStringU = stringTable[17];
        sharedStringV = stringTable[18];
        realityLegTag = vlessKindWithPrefix;
        defaultModeValue = defaultUrl;
        innerLegTag = tableEntry21;
        detouredLegTag = dnsSniTag;
        sharedStringAa = stringTable[23];
        sharedStringAb = stringTable[24];
        sharedStringAe = stringTable[27];
        credentialKey = authKey;
        credentialLongKey = dnsAltGoogleTag;
        modeKey = urlKey;
        sharedStringAi = stringTable[31];
        sharedStringAj = stringTable[32];
        sharedStringAk = stringTable[33];
        sharedStringAl = stringTable[34];
        sharedStringAm = stringTable[35];
        sharedListAn = blockedDomains;
        sharedListAp = portalProbeHosts;
        sharedListAr = telegramDomains;
        sharedListAs = additionalHosts;
        standbyAllowlist = altDnsServers;
        sharedListAv = groupOrder;
        backupTagPrefix = stringTable[19];
    }

    // Rank of the group an outbound belongs to; outbounds of unknown groups go last.
    public static final int outboundPriority(LinkedHashMap map, IndexedValue entry) {
        JSONObject o = (JSONObject) entry.getValue();
        String oTag = o.optString("tag");
        String oType = o.optString("type");

        String str;

        // The prefix test comes first, so a leaf tag that also contains anytlsType still lands in
        // dnsFallbackTag's group.
        if (StringsKt.startsWith(oTag, vlessLeafTagPrefix, false)) {
            str = dnsFallbackTag;
        } else if (oTag.equals(dnsSniTag) || StringsKt.contains(oTag, anytlsType, false)) {
            str = anytlsType;
        } else if (StringsKt.contains(oTag, tunInterfaceName, false)) {
            str = tunInterfaceName;
        } else if (Intrinsics.areEqual(oType, hysteria2Type)) {
            str = hysteria2Type;
        } else if (Intrinsics.areEqual(oType, trojanType)) {
            str = trojanType;
        } else if (isRealityEnabled(o)) {
            str = realityType;
        } else {
            str = dnsProxyTag;
        }

        // The map should hold group name to Integer position. A name missing from it gives
        // Integer.MAX_VALUE, so such outbounds sort after every listed group.
        Integer n = (Integer) map.get(str);

        return (n != null) ? n : Integer.MAX_VALUE;
    }

    public static String getHysteria2Type() {
        return hysteria2Type;
    }

    /**
     * Only labels log markers. A productionProof object with at least one key reads as present; a
     * missing key, a non-object value or {} reads as absent.
     */
    public static String productionProofState(JSONObject object) {
        JSONObject proof = object.optJSONObject("productionProof");
        if (proof != null && proof.length() > 0) {
            return "present";
        }
        return "absent";
    }

    /**
     * Loose syntax test for a host whose brackets are already stripped. Any string with a colon
     * made only of hex digits and colons passes, such as '::' or '1:2'. Zone ids, dotted IPv4
     * tails and brackets fail. The pattern is compiled on every call.
     */
    public static boolean isIpv6Literal(String host) {
        if (StringsKt.contains(host, ":", false)) {
            Pattern pattern = Pattern.compile("^[0-9a-f:]+$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            if (pattern.matcher(host).matches()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLoopbackHost(String raw) {
        String host = normalizeBracketedHost(raw);
        if (host == null) return false;
        Locale locale = Locale.ROOT;
        String lower = host.toLowerCase(locale);
        if (StringsKt.removeSuffix(lower, ".").equals("localhost")) return true;

        // parseIpv4Octets returns four values in 0..255 or null, so first() always has an element
        // here.
        ArrayList octets = parseIpv4Octets(host);
        if (octets != null) {
            int oct = ((Number) CollectionsKt.first(octets)).intValue();
            if (oct == 127) return true;
            return false;
        }

        if (isIpv6Literal(host)) {
            String lowerHost = host.toLowerCase(locale);
            return lowerHost.equals("::1") || lowerHost.equals("");
        }
        return false;
    }

    /**
     * True only when the type equals vlessType and tls.reality.enabled is the boolean true. A
     * missing tls or reality object, or a missing enabled flag, gives false. outboundPriority and
     * buildConfig use it to pick out reality legs.
     */
    public static boolean isRealityEnabled(JSONObject object) {
        JSONObject tls = object.optJSONObject("tls");
        if (tls != null) {
            JSONObject reality = tls.optJSONObject("reality");
            if (reality != null && Intrinsics.areEqual(object.optString("type"), vlessType) && reality.optBoolean("enabled", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a host may be dialled. IPv4 and IPv6 literals are checked against
     * non-routable ranges. Anything else is treated as a DNS name and must have a dot, must not
     * end in .local, and must be made of valid labels. allowLoopback relaxes only the 127.x, IPv6
     * loopback and localhost cases.
     */
    public static boolean isPublicHost(String raw, boolean allowLoopback) {
        String host = normalizeBracketedHost(raw);
        if (host == null) {
            return false;
        }

        ArrayList octets = parseIpv4Octets(host);
        if (octets != null) {
            int a = ((Number) octets.get(0)).intValue();
            int b = ((Number) octets.get(1)).intValue();
            if (a == 0) return false;
            if (host.equals("")) return false;
            // 127.x is the only IPv4 case that allowLoopback changes.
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
            String lower = host.toLowerCase(locale);

            if (lower.equals("::")) return false;
            if (!allowLoopback && (lower.equals("::1") || lower.equals(""))) return false;

            List patterns = Arrays.asList(
                    Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
                    Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE),
                    Pattern.compile("", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
            );

            Iterator it = patterns.iterator();
            while (it.hasNext()) {
                if (((Pattern) it.next()).matcher(lower).matches()) {
                    return false;
                }
            }

            return true;

        } else {
            // One trailing dot is removed first, so 'example.com.' is judged as 'example.com'.
            // 'localhost' then passes only when loopback is allowed.
            String lowerName = host.toLowerCase(Locale.ROOT);
            String name = StringsKt.removeSuffix(lowerName, ".");

            if (name.equals("localhost")) {
                return allowLoopback;
            }
            if (StringsKt.endsWith(name, ".local", false)) {
                return false;
            }
            // A single label with no dot, such as an intranet name, is rejected.
            if (!StringsKt.contains(name, '.', false)) {
                return false;
            }
            if (StringsKt.contains(name, "..", false)) {
                return false;
            }

            // Only ASCII letters, digits, dots and hyphens may appear, so a name with non-ASCII
            // characters must already be in its ASCII form to pass.
            Pattern labelPattern = Pattern.compile("^[a-z0-9.-]+$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

            if (!labelPattern.matcher(name).matches()) {
                return false;
            }

            // split keeps empty parts. '..' was rejected above, and a leading dot gives an empty
            // first label, which the length test below rejects.
            List labels = StringsKt.split(name, new char[]{'.'}, false, 0);

            if (labels.isEmpty()) {
                return true;
            }

            Iterator it2 = labels.iterator();
            while (it2.hasNext()) {
                String label = (String) it2.next();
                // 63 characters is the DNS label limit; a hyphen at either end of a label is also
                // refused.
                if (label.length() <= 0 || label.length() > 63) {
                    return false;
                }
                if (StringsKt.startsWith(label, '-', false)) {
                    return false;
                }
                if (StringsKt.endsWith(label, '-', false)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Checks the session config taken from the node's 'at' object. domain and port must form a
     * valid non-loopback endpoint and a password must be present. The SNI host (sni, or domain
     * when sni is missing) must be public. buildConfig builds the session leg and the inner
     * outbound only when this holds.
     */
    public static boolean isValidTlsSniEntry(JSONObject j) {
        String domain = getNonBlankString(j, "domain");
        domain = normalizeBracketedHost(domain);

        String sniHost = getNonBlankString(j, "sni");
        sniHost = normalizeBracketedHost(sniHost);
        // A sni that is missing, blank or only '[]' falls back to the domain.
        if (sniHost == null) {
            sniHost = domain;
        }

        String password = getNonBlankString(j, "password");
        // A missing or null port becomes 0, which isValidEndpoint rejects.
        int port = optIntOrDefault(j, "port", 0);

        if (!isValidEndpoint(domain, port, false) || password == null || StringsKt.isBlank(password) || sniHost == null || StringsKt.isBlank(sniHost)) {
            return false;
        }
        return isPublicHost(sniHost, false);
    }

    // Host must be usable and the port inside 1..65535.
    public static boolean isValidEndpoint(String s, int port, boolean allowLoopback) {
        // The host is normalised again here, so callers may pass raw values. A null, blank or
        // bracket-only host fails at once; '[2001:db8::1]' is stripped to its inner address and
        // then goes through isPublicHost's IPv6 checks.
        String host = normalizeBracketedHost(s);
        return host != null && 1 <= port && port < 65536 && isPublicHost(host, allowLoopback);
    }

    /**
     * Final check for built outbounds. A type equal to wireguardType needs peers, local addresses
     * and a private key. Every other type needs a public server and a port in 1..65535, then
     * credentials for its type. Any type other than trojanType, hysteria2Type, anytlsType or
     * vlessType is rejected.
     */
    public static boolean isValidOutbound(JSONObject object) {
        String type = object.optString("type");
        // This type skips the server check, because its endpoints live inside the peers array.
        if (Intrinsics.areEqual(type, wireguardType)) {
            JSONArray peers = object.optJSONArray("peers");
            JSONArray localAddresses = object.optJSONArray("local_addresses");
            String privateKey = getNonBlankString(object, "private_key");
            if (peers == null || peers.length() <= 0 || localAddresses == null || localAddresses.length() <= 0
                    || privateKey == null || StringsKt.isBlank(privateKey)) {
                return false;
            }
        } else {
            // optInt returns 0 for a missing server_port, which fails the 1..65535 range. Loopback
            // servers are never accepted on this path.
            if (!isValidEndpoint(getNonBlankString(object, "server"), object.optInt("server_port"), false)) {
                return false;
            }
            boolean isTrojan = Intrinsics.areEqual(type, trojanType);
            String value = null;
            // trojanType, hysteria2Type and anytlsType each need a password and a tls.server_name;
            // VLESS takes the inner branch.
            if (!isTrojan && !Intrinsics.areEqual(type, hysteria2Type) && !Intrinsics.areEqual(type, anytlsType)) {
                if (!Intrinsics.areEqual(type, vlessType)) {
                    return false;
                }
                // VLESS passes only with a uuid, a tls.server_name and a reality block that holds
                // a non-blank public_key and short_id. A VLESS outbound without reality therefore
                // fails here.
                String uuid = getNonBlankString(object, "uuid");
                if (uuid == null || StringsKt.isBlank(uuid)) {
                    return false;
                }
                JSONObject tls = object.optJSONObject("tls");
                String serverName;
                if (tls != null) {
                    serverName = getNonBlankString(tls, "server_name");
                } else {
                    serverName = null;
                }
                if (serverName == null || StringsKt.isBlank(serverName)) {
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
                if (publicKey == null || StringsKt.isBlank(publicKey)) {
                    return false;
                }
                JSONObject tls3 = object.optJSONObject("tls");
                if (tls3 != null) {
                    JSONObject reality2 = tls3.optJSONObject("reality");
                    if (reality2 != null) {
                        value = getNonBlankString(reality2, "short_id");
                    }
                }
                if (value == null || StringsKt.isBlank(value)) {
                    return false;
                }
            } else {
                String password = getNonBlankString(object, "password");
                if (password == null || StringsKt.isBlank(password)) {
                    return false;
                }
                JSONObject tls = object.optJSONObject("tls");
                if (tls != null) {
                    value = getNonBlankString(tls, "server_name");
                }
                if (value == null || StringsKt.isBlank(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Multiplex block: at most 2 connections, 1 to 4 streams each, padding on. buildConfig builds
     * one instance and puts the same JSONObject into the direct, WebSocket and inner outbounds. A
     * later change to it shows up in all three.
     */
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
            host = StringsKt.trim(s).toString();
        } else {
            host = null;
        }
        // An empty string after trimming counts as missing.
        if (host == null || host.length() == 0)
            host = null;
        if (host != null) {
            // Brackets are stripped only when there is a colon inside, so ' [ ::1 ] ' becomes
            // '::1'. If nothing but whitespace was inside, the result is null.
            if (StringsKt.startsWith(host, "[", false) && StringsKt.endsWith(host, "]", false) && StringsKt.contains(host, ":", false)) {
                String h = host.substring(1, host.length() - 1);
                host = StringsKt.trim(h).toString();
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
            trimmed = StringsKt.trim(s).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null || trimmed.length() == 0) {
            trimmed = null;
        }
        if (trimmed != null) {
            try {
                URI uri = new URI(trimmed);
                if (Intrinsics.areEqual(uri.getScheme(), "https")) {
                    String host = uri.getHost();
                    if (host != null && !StringsKt.isBlank(host) && uri.getUserInfo() == null) {
                        String uriHost = uri.getHost();
                        if (isPublicHost(uriHost, false)) {
                            // Returns the trimmed input as URI renders it, not a rebuilt URL, so
                            // its path and query are kept.
                            return uri.toString();
                        }
                    }
                }
            } catch (Exception ignored) {
                // malformed URLs are rejected
            }
        }
        // Reached on every rejection and on a URISyntaxException from the URI constructor.
        return null;
    }

    /**
     * Null or blank gives '/', and a missing leading slash is added: 'ws' becomes '/ws' and '/ws'
     * is kept. Both WebSocket URL and transport path go through it.
     */
    public static String normalizePath(String raw) {
        String path;
        if (raw != null) {
            path = StringsKt.trim(raw).toString();
        } else {
            path = null;
        }
        if (path == null || path.length() == 0)
            path = null;

        if (path == null)
            path = "/";

        if (StringsKt.startsWith(path, "/", false))
            return path;

        return "/".concat(path);
    }

    // Pairs with a null value are left out.
    public static JSONObject pairsToJson(Pair... pairs) throws JSONException {
        JSONObject object = new JSONObject();
        for (Pair pair : pairs) {
            String key = (String) pair.getFirst();
            Object value = pair.getSecond();
            if (value != null) {
                // JSONObject.put replaces an existing key, so a later pair with the same key wins.
                object.put(key, value);
            }
        }
        return object;
    }

    /**
     * Returns i when the key is missing or JSON null. Otherwise optInt returns the number, or i
     * again when the value cannot be read as a number.
     */
    public static int optIntOrDefault(JSONObject j, String s, int i) {
        if (j.has(s) && !j.isNull(s)) return j.optInt(s, i);
        return i;
    }

    /**
     * Null when the key is missing, JSON null or not readable as an int; getInt throws
     * JSONException in the last case and that is turned into null.
     */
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

    /**
     * Returns the value only when it is present and not blank. The value is not trimmed, and
     * optString gives the text of non-string values, so the number 5 comes back as "5".
     */
    public static String getNonBlankString(JSONObject j, String s) {
        if (j.has(s) && !j.isNull(s)) {
            String value = j.optString(s);
            if (!StringsKt.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    // Orders outbounds by the rank of their group; "_lastResort" outbounds are kept apart and the marker is removed.
    public static ArrayList sortOutbounds(ArrayList outbounds, List order) {
        // If the order list repeats a name, the later index wins, because put replaces the earlier
        // one.
        Iterable indexedOrder = CollectionsKt.withIndex(order);
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(indexedOrder, 10));
        int initialCapacity = capacity < 16 ? 16 : capacity;
        Map rankByName = new LinkedHashMap<>(initialCapacity);
        Iterator iterator = indexedOrder.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            IndexedValue entry = (IndexedValue) iterator.next();
            rankByName.put(entry.getValue(), entry.getIndex());
        }
        ArrayList regular = new ArrayList<>();
        ArrayList lastResort = new ArrayList<>();
        Iterator iterator1 = CollectionsKt.withIndex(outbounds).iterator();
        while (true) {
            if (!iterator1.hasNext()) {
                break;
            }
            IndexedValue entry = (IndexedValue) iterator1.next();
            // Each outbound keeps its original position inside the IndexedValue, so the comparator
            // can still see the input order.
            if (((JSONObject) entry.getValue()).optBoolean("_lastResort", false)) {
                lastResort.add(entry);
                continue;
            }
            regular.add(entry);
        }
        // The same comparator sorts the regular and the last-resort groups separately. The two
        // results are then joined, so a last-resort outbound never ends up ahead of a regular one
        // whatever its rank.
        EntryComparator rankComparator = new EntryComparator(1, rankByName);
        EntryComparator comparator = new EntryComparator(2, rankComparator);
        Iterable sortedRegular = CollectionsKt.sortedWith(regular, comparator);
        ArrayList regularObjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedRegular, 10));
        for (IndexedValue entry : (Iterable<IndexedValue>) sortedRegular) {
            regularObjects.add((JSONObject) entry.getValue());
        }
        Iterable sortedLastResort = CollectionsKt.sortedWith(lastResort, comparator);
        ArrayList lastResortObjects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedLastResort, 10));
        for (IndexedValue entry : (Iterable<IndexedValue>) sortedLastResort) {
            lastResortObjects.add((JSONObject) entry.getValue());
        }
        ArrayList result = (ArrayList) CollectionsKt.plus(regularObjects, lastResortObjects);
        // The marker is removed from the very JSONObject instances the caller passed in, so those
        // objects lose it in every collection that holds them.
        for (JSONObject object : (ArrayList<JSONObject>) result) {
            if (object.has("_lastResort")) {
                object.remove("_lastResort");
            }
        }
        return result;
    }

    public static ArrayList parseIpv4Octets(String s) {
        Pattern pattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");

        if (pattern.matcher(s).matches()) {
            Iterable parts = StringsKt.split(s, new char[]{'.'}, false, 0);
            ArrayList octets = new ArrayList();
            for (String x : (Iterable<String>) parts) {
                Integer i = StringsKt.toIntOrNull(x);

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
        List parts = StringsKt.split(StringsKt.trim(s).toString(), new char[]{'.'}, false, 0);
        if (parts.size() == 4) {
            long value = 0L;
            for (String part : (List<String>) parts) {
                Integer octet = StringsKt.toIntOrNull(part);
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
            return SetsKt.emptySet();
        }
        String prefix = new String(new char[]{});

        Set result = new LinkedHashSet<>();
        for (String obj : (List<String>) tags) {
            String tag = StringsKt.trim(obj).toString();

            // Each tag is trimmed before the prefix test, and the rest must parse as an integer.
            if (StringsKt.startsWith(tag, prefix, false)) {
                String suffix = tag.substring(prefix.length());
                Integer n = StringsKt.toIntOrNull(suffix);
                // Only values of 1 or more are kept, and duplicates collapse in the set;
                // buildConfig treats them as 1-based slot numbers.
                if (n != null && n.intValue() >= 1) {
                    result.add(n);
                }
            }
        }
        return result;
    }

    /**
     * Chooses candidate endpoints by priority. Caller-supplied extraHosts win, then the object's
     * preferredIPs array, then a single preferredIP with preferredPort, which defaults to 443.
     * Every branch goes through filterEndpoints, which falls back to the given host and port when
     * no candidate survives. A null object goes straight to that fallback.
     */
    public static List buildEndpoints(JSONObject object, String fallbackHostRaw, int fallbackPort, List extraHosts) {
        // A non-empty override list wins even when every entry in it is rejected. The object's own
        // preferred addresses are then never tried, only the fallback host.
        if (!extraHosts.isEmpty()) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, extraHosts);
        }
        String preferredIp = null;
        List endpoints = parseEndpoints(object == null ? null : object.optJSONArray("preferredIPs"));
        if (!endpoints.isEmpty()) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, endpoints);
        }
        if (object != null) {
            preferredIp = getNonBlankString(object, "preferredIP");
        }
        if (preferredIp == null || StringsKt.isBlank(preferredIp)) {
            return filterEndpoints(fallbackHostRaw, fallbackPort, CollectionsKt.emptyList());
        }
        return filterEndpoints(fallbackHostRaw, fallbackPort,
            CollectionsKt.listOf(new VlessEndpoint(preferredIp, optIntOrDefault(object, "preferredPort", 443))));
    }

    /**
     * Null when the array is missing or every entry is blank, so callers add alpn only when there
     * is something to add. Entries are trimmed.
     */
    public static JSONArray parseAlpn(JSONObject alpnJson) {
        JSONArray alpn = alpnJson.optJSONArray("alpn");
        if (alpn != null) {
            JSONArray extracted = new JSONArray();
            int length = alpn.length();
            for (int i = 0; i < length; i++) {
                String trimmed = StringsKt.trim(alpn.optString(i, "")).toString();
                if (trimmed.length() > 0) {
                    extracted.put(trimmed);
                }
            }
            if (extracted.length() > 0) {
                return extracted;
            }
        }
        return null;
    }

    /**
     * Drops entries that are not objects or have a blank address. The port defaults to 443 when
     * missing or null. Addresses are only trimmed here; filterEndpoints validates them.
     */
    public static List parseEndpoints(JSONArray extractedArray) {
        if (extractedArray == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList results = new ArrayList();
        int length = extractedArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = extractedArray.optJSONObject(i);
            if (obj != null) {
                String address = StringsKt.trim(obj.optString("address")).toString();
                if (address.length() > 0) {
                    results.add(new VlessEndpoint(address, optIntOrDefault(obj, "port", 443)));
                }
            }
        }
        return results;
    }

    /** Reads the Private DNS state from the first non-VPN network with internet access. */
    public static String getPrivateDnsStatus() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Private DNS link properties exist only from API 28 (Android 9), so earlier releases skip
        // the lookup.
        if (sdkInt < Build.VERSION_CODES.P) {
            return VpnRouteConfig.resolveMode(sdkInt, null, null);
        }
        try {
            Context context = appContext;
            Object systemService = context != null ? context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
            ConnectivityManager manager = systemService instanceof ConnectivityManager
                    ? (ConnectivityManager) systemService : null;
            if (manager == null) {
                manager = ConnectivityAccess.connectivityManager();
            }
            LinkProperties properties = null;
            // The first network with no VPN transport, the NOT_VPN and INTERNET capabilities and
            // non-null link properties wins. The result can therefore depend on the order the
            // system lists networks in.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    properties = manager.getLinkProperties(network);
                    if (properties != null) {
                        break;
                    }
                }
            }
            if (properties == null) {
                return VpnRouteConfig.resolveMode(sdkInt, null, null);
            }
            return VpnRouteConfig.resolveMode(sdkInt, properties.isPrivateDnsActive(),
                    properties.getPrivateDnsServerName());
        } catch (Throwable e) {
            // Any failure, including a null manager from ConnectivityAccess, ends here as the text
            // "unknown".
            return "unknown";
        }
    }

    /**
     * buildConfig looks this tag up in the ds list; if found, the session-type legs and the inner
     * outbound are turned off.
     */
    public static String getAnytlsTag() {
        return anytlsType + "-p1";
    }

    /**
     * SNI fallback for tier VLESS entries that have no server name of their own.
     */
    public static String getGoogleHost() {
        return new String(new char[]{'d', 'l', '.', 'g', 'o', 'o', 'g', 'l', 'e', '.', 'c', 'o', 'm'});
    }

    /**
     * Flow written into every tier VLESS outbound.
     */
    public static String getVisionFlow() {
        return new String(new char[]{'x', 't', 'l', 's', '-', 'r', 'p', 'r', 'x', '-', 'v', 'i', 's', 'i', 'o', 'n'});
    }

    /**
     * Returns the trimmed path. A blank one throws ConfigException with code config_path_empty.
     * The Kotlin trim rejects a null argument with NullPointerException.
     */
    public static String requireConfigPath(final String configPath) throws ConfigException {
        String trimmed = StringsKt.trim(configPath).toString();
        if (trimmed.length() != 0) {
            return trimmed;
        }
        throw new ConfigException("config_path_empty", null, null);
    }

    /**
     * Reads the f1 block into an F1Result: the active flag, inclusive IPv4 ranges as (network,
     * broadcast) pairs, a reason, and the raw slug, simState and countryIso. It is active when the
     * slug is in f1Slugs, or when the SIM is absent and the country is 'cn'. Ranges are parsed
     * whether or not it is active.
     */
    public static F1Result parseF1Rules(JSONObject config) {
        JSONObject f1 = config.optJSONObject("f1");
        if (f1 == null) {
            return new F1Result(false, CollectionsKt.emptyList(), "no-f1-key", "", "", "");
        }
        String slug = f1.optString("slug", "");
        String simState = f1.optString("simState", "");
        String countryIso = f1.optString("countryIso", "");
        JSONArray cidrs = f1.optJSONArray("cidrs");
        ArrayList ranges = new ArrayList();
        if (cidrs != null) {
            int length = cidrs.length();
            for (int i = 0; i < length; i++) {
                String entry = cidrs.optString(i, "");
                // Entries with no slash, or with nothing before it, are dropped without error.
                int slash = StringsKt.indexOf(entry, '/', 0, false);
                Pair cidr = null;
                if (slash > 0) {
                    String address = entry.substring(0, slash);
                    Long ip = parseIpv4ToLong(address);
                    if (ip != null) {
                        long ipLong = ip;
                        String prefixText = entry.substring(slash + 1);
                        Integer prefixValue = StringsKt.toIntOrNull(prefixText);
                        if (prefixValue != null) {
                            int prefix = prefixValue;
                            if (prefix >= 0 && prefix <= 32) {
                                long mask = prefix == 0 ? 0L : (4294967295L << (32 - prefix)) & 4294967295L;
                                long network = ipLong & mask;
                                long broadcast = network + (prefix == 0 ? 1L << 32 : 1L << (32 - prefix)) - 1;
                                cidr = new Pair<>(network, broadcast);
                            }
                        }
                    }
                }
                if (cidr != null) {
                    ranges.add(cidr);
                }
            }
        }
        // The lazy slug set is read only when the slug is non-empty.
        boolean slugMatch = slug.length() > 0 && ((Set) f1Slugs.getValue()).contains(slug);
        boolean simlessCn = Intrinsics.areEqual(simState, "absent") && Intrinsics.areEqual(countryIso, "cn");
        // A slug match is reported before simless-cn when both hold. The reason 'skipped-non-cn'
        // covers every inactive case that still has an f1 block.
        return new F1Result(slugMatch || simlessCn,
            ranges,
            slugMatch ? "slug-match" : simlessCn ? "simless-cn" : "skipped-non-cn",
            slug, simState, countryIso);
    }

    /**
     * Obfs type that hysteria2 tier entries must name, together with a non-blank obfs password.
     */
    public static String getObfsType() {
        return new String(new char[]{'s', 'a', 'l', 'a', 'm', 'a', 'n', 'd', 'e', 'r'});
    }

    /** Keeps the valid endpoints, without duplicates; falls back to the given host and port when none is left. */
    public static List filterEndpoints(String host, int port, List preferredEndpoints) {
        ArrayList filtered = new ArrayList();
        Iterator it = preferredEndpoints.iterator();
        while (it.hasNext()) {
            VlessEndpoint endpoint = (VlessEndpoint) it.next();
            String address = endpoint.host;
            int servicePort = endpoint.port;
            String host2 = normalizeBracketedHost(address);
            VlessEndpoint candidate = host2 != null && isValidEndpoint(host2, servicePort, isLoopbackHost(host2)) ?
                    new VlessEndpoint(host2, servicePort) : null;
            if (candidate != null) {
                filtered.add(candidate);
            }
        }
        // distinct uses VlessEndpoint's equals and keeps the order of first appearance.
        List distinctEndpoints = CollectionsKt.distinct(filtered);
        if (!distinctEndpoints.isEmpty()) {
            return distinctEndpoints;
        }
        // The fallback goes through the same normalisation and check. An invalid fallback gives an
        // empty list, which callers treat as having no usable endpoint.
        String host3 = normalizeBracketedHost(host);
        return host3 != null && isValidEndpoint(host3, port, isLoopbackHost(host3)) ?
                CollectionsKt.listOf(new VlessEndpoint(host3, port)) :
                CollectionsKt.emptyList();
    }

    /**
     * Pairs the token with an expiry one hour ahead in epoch seconds; at 1000 s the second value
     * is 4600. A null token leaves its key out, because pairsToJson drops null values.
     */
    public static JSONObject buildAuthPayload(final String token) throws JSONException {
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair<>(authKey, token);
        Long epochSeconds = (System.currentTimeMillis() / 1000L) + 3600;
        pairs[1] = new Pair<>(dnsAltGoogleTag, epochSeconds);
        return pairsToJson(pairs);
    }

    /**
     * The first four characters of baseKey followed by anytlsType; the second tag buildConfig
     * checks to disable session-type legs.
     */
    public static String getAnytlsInnerTag() {
        String prefix = baseKey.substring(0, 4);
        return prefix + anytlsType;
    }

    /** Calls the full builder with all optional arguments left empty. */
    public static JSONObject buildBaseConfig(final OutboundBuilder builder, final JSONObject proxyOutbound, final JSONObject p1Outbound, final JSONObject tunInbound, final ArrayList endpoints, final String outboundTag, final String globalDns, final String domesticDnsServer) throws ConfigException, JSONException {
        // The arguments take new roles: proxyOutbound becomes the dns_proxy server, p1Outbound the
        // single-node proxy, endpoints the urltest members, outboundTag the URL-test URL,
        // globalDns the config path and domesticDnsServer the DNS final override. The callback is
        // null, so markers are only logged.
        final List emptyList = CollectionsKt.emptyList();
        return builder.buildSingBoxConfig(proxyOutbound, p1Outbound, tunInbound, endpoints, null, outboundTag, null, null, globalDns, emptyList, null, null, emptyList, false, false, false, emptyList, false, 0, domesticDnsServer, null, emptyList);
    }

    /**
     * A null array gives an empty list. Entries are trimmed, blanks are dropped and duplicates are
     * kept.
     */
    public static List parseStringList(JSONArray array) {
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList results = new ArrayList();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            String value = StringsKt.trim(array.optString(i)).toString();
            if (value.length() > 0) {
                results.add(value);
            }
        }
        return results;
    }

    /**
     * SNI fallback for trojan and hysteria2 tier entries.
     */
    public static String getProbeHost() {
        return new String(new char[]{'e', 'n', 'd', 'p', 'o', 'i', 'n', 't', '.', 'p', 'r', 'o', 'b', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'});
    }

    public static String getTrojanType() {
        return trojanType;
    }

    /**
     * Builds one VLESS outbound over a WebSocket transport inside TLS. hostForSni is the TLS
     * server name, hostHeader the WebSocket Host header, and path is normalised to start with '/'.
     * Early data of up to 2048 bytes travels in the Sec-WebSocket-Protocol header. A null
     * hostHeader leaves Host out.
     */
    public static JSONObject buildVlessOutbound(final String outboundTag, final String server, final int port, final String uuid, final String hostForSni, final String hostHeader, final String path, final JSONObject fpm, boolean recordFragment) throws JSONException {
        Pair[] tlsPairs = new Pair[5];
        Pair[] utlsPairs = new Pair[2];
        utlsPairs[0] = new Pair<>("enabled", true);
        // optSupportedLowercase accepts a null fpm and then returns defaultFingerprint.
        utlsPairs[1] = new Pair<>("fingerprint", optSupportedLowercase(fpm, vlessType, defaultFingerprint));
        tlsPairs[0] = new Pair<>("enabled", true);
        tlsPairs[1] = new Pair<>("server_name", hostForSni);
        tlsPairs[2] = new Pair<>("insecure", false);
        tlsPairs[3] = new Pair<>("utls", pairsToJson(utlsPairs));
        tlsPairs[4] = new Pair<>("alpn", jsonArrayOf("http/1.1"));
        final JSONObject tls = pairsToJson(tlsPairs);
        // record_fragment is added only when the caller asks for it; the worker and VLESS paths
        // pass rf.vlessFb here.
        if (recordFragment) {
            tls.put("record_fragment", true);
        }
        Pair[] outboundPairs = new Pair[9];
        outboundPairs[0] = new Pair<>("tag", outboundTag);
        outboundPairs[1] = new Pair<>("type", vlessType);
        outboundPairs[2] = new Pair<>("server", server);
        outboundPairs[3] = new Pair<>("server_port", port);
        outboundPairs[4] = new Pair<>("uuid", uuid);
        outboundPairs[5] = new Pair<>("tls", tls);
        JSONObject transport = pairsToJson(
                new Pair<>("type", configKey),
                new Pair<>("path", normalizePath(path)),
                new Pair<>("headers", pairsToJson(new Pair<>("Host", hostHeader))),
                new Pair<>("max_early_data", 2048),
                new Pair<>("early_data_header_name", "Sec-WebSocket-Protocol")
        );
        outboundPairs[6] = new Pair<>("transport", transport);
        outboundPairs[7] = new Pair<>("tcp_fast_open", true);
        outboundPairs[8] = new Pair<>("connect_timeout", "15s");
        return pairsToJson(outboundPairs);
    }

    /**
     * Writes junk settings only when the count is positive. The count is clamped to 0..256, the
     * minimum size (default 50) to 16..2000, and the maximum (default 1000) to between the final
     * minimum and 2000, so max never falls below min. Example: count 300, min 10, max 5 gives 256,
     * 16, 16.
     */
    public static void putJunkParams(LinkedHashMap map, final JunkSettings settings) {
        Integer count = settings.junkCount;
        final int countValue = count != null ? count : 0;
        if (countValue <= 0) {
            return;
        }
        final int clampedCount = RangesKt.coerceIn(countValue, 0, 256);
        Integer minSize = settings.junkMinSize;
        int clampedMin = RangesKt.coerceIn(minSize != null ? minSize.intValue() : 50, 16, 2000);
        Integer maxSize = settings.junkMaxSize;
        int clampedMax = RangesKt.coerceIn(maxSize != null ? maxSize.intValue() : 1000, clampedMin, 2000);
        map.put("junk_packet_count", clampedCount);
        map.put("junk_packet_min_size", clampedMin);
        map.put("junk_packet_max_size", clampedMax);
    }

    /**
     * Same clamping as putJunkParams, read from the JSON keys. buildConfig uses it only when
     * AnytlsSettingsParser returns null.
     */
    public static void putJunkParamsJson(final LinkedHashMap map, final JSONObject config) {
        final int count = config.optInt("junkCount", 0);
        if (count <= 0) {
            return;
        }
        final int clampedCount = RangesKt.coerceIn(count, 0, 256);
        int clampedMin = RangesKt.coerceIn(config.optInt("junkMinSize", 50), 16, 2000);
        int clampedMax = RangesKt.coerceIn(config.optInt("junkMaxSize", 1000), clampedMin, 2000);
        map.put("junk_packet_count", clampedCount);
        map.put("junk_packet_min_size", clampedMin);
        map.put("junk_packet_max_size", clampedMax);
    }

    /**
     * Adds cover traffic keys only when coverTraffic.enabled is true. Ranges: idle threshold
     * 50..5000 ms with default 200, packet sizes 50..1500 with defaults 50 and 1500, intervals
     * 50..300 ms with defaults 50 and 300. Each value is clamped on its own.
     */
    public static void putCoverTraffic(final LinkedHashMap map, final JSONObject config) {
        final JSONObject object = config.optJSONObject("coverTraffic");
        if (object == null || !object.optBoolean("enabled", false)) {
            return;
        }
        map.put("cover_traffic_enabled", true);
        map.put("cover_traffic_idle_threshold_ms", RangesKt.coerceIn(object.optInt("idleThresholdMs", 200), 50, 5000));
        map.put("cover_traffic_min_packet_size", RangesKt.coerceIn(object.optInt("minPacketSize", 50), 50, 1500));
        map.put("cover_traffic_max_packet_size", RangesKt.coerceIn(object.optInt("maxPacketSize", 1500), 50, 1500));
        map.put("cover_traffic_min_interval_ms", RangesKt.coerceIn(object.optInt("minIntervalMs", 50), 50, 300));
        map.put("cover_traffic_max_interval_ms", RangesKt.coerceIn(object.optInt("maxIntervalMs", 300), 50, 300));
    }

    public static void putMaybenotParams(final LinkedHashMap map, final MaybenotSettings settings) {
        // enabled must equal true exactly; a null flag counts as off.
        if (settings == null || !Intrinsics.areEqual(settings.enabled, true)) {
            return;
        }
        final String machineSpec = StringsKt.trim(settings.machineSpec == null ? "" : settings.machineSpec).toString();
        final String replyMachineSpec = StringsKt.trim(settings.replyMachineSpec != null ? settings.replyMachineSpec : "").toString();
        // Nothing is written unless at least one machine spec is non-blank after trimming. The
        // fractions are clamped to 0..1, with defaults 0.5 and 0.1.
        if (machineSpec.length() == 0 && replyMachineSpec.length() == 0) {
            return;
        }
        map.put("maybenot_enabled", true);
        if (machineSpec.length() > 0) {
            map.put("maybenot_machine_spec", machineSpec);
        }
        if (replyMachineSpec.length() > 0) {
            map.put("maybenot_reply_machine_spec", replyMachineSpec);
        }
        final double clampedPaddingFrac = RangesKt.coerceIn(settings.maxPaddingFrac != null ? settings.maxPaddingFrac.doubleValue() : 0.5, 0.0, 1.0);
        final double clampedBlockingFrac = RangesKt.coerceIn(settings.maxBlockingFrac != null ? settings.maxBlockingFrac.doubleValue() : 0.1, 0.0, 1.0);
        map.put("maybenot_max_padding_frac", clampedPaddingFrac);
        map.put("maybenot_max_blocking_frac", clampedBlockingFrac);
    }

    /**
     * Puts the arguments into a new JSONArray in the order given.
     */
    public static JSONArray jsonArrayOf(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * Minimal configuration for a loopback primary node. It has one proxy outbound plus direct, a
     * dns_proxy server built from proxyDnsServer, a direct DNS-over-HTTPS server and the local
     * resolver. The route final is 'proxy', so proxyOutbound must carry that tag.
     */
    public static JSONObject buildSingBoxConfig(final JSONObject proxyDnsServer, final JSONObject proxyOutbound, final JSONObject tunInbound) throws JSONException {
        final JSONArray directHosts = collectHosts();
        // Sniffing is the first rule so later domain rules can see sniffed names, and DNS hijack
        // comes before any domain rule.
        JSONArray routeRules = new JSONArray().put(pairsToJson(new Pair<>("inbound", jsonArrayOf("tun-in")), new Pair<>("action", "sniff"))).put(pairsToJson(new Pair<>("protocol", "dns"), new Pair<>("action", "hijack-dns")));
        if (directHosts.length() > 0) {
            routeRules.put(pairsToJson(new Pair<>("domain", directHosts), new Pair<>("action", "route"), new Pair<>("outbound", "direct")));
        }
        routeRules.put(RuleFactory.routeRule()).put(pairsToJson(new Pair<>("ip_cidr", jsonArrayOf("172.19.0.2/32")), new Pair<>("port", 853), new Pair<>("action", "reject"), new Pair<>("method", "default"))).put(pairsToJson(new Pair<>("ip_is_private", true), new Pair<>("action", "route"), new Pair<>("outbound", "direct")));
        final JSONArray outbounds = new JSONArray().put(proxyOutbound).put(pairsToJson(new Pair<>("type", "direct"), new Pair<>("tag", "direct")));
        final Pair finalPair = new Pair<>("final", "dns_proxy");
        final Pair independentCachePair = new Pair<>("independent_cache", true);
        final Pair dnsRulesPair = new Pair<>("rules", new JSONArray().put(RuleFactory.dnsRule()));
        // The proxy DNS server takes every field of the given server object
        final JSONObject proxyServer = pairsToJson(new Pair<>("tag", "dns_proxy"));
        Iterator<String> iterator = proxyDnsServer.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys from proxyDnsServer replace the preset tag as well if the object carries its
            // own.
            proxyServer.put(key, proxyDnsServer.get(key));
        }
        final JSONArray servers = new JSONArray().put(proxyServer);
        // Server order is dns_proxy, dns_direct, local. default_domain_resolver names dns_direct
        // for resolving outbound server names, so those lookups go outside the proxy.
        return pairsToJson(
            new Pair<>("dns", pairsToJson(
                finalPair,
                independentCachePair,
                dnsRulesPair,
                new Pair<>("servers", servers.put(pairsToJson(new Pair<>("tag", "dns_direct"), new Pair<>("type", "https"), new Pair<>("server", "223.5.5.5"), new Pair<>("server_port", 443), new Pair<>("detour", "direct"))).put(pairsToJson(new Pair<>("type", "local"), new Pair<>("tag", "local")))))),
            new Pair<>("experimental", pairsToJson(new Pair<>("cache_file", pairsToJson(new Pair<>("enabled", true), new Pair<>("path", "cache.db"), new Pair<>("store_rdrc", true))))),
            new Pair<>("log", pairsToJson(new Pair<>("level", "warning"), new Pair<>("timestamp", true))),
            new Pair<>("inbounds", jsonArrayOf(tunInbound)),
            new Pair<>("outbounds", outbounds),
            new Pair<>("route", pairsToJson(
                new Pair<>("auto_detect_interface", true),
                new Pair<>("final", "proxy"),
                new Pair<>("default_domain_resolver", pairsToJson(new Pair<>("server", "dns_direct"), new Pair<>("rewrite_ttl", 3600))),
                new Pair<>("rules", routeRules)
            ))
        );
    }

    // Turns outbound descriptions from JSON arrays into validated proxy outbound objects.
    public static OutboundResult parseCleanOutbounds(JSONArray cleanArray) throws JSONException {
        if (cleanArray.length() == 0) {
            // Empty input returns zero counts before the host getters and the lazy tierTagInfix
            // value are read.
            return new OutboundResult(CollectionsKt.emptyList(), 0, 0, 0, CollectionsKt.emptyList());
        }

        // The clean inner "type" must equal realityType with its first six characters dropped, not
        // the full realityType that node entries are compared to.
        String innerVlessType = realityType.substring(6);
        String googleSni = getGoogleHost();
        String probeSni = getProbeHost();
        String flow = getVisionFlow();
        String hyObfsType = getObfsType();
        // The lazy infix is read only after the empty-input return above.
        String tagInfix = (String) tierTagInfix.getValue();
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

            String kind = StringsKt.trim(clean.optString("kind", "")).toString();
            kind = kind.toLowerCase(Locale.ROOT);
            // Only entries whose trimmed, lowercased kind equals this literal are considered; all
            // others are skipped without a failure record.
            if (!kind.equals("google-egress-clean-as61112")) {
                continue;
            }

            JSONObject innerOutbound = clean.optJSONObject("outbound");
            Object nodeId = clean.opt("nodeId");
            // nodeId must be a JSON integer to appear in the tag. A string or missing id gives
            // 'x', so entries without integer ids share the same suffix.
            String nodeSuffix = nodeId instanceof Integer ? String.valueOf(((Number) nodeId).intValue()) : "x";
            if (innerOutbound == null) {
                // Failure records hold the kind, a reason code and the 0-based position in the
                // input array.
                failures.add(new OutboundFailure(kind, "missing_outbound_credentials", Integer.valueOf(i)));
                continue;
            }

            String innerType = StringsKt.trim(innerOutbound.optString("type", "")).toString();
            innerType = innerType.toLowerCase(Locale.ROOT);
            if (innerType.length() == 0) {
                failures.add(new OutboundFailure(kind, "as61112_missing_inner_type", Integer.valueOf(i)));
                continue;
            }

            String server = getNonBlankString(innerOutbound, "server");
            int port = innerOutbound.optInt("server_port", 0);
            // The server and port are checked before any type-specific field, so every type
            // reports missing_server_or_port the same way. Only port > 0 is checked here;
            // isValidOutbound applies the upper bound later.
            if (server != null && !StringsKt.isBlank(server) && port > 0) {
                // Example: nodeId 7 gives tagInfix + '7-as61112-clean', and the outbound tag puts
                // the inner type in front of it.
                String tag = tagInfix + nodeSuffix + "-as61112-clean";
                JSONObject outbound;
                // innerType was lowercased, so innerVlessType must itself be lowercase to match.
                if (innerType.equals(innerVlessType)) {
                    String uuid = getNonBlankString(innerOutbound, "uuid");
                    String publicKey = getNonBlankString(innerOutbound, "public_key");
                    String shortId = null;
                    if (uuid != null && !StringsKt.isBlank(uuid) && publicKey != null && !StringsKt.isBlank(publicKey)) {
                        String serverName = getNonBlankString(innerOutbound, "server_name");
                        // VLESS falls back to the Google host for SNI, while trojan and hysteria2
                        // fall back to the probe host.
                        if (serverName == null) {
                            serverName = googleSni;
                        }

                        shortId = getNonBlankString(innerOutbound, "short_id");
                        if (shortId == null) {
                            shortId = "";
                        }

                        JSONObject reality = pairsToJson(new Pair<>("enabled", true), new Pair<>("public_key", publicKey), new Pair<>("short_id", shortId));
                        outbound = pairsToJson(
                                new Pair<>("tag", innerType + tag),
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
                        // isValidOutbound also applies the public-host and port-range checks that
                        // the steps above skipped.
                        if (isValidOutbound(outbound)) {
                            outbounds.add(outbound);
                            ++vless;
                            continue;
                        }

                        failures.add(new OutboundFailure(kind, "failed_outbound_validation", Integer.valueOf(i)));
                        continue;
                    }

                    failures.add(new OutboundFailure(kind, "missing_uuid_or_public_key", Integer.valueOf(i)));
                    continue;
                }

                // trojan needs a non-blank password. Its SNI falls back to getProbeHost, and ALPN
                // is fixed to h2 then http/1.1.
                if (innerType.equals(trojanType)) {
                    String password = getNonBlankString(innerOutbound, "password");
                    if (password == null || StringsKt.isBlank(password)) {
                        failures.add(new OutboundFailure(kind, "missing_password", Integer.valueOf(i)));
                        continue;
                    }

                    String serverName = getNonBlankString(innerOutbound, "server_name");
                    if (serverName == null) {
                        serverName = probeSni;
                    }

                    outbound = pairsToJson(
                            new Pair<>("tag", innerType + tag),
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

                if (innerType.equals(hysteria2Type)) {
                    String password = getNonBlankString(innerOutbound, "password");
                    if (password == null || StringsKt.isBlank(password)) {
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

                    // hysteria2 needs obfs.type equal to getObfsType and a non-blank obfs
                    // password. Otherwise the reason is missing_or_invalid_salamander_obfs.
                    if (Intrinsics.areEqual(obfsTypeValue, hyObfsType) && obfsPassword != null && !StringsKt.isBlank(obfsPassword)) {
                        String serverName = getNonBlankString(innerOutbound, "server_name");
                        if (serverName == null) {
                            serverName = probeSni;
                        }

                        outbound = pairsToJson(
                                new Pair<>("tag", innerType + tag),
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
                        failures.add(new OutboundFailure(kind, "missing_or_invalid_salamander_obfs", Integer.valueOf(i)));
                    }
                } else {
                    // Any other inner type is recorded as unknown, with the entry's index.
                    failures.add(new OutboundFailure(kind, "as61112_unknown_inner_type", Integer.valueOf(i)));
                }
            } else {
                failures.add(new OutboundFailure(kind, "missing_server_or_port", Integer.valueOf(i)));
            }
        }

        // The counts cover built outbounds only; every rejected entry of the accepted kind appears
        // once in failures.
        return new OutboundResult(outbounds, vless, trojan, hysteria, failures);
    }

    /**
     * Builds fallback tier outbounds from the node's ps entries. The server falls back through
     * server, domain, host and finally fallbackHost, and the port comes from 'port' rather than
     * 'server_port'. Tags end in 'x', and fingerprints are looked up in singboxOutbound under each
     * type. Only validation failures are recorded.
     */
    public static OutboundResult parseNodeOutbounds(JSONArray outboundArray, LinkedHashSet singboxOutboundMap, String fallbackHost, JSONObject singboxOutbound) throws JSONException {
        if (outboundArray.length() == 0) {
            return new OutboundResult(CollectionsKt.emptyList(), 0, 0, 0, CollectionsKt.emptyList());
        }

        String innerVlessType = realityType.substring(6);
        String googleSni = getGoogleHost();
        String probeSni = getProbeHost();
        String flow = getVisionFlow();
        String hyObfsType = getObfsType();
        String tagInfix = (String) tierTagInfix.getValue();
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

            String entryType = outbound.optString("type");
            String server = getNonBlankString(outbound, "server");
            // Fallback chain: server, then domain, then host, then the caller's fallbackHost.
            if (server == null) {
                server = getNonBlankString(outbound, "domain");
                if (server == null) {
                    server = getNonBlankString(outbound, "host");
                    if (server == null) {
                        server = fallbackHost;
                    }
                }
            }

            int port = outbound.optInt("port", 0);
            // A blank server or a non-positive port skips the entry without a record.
            if (StringsKt.isBlank(server) || port <= 0) {
                continue;
            }

            JSONObject hysteriaOutbound;
            // The entry type is matched against the full realityType here, while the used-set and
            // the tag use the shortened innerVlessType. usedVless is set only after validation
            // passes, so an invalid first VLESS entry lets a later one be tried.
            if (Intrinsics.areEqual(entryType, realityType) && !usedVless) {
                String uuid = getNonBlankString(outbound, "uuid");
                String publicKey = getNonBlankString(outbound, "public_key");
                String shortId = null;
                String serverNameValue = null;
                if (uuid != null && !StringsKt.isBlank(uuid) && publicKey != null && !StringsKt.isBlank(publicKey)) {
                    // SNI comes from dest.server rather than server_name, and falls back to
                    // getGoogleHost.
                    JSONObject dest = outbound.optJSONObject("dest");
                    if (dest != null) {
                        serverNameValue = getNonBlankString(dest, "server");
                        if (serverNameValue != null && StringsKt.isBlank(serverNameValue)) {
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
                    String fullVlessType = realityType;
                    JSONObject vlessOutbound = pairsToJson(
                            new Pair<>("tag", innerVlessType + tagInfix + "x"),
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

                // A missing uuid or public key skips the entry silently, as do missing passwords
                // and missing obfs in the branches below.
                continue;
            }

            // usedTrojan turns true only after a successful build, so a later trojan entry can
            // take the place of an invalid earlier one.
            if (Intrinsics.areEqual(entryType, trojanType) && !usedTrojan) {
                String password = getNonBlankString(outbound, "password");
                if (password == null || StringsKt.isBlank(password)) {
                    continue;
                }

                // For trojan the SNI is read from "sni", not "server_name", and defaults to probeSni
                // when it is absent or blank.
                String serverNameValue = getNonBlankString(outbound, "sni");
                if (serverNameValue != null && StringsKt.isBlank(serverNameValue)) {
                    serverNameValue = null;
                }

                if (serverNameValue == null) {
                    serverNameValue = probeSni;
                }

                JSONObject trojanOutbound = pairsToJson(
                        new Pair<>("tag", trojanType + tagInfix + "x"),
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

            // hysteria2 follows the same rules as in parseCleanOutbounds: a password plus a
            // matching obfs type and obfs password. Its SNI is read from 'sni'.
            if (Intrinsics.areEqual(entryType, hysteria2Type) && !usedHysteria) {
                String password = getNonBlankString(outbound, "password");
                if (password == null || StringsKt.isBlank(password)) {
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

                if (Intrinsics.areEqual(obfsTypeValue, hyObfsType) && obfsPassword != null && !StringsKt.isBlank(obfsPassword)) {
                    String sni = getNonBlankString(outbound, "sni");
                    String serverNameValue = null;
                    if (sni != null && !StringsKt.isBlank(sni)) {
                        serverNameValue = sni;
                    }

                    if (serverNameValue == null) {
                        serverNameValue = probeSni;
                    }

                    hysteriaOutbound = pairsToJson(
                            new Pair<>("tag", hysteria2Type + tagInfix + "x"),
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

        // Counts are per type, and each is 0 or 1 because of the used flags.
        return new OutboundResult(outbounds, vlessCount, trojanCount, hysteriaCount, failures);
    }
    /**
     * Builds tier outbounds from ut.ge_tiers.tiers entries. Unlike parseNodeOutbounds, it accepts
     * any number of entries per kind and reads credentials from each entry's outbound object using
     * server_port. It records a reason for every rejected entry of a known kind. Other kinds are
     * ignored without a record.
     */
    public static OutboundResult parseOutbounds(JSONArray root) throws JSONException {
        if (root == null || root.length() == 0) {
            return new OutboundResult(CollectionsKt.emptyList(), 0, 0, 0, CollectionsKt.emptyList());
        }
        JSONArray outbounds = root;
        // vlessKindWithPrefix equals realityType, so realityKind has the same value as
        // innerVlessType in the other parsers.
        String realityKind = vlessKindWithPrefix.substring(6);
        String googleSni = getGoogleHost();
        String probeSni = getProbeHost();
        String flow = getVisionFlow();
        String obfsType = getObfsType();
        String tagInfix = ((String) tierTagInfix.getValue());

        ArrayList tier1 = new ArrayList();
        ArrayList tier1Skip = new ArrayList();
        int vlessCount = 0;
        int trojanCount = 0;
        int hysteria2Count = 0;

        int size = outbounds.length();
        for (int i = 0; i < size; i++) {
            JSONObject entry = outbounds.optJSONObject(i);
            if (entry == null) continue;
            String kind = StringsKt.trim(entry.optString("kind", "")).toString().toLowerCase(Locale.ROOT);
            JSONObject creds = entry.optJSONObject("outbound");
            Object nodeId = entry.opt("nodeId");
            // A non-integer or missing nodeId gives the suffix 'x'.
            String nodeSuffix = nodeId instanceof Integer ? String.valueOf(((Number) nodeId).intValue()) : "x";

            // kind was lowercased, so these type strings must be lowercase to match.
            if (kind.equals(realityKind) || kind.equals(trojanType) || kind.equals(hysteria2Type)) {
                if (creds == null) {
                    tier1Skip.add(new OutboundFailure(kind, "missing_outbound_credentials", i));
                    continue;
                }
                String server = getNonBlankString(creds, "server");
                int port = creds.optInt("server_port", 0);
                if (server == null || StringsKt.isBlank(server) || port <= 0) {
                    tier1Skip.add(new OutboundFailure(kind, "missing_server_or_port", i));
                    continue;
                }

                if (kind.equals(realityKind)) {
                    String uuid = getNonBlankString(creds, "uuid");
                    String pbk = getNonBlankString(creds, "public_key");
                    if (uuid == null || StringsKt.isBlank(uuid) || pbk == null || StringsKt.isBlank(pbk)) {
                        tier1Skip.add(new OutboundFailure(kind, "missing_uuid_or_public_key", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    String realityShortId = getNonBlankString(creds, "short_id");

                    // When short_id is absent, an empty string is sent rather than leaving the key
                    // out. When server_name is absent, getGoogleHost is used.
                    JSONObject tls = pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : googleSni), new Pair<>("insecure", Boolean.FALSE), new Pair<>("utls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("fingerprint", defaultFingerprint))), new Pair<>("reality", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("public_key", pbk), new Pair<>("short_id", realityShortId != null ? realityShortId : ""))));
                    // Tag = kind + tagInfix + nodeSuffix; nodeId 3 gives kind + tagInfix + '3'.
                    JSONObject obj = pairsToJson(new Pair<>("tag", kind + tagInfix + nodeSuffix), new Pair<>("type", vlessType), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("uuid", uuid), new Pair<>("flow", flow), new Pair<>("tls", tls), new Pair<>("packet_encoding", "xudp"), new Pair<>("connect_timeout", "15s"));

                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        vlessCount++;
                    } else {
                        tier1Skip.add(new OutboundFailure(kind, "failed_outbound_validation", i));
                    }
                } else if (kind.equals(trojanType)) {
                    String password = getNonBlankString(creds, "password");
                    if (password == null || StringsKt.isBlank(password)) {
                        tier1Skip.add(new OutboundFailure(kind, "missing_password", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    JSONObject tls = pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : probeSni), new Pair<>("utls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("fingerprint", defaultFingerprint))), new Pair<>("alpn", jsonArrayOf("h2", "http/1.1")));
                    JSONObject obj = pairsToJson(new Pair<>("tag", kind + tagInfix + nodeSuffix), new Pair<>("type", trojanType), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("password", password), new Pair<>("tls", tls), new Pair<>("tcp_fast_open", Boolean.TRUE), new Pair<>("connect_timeout", "15s"));

                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        trojanCount++;
                    } else {
                        tier1Skip.add(new OutboundFailure(kind, "failed_outbound_validation", i));
                    }
                } else if (kind.equals(hysteria2Type)) {
                    String password = getNonBlankString(creds, "password");
                    if (password == null || StringsKt.isBlank(password)) {
                        tier1Skip.add(new OutboundFailure(kind, "missing_password", i));
                        continue;
                    }
                    // Salamander obfuscation is mandatory for hysteria2.
                    JSONObject obfsObj = creds.optJSONObject("obfs");
                    String obfsTypeRaw = obfsObj != null ? getNonBlankString(obfsObj, "type") : null;
                    String obfsPassword = obfsObj != null ? getNonBlankString(obfsObj, "password") : null;
                    if (!Intrinsics.areEqual(obfsTypeRaw, obfsType) || obfsPassword == null || StringsKt.isBlank(obfsPassword)) {
                        tier1Skip.add(new OutboundFailure(kind, "missing_or_invalid_salamander_obfs", i));
                        continue;
                    }
                    String sni = getNonBlankString(creds, "server_name");

                    JSONObject obj = pairsToJson(new Pair<>("tag", kind + tagInfix + nodeSuffix), new Pair<>("type", hysteria2Type), new Pair<>("server", server), new Pair<>("server_port", port), new Pair<>("password", password), new Pair<>("obfs", pairsToJson(new Pair<>("type", obfsType), new Pair<>("password", obfsPassword))), new Pair<>("tls", pairsToJson(new Pair<>("enabled", Boolean.TRUE), new Pair<>("server_name", sni != null ? sni : probeSni))), new Pair<>("connect_timeout", "15s"));

                    if (isValidOutbound(obj)) {
                        tier1.add(obj);
                        hysteria2Count++;
                    } else {
                        tier1Skip.add(new OutboundFailure(kind, "failed_outbound_validation", i));
                    }
                }
            }
        }

        // buildConfig reads the second argument as realityCount.
        return new OutboundResult(tier1, vlessCount, trojanCount, hysteria2Count, tier1Skip);
    }

    /**
     * The array must be non-null. Tags are vlessLeafTagPrefix, then a running index starting at 1, then
     * the suffix. The index runs across every endpoint in one call, so tags do not repeat within a
     * call. An endpoint with 2 hosts and 1 public backup domain yields 4 outbounds with indices 1
     * to 4.
     */
    public static List buildEndpoints(JSONArray array, List preferredIps, JSONObject defaultFpm, boolean recordFragment, F1Result endpointFilter) throws JSONException {
        if (array.length() == 0) {
            return CollectionsKt.emptyList();
        }

        ArrayList results = new ArrayList();
        String suffix = (String) leafTagSuffix.getValue();

        int outboundIndex = 0;
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject endpoint = array.optJSONObject(i);
            if (endpoint == null) continue;

            JSONObject vc = endpoint.optJSONObject("vc");
            JSONObject endpointFpm = endpoint.optJSONObject("fpm");
            // A per-endpoint fpm object takes priority over the request-wide one.
            JSONObject fpmSettings = endpointFpm != null ? endpointFpm : defaultFpm;

            // uuid and wsHost default to empty and sni to wsHost; isUsableVlessConfig later
            // rejects an empty uuid.
            String uuid = vc != null ? (getNonBlankString(vc, "uuid") != null ? getNonBlankString(vc, "uuid") : "") : "";
            String wsPath = normalizePath(vc != null ? getNonBlankString(vc, "wsPath") : null);
            String wsHost = vc != null ? (getNonBlankString(vc, "wsHost") != null ? getNonBlankString(vc, "wsHost") : "") : "";
            String sni = vc != null ? (getNonBlankString(vc, "sni") != null ? getNonBlankString(vc, "sni") : wsHost) : wsHost;

            // preferredIps is the request-wide override list; when it is non-empty it replaces
            // every endpoint's own addresses.
            List endpointHosts = buildEndpoints(vc, endpoint.optString("ip"), endpoint.optInt("port"), preferredIps);
            // Filtering runs only when the F1 result is active and has ranges. Host names fail
            // parseIpv4ToLong and are always kept.
            if (endpointFilter.enabled && !endpointFilter.ranges.isEmpty()) {
                // Drop endpoints whose IPv4 address falls inside one of the filtered ranges.
                List ranges = endpointFilter.ranges;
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
                                // Both ends are inclusive, so the network and broadcast addresses
                                // are dropped too.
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
            // An endpoint produces outbounds only when isUsableVlessConfig accepts its uuid,
            // wsHost and sni and at least one host survives filtering. Otherwise it adds nothing,
            // and its backup domains are ignored too.
            if (isUsableVlessConfig(uuid, wsHost, sni) && !endpointHosts.isEmpty()) {
                Iterator it2 = endpointHosts.iterator();
                while (it2.hasNext()) {
                    VlessEndpoint ep2 = (VlessEndpoint) it2.next();
                    int nextIndex = outboundIndex + 1;
                    results.add(buildVlessOutbound(vlessLeafTagPrefix + nextIndex + suffix, ep2.host, ep2.port, uuid, sni, wsHost, wsPath, fpmSettings, recordFragment));
                    outboundIndex = nextIndex;
                }

                List allowedAddresses = parseStringList(vc != null ? vc.optJSONArray("backupDomains") : null);
                Iterable addressIterable = allowedAddresses;
                Collection publicAddresses = new ArrayList();
                Iterator it3 = addressIterable.iterator();
                while (it3.hasNext()) {
                    Object element = it3.next();
                    String address = (String) element;
                    // Backup domains must pass isPublicHost without loopback. Each one then serves
                    // as both SNI and Host header on every surviving endpoint.
                    if (isPublicHost(address, false)) {
                        publicAddresses.add(element);
                    }
                }
                Iterator it4 = publicAddresses.iterator();
                while (it4.hasNext()) {
                    String address2 = (String) it4.next();
                    for (VlessEndpoint ep : (List<VlessEndpoint>) endpointHosts) {
                        outboundIndex++;
                        results.add(buildVlessOutbound(vlessLeafTagPrefix + outboundIndex + suffix, ep.host, ep.port, uuid, address2, address2, wsPath, fpmSettings, recordFragment));
                    }
                }
            }
        }
        return results;
    }

    /**
     * Blank input becomes 'unknown'. Each character other than letters, digits, '_' and '-'
     * becomes '_', and the result is cut to maxLength. Example: sanitizeTag(8, 'h2/http 1') gives
     * 'h2_http_'.
     */
    public static final String sanitizeTag(int maxLength, String raw) {
        if (StringsKt.isBlank(raw)) raw = "unknown";
        Pattern compile = Pattern.compile("[^A-Za-z0-9_-]");
        String sanitized = compile.matcher(raw).replaceAll("_");
        return StringsKt.take(sanitized, maxLength);
    }

    public static String buildWsUrl(int serverPort, int defaultPort, String host, String path) {
        String portSuffix = serverPort == defaultPort ? "" : ":" + serverPort;
        return "ws://" + (StringsKt.contains(host, ":", false) && !StringsKt.startsWith(host, "[", false) ? "[" + host + "]" : host) + portSuffix + normalizePath(path);
    }

    /**
     * Takes the 'f' value of the lookup below and keeps it only if it is an Iterable. Each
     * element's URI host is extracted. Unparseable elements, blank hosts and 'localhost' are
     * skipped, and duplicates are kept once in first-seen order.
     */
    public static JSONArray collectHosts() {
        Object parsed;
        Object f = com.pelvalin.kaiLian.Rs.INSTANCE.characters("mobile").get("f");
        if (!(f instanceof Iterable)) {
            f = null;
        }

        Iterable resolvedIps = (Iterable) f;

        if (resolvedIps == null) {
            return new JSONArray();
        }

        JSONArray hosts = new JSONArray();
        Set seen = new LinkedHashSet();
        Iterator iterator = resolvedIps.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();

            try {
                parsed = new URI(String.valueOf(element)).getHost();
            } catch (Throwable e) {
                parsed = ResultKt.createFailure(e);
            }

            // The failure wrapper is replaced by null, so the String cast below cannot fail.
            if (parsed instanceof Result.Failure) parsed = null;

            String host = (String) parsed;

            if (host != null && !StringsKt.isBlank(host)) {
                if (!host.equals("localhost")) {
                    if (seen.add(host)) {
                        hosts.put(host);
                    }
                }
            }
        }

        return hosts;
    }

    /**
     * Returns a new object on each call. Callers add its 'server' address to the tun route
     * exclusions, so the resolver is reached outside the tunnel.
     */
    public static JSONObject defaultDohServer() throws JSONException {
        return pairsToJson(new Pair<>("type", "https"), new Pair<>("server", "223.5.5.5"), new Pair<>("server_port", 443));
    }

    /**
     * Turns parsed config entries into outbound JSON objects. Each entry yields at most one outbound,
     * and outbounds keep the input order. An entry whose type matches none of the branches below
     * yields nothing.
     *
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

            // Tag is the entry's tag plus its 1-based position: 'a' at index 2 gives 'a-3', and an
            // entry without a tag gives '-3'.
            String tag = cfg.optString("tag") + "-" + (i + 1);
            String serverAddr = getNonBlankString(cfg, "server");
            if (serverAddr == null) serverAddr = getNonBlankString(cfg, "domain");
            if (serverAddr == null) serverAddr = getNonBlankString(cfg, "host");
            // scrubbedServerIp is the last fallback; buildConfig passes the primary host.
            if (serverAddr == null) serverAddr = scrubbedServerIp;

            String priorityStr = cfg.optString("priority", "");
            // Only the exact trimmed value 'last-resort' marks an entry. sortOutbounds later moves
            // marked outbounds to the end and removes the marker.
            boolean isLastResort = Objects.equals(StringsKt.trim(priorityStr).toString(), lastResortFlag);

            String protocolType;
            // Password, port and sni are copied as found. isValidOutbound then rejects a server
            // that is not public, a port out of range, or a blank password or server name.
            if (Objects.equals(cfg.optString("type"), anytlsType)) {
                protocolType = anytlsType;
                JSONObject rawAnytls = pairsToJson(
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
                                                                new Pair<>("fingerprint", optSupportedLowercase(existingOutbound, anytlsType, defaultFingerprint))
                                                        }))
                                        })),
                                new Pair<>("connect_timeout", "15s")
                        });
                if (isValidOutbound(rawAnytls)) {
                    if (isLastResort) rawAnytls.put("_lastResort", true);
                    outbounds.add(rawAnytls);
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
                // record_fragment is added to trojan TLS only; buildConfig passes rf.trojan here.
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
                // hysteria2 entries are built only when getSalamanderStatus returns 'published',
                // that is, productionVisible is true and the obfs is salamander with a password.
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
                // The obfs object is copied as given, once admission has checked its type and
                // password.
                if (obfs != null) rawHysteria2.put("obfs", obfs);
                // server_ports, hop_interval, up_mbps and down_mbps are copied raw only when
                // present and not null.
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
            // Entries of realityType are emitted with type vlessType and a reality TLS block.
            if (Objects.equals(cfg.optString("type"), realityType)) {
                protocolType = realityType;

                JSONObject inlineRealityTls = pairsToJson(
                        new Pair[]{
                                new Pair<>("enabled", Boolean.valueOf(true)),
                                new Pair<>("server_name", cfg.optString("sni")),
                                new Pair<>("insecure", Boolean.valueOf(false)),
                                new Pair<>("utls", pairsToJson(
                                        new Pair[]{
                                                new Pair<>("enabled", Boolean.valueOf(true)),
                                                new Pair<>("fingerprint", optSupportedLowercase(existingOutbound, realityType, defaultFingerprint))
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
                JSONArray expectedCertPins = realityDest != null ? realityDest.optJSONArray("expected_cert_pins") : null;
                if (expectedCertPins != null && expectedCertPins.length() > 0) {
                    JSONArray normalizedPins = new JSONArray();
                    int pinCount = expectedCertPins.length();
                    for (int pinIndex = 0; pinIndex < pinCount; pinIndex++) {
                        String pin = expectedCertPins.optString(pinIndex, "");
                        if (StringsKt.isBlank(pin)) continue;
                        // 'sha256/abc' becomes 'abc'; a pin that is only 'sha256/' becomes empty
                        // and is dropped.
                        if (pin.startsWith("sha256/")) pin = pin.substring(7);
                        if (!StringsKt.isBlank(pin)) normalizedPins.put(pin);
                    }
                    if (normalizedPins.length() > 0) {
                        inlineRealityTls.put("certificate_public_key_sha256", normalizedPins);
                    }
                }

                // Optional dialer fragment; it is only emitted when all four values are present and consistent.
                JSONObject dialerFragment = null;
                JSONObject fragObj = cfg.optJSONObject("dialerFragment");
                if (fragObj != null) {
                    // Negative values count as missing. Example: sleepMin 5, sleepMax 20,
                    // packetMin 10, packetMax 40 give sizes 10..40 and sleeps '5ms'..'20ms'.
                    // packetMin 0, or sleepMin above sleepMax, drops the fragment.
                    Integer sl = getOptionalInt(fragObj, "sleepMin");
                    if (sl != null && sl < 0) sl = null;
                    Integer sm = getOptionalInt(fragObj, "sleepMax");
                    if (sm != null && sm < 0) sm = null;
                    Integer pm = getOptionalInt(fragObj, "packetMin");
                    if (pm != null && pm < 0) pm = null;
                    Integer pmm = getOptionalInt(fragObj, "packetMax");
                    if (pmm != null && pmm < 0) pmm = null;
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
                JSONObject realityForFragInsert = inlineRealityTls.optJSONObject("reality");
                if (dialerFragment != null && realityForFragInsert != null) {
                    // The fragment goes inside tls.reality, and its emission is logged with the
                    // tag.
                    realityForFragInsert.put("dialer_fragment", dialerFragment);
                    Log.i("Np", "[FireMarker] tag=reality-dialer-fragment-emitted realityTag=" + tag + " platform=android");
                }
                // A blank flow is left out, because getNonBlankString returns null and pairsToJson
                // drops it.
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
                JSONObject rawAmzWg;
                // Any invalid field leaves the labelled block with break build and rawAmzWg stays
                // null. One bad peer therefore drops the whole entry.
                build:
                {
                    rawAmzWg = null;
                    String privateKey = StringsKt.trim(cfg.optString("privateKey")).toString();
                    if (privateKey.length() == 0) break build;
                    List localAddresses = parseStringList(cfg.optJSONArray("localAddresses"));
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
                        String publicKey = StringsKt.trim(peer.optString("publicKey")).toString();
                        if (publicKey.length() == 0) break build;
                        List allowedIps = parseStringList(peer.optJSONArray("allowedIPs"));
                        if (allowedIps.isEmpty()) break build;
                        JSONObject outPeer = new JSONObject();
                        outPeer.put("public_key", publicKey);
                        outPeer.put("allowed_ips", new JSONArray(allowedIps));
                        String endpoint = StringsKt.trim(peer.optString("serverEndpoint")).toString();
                        // A peer without its own endpoint uses the entry's resolved server
                        // address, and the key is omitted if that is blank too.
                        if (endpoint.length() == 0) endpoint = StringsKt.trim(serverAddr).toString();
                        if (endpoint.length() > 0) outPeer.put("server_endpoint", endpoint);
                        int serverPort = peer.has("serverPort") && !peer.isNull("serverPort")
                                ? peer.optInt("serverPort", -1)
                                : offerPort;
                        if (1 > serverPort || serverPort >= 65536) break build;
                        outPeer.put("server_port", serverPort);
                        String psk = StringsKt.trim(peer.optString("presharedKey")).toString();
                        if (psk.length() > 0) outPeer.put("preshared_key", psk);
                        if (peer.has("persistentKeepaliveInterval") && !peer.isNull("persistentKeepaliveInterval")) {
                            int keepalive = peer.optInt("persistentKeepaliveInterval", -1);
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
                    // JsonValues.optBoundedInt gets the bounds for each key, and a key is written
                    // only when the result is non-null.
                    Number nwMtu = JsonValues.optBoundedInt(cfg, "mtu", 1280, 1500);
                    if (nwMtu != null) ep.put("mtu", nwMtu.intValue());
                    Number nwJc = JsonValues.optBoundedInt(cfg, "junkCount", 0, 256);
                    if (nwJc != null) ep.put("junk_packet_count", nwJc.intValue());
                    Number nwJmin = JsonValues.optBoundedInt(cfg, "junkMinSize", 16, 2000);
                    if (nwJmin != null) ep.put("junk_packet_min_size", nwJmin.intValue());
                    Number nwJmax = JsonValues.optBoundedInt(cfg, "junkMaxSize", 16, 2000);
                    if (nwJmax != null) ep.put("junk_packet_max_size", nwJmax.intValue());
                    // s1Hex and s2Hex are read as plain integers through getOptionalInt.
                    Number nwS1 = getOptionalInt(cfg, "s1Hex");
                    if (nwS1 != null) ep.put("init_packet_junk_size", nwS1.intValue());
                    Number nwS2 = getOptionalInt(cfg, "s2Hex");
                    if (nwS2 != null) ep.put("response_packet_junk_size", nwS2.intValue());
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
                // Marked entries get _lastResort like the other types. The log reports the peer
                // count on success, or invalid-envelope when the entry is skipped.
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

    /**
     * Keeps trimmed entries from the accepted set, first occurrence only, in input order. A null
     * or empty array, or one where nothing survives, yields defaultDnsTags. buildConfig uses the
     * result as the group order for sortOutbounds.
     */
    public static List<String> filterSupportedTypes(JSONArray types) {
        if (types != null && types.length() != 0) {
            Set<String> supportedOutboundTypes = ArraysKt.toSet(new String[]{dnsProxyTag, dnsFallbackTag, dnsDirectTag, hysteria2Type, anytlsType, bridgeType, realityType, trojanType});
            Set<String> seen = new LinkedHashSet<>();
            List<String> supported = new ArrayList<>();
            int length = types.length();
            for (int i = 0; i < length; i++) {
                String value = types.optString(i, "");
                String trimmed = StringsKt.trim(value).toString();
                if (trimmed.length() != 0 && supportedOutboundTypes.contains(trimmed) && seen.add(trimmed)) {
                    supported.add(trimmed);
                }
            }
            if (!supported.isEmpty()) {
                return supported;
            }
        }
        return defaultDnsTags;
    }

    /**
     * Looks up key, trims and lowercases the value and returns it only if supportedValues contains
     * it. Otherwise it returns defaultValue. Example: ' ABC ' is checked as 'abc'.
     */
    public static String optSupportedLowercase(JSONObject config, String key, String defaultValue) {
        if (config != null) {
            String value = config.optString(key, "");
            if (!StringsKt.isBlank(value)) {
                String lowered = StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
                if (((Set) supportedValues.getValue()).contains(lowered)) {
                    return lowered;
                }
            }
        }
        return defaultValue;
    }

    public static JSONObject buildTunInbound(List<String> hosts) throws JSONException {
        JSONObject inbound = OutboundBuilder.pairsToJson(new Pair[]{new Pair<>("type", "tun"), new Pair<>("tag", "tun-in"), new Pair<>("interface_name", "tun0"), new Pair<>("mtu", 1400), new Pair<>("address", OutboundBuilder.jsonArrayOf("172.19.0.1/30")), new Pair<>("auto_route", Boolean.TRUE), new Pair<>("stack", "mixed"), new Pair<>("strict_route", Boolean.TRUE)});
        List<String> excluded = new ArrayList<>();
        Iterator<String> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            String host = StringsKt.trim(iterator.next()).toString();
            Pattern ipv4Pattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
            String route;
            if (ipv4Pattern.matcher(host).matches()) {
                route = host.concat("/32");
            } else if (StringsKt.contains(host, ":", false)) {
                Pattern ipv6Pattern = Pattern.compile("^[0-9a-f:]+$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                if (ipv6Pattern.matcher(host).matches()) {
                    route = host.concat("/128");
                } else {
                    route = null;
                }
            } else {
                route = null;
            }
            if (route != null) {
                excluded.add(route);
            }
        }
        final List<String> routes = CollectionsKt.toList(excluded);
        if (!routes.isEmpty()) {
            final JSONArray routeArray = new JSONArray();
            final Iterator<String> routeIterator = routes.iterator();
            while (routeIterator.hasNext()) {
                routeArray.put(routeIterator.next());
            }
            inbound.put("route_exclude_address", routeArray);
        }
        return inbound;
    }

    /**
     * Gate shared by the worker path, the vw leaves and buildVlessConfig.
     */
    public static boolean isUsableVlessConfig(String uuid, String wsHost, String sni) {
        // A blank uuid disables the feature whatever the hosts are. Otherwise either host being
        // public is enough, and sni is checked first.
        return (!StringsKt.isBlank(uuid) && (isPublicHost(sni, false) || isPublicHost(wsHost, false)));
    }

    /**
     * Three outcomes: not_production_visible unless productionVisible is the JSON boolean true
     * (the string 'true' does not count), and published when obfs.type is exactly 'salamander' and
     * the trimmed password is non-empty. Otherwise the result is missing_salamander_obfs.
     */
    public static String getSalamanderStatus(JSONObject node) {
        Object productionVisible = node.opt("productionVisible");
        String trimmedPassword = null;
        if (!Intrinsics.areEqual(productionVisible instanceof Boolean ? (Boolean) productionVisible : null, Boolean.TRUE)) {
            return "not_production_visible";
        }
        JSONObject obfs = node.optJSONObject("obfs");
        if (obfs != null) {
            Object typeValue = obfs.opt("type");
            String type = typeValue instanceof String ? (String) typeValue : null;
            Object passwordValue = obfs.opt("password");
            String rawPassword;
            if (passwordValue instanceof String) {
                rawPassword = (String) passwordValue;
            } else {
                rawPassword = null;
            }
            if (rawPassword != null) {
                trimmedPassword = StringsKt.trim(rawPassword).toString();
            }
            String password = trimmedPassword == null ? "" : trimmedPassword;
            if (Intrinsics.areEqual(type, "salamander") && password.length() != 0) {
                return "published";
            }
        }
        return "missing_salamander_obfs";
    }

    /**
     * Builds one sing-box style configuration as a JSONObject from the nodes, DNS settings and options
     * the caller passes in.
     *
     * Preconditions: dnsConfig, googleEgressNodes, quicRejectSuffixes and cleanEgressNodes must be
     * non-null. proxyOutbound must be non-null whenever proxyNodes holds fewer than two nodes.
     * Every node in proxyNodes, googleEgressNodes and a multi-node cleanEgressNodes needs a "tag",
     * or getString throws JSONException. DNS and route rules are matched first to last, so the
     * order in which they are appended below decides which rule wins.
     */
    public final JSONObject buildSingBoxConfig(
            JSONObject dnsConfig,
            JSONObject proxyOutbound,
            JSONObject inbounds,
            List proxyNodes,
            ArrayList extraOutbounds,
            String urlTestUrl,
            JSONObject odohConfig,
            OdSettings odohSettings,
            String configPath,
            List googleEgressNodes,
            JSONObject egressOptions,
            LogCallback callback,
            List quicRejectSuffixes,
            boolean vlessFallback,
            boolean googleEgressRouting,
            boolean telegramRoute,
            List cleanEgressNodes,
            boolean cleanEgressActive,
            int aliveLegCount,
            String dnsFinalOverride,
            String routeProfile,
            List routeEntries
    ) throws ConfigException, JSONException {
        Integer httpsPort = 443;
        Integer rewriteTtl = 60;
        // The path is trimmed and checked twice; localBase is the directory for the local geosite
        // file, and configDirSafe is passed on to VpnRouteConfig.
        String configDirSafe = requireConfigPath(configPath);
        RuleSetConfig ruleSetConfig = new RuleSetConfig(new JSONArray(), new JSONArray(), new JSONArray());
        String localBase = requireConfigPath(configDirSafe);

        JSONObject geoSiteNotCn = pairsToJson(
                new Pair<>("type", "local"),
                new Pair<>("format", "binary"),
                new Pair<>("tag", "geosite-geolocation-!cn"),
                new Pair<>("path", localBase.concat("/geosite-geolocation-!cn.srs"))
        );

        JSONArray ruleSetsArr = new JSONArray().put(geoSiteNotCn);
        JSONArray baseRuleSets = ruleSetConfig.ruleSets;
        for (int i = 0, n = baseRuleSets.length(); i < n; i++) {
            JSONObject rs = baseRuleSets.getJSONObject(i);
            // The built-in geosite entry is placed first, and any other entry with its tag is
            // skipped, so the tag appears once.
            if (!Objects.equals(rs.optString("tag"), "geosite-geolocation-!cn")) {
                ruleSetsArr.put(rs);
            }
        }

        IntRange range = RangesKt.until(0, ruleSetsArr.length());
        ArrayList<String> tags = new ArrayList<>();
        IntIterator it = range.iterator();
        while (it.hasNext()) {
            tags.add(ruleSetsArr.getJSONObject(it.nextInt()).optString("tag"));
        }
        // The tags already present are passed with the profile and entries to
        // VpnRouteConfig.buildConfig.
        Set<String> tagSet = CollectionsKt.toSet(tags);
        RouteConfig routeConfig = VpnRouteConfig.buildConfig(
                new RouteConfigRequest(routeProfile, routeEntries, configDirSafe, tagSet));

        // Rule sets, DNS rules, DNS servers and route rules from routeConfig are appended after
        // the built-in ones of the same kind, so the built-in rules are matched first.
        for (int i = 0, n = routeConfig.ruleSets.length(); i < n; i++) {
            ruleSetsArr.put(routeConfig.ruleSets.getJSONObject(i));
        }

        JSONArray dnsRules = new JSONArray();
        // collectHosts is called again for the route rules; both calls read the same source.
        JSONArray base = collectHosts();
        if (base.length() > 0) {
            dnsRules.put(pairsToJson(
                    new Pair<>("domain", base),
                    new Pair<>("server", "local")
            ));
        }
        // DNS rule order: direct hosts and fixed lists to local first, then the suffix rule to
        // DNS_GOOGLE_ALT_TAG when egress nodes exist, then WHATSAPP_RULE_SUFFIXES and the geosite
        // rule set to DNS_WHATSAPP_TAG, then routeConfig's rules.
        dnsRules.put(RuleFactory.localDnsRule());
        dnsRules.put(pairsToJson(
                new Pair<>("domain", new JSONArray(ALLOWED_OUTBOUNDS)),
                new Pair<>("server", "local")
        ));
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(CAPTIVE_PORTAL_HOSTS)),
                new Pair<>("server", "local")
        ));
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(APPLE_MICROSOFT_HOSTS)),
                new Pair<>("server", "local")
        ));
        // The same flag controls this rule and the matching server below, so the rule never names
        // a server that is absent.
        boolean noGoogleEgress = googleEgressNodes.isEmpty();
        if (!noGoogleEgress) {
            dnsRules.put(pairsToJson(
                    new Pair<>("domain_suffix", jsonArrayOf(
                            "google.com", "googleapis.com", "googleusercontent.com",
                            "gstatic.com", "googlevideo.com", "youtube.com",
                            "youtubekids.com", "youtu.be", "ytimg.com", "ggpht.com",
                            "youtube-nocookie.com", "gvt1.com"
                    )),
                    new Pair<>("server", DNS_GOOGLE_ALT_TAG),
                    new Pair<>("rewrite_ttl", rewriteTtl),
                    new Pair<>("disable_cache", Boolean.TRUE)
            ));
        }
        dnsRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(WHATSAPP_RULE_SUFFIXES)),
                new Pair<>("server", DNS_WHATSAPP_TAG),
                new Pair<>("rewrite_ttl", rewriteTtl),
                new Pair<>("disable_cache", Boolean.TRUE)
        ));
        dnsRules.put(pairsToJson(
                new Pair<>("rule_set", "geosite-geolocation-!cn"),
                new Pair<>("server", DNS_WHATSAPP_TAG),
                new Pair<>("rewrite_ttl", rewriteTtl)
        ));
        for (int i = 0, n = routeConfig.dnsRules.length(); i < n; i++) {
            dnsRules.put(routeConfig.dnsRules.getJSONObject(i));
        }

        JSONObject odohParsed = null;
        // A settings object takes priority, and a disabled one also blocks the raw odohConfig
        // fallback. Either source needs https URLs for both proxy and target, or no ODoH server is
        // added.
        if (odohSettings != null) {
            if (odohSettings.enabled) {
                String pu = StringsKt.trim(odohSettings.proxyUrl).toString();
                String tu = StringsKt.trim(odohSettings.targetUrl).toString();
                if (StringsKt.startsWith(pu, "https://", false) && StringsKt.startsWith(tu, "https://", false)) {
                    odohParsed = pairsToJson(
                            new Pair<>("tag", "dns_odoh"),
                            new Pair<>("type", "odoh"),
                            new Pair<>("proxy_url", pu),
                            new Pair<>("target_url", tu),
                            new Pair<>("detour", "proxy")
                    );
                }
            }
        } else if (odohConfig != null && odohConfig.optBoolean("en", false)) {
            String pu = StringsKt.trim(odohConfig.optString("pu", "")).toString();
            String tu = StringsKt.trim(odohConfig.optString("tu", "")).toString();
            if (StringsKt.startsWith(pu, "https://", false) && StringsKt.startsWith(tu, "https://", false)) {
                odohParsed = pairsToJson(
                        new Pair<>("tag", "dns_odoh"),
                        new Pair<>("type", "odoh"),
                        new Pair<>("proxy_url", pu),
                        new Pair<>("target_url", tu),
                        new Pair<>("detour", "proxy")
                );
            }
        }

        // The ODoH server, when built, is listed first.
        JSONArray dnsServers = new JSONArray();
        if (odohParsed != null) dnsServers.put(odohParsed);

        JSONObject dnsProxyObj = pairsToJson(
                new Pair<>("tag", "dns_proxy")
        );
        // Each key of dnsConfig is copied in, and a 'tag' key among them replaces dns_proxy.
        Iterator<String> keys = dnsConfig.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            dnsProxyObj.put(k, dnsConfig.get(k));
        }
        dnsServers.put(dnsProxyObj);

        if (!noGoogleEgress) {
            dnsServers.put(pairsToJson(
                    new Pair<>("tag", DNS_GOOGLE_ALT_TAG),
                    new Pair<>("type", "https"),
                    new Pair<>("server", DOH_GOOGLE),
                    new Pair<>("server_port", httpsPort),
                    new Pair<>("detour", "proxy")
            ));
        }
        dnsServers.put(pairsToJson(
                new Pair<>("tag", DNS_WHATSAPP_TAG),
                new Pair<>("type", "https"),
                new Pair<>("server", DOH_WHATSAPP),
                new Pair<>("server_port", httpsPort),
                new Pair<>("detour", "proxy")
        ));
        // One DNS-over-HTTPS server per altDnsServers entry, in map order, on port 443 through the
        // proxy.
        Iterator altIterator = ALT_DNS_SERVERS.entrySet().iterator();
        while (altIterator.hasNext()) {
            Map.Entry e = (Map.Entry) altIterator.next();
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            dnsServers.put(pairsToJson(
                    new Pair<>("tag", key),
                    new Pair<>("type", "https"),
                    new Pair<>("server", value),
                    new Pair<>("server_port", httpsPort),
                    new Pair<>("detour", "proxy")
            ));
        }
        for (int i = 0, n = routeConfig.dnsServers.length(); i < n; i++) {
            dnsServers.put(routeConfig.dnsServers.getJSONObject(i));
        }
        // The local resolver is the last server; the DNS rules above send the direct lists to it.
        dnsServers.put(pairsToJson(
                new Pair<>("type", "local"),
                new Pair<>("tag", "local")
        ));

        // Each marker is logged with its prefix removed and passed whole to the callback when one
        // is given.
        if (!noGoogleEgress) {
            String marker = "[FireMarker.native] tag=sprint29-a1-domain-resolver platform=android doh_server=" + DOH_GOOGLE
                    + " detour=proxy rule_routing=false domain_suffix_count=12 disable_cache=true event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }
        String whatsappMarker = "[FireMarker.native] tag=sprint46-whatsapp-doh-rule-loaded platform=android doh_server=" + DOH_WHATSAPP
                + " detour=proxy domain_suffix_count=" + WHATSAPP_RULE_SUFFIXES.size() + " disable_cache=true event=fire_marker";
        Log.i("FireMarker.native", StringsKt.removePrefix(whatsappMarker, "[FireMarker.native] "));
        if (callback != null) {
            callback.invoke(whatsappMarker);
        }

        // Route rules are matched in order, so the direct and local rules added first take
        // precedence over the proxy and egress rules below.
        JSONArray routeRules = new JSONArray()
                .put(pairsToJson(
                        new Pair<>("inbound", jsonArrayOf("tun-in")),
                        new Pair<>("action", "sniff")
                ))
                .put(pairsToJson(
                        new Pair<>("protocol", "dns"),
                        new Pair<>("action", "hijack-dns")
                ));
        JSONArray directHosts = collectHosts();
        if (directHosts.length() > 0) {
            routeRules.put(pairsToJson(
                    new Pair<>("domain", directHosts),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "direct")
            ));
        }
        // RuleFactory.localRouteRule is inserted right after the direct hosts rule, ahead of the
        // fixed lists.
        routeRules.put(RuleFactory.localRouteRule());
        routeRules.put(pairsToJson(
                new Pair<>("domain", new JSONArray(ALLOWED_OUTBOUNDS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(CAPTIVE_PORTAL_HOSTS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", new JSONArray(APPLE_MICROSOFT_HOSTS)),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        // These suffixes are routed to proxy only when telegramRoute is set; the marker reports
        // the list size.
        if (telegramRoute) {
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray(BLOCKED_DOMAIN_SUFFIXES)),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "proxy")
            ));
            String marker = "[FireMarker.native] tag=sprint-tg-route-audit platform=android tg_canary_on=true tg_domain_route_target=proxy tg_dns_via=doh_tunnel domain_suffix_count="
                    + BLOCKED_DOMAIN_SUFFIXES.size()
                    + " claim_boundary=candidate_route_audit_not_app_usability event=fire_marker";
            // Exceptions from logging or the callback are ignored here, unlike the markers above.
            try {
                Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(marker);
                }
            } catch (Exception ignored) {}
        }

        // Rejects UDP on port 443 to the given suffixes unless googleEgressRouting is on.
        if (!quicRejectSuffixes.isEmpty() && !googleEgressRouting) {
            JSONArray quicSuffixes = new JSONArray();
            Iterator quicIterator = quicRejectSuffixes.iterator();
            while (quicIterator.hasNext()) {
                quicSuffixes.put((String) quicIterator.next());
            }
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", quicSuffixes),
                    new Pair<>("network", "udp"),
                    new Pair<>("port", httpsPort),
                    new Pair<>("action", "reject"),
                    new Pair<>("method", "default")
            ));
            String marker = "[FireMarker.native] tag=sprint30-reject-quic-googlevideo-rule-loaded platform=android domain_suffix_count="
                    + quicRejectSuffixes.size()
                    + " network=udp port=443 method=default rule_routing=false event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }

        // Egress rules are added only when nodes exist and suppression is off. Suppression also
        // switches the proxy URL test to the default probe URL further down.
        boolean noEgressNodes = googleEgressNodes.isEmpty();
        boolean egressSuppressed = egressOptions != null
                ? egressOptions.optBoolean("google_egress_route_suppressed", false) : false;
        if (egressSuppressed) {
            String marker = "[FireMarker.native] tag=vpn73-ge-route-suppressed-fallthrough platform=android ge_pool_size="
                    + googleEgressNodes.size()
                    + " reason=runtime_pool_dead_fallthrough_to_main_proxy event=fire_marker";
            Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
            if (callback != null) {
                callback.invoke(marker);
            }
        }

        if (!noEgressNodes && !egressSuppressed) {
            // When clean egress is active, googlevideo.com and m.youtube.com go to
            // google-egress-clean ahead of every general egress rule.
            if (googleEgressRouting || cleanEgressActive) {
                String egressGroup = cleanEgressActive ? "google-egress-clean" : "google-egress";
                routeRules.put(pairsToJson(
                        new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com").put("m.youtube.com")),
                        new Pair<>("action", "route"),
                        new Pair<>("outbound", egressGroup)
                ));
                String decision = "[FireMarker.native] tag=sprint33-video-egress-routing-decision platform=android chosen_egress_asn="
                        + (cleanEgressActive ? "as61112_dedicated_pending_verify" : "mixed_google_egress_group")
                        + " target_host_sni=googlevideo.com+m.youtube.com route_table_match=domain_suffix canary_flag_state=enabled outbound_group="
                        + egressGroup + " rule_routing=false dedicated_as61112_active=" + cleanEgressActive
                        + " asn_whitelist_verified=false pool_leg_count_alive=" + aliveLegCount
                        + " cdn_request_phase=route_table_decision event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(decision, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(decision);
                }
                String saturation = "[FireMarker.native] tag=sprint32-as61112-canary-saturation platform=android dedicated_active="
                        + cleanEgressActive + " pool_leg_count_alive=" + aliveLegCount + " saturation_guard_fired="
                        + (!cleanEgressActive && googleEgressRouting) + " min_alive_threshold=2 event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(saturation, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(saturation);
                }
            }
            // This rule sits after the egress-group rule above, so when both are added the earlier
            // one catches googlevideo.com first.
            if (vlessFallback) {
                routeRules.put(pairsToJson(
                        new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com")),
                        new Pair<>("action", "route"),
                        new Pair<>("outbound", "vless-fb")
                ));
            }
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("googlevideo.com").put("youtube.com")
                            .put("youtubekids.com").put("youtubeeducation.com").put("youtubegaming.com")
                            .put("withyoutube.com").put("youtu.be").put("ytimg.com").put("ggpht.com")
                            .put("youtube-nocookie.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("accounts.google.com").put("youtubei.googleapis.com")
                            .put("youtubeembeddedplayer.googleapis.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            try {
                String marker = "[FireMarker.native] tag=sprint33-video-egress-routing-decision platform=android target_family=innertube_player target_host_sni=youtubei.googleapis.com route_table_match=domain_exact outbound_group=google-egress pool_leg_count_alive="
                        + googleEgressNodes.size()
                        + " chosen_egress_asn=pool_selection_pending decision_scope=config_rule_emitted_not_request_hit join_key=session_id event=fire_marker";
                Log.i("FireMarker.native", StringsKt.removePrefix(marker, "[FireMarker.native] "));
                if (callback != null) {
                    callback.invoke(marker);
                }
            } catch (Exception ignored) {}
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("www.google.com").put("google.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain", new JSONArray().put("yt3.googleusercontent.com").put("yt4.googleusercontent.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            // These service suffixes go to proxy and must stay ahead of the broad suffix rule
            // below, which would otherwise send them to google-egress.
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("mail.google.com").put("gmail.com")
                            .put("maps.google.com").put("maps.googleapis.com").put("play.google.com")
                            .put("play.googleapis.com").put("fcm.googleapis.com")
                            .put("firebase-settings.crashlytics.com").put("clients2.google.com")
                            .put("clients4.google.com").put("gvt1.com").put("chrome.google.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "proxy")
            ));
            routeRules.put(pairsToJson(
                    new Pair<>("domain_suffix", new JSONArray().put("google.com").put("googleapis.com")
                            .put("googleusercontent.com").put("gstatic.com").put("gmail.com").put("googlevideo.com")
                            .put("youtube.com").put("youtu.be").put("ytimg.com").put("ggpht.com")
                            .put("google-analytics.com").put("doubleclick.net").put("android.com")
                            .put("googletagmanager.com")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
            // IP ranges go to the egress group only when the domain rules above did not match.
            routeRules.put(pairsToJson(
                    new Pair<>("ip_cidr", new JSONArray().put("142.250.0.0/15").put("216.239.32.0/19")
                            .put("172.217.0.0/16").put("173.194.0.0/16").put("74.125.0.0/16")),
                    new Pair<>("action", "route"),
                    new Pair<>("outbound", "google-egress")
            ));
        }

        routeRules.put(pairsToJson(
                new Pair<>("domain_suffix", jsonArrayOf("facebook.com", "fbcdn.net", "instagram.com",
                        "cdninstagram.com", "messenger.com", "whatsapp.net", "whatsapp.com")),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "proxy")
        ));
        routeRules.put(pairsToJson(
                new Pair<>("ip_cidr", jsonArrayOf("172.19.0.2/32")),
                new Pair<>("port", Integer.valueOf(853)),
                new Pair<>("action", "reject"),
                new Pair<>("method", "default")
        ));
        // Private addresses go direct, ahead of routeConfig's rules and the 'proxy' final.
        routeRules.put(pairsToJson(
                new Pair<>("ip_is_private", Boolean.TRUE),
                new Pair<>("action", "route"),
                new Pair<>("outbound", "direct")
        ));
        for (int i = 0, n = routeConfig.routeRules.length(); i < n; i++) {
            routeRules.put(routeConfig.routeRules.getJSONObject(i));
        }

        // tolerance_ms defaults to 200. interval_ms becomes whole seconds with a floor of 1 s
        // (1500 gives '1s', 90000 gives '90s') and defaults to '1m'. idle_timeout_s is clamped at
        // 0.
        Object tolerance = egressOptions != null ? egressOptions.opt("tolerance_ms") : null;
        Integer toleranceMs = tolerance instanceof Number ? ((Number) tolerance).intValue() : 200;
        Object interval = egressOptions != null ? egressOptions.opt("interval_ms") : null;
        String intervalText;
        if (interval instanceof Number) {
            long seconds = ((Number) interval).longValue() / 1000L;
            intervalText = (seconds < 1L ? 1L : seconds) + "s";
        } else {
            intervalText = "1m";
        }
        boolean interruptExisting = egressOptions != null
                ? egressOptions.optBoolean("interrupt_exist_connections", false) : false;
        Object idle = egressOptions != null ? egressOptions.opt("idle_timeout_s") : null;
        String idleTimeout;
        if (idle instanceof Number) {
            long idleSeconds = ((Number) idle).longValue();
            idleTimeout = (idleSeconds < 0L ? 0L : idleSeconds) + "s";
        } else {
            idleTimeout = null;
        }

        // The default probe URL rotates every minute, seeded by the first egress node's tag (FNV-1a hash).
        List probeUrls = CollectionsKt.listOf("https://www.gstatic.com/generate_204",
                "https://connectivitycheck.gstatic.com/generate_204", "https://www.google.com/generate_204");
        // A null tag value becomes an empty seed, and an empty seed keeps the hash at its starting
        // value.
        JSONObject firstEgressNode = (JSONObject) CollectionsKt.firstOrNull(googleEgressNodes);
        String seed;
        if (firstEgressNode == null || (seed = firstEgressNode.optString("tag", "")) == null) {
            seed = "";
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        int epochMinute = (int) ((nowSeconds >= 0L ? nowSeconds : 0L) / 60);
        // -2128831035 is the FNV-1a 32-bit offset basis 0x811C9DC5, and 16777619 is the FNV prime.
        // The int multiplication wraps at 32 bits.
        int seedHash = -2128831035;
        if (seed.length() != 0) {
            int hash = -2128831035;
            for (int i = 0, n = seed.length(); i < n; i++) {
                hash = (hash ^ seed.charAt(i)) * 16777619;
            }
            seedHash = hash;
        }
        // Index = (unsigned hash + minute) mod 3, so the URL changes every minute and differs
        // between seeds. Hash 0 at minute 4 picks index 1.
        String defaultProbeUrl = (String) probeUrls.get((int) Math.floorMod(
                (seedHash & 0xffffffffL) + (epochMinute & 0xffffffffL), (long) probeUrls.size()));

        // An override whose host is one of these names falls back to the rotating default.
        Set rejectedProbeHosts = SetsKt.setOf("cp.cloudflare.com", "1.1.1.1", "1.0.0.1", "one.one.one.one",
                "cloudflare.com", "www.cloudflare.com");
        String overrideRaw;
        String probeUrl;
        if (egressOptions != null && (overrideRaw = getNonBlankString(egressOptions, "google_egress_probe_url")) != null) {
            probeUrl = StringsKt.trim(overrideRaw).toString();
        } else {
            probeUrl = null;
        }
        // An override must parse, use http or https and have a host outside the rejected set;
        // otherwise the rotating default is used.
        if (probeUrl != null && probeUrl.length() != 0) {
            try {
                URI uri = new URI(probeUrl);
                String scheme = uri.getScheme();
                String schemeLower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
                String host = uri.getHost();
                String hostLower = host != null ? host.toLowerCase(Locale.ROOT) : null;
                if (!Objects.equals(schemeLower, "http") && !Objects.equals(schemeLower, "https")
                        || hostLower == null || rejectedProbeHosts.contains(hostLower)) {
                    probeUrl = defaultProbeUrl;
                }
            } catch (Exception ex) {
                probeUrl = defaultProbeUrl;
            }
        } else {
            probeUrl = defaultProbeUrl;
        }

        // Debug line only; any exception in building or printing it is ignored.
        try {
            String pickedClass = StringsKt.contains(probeUrl, "connectivitycheck.gstatic.com", false) ? "connectivitycheck"
                    : StringsKt.contains(probeUrl, "www.gstatic.com", false) ? "gstatic"
                    : StringsKt.contains(probeUrl, "www.google.com", false) ? "google" : "other";
            int epochMin = (int) (nowSeconds / 60L);
            String overrideText;
            boolean fromOverride = egressOptions != null
                    && (overrideText = getNonBlankString(egressOptions, "google_egress_probe_url")) != null
                    && overrideText.length() > 0;
            try {
                String probeLine = "[R11C-GE-Probe] native pickedClass=" + pickedClass + " epochMin=" + epochMin
                        + " seed=" + seed + " fromOverride=" + fromOverride;
                System.out.println(probeLine);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}

        boolean interruptEgress = egressOptions != null
                ? egressOptions.optBoolean("google_egress_interrupt_exist_connections", false) : false;
        // When egress is suppressed, the proxy group tests with the default probe URL instead of
        // urlTestUrl.
        String proxyTestUrl = egressSuppressed ? defaultProbeUrl : urlTestUrl;

        JSONArray outbounds = new JSONArray();
        // With two or more proxy nodes, a urltest group tagged 'proxy' wraps them and the nodes
        // follow it.
        if (proxyNodes != null && proxyNodes.size() > 1) {
            JSONArray nodeTags = new JSONArray();
            Iterator nodeIterator = proxyNodes.iterator();
            while (nodeIterator.hasNext()) {
                nodeTags.put(((JSONObject) nodeIterator.next()).getString("tag"));
            }
            JSONObject urlTest = pairsToJson(
                    new Pair<>("type", "urltest"),
                    new Pair<>("tag", "proxy"),
                    new Pair<>("outbounds", nodeTags),
                    new Pair<>("url", proxyTestUrl),
                    new Pair<>("interval", intervalText),
                    new Pair<>("tolerance", toleranceMs),
                    new Pair<>("interrupt_exist_connections", interruptExisting)
            );
            if (idleTimeout != null) {
                urlTest.put("idle_timeout", idleTimeout);
            }
            outbounds.put(urlTest);
            Iterator outboundIterator = proxyNodes.iterator();
            while (outboundIterator.hasNext()) {
                outbounds.put((JSONObject) outboundIterator.next());
            }
        } else {
            // A copy made through toString is retagged 'proxy', so the caller's object keeps its
            // own tag.
            outbounds.put(new JSONObject(proxyOutbound.toString()).put("tag", "proxy"));
            try {
                String originalTag = proxyOutbound.optString("tag");
                String gateLine = "[OutboundEmitGate] native single-fallback tag rewrite \u2192 proxy (originalTag="
                        + originalTag + ")";
                System.out.println(gateLine);
            } catch (Exception ignored) {}
        }
        // Extra outbounds follow the proxy group; buildConfig passes the session leg here, which
        // the inner outbound uses as its detour.
        if (extraOutbounds != null) {
            for (Object extra : extraOutbounds) {
                outbounds.put((JSONObject) extra);
            }
        }

        if (!noEgressNodes && !egressSuppressed) {
            // One egress node is copied and retagged google-egress; several get a urltest group
            // that tests probeUrl.
            if (googleEgressNodes.size() <= 1) {
                outbounds.put(new JSONObject(((JSONObject) googleEgressNodes.get(0)).toString()).put("tag", "google-egress"));
            } else {
                JSONArray egressTags = new JSONArray();
                Iterator egressIterator = googleEgressNodes.iterator();
                while (egressIterator.hasNext()) {
                    egressTags.put(((JSONObject) egressIterator.next()).getString("tag"));
                }
                JSONObject urlTest = pairsToJson(
                        new Pair<>("type", "urltest"),
                        new Pair<>("tag", "google-egress"),
                        new Pair<>("outbounds", egressTags),
                        new Pair<>("url", probeUrl),
                        new Pair<>("interval", intervalText),
                        new Pair<>("tolerance", toleranceMs),
                        new Pair<>("interrupt_exist_connections", interruptEgress)
                );
                if (idleTimeout != null) {
                    urlTest.put("idle_timeout", idleTimeout);
                }
                outbounds.put(urlTest);
                Iterator outboundIterator = googleEgressNodes.iterator();
                while (outboundIterator.hasNext()) {
                    outbounds.put((JSONObject) outboundIterator.next());
                }
            }
        }

        // Clean egress outbounds are emitted only when the flag is set, with the same
        // single-or-group rule as above.
        if (cleanEgressActive && !cleanEgressNodes.isEmpty()) {
            if (cleanEgressNodes.size() <= 1) {
                outbounds.put(new JSONObject(((JSONObject) cleanEgressNodes.get(0)).toString()).put("tag", "google-egress-clean"));
            } else {
                JSONArray cleanTags = new JSONArray();
                Iterator cleanIterator = cleanEgressNodes.iterator();
                while (cleanIterator.hasNext()) {
                    cleanTags.put(((JSONObject) cleanIterator.next()).getString("tag"));
                }
                JSONObject urlTest = pairsToJson(
                        new Pair<>("type", "urltest"),
                        new Pair<>("tag", "google-egress-clean"),
                        new Pair<>("outbounds", cleanTags),
                        new Pair<>("url", probeUrl),
                        new Pair<>("interval", intervalText),
                        new Pair<>("tolerance", toleranceMs),
                        new Pair<>("interrupt_exist_connections", interruptEgress)
                );
                if (idleTimeout != null) {
                    urlTest.put("idle_timeout", idleTimeout);
                }
                outbounds.put(urlTest);
                Iterator outboundIterator = cleanEgressNodes.iterator();
                while (outboundIterator.hasNext()) {
                    outbounds.put((JSONObject) outboundIterator.next());
                }
            }
        }

        outbounds.put(pairsToJson(
                new Pair<>("type", "direct"),
                new Pair<>("tag", "direct")
        ));

        // Guarantee that an outbound tagged "proxy" exists; otherwise fall back to direct.
        int outboundCount = outbounds.length();
        // Scans every outbound built so far. If none is tagged 'proxy', a direct outbound with
        // that tag is appended, so the route final always has a target.
        for (int index = 0; ; index++) {
            if (index >= outboundCount) {
                outbounds.put(pairsToJson(
                        new Pair<>("type", "direct"),
                        new Pair<>("tag", "proxy")
                ));
                try {
                    System.out.println("[OutboundEmitGate] Layer B-2 fail-safe fired (no proxy tag emitted; appended direct fallback)");
                } catch (Exception ignored) {}
                break;
            }
            JSONObject outbound = outbounds.optJSONObject(index);
            if (Objects.equals(outbound != null ? outbound.optString("tag", "") : null, "proxy")) {
                break;
            }
        }

        // DNS final priority: the explicit override, then dns_odoh when built, then
        // routeConfig.finalTag, then dns_proxy.
        String dnsFinal = routeConfig.finalTag;
        if (dnsFinalOverride == null) {
            if (odohParsed != null) {
                dnsFinal = "dns_odoh";
            } else if (dnsFinal == null) {
                dnsFinal = "dns_proxy";
            }
        } else {
            dnsFinal = dnsFinalOverride;
        }
        // The Private DNS state is read at build time and goes only into the summary marker.
        String summary = VpnRouteConfig.buildMarkerLog(routeConfig, dnsFinal, getPrivateDnsStatus());
        Log.i("FireMarker.native", StringsKt.removePrefix(summary, "[FireMarker.native] "));
        if (callback != null) {
            callback.invoke(summary);
        }

        // fakeip is null and so left out, and rules are omitted when empty.
        // default_domain_resolver here is dns_proxy, unlike the three-argument builder, which uses
        // dns_direct.
        return pairsToJson(
                new Pair<>("dns", pairsToJson(
                        new Pair<>("final", dnsFinal),
                        new Pair<>("fakeip", null),
                        new Pair<>("rules", dnsRules.length() > 0 ? dnsRules : null),
                        new Pair<>("servers", dnsServers)
                )),
                new Pair<>("experimental", pairsToJson(
                        new Pair<>("cache_file", pairsToJson(
                                new Pair<>("enabled", Boolean.TRUE),
                                new Pair<>("path", "cache.db"),
                                new Pair<>("store_rdrc", Boolean.TRUE)
                        ))
                )),
                new Pair<>("log", pairsToJson(
                        new Pair<>("level", "warning"),
                        new Pair<>("timestamp", Boolean.TRUE)
                )),
                new Pair<>("inbounds", jsonArrayOf(inbounds)),
                new Pair<>("outbounds", outbounds),
                new Pair<>("route", pairsToJson(
                        new Pair<>("final", "proxy"),
                        new Pair<>("auto_detect_interface", Boolean.TRUE),
                        new Pair<>("default_domain_resolver", pairsToJson(
                                new Pair<>("server", "dns_proxy"),
                                new Pair<>("rewrite_ttl", 3600)
                        )),
                        new Pair<>("rule_set", ruleSetsArr),
                        new Pair<>("rules", routeRules)
                ))
        );
    }

    /**
     * Parses the request and requires the envelope marker and a non-blank srs path. It logs a
     * ds/fp/ut summary, builds either the worker profile or the node profile, applies the
     * requested log level and returns the config text. IllegalArgumentException signals a bad
     * envelope or an empty worker profile.
     */
    public final String buildProfile(String requestJson, LogCallback sendLog) throws ConfigException, JSONException {
        JSONObject parsed = new JSONObject(requestJson);
        if (!Intrinsics.areEqual(parsed.optString(envelopeKey), envelopeMarker)) {
            throw new IllegalArgumentException("missing Android native profile request envelope");
        }
        String srsPath = parsed.optString("srs", "");
        // The path is checked before any work, so a blank srs fails on both paths.
        requireConfigPath(srsPath);
        try {
            JSONArray ds = parsed.optJSONArray("ds");
            JSONArray dsx = parsed.optJSONArray("fp");
            JSONObject utx = parsed.optJSONObject("ut");
            int dsCount = ds != null ? ds.length() : 0;
            int fpCount = dsx != null ? dsx.length() : 0;
            // The summary is best-effort; an exception while formatting or sending it is
            // swallowed.
            String dsText = CollectionsKt.joinToString(RangesKt.until(0, Math.max(0, dsCount)), ",", "", "", -1, "...", new ArrayElementFormatter(ds, 0));
            String dxText = CollectionsKt.joinToString(RangesKt.until(0, Math.max(0, fpCount)), ",", "", "", -1, "...", new ArrayElementFormatter(dsx, 1));
            String utText = utx != null ? utx.toString() : null;
            if (utText == null) {
                utText = "null";
            }
            String message = "[NativeParity] applied ds=[" + dsText + "] fp=[" + dxText + "] ut=" + utText + " platform=" + "android";
            sendLog.invoke(message);
        } catch (Exception e) {
        }
        JSONObject config;
        // Only a profile type equal to workerProfileType selects the worker path. A missing key
        // reads as defaultProfileType and goes to buildConfig.
        if (Intrinsics.areEqual(parsed.optString(profileTypeKey, defaultProfileType), workerProfileType)) {
            JSONArray rawWorkers = parsed.optJSONArray("workers");
            JSONArray workers = rawWorkers == null ? new JSONArray() : rawWorkers;
            List overrides = parseEndpoints(parsed.optJSONArray("overridePreferredIPs"));
            String srsPath2 = parsed.optString("srs", "");
            String configPath = requireConfigPath(srsPath2);
            String rawDnsFinalLeg = parsed.optString("dfl", "");
            String trimmedDnsFinalLeg = StringsKt.trim(rawDnsFinalLeg).toString();
            // The requested DNS final leg is kept only when it is non-blank after trimming
            // and is a key of altDnsServers. Otherwise null is passed on.
            String dnsFinalLeg = trimmedDnsFinalLeg.length() > 0 && altDnsServers.containsKey(trimmedDnsFinalLeg) ? trimmedDnsFinalLeg : null;
            JSONObject routing = parsed.optJSONObject("rf");
            boolean vlessFallback = routing != null && routing.optBoolean("vlessFb", false);
            ArrayList output = new ArrayList<>();
            ArrayList allowList = new ArrayList<>();
            int workerCount = workers.length();
            String selectedUrl = defaultUrl;
            int rateLimitMbps = 0;
            // Only the first worker with a URL that normalizeHttpsUrl accepts sets the URL-test
            // URL; later workers cannot replace it.
            boolean topSet = false;
            // Running counter that numbers every generated outbound tag across all workers.
            int tagIndex = 0;
            for (int index = 0; index < workerCount; index++) {
                JSONObject worker = workers.optJSONObject(index);
                if (worker != null) {
                    JSONObject vc = worker.optJSONObject("vc");
                    JSONObject fpm = worker.optJSONObject("fpm");
                    getNonBlankString(worker, "cdnProvider");
                    String vcUuid = vc != null ? getNonBlankString(vc, "uuid") : null;
                    String uuid = vcUuid == null ? "" : vcUuid;
                    String wsPath = normalizePath(vc != null ? getNonBlankString(vc, "wsPath") : null);
                    String vcWsHost = vc != null ? getNonBlankString(vc, "wsHost") : null;
                    String wsHost = vcWsHost == null ? "" : vcWsHost;
                    String vcSni = vc != null ? getNonBlankString(vc, "sni") : null;
                    String sni = vcSni == null ? wsHost : vcSni;
                    // The largest rate limit over all workers is kept and later applied to the tun
                    // inbound.
                    rateLimitMbps = Math.max(rateLimitMbps, vc != null ? optIntOrDefault(vc, "rateLimitMbps", 0) : 0);
                    String urlValue = vc != null ? getNonBlankString(vc, urlKey) : null;
                    String rawUrl;
                    if (urlValue == null) {
                        rawUrl = vc != null ? getNonBlankString(vc, fallbackUrlKey) : null;
                    } else {
                        rawUrl = urlValue;
                    }
                    String normalizedUrl = normalizeHttpsUrl(rawUrl);
                    if (!topSet && normalizedUrl != null) {
                        selectedUrl = normalizedUrl;
                        topSet = true;
                    }
                    String ip = worker.optString("ip");
                    int workerPort = worker.optInt("port");
                    // overrides from overridePreferredIPs replace each worker's own addresses when
                    // non-empty.
                    List endpoints = buildEndpoints(vc, ip, workerPort, overrides);
                    if (isUsableVlessConfig(uuid, wsHost, sni) && !endpoints.isEmpty()) {
                        ArrayList endpointHosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(endpoints, 10));
                        Iterator iterator = endpoints.iterator();
                        while (iterator.hasNext()) {
                            endpointHosts.add(((VlessEndpoint) iterator.next()).host);
                        }
                        allowList.addAll(endpointHosts);
                        for (VlessEndpoint endpoint : (List<VlessEndpoint>) endpoints) {
                            tagIndex++;
                            // The running tagIndex is shared by all workers, so tags stay unique
                            // across the profile; rf.vlessFb is passed as recordFragment.
                            JSONObject tunnel = buildVlessOutbound(outboundTagPrefix + tagIndex, endpoint.host, endpoint.port, uuid, sni, wsHost, wsPath, fpm, vlessFallback);
                            output.add(tunnel);
                        }
                        Iterable backupDomains = parseStringList(vc != null ? vc.optJSONArray("backupDomains") : null);
                        ArrayList values = new ArrayList<>();
                        for (Object element : backupDomains) {
                            if (isPublicHost((String) element, false)) {
                                values.add(element);
                            }
                        }
                        for (String backupHost : (ArrayList<String>) values) {
                            for (VlessEndpoint endpoint2 : (List<VlessEndpoint>) endpoints) {
                                tagIndex++;
                                JSONObject tunnel2 = buildVlessOutbound(outboundTagPrefix + tagIndex, endpoint2.host, endpoint2.port, uuid, backupHost, backupHost, wsPath, fpm, vlessFallback);
                                output.add(tunnel2);
                            }
                        }
                    }
                }
            }
            if (output.isEmpty()) {
                // Thrown when no worker had a usable uuid and host pair together with a valid
                // endpoint.
                throw new IllegalArgumentException("empty vless worker profile");
            }
            JSONObject dnsServerObject = defaultDohServer();
            String dnsServer = dnsServerObject.getString("server");
            // Every endpoint host plus the resolver address is excluded from the tunnel.
            JSONObject inbounds = buildTunInbound(CollectionsKt.plus(allowList, dnsServer));
            if (rateLimitMbps > 0) {
                inbounds.put("write_limit_mbps", rateLimitMbps);
            }
            // A single outbound is retagged 'proxy'. With several, all of them become urltest
            // members and the first is passed only as the single-node argument.
            if (output.size() == 1) {
                JSONObject single = (JSONObject) output.get(0);
                single.put("tag", "proxy");
                config = buildBaseConfig(this, dnsServerObject, single, inbounds, null, selectedUrl, configPath, dnsFinalLeg);
            } else {
                config = buildBaseConfig(this, dnsServerObject, (JSONObject) output.get(0), inbounds, output, selectedUrl, configPath, dnsFinalLeg);
            }
        } else {
            config = buildConfig(parsed, sendLog);
        }
        boolean isUat = StringsKt.endsWith("com.pelvalin.wudistar", ".uat", false);
        String level = "warning";
        // Without a logLevel in the request, UAT builds default to info and others to warning.
        String defaultLevel = isUat ? "info" : "warning";
        JSONObject logObject = config.optJSONObject("log");
        if (logObject != null) {
            String workingText = parsed.optString("logLevel", defaultLevel);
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
            String configJson = config.toString();
            // Only UAT variants write the config, with its credentials, to the system log.
            if (isUat) {
                Log.i("FireMarker.native", "[FireMarker.native] " + configJson);
            }
            // sendLog receives the compact config on every build; an exception from it is
            // swallowed and the config is still returned.
            sendLog.invoke(configJson);
        } catch (Exception exception) {
        }
        // UAT builds also log and send an indented copy.
        if (StringsKt.endsWith("com.pelvalin.wudistar", ".uat", false)) {
            try {
                String prettyConfig = config.toString(2);
                Log.i("FireMarker.native", "[FireMarker.native] " + prettyConfig);
                sendLog.invoke(prettyConfig);
            } catch (Exception exception2) {
            }
        }
        String profileText = config.toString();
        return profileText;
    }

    /**
     * Builds the node profile. It validates the primary endpoint, then sends the alternate node
     * type to buildVlessConfig. Otherwise it builds direct, WebSocket, session and ps legs into a
     * pool ordered by sortOutbounds, adds tier outbounds, vw leaves and clean egress, and collects
     * every server for tun exclusion before calling buildSingBoxConfig. Missing lineIP or port
     * throws JSONException.
     */
    public final JSONObject buildConfig(JSONObject node, LogCallback sink) throws ConfigException, JSONException {
        String rawLineIp = node.getString("lineIP");
        String host = StringsKt.trim(rawLineIp).toString();
        int port = node.getInt("port");
        String credential = node.optString(credentialKey, "");
        String nodeType = node.optString("nodeType", "");
        List preferredIps = parseEndpoints(node.optJSONArray("overridePreferredIPs"));
        // A loopback host is allowed only as loopback, and later short-circuits to the minimal
        // builder.
        boolean loopback = isLoopbackHost(host);
        if (!isValidEndpoint(host, port, loopback)) {
            throw new IllegalArgumentException("invalid primary endpoint");
        }
        String rawFinalLeg = node.optString("dfl", "");
        String dnsFinalLeg = StringsKt.trim(rawFinalLeg).toString();
        String requestedLeg;
        // A requested leg outside standbyAllowlist is reported and then dropped, so null goes on.
        if (dnsFinalLeg.length() > 0 && standbyAllowlist.containsKey(dnsFinalLeg)) {
            requestedLeg = dnsFinalLeg;
        } else {
            requestedLeg = dnsFinalLeg;
            dnsFinalLeg = null;
        }
        // The override marker is emitted only when the request asked for a leg.
        if (requestedLeg.length() > 0) {
            String overrideMarker;
            if (dnsFinalLeg != null) {
                overrideMarker = "[FireMarker.native] tag=vpn85-dns-final-leg-override platform=android outcome=applied leg="
                        + dnsFinalLeg + " detour=proxy event=fire_marker";
            } else {
                overrideMarker = "[FireMarker.native] tag=vpn85-dns-final-leg-override platform=android outcome=rejected reason=not_in_standby_allowlist event=fire_marker";
            }
            MarkerLog.emit(overrideMarker, "[FireMarker.native] ", "FireMarker.native", sink, overrideMarker);
        }
        boolean alternateNode = Objects.equals(nodeType, alternateNodeType);
        boolean vlessFallbackDefault = false;
        // The alternate type checks srs here, before any relay or tier code runs.
        if (alternateNode) {
            JSONObject altFlags = node.optJSONObject("rf");
            boolean altVlessFallback = altFlags != null && altFlags.optBoolean("vlessFb", false) ? true : vlessFallbackDefault;
            JSONObject vc = node.optJSONObject("vc");
            JSONObject altFpm = node.optJSONObject("fpm");
            String altSrs = node.optString("srs", "");
            return buildVlessConfig(host, port, vc, preferredIps, altFpm, altVlessFallback, requireConfigPath(altSrs), dnsFinalLeg);
        }
        JSONObject relay = node.optJSONObject("relay");
        String cdnDomain;
        if (relay != null) {
            cdnDomain = getNonBlankString(relay, "cdnDomain");
        } else {
            cdnDomain = null;
        }
        // Defaults when relay or the keys are missing: cdnPort 443, wsPort 80.
        int cdnPort = relay != null ? optIntOrDefault(relay, "cdnPort", 443) : 443;
        int wsPort;
        if (relay != null) {
            wsPort = optIntOrDefault(relay, "sk6WsPort", 80);
        } else {
            wsPort = 80;
        }
        String wsPath = normalizePath(relay != null ? getNonBlankString(relay, "sk6WsPath") : null);
        // hasSk6Ws defaults to true when relay is missing or does not set it.
        boolean hasSk6Ws = relay != null ? relay.optBoolean("hasSk6Ws", true) : true;
        boolean relayOnly = relay != null && relay.optBoolean("relayOnly", false);
        boolean originHidden = relay != null && relay.optBoolean("originHidden", false);
        boolean directDenied = relay != null && !relay.optBoolean("allowDirect", true);
        // Any one of relayOnly, originHidden or allowDirect=false suppresses the direct leg and
        // the direct WebSocket leg.
        boolean suppressDirect = relayOnly || originHidden || directDenied;
        if (node.optJSONObject("st") != null) {
            Log.w("Np", "[cfg][w2-2b] received st envelope but client sunset \u2014 suppressing shadowtls outbound");
        }
        JSONObject innerConfig = node.optJSONObject("at");
        Log.i("Np",
                "[FireMarker.native] tag=android-tcn-marker-read tcn=" + node.optBoolean("tcn", false)
                + " event=fire_marker");
        // Both parsers are given possibly-null objects; the session leg uses their results only if
        // it is built.
        JunkSettings anytlsSettings = AnytlsSettingsParser.parse(innerConfig);
        MaybenotSettings dialOptions = DialOptionsParser.parse(node.optJSONObject("da"));
        JSONObject od = node.optJSONObject("od");
        OdSettings odSettings;
        // OdSettings is built only when both pu and tu are non-empty, and en defaults to false. If
        // od is present but incomplete, buildSingBoxConfig still gets od as the raw fallback.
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
        // Group order for sortOutbounds, reduced to known names, or the default order.
        List fpList = filterSupportedTypes(node.optJSONArray("fp"));
        String url = normalizeHttpsUrl(getNonBlankString(node, urlKey));
        // A missing or rejected URL falls back to defaultUrl.
        String urlTestUrl = url == null ? defaultUrl : url;
        // Leg tags and numeric slots the request wants disabled.
        List disabledLegs = parseStringList(node.optJSONArray("ds"));
        JSONObject ut = node.optJSONObject("ut");
        Iterable rqd = parseStringList(node.optJSONArray("rqd"));
        ArrayList requiredHosts = new ArrayList<>();
        List requiredList = requiredHosts;
        for (Object item : rqd) {
            if (!StringsKt.isBlank((String) item)) {
                requiredHosts.add(item);
            }
        }
        // A list with no non-blank entries falls back to defaultRqdList for the UDP reject rule.
        if (requiredHosts.isEmpty()) {
            requiredList = defaultRqdList;
        }
        JSONObject flags = node.optJSONObject("flags");
        // flags become the vlessFallback, googleEgressRouting and cleanEgress arguments of the
        // final build; tgRouteAudit must be the boolean true.
        boolean googleVideoRoute = flags != null && flags.optBoolean("vlessFbGoogleVideoRouteExperiment", false);
        boolean videoEscapeHatch = flags != null && flags.optBoolean("videoEscapeHatchAS61112", false);
        boolean googleEgressClean = flags != null && flags.optBoolean("googleEgressCleanAs61112", false);
        boolean tgRouteAudit;
        if (flags != null) {
            tgRouteAudit = Objects.equals(flags.opt("tgRouteAudit"), Boolean.TRUE);
        } else {
            tgRouteAudit = false;
        }
        String rawCm = node.optString("cm", "");
        String cm = StringsKt.trim(rawCm).toString();
        if (cm.length() == 0) {
            cm = null;
        }
        List lsd = parseStringList(node.optJSONArray("lsd"));
        String rawSrs = node.optString("srs", "");
        String srs = requireConfigPath(rawSrs);
        JSONObject fpm = node.optJSONObject("fpm");
        JSONObject rf = node.optJSONObject("rf");
        if (rf != null) {
            rf.optBoolean("anytls", false);
        }
        if (rf != null) {
            rf.optBoolean("shadowtls", false);
        }
        if (rf != null && rf.optBoolean("reality", false)) {
            Log.w("Np", "[G12] rf.reality=true on wire envelope but ignored \u2014 sing-box silent no-op (S20-A)");
        }
        // rf.trojan adds record_fragment to ps trojan legs, and rf.vlessFb adds it to the vw VLESS
        // leaves.
        boolean trojanFallback = rf != null && rf.optBoolean("trojan", false);
        boolean vlessFallback = rf != null && rf.optBoolean("vlessFb", false);
        // The server list starts with the resolver address, and every leg's server is appended as
        // it is accepted.
        String[] initialServers = new String[1];
        JSONObject base = defaultDohServer();
        initialServers[0] = base.getString("server");
        ArrayList servers = CollectionsKt.arrayListOf(initialServers);
        // buildAuthPayload puts both credential keys, which the getString and getLong calls below
        // read.
        JSONObject credentialJson = buildAuthPayload(credential);
        boolean credentialBlank = StringsKt.isBlank(credential);
        boolean hasCredential = !credentialBlank;
        String rawInnerToken;
        String trimmedInnerToken;
        if (innerConfig != null && (rawInnerToken = innerConfig.optString("innerToken", "")) != null) {
            trimmedInnerToken = StringsKt.trim(rawInnerToken).toString();
        } else {
            trimmedInnerToken = null;
        }
        String innerToken = trimmedInnerToken == null ? "" : trimmedInnerToken;
        String rawInnerServer;
        String trimmedInnerServer;
        if (innerConfig != null && (rawInnerServer = innerConfig.optString("innerServer", "")) != null) {
            trimmedInnerServer = StringsKt.trim(rawInnerServer).toString();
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
        // The inner leg is usable with either a complete ticket or the main credential.
        boolean innerUsable = ticketInner || !credentialBlank;
        String wsToken;
        if (cdnDomain != null && !StringsKt.isBlank(cdnDomain)) {
            String rawWsToken;
            if (relay != null && (rawWsToken = relay.optString("wsToken", "")) != null) {
                wsToken = StringsKt.trim(rawWsToken).toString();
            } else {
                wsToken = null;
            }
            if (wsToken == null) {
                wsToken = "";
            }
        } else {
            wsToken = "";
        }
        // With a CDN domain, the WebSocket leg may use its own wsToken or the main credential;
        // without one it needs the main credential.
        boolean hasWsToken = wsToken.length() > 0;
        boolean wsUsable;
        if (cdnDomain != null && !StringsKt.isBlank(cdnDomain)) {
            wsUsable = hasWsToken || !credentialBlank;
        } else {
            wsUsable = hasCredential;
        }
        JSONObject multiplex = buildMuxConfig();
        Pair[] plainTlsPairs = new Pair[2];
        Boolean off = Boolean.FALSE;
        plainTlsPairs[0] = TuplesKt.to("enabled", off);
        plainTlsPairs[1] = TuplesKt.to("insecure", off);
        JSONObject plainTls = pairsToJson(plainTlsPairs);
        // A suppressed node needs a CDN domain unless the host is loopback, because otherwise no
        // leg could reach it.
        if (suppressDirect && (cdnDomain == null || StringsKt.isBlank(cdnDomain)) && !loopback) {
            throw new IllegalArgumentException("relay-only/origin-hidden SK6 node requires CDN relay domain");
        }
        // Primary direct outbound
        Pair[] directPairs = new Pair[9];
        // The direct leg uses an 8 s connect timeout and plain TLS settings with TLS off.
        directPairs[0] = TuplesKt.to("tag", directTag);
        directPairs[1] = TuplesKt.to("type", outboundType);
        directPairs[2] = TuplesKt.to("server", host);
        directPairs[3] = TuplesKt.to("server_port", port);
        directPairs[4] = TuplesKt.to(credentialKey, credentialJson.getString(credentialKey));
        directPairs[5] = TuplesKt.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
        directPairs[6] = TuplesKt.to("tls", plainTls);
        directPairs[7] = TuplesKt.to("multiplex", multiplex);
        directPairs[8] = TuplesKt.to("connect_timeout", "8s");
        JSONObject directOutbound = pairsToJson(directPairs);
        JSONObject wsOutbound;
        if (cdnDomain != null && !StringsKt.isBlank(cdnDomain)) {
            // WebSocket leg through the CDN relay domain
            Pair tagPair = TuplesKt.to("tag", wsCdnTag);
            Pair typePair = TuplesKt.to("type", outboundType);
            Pair protocolPair = TuplesKt.to("protocol", wsProtocol);
            Pair serverPair = TuplesKt.to("server", cdnDomain);
            Pair portPair = TuplesKt.to("server_port", cdnPort);
            // A relay wsToken takes priority over the main credential.
            String wsCredential = hasWsToken ? wsToken : credentialJson.getString(credentialKey);
            Pair[] wsPairs = new Pair[12];
            wsPairs[0] = tagPair;
            wsPairs[1] = typePair;
            wsPairs[2] = protocolPair;
            wsPairs[3] = serverPair;
            wsPairs[4] = portPair;
            wsPairs[5] = TuplesKt.to(credentialKey, wsCredential);
            wsPairs[6] = TuplesKt.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            Pair[] wsTlsPairs = new Pair[6];
            Pair[] utlsPairs = new Pair[2];
            Boolean on = Boolean.TRUE;
            Pair enabledPair = TuplesKt.to("enabled", on);
            Pair insecurePair = TuplesKt.to("insecure", off);
            Pair serverNamePair = TuplesKt.to("server_name", cdnDomain);
            utlsPairs[0] = TuplesKt.to("enabled", on);
            utlsPairs[1] = TuplesKt.to("fingerprint", optSupportedLowercase(fpm, wsProtocol, defaultFingerprint));
            wsTlsPairs[0] = enabledPair;
            wsTlsPairs[1] = insecurePair;
            wsTlsPairs[2] = serverNamePair;
            wsTlsPairs[3] = TuplesKt.to("utls", pairsToJson(utlsPairs));
            wsTlsPairs[4] = TuplesKt.to("alpn", jsonArrayOf("http/1.1"));
            // The CDN leg has TLS with SNI set to the CDN domain and record fragmentation always
            // on.
            wsTlsPairs[5] = TuplesKt.to("record_fragment", on);
            wsPairs[7] = TuplesKt.to("tls", pairsToJson(wsTlsPairs));
            wsPairs[8] = TuplesKt.to("multiplex", multiplex);
            wsPairs[9] = TuplesKt.to("tcp_fast_open", on);
            wsPairs[10] = TuplesKt.to("connect_timeout", "15s");
            // ws_url omits the port when it is 443.
            wsPairs[11] = TuplesKt.to("ws_url", buildWsUrl(cdnPort, 443, cdnDomain, wsPath));
            wsOutbound = pairsToJson(wsPairs);
        } else if (!suppressDirect && hasSk6Ws) {
            // WebSocket leg straight to the node
            Pair[] wsPairs = new Pair[11];
            // Direct WebSocket leg: built only when direct is not suppressed and hasSk6Ws is true;
            // its ws_url omits port 80.
            wsPairs[0] = TuplesKt.to("tag", wsProtocol);
            wsPairs[1] = TuplesKt.to("type", outboundType);
            wsPairs[2] = TuplesKt.to("protocol", wsProtocol);
            wsPairs[3] = TuplesKt.to("server", host);
            wsPairs[4] = TuplesKt.to("server_port", wsPort);
            wsPairs[5] = TuplesKt.to(credentialKey, credentialJson.getString(credentialKey));
            wsPairs[6] = TuplesKt.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            wsPairs[7] = TuplesKt.to("tls", plainTls);
            wsPairs[8] = TuplesKt.to("multiplex", multiplex);
            wsPairs[9] = TuplesKt.to("connect_timeout", "8s");
            wsPairs[10] = TuplesKt.to("ws_url", buildWsUrl(wsPort, 80, host, wsPath));
            wsOutbound = pairsToJson(wsPairs);
        } else {
            // A node with no WebSocket support and no suppression gets no WebSocket leg, and a
            // skip marker is emitted.
            if (!suppressDirect && !hasSk6Ws) {
                String typeLabel = StringsKt.isBlank(nodeType) ? "unknown" : nodeType;
                Pattern pattern = Pattern.compile("[^A-Za-z0-9_-]");
                String safeType = pattern.matcher(typeLabel).replaceAll("_");
                String skipMarker = "[FireMarker.native] tag=sprint53-fix2370-sk6ws-skip platform=android suppress_direct=false has_sk6ws=false node_type="
                        + StringsKt.take(safeType, 32) + " port=" + port + " event=fire_marker";
                try {
                    Log.i("Np", "[cfg][fix-2370] sk6-only node skip synthetic sk6-ws fallback");
                    Log.i("Np", skipMarker);
                    sink.invoke(skipMarker);
                } catch (Throwable ignored) {}
            }
            wsOutbound = null;
        }
        // A loopback primary skips every fallback leg and tier. It uses the three-argument builder
        // with a copy of the direct outbound tagged 'proxy', excluding the host and the resolver
        // from the tunnel.
        if (loopback) {
            String directJson = directOutbound.toString();
            JSONObject proxyOutbound = new JSONObject(directJson).put("tag", "proxy");
            String[] ruleHosts = new String[2];
            ruleHosts[0] = host;
            ruleHosts[1] = base.getString("server");
            return buildSingBoxConfig(base, proxyOutbound, buildTunInbound(CollectionsKt.listOf(ruleHosts)));
        }
        ArrayList innerLegs = new ArrayList<>();
        ArrayList pool = new ArrayList<>();
        JSONObject innerOutbound;
        // The session leg and the inner outbound are built only when isValidTlsSniEntry accepts
        // the 'at' object.
        if (innerConfig != null && isValidTlsSniEntry(innerConfig)) {
            // Session leg that carries the inner outbound as its detour
            String domain = innerConfig.optString("domain");
            String sni = getNonBlankString(innerConfig, "sni");
            String serverName = sni == null ? domain : sni;
            Pair[] legPairs = new Pair[9];
            legPairs[0] = TuplesKt.to("tag", innerLegTag);
            Pair[] legTlsPairs = new Pair[3];
            Pair[] legUtlsPairs = new Pair[2];
            Pair typePair = TuplesKt.to("type", sessionLegType);
            Pair serverPair = TuplesKt.to("server", domain);
            Pair portPair = TuplesKt.to("server_port", innerConfig.optInt("port"));
            Pair passwordPair = TuplesKt.to("password", innerConfig.optString("password"));
            Pair checkIntervalPair = TuplesKt.to("idle_session_check_interval", "30s");
            Pair idleTimeoutPair = TuplesKt.to("idle_session_timeout", "30m");
            Pair minIdlePair = TuplesKt.to("min_idle_session", 0);
            Boolean on = Boolean.TRUE;
            Pair enabledPair = TuplesKt.to("enabled", on);
            Pair serverNamePair = TuplesKt.to("server_name", serverName);
            legUtlsPairs[0] = TuplesKt.to("enabled", on);
            legUtlsPairs[1] = TuplesKt.to("fingerprint", optSupportedLowercase(fpm, sessionLegType, defaultFingerprint));
            legTlsPairs[0] = enabledPair;
            legTlsPairs[1] = serverNamePair;
            legTlsPairs[2] = TuplesKt.to("utls", pairsToJson(legUtlsPairs));
            legPairs[1] = typePair;
            legPairs[2] = serverPair;
            legPairs[3] = portPair;
            legPairs[4] = passwordPair;
            legPairs[5] = checkIntervalPair;
            legPairs[6] = idleTimeoutPair;
            legPairs[7] = minIdlePair;
            legPairs[8] = TuplesKt.to("tls", pairsToJson(legTlsPairs));
            JSONObject sessionLeg = pairsToJson(legPairs);
            LinkedHashMap extras = new LinkedHashMap<>();
            // Parsed anytls settings take priority over the raw 'at' values for junk parameters;
            // cover traffic and maybenot are always taken from their own sources.
            if (anytlsSettings != null) {
                putJunkParams(extras, anytlsSettings);
            } else {
                putJunkParamsJson(extras, innerConfig);
            }
            putCoverTraffic(extras, innerConfig);
            putMaybenotParams(extras, dialOptions);
            for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
                sessionLeg.put((String) entry.getKey(), entry.getValue());
            }
            // The session leg goes to innerLegs, which become extra outbounds rather than pool
            // members.
            innerLegs.add(sessionLeg);
            Pair innerTagPair = TuplesKt.to("tag", detouredLegTag);
            Pair innerTypePair = TuplesKt.to("type", outboundType);
            // A complete ticket sends the inner outbound to its own server, port and token;
            // otherwise it uses the main host, port and credential.
            Pair innerServerPair = TuplesKt.to("server", ticketInner ? innerServer : host);
            Pair innerPortPair = TuplesKt.to("server_port", ticketInner ? innerPort : port);
            String innerCredential = ticketInner ? innerToken : credentialJson.getString(credentialKey);
            Pair[] innerPairs = new Pair[10];
            innerPairs[0] = innerTagPair;
            innerPairs[1] = innerTypePair;
            innerPairs[2] = innerServerPair;
            innerPairs[3] = innerPortPair;
            innerPairs[4] = TuplesKt.to(credentialKey, innerCredential);
            innerPairs[5] = TuplesKt.to(credentialLongKey, credentialJson.getLong(credentialLongKey));
            // The inner outbound dials through the session leg tagged innerLegTag.
            innerPairs[6] = TuplesKt.to("detour", innerLegTag);
            innerPairs[7] = TuplesKt.to("tls", plainTls);
            innerPairs[8] = TuplesKt.to("multiplex", multiplex);
            innerPairs[9] = TuplesKt.to("connect_timeout", "10s");
            innerOutbound = pairsToJson(innerPairs);
        } else {
            innerOutbound = null;
        }
        // ps entries are built with the primary host as the server fallback; marked last-resort
        // legs keep their marker until sortOutbounds.
        ArrayList psLegs = buildOutbounds(psArray, host, fpm, trojanFallback);
        ArrayList usableLegs = new ArrayList<>();
        for (Object leg : psLegs) {
            if (isValidOutbound((JSONObject) leg)) {
                usableLegs.add(leg);
            }
        }
        // Each leg's server is added to the tun exclusions.
        for (JSONObject leg : (ArrayList<JSONObject>) usableLegs) {
            String legServer = getNonBlankString(leg, "server");
            if (legServer != null) {
                servers.add(legServer);
            }
        }
        // Disabled names are matched exactly against the fixed tags and types.
        boolean directDisabled = disabledLegs.contains(directTag);
        boolean wsDisabled = disabledLegs.contains(wsCdnTag);
        boolean innerDisabled = disabledLegs.contains(getAnytlsTag()) || disabledLegs.contains(getAnytlsInnerTag());
        disabledLegs.contains(extraLegTag);
        boolean trojanDisabled = disabledLegs.contains(getTrojanType());
        boolean hy2Disabled = disabledLegs.contains(getHysteria2Type());
        // Numbers parsed from ds are 1-based slots among the reality legs.
        Set disabledSlots = parseNumericSuffixes(disabledLegs);
        ArrayList indexedLegs = new ArrayList<>();
        // Reality legs are the numbered slots, kept in the order buildOutbounds produced them.
        for (Object leg : usableLegs) {
            if (isRealityEnabled((JSONObject) leg)) {
                indexedLegs.add(leg);
            }
        }
        // Slots in the disabled list are 1-based
        Iterable indexed = CollectionsKt.withIndex(indexedLegs);
        ArrayList keptIndexed = new ArrayList<>();
        Iterator iterator = indexed.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Object item = iterator.next();
            // IndexedValue.getIndex() is 0-based and the disabled slots are 1-based. A slot of 2
            // removes the second indexed leg, which has index 1.
            if (!disabledSlots.contains(((IndexedValue) item).getIndex() + 1)) {
                keptIndexed.add(item);
            }
        }
        int keptCapacity = CollectionsKt.collectionSizeOrDefault(keptIndexed, 10);
        ArrayList indexedOutbounds = new ArrayList<>(keptCapacity);
        for (IndexedValue item : (ArrayList<IndexedValue>) keptIndexed) {
            indexedOutbounds.add((JSONObject) item.getValue());
        }
        // A disabled hysteria2 type removes every hysteria2 leg.
        List hy2Legs;
        if (hy2Disabled) {
            hy2Legs = CollectionsKt.emptyList();
        } else {
            ArrayList matching = new ArrayList<>();
            hy2Legs = matching;
            for (Object leg : usableLegs) {
                if (Objects.equals(((JSONObject) leg).optString("type"), hy2Type)) {
                    matching.add(leg);
                }
            }
        }
        // Everything that is neither reality nor hysteria2 lands here: trojan unless disabled, the
        // session type unless the inner legs are disabled, and any other type such as the
        // amneziaWg entries.
        ArrayList otherLegs = new ArrayList<>();
        for (Object leg : usableLegs) {
            JSONObject legJson = (JSONObject) leg;
            if (!isRealityEnabled(legJson) && !Objects.equals(legJson.optString("type"), hy2Type)) {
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
        // Example: 2 reality legs, the WebSocket leg in the pool, no inner leg, 1 hysteria2 and 1
        // trojan give primaryCount 3, withHy2Count 4 and fallbackCount 5.
        int primaryCount = indexedOutbounds.size() + (wsInPool ? 1 : 0) + (innerInPool ? 1 : 0);
        int withHy2Count = hy2Legs.size() + primaryCount;
        int fallbackCount = otherLegs.size() + withHy2Count;
        // Keep the direct leg when nothing else could carry traffic
        boolean rescue = !hasSk6Ws && fallbackCount == 0;
        // The direct leg joins unless direct is suppressed or the credential is blank; a disabled
        // direct leg comes back only through rescue.
        if (!suppressDirect && !credentialBlank && (!directDisabled || rescue)) {
            pool.add(directOutbound);
            servers.add(host);
        }
        // Pool order before sorting: direct, WebSocket, reality, inner, hysteria2, others.
        // sortOutbounds keeps this input order within each group.
        if (wsInPool) {
            pool.add(wsOutbound);
        }
        pool.addAll(indexedOutbounds);
        if (innerInPool) {
            pool.add(innerOutbound);
        }
        // innerPort is overwritten with the main port only for this label, for example
        // 'ticket:8443' or 'main:' plus the node port.
        String innerLabel;
        if (innerInPool) {
            String prefix;
            if (ticketInner) {
                prefix = "ticket:";
            } else {
                prefix = "main:";
                innerPort = port;
            }
            innerLabel = prefix + innerPort;
        } else {
            innerLabel = "none";
        }
        String wsLabel = cdnDomain != null && !StringsKt.isBlank(cdnDomain) && wsInPool ? hasWsToken ? "ticket" : "main"
                : "none";
        pool.addAll(hy2Legs);
        pool.addAll(otherLegs);
        // fpList decides the group ranks; last-resort legs go last and lose their marker.
        ArrayList ordered = sortOutbounds(pool, fpList);
        try {
            String directLegTag = directOutbound.optString("tag");
            boolean directInPool = false;
            for (Object leg : ordered) {
                if (Objects.equals(((JSONObject) leg).optString("tag"), directLegTag)) {
                    directInPool = true;
                    break;
                }
            }
            // The leg list is cut to 200 characters for the marker; an empty pool shows as 'none'.
            String legs = StringsKt.take(CollectionsKt.joinToString(ordered, ",", "", "", -1, "...", new LegLabel(0)), 200);
            if (StringsKt.isBlank(legs)) {
                legs = "none";
            }
            int summaryCapacity = CollectionsKt.collectionSizeOrDefault(ordered, 10);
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
                IntRange range = RangesKt.until(0, alpn.length());
                int alpnCapacity = CollectionsKt.collectionSizeOrDefault(range, 10);
                ArrayList alpnValues = new ArrayList<>(alpnCapacity);
                IntIterator rangeIterator = range.iterator();
                while (rangeIterator.hasNext()) {
                    alpnValues.add(alpn.optString(rangeIterator.nextInt(), ""));
                }
                ArrayList nonBlankAlpn = new ArrayList<>();
                for (Object value : alpnValues) {
                    if (!StringsKt.isBlank((String) value)) {
                        nonBlankAlpn.add(value);
                    }
                }
                int sanitizedCapacity = CollectionsKt.collectionSizeOrDefault(nonBlankAlpn, 10);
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
                if (StringsKt.isBlank(fingerprint)) {
                    fingerprint = "noutls";
                }
                String fingerprintLabel = sanitizeTag(16, fingerprint);
                String legTag = leg.optString("tag");
                String tagLabel = sanitizeTag(24, legTag);
                alpnSummaries.add(new Triple(tagLabel, fingerprintLabel, sanitizedAlpn));
            }
            ArrayList withAlpn = new ArrayList<>();
            for (Object summary : alpnSummaries) {
                if (!((Collection) ((Triple) summary).getThird()).isEmpty()) {
                    withAlpn.add(summary);
                }
            }
            String alpnJoined = StringsKt.take(CollectionsKt.joinToString(withAlpn, ",", "", "", -1, "...", new JoinTransforms(28)), 200);
            String alpnLegs = StringsKt.isBlank(alpnJoined) ? "none" : alpnJoined;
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
        // pool_size=0 before the build fails. It also guarantees that CollectionsKt.first(ordered)
        // at the return has an element.
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("no usable anti-blocking fallback candidates");
        }
        // vw holds the VLESS worker endpoints for the leaves built below; a missing array counts
        // as empty.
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
        // Counts advertised tiers per kind for the audit log; a tier without a kind counts as
        // 'unknown'.
        LinkedHashMap kindCounts = new LinkedHashMap<>();
        for (int index = 0; index < tierCount; index++) {
            if (auditTiers != null) {
                JSONObject tier = auditTiers.optJSONObject(index);
                if (tier != null) {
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
        // The schema version comes from ge_tiers, or from ut when ge_tiers is missing, and is -1
        // otherwise.
        if (auditGeTiers != null) {
            schemaVersion = auditGeTiers.optInt("schemaVersion", -1);
        } else if (auditUt != null) {
            schemaVersion = auditUt.optInt("schemaVersion", -1);
        }
        String advertisedKinds = CollectionsKt.joinToString(kindCounts.entrySet(), ",", "", "", -1, "...", new JoinTransforms(29));
        int vwCount = vw.length();
        Log.i("Np",
                new StringBuilder("[GeTiersAudit] envelope advertised: {").append(advertisedKinds).append("} ge_tier_count=").append(tierCount)
                .append(" vw_count=").append(vwCount).append(" schema_version=").append(schemaVersion).toString());
        String auditMarker = "[FireMarker.native] tag=sprint28-w4-native-getiers-audit platform=android ge_tier_count=" + tierCount
                + " advertised_kinds={" + advertisedKinds + "} vw_count=" + vwCount + " schema_version=" + schemaVersion
                + " event=fire_marker";
        Log.i("Np", auditMarker);
        sink.invoke(auditMarker);
        // The F1 result filters the vw leaves by its IPv4 ranges and is reported in the marker.
        F1Result f1 = parseF1Rules(node);
        boolean f1Active = f1.isActive();
        String f1Reason = f1.reason();
        String slug = f1.slug.length() == 0 ? "empty" : f1.slug;
        String simState = f1.simState.length() == 0 ? "unknown" : f1.simState;
        String countryIso = f1.countryIso.length() != 0 ? f1.countryIso : unknownCountry;
        int cidrCount = f1.cidrs().size();
        StringBuilder f1Builder = new StringBuilder("[FireMarker.native] tag=sprint28-w5-f1-evaluate platform=android active=");
        f1Builder.append(f1Active);
        f1Builder.append(" reason=");
        f1Builder.append(f1Reason);
        f1Builder.append(" slug=");
        f1Builder.append(slug).append(" sim_state=").append(simState).append(" country_iso=");
        String f1Marker = f1Builder.append(countryIso).append(" cidr_count=").append(cidrCount).append(" event=fire_marker").toString();
        MarkerLog.emit(f1Marker, "[FireMarker.native] ", "Np", sink, f1Marker);
        // Leaves are built with the request-wide preferred IPs and rf.vlessFb as recordFragment.
        List vlessLeaves = buildEndpoints(vw, preferredIps, fpm, vlessFallback, f1);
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
        // A missing ut, ge_tiers or tiers array gives an empty result.
        OutboundResult seeds = parseOutbounds(tierArray);
        int trojanCount = seeds.trojanCount;
        int realityCount = seeds.realityCount;
        OutboundResult cleanEgress;
        // Clean egress outbounds are parsed from the same tiers only when the flag is set.
        if (googleEgressClean && tierArray != null) {
            cleanEgress = parseCleanOutbounds(tierArray);
        } else {
            List empty = CollectionsKt.emptyList();
            cleanEgress = new OutboundResult(empty, 0, 0, 0, empty);
        }
        int cleanEgressCount = cleanEgress.outbounds().size();
        // Clean egress routing needs at least two built outbounds; the count is passed on as
        // aliveLegCount.
        boolean cleanEgressActive = googleEgressClean && cleanEgressCount >= 2;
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
        // ps entries add only the kinds the seed tiers did not already build.
        OutboundResult fallbackTiers = parseNodeOutbounds(psArray, builtKinds, host, fpm);
        ArrayList geLeaves = new ArrayList<>();
        // Leaf order: seed tiers, then ps fallback tiers, then vw VLESS leaves.
        geLeaves.addAll(seeds.outbounds());
        geLeaves.addAll(fallbackTiers.outbounds());
        geLeaves.addAll(vlessLeaves);
        if (!geLeaves.isEmpty()) {
            for (JSONObject leaf : (ArrayList<JSONObject>) geLeaves) {
                String leafServer = getNonBlankString(leaf, "server");
                if (leafServer != null) {
                    servers.add(leafServer);
                }
            }
        }
        if (!cleanEgress.outbounds().isEmpty()) {
            for (JSONObject leaf : (List<JSONObject>) cleanEgress.outbounds()) {
                String leafServer = getNonBlankString(leaf, "server");
                if (leafServer != null) {
                    servers.add(leafServer);
                }
            }
        }
        // An empty tier pool does not fail the build. It only logs when tiers or "vw" entries were
        // advertised, and buildSingBoxConfig then receives an empty geLeaves.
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
                StringBuilder emptyBuilder = new StringBuilder("[FireMarker.native] tag=sprint28-w5-ge-pool-empty-fastfail platform=android advertised_ge_tier_count=")
                        .append(advertisedCount).append(" vw_count=").append(vwLength).append(" bo_seed_built=");
                emptyBuilder.append(seedBuilt).append(" a9_built=").append(a9Built).append(" vless_fb_built=");
                String emptyMarker = emptyBuilder.append(vlessBuilt)
                        .append(" reason=pool_collapsed_falls_through_to_main_proxy event=fire_marker").toString();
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
        // Telemetry pairs carry the per-kind counts as strings.
        Pair[] telemetryPairs = new Pair[8];
        int vlessCount = vlessLeaves.size();
        telemetryPairs[0] = TuplesKt.to("platform", "android");
        telemetryPairs[1] = TuplesKt.to("kind_reality_ge_count", String.valueOf(realityCount));
        telemetryPairs[2] = TuplesKt.to("kind_trojan_ge_count", String.valueOf(trojanCount));
        telemetryPairs[3] = TuplesKt.to("kind_hy2_ge_count", String.valueOf(seeds.hy2Count()));
        telemetryPairs[4] = TuplesKt.to("kind_vless_fb_ge_count", String.valueOf(vlessCount));
        telemetryPairs[5] = TuplesKt.to("envelope_ge_tiers_present", String.valueOf(tiersPresent));
        telemetryPairs[6] = TuplesKt.to("envelope_ge_tiers_kinds_count", String.valueOf(kindsCount));
        telemetryPairs[7] = TuplesKt.to("total_leaves", String.valueOf(geLeaves.size()));
        Telemetry.record(telemetryPairs);
        int hy2Count = seeds.hy2Count();
        int a9Reality = fallbackTiers.realityCount;
        int a9Trojan = fallbackTiers.trojanCount;
        int a9Hy2 = fallbackTiers.hy2Count();
        int totalLeaves = geLeaves.size();
        StringBuilder builtBuilder = new StringBuilder("[FireMarker.native] tag=sprint28-w4-materializer-built-android platform=android kind_reality_ge_count=")
                .append(realityCount).append(" kind_trojan_ge_count=").append(trojanCount).append(" kind_hy2_ge_count=");
        builtBuilder.append(hy2Count).append(" kind_vless_fb_ge_count=").append(vlessCount).append(" a9_reality_ge_count=");
        builtBuilder.append(a9Reality).append(" a9_trojan_ge_count=").append(a9Trojan).append(" a9_hy2_ge_count=");
        String builtMarker = builtBuilder.append(a9Hy2).append(" envelope_ge_tiers_present=").append(tiersPresent)
                .append(" envelope_ge_tiers_kinds_count=").append(kindsCount).append(" total_leaves=").append(totalLeaves)
                .append(" event=fire_marker").toString();
        MarkerLog.emit(builtMarker, "[FireMarker.native] ", "FireMarker.native", sink, builtMarker);
        List seedSkips = seeds.skipped();
        // Fallback skips come first. A skip is labelled bo_seed when a seed skip shares its kind
        // and index, so a fallback skip that happens to match both is labelled bo_seed too.
        for (OutboundFailure skip : (List<OutboundFailure>) CollectionsKt.plus(fallbackTiers.skipped(), seedSkips)) {
            String kind = (String) skip.component1();
            String skipReason = (String) skip.component2();
            int kindIndex = ((Number) skip.component3()).intValue();
            List seedSkipList = seeds.skipped();
            String skipSource = "a9_fallback";
            for (Object entry : seedSkipList) {
                OutboundFailure seedSkip = (OutboundFailure) entry;
                if (Objects.equals(seedSkip.getFirst(), kind) && ((Number) seedSkip.third).intValue() == kindIndex) {
                    skipSource = "bo_seed";
                    break;
                }
            }
            String skipMarker = new StringBuilder("[FireMarker.native] tag=sprint28-w4-materializer-kind-skip platform=android kind=")
                    .append(kind).append(" skip_reason=").append(skipReason).append(" skip_source=").append(skipSource).append(" envelope_kind_index=")
                    .append(kindIndex).append(" event=fire_marker").toString();
            Log.i("Np", skipMarker);
            sink.invoke(skipMarker);
            String legTag = kind + "-ge";
            int currentPoolSize = geLeaves.size();
            String dispositionMarker = new StringBuilder("[FireMarker.native] tag=sprint31-leg-disposition platform=android network=materializer leg_tag=")
                    .append(legTag).append(" dispose_reason=materializer_dropped dispose_detail=").append(skipReason).append("_").append(skipSource)
                    .append(" pool_size=").append(currentPoolSize).append(" event=fire_marker").toString();
            MarkerLog.emit(dispositionMarker, "[FireMarker.native] ", "FireMarker.native", sink, dispositionMarker);
        }
        // This marker is emitted only when at least one hysteria2 tier outbound was built.
        if (seeds.hy2Count() > 0 || fallbackTiers.hy2Count() > 0) {
            String hy2TlsMarker = "[FireMarker.native] tag=sprint39-ge-hysteria2-tls-config-emit platform=android kind=hysteria2 hy2_ge_utls_attached=false hy2_ge_tls_server_name_set=true reality_ge_utls_attached=true bo_seed_hy2_count="
                    + seeds.hy2Count() + " a9_hy2_count=" + fallbackTiers.hy2Count() + " event=fire_marker";
            MarkerLog.emit(hy2TlsMarker, "[FireMarker.native] ", "FireMarker.native", sink, hy2TlsMarker);
        }
        // Each hysteria2 ps entry gets an admission marker that mirrors the getSalamanderStatus
        // check in buildOutbounds.
        int psCount = psArray.length();
        for (int index = 0; index < psCount; index++) {
            JSONObject psNode = psArray.optJSONObject(index);
            if (psNode != null && Objects.equals(psNode.optString("type"), hy2Type)) {
                String admission = getSalamanderStatus(psNode);
                String decision = Objects.equals(admission, "published") ? "include" : "exclude";
                String proof = productionProofState(psNode);
                int nodeId = psNode.optInt("nodeId", 0);
                String admissionMarker = new StringBuilder("[FireMarker.native] tag=vpn441-hy2-admission platform=android decision=")
                        .append(decision).append(" reason=").append(admission).append(" proof=").append(proof).append(" per_node_id=").append(nodeId)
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
        // Arguments: the resolver object becomes dns_proxy, the first sorted leg is the
        // single-node fallback, ordered are the urltest members and innerLegs the extras. ut
        // serves as egress options, requiredList as QUIC reject suffixes, googleVideoRoute as
        // vlessFallback, videoEscapeHatch as googleEgressRouting, cm as route profile and lsd as
        // route entries.
        return buildSingBoxConfig(base, (JSONObject) CollectionsKt.first(ordered), buildTunInbound(servers), ordered, innerLegs, urlTestUrl, od,
                odSettings, srs, geLeaves, ut, sink, requiredList, googleVideoRoute, videoEscapeHatch, tgRouteAudit,
                cleanEgress.outbounds(), cleanEgressActive, cleanEgressCount, dnsFinalLeg, cm, lsd);
    }

    /**
     * Builds a VLESS-only profile for one node. It resolves endpoints and the URL-test URL, makes
     * one outbound per endpoint, then one per public backup domain and endpoint, and hands them to
     * buildBaseConfig. It throws IllegalArgumentException when the primary endpoint, the uuid and
     * host pair, or every endpoint is unusable.
     */
    public final JSONObject buildVlessConfig(String primaryHost, int primaryPort, JSONObject vc, List preferredIps, JSONObject fpm, boolean vlessFallback, String configPath, String dnsFinalLeg) throws ConfigException, JSONException {
        if (!isValidEndpoint(primaryHost, primaryPort, isLoopbackHost(primaryHost))) {
            throw new IllegalArgumentException("invalid primary endpoint");
        }
        JSONObject dnsServer = defaultDohServer();
        String uuid = vc != null ? getNonBlankString(vc, "uuid") : null;
        if (uuid == null) {
            uuid = "";
        }
        String wsPath = normalizePath(vc != null ? getNonBlankString(vc, "wsPath") : null);
        String wsHost = vc != null ? getNonBlankString(vc, "wsHost") : null;
        if (wsHost == null) {
            wsHost = "";
        }
        String sni = vc != null ? getNonBlankString(vc, "sni") : null;
        if (sni == null) {
            sni = wsHost;
        }
        int rateLimitMbps = vc != null ? optIntOrDefault(vc, "rateLimitMbps", 0) : 0;
        String urlValue = vc != null ? getNonBlankString(vc, urlKey) : null;
        // The fallbackUrlKey value is read only when the urlKey value is absent; if neither
        // normalizes, defaultUrl is used.
        String fallbackUrlValue = (urlValue == null && vc != null) ? getNonBlankString(vc, fallbackUrlKey) : null;
        String normalizedUrl = normalizeHttpsUrl(urlValue != null ? urlValue : fallbackUrlValue);
        // A URL that fails normalizeHttpsUrl falls back to defaultUrl; it is never left empty.
        String url = normalizedUrl == null ? defaultUrl : normalizedUrl;
        List<VlessEndpoint> endpoints = buildEndpoints(vc, primaryHost, primaryPort, preferredIps);
        if (!isUsableVlessConfig(uuid, wsHost, sni) || endpoints.isEmpty()) {
            throw new IllegalArgumentException("invalid vless node config: missing uuid/wsHost/sni or usable endpoint");
        }
        ArrayList<JSONObject> outbounds = new ArrayList<>();
        int tagIndex = 0;
        for (VlessEndpoint endpoint : endpoints) {
            tagIndex++;
            // Tags are defaultTag plus 1, 2, … in endpoint order.
            outbounds.add(buildVlessOutbound(defaultTag + tagIndex, endpoint.host, endpoint.port, uuid, sni, wsHost, wsPath, fpm, vlessFallback));
        }
        // Only backup domains that pass the public host check get outbounds
        List<String> backupDomains = parseStringList(vc != null ? vc.optJSONArray("backupDomains") : null);
        ArrayList<String> usableDomains = new ArrayList<>();
        for (String domain : backupDomains) {
            if (isPublicHost(domain, false)) {
                usableDomains.add(domain);
            }
        }
        // One outbound per backup domain and endpoint, using the domain as both SNI and WS host
        for (String domain : usableDomains) {
            for (VlessEndpoint endpoint : endpoints) {
                // The label is the part before the first dot: 'cdn.example.com' gives 'cdn', so
                // the tag is backupTagPrefix + 'cdn-' + the endpoint host.
                String label = StringsKt.substringBefore(domain, '.', domain);
                String host = endpoint.host;
                outbounds.add(buildVlessOutbound(backupTagPrefix + label + "-" + host, endpoint.host, endpoint.port, uuid, domain, domain, wsPath, fpm, vlessFallback));
            }
        }
        ArrayList<String> hosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(endpoints, 10));
        for (VlessEndpoint endpoint : endpoints) {
            hosts.add(endpoint.host);
        }
        // Endpoint hosts and the resolver address are excluded from the tunnel; backup domains are
        // names and add no route.
        JSONObject tunInbound = buildTunInbound(CollectionsKt.plus(hosts, dnsServer.getString("server")));
        if (rateLimitMbps > 0) {
            tunInbound.put("write_limit_mbps", rateLimitMbps);
        }
        // A single outbound is retagged 'proxy'. With several, the list becomes the urltest
        // members and the first is passed only as the single-node argument.
        if (outbounds.size() == 1) {
            outbounds.get(0).put("tag", "proxy");
            return buildBaseConfig(this, dnsServer, outbounds.get(0), tunInbound, null, url, configPath, dnsFinalLeg);
        }
        return buildBaseConfig(this, dnsServer, outbounds.get(0), tunInbound, outbounds, url, configPath, dnsFinalLeg);
    }
}
