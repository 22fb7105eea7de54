package app.webbridge;

/**
 * Holds a single page error message in value.
 */
public final class PageError extends w4.b_2 {
   public final String value;

   public PageError(String value) {
      this.value = value;
   }
}
