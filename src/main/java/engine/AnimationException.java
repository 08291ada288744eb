/*
 * Unchecked error thrown when an animation resource cannot be loaded.
 */
package engine;

public final class AnimationException extends RuntimeException {
	public AnimationException() {
	}

	public AnimationException(int code, String message) {
		super(message);
	}
}
