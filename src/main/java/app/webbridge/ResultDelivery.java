/*
 * Sends one reply for a request id to MainActivity. It calls replyResult when a JSON result is
 * present; otherwise it calls replyError with the given error text, or with the Korean fallback
 * "실패" when that is null too. A non-null result wins even if an error is also set.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

import org.json.JSONObject;

public final class ResultDelivery implements Runnable {
   public final JSONObject result;
   public final MainActivity activity;
   public final long requestId;
   public final String error;

   public ResultDelivery(JSONObject result, MainActivity activity, long requestId, String error) {
      this.result = result;
      this.activity = activity;
      this.requestId = requestId;
      this.error = error;
   }

   @Override
   public final void run() {
      JSONObject result = this.result;
      MainActivity activity = this.activity;
      long requestId = this.requestId;
      if(result != null) {
         activity.replyResult(requestId, result);
         return;
      }
      String error = this.error;
      String message = error;
      if(error == null) {
         message = "실패";
      }

      activity.replyError(requestId, message);
   }
}
