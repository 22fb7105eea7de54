/*
 * Runs one of two background jobs chosen by mode, with two untyped arguments cast to match that
 * job. Mode 0 removes a location listener from the finder's LocationManager. Any other mode reads
 * a CSV file from a content Uri, capped at 5 MiB, and decodes it as UTF-8. It then finds the url,
 * username and password columns from the header and merges the rows into the activity's credential
 * vault while holding the vault's lock. It returns JSON with the imported and skipped counts.
 * Every exception, checked or not, is rethrown unchanged through sneakyThrow.
 */
package app.webbridge;

import android.location.LocationManager;
import android.net.Uri;

import com.evrevik.browser.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.common.util.ServiceUtils;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import shared.CsvUtils;

/** 모드별 콜백.
 *  0: 위치 업데이트 해제
 *  그 외: CSV 가져오기 본문(읽기·검증·병합) */
public final class BackgroundTask implements Function0<Object> {

    /**
     * Selects the branch: for 0, first is a LocationFinder and second a LocationUpdateListener;
     * otherwise first is a MainActivity and second the CSV Uri.
     */
    public final int mode;
    public final Object first;
    public final Object second;

    public BackgroundTask(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                // 위치 업데이트 해제
                case 0: {
                    LocationFinder finder = (LocationFinder) first;
                    LocationUpdateListener listener = (LocationUpdateListener) second;
                    ((LocationManager) finder.locationManager).removeUpdates(listener);
                    return Unit.INSTANCE;
                }
                // CSV 가져오기
                default: {
                    MainActivity activity = (MainActivity) this.first;
                    Uri uri = (Uri) this.second;
                    // openInputStream can return null, which is reported as a BridgeException
                    // rather than failing later with a null dereference.
                    InputStream input = activity.getContentResolver().openInputStream(uri);
                    if (input == null) {
                        throw new BridgeException("파일을 읽을 수 없음", 0);
                    }
                    String text;
                    try {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[65536];
                        long total = 0;
                        // Reads in 64 KiB chunks and checks the running total before storing each
                        // chunk. A file of exactly 5,242,880 bytes is accepted; one more byte
                        // aborts with an IOException and discards the partial data.
                        while (true) {
                            int n = input.read(buf);
                            if (n < 0) break;
                            total += n;
                            if (total > 5L * 1024 * 1024)
                                throw new IOException("too large"); // 5MB 초과 → 즉시 중단
                            out.write(buf, 0, n);
                        }
                        byte[] data = out.toByteArray();
                        Intrinsics.checkNotNullExpressionValue(data, "toByteArray(...)");
                        text = new String(data, Charsets.UTF_8);
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(input, t);
                        }
                    }
                    input.close();
                    CredentialVault vault = activity.vault;
                    if (vault == null) Intrinsics.throwUninitializedPropertyAccessException("vault");
                    int[] counts;
                    // The load, modify and save of the entry list all happen under the vault's
                    // monitor, so they cannot interleave with other code that locks the same
                    // vault.
                    synchronized (vault) {
                        ArrayList rows = CsvUtils.parseCsv(text);
                        if (rows.isEmpty()) throw new BridgeException("빈 파일", 0);
                        Iterable head = (Iterable) rows.get(0);
                        ArrayList header = new ArrayList();
                        for (Object name : head) {
                            // Header cells are trimmed and lower-cased with Locale.ROOT, so a
                            // header such as " URL " matches "url" whatever the device locale is.
                            header.add(StringsKt.trim((CharSequence) name).toString().toLowerCase(Locale.ROOT));
                        }
                        int iUrl = CredentialVault.firstIndexOf(header, "url", "website", "login_uri", "origin", "uri");
                        int iUser = CredentialVault.firstIndexOf(header, "username", "login", "user", "login_username", "email");
                        int iPass = CredentialVault.firstIndexOf(header, "password", "login_password");
                        // Each lookup receives alternative header names. If any of the three
                        // columns is not found, the whole file is rejected before anything is
                        // merged.
                        if (iUrl < 0 || iUser < 0 || iPass < 0) throw new BridgeException("알 수 없는 CSV 머리줄", 0);
                        List existing = vault.loadEntries();
                        long now = System.currentTimeMillis();
                        int imported = 0, skipped = 0;
                        // The data rows are everything after the header row. No data rows gives an
                        // empty list, and exactly one gives that last row alone.
                        int remaining = rows.size() - 1;
                        List dataRows;
                        if (remaining <= 0) {
                            dataRows = CollectionsKt.emptyList();
                        } else if (remaining == 1) {
                            dataRows = CollectionsKt.listOf(CollectionsKt.last(rows));
                        } else {
                            ArrayList rest = new ArrayList(remaining);
                            for (int r = 1, size = rows.size(); r < size; r++) {
                                rest.add(rows.get(r));
                            }
                            dataRows = rest;
                        }
                        for (List row : (List<List>) dataRows) {
                            // A row holding a single blank cell, such as an empty line, is passed
                            // over without counting as skipped.
                            if (row.size() == 1 && StringsKt.isBlank((CharSequence) row.get(0))) continue;
                            // A row too short to reach a column yields null, which becomes an
                            // empty string; a missing URL or password then leads to a skip.
                            String url = (String) CollectionsKt.getOrNull(row, iUrl);
                            if (url == null) url = "";
                            url = StringsKt.trim((CharSequence) url).toString();
                            String user = (String) CollectionsKt.getOrNull(row, iUser);
                            if (user == null) user = "";
                            // The username is cut to 256 characters; the URL is trimmed, but the
                            // username and password are kept as they are.
                            user = StringsKt.take(user, 256);
                            String pass = (String) CollectionsKt.getOrNull(row, iPass);
                            if (pass == null) pass = "";
                            String origin = ServiceUtils.normalizeOrigin(url);
                            // Rows whose normalized origin is empty, whose password is empty, or
                            // whose password exceeds 1024 characters are counted as skipped.
                            if (origin.length() == 0 || pass.length() == 0 || pass.length() > 1024) {
                                skipped++;
                                continue;
                            }
                            int idx = -1;
                            // Matches an existing entry by same origin and exactly equal username;
                            // the first match in list order wins.
                            for (int ai = 0; ai < existing.size(); ai++) {
                                Credential entry = (Credential) existing.get(ai);
                                if (CredentialVault.sameOrigin(entry.origin, origin) && Intrinsics.areEqual(entry.username, user)) {
                                    idx = ai;
                                    break;
                                }
                            }
                            if (idx >= 0) {
                                // An update keeps the entry's id, stored origin, flagged value and
                                // usedAt, and replaces the username, the password and the
                                // timestamp with now.
                                existing.set(idx, new Credential(
                                        ((Credential) existing.get(idx)).id, ((Credential) existing.get(idx)).origin,
                                        user, pass, now, ((Credential) existing.get(idx)).flagged,
                                        ((Credential) existing.get(idx)).usedAt));
                            } else {
                                // New entries stop being added once the list holds 5000, but rows
                                // that update existing entries are still applied at the cap.
                                if (existing.size() >= 5000) { skipped++; continue; }
                                existing.add(new Credential(vault.generateId(), origin, user, pass, now));
                            }
                            // imported counts both updates and new additions.
                            imported++;
                        }
                        // Saving happens only when something changed, so a file whose rows were
                        // all skipped leaves the stored list untouched.
                        if (imported > 0) vault.saveEntries(existing);
                        counts = new int[]{imported, skipped};
                    }
                    // Example: three data rows, one with an empty password, produce
                    // {"imported":2,"skipped":1}.
                    JSONObject result = new JSONObject().put("imported", counts[0])
                            .put("skipped", counts[1]);
                    Intrinsics.checkNotNullExpressionValue(result, "put(...)");
                    return result;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
