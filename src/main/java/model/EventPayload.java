package model;

/** The payload an Event carries. */
public interface EventPayload {
}
