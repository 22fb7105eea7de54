/*
 * Static helpers that check and shape URLs and hosts: http(s)-with-host checks, local or private
 * host detection, base domains, origins, query strings and Base64 text. isLocalOrPrivateHost does
 * most of the work. It normalizes the host, checks names and suffixes, then takes a numeric IPv4
 * path that accepts dotted, shortened, octal and hex forms, or an IPv6 path built on parseIpv6 and
 * parseIpv4. Every IPv4 value it decodes ends in isPrivateIpv4. Hosts that look numeric or IPv6
 * but fail to parse are reported as local. The regex fields and suffix list are built once in the
 * static initializer and shared by all callers.
 */
package app.webbridge;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.RandomAccess;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Holds only static members; being abstract it cannot be instantiated directly.
 */
public abstract class UrlUtils {
    // Key provider names (keys.*)
    public static final Regex providerPattern;
    // Tab ids are "t" followed by a counter
    public static final Regex tabIdPattern;
    // reqId of http.request and http.abort
    public static final Regex requestIdPattern;
    /**
     * Matched against the lowercased host after brackets and trailing dots are stripped, so
     * "printer.lan" and "nas.home." both count as local. A bare "lan" does not match, because each
     * suffix carries its leading dot.
     */
    public static final List localHostSuffixes;

    static {
        // Each pattern is anchored at both ends, so a partial match such as a valid prefix
        // followed by a space fails.
        providerPattern = new Regex("^[a-z0-9_-]{1,32}$");
        requestIdPattern = new Regex("^[A-Za-z0-9_-]{1,40}$");
        // Accepts "t0" through "t999999999"; nine digits at most means the number part always fits
        // an int.
        tabIdPattern = new Regex("^t[0-9]{1,9}$");
        localHostSuffixes = CollectionsKt.listOf(".localhost", ".local", ".internal", ".lan", ".home", ".intranet", ".corp");
    }

    public static boolean isHttpUrlWithHost(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (url.equals("about:blank")) {
            return true;
        }
        if (url.length() > 8192) {
            return false;
        }
        int colon = StringsKt.indexOf(url, ':', 0, false);
        // A colon at index 0 means an empty scheme, so ":foo" fails here.
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon);
        Intrinsics.checkNotNullExpressionValue(scheme, "substring(...)");
        String lowerScheme = scheme.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
        if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            return (host == null || host.length() == 0) ? false : true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static Regex getRequestIdPattern() {
        return requestIdPattern;
    }

    /**
     * Answers by name first, then treats a host with no colon as IPv4 or a plain name, and a host
     * with a colon as IPv6. Null or empty input returns false.
     */
    public static boolean isLocalOrPrivateHost(String host) {
        String lowerHost = (host == null ? "" : host).toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
        // Stripping the brackets lets "[::1]" from a URL authority reach the IPv6 branch. Trimming
        // the dots makes "localhost." equal "localhost".
        String hostName = StringsKt.trimEnd(StringsKt.removeSuffix(StringsKt.removePrefix(lowerHost, "["), "]"), '.');
        if (hostName.length() == 0) {
            return false;
        }
        if (hostName.equals("localhost")) {
            return true;
        }
        Iterator suffixes = localHostSuffixes.iterator();
        while (suffixes.hasNext()) {
            if (StringsKt.endsWith(hostName, (String) suffixes.next(), false)) {
                return true;
            }
        }
        // If the last label is not numeric, a single-label name such as "router" is local and a
        // dotted name such as "example.com" is not. Numeric-looking hosts go on to the address
        // parser.
        if (!StringsKt.contains(hostName, ':', false)) {
            // Only a last label made of digits, or of a prefixed hex number, marks a numeric IPv4 host
            String lastLabel = StringsKt.substringAfterLast(hostName, '.', hostName);
            if (lastLabel.length() == 0) {
                return !StringsKt.contains(hostName, '.', false);
            }
            for (int i = 0; i < lastLabel.length(); i++) {
                char c = lastLabel.charAt(i);
                if ('0' <= c && c < ':') {
                    continue;
                }
                // Hex is recognized only with a lowercase "0x" prefix; the earlier lowercasing
                // turns "0X" input into that form.
                if (!lastLabel.startsWith("0x")) {
                    return !StringsKt.contains(hostName, '.', false);
                }
                String hexDigits = StringsKt.drop(lastLabel, 2);
                for (int j = 0; j < hexDigits.length(); j++) {
                    char h = hexDigits.charAt(j);
                    if (('0' > h || h >= ':') && ('a' > h || h >= 'g')) {
                        return !StringsKt.contains(hostName, '.', false);
                    }
                }
                // Leaves the scan once the hex form is confirmed. A lone "0x" also gets here with
                // no digits and is read as zero below.
                break;
            }
            int[] address = null;
            List parts = StringsKt.split(hostName, new char[]{'.'}, false, 0);
            int partCount = parts.size();
            numeric:
            if (1 <= partCount && partCount < 5) {
                long[] values = new long[partCount];
                int index = 0;
                for (Object item : parts) {
                    String part = (String) item;
                    // Empty parts, as in "1..2", and parts over 40 characters are rejected before
                    // any digit check.
                    if (part.length() == 0 || part.length() > 40) {
                        break numeric;
                    }
                    long value = 0L;
                    if (!part.startsWith("0x")) {
                        // A leading zero selects octal, so "010" is 8, not 10. A lone "0" stays on
                        // the decimal path.
                        if (part.length() > 1 && part.startsWith("0")) {
                            // Octal part
                            String digits = StringsKt.drop(part, 1);
                            for (int i = 0; i < digits.length(); i++) {
                                char c = digits.charAt(i);
                                if ('0' > c || c >= '8') {
                                    break numeric;
                                }
                            }
                            // Capping the significant digits keeps Long.parseLong from
                            // overflowing. A value that passes can still exceed 32 bits; the range
                            // checks below catch it.
                            if (StringsKt.trimStart(digits, '0').length() > 11) {
                                break numeric;
                            }
                            if (digits.length() != 0) {
                                CharsKt.checkRadix(8);
                                value = Long.parseLong(digits, 8);
                            }
                        } else {
                            // Decimal part
                            for (int i = 0; i < part.length(); i++) {
                                char c = part.charAt(i);
                                if ('0' > c || c >= ':') {
                                    break numeric;
                                }
                            }
                            if (StringsKt.trimStart(part, '0').length() > 10) {
                                break numeric;
                            }
                            value = Long.parseLong(part);
                        }
                    } else if (part.length() != 2) {
                        // Hex part
                        String digits = StringsKt.drop(part, 2);
                        for (int i = 0; i < digits.length(); i++) {
                            char c = digits.charAt(i);
                            if (!('0' <= c && c < ':' || 'a' <= c && c < 'g')) {
                                break numeric;
                            }
                        }
                        // At most eight significant hex digits, so the value never exceeds
                        // 0xffffffff.
                        if (StringsKt.trimStart(digits, '0').length() > 8) {
                            break numeric;
                        }
                        CharsKt.checkRadix(16);
                        value = Long.parseLong(digits, 16);
                    }
                    values[index] = value;
                    index++;
                }
                int last = partCount - 1;
                // Every part but the last must fit in one byte, so "256.1" fails.
                for (int i = 0; i < last; i++) {
                    if (values[i] > 255L) {
                        break numeric;
                    }
                }
                if (partCount == 0) {
                    throw new NoSuchElementException("Array is empty.");
                }
                long combined = values[last];
                // The last part must fit in the bytes left over: 4 parts allow 8 bits, 3 allow 16,
                // 2 allow 24 and 1 allows 32. "1.2.65536" fails because 65536 needs 17 bits.
                if (combined >= 1L << (5 - partCount) * 8) {
                    break numeric;
                }
                for (int i = 0; i < last; i++) {
                    // Shifts each leading byte into place from the top. For "10.1.2" this gives
                    // 10<<24 + 1<<16 + 2, which is 10.1.0.2.
                    combined += values[i] << (3 - i) * 8;
                }
                address = new int[]{(int) (combined >> 24) & 255, (int) (combined >> 16) & 255,
                        (int) (combined >> 8) & 255, (int) combined & 255};
            }
            if (address != null) {
                return isPrivateIpv4(address);
            }
            // A numeric-looking host that does not parse, such as "1.2.3.4.5" or "a.1", is treated
            // as local.
            return true;
        }
        int[] groups = null;
        ipv6:
        if (!StringsKt.contains(hostName, '%', false)) {
            int colonCount = 0;
            for (int i = 0; i < hostName.length(); i++) {
                if (hostName.charAt(i) == ':') {
                    colonCount++;
                }
            }
            if (colonCount > 8) {
                break ipv6;
            }
            String address = hostName;
            // A dotted IPv4 tail takes the place of the last two groups
            int[] embeddedIpv4 = null;
            String tail = StringsKt.substringAfterLast(address, ':', address);
            if (StringsKt.contains(tail, '.', false)) {
                int[] ipv4 = parseIpv4(tail);
                if (ipv4 == null) {
                    break ipv6;
                }
                embeddedIpv4 = new int[2];
                embeddedIpv4[0] = ipv4[0] << 8 | ipv4[1];
                embeddedIpv4[1] = ipv4[3] | ipv4[2] << 8;
                address = StringsKt.substringBeforeLast(address, ':', address).concat(":");
                if (!StringsKt.endsWith(address, "::", false)) {
                    int end = address.length() - 1;
                    address = StringsKt.take(address, end < 0 ? 0 : end);
                }
            }
            int groupCount = embeddedIpv4 != null ? 6 : 8;
            List groupList;
            // Only one "::" is allowed. The groups on each side are parsed, and zeros fill the
            // gap, which must cover at least one group. "1:2:3:4:5:6:7::8", with eight explicit
            // groups, therefore fails.
            if (StringsKt.contains(address, "::", false)) {
                int first = StringsKt.indexOf(address, "::", 0, false);
                int lastIndex = StringsKt.getLastIndex(address);
                Intrinsics.checkNotNullParameter(address, "<this>");
                if (first != address.lastIndexOf("::", lastIndex)) {
                    break ipv6;
                }
                int split = StringsKt.indexOf(address, "::", 0, false);
                String head;
                if (split == -1) {
                    head = address;
                } else {
                    head = address.substring(0, split);
                    Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
                }
                List headGroups = parseIpv6(head);
                if (headGroups == null) {
                    break ipv6;
                }
                List tailGroups = parseIpv6(StringsKt.substringAfter(address, "::", address));
                if (tailGroups == null) {
                    break ipv6;
                }
                if (tailGroups.size() + headGroups.size() >= groupCount) {
                    break ipv6;
                }
                int missing = groupCount - headGroups.size() - tailGroups.size();
                ArrayList zeros = new ArrayList(missing);
                for (int i = 0; i < missing; i++) {
                    zeros.add(Integer.valueOf(0));
                }
                groupList = CollectionsKt.plus(CollectionsKt.plus(headGroups, zeros), tailGroups);
            } else {
                // Without "::", the text must hold exactly the expected six or eight groups.
                groupList = parseIpv6(address);
                if (groupList == null || groupList.size() != groupCount) {
                    break ipv6;
                }
            }
            // The result always has eight groups: six plus the two from an embedded IPv4 tail, or
            // eight on their own.
            List allGroups = CollectionsKt.plus(groupList, embeddedIpv4 != null ? ArraysKt.toList(embeddedIpv4) : CollectionsKt.emptyList());
            groups = new int[allGroups.size()];
            for (int i = 0; i < allGroups.size(); i++) {
                groups[i] = ((Number) allGroups.get(i)).intValue();
            }
        }
        // Anything that did not parse as IPv6 is treated as local.
        if (groups == null) {
            return true;
        }
        // The loop body runs only at the first non-zero group and always returns there. Only the
        // all-zero address "::" reaches the final return true.
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] == 0) {
                continue;
            }
            // ::1 loopback
            boolean leadingZero = true;
            Iterator firstSeven = ArraysKt.take(groups, 7).iterator();
            while (firstSeven.hasNext()) {
                if (((Number) firstSeven.next()).intValue() != 0) {
                    leadingZero = false;
                    break;
                }
            }
            if (leadingZero && groups[7] == 1) {
                return true;
            }
            // fc00::/7 unique local, fe80::/10 link local, fec0::/10 site local
            int firstGroup = groups[0];
            if ((0xfe00 & firstGroup) == 64512) {
                return true;
            }
            int prefix = firstGroup & 0xffc0;
            if (prefix == 65152 || prefix == 65216) {
                return true;
            }
            // IPv4-mapped or IPv4-compatible address: check the embedded IPv4 part
            Iterator firstFive = ArraysKt.take(groups, 5).iterator();
            while (firstFive.hasNext()) {
                if (((Number) firstFive.next()).intValue() != 0) {
                    return false;
                }
            }
            int marker = groups[5];
            if (marker != 65535 && marker != 0) {
                return false;
            }
            int[] ipv4 = new int[4];
            ipv4[0] = groups[6] >> 8 & 0xff;
            ipv4[1] = groups[6] & 0xff;
            ipv4[2] = groups[7] >> 8 & 0xff;
            ipv4[3] = groups[7] & 0xff;
            return isPrivateIpv4(ipv4);
        }
        return true;
    }

    /**
     * Splits on single colons into 16-bit values. An empty string gives an empty list, which is
     * the empty side of "::". An empty group, a group over four characters, or any character
     * outside lowercase hex makes the whole result null.
     */
    public static final List parseIpv6(String address) {
        if (address.length() == 0) {
            return CollectionsKt.emptyList();
        }
        Iterable groups = StringsKt.split(address, new char[]{':'}, false, 0);
        ArrayList values = new ArrayList(CollectionsKt.collectionSizeOrDefault(groups, 10));
        Iterator it = groups.iterator();
        while (it.hasNext()) {
            String group = (String) it.next();
            if (group.length() == 0 || group.length() > 4) {
                return null;
            }
            for (int i = 0; i < group.length(); i++) {
                char c = group.charAt(i);
                if (('0' > c || c >= ':') && ('a' > c || c >= 'g')) {
                    return null;
                }
            }
            CharsKt.checkRadix(16);
            values.add(Integer.valueOf(Integer.parseInt(group, 16)));
        }
        return values;
    }

    public static int[] parseIpv4(String host) {
        Intrinsics.checkNotNullParameter(host, "");
        List parts = StringsKt.split(host, new char[]{'.'}, false, 0);
        if (parts.size() != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            String part = (String) parts.get(i);
            Pattern digits = Pattern.compile("[0-9]{1,3}");
            Intrinsics.checkNotNullExpressionValue(digits, "compile(...)");
            Intrinsics.checkNotNullParameter(part, "input");
            if (!digits.matcher(part).matches()) {
                return null;
            }
            int value = Integer.parseInt(part);
            if (value > 255) {
                return null;
            }
            octets[i] = value;
        }
        return octets;
    }

    public static String getBaseDomain(String host) {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
        String hostName = StringsKt.trimEnd(lowerHost, '.');
        if (hostName.length() == 0 || parseIpv4(hostName) != null || StringsKt.contains(hostName, ':', false)) {
            return hostName;
        }
        List labels = StringsKt.split(hostName, new char[]{'.'}, false, 0);
        if (labels.size() <= 2) {
            return hostName;
        }
        // count is 2 or 3, and labels has at least three entries. So the result is either the
        // whole host (three labels, count 3) or the last count labels copied in order.
        int count = Math.min(((String) CollectionsKt.last(labels)).length() == 2 && ((String) labels.get(labels.size() + (-2))).length() <= 3 ? 3 : 2, labels.size());
        if (count < 0) {
            throw new IllegalArgumentException(("Requested element count " + count + " is less than zero.").toString());
        }
        if (count == 0) {
            return CollectionsKt.joinToString(CollectionsKt.emptyList(), ".", "", "", -1, "...", null);
        }
        int size = labels.size();
        if (count >= size) {
            return CollectionsKt.joinToString(CollectionsKt.toList(labels), ".", "", "", -1, "...", null);
        }
        if (count == 1) {
            return CollectionsKt.joinToString(CollectionsKt.listOf(CollectionsKt.last(labels)), ".", "", "", -1, "...", null);
        }
        ArrayList lastLabels = new ArrayList(count);
        if (labels instanceof RandomAccess) {
            for (int i = size - count; i < size; i++) {
                lastLabels.add(labels.get(i));
            }
        } else {
            ListIterator listIterator = labels.listIterator(size - count);
            while (listIterator.hasNext()) {
                lastLabels.add(listIterator.next());
            }
        }
        return CollectionsKt.joinToString(lastLabels, ".", "", "", -1, "...", null);
    }

    public static String base64Encode(byte[] data) {
        String encoded = Base64.encodeToString(data, 11);
        Intrinsics.checkNotNullExpressionValue(encoded, "encodeToString(...)");
        return encoded;
    }

    /**
     * Checks the first two octets against 0/8, 10/8, 127/8, 100.64/10, 169.254/16, 172.16/12 and
     * 192.168/16. The array must have at least two elements.
     */
    public static boolean isPrivateIpv4(int[] address) {
        int first = address[0];
        if (first == 0 || first == 10 || first == 127) {
            return true;
        }
        if (first == 100 && 64 <= address[1] && address[1] < 128) {
            return true;
        }
        if (first == 169 && address[1] == 254) {
            return true;
        }
        if (first == 172 && 16 <= address[1] && address[1] < 32) {
            return true;
        }
        return first == 192 && address[1] == 168;
    }

    /**
     * Joins each pair as key=value with '&' between pairs, and with no pairs returns an empty
     * string. Both sides are encoded with URLEncoder in UTF-8, which turns spaces into '+':
     * ("q","a b") and ("x","&") give "q=a+b&x=%26". Keys and values must be Strings because each
     * is cast.
     */
    public static String buildQueryString(Pair... params) throws IOException {
        Intrinsics.checkNotNullParameter(params, "");
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int length = params.length;
        int count = 0;
        int index = 0;
        while (index < length) {
            Pair param = params[index];
            index++;
            int position = count + 1;
            if (position > 1) {
                sb.append((CharSequence) "&");
            }
            // Each pair becomes key=value, both URL-encoded
            sb.append(URLEncoder.encode((String) param.getFirst(), "UTF-8")).append('=')
                    .append(URLEncoder.encode((String) param.getSecond(), "UTF-8"));
            count = position;
        }
        sb.append((CharSequence) "");
        return sb.toString();
    }

    public static String originOf(URI uri) {
        Intrinsics.checkNotNullParameter(uri, "");
        String scheme = uri.getScheme();
        if (scheme == null) {
            scheme = "";
        }
        Locale locale = Locale.ROOT;
        String lowerScheme = scheme.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
        String host = uri.getHost();
        if (host == null) {
            host = "";
        }
        String lowerHost = host.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
        int defaultPort = lowerScheme.equals("https") ? 443 : 80;
        if (uri.getPort() == -1 || uri.getPort() == defaultPort) {
            return lowerScheme + "://" + lowerHost;
        }
        return lowerScheme + "://" + lowerHost + ":" + uri.getPort();
    }

    // True when the string is exactly an http(s) origin: no user info, path, query or fragment
    public static boolean isOrigin(String url) {
        if (url.length() > 300) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String lowerScheme = null;
            if (scheme != null) {
                lowerScheme = scheme.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerScheme, "toLowerCase(...)");
            }
            if (!Intrinsics.areEqual(lowerScheme, "https") && !Intrinsics.areEqual(lowerScheme, "http")) {
                return false;
            }
            String host = uri.getHost();
            if (host == null || host.length() == 0 || uri.getRawUserInfo() != null) {
                return false;
            }
            String rawPath = uri.getRawPath();
            return (rawPath == null || rawPath.length() == 0) && uri.getRawQuery() == null
                    && uri.getRawFragment() == null && Intrinsics.areEqual(originOf(uri), url);
        } catch (Exception e) {
            return false;
        }
    }
}
