package format;

/** Ends a string built in a StringBuilder with two more parts. */
public final class StringFormat {
    public static String concat(StringBuilder sb, String value, String end) {
        return sb.append(value).append(end).toString();
    }
}
