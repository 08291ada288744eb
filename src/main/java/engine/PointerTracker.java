/*
 * Tracks a single pointer's press, drag and release in static synchronized state that getState
 * reports.
 */
package engine;

public final class PointerTracker {
	/**
	 * Pointer states: 0 = released, 1 = pressed, 2 = dragged.
	 */
	private static int previousState;
	private static int state;
	private static int lastX = -1;
	private static int lastY = -1;
	private static int downX = -1;
	private static int downY = -1;

	public static void clearPrevious() {
		previousState = 0;
	}

	/**
	 * A press becomes a drag once the pointer moves 15 or more pixels on either axis from the
	 * position last recorded while pressed.
	 */
	public static synchronized void moveTo(int x, int y) {
		if (state == 1) {
			if (Math.abs(downX - x) >= 15 || Math.abs(downY - y) >= 15) {
				previousState = state;
				state = 2;
			}
		}
		lastX = x;
		lastY = y;
	}

	/**
	 * On release, a jump of more than 15 pixels while still in the pressed state is reported as a
	 * drag. getState keeps returning that prior state until clearPrevious.
	 */
	public static synchronized void updatePosition(int x, int y, boolean pressed) {
		boolean moved = Math.abs(lastX - x) > 15 || Math.abs(lastY - y) > 15;
		lastX = x;
		lastY = y;
		if (!pressed && state != 0) {
			if (moved && state == 1) {
				previousState = 2;
			} else {
				previousState = state;
			}
			state = 0;
		} else {
			if (pressed && state == 0) {
				state = 1;
			}
			if (pressed) {
				downX = x;
				downY = y;
			}
		}
	}

	public static int getState() {
		return previousState != 0 && state == 0 ? previousState : state;
	}

	public static int getLastX() {
		return lastX;
	}

	public static int getLastY() {
		return lastY;
	}

	public static void resetState() {
		state = 0;
	}
}
