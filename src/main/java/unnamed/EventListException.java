/*
 * Exception type for event-list sync errors, carrying only a message.
 */
package unnamed;

public final class EventListException extends SyncException
{
  public EventListException(String msg) {
    super(msg);
  }
}
