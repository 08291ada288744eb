package engine;

/**
 * Mapping from key code to key index and key returns status
 */
public final class KeyState {
  /**
   * Slots 1-8 and 10-21 name physical keys and 30-36 name actions. All other slots stay null. The
   * per-key arrays below are also sized 40, so any index from keyToIndex or actionForKey fits
   * them.
   */
  public static final String[] keyNames = new String[40];
  static private int[]     keyCodes;
  static private int[]     actionKeyPairs;
  static private boolean[] pressed;
  static private boolean[] held;
  static private short[]   pressTime;

  static {
    keyNames[1] = "Key_Up";
    keyNames[2] = "Key_Down";
    keyNames[3] = "Key_Left";
    keyNames[4] = "Key_Right";
    keyNames[5] = "Key_Center";
    keyNames[6] = "Key_SoftLeft";
    keyNames[7] = "Key_SoftRight";
    keyNames[8] = "Key_Delete";
    keyNames[10] = "Key_Num0";
    keyNames[11] = "Key_Num1";
    keyNames[12] = "Key_Num2";
    keyNames[13] = "Key_Num3";
    keyNames[14] = "Key_Num4";
    keyNames[15] = "Key_Num5";
    keyNames[16] = "Key_Num6";
    keyNames[17] = "Key_Num7";
    keyNames[18] = "Key_Num8";
    keyNames[19] = "Key_Num9";
    keyNames[20] = "Key_Star";
    keyNames[21] = "Key_Shap";

    keyNames[30] = "Act_Up";
    keyNames[31] = "Act_Down";
    keyNames[32] = "Act_Left";
    keyNames[33] = "Act_Right";
    keyNames[34] = "Act_Confirm";
    keyNames[35] = "Act_Cancel";
    keyNames[36] = "Act_Fire";

    KeyState.pressed = new boolean[40];
    KeyState.held = new boolean[40];
    KeyState.pressTime = new short[40];
  }

  /**
   * Returns the lowest index that is pressed or held. Slot 0 is never named, so 0 also means no
   * key is active.
   */
  public static int firstActiveKey() {
    for (byte i = 0; i < KeyState.pressed.length; ++i) {
      if (KeyState.pressed[i] || KeyState.held[i]) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Search key name index by key name
   * @param keyName key name
   * @return key index, or 0 if not found
   */
  public static int getKeyByName(String keyName) {
    String[] names = KeyState.keyNames;
    int hash = keyName.hashCode();
    // Starts at 1 so that 0 can mean not found. Only hash codes are compared, not the strings.
    for (byte i = 1; i < names.length; i++) {
      if (names[i] != null && names[i].hashCode() == hash) {
        return i;
      }
    }
    return 0;
  }

  /**
   * A release clears held only once the timer has passed 1, which happens after isRepeatDue has
   * reported the press. A tap released before the next check therefore still counts once.
   */
  public static void setKeyState(int keyIndex, boolean keyState) {
    KeyState.pressed[keyIndex] = keyState;
    if (keyState) {
      KeyState.held[keyIndex] = true;
      KeyState.pressTime[keyIndex] = 1;
    }
    else {
      if (KeyState.pressTime[keyIndex] > 1) {
        KeyState.held[keyIndex] = false;
        KeyState.pressTime[keyIndex] = 0;
      }
    }
  }

  public static void setKeyMaps(int[] keys, int[] map) {
    keyCodes = keys;
    actionKeyPairs = map;
  }

  public static boolean isKeyActive(int keyIndex) {
    return KeyState.pressed[keyIndex] || KeyState.held[keyIndex];
  }

  /* true on the first press, then every repeatStepTime ticks once firstDelayTime has passed */
  public static boolean isRepeatDue(
      int keyIdx, int firstDelayTime, int repeatStepTime) {
    // With firstDelayTime 10 and repeatStepTime 3, this is true at time 1 (then set to 2), then at
    // 13, 16, 19 and so on. repeatStepTime must be nonzero.
    if (pressed[keyIdx] || held[keyIdx]) {
      short time = pressTime[keyIdx];
      if (time > firstDelayTime &&
          (time - firstDelayTime) % repeatStepTime == 0) {
        return true;
      }
      else if (time == 1) {
        pressTime[keyIdx] = 2;
        return true;
      }
    }
    return false;
  }

  /**
   * The first code maps to 1 (Key_Up), and 0 means the code is unknown.
   */
  public static int keyToIndex(int keyCode) {
    for (int i = 0; i < keyCodes.length; i++) {
      if (keyCode == keyCodes[i]) {
        return i + 1;
      }
    }
    return 0;
  }

  public static void clearAllKeys() {
    for (int i = 0; i < pressed.length; i++) {
      pressed[i] = false;
      held[i] = false;
      pressTime[i] = 0;
    }
  }

  /**
   * Holds two codes per action. Pair n gives 30 + n, so codes in slots 4 or 5 give 32 (Act_Left).
   * The length must be even.
   */
  public static int actionForKey(int keyCode) {
    for (int i = 0; i < actionKeyPairs.length; i += 2) {
      if (keyCode == actionKeyPairs[i] || keyCode == actionKeyPairs[i + 1]) {
        return i / 2 + 30;
      }
    }
    return 0;
  }

  /**
   * A timer at 1 is left for isRepeatDue to move to 2.
   */
  public static void advanceHoldTimers() {
    for (int i = 0; i < pressTime.length; ++i) {
      if (pressTime[i] > 1) {
        ++pressTime[i];
      }
    }
  }

  public static void clearHeld() {
    for (int i = 0; i < held.length; ++i) {
      held[i] = false;
    }
  }

}
