package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import app.storage.TokenStore;
import kotlin.jvm.functions.Function0;

/**
 * Saves value under scope and key in the activity's token store and returns an empty JSON object
 * as the reply.
 */
public final class SecretSaveTask implements Function0 {
   public final MainActivity activity;
   public final String scope;
   public final String key;
   public final String value;

   public SecretSaveTask(MainActivity activity, String scope, String key, String value) {
      this.activity = activity;
      this.scope = scope;
      this.key = key;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      TokenStore secrets = activity.secrets;
      secrets.save(scope, key, value);
      return new JSONObject();
   }
}
