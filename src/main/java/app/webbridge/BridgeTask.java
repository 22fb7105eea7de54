/*
 * Runs one bridge request chosen by op against the activity's stores and returns a JSONObject
 * reply, or throws. Case 0 reports whether a secret exists for a provider and its origin, case 1
 * removes that secret, case 2 encrypts a value into the kit file, case 3 reads a stored value, and
 * any other op deletes credentials matching an id. Cases 0 and 2 and the credential delete hold
 * the monitor of the store they touch while they work. Any failure, checked or not, leaves invoke
 * unwrapped through rethrow.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import predicates.IdMatcher;
import app.storage.AssetSource;
import app.storage.TokenStore;

/**
 * MainActivity 브리지 작업 (op 0: 시크릿 출처 조회, 1: 시크릿 삭제, 2: 키트 값 암호화 저장,
 * 3: 저장값 조회, 그 외: 자격증명 항목 삭제).
 */
public final class BridgeTask implements Function0 {
    public final int op;

    public final MainActivity activity;
    public final String arg;

    public BridgeTask(
        MainActivity activity, String arg, int op) {
        this.op = op;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public Object invoke() {
        try {
            switch (op) {
                case 0: {
                    String provider = arg;
                    String originStr = null;
                    TokenStore secrets = activity.secrets;
                    TokenStore store = secrets;
                    synchronized (store) {
                        SecretEntry found = store.find(provider);
                        // originStr stays null when no entry exists, and that null selects the
                        // has=false reply below.
                        if (found != null) originStr = found.origin;
                    }
                    String originArg = originStr;
                    return originArg == null
                        ? new JSONObject().put("has", false)
                        : new JSONObject().put("has", true).put("origin", originArg);
                }
                case 1: {
                    String provider = arg;
                    TokenStore secrets = activity.secrets;
                    TokenStore store = secrets;
                    store.remove(provider);
                    return new JSONObject();
                }
                case 2: {
                    String value = arg;
                    KitVault kitStore = activity.kitVault;
                    KitVault store = kitStore;
                    synchronized (store) {
                        byte[] plaintext = value.getBytes(Charsets.UTF_8);
                        // The limit counts encoded UTF-8 bytes, not characters: 262144 = 256 ×
                        // 1024, so 100,000 three-byte characters (300,000 bytes) are rejected.
                        if (plaintext.length > 262144)
                            throw new BridgeException("value: 256 KB 초과", 0);
                        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, KitVault.getOrCreateKey());
                        // The label is bound as associated data, so decryption must supply the
                        // same label or the GCM tag check fails.
                        cipher.updateAAD(KitVault.LABEL);
                        byte[] ciphertext = cipher.doFinal(plaintext);
                        // 원자적 쓰기: 임시파일 → rename (부분 쓰기/크래시로 고아화 방지)
                        java.io.File tmp = new java.io.File(store.kitFile.getParentFile(), ".tmp-kit");
                        // The file holds one byte of IV length, then the IV, then the ciphertext
                        // with its GCM tag; with a 12-byte IV the header is 13 bytes and the
                        // ciphertext starts at offset 13.
                        byte[] header = {(byte) cipher.getIV().length};
                        header = java.util.Arrays.copyOf(header, 1 + cipher.getIV().length);
                        System.arraycopy(cipher.getIV(), 0, header, 1, cipher.getIV().length);
                        byte[] out = java.util.Arrays.copyOf(header, header.length + ciphertext.length);
                        System.arraycopy(ciphertext, 0, out, header.length, ciphertext.length);
                        // The temp file sits in the kit file's own directory, so the rename moves
                        // the file within the same folder; if the rename fails, the temp file is
                        // deleted and an exception is thrown.
                        FilesKt.writeBytes(tmp, out);
                        if (!tmp.renameTo(store.kitFile)) { tmp.delete(); throw new IllegalStateException("저장 실패"); }
                    }
                    return new JSONObject();
                }
                case 3: {
                    String key = arg;
                    JSONObject result = new JSONObject();
                    AssetSource store = activity.storage;
                    Object value = store.read(key);
                    // JSONObject.NULL keeps the value key present when nothing is stored, because
                    // putting a plain null would drop the key from the reply.
                    return result.put("value", value == null ? JSONObject.NULL : value);
                }
                default: {
                    String id = arg;
                    CredentialVault vault = activity.vault;
                    CredentialVault v = vault;
                    synchronized (v) {
                        java.util.List<Credential> entries = v.loadEntries();
                        // The list is saved only when removeAll reports a change, so an id that
                        // matches nothing writes nothing.
                        if (CollectionsKt.removeAll(entries, new IdMatcher(id))) v.saveEntries(entries);
                    }
                    return new JSONObject();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** 검사 예외를 감싸지 않고 그대로 다시 던짐 (invoke 는 검사 예외를 선언하지 않음). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // without a throws clause; the return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
