package app.storage;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import app.common.util.JsonArgs;
import app.webbridge.BridgeException;

import com.evrevik.browser.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Kind 26: the asset loader's handler for "/ui/", serving assets/ui/ to the UI WebView. Kind 27:
 * the store.get/store.set value store, one UTF-8 file per name under files/store. pathPattern is
 * the allowed asset path (26) or value name (27).
 */
public final class AssetSource implements WebViewAssetLoader.PathHandler {
    public final int kind;
    public final Object activity;
    public final Object pathPattern;
    public final Object dir;

    public AssetSource(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pathPattern = new Regex(kind == 26 ? "[A-Za-z0-9_./-]+" : "[A-Za-z0-9_-][A-Za-z0-9_.-]*");
        this.dir = kind == 26 ? null : new File(activity.getFilesDir(), "store");
    }

    // The file that holds name; names that could leave dir are refused.
    public final File fileFor(String name) throws BridgeException {
        JsonArgs.validateFormat(name, (Regex) pathPattern, "name");
        return new File((File) dir, name);
    }

    // The stored value, or null when nothing was stored under name.
    public final Object read(String name) throws BridgeException {
        File file = fileFor(name);
        return file.isFile() ? FilesKt.readText(file, Charsets.UTF_8) : null;
    }

    @Override
    public final WebResourceResponse handle(String path) {
        Context assetContext = (MainActivity) activity;
        // Paths failing these checks get 404 and are never opened from assets.
        if (((Regex) pathPattern).matches(path) && !path.contains("..") && !path.contains("//")) {
            // Lower-casing makes the extension lookup case-insensitive.
            String extension = StringsKt.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
            String mimeType;
            switch (extension) {
                case "js":
                    mimeType = "text/javascript";
                    break;
                case "css":
                    mimeType = "text/css";
                    break;
                case "png":
                    mimeType = "image/png";
                    break;
                case "svg":
                    mimeType = "image/svg+xml";
                    break;
                case "txt":
                    mimeType = "text/plain";
                    break;
                case "html":
                    mimeType = "text/html";
                    break;
                case "json":
                    mimeType = "application/json";
                    break;
                default:
                    mimeType = null;
                    break;
            }
            // Only the listed extensions are served; any other extension is 404 even if the file
            // exists.
            if (mimeType == null) {
                return MainActivity.errorResponse(404);
            }
            try {
                // Files are read from under ui/, and a missing file throws IOException, which
                // becomes 404.
                InputStream stream = assetContext.getAssets().open("ui/".concat(path));
                // Text types, JSON and SVG are declared utf-8; PNG gets no encoding.
                String encoding = mimeType.startsWith("text/") || mimeType.equals("application/json")
                        || mimeType.equals("image/svg+xml") ? "utf-8" : null;
                // no-cache makes WebView revalidate on every load, and nosniff keeps the browser
                // from guessing a type other than the one set here.
                Map map = MapsKt.mapOf(new Pair("Cache-Control", "no-cache"),
                        new Pair("X-Content-Type-Options", "nosniff"));
                return new WebResourceResponse(mimeType, encoding, 200, "OK", map, stream);
            } catch (IOException e) {
                return MainActivity.errorResponse(404);
            }
        }
        return MainActivity.errorResponse(404);
    }
}
