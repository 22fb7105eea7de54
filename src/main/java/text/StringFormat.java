package text;

/** Joins a message from its parts. */
public final class StringFormat {
    public static String format(String start, String value, String end) {
        return start + value + end;
    }

    public static String append(StringBuilder sb, String value, String end) {
        return sb.append(value).append(end).toString();
    }
}
