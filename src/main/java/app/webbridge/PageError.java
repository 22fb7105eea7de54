/*
 * Wraps a single string as a CallbackResult.
 */
package app.webbridge;

public final class PageError extends CallbackResult {
   public final String value;

   public PageError(String value) {
      this.value = value;
   }
}
