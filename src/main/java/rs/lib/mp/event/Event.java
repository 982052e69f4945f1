package rs.lib.mp.event;

/**
 * What a signal hands to its listeners.
 */
public class Event {
}
