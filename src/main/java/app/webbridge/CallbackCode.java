package app.webbridge;

/**
 * The authorization code of a redirect whose state matched.
 */
public final class CallbackCode extends CallbackResult {
   public final String code;

   public CallbackCode(String code) {
      this.code = code;
   }
}
