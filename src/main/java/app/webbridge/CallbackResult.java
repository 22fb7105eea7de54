package app.webbridge;

/**
 * What one request to the ChatGPT sign-in listener carried: a code, an error, or nothing of use.
 */
public abstract class CallbackResult {
}
