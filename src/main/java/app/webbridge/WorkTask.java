/*
 * Runs one of two jobs as a Function0, chosen by kind. Kind 0 asks the auth manager's openBrowser
 * filter whether a Uri may be opened and completes a CompletableFuture with the answer. Any other
 * kind writes a string value to a named file in the activity's storage and returns an empty JSON
 * object. Checked exceptions from either job propagate unwrapped through sneakyThrow.
 */
package app.webbridge;

import android.net.Uri;

import com.evrevik.browser.MainActivity;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

import app.oauth.ChatGptAuthManager;
import app.storage.AssetSource;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import refs.OpenBrowserRef;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

public final class WorkTask implements Function0 {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Comparable third;

   public WorkTask(Object first, Object second, Comparable third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final Object invoke() {
      try {
         switch(kind) {
            case 0: {
               CompletableFuture future = (CompletableFuture)this.first;
               ChatGptAuthManager handler = (ChatGptAuthManager)this.second;
               Uri uri = (Uri)this.third;
               boolean allowed = false;
               try {
                  OpenBrowserRef filter = (OpenBrowserRef)handler.openBrowser;
                  // A null uri throws here, inside the try, so the future completes with false
                  // instead of staying pending.
                  Intrinsics.checkNotNull(uri);
                  allowed = (Boolean)filter.invoke(uri);
               } catch(Exception e) {
                  // any failure counts as not allowed
               }
               future.complete(allowed);
               return Unit.INSTANCE;
            }
            default: {
               MainActivity activity = (MainActivity)this.first;
               String name = (String)this.second;
               String value = (String)this.third;
               AssetSource store = activity.storage;
               // Synchronizing on the store means two WorkTasks writing through it never
               // interleave their temp write and rename, which matters because the temp name
               // depends only on name.
               synchronized(store) {
                  File file = store.fileFor(name);
                  byte[] bytes = value.getBytes(Charsets.UTF_8);
                  // The limit applies to the UTF-8 byte count, not to characters: 262144 bytes is
                  // 256 KB, so 100000 three-byte Korean characters (300000 bytes) are rejected.
                  if(bytes.length > 262144) {
                     throw new BridgeException("value: 256 KB 초과", 0);
                  }
                  ((File)store.dir).mkdirs();
                  // write to a temporary file first so a failed write never leaves a partial value
                  File temp = new File((File)store.dir, ".tmp-".concat(name));
                  FilesKt.writeBytes(temp, bytes);
                  // If the rename fails, the temp file is deleted so that no .tmp- leftover
                  // remains before the error is thrown.
                  if(!temp.renameTo(file)) {
                     temp.delete();
                     throw new IllegalStateException("저장 실패");
                  }
               }
               return new JSONObject();
            }
         }
      } catch(Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
