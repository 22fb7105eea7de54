package app.webbridge;

import android.net.Uri;

import app.common.function.KeySelector;

import app.oauth.ChatGptAuthManager;

import com.evrevik.browser.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NativeCallHandler implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public NativeCallHandler(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    private final Object clearVault() {
        CredentialVault vault = this.activity.vault;
        if (vault == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vault");
            throw null;
        }
        synchronized (vault) {
            vault.entryCache = new ArrayList();
            vault.prefs.edit().remove("blob").commit();
        }
        return new JSONObject();
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    MainActivity mainActivity = this.activity;
                    return new FileDownloader(mainActivity);
                case 1:
                    MainActivity mainActivity2 = this.activity;
                    return new PhotoPicker(mainActivity2);
                case 2:
                    ChatGptAuthManager chatGptAuthManager = this.activity.chatgpt;
                    if (chatGptAuthManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("chatgpt");
                        throw null;
                    }
                    if (((String) chatGptAuthManager.clientId).length() <= 0) {
                        throw new BridgeException("client ID 없음", 0);
                    }
                    AuthTokens loadTokens = chatGptAuthManager.loadTokens();
                    if (loadTokens == null) {
                        return new JSONObject().put("signedIn", false);
                    }
                    JSONObject put = new JSONObject().put("signedIn", true);
                    String emailFromIdToken = ChatGptAuthManager.emailFromIdToken(loadTokens.idToken);
                    if (emailFromIdToken != null) {
                        put.put("email", emailFromIdToken);
                    }
                    return put;
                case 3:
                    OAuthLoginManager oAuthLoginManager = this.activity.account;
                    if (oAuthLoginManager != null) {
                        return oAuthLoginManager.getSessionStatus();
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("account");
                    throw null;
                case 4:
                    OAuthLoginManager oAuthLoginManager2 = this.activity.account;
                    if (oAuthLoginManager2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("account");
                        throw null;
                    }
                    Tokens loadSession;
                    synchronized (oAuthLoginManager2.lock) {
                        loadSession = oAuthLoginManager2.loadSession();
                        oAuthLoginManager2.secrets.remove("egis-account");
                    }
                    try {
                        oAuthLoginManager2.executor.execute(new AccountTask(oAuthLoginManager2, 0));
                    } catch (Exception ignored) {
                    }
                    Uri.Builder appendQueryParameter = Uri.parse("https://auth.example/connect/logout").buildUpon().appendQueryParameter("client_id", "");
                    String str = loadSession != null ? loadSession.idToken : null;
                    if (str != null && str.length() != 0) {
                        appendQueryParameter.appendQueryParameter("id_token_hint", loadSession.idToken);
                    }
                    String uri = appendQueryParameter.build().toString();
                    return new JSONObject().put("logoutUrl", uri);
                case 5:
                    MainActivity mainActivity3 = this.activity;
                    int i3 = MainActivity.ZERO_FLAG;
                    JSONObject jSONObject = new JSONObject();
                    KitVault kitVault = mainActivity3.clientBridge;
                    if (kitVault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("clientBridge");
                        throw null;
                    }
                    Object value = null;
                    synchronized (kitVault) {
                        if (kitVault.kitFile.isFile()) {
                            try {
                                byte[] bytes = FilesKt.readBytes(kitVault.kitFile);
                                // The first byte holds the IV length, followed by the IV and the ciphertext.
                                byte ivLength = bytes[0];
                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                SecretKey orCreateKey = KitVault.getOrCreateKey();
                                int i5 = ivLength + 1;
                                byte[] copyOfRange = Arrays.copyOfRange(bytes, 1, i5);
                                cipher.init(2, orCreateKey, new GCMParameterSpec(128, copyOfRange));
                                cipher.updateAAD(KitVault.LABEL);
                                int length2 = bytes.length;
                                byte[] copyOfRange2 = Arrays.copyOfRange(bytes, i5, length2);
                                value = new String(cipher.doFinal(copyOfRange2), Charsets.UTF_8);
                            } catch (Exception ignored) {
                                kitVault.kitFile.delete();
                            }
                        }
                    }
                    return jSONObject.put("value", value == null ? JSONObject.NULL : value);
                case 6:
                    KitVault kitVault2 = this.activity.clientBridge;
                    if (kitVault2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("clientBridge");
                        throw null;
                    }
                    synchronized (kitVault2) {
                        kitVault2.kitFile.delete();
                    }
                    return new JSONObject();
                case 7:
                    CredentialVault vault = this.activity.vault;
                    if (vault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vault");
                        throw null;
                    }
                    synchronized (vault) {
                        JSONArray jSONArray = new JSONArray();
                        Collection loadEntries = vault.loadEntries();
                        Function1[] extractors = {new KeySelector(7), new KeySelector(8)};
                        java.util.Comparator comparator = ComparisonsKt.compareBy(extractors);
                        List entries;
                        if (loadEntries.size() <= 1) {
                            entries = CollectionsKt.toList(loadEntries);
                        } else {
                            Object[] array = loadEntries.toArray(new Object[0]);
                            if (array.length > 1) {
                                Arrays.sort(array, comparator);
                            }
                            entries = Arrays.asList(array);
                        }
                        for (Object obj : entries) {
                            Credential credential = (Credential) obj;
                            jSONArray.put(new JSONObject().put("id", credential.id).put("origin", credential.origin).put("username", credential.username).put("updated", credential.createdAt).put("agent", credential.flagged).put("used", credential.usedAt));
                        }
                        return new JSONObject().put("items", jSONArray).put("agentOk", true);
                    }
                case 8:
                    return clearVault();
                case 9:
                    OAuthLoginManager oAuthLoginManager3 = this.activity.account;
                    if (oAuthLoginManager3 != null) {
                        return oAuthLoginManager3.getAccessToken();
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("account");
                    throw null;
                case 10:
                    MainActivity mainActivity4 = this.activity;
                    int i6 = MainActivity.ZERO_FLAG;
                    mainActivity4.updateBackCallback();
                    return Unit.INSTANCE;
                default:
                    MainActivity mainActivity5 = this.activity;
                    mainActivity5.mainHandler.post(new RecreateRunnable(mainActivity5, 0));
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
