/*
 * Callback contract a host drives: lifecycle and visibility notices, key, pointer and gravity
 * input, frame updates and painting.
 */
package adapter;

public interface AdaManager {
	void destroy();
	void destroyEGL(AdaEGL11 gl);
	int getFramePerSecond();
	void gravityChanged(float x, float y, float z);
	void hideNotify();
	void keyPressed(int key);
	void keyReleased(int key);
	void paintFrame(AdaEGL11 gl);
	void pointerDragged(int x, int y);
	void pointerPressed(int x, int y);
	void pointerReleased(int x, int y);
	void showNotify();
	void updateFrame();
}
