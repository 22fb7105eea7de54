/*
 * Runs one native bridge action for MainActivity when invoked as a Kotlin Function0, selected by
 * the kind number given at construction. Most kinds return a JSONObject for the page: sign-in and
 * session status, a logout URL, the decrypted kit value, or the sorted credential list. Kinds 0
 * and 1 return new FileDownloader or PhotoPicker helpers instead. Each branch reads a lazily set
 * activity field and throws Kotlin's uninitialized-property error while it is still null. Branches
 * that touch stored data lock on the vault object they use or on the account's lock.
 */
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

/**
 * kind is fixed at construction; unlisted values fall through to the recreate branch.
 */
public final class NativeCallHandler implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public NativeCallHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    private final Object clearVault() {
        CredentialVault vault = this.activity.vault;
        if (vault == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vault");
            throw null;
        }
        // Cache and stored "blob" are reset together under the vault's lock, and commit writes
        // synchronously, so the empty JSON reply goes out only after the stored data is gone.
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
                    return new FileDownloader(this.activity);
                case 1:
                    return new PhotoPicker(this.activity);
                case 2:
                    ChatGptAuthManager chatgpt = this.activity.chatgpt;
                    if (chatgpt == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("chatgpt");
                        throw null;
                    }
                    // An empty clientId is reported to the page as a BridgeException rather than
                    // as signed out.
                    if (((String) chatgpt.clientId).length() <= 0) {
                        throw new BridgeException("client ID 없음", 0);
                    }
                    // No stored tokens means signed out; a signed-in reply adds "email" only when
                    // one can be read from the id token.
                    AuthTokens tokens = chatgpt.loadTokens();
                    if (tokens == null) {
                        return new JSONObject().put("signedIn", false);
                    }
                    JSONObject status = new JSONObject().put("signedIn", true);
                    String email = ChatGptAuthManager.emailFromIdToken(tokens.idToken);
                    if (email != null) {
                        status.put("email", email);
                    }
                    return status;
                case 3:
                    OAuthLoginManager statusAccount = this.activity.account;
                    if (statusAccount != null) {
                        return statusAccount.getSessionStatus();
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("account");
                    throw null;
                case 4:
                    OAuthLoginManager logoutAccount = this.activity.account;
                    if (logoutAccount == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("account");
                        throw null;
                    }
                    Tokens session;
                    // The session is read and its "egis-account" entry removed under the manager's
                    // lock, so the id token needed for the hint is captured before it is erased.
                    synchronized (logoutAccount.lock) {
                        session = logoutAccount.loadSession();
                        logoutAccount.secrets.remove("egis-account");
                    }
                    try {
                        // The AccountTask runs on the executor; if it cannot be submitted, the
                        // failure is dropped and logout still returns a URL.
                        logoutAccount.executor.execute(new AccountTask(logoutAccount, 0));
                    } catch (Exception ignored) {
                    }
                    Uri.Builder logoutBuilder = Uri.parse("https://auth.example/connect/logout").buildUpon().appendQueryParameter("client_id", "");
                    String idToken = session != null ? session.idToken : null;
                    // id_token_hint is added only for a non-empty id token; without a stored
                    // session the URL carries only client_id.
                    if (idToken != null && idToken.length() != 0) {
                        logoutBuilder.appendQueryParameter("id_token_hint", session.idToken);
                    }
                    String logoutUrl = logoutBuilder.build().toString();
                    return new JSONObject().put("logoutUrl", logoutUrl);
                case 5:
                    JSONObject result = new JSONObject();
                    KitVault kitVault = this.activity.kitVault;
                    if (kitVault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("kitVault");
                        throw null;
                    }
                    Object value = null;
                    synchronized (kitVault) {
                        // A missing file replies with "value": null and never touches the key.
                        if (kitVault.kitFile.isFile()) {
                            try {
                                byte[] bytes = FilesKt.readBytes(kitVault.kitFile);
                                // The first byte holds the IV length, followed by the IV and the ciphertext.
                                byte ivLength = bytes[0];
                                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                                SecretKey key = KitVault.getOrCreateKey();
                                // For example, a length byte of 12 gives ivEnd 13: bytes 1 to 12
                                // are the IV, and everything from index 13 on is ciphertext with
                                // its GCM tag.
                                int ivEnd = ivLength + 1;
                                byte[] iv = Arrays.copyOfRange(bytes, 1, ivEnd);
                                // Mode 2 is Cipher.DECRYPT_MODE and 128 is the GCM tag length in
                                // bits; the AAD from KitVault.LABEL must match the one used for
                                // encryption or doFinal fails authentication.
                                cipher.init(2, key, new GCMParameterSpec(128, iv));
                                cipher.updateAAD(KitVault.LABEL);
                                byte[] ciphertext = Arrays.copyOfRange(bytes, ivEnd, bytes.length);
                                value = new String(cipher.doFinal(ciphertext), Charsets.UTF_8);
                            } catch (Exception ignored) {
                                // Any read, format or authentication failure deletes the file, so
                                // an undecryptable kit is discarded and the reply carries null.
                                kitVault.kitFile.delete();
                            }
                        }
                    }
                    return result.put("value", value == null ? JSONObject.NULL : value);
                case 6:
                    KitVault kitVaultToClear = this.activity.kitVault;
                    if (kitVaultToClear == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("kitVault");
                        throw null;
                    }
                    // Deleting under the same lock as kind 5 keeps the delete from running at the
                    // same moment as a read.
                    synchronized (kitVaultToClear) {
                        kitVaultToClear.kitFile.delete();
                    }
                    return new JSONObject();
                case 7:
                    CredentialVault vault = this.activity.vault;
                    if (vault == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("vault");
                        throw null;
                    }
                    synchronized (vault) {
                        JSONArray items = new JSONArray();
                        Collection loaded = vault.loadEntries();
                        // Entries sort by the KeySelector(7) key, with the KeySelector(8) key
                        // breaking ties.
                        Function1[] extractors = {new KeySelector(7), new KeySelector(8)};
                        java.util.Comparator comparator = ComparisonsKt.compareBy(extractors);
                        List entries;
                        // Zero or one entry needs no sorting; larger sets are sorted as an array
                        // copy, which leaves the loaded collection in its own order.
                        if (loaded.size() <= 1) {
                            entries = CollectionsKt.toList(loaded);
                        } else {
                            Object[] array = loaded.toArray(new Object[0]);
                            if (array.length > 1) {
                                Arrays.sort(array, comparator);
                            }
                            entries = Arrays.asList(array);
                        }
                        for (Object entry : entries) {
                            Credential credential = (Credential) entry;
                            // Reply fields map from Credential as follows: updated comes from
                            // createdAt, agent from flagged, and used from usedAt.
                            items.put(new JSONObject().put("id", credential.id).put("origin", credential.origin).put("username", credential.username).put("updated", credential.createdAt).put("agent", credential.flagged).put("used", credential.usedAt));
                        }
                        return new JSONObject().put("items", items).put("agentOk", true);
                    }
                case 8:
                    return clearVault();
                case 9:
                    OAuthLoginManager tokenAccount = this.activity.account;
                    if (tokenAccount != null) {
                        return tokenAccount.getAccessToken();
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("account");
                    throw null;
                case 10:
                    // Kind 10 and the default branch return Unit, since only their side effect
                    // matters.
                    this.activity.updateBackCallback();
                    return Unit.INSTANCE;
                default:
                    // Recreation is posted to mainHandler rather than run inside this call.
                    this.activity.mainHandler.post(new RecreateRunnable(this.activity, 0));
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Any throwable, checked JSONException included, leaves invoke unchanged rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
