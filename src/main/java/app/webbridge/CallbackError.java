package app.webbridge;

/**
 * The error parameter of a redirect whose state matched.
 */
public final class CallbackError extends CallbackResult {
   public final String error;

   public CallbackError(String error) {
      this.error = error;
   }
}
