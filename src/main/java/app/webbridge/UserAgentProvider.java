package app.webbridge;

import android.webkit.WebSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;

/**
 * WebView 사용자 에이전트 값 (mode 0: 기본 UA, 1: 기본 UA + 앱 표시, 그 외: 데스크톱 UA).
 */
public final class UserAgentProvider implements Function0 {
    public final int mode;

    public final WebTabManager owner;

    public UserAgentProvider(
        WebTabManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        switch (mode) {
            case 0:
                return WebSettings.getDefaultUserAgent(owner.activity);
            case 1:
                // defaultUserAgent must hold the default UA string. The app marker is appended after
                // a single space.
                return ((String) owner.defaultUserAgent.getValue()) + " MapBrowser/0.1";
            default:
                // The desktop UA reuses the Chrome version from the default UA, so it stays in
                // step with the installed WebView.
                Pattern chromeVersion = Pattern.compile("Chrome/([0-9.]+)");
                String defaultAgent = (String) owner.defaultUserAgent.getValue();
                Matcher matcher = chromeVersion.matcher(defaultAgent);
                String version;
                if (matcher.find(0)) {
                    version = matcher.group(1);
                } else {
                    // If no Chrome/ version is present, a fixed version string is used instead.
                    version = "133.0.0.0";
                }
                // For example, a default UA containing Chrome/120.0.6099.230 gives
                // "...Chrome/120.0.6099.230 Safari/537.36 MapBrowser/0.1".
                return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" + version
                        + " Safari/537.36 MapBrowser/0.1";
        }
    }
}
