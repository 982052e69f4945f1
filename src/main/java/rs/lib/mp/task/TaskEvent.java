package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * The Event of a finished task.
 */
public final class TaskEvent extends Event {
}
