package app.webbridge;

/**
 * Holds a single storage error message in value.
 */
public final class StorageError extends CallbackResult {
   public final String value;

   public StorageError(String value) {
      this.value = value;
   }
}
