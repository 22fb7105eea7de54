package app.webbridge;

/**
 * A request that is neither a code nor an error for this sign-in.
 */
public final class CallbackIgnored extends CallbackResult {
   public static final CallbackIgnored INSTANCE = new CallbackIgnored();

   private CallbackIgnored() {
   }
}
