/*
 * Runs the game shell: the constructor runs the setup scripts, fits the logical ScreenW x ScreenH
 * area into the physical screen by computing scale and offsets, starts the system script thread,
 * loads the key mapping and enters the first stage. Stages are CommandRunners; the active one sits
 * in currentStage, and stages paused by enterStage wait on stageStack until exitStage resumes
 * them. Each frame, updateFrame steps every script thread and paintFrame clears the screen,
 * applies offset and scale, and executes the queued render commands. Adapter input is translated
 * on the way in: keys through KeyState's mapping, pointers shifted by the offsets and divided by
 * scale.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaEGL11;
import adapter.AdaManager;
import adapter.AdaResource;

import app.sprite.Sprite;

import engine.value.Value;

import java.util.Enumeration;

import util.CircularList;
import util.ObjectList;

public abstract class GsManager implements AdaManager {
	/**
	 * Counts every updateFrame that steps the scripts; it is static, so all instances share it.
	 */
	private static int frameTick;
	private CommandRunner currentStage;
	private boolean loading;
	private boolean paused;
	private boolean exitRequested;
	private int loadingTick;
	private long startTime;
	private int[] gravity;
	private boolean keyEnabled;
	private boolean penEnabled;
	/**
	 * One argument array reused for each showLoading_1 call; element 0 carries the current
	 * loadingTick.
	 */
	private Value[] loadingArgs;
	private CircularList stageStack;
	/**
	 * Indexes 0 and 1 hold the physical size; 2 and 3 hold the area inside the offsets. The
	 * constructor fills them only when it scales.
	 */
	private int[] screenSize;
	private int[] pointerBuffer;
	protected AdaContext adaContext;
	private CommandRunner stageHost;
	protected boolean rotate;
	protected float scale;
	private ScriptThread scriptHost;
	protected int offx;
	protected int offy;

	static {
		GsManager.frameTick = 0;
	}

	public GsManager(final AdaContext context) {
		this.gravity = new int[3];
		this.keyEnabled = true;
		this.penEnabled = true;
		this.loadingArgs = new Value[] { new Value(0) };
		this.stageStack = new CircularList();
		this.screenSize = new int[4];
		this.pointerBuffer = new int[4];
		this.adaContext = context;
		this.stageHost = new CommandRunner(this);
		// Set before any script runs so that the setup scripts can read OnlyShell.
		GsConfig.setBoolean("OnlyShell",
				AdaResource.onlyShell());
		AdaResource.useUpdate(true);
		if (AdaResource
				.resourceIsExist("arguments.cs")) {
			this.runScript("arguments.cs");
		}
		this.runScript("edition.cs");
		this.runScript("config.cs");
		this.rotate = GsConfig
				.getBoolean("ScreenRotate");
		final int[] screen = context.getScreenSize();
		int dstWidth = GsConfig.getNumber("ScreenW");
		int dstHeight = GsConfig.getNumber("ScreenH");
		// Scaling is skipped only when the screen is not rotated and the physical width equals
		// ScreenW, or when it is rotated and the physical height equals ScreenH; the other
		// dimension is then taken from the screen at scale 1.
		if ((screen[0] != dstWidth || this.rotate) && (screen[1] != dstHeight || !this.rotate)) {
			float dstRatio = dstWidth / (float) dstHeight;
			final float screenWidth = screen[0];
			final float screenHeight = screen[1];
			float screenRatio = screenWidth / screenHeight;
			// The small bias sends ratios that are equal but for float rounding into the
			// height-fitting branch.
			screenRatio += 0.001f;
			// Example: screen 1280x720, target 800x480 gives scale 1.5, width 853.33
			// capped to 853 and offx (int)(0.5)/2 = 0.
			if (screenRatio >= dstRatio) {
				this.scale = screenHeight / dstHeight;
				if (screenWidth / this.scale > dstWidth) {
					dstWidth = (int) Math.min(854.0f, screenWidth / this.scale);
					GsConfig.setNumber("ScreenW", dstWidth);
				}
				this.offx = (int) (screenWidth - dstWidth * this.scale) / 2;
			} else {
				// Example: screen 1024x768 with target 800x480 gives scale 1.28 and 768/1.28 =
				// 600, so ScreenH becomes min(534, 600) = 534 and offy = (int)(768 - 683.52) / 2 =
				// 84 / 2 = 42.
				this.scale = screenWidth / dstWidth;
				if (screenHeight / this.scale > dstHeight) {
					dstHeight = (int) Math.min(534.0f, screenHeight / this.scale);
					GsConfig.setNumber("ScreenH", dstHeight);
				}
				this.offy = (int) (screenHeight - dstHeight * this.scale) / 2;
			}
			// The offsets were computed before this nudge. It also keeps a computed scale of
			// exactly 1.0 from reading as 1.0 later, so paintFrame and scalePointer still treat
			// the screen as scaled.
			this.scale += 0.0005f;
			this.screenSize[0] = (int) screenWidth;
			this.screenSize[1] = (int) screenHeight;
			this.screenSize[2] = (int) (screenWidth - (this.offx << 1));
			this.screenSize[3] = (int) (screenHeight - (this.offy << 1));
		} else {
			if (screen[0] == dstWidth) {
				GsConfig.setNumber("ScreenH", screen[1]);
			} else {
				GsConfig.setNumber("ScreenW", screen[0]);
			}
			this.scale = 1.0f;
		}
		if (AdaResource.resourceIsExist("account.cs")) {
			this.runScript("account.cs");
		}
		// The system thread is kept so that initResource_0 and showLoading_1 can be called on it
		// later; it is stepped once before memory, sprite and playlist setup.
		this.scriptHost = ScriptThread.newThread(this.stageHost, 0, 0, 0, true);
		this.scriptHost.start("system.cs");
		ScriptThread.stepAll();
		MemoryManager.initMemory();
		SpriteImage.init();
		MusicManager.initPlaylist();
		this.scriptHost.callFunction("initResource_0", null);
		// KeyArray and ActArray must already be set by the earlier scripts; if either is missing,
		// getArray is called on null and throws.
		loadInputMapping();
		this.restartGame();
	}

	/**
	 * Converts the two script arrays into int arrays in order, removes both globals and passes the
	 * arrays to KeyState.setKeyMaps.
	 */
	private static void loadInputMapping() {
		final ObjectList keyList = GsConfig.getScriptObj("KeyArray")
				.getArray();
		final int[] fromKeys = new int[keyList.size()];
		for (int i = 0; i < fromKeys.length; ++i) {
			fromKeys[i] = ((Value) keyList.get(i)).getScalar();
		}
		GsConfig.remove("KeyArray");
		final ObjectList actList = GsConfig.getScriptObj("ActArray")
				.getArray();
		final int[] toActions = new int[actList.size()];
		for (int j = 0; j < toActions.length; ++j) {
			toActions[j] = ((Value) actList.get(j)).getScalar();
		}
		GsConfig.remove("ActArray");
		KeyState.setKeyMaps(fromKeys, toActions);
	}

	/**
	 * Digit codes 48..57 map to ids 10..19 ('5' = 53 becomes 15), 35 maps to 21 and 42 to 20. Any
	 * other code goes through keyToIndex, where 0 means unmapped and the event is dropped. The
	 * mapped action id, when nonzero, gets the same pressed state.
	 */
	private static void dispatchKey(final int key, final boolean pressed) {
		int lookupId;
		if (key >= 48 && key <= 57) {
			lookupId = key + 10 - 48;
		} else if (key == 35) {
			lookupId = 21;
		} else if (key == 42) {
			lookupId = 20;
		} else {
			lookupId = KeyState.keyToIndex(key);
			if (lookupId == 0) {
				return;
			}
		}
		KeyState.setKeyState(lookupId, pressed);
		final int actionId = KeyState.actionForKey(lookupId);
		if (actionId != 0) {
			KeyState.setKeyState(actionId, pressed);
		}
	}

	/**
	 * Each call creates a fresh thread, loads the script and calls its Main_0 at once.
	 */
	private void runScript(final String scriptName) {
		final ScriptThread vm = ScriptThread.newThread(this.stageHost, 0, 0, 0, true);
		vm.start(scriptName);
		vm.callFunction("Main_0", null);
	}

	/**
	 * Returns the shared pointerBuffer, which the next call overwrites; callers read both values
	 * straight away.
	 */
	private int[] scalePointer(int x, int y) {
		if (this.scale != 1.0f) {
			x = (int) (x / this.scale);
			y = (int) (y / this.scale);
		}
		this.pointerBuffer[0] = x;
		this.pointerBuffer[1] = y;
		return this.pointerBuffer;
	}

	public static int getFrameTick() {
		return GsManager.frameTick;
	}

	public static void updateFrameTick() {
		++GsManager.frameTick;
	}

	public void afterPaintFrame(final AdaEGL11 gl) {
	}

	/**
	 * Stacked stages are moved out first so the stack is already empty while stopScript runs. With
	 * fromRoot set, the current stage is stopped too and currentStage becomes null.
	 */
	public void clearStage(final boolean fromRoot) {
		final ObjectList targets = new ObjectList();
		while (this.stageStack.size() > 0) {
			targets.add(this.stageStack.removeFirst());
		}
		if (fromRoot && this.currentStage != null) {
			targets.add(this.currentStage);
			this.currentStage = null;
		}
		for (int i = 0; i < targets.size(); ++i) {
			((CommandRunner) targets.get(i)).stopScript();
		}
	}

	@Override
	public void destroyEGL(final AdaEGL11 gl) {
		RenderCommands.reset();
		SpriteImage.release(gl);
		FontRenderer.clearTextures(gl);
	}

	public void enterStage(final String stageName, final boolean keepPrevious) {
		if (this.currentStage != null) {
			if (keepPrevious) {
				this.stageStack.addLast(this.currentStage);
				this.currentStage.pauseScript();
			} else {
				this.currentStage.stopScript();
			}
		}
		this.currentStage = this.getNamedStage(stageName);
	}

	public void exitGame() {
		this.adaContext.exitApplication();
		this.exitRequested = true;
	}

	/**
	 * When no paused stage is left, destroy() is called instead. Otherwise the current stage is
	 * stopped and the most recently pushed one is resumed, and skipPaint is requested.
	 */
	public void exitStage() {
		if (this.stageStack.size() <= 0) {
			this.destroy();
			return;
		}
		if (this.currentStage != null) {
			this.currentStage.stopScript();
		}
		final CommandRunner prev = (CommandRunner) this.stageStack.removeLast();
		prev.resumeScript();
		this.currentStage = prev;
		this.adaContext.skipPaint();
	}

	public abstract String firstStage();

	public CommandRunner getCurrent() {
		return this.currentStage;
	}

	@Override
	public int getFramePerSecond() {
		return GsConfig.getNumber("FramesPerSecond");
	}

	/**
	 * Milliseconds since the last restartGame, truncated to int.
	 */
	public int getGameTime() {
		return (int) (System.currentTimeMillis() - this.startTime);
	}

	public int getGravityX() {
		// When rotated, the axes swap: x reports the negated device y and y reports the device x.
		return this.rotate ? (-this.gravity[1]) : this.gravity[0];
	}

	public int getGravityY() {
		return this.rotate ? this.gravity[0] : this.gravity[1];
	}

	public int getGravityZ() {
		return this.gravity[2];
	}

	public abstract CommandRunner getNamedStage(String stageName);

	public int getOffsetX() {
		return this.offx;
	}

	public int getOffsetY() {
		return this.offy;
	}

	public String getProperty(final String key) {
		return (String) this.adaContext.getProperty(key);
	}

	public float getScale() {
		return this.scale;
	}

	@Override
	public void gravityChanged(final float x, final float y,
			final float z) {
		// Stored in tenths and truncated, so 9.81 becomes 98.
		this.gravity[0] = (int) (x * 10.0f);
		this.gravity[1] = (int) (y * 10.0f);
		this.gravity[2] = (int) (z * 10.0f);
	}

	public void hideLoading() {
		this.loading = false;
		this.loadingTick = 0;
	}

	/**
	 * A game that updates in real time keeps running while hidden, so its music is only muted
	 * rather than paused. Input and queued render commands are cleared either way.
	 */
	@Override
	public void hideNotify() {
		if (this.needRealTimeUpdate()) {
			MusicManager.setMuted(true);
		} else {
			MusicManager.pauseAll();
		}
		KeyState.clearAllKeys();
		PointerTracker.resetState();
		RenderCommands.reset();
		this.paused = true;
	}

	@Override
	public void keyPressed(final int key) {
		if (this.keyEnabled) {
			dispatchKey(key, true);
		}
	}

	@Override
	public void keyReleased(final int key) {
		if (this.keyEnabled) {
			dispatchKey(key, false);
		}
	}

	public abstract boolean needRealTimeUpdate();

	@Override
	public void paintFrame(final AdaEGL11 gl) {
		// The scissor is first set to the full screen so that the clear blacks out the border
		// areas too, and is then narrowed to the game area below.
		if (this.scale != 1.0f) {
			gl.glEnable(AdaEGL11.GL_SCISSOR_TEST);
			gl.glScissor(0, 0, this.screenSize[0], this.screenSize[1]);
		}
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(AdaEGL11.GL_COLOR_BUFFER_BIT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glMatrixMode(AdaEGL11.GL_MODELVIEW);
		gl.glLoadIdentity();
		SpriteImage.deleteTextures(gl);
		FontRenderer.releaseTextures(gl);
		gl.glTranslatef(this.offx, this.offy, 0.0f);
		if (this.scale != 1.0f) {
			gl.glScissor(this.offx, this.offy, this.screenSize[2],
					this.screenSize[3]);
			gl.glScalef(this.scale, this.scale, 1.0f);
		}
		// Runs showLoading_1 once per showLoading request, passing a tick that grows until
		// hideLoading resets it.
		if (this.loading) {
			RenderCommands.reset();
			final int temp = this.loadingTick++;
			this.loadingArgs[0].setNumber(temp);
			this.scriptHost.callFunction("showLoading_1", this.loadingArgs);
			this.loading = false;
		}
		RenderCommands.execute(gl);
		this.afterPaintFrame(gl);
	}

	public boolean platformRequest(final String platformRequestUrl) {
		return this.adaContext.platformRequest(platformRequestUrl);
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (this.penEnabled) {
			// The offsets are removed before dividing by scale; for example, offx 0 and scale
			// 1.5005 turn a raw x of 750 into 499.
			x -= this.offx;
			y -= this.offy;
			final int[] temp = this.scalePointer(x, y);
			x = temp[0];
			y = temp[1];
			PointerTracker.moveTo(x, y);
		}
	}

	@Override
	public void pointerPressed(int x, int y) {
		if (this.penEnabled) {
			x -= this.offx;
			y -= this.offy;
			final int[] temp = this.scalePointer(x, y);
			x = temp[0];
			y = temp[1];
			PointerTracker.updatePosition(x, y, true);
		}
	}

	@Override
	public void pointerReleased(int x, int y) {
		if (this.penEnabled) {
			x -= this.offx;
			y -= this.offy;
			final int[] temp = this.scalePointer(x, y);
			x = temp[0];
			y = temp[1];
			PointerTracker.updatePosition(x, y, false);
		}
	}

	public void restartGame() {
		this.startTime = System.currentTimeMillis();
		this.clearStage(true);
		// The keys are collected first and removed afterwards, so the globals are never changed
		// while being enumerated. Keys beginning with an upper-case letter or a digit, such as
		// ScreenW, are kept, while score or _tmp are dropped; an empty key would make charAt
		// throw.
		final Enumeration vars = ScriptThread.globals.keys();
		final ObjectList removed = new ObjectList();
		// globals starting with a lower-case letter (or other char above 'Z') are dropped on restart
		while (vars.hasMoreElements()) {
			final String key = (String) vars.nextElement();
			final char c = key.charAt(0);
			if (c > 'Z') {
				removed.add(key);
			}
		}
		for (int i = 0; i < removed.size(); ++i) {
			final String name = (String) removed.get(i);
			ScriptThread.removeGlobal(name);
		}
		this.enterStage(this.firstStage(), false);
	}

	/**
	 * Clearing both key and pointer state keeps any press from staying held across the switch.
	 */
	public void setKeyEnable(final boolean value) {
		this.keyEnabled = value;
		KeyState.clearAllKeys();
		PointerTracker.resetState();
	}

	public void setPenEnable(final boolean value) {
		this.penEnabled = value;
		KeyState.clearAllKeys();
		PointerTracker.resetState();
	}

	public void showLoading() {
		this.loading = true;
		// Forces a repaint so that paintFrame picks up the loading flag promptly.
		this.adaContext.forcePaint();
	}

	@Override
	public void showNotify() {
		if (this.needRealTimeUpdate()) {
			MusicManager.setMuted(false);
		} else {
			MusicManager.resumeAll();
		}
		KeyState.clearAllKeys();
		PointerTracker.resetState();
		RenderCommands.reset();
		this.paused = false;
	}

	@Override
	public void updateFrame() {
		if (!this.exitRequested) {
			// While paused, only games that need real-time updates keep stepping.
			if (!this.paused || this.needRealTimeUpdate()) {
				KeyState.advanceHoldTimers();
				try {
					updateFrameTick();
					RenderCommands.reset();
					ScriptThread.stepAll();
				} catch (Exception ex) {
					final StringBuffer logBuf = new StringBuffer("Call function stack :").append("\r\n");
					final ObjectList stack = ScriptThread.getCurrentCallTrace();
					for (int i = 0; i < stack.size(); ++i) {
						logBuf.append(stack.get(i)).append("\r\n");
					}
					logBuf.append(ex.toString());
					throw new AnimationException(4, logBuf.toString());
				}
				// The per-frame pointer and key state is cleared only after the scripts have
				// stepped, so they read this frame's input during the step.
				PointerTracker.clearPrevious();
				KeyState.clearHeld();
				Sprite.reset();
			}
		}
	}
}
