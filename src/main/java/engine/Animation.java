/*
 * Loads a binary animation resource into frames of layered keyframe tables, caches it in a
 * MemoryCache by resource name, and renders or queries it. loadAnimation is the entry point, and
 * it refreshes the last-used tick that isEvicted compares with GsManager's frame tick. drawFrame
 * finds each part's key for a tick and applies that key's interpolated offset, scale, rotation and
 * alpha to the GL matrix and color. It then draws a sprite image or recurses into a frame of this
 * or another animation. collectFrameEvents and collectFrameFlags walk the same nesting to gather
 * per-tick data, and triggerEvents visits every referenced image and animation.
 */
package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import engine.value.Cacheable;
import engine.value.MemoryCache;
import util.IntList;
import util.ObjectList;

import java.io.DataInputStream;

public final class Animation implements Cacheable {
	private static MemoryCache cache = new MemoryCache(262144, 524288);
	public static ObjectList scratchList;
	public static IntList scratchBuffer;
	private static float[] colorBuffer;
	private static int[] boundsBuffer;
	private int lastUsedTick;
	private String[] animationNames;
	int byteSize;
	private String[] imageNames;
	private Frame[] frames;
	private String resourceName;

	static {
		MemoryManager.register(cache);
		scratchList = new ObjectList();
		scratchBuffer = new IntList();
		colorBuffer = new float[16];
		boundsBuffer = new int[4];
	}

	/**
	 * Reads, in order, an int marker, the animation name count and names, the image name count and
	 * names, then the frame count and frames. Any failure is printed and rethrown as an
	 * AnimationException with code 1.
	 */
	private Animation(String name) {
		try {
			DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(name));
			// Format marker of the animation file
			if(stream.readInt() != 130) {
				throw new RuntimeException();
			} else {
				this.animationNames = new String[stream.readShort()];
				int index;
				for(index = 0; index < this.animationNames.length; ++index) {
					this.animationNames[index] = stream.readUTF();
					// The memory estimate per name grows with the name count: with 3 names each
					// adds (3<<1)+44 = 50, so 150 in total.
					int size = (this.animationNames.length << 1) + 44;
					this.byteSize += size;
					MemoryManager.ensureFree(size);
				}

				this.imageNames = new String[stream.readShort()];
				for(index = 0; index < this.imageNames.length; ++index) {
					this.imageNames[index] = stream.readUTF();
				}

				this.frames = new Frame[stream.readShort()];

				for(index = 0; index < this.frames.length; ++index) {
					this.frames[index] = new Frame(stream);
				}

				this.resourceName = name;
				stream.close();
			}
		} catch(Exception exception) {
			exception.printStackTrace(System.out);
			throw new AnimationException(1, "Don\'t load animation " + name);
		}
	}

	/**
	 * Returns the cached instance, or loads and caches a new one. Both paths stamp the current
	 * frame tick, so isEvicted stays false for the rest of this tick.
	 */
	public static Animation loadAnimation(String name) {
		Animation animation = (Animation)cache.get(name);
		if(animation == null) {
			animation = new Animation(name);
			animation.lastUsedTick = GsManager.getFrameTick();
			cache.add(animation);
		} else {
			animation.lastUsedTick = GsManager.getFrameTick();
		}

		return animation;
	}

	/**
	 * Looks the name up in a list of (original, replacement) pairs and returns the replacement if present.
	 */
	private static String remapName(String name, ObjectList remap) {
		// The first matching original wins, and a null or empty list returns the name unchanged.
		if(remap != null && remap.size() > 0) {
			for(int index = 0; index < remap.size(); index += 2) {
				if(name.equals(remap.get(index))) {
					return (String)remap.get(index + 1);
				}
			}

			return name;
		} else {
			return name;
		}
	}

	public static void releaseCache() {
		cache.clear();
	}

	public final int getDuration(int frameIndex) {
		return this.frames[frameIndex].duration;
	}

	/**
	 * Walks every key of the given frame, or of all frames when frameIndex is -1. A positive
	 * source type calls SpriteImage.load for image sourceType-1, a negative type recurses into a
	 * frame of animation -sourceType-1, and type 0 recurses into this animation's frame. Keys with
	 * a negative source index are skipped. Ticks are ignored, so every key is visited.
	 */
	public final void triggerEvents(int frameIndex, ObjectList remap) {
		for(int frame = 0; frame < this.frames.length; ++frame) {
			if(frameIndex == frame || frameIndex == -1) {
				for(int layer = 0; layer < this.frames[frame].parts.length; ++layer) {
					FloatTable[] parts = this.frames[frame].parts[layer];

					for(int part = 0; part < parts.length; ++part) {
						float[] values = parts[part].values;

						// Each key is an 11-float record: start tick, source type, source index,
						// x, y, scaleX, scaleY, rotation, alpha, tick offset and weight index.
						for(int offset = 0; offset < values.length; offset += 11) {
							int sourceType = (int)values[offset + 1];
							int sourceIndex = (int)values[offset + 2];
							if(sourceIndex >= 0) {
								if(sourceType > 0) {
									SpriteImage.load(remapName(this.imageNames[sourceType - 1], remap));
								} else if(sourceType != 0) {
									loadAnimation(remapName(this.animationNames[-sourceType - 1], remap)).triggerEvents(sourceIndex, remap);
								} else {
									this.triggerEvents(sourceIndex, remap);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * The matrix is pushed and restored only when an offset or flip is given. Flip 2 mirrors both
	 * axes, 4 only x, 6 only y, and any other nonzero value just translates.
	 */
	public final void drawTransformed(AdaEGL11 gl, int frameIndex, int partIndex, int tick, int x, int y, int flip, ObjectList remap) {
		boolean transformed = x != 0 || y != 0 || flip != 0;
		if(transformed) {
			gl.glPushMatrix();
			gl.glTranslatef((float)x, (float)y, 0.0F);
			switch(flip) {
				case 2:
					gl.glScalef(-1.0F, -1.0F, 1.0F);
					break;
				case 4:
					gl.glScalef(-1.0F, 1.0F, 1.0F);
					break;
				case 6:
					gl.glScalef(1.0F, -1.0F, 1.0F);
			}
		}

		this.drawFrame(gl, frameIndex, partIndex, tick, remap);
		if(transformed) {
			gl.glPopMatrix();
		}

	}

	public final void drawFrame(AdaEGL11 gl, int frameIndex, int partIndex, int tick, ObjectList remap) {
		// Layers are drawn in order, or only layer partIndex when it is not -1. Within a layer,
		// parts go from last to first, so part 0 is drawn last.
		for(int layer = 0; layer < this.frames[frameIndex].parts.length; ++layer) {
			if(partIndex == -1 || layer == partIndex) {
				FloatTable[] parts = this.frames[frameIndex].parts[layer];

				for(int part = parts.length - 1; part >= 0; --part) {
					int keyCount = parts[part].keyCount;
					int localTick;
					// Looping frames wrap the tick over the key count, and others hold on the last
					// key. With keyCount 8 and tick 19, a looping frame uses 3 and a non-looping
					// one uses 7.
					if(this.frames[frameIndex].looping && keyCount > 1) {
						localTick = tick % keyCount;
					} else {
						localTick = Math.min(tick, keyCount - 1);
					}

					int offset;
					// A negative offset means no key starts at or before localTick, so the part is
					// skipped.
					if((offset = parts[part].findIndex(localTick)) >= 0) {
						float[] values = parts[part].values;
						int keyStart = (int)values[offset];
						int sourceType = (int)values[offset + 1];
						int sourceIndex = (int)values[offset + 2];
						if(sourceIndex >= 0) {
							float x = values[offset + 3];
							float y = values[offset + 4];
							float scaleX = values[offset + 5];
							float scaleY = values[offset + 6];
							float rotation = values[offset + 7];
							float alpha = values[offset + 8];
							int tickOffset = (int)values[offset + 9];
							int weightIndex = (int)values[offset + 10];
							int elapsed = localTick - keyStart;
							// Twelve weights per key give a linear term and a half-squared term of
							// the ticks since the key started, for each of x, y, scaleX, scaleY,
							// rotation and alpha. With elapsed 4, a linear weight of 2 adds 8, and
							// a quadratic weight of 1 adds 1*16*0.5 = 8.
							if(weightIndex >= 0) {
								// Linear and quadratic change per tick for each of the six channels
								float[] weights = parts[part].weights;
								int squared = elapsed * elapsed;
								int next = weightIndex + 1;
								float weight = weights[weightIndex];
								if(weight != 0.0F) {
									x += weight * (float)elapsed;
								}

								if((weight = weights[next++]) != 0.0F) {
									x += weight * ((float)squared * 0.5F);
								}

								if((weight = weights[next++]) != 0.0F) {
									y += weight * (float)elapsed;
								}

								if((weight = weights[next++]) != 0.0F) {
									y += weight * ((float)squared * 0.5F);
								}

								if((weight = weights[next++]) != 0.0F) {
									scaleX += weight * (float)elapsed;
								}

								if((weight = weights[next++]) != 0.0F) {
									scaleX += weight * ((float)squared * 0.5F);
								}

								if((weight = weights[next++]) != 0.0F) {
									scaleY += weight * (float)elapsed;
								}

								if((weight = weights[next++]) != 0.0F) {
									scaleY += weight * ((float)squared * 0.5F);
								}

								if((weight = weights[next++]) != 0.0F) {
									rotation += weight * (float)elapsed;
								}

								if((weight = weights[next++]) != 0.0F) {
									rotation += weight * ((float)squared * 0.5F);
								}

								if((weight = weights[next++]) != 0.0F) {
									alpha += weight * (float)elapsed;
								}

								if((weight = weights[next]) != 0.0F) {
									alpha += weight * ((float)squared * 0.5F);
								}
							}

							gl.glPushMatrix();
							float red = 0.0F;
							float green = 0.0F;
							float blue = 0.0F;
							float baseAlpha = 0.0F;
							// The current GL color is saved and its alpha multiplied, e.g. 0.8 *
							// 0.5 = 0.4. It is restored after drawing so later parts are
							// unaffected.
							if(alpha != 1.0F) {
								gl.glGetFloatv(AdaEGL11.GL_CURRENT_COLOR, colorBuffer, 0);
								red = colorBuffer[0];
								green = colorBuffer[1];
								blue = colorBuffer[2];
								baseAlpha = colorBuffer[3];
								gl.glColor4f(red, green, blue, baseAlpha * alpha);
							}

							if(x != 0.0F || y != 0.0F) {
								gl.glTranslatef(x, y, 0.0F);
							}

							if(rotation != 0.0F) {
								gl.glRotatef(rotation, 0.0F, 0.0F, 1.0F);
							}

							if(scaleX != 1.0F || scaleY != 1.0F) {
								gl.glScalef(scaleX, scaleY, 0.0F);
							}

							if(sourceType <= 0) {
								(sourceType == 0?this:loadAnimation(remapName(this.animationNames[-sourceType - 1], remap))).drawFrame(gl, sourceIndex, -1, (this.frames[frameIndex].looping && keyCount > 1?localTick:tick) - keyStart + tickOffset, remap);
							} else {
								SpriteImage.load(remapName(this.imageNames[sourceType - 1], remap)).drawFrames(gl, sourceIndex);
							}

							if(alpha != 1.0F) {
								gl.glColor4f(red, green, blue, baseAlpha);
							}

							gl.glPopMatrix();
						}
					}
				}
			}
		}

	}

	/**
	 * Gathers event entries for a tick, recursing first into nested animation frames so child
	 * entries come before this frame's own. Child animations are looked up by their stored names,
	 * and image parts add nothing.
	 */
	public final void collectFrameEvents(IntList out, int frameIndex, int tick) {
		for(int layer = 0; layer < this.frames[frameIndex].parts.length; ++layer) {
			FloatTable[] parts = this.frames[frameIndex].parts[layer];

			for(int part = parts.length - 1; part >= 0; --part) {
				int keyCount = parts[part].keyCount;
				int localTick;
				if(this.frames[frameIndex].looping && keyCount > 1) {
					localTick = tick % keyCount;
				} else {
					localTick = Math.min(tick, keyCount - 1);
				}

				int offset;
				if((offset = parts[part].findIndex(localTick)) >= 0) {
					float[] values = parts[part].values;
					int keyStart = (int)values[offset];
					int sourceType = (int)values[offset + 1];
					int sourceIndex = (int)values[offset + 2];
					if(sourceIndex >= 0) {
						int tickOffset = (int)values[offset + 9];
						if(sourceType <= 0) {
							(sourceType == 0?this:loadAnimation(this.animationNames[-sourceType - 1])).collectFrameEvents(out, sourceIndex, (this.frames[frameIndex].looping && keyCount > 1?localTick:tick) - keyStart + tickOffset);
						}
					}
				}
			}
		}

		// Each header holds the tick above bit 6 and the number of following entries in the low 6 bits
		short[] events = this.frames[frameIndex].eventIndexes;
		int position = 0;

		// Headers must be in ascending tick order, because the scan stops at the first later tick
		// and copies only the first matching group. Header 5<<6|3 = 323 marks tick 5 with three
		// entries at positions 1 to 3, and the next header sits at 4.
		while(position < events.length) {
			int eventTick = events[position] >>> 6;
			int count = events[position] & 63;
			if(eventTick > tick) {
				break;
			}

			if(eventTick != tick) {
				position = position + count + 1;
				continue;
			}

			for(int entry = 0; entry < count; ++entry) {
				out.add(events[position + entry + 1]);
			}
			break;
		}

	}

	/**
	 * Uses the same recursion as collectFrameEvents, but each matching group adds records of five
	 * shorts.
	 */
	public final void collectFrameFlags(IntList out, int frameIndex, int tick) {
		for(int layer = 0; layer < this.frames[frameIndex].parts.length; ++layer) {
			FloatTable[] parts = this.frames[frameIndex].parts[layer];

			for(int part = parts.length - 1; part >= 0; --part) {
				int keyCount = parts[part].keyCount;
				int localTick;
				if(this.frames[frameIndex].looping && keyCount > 1) {
					localTick = tick % keyCount;
				} else {
					localTick = Math.min(tick, keyCount - 1);
				}

				int offset;
				if((offset = parts[part].findIndex(localTick)) >= 0) {
					float[] values = parts[part].values;
					int keyStart = (int)values[offset];
					int sourceType = (int)values[offset + 1];
					int sourceIndex = (int)values[offset + 2];
					if(sourceIndex >= 0) {
						int tickOffset = (int)values[offset + 9];
						if(sourceType <= 0) {
							(sourceType == 0?this:loadAnimation(this.animationNames[-sourceType - 1])).collectFrameFlags(out, sourceIndex, (this.frames[frameIndex].looping && keyCount > 1?localTick:tick) - keyStart + tickOffset);
						}
					}
				}
			}
		}

		// Each header holds the tick above bit 10 and the number of five-value records in the low 6 bits
		short[] flags = this.frames[frameIndex].flagEvents;
		int position = 0;

		// Header 2<<10|1 = 2049 marks tick 2 with one record, so five shorts follow and the next
		// header is at position 6. Bits 6 to 9 of a header are not read here.
		while(position < flags.length) {
			int flagTick = flags[position] >>> 10;
			int count = flags[position] & 63;
			if(flagTick > tick) {
				break;
			}

			if(flagTick != tick) {
				position = position + count * 5 + 1;
				continue;
			}

			for(int entry = 0; entry < count * 5; ++entry) {
				out.add(flags[position + entry + 1]);
			}
			break;
		}

	}

	public final boolean isLooping(int frameIndex) {
		return this.frames[frameIndex].looping;
	}

	/**
	 * Returns a shared static array that the next call overwrites, so copy it if it must outlive
	 * that call.
	 */
	public final int[] getBounds(int frameIndex) {
		short[] bounds = this.frames[frameIndex].bounds;
		boundsBuffer[0] = bounds[0];
		boundsBuffer[1] = bounds[1];
		boundsBuffer[2] = bounds[2];
		boundsBuffer[3] = bounds[3];
		return boundsBuffer;
	}

	@Override
	public final boolean equals(Object other) {
		return this.resourceName.equals(other);
	}

	@Override
	public final boolean isEvicted() {
		return this.lastUsedTick < GsManager.getFrameTick();
	}

	@Override
	public final int getMemorySize() {
		return this.byteSize;
	}

	@Override
	public final void dispose() {
		this.imageNames = null;
		this.animationNames = null;
		this.frames = null;
		this.byteSize = 0;
	}

	private final class Frame {
		public FloatTable[][] parts;
		public short[] bounds;
		public boolean looping;
		public int duration;
		public short[] eventIndexes;
		public short[] flagEvents;

		/**
		 * Fields are read in file order: layers of part tables, four bound shorts, the looping
		 * flag, duration, event shorts, then flag shorts.
		 */
		public Frame(DataInputStream stream) throws Exception {
			short layerCount = stream.readShort();
			this.parts = new FloatTable[layerCount][];

			for(int layer = 0; layer < layerCount; ++layer) {
				this.parts[layer] = new FloatTable[stream.readShort()];

				for(int part = 0; part < this.parts[layer].length; ++part) {
					this.parts[layer][part] = new FloatTable(Animation.this, stream);
				}
			}

			this.bounds = new short[4];

			for(int index = 0; index < 4; ++index) {
				this.bounds[index] = stream.readShort();
			}

			this.looping = stream.readBoolean();
			this.duration = stream.readShort();
			short eventCount = stream.readShort();
			this.eventIndexes = new short[eventCount];

			for(int index = 0; index < eventCount; ++index) {
				this.eventIndexes[index] = stream.readShort();
			}

			short flagCount = stream.readShort();
			this.flagEvents = new short[flagCount];

			for(int index = 0; index < flagCount; ++index) {
				this.flagEvents[index] = stream.readShort();
			}

		}
	}

	static final class FloatTable {

		public int keyCount;
		public float[] values;
		public float[] weights;

		/**
		 * Reads the key count, the record count (times 11 floats) and the weight floats, adding 4
		 * bytes per float to the owner's size estimate.
		 */
		public FloatTable(Animation owner, DataInputStream inp) throws Exception {
			this.keyCount = inp.readShort();
			this.values = new float[inp.readShort() * 11];
			owner.byteSize += values.length * 4;
			MemoryManager.ensureFree(values.length * 4);
			for (int i=0;i<values.length;i++) {
				this.values[i] = inp.readFloat();
			}
			this.weights = new float[inp.readShort()];
			owner.byteSize += weights.length * 4;
			MemoryManager.ensureFree(weights.length * 4);
			for (int i=0;i<weights.length;i++) {
				this.weights[i] = inp.readFloat();
			}
		}

		/**
		 * A linear scan over record start ticks returns the record starting exactly at val, else
		 * the last one starting before it. With starts 0, 5 and 10 and val 7, it returns 11, the
		 * record starting at 5. If the first start exceeds val, or there are no records, it
		 * returns -11.
		 */
		public final int findIndex(int val) {
			int i=0;
			for (;i<values.length;i+=11) {
				if (values[i] == val) return i;
				if (values[i] > val) break;
			}
			return i - 11;
		}
	}
}
