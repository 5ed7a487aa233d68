// Stand-in for Mob SMSSDK's event callback (cn.smssdk.EventHandler).
package cn.smssdk;

/**
 * Registered with {@link SMSSDK#registerEventHandler(EventHandler)}; callers subclass it and
 * override afterEvent. It is called on the SDK's background thread, not the main thread.
 */
public class EventHandler {

	/**
	 * @param event  SMSSDK.EVENT_*
	 * @param result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR
	 * @param data   the outbox's reply text on success, a Throwable on error
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
