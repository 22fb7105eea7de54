package billing;

/** Priority of an Event; events here always use DEFAULT. */
public enum EventPriority {
    DEFAULT
}
