package app.storage;

import app.common.util.JsonArgs;
import app.webbridge.BridgeException;

import com.evrevik.browser.MainActivity;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/**
 * Kind 26: the "/ui/" asset route, whose files BrowserWebViewClient serves to the UI WebView.
 * Kind 27: the store.get/store.set value store, one UTF-8 file per name under files/store.
 * pathPattern is the allowed asset path (26) or value name (27).
 */
public final class AssetSource {
    public final Object activity;
    public final Object pathPattern;
    public final Object dir;

    public AssetSource(MainActivity activity, int kind) {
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
}
