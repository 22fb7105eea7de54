/*
 * Finishes a pending bridge request when an asynchronous step completes. Kind 0 takes PDF bytes,
 * decrements the activity's pdfCount and saves the bytes through the lazily created downloader. It
 * then replies with the saved result or an error, and sends nothing once the activity is
 * destroyed. Other kinds take a Boolean confirmation. They reply with a cancel error on false, and
 * otherwise open the downloaded file and reply ok.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Handles the result of a PDF export (kind 0) or of a yes/no confirmation (other kinds)
 * and replies to the pending request.
 */
public final class SaveCallback implements Function1 {
    public SaveCallback(int kind, long requestId, MainActivity activity, String fileName) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.fileName = fileName;
    }

    public final int kind;
    public final MainActivity activity;
    public final long requestId;
    public final String fileName;

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                byte[] bytes = (byte[]) value;
                final MainActivity a = this.activity;
                final long reqId = this.requestId;
                final String fileNameArg = this.fileName;
                // Decremented before the destroyed check, so the count drops even when no reply is
                // sent.
                a.pdfCount--;
                if (a.destroyed) {
                    return Unit.INSTANCE;
                }
                // A null value means the PDF could not be produced.
                if (bytes == null) {
                    a.replyError(reqId, "PDF 를 만들지 못함");
                } else {
                    try {
                        JSONObject name = ((FileDownloader) a.lazyFileDownloader.getValue()).saveToDownloads(fileNameArg,
                                bytes);
                        a.replyResult(reqId, name);
                    } catch (BridgeException e) {
                        String message = e.getMessage();
                        a.replyError(reqId, message != null ? message : "저장하지 못함");
                    } catch (Exception e) {
                        a.replyError(reqId, "저장하지 못함");
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                boolean accepted = ((Boolean) value).booleanValue();
                // A false answer replies with a cancel error and opens nothing.
                if (!accepted) {
                    this.activity.replyError(this.requestId, "취소됨");
                    return Unit.INSTANCE;
                }
                try {
                    DownloadManager downloads = this.activity.downloads;
                    downloads.openDownloadedFile(this.fileName);
                    MainActivity.replyOk(this.activity, this.requestId);
                } catch (BridgeException e) {
                    String message = e.getMessage();
                    this.activity.replyError(this.requestId, message != null ? message : "실패");
                }
                return Unit.INSTANCE;
            }
        }
    }
}
