package bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.webbridge.BridgeException;
import app.webbridge.PdfPrinter;
import app.webbridge.PdfReadTask;

import com.evrevik.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Mode 11 is the egisNative listener of the UI page: it keeps the reply proxy as bridgeChannel and
 * hands {id, op, args} to handleCommand. Mode 12 receives the PDF write result of a PdfPrinter.
 */
public final class PdfWriteCallback implements WebViewCompat.WebMessageListener, Function1 {
    public final int mode;
    public final Object target;

    public PdfWriteCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        MainActivity a = (MainActivity) target;
        if (a.destroyed || !isMainFrame) return;
        a.bridgeChannel = replyProxy;
        long id;
        String op;
        JSONObject args;
        try {
            JSONObject msg = new JSONObject(message.getData());
            id = msg.getLong("id");
            op = msg.optString("op");
            args = msg.optJSONObject("args");
        } catch (Exception e) {
            // Without an id there is nobody to answer.
            return;
        }
        if (args == null) args = new JSONObject();
        try {
            // handleCommand rethrows BridgeException unchecked; this lets the catch below name it.
            if (false) throw (BridgeException) null;
            a.handleCommand(id, op, args);
        } catch (BridgeException e) {
            String msg = e.getMessage();
            a.replyError(id, msg != null ? msg : "\uc2e4\ud328");
        } catch (Exception e) {
            a.replyError(id, "\ucc98\ub9ac \uc2e4\ud328: " + e.getClass().getSimpleName());
        }
    }

    @Override
    public final Object invoke(Object ok) {
        PdfPrinter printer = (PdfPrinter) target;
        printer.handler.post(new PdfReadTask(printer, (Boolean) ok));
        return Unit.INSTANCE;
    }
}
