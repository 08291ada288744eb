/*
 * Records drawing operations as pooled commands in per-layer lists during a frame and replays them
 * through the EGL adapter in execute. Each factory takes the next of 1024 preallocated
 * RenderCommand objects, writes an opcode and its arguments, and appends the command to the
 * current layer. execute walks the layers in index order and dispatches on the opcode. Color,
 * alpha, matrix and stencil state set by one command carries over to all later commands, across
 * layers too. reset must run between frames: it empties the layers, rewinds the pool, restores
 * opaque white and returns to layer 1.
 */
package engine;

import adapter.AdaEGL11;
import app.sprite.TextPainter;
import engine.value.Color;
import engine.value.RenderCommand;
import util.ObjectList;
import util.Utils;

public final class RenderCommands
{
	private static final int	MAX_LAYERS	= 16;

	/**
	 * Indexes 0..16; setLayer only selects 1..16, so index 0 is replayed first but gets no
	 * commands from these factories.
	 */
	private static ObjectList[]	layers			= new ObjectList[MAX_LAYERS + 1];
	/**
	 * Survives reset; a hidden layer keeps its commands and is only skipped at replay.
	 */
	private static boolean[]	layerVisible	= new boolean[MAX_LAYERS + 1];
	private static int			layer;

	/**
	 * Reused every frame; count is the next free slot, so a 1025th command before reset throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static RenderCommand[]	commandPool;
	private static int				count;
	public static Color				state;
	/**
	 * Last alpha set by opcode 26, reused by later color commands so that a color change keeps the
	 * transparency.
	 */
	private static float			alpha;

	static
	{
		for (int i = 0; i < layers.length; i++)
		{
			layers[i] = new ObjectList();
			layerVisible[i] = true;
		}
		// Start on layer 1, the lowest that setLayer allows.
		layer = 1;
		commandPool = new RenderCommand[1024];
		for (int i = 0; i < commandPool.length; i++)
		{
			commandPool[i] = new RenderCommand();
		}
		// Reserves 1024 * 60 = 61,440 bytes.
		MemoryManager.ensureFree(commandPool.length * 60);
		state = new Color();
		alpha = 1.0f;
	}

	public static void execute(AdaEGL11 egl)
	{
		// Ascending order, so layer 16 is replayed after every lower layer; a font or color queued
		// on a higher layer won't affect lower ones.
		for (int idx = 0; idx < layers.length; idx++)
		{
			ObjectList list = layers[idx];
			if (!layerVisible[idx])
			{
				continue;
			}
			for (int i = 0; i < list.size(); i++)
			{
				RenderCommand cmd = (RenderCommand) list.get(i);
				// Pooled commands aren't wiped between uses, so each case reads only the fields
				// its factory writes; e.g. queueObject leaves arg2 and arg3 from an earlier use,
				// and its arg4 of -1 picks drawFrames, which reads arg1 only.
				switch (cmd.opcode)
				{
						// Setup
					case 0:
					{
						Color bgColor = GsConfig.getSystemColor(cmd.arg1);
						// Alpha is forced to 1, whatever the system color holds.
						egl.glClearColor(bgColor.red, bgColor.green, bgColor.blue, 1.0f);
						egl.glClear(AdaEGL11.GL_COLOR_BUFFER_BIT);
						break;
					}

						// Stencil (ClipMask)
					case 2:
						// Mask pass: with color writes off, fragments whose alpha is exactly 1.0
						// write 1 into the just-cleared stencil; draw the mask after this, then
						// opcode 3 clips later drawing to it and opcode 4 ends clipping.
						egl.glEnable(AdaEGL11.GL_STENCIL_TEST);
						egl.glStencilFunc(AdaEGL11.GL_ALWAYS, 1, 1);
						egl.glStencilOp(AdaEGL11.GL_KEEP, AdaEGL11.GL_KEEP, AdaEGL11.GL_REPLACE);
						egl.glClear(AdaEGL11.GL_STENCIL_BUFFER_BIT);
						egl.glEnable(AdaEGL11.GL_ALPHA_TEST);
						egl.glAlphaFunc(AdaEGL11.GL_EQUAL, 1.0f);
						egl.glColorMask(false);
						break;
					case 3:
						// Draws only where the mask wrote 1 and leaves the stencil unchanged for
						// further clipped draws.
						egl.glStencilFunc(AdaEGL11.GL_EQUAL, 1, 1);
						egl.glStencilOp(AdaEGL11.GL_KEEP, AdaEGL11.GL_KEEP, AdaEGL11.GL_KEEP);
						egl.glDisable(AdaEGL11.GL_ALPHA_TEST);
						egl.glColorMask(true);
						break;
					case 4:
						egl.glDisable(AdaEGL11.GL_STENCIL_TEST);
						break;

						// Push/Pop
					case 20:
						egl.glPushMatrix();
						break;
					case 21:
						egl.glPopMatrix();
						break;

						// State
					case 22:
						egl.glTranslatef(cmd.arg1, cmd.arg2, 0);
						break;
					case 23:
						egl.glRotatef(cmd.arg1, 0, 0, 1);
						break;
					case 24:
						// Percent scale; e.g. arg1 150 and arg2 50 give 1.5 by 0.5.
						egl.glScalef(cmd.arg1 / 100f, cmd.arg2 / 100f, 1f);
						break;
					case 26:
						// Percent to fraction, e.g. 50 gives 0.5.
						alpha = cmd.arg1 / 100f;
						state.alpha = alpha;
						state.applyColor(egl);
						break;
					case 25:
					{
						// 3 = RGB components, otherwise a system color index
						if (cmd.arg1 == 3)
						{
							// Components come as 0..255; e.g. 255, 128, 0 gives 1.0, about 0.502,
							// 0.0.
							state.setRgba(cmd.arg2 / 255f, cmd.arg3 / 255f, cmd.arg4 / 255f, alpha);
							state.applyColor(egl);
						}
						else
						{
							// Any arg1 other than 3 lands here; setSystemColor passes 1.
							Color sysColor = GsConfig.getSystemColor(cmd.arg2);
							state.setRgba(sysColor.red, sysColor.green, sysColor.blue, alpha);
							state.applyColor(egl);
						}
						break;
					}

						// Draw
					case 10:
						SpriteImage.drawRect(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, AdaEGL11.GL_LINE_LOOP);
						break;
					case 15:
						SpriteImage.drawRect(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, AdaEGL11.GL_TRIANGLE_FAN);
						break;
					case 11:
						SpriteImage.drawCircle(egl, cmd.arg1, cmd.arg2, cmd.arg3, AdaEGL11.GL_LINE_LOOP);
						break;
					case 16:
						SpriteImage.drawCircle(egl, cmd.arg1, cmd.arg2, cmd.arg3, AdaEGL11.GL_TRIANGLE_FAN);
						break;
					case 30:
						// queueObjectAt stores its transform type here, so a negative type would
						// also take drawFrames.
						if (cmd.arg4 >= 0)
						{
							((SpriteImage) cmd.target).drawTransformed(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
						}
						else
						{
							((SpriteImage) cmd.target).drawFrames(egl, cmd.arg1);
						}
						break;
					case 31:
						((SpriteImage) cmd.target).drawNumber(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
						break;
					case 32:
						((SpriteImage) cmd.target).drawString(egl, (String) Utils.poolAt(cmd.arg1).getPayload(), cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
						break;
					case 60:
						// Uses whichever font is current at replay, such as one picked by an
						// earlier opcode 40.
						FontRenderer.getCurrent().drawString(egl, (String) cmd.target, cmd.arg1, cmd.arg2, cmd.arg3);
						break;
					case 61:
						FontRenderer.getCurrent().drawNumber(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
						break;
					case 62:
						((TextPainter) cmd.target).draw(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
						break;
					case 70:
						// A negative arg6 selects drawFrame; drawAnimationFrame sets it to -1.
						if (cmd.arg6 < 0)
						{
							((Animation) cmd.target).drawFrame(egl, cmd.arg1, cmd.arg2, cmd.arg3, (ObjectList) Utils.poolAt(cmd.arg7).getPayload());
						}
						else
						{
							((Animation) cmd.target).drawTransformed(egl, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6, (ObjectList) Utils.poolAt(cmd.arg7).getPayload());
						}
						break;
					case 40:
						// A font index of 0 keeps the current font
						if (cmd.arg1 > 0)
						{
							FontRenderer.select(cmd.arg1);
						}
						FontRenderer.getCurrent().setColors(cmd.arg2, cmd.arg3, cmd.arg4);
						break;

						// Custom dispatch
					case 90:
						// The runner gets the whole command and reads the fields queueCustom
						// filled.
						cmd.runner.drawCustom(egl, cmd);
						break;

					// Unknown opcodes are skipped.
					default:
						break;
				}
			}
		}
	}

	// === Factory methods ===

	public static void clear(int colorIndex)
	{
		// Only arg1 is set, the one field opcode 0 reads.
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 0;
		cmd.arg1 = colorIndex;
		layers[layer].add(cmd);
	}

	public static void setLayer(int z)
	{
		// Refuses layer 0 and anything above 16.
		if (z > MAX_LAYERS || z <= 0)
		{
			throw new IllegalArgumentException();
		}
		layer = z;
	}

	public static void setLayerVisible(int idx, boolean visible)
	{
		// No range check: idx must be 0..16. The change applies at the next execute, including to
		// commands already queued.
		layerVisible[idx] = visible;
	}

	public static void reset()
	{
		// Leaves layerVisible as it is.
		for (int i = 0; i < layers.length; i++)
		{
			layers[i].clear();
		}
		for (int i = 0; i < count; i++)
		{
			// Drop references held by the commands used since the last reset
			commandPool[i].runner = null;
			commandPool[i].target = null;
		}
		// The same command objects are handed out again from slot 0.
		count = 0;
		alpha = 1;
		state.setRgba(1f, 1f, 1f, alpha);
		// The next frame always starts on layer 1, whatever layer this one ended on.
		setLayer(1);

	}

	public static void enableStencil()
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 2;
		layers[layer].add(cmd);
	}

	public static void applyClip()
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 3;
		layers[layer].add(cmd);
	}

	public static void disableStencil()
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 4;
		layers[layer].add(cmd);
	}

	public static void pushMatrix()
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 20;
		layers[layer].add(cmd);
	}

	public static void popMatrix()
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 21;
		layers[layer].add(cmd);
	}

	// === State ===

	public static void translate(int dx, int dy)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 22;
		cmd.arg1 = dx;
		cmd.arg2 = dy;
		layers[layer].add(cmd);
	}

	public static void rotate(int angle)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 23;
		cmd.arg1 = angle;
		layers[layer].add(cmd);
	}

	public static void scale(int sx, int sy)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 24;
		cmd.arg1 = sx;
		cmd.arg2 = sy;
		layers[layer].add(cmd);
	}

	public static void setColor(int r, int g, int b)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 25;
		// 3 tells replay that arg2..arg4 are RGB components.
		cmd.arg1 = 3;
		cmd.arg2 = r;
		cmd.arg3 = g;
		cmd.arg4 = b;
		layers[layer].add(cmd);
	}

	public static void setSystemColor(int id)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 25;
		// Any value other than 3 marks arg2 as a system color index.
		cmd.arg1 = 1;
		cmd.arg2 = id;
		layers[layer].add(cmd);
	}

	public static void setAlpha(int value)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 26;
		cmd.arg1 = value;
		layers[layer].add(cmd);
	}

	public static void setFont(int font, int color1, int color2, int color3)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 40;
		cmd.arg1 = font;
		cmd.arg2 = color1;
		cmd.arg3 = color2;
		cmd.arg4 = color3;
		layers[layer].add(cmd);
	}

	// === Draw (internal opcodes exposed via factories) ===

	public static void drawCircle(int x, int y, int radius)
	{
		RenderCommand cmd = commandPool[count++];
		// Opcode 11 replays as SpriteImage.drawCircle with GL_LINE_LOOP.
		cmd.opcode = 11;
		cmd.arg1 = x;
		cmd.arg2 = y;
		cmd.arg3 = radius;
		layers[layer].add(cmd);
	}

	public static void drawRect(int x, int y, int width, int height)
	{
		RenderCommand cmd = commandPool[count++];
		// Opcode 10 replays as SpriteImage.drawRect with GL_LINE_LOOP.
		cmd.opcode = 10;
		cmd.arg1 = x;
		cmd.arg2 = y;
		cmd.arg3 = width;
		cmd.arg4 = height;
		layers[layer].add(cmd);
	}

	public static void fillCircle(int x, int y, int radius)
	{
		RenderCommand cmd = commandPool[count++];
		// Opcode 16 replays as drawCircle with GL_TRIANGLE_FAN.
		cmd.opcode = 16;
		cmd.arg1 = x;
		cmd.arg2 = y;
		cmd.arg3 = radius;
		layers[layer].add(cmd);
	}

	public static void fillRect(int x, int y, int width, int height)
	{
		RenderCommand cmd = commandPool[count++];
		// Opcode 15 replays as drawRect with GL_TRIANGLE_FAN.
		cmd.opcode = 15;
		cmd.arg1 = x;
		cmd.arg2 = y;
		cmd.arg3 = width;
		cmd.arg4 = height;
		layers[layer].add(cmd);
	}

	public static void drawNumber(int value, int x, int y, int alignMode)
	{
		RenderCommand cmd = commandPool[count++];
		// Replays with the font current at that point in replay order.
		cmd.opcode = 61;
		cmd.arg1 = value;
		cmd.arg2 = x;
		cmd.arg3 = y;
		cmd.arg4 = alignMode;
		layers[layer].add(cmd);
	}

	public static void drawTextPainter(TextPainter painter, int startLine, int lineCount, int x, int y)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 62;
		// reset nulls target, so the painter is only held until the next frame.
		cmd.target = painter;
		cmd.arg1 = startLine;
		cmd.arg2 = lineCount;
		cmd.arg3 = x;
		cmd.arg4 = y;
		layers[layer].add(cmd);
	}

	// === Number drawing (opcode 31) ===

	public static void queueImageNumber(SpriteImage image, int value, int letterSpacing, int x, int y, int alignMode)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 31;
		cmd.target = image;
		cmd.arg1 = value;
		cmd.arg2 = letterSpacing;
		cmd.arg3 = x;
		cmd.arg4 = y;
		cmd.arg5 = alignMode;
		layers[layer].add(cmd);
	}

	// === Object drawing (opcodes 30 and 32) ===

	public static void queueObject(SpriteImage image, int frameIndex)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 30;
		cmd.target = image;
		cmd.arg1 = frameIndex;
		cmd.arg4 = -1;
		layers[layer].add(cmd);
	}

	public static void queueObjectAt(SpriteImage image, int frameIndex, int x, int y, int transformType)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 30;
		cmd.target = image;
		cmd.arg1 = frameIndex;
		cmd.arg2 = x;
		cmd.arg3 = y;
		cmd.arg4 = transformType;
		layers[layer].add(cmd);
	}

	public static void queueImageString(SpriteImage image, String text, int letterSpacing, int x, int y, int alignMode)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 32;
		cmd.target = image;
		// The text goes into the Utils pool, and arg1 keeps its index for replay.
		cmd.arg1 = Utils.submitObject(text);
		cmd.arg2 = letterSpacing;
		cmd.arg3 = x;
		cmd.arg4 = y;
		cmd.arg5 = alignMode;
		layers[layer].add(cmd);
	}

	// === String drawing (opcode 60)

	public static void queueString(String text, int x, int y, int align)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 60;
		// Keeps the string in target itself, where queueImageString uses the pool.
		cmd.target = text;
		cmd.arg1 = x;
		cmd.arg2 = y;
		cmd.arg3 = align;
		layers[layer].add(cmd);
	}

	public static void drawAnimation(Animation anim, int frameIndex, int partIndex, int tick, int x, int y, int flip, ObjectList remap)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 70;
		cmd.target = anim;
		cmd.arg1 = frameIndex;
		cmd.arg2 = partIndex;
		cmd.arg3 = tick;
		cmd.arg4 = x;
		cmd.arg5 = y;
		// A negative flip takes the drawFrame path at replay, as the -1 from drawAnimationFrame
		// does.
		cmd.arg6 = flip;
		// The remap list is placed in the Utils pool, and arg7 holds its index.
		cmd.arg7 = Utils.submitObject(remap);
		layers[layer].add(cmd);
	}

	public static void drawAnimationFrame(Animation anim, int frameIndex, int tick, ObjectList remap)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 70;
		cmd.target = anim;
		cmd.arg1 = frameIndex;
		// arg4 and arg5 keep values from earlier uses; the drawFrame path doesn't read them.
		cmd.arg2 = -1;
		cmd.arg3 = tick;
		cmd.arg6 = -1;
		cmd.arg7 = Utils.submitObject(remap);
		layers[layer].add(cmd);
	}

	// General dispatch

	public static void queueCustom(CommandRunner runner, String name, int index, int x, int y, int width, int height, int alpha, int arg7, int arg6)
	{
		RenderCommand cmd = commandPool[count++];
		cmd.opcode = 90;
		cmd.runner = runner;
		// These fields are read only by the runner in opcode 90.
		cmd.name = name;
		cmd.index = index;
		cmd.x = x;
		cmd.y = y;
		cmd.width = width;
		cmd.height = height;
		cmd.alpha = alpha;
		// Parameters arrive as arg7 then arg6, and each is stored in the field of the same name.
		cmd.arg7 = arg7;
		cmd.arg6 = arg6;
		layers[layer].add(cmd);
	}
}
