package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

import app.storage.TokenStore;
import kotlin.jvm.functions.Function0;

/**
 * Saves the secret under its name and origin in the activity's token store and returns an empty
 * JSON object as the reply.
 */
public final class SecretSaveTask implements Function0 {
   public final MainActivity activity;
   public final String name;
   public final String secret;
   public final String origin;

   public SecretSaveTask(MainActivity activity, String name, String secret, String origin) {
      this.activity = activity;
      this.name = name;
      this.secret = secret;
      this.origin = origin;
   }

   @Override
   public final Object invoke() {
      TokenStore secrets = activity.secrets;
      secrets.save(name, secret, origin);
      return new JSONObject();
   }
}
