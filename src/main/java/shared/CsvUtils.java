package shared;

/** Static helpers shared by the vault import and the page tools. */
public final class CsvUtils {

    private CsvUtils() {
    }

    // RFC 4180 rows of cells: quoted cells may hold commas, line breaks and doubled quotes; a blank
    // line is one empty cell.
    public static java.util.ArrayList<java.util.List<String>> parseCsv(String text) {
        java.util.ArrayList<java.util.List<String>> rows = new java.util.ArrayList<>();
        java.util.ArrayList<String> row = new java.util.ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') cell.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') cell.append(text.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new java.util.ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    /** A PDF's text as tab.extract replies it; title is "" when unknown. */
    public static final class PdfContent {
        public final String title;
        public final int pageCount;
        public final String text;
        public final int length;
        public final boolean truncated;

        public PdfContent(String title, int pageCount, String text, int length, boolean truncated) {
            this.title = title;
            this.pageCount = pageCount;
            this.text = text;
            this.length = length;
            this.truncated = truncated;
        }
    }

    // Downloads the PDF shown in a tab (with the tab's user agent, and its cookies when withCookies)
    // and reads its text with PdfRenderer, cut to maxChars. Throws "too large" past 20 MiB and
    // "not pdf" when the body does not start with %PDF-.
    public static PdfContent fetch(android.content.Context context, String url, String userAgent, int maxChars,
            boolean withCookies) throws java.io.IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        java.io.File file = java.io.File.createTempFile("extract", ".pdf", context.getCacheDir());
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", userAgent);
            String cookie = withCookies ? android.webkit.CookieManager.getInstance().getCookie(url) : null;
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (conn.getContentLengthLong() > 20971520L) throw new IllegalStateException("too large");
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                    if (body.size() > 20971520) throw new IllegalStateException("too large");
                }
            }
            byte[] bytes = body.toByteArray();
            if (bytes.length < 5 || !new String(bytes, 0, 5, java.nio.charset.StandardCharsets.US_ASCII).equals("%PDF-")) {
                throw new IllegalStateException("not pdf");
            }
            kotlin.io.FilesKt.writeBytes(file, bytes);
            try (android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(file,
                    android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                 android.graphics.pdf.PdfRenderer pdf = new android.graphics.pdf.PdfRenderer(fd)) {
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < pdf.getPageCount(); i++) {
                    try (android.graphics.pdf.PdfRenderer.Page page = pdf.openPage(i)) {
                        for (android.graphics.pdf.content.PdfPageTextContent part : page.getTextContents()) {
                            text.append(part.getText()).append('\n');
                        }
                    }
                }
                return new PdfContent("", pdf.getPageCount(), kotlin.text.StringsKt.take(text.toString(), maxChars),
                        text.length(), text.length() > maxChars);
            }
        } finally {
            conn.disconnect();
            file.delete();
        }
    }
}
