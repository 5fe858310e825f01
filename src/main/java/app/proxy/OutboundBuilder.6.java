package app.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OutboundBuilder {
    public static final String dnsProxyTag = OutboundBuilder.configStrings[0];
    public static final String dnsFallbackTag = OutboundBuilder.configStrings[1];
    public static final String dnsDirectTag = OutboundBuilder.configStrings[2];
    public static final String shadowsocksType = OutboundBuilder.configStrings[3];
    public static final String hysteria2Type = OutboundBuilder.configStrings[4];
    public static final String bridgeType = OutboundBuilder.configStrings[5];
    public static final String trojanType = OutboundBuilder.configStrings[6];
    public static final String encryptionMethod = OutboundBuilder.configStrings[9];
    public static final String blockType;
    public static final String dnsRoutingTag;
    public static final String directType;
    public static final String dnsSniTag;
    public static final String authKey;
    public static final String defaultFingerprint;
    public static final String anytlsType;
    public static final List<String> allowedDnsTags;
    public static final List<String> defaultDnsTags;
    public static final LazyValue supportedValues;

    /**
     * Returns the trimmed, supported entries in first-seen order, without duplicates. For example,
     * [" x ", "x", "other"] gives ["x"] when only "x" is supported.
     */
    public static List<String> filterSupportedTypes(JSONArray jSONArray) {
        if (jSONArray != null && jSONArray.length() != 0) {
            Set<String> supportedOutboundTypes = ArrayUtils.toSet(new String[]{dnsProxyTag, dnsFallbackTag, dnsDirectTag, hysteria2Type, shadowsocksType, bridgeType, directType, trojanType});
            Set<String> linkedHashSet = new LinkedHashSet<>();
            List<String> arrayList = new ArrayList<>();
            int length2 = jSONArray.length();
            for (int i = 0; i < length2; i++) {
                String optString = jSONArray.optString(i, "");
                String obj = TextUtils.trim(optString).toString();
                if (obj.length() != 0 && supportedOutboundTypes.contains(obj) && linkedHashSet.add(obj)) {
                    arrayList.add(obj);
                }
            }
            if (!arrayList.isEmpty()) {
                return arrayList;
            }
        }
        // A null or empty array, or one with no supported entries, falls back to defaultDnsTags
        // rather than returning an empty list.
        return defaultDnsTags;
    }

    /**
     * Returns str2 when the key is absent or blank, or when its normalized value is not in
     * supportedValues.
     */
    public static String optSupportedLowercase(JSONObject jSONObject, String str, String str2) {
        if (jSONObject != null) {
            String optString = jSONObject.optString(str, "");
            if (!TextUtils.isBlank(optString)) {
                // Locale.ROOT keeps lowercasing independent of the device locale, so membership
                // checks give the same result everywhere.
                String lowerCase = TextUtils.trim(optString).toString().toLowerCase(Locale.ROOT);
                if (((Set) supportedValues.getValue()).contains(lowerCase)) {
                    return lowerCase;
                }
            }
        }
        return str2;
    }

    public static JSONObject buildTunInbound(List<String> list) throws JSONException {
        JSONObject jSONObject = OutboundBuilder.pairsToJson(new Pair[]{new Pair<>("type", "tun"), new Pair<>("tag", "tun-in"), new Pair<>("interface_name", "tun0"), new Pair<>("mtu", 1400), new Pair<>("address", OutboundBuilder.jsonArrayOf("172.19.0.1/30")), new Pair<>("auto_route", Boolean.TRUE), new Pair<>("stack", "mixed"), new Pair<>("strict_route", Boolean.TRUE)});
        List<String> list3 = new ArrayList<>();
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String obj = TextUtils.trim(iterator.next()).toString();
            Pattern ipv4Pattern = Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$");
            String e;
            if (ipv4Pattern.matcher(obj).matches()) {
                e = obj.concat("/32");
            } else if (TextUtils.contains(obj, ":", false)) {
                // 66 = CASE_INSENSITIVE | UNICODE_CASE
                Pattern ipv6Pattern = Pattern.compile("^[0-9a-f:]+$", 66);
                // Only hex digits and colons pass, such as "::1" to "::1/128". Entries with zone
                // suffixes or embedded dotted IPv4 are dropped.
                if (ipv6Pattern.matcher(obj).matches()) {
                    e = obj.concat("/128");
                } else {
                    e = null;
                }
            } else {
                e = null;
            }
            if (e != null) {
                list3.add(e);
            }
        }
        final List<String> o = CollectionUtils.toList(list3);
        // The key is omitted entirely when no entry survived, rather than being written as an
        // empty array.
        if (!o.isEmpty()) {
            final JSONArray jSONArray = new JSONArray();
            final Iterator<String> i2 = o.iterator();
            while (i2.hasNext()) {
                jSONArray.put(i2.next());
            }
            jSONObject.put("route_exclude_address", jSONArray);
        }
        return jSONObject;
    }

    public static boolean isCustomNetworkEnabled(String str, String str2, String str3) {
        // A blank str disables the feature whatever the hosts are. Otherwise either host being
        // public is enough, and str3 is checked first.
        return (!TextUtils.isBlank(str) && (isPublicHost(str3, false) || isPublicHost(str2, false)));
    }

    public static String getSalamanderStatus(JSONObject jSONObject) {
        Object productionVisible = jSONObject.opt("productionVisible");
        String str = null;
        // Only a JSON boolean true counts. The string "true" or a missing key reports
        // not_production_visible before obfs is examined.
        if (!JsonUtils.areEqual(productionVisible instanceof Boolean ? (Boolean) productionVisible : null, Boolean.TRUE)) {
            return "not_production_visible";
        }
        JSONObject optJSONObject = jSONObject.optJSONObject("obfs");
        if (optJSONObject != null) {
            Object opt = optJSONObject.opt("type");
            String str4 = opt instanceof String ? (String) opt : null;
            Object opt2 = optJSONObject.opt("password");
            String str5;
            if (opt2 instanceof String) {
                str5 = (String) opt2;
            } else {
                str5 = null;
            }
            if (str5 != null) {
                str = TextUtils.trim(str5).toString();
            }
            String str3 = str == null ? "" : str;
            // The type match is case-sensitive. A password that is whitespace only counts as
            // missing.
            if (JsonUtils.areEqual(str4, "salamander") && str3.length() != 0) {
                return "published";
            }
        }
        return "missing_salamander_obfs";
    }
}
