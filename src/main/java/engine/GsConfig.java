/*
 * Reads and writes script globals held by ScriptThread through typed getters and setters, and
 * keeps a table of 64 Color slots. Getters fall back to false, 0 or null when the global is
 * absent. Every setter except setScriptObj loads one shared Value with the new content and then
 * passes that same instance to ScriptThread.setGlobal.
 */
package engine;

import engine.value.Color;
import engine.value.Value;

public final class GsConfig {
	/**
	 * Slot 0 starts as Color(0) and slot 1 as Color(16777215); any other slot is created as
	 * Color(0) the first time it is read or set. The slot must be 0..63 or the array access
	 * throws.
	 */
	private static Color[] systemColors;
	/**
	 * A single instance reused by setBoolean, setNumber, setObject and setString; each call
	 * overwrites its content before handing it on.
	 */
	private static Value scratchValue;

	static {
		GsConfig.systemColors = new Color[64];
		GsConfig.systemColors[0] = new Color(0);
		GsConfig.systemColors[1] = new Color(16777215);
		GsConfig.scratchValue = new Value();
	}

	public static boolean getBoolean(final String name) {
		final Value v = ScriptThread.getGlobal(name);
		// A missing global reads as false, so an unset flag and a false flag look the same to
		// callers.
		return (v != null) ? v.isTruthy() : false;
	}

	public static int getNumber(final String name) {
		final Value v = ScriptThread.getGlobal(name);
		// A missing global reads as 0, which cannot be told apart from a stored 0.
		return (v != null) ? v.getScalar() : 0;
	}

	public static Object getObject(final String name) {
		final Value v = ScriptThread.getGlobal(name);
		return (v != null) ? v.getPayload() : null;
	}

	public static Value getScriptObj(final String name) {
		return ScriptThread.getGlobal(name);
	}

	public static String getString(final String name) {
		final Value v = ScriptThread.getGlobal(name);
		return (v != null) ? v.getString() : null;
	}

	public static Color getSystemColor(final int slot) {
		if (GsConfig.systemColors[slot] == null) {
			GsConfig.systemColors[slot] = new Color(0);
		}
		return GsConfig.systemColors[slot];
	}

	public static void remove(final String name) {
		ScriptThread.removeGlobal(name);
	}

	public static void setBoolean(final String name, final boolean value) {
		GsConfig.scratchValue.setBoolean(value);
		ScriptThread.setGlobal(name, GsConfig.scratchValue);
	}

	public static void setNumber(final String name, final int value) {
		GsConfig.scratchValue.setNumber(value);
		ScriptThread.setGlobal(name, GsConfig.scratchValue);
	}

	public static void setObject(final String name, final Object value) {
		GsConfig.scratchValue.setObject(value);
		ScriptThread.setGlobal(name, GsConfig.scratchValue);
	}

	public static void setScriptObj(final String name, final Value value) {
		ScriptThread.setGlobal(name, value);
	}

	public static void setString(final String name, final String value) {
		GsConfig.scratchValue.setString(value);
		ScriptThread.setGlobal(name, GsConfig.scratchValue);
	}

	public static void setSystemColor(final int slot, final int argb) {
		if (GsConfig.systemColors[slot] == null) {
			GsConfig.systemColors[slot] = new Color(0);
		}
		// Changes the existing Color in place, so a reference returned earlier by getSystemColor
		// sees the new value.
		GsConfig.systemColors[slot].setFromArgb(argb);
	}
}
