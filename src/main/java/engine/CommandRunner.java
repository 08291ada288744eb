package engine;

import adapter.AdaEGL11;
import adapter.AdaResource;
import engine.value.RenderCommand;
import engine.value.Value;
import app.sprite.Animation;
import app.sprite.FrameData;
import app.sprite.Logger;
import app.sprite.SaveData;
import app.sprite.Sprite;
import app.sprite.TextPainter;
import util.IntList;
import util.ObjectList;
import util.Utils;

/**
 * Dispatches engine function calls from the script VM to the
 * rendering, sound, input, save and UI systems.
 */
public class CommandRunner {
    /** Currently active popup overlay */
    protected ScriptThread popup;
    /** Shared holder for function results */
    protected Value stack = new Value();
    /** Reference to the game state manager */
    protected GsManager gsManager;

    public CommandRunner(GsManager gsManager) {
        // This manager serves the stage, gravity, property, input-enable, restart, exit, loading
        // and platform-request cases.
        this.gsManager = gsManager;
    }

    /**
     * Draws a text entry. When line layers are given, each line is drawn
     * on its own layer; otherwise the whole text is drawn at once.
     */
    private static void drawMulti(engine.Animation context, int id, int[] lineIndexes, int x, int y, int lineHeight, int maxWidth, ObjectList events) {
        // A non-null but empty array draws nothing. After the loop, the current layer stays at the
        // last index set and is not restored.
        if (lineIndexes != null) {
            for (var i = 0; i < lineIndexes.length; ++i) {
                RenderCommands.setLayer(lineIndexes[i]);
                // The loop index is passed as the line number; the -1 below draws the whole text
                // in one call.
                RenderCommands.drawTextAt(context, id, i, x, y, lineHeight, maxWidth, events);
            }
        } else {
            RenderCommands.drawTextAt(context, id, -1, x, y, lineHeight, maxWidth, events);
        }
    }

    /**
     * Main function dispatcher. Routes function calls from the script VM
     * to the appropriate subsystem. Only the hash code of the function
     * name is compared.
     */
    public Value invoke(ScriptThread callerPopup, String name, Value[] args) {
        // Every case that returns a value returns the same stack object. Its content is
        // overwritten by the next call that writes a result, so a caller that keeps a result must
        // copy it first. Cases that only act return null. Two names with equal hash codes would
        // run the same case.
        switch (name.hashCode()) {
            case -2110871157:
                RenderCommands.setLayerVisible(args[0].getScalar(), args[1].isTruthy());
                return null;

            case -2065682373:
                DataTable.loadTable(args[0].getScalar(), args[1].getString());
                return null;

            case -2061096091:
                // substring throws StringIndexOutOfBoundsException when start is negative, end
                // exceeds the length, or start is greater than end. The end is exclusive, so
                // "abcde" with 1 and 3 gives "bc".
                stack.setString(args[0].getString().substring(args[1].getScalar(), args[2].getScalar()));
                return stack;

            case -2055969699:
                stack.setObject(new Animation(args[0].getString(), args[1].getScalar(), args[2].getScalar()));
                return stack;

            case -2055444833:
                RenderCommands.popMatrix();
                return null;

            case -2055247305:
                Utils.seed(args[0].getScalar());
                return null;

            case -2055247304:
                Utils.seedRandom(args[0].getScalar(), args[1].getScalar());
                return null;

            case -2008248523:
                ((TextPainter) args[0].getPayload()).setMovie(args[1].getScalar(), args[2].getScalar());
                return null;

            case -2001811379: {
                // Each piece is wrapped in a new Value, so the list does not share the reused
                // stack object.
                String[] result = Utils.split(args[0].getString(), args[1].getString());

                ObjectList list = new ObjectList(result.length + 1);
                for (var i = 0; i < result.length; ++i) {
                    list.add(new Value(result[i]));
                }

                stack.setList(list);
                return stack;
            }

            case -1966667477:
                stack.setNumber(Utils.randomInt(args[0].getScalar()));
                return stack;

            case -1966667476:
                stack.setNumber(Utils.nextRandom(args[0].getScalar(), args[1].getScalar()));
                return stack;

            case -1934672952:
                ((Sprite) args[0].getPayload()).release();
                return null;

            case -1921341406:
                gsManager.clearStage(false);
                return null;

            case -1905666138:
                MusicManager.playBgm(args[0].getString(), true);
                return null;

            case -1905666137:
                MusicManager.playBgm(args[0].getString(), args[1].isTruthy());
                return null;

            case -1819965287:
                // Key queries answer only for an active caller popup; otherwise they report no key
                // or false.
                if (callerPopup.isActive()) {
                    String keyName = KeyState.keyNames[KeyState.firstActiveKey()];
                    // A key code can map to a null name, which resets the result instead of
                    // returning a string.
                    if (keyName != null) {
                        stack.setString(keyName);
                    } else {
                        stack.reset();
                    }
                } else {
                    stack.reset();
                }
                return stack;

            case -1819965286:
                if (callerPopup.isActive()) {
                    stack.setBoolean(KeyState.isKeyActive(KeyState.getKeyByName(args[0].getString())));
                } else {
                    stack.setBoolean(false);
                }
                return stack;

            case -1819965284:
                if (callerPopup.isActive()) {
                    stack.setBoolean(KeyState.isRepeatDue(KeyState.getKeyByName(args[0].getString()), args[1].getScalar(), args[2].getScalar()));
                } else {
                    stack.setBoolean(false);
                }
                return stack;

            case -1759097887:
                RenderCommands.drawImageSized(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                return null;

            case -1700757821:
                ((Animation) args[0].getPayload()).attributes = null;
                return null;

            case -1700757819:
                ((Animation) args[0].getPayload()).setAttribute(args[1].getString(), args[2].getString());
                return null;

            case -1538362817:
                RenderCommands.applyClip();
                return null;

            case -1320569657:
                SaveData.removeValue(args[0].getString());
                return null;

            case -1315400471:
                stack.setBoolean(AdaResource.resourceIsExist(args[0].getString()));
                return stack;

            case -1233137423:
                stack.setNumber(gsManager.getGravityX());
                return stack;

            case -1233136462:
                stack.setNumber(gsManager.getGravityY());
                return stack;

            case -1233135501:
                stack.setNumber(gsManager.getGravityZ());
                return stack;

            case -1223786435: {
                String key = args[0].getString();
                String property = gsManager.getProperty(key);
                if (property != null) {
                    stack.setString(property);
                } else {
                    stack.reset();
                }
                return stack;
            }

            case -1220648455:
                // One flag drives both key and pen input.
                gsManager.setKeyEnable(args[0].isTruthy());
                gsManager.setPenEnable(args[0].isTruthy());
                return null;

            case -1163155950:
                // All global render, context, image, music, popup and sound state is cleared
                // before System.gc(). This lets the dropped objects be reclaimed before
                // restartGame() starts the new game.
                GsManager.updateFrameTick();
                RenderCommands.reset();
                engine.Animation.releaseCache();
                SpriteImage.clearCache();
                MusicManager.clearPlaylist();
                ScriptThread.reset();
                DataTable.clearTables();
                System.gc();
                gsManager.restartGame();
                return null;

            case -1149837685:
                RenderCommands.clear(args[0].getScalar());
                return null;

            case -1144064034:
                stack.setBoolean(callerPopup.isActive());
                return stack;

            case -1135134034:
                stack.setObject(new TextPainter(args[0].getString(), (FrameData) args[1].getPayload(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar()));
                return stack;

            case -1135134032:
                stack.setObject(new TextPainter(args[0].getString(), (FrameData) args[1].getPayload(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar(),
                        args[7].getScalar(), args[8].getScalar()));
                return stack;

            case -1045834073: {
                // Applies the setting to the key and to its paired key
                int keyCode = KeyState.getKeyByName(args[0].getString());
                boolean enabled = args[1].isTruthy();
                KeyState.setKeyState(keyCode, enabled);
                KeyState.setKeyState(KeyState.actionForKey(keyCode), enabled);
                return null;
            }

            case -1042738811:
                RenderCommands.applyClip();
                return null;

            case -963870247: {
                // Script arguments 1 and 2 reach the constructor in swapped order. This case and
                // 1527074345 differ only in the final flag.
                FrameData frameData = new FrameData(args[0].getString(), -1, args[2].getScalar(), args[1].getScalar(), false);
                stack.setObject(frameData);
                return stack;
            }

            case -903520643:
                ((Animation) args[0].getPayload()).frame = args[1].getScalar();
                return null;

            case -897212307:
                engine.Animation.loadAnimation(args[0].getString()).triggerEvents(-1, null);
                return null;

            case -863633313:
                stack.setBoolean(SaveData.exists());
                return stack;

            case -804281613:
                stack.setNumber(Utils.elapsedMillis());
                return stack;

            case -764115704:
                ((Sprite) args[0].getPayload()).setSuspended(!args[1].isTruthy());
                return null;

            case -539909536:
                RenderCommands.disableStencil();
                return null;

            case -498610017:
                // The signal is reported only while the caller popup is active and no Sprite is
                // active; otherwise the result is 0.
                if (callerPopup.isActive() && !Sprite.isActive()) {
                    stack.setNumber(PointerTracker.getState());
                } else {
                    stack.setNumber(0);
                }
                return stack;

            case -455417496:
                // A null source string resets the result instead of reaching replaceAll.
                if (args[0].getString() != null) {
                    stack.setString(Utils.replaceAll(args[0].getString(), args[1].getString(), args[2].getString()));
                } else {
                    stack.reset();
                }
                return stack;

            case -381918848:
                RenderCommands.drawImageTintedSized(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                return null;

            case -371755117:
                RenderCommands.setAlpha(args[0].getScalar());
                return null;

            case -371755115:
                RenderCommands.setColor(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case -361008073:
                RenderCommands.enableStencil();
                return null;

            case -327869828: {
                Animation animation = (Animation) args[0].getPayload();
                stack.setBoolean(animation.finished);
                return stack;
            }

            case -277064392:
                RenderCommands.pushMatrix();
                return null;

            case -237833651:
                stack.setNumber(((Sprite) args[0].getPayload()).onTick(callerPopup));
                return stack;

            case -236512321: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                stack.setBoolean(painter.isMovieRunning());
                return stack;
            }

            case -210896415:
                gsManager.exitGame();
                return null;

            case -185436285:
                stack.setObject(new Sprite(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar()));
                return stack;

            case -185436284:
                stack.setObject(new Sprite(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar()));
                return stack;

            case -185436283:
                stack.setObject(new Sprite(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar()));
                return stack;

            case -185436282:
                stack.setObject(new Sprite(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar()));
                return stack;

            case -136516173:
                stack.setObject(new FrameData(args[0].getString(), args[1].getScalar(), args[2].getScalar(), 0, false));
                return stack;

            case -73412603: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                RenderCommands.drawTextPainter(painter, args[1].getScalar(), args[2].getScalar(), painter.align, painter.padding);
                return null;
            }

            case -73412601:
                RenderCommands.drawTextPainter((TextPainter) args[0].getPayload(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;

            case -61787980: {
                Animation animation = (Animation) args[0].getPayload();
                // Both buffers are static and shared with other cases, so they are cleared before
                // filling. The returned list is the same object every time, and its contents
                // change on the next call that fills objectBuffer.
                IntList ints = engine.Animation.scratchBuffer;
                ObjectList objects = engine.Animation.scratchList;
                ints.clear();
                objects.clear();
                engine.Animation.loadAnimation(animation.resourceName).collectFrameEvents(ints, animation.currentIndex, animation.frame);
                Utils.fillFromIntList(ints, objects);
                stack.setList(objects);
                return stack;
            }

            // Missing trailing arguments are set to 0 before queuing the custom draw
            case -44017977:
                // The cases from here to -44017969 fall through on purpose. Entering at one case
                // zeroes its own slot and every later slot up to args[8], so they must stay in
                // this order. For example, entering at -44017973 keeps args[1] to args[4] and
                // zeroes args[5] to args[8]. Every entry reads or writes args[8], so args needs
                // nine elements even when the script passed fewer.
                args[1].setNumber(0);
            case -44017976:
                args[2].setNumber(0);
            case -44017975:
                args[3].setNumber(0);
            case -44017974:
                args[4].setNumber(0);
            case -44017973:
                args[5].setNumber(0);
            case -44017972:
                args[6].setNumber(0);
            case -44017971:
                args[7].setNumber(0);
            case -44017970:
                args[8].setNumber(0);
            case -44017969:
                // Only pool handles from Utils.submit are queued. drawCustom later reads a
                // payload through Utils.poolAt(command.index) and casts it to FrameData. The
                // queued name must match one of drawCustom's cases, or drawing fails with error
                // code 3.
                RenderCommands.queueCustom(this, args[0].getString(), Utils.submit(args[1]), Utils.submit(args[2]), Utils.submit(args[3]), Utils.submit(args[4]), Utils.submit(args[5]),
                        Utils.submit(args[6]), Utils.submit(args[7]), Utils.submit(args[8]));
                return null;

            case -2838769: {
                Animation animation = (Animation) args[0].getPayload();
                ObjectList lines = args[1].getArray();
                // The old array is replaced, not resized. An empty list gives an empty array, and
                // the multi-line draws then draw nothing. Each element must be a Value holding a
                // number.
                animation.frameEnds = new int[lines.size()];
                for (var i = 0; i < lines.size(); i++) {
                    animation.frameEnds[i] = ((Value) lines.get(i)).getScalar();
                }
                return null;
            }

            case 42310591:
                RenderCommands.translate(args[0].getScalar(), args[1].getScalar());
                return null;

            case 123695623:
                // The push and pop are paired, so this call leaves the matrix stack at the same
                // depth it had on entry.
                RenderCommands.pushMatrix();
                RenderCommands.drawImageSized(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                RenderCommands.popMatrix();
                return null;

            case 142479327:
                SaveData.saveValue(args[0].getString(), args[1]);
                return null;

            case 153060575:
                stack.assign(SaveData.loadValue(args[0].getString()));
                return stack;

            case 207089077:
                stack.setNumber(Utils.currentSeconds());
                return stack;

            case 212506438:
                RenderCommands.setFont(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                return null;

            case 275521197:
                PointerTracker.moveTo(args[0].getScalar(), args[1].getScalar());
                return null;

            case 275521198:
                PointerTracker.updatePosition(args[0].getScalar(), args[1].getScalar(), args[2].isTruthy());
                return null;

            case 357096402:
                stack.setBoolean(SaveData.selectRecord(args[0].getString()));
                return stack;

            case 412644619:
                RenderCommands.setLayer(args[0].getScalar());
                return null;

            case 477813502:
                System.gc();
                return null;

            case 484543176:
                stack.setBoolean(SaveData.saveAll());
                return stack;

            case 517353726:
                DataTable.loadAllItems(args[0].getScalar(), args[1].getScalar(), args[2].deref().getArray(), args[3].isTruthy());
                return null;

            case 517353727:
                DataTable.loadFilteredItems(args[0].getScalar(), args[1].getScalar(), args[2].deref().getArray(), args[3].deref().getArray(), args[4].isTruthy());
                return null;

            case 589591483:
                RenderCommands.scale(args[0].getScalar(), args[1].getScalar());
                return null;

            case 593506246:
                stack.setList(DataTable.loadKeyList(args[0].getScalar()));
                return stack;

            case 681844558: {
                String request = args[0].getString();
                stack.setBoolean(gsManager.platformRequest(request));
                return stack;
            }

            case 704152902:
                stack.setNumber(PointerTracker.getLastX());
                return stack;

            case 704153863:
                stack.setNumber(PointerTracker.getLastY());
                return stack;

            case 757325680:
                gsManager.showLoading();
                return null;

            case 779566484:
                ((Sprite) args[0].getPayload()).setAttribute(args[1].getString(), args[2].getString());
                return null;

            case 834866618:
                ((Sprite) args[0].getPayload()).setSounds(new String[]{null, args[1].getString(), null, args[2].getString(), null});
                return null;

            case 856725942: {
                Animation animation = (Animation) args[0].getPayload();
                IntList ints = engine.Animation.scratchBuffer;
                ObjectList objects = engine.Animation.scratchList;
                ints.clear();
                objects.clear();
                // This case follows the same shared-buffer rule as the fill case above; only the
                // filling method differs.
                engine.Animation.loadAnimation(animation.resourceName).collectFrameFlags(ints, animation.currentIndex, animation.frame);
                Utils.fillFromIntList(ints, objects);
                stack.setList(objects);
                return stack;
            }

            case 867433675:
                GsConfig.setSystemColor(args[0].getScalar(), args[1].getScalar());
                return null;

            case 896593483:
                Logger.log(args[0].toString());
                return null;

            case 908576697: {
                Animation animation = (Animation) args[0].getPayload();
                // Only objectBuffer is cleared here, because the ints come straight from the
                // context's own list.
                ObjectList objects = engine.Animation.scratchList;
                objects.clear();
                Utils.fillFromIntArray(engine.Animation.loadAnimation(animation.resourceName).getBounds(animation.currentIndex), objects);
                stack.setList(objects);
                return stack;
            }

            // Kind 4 holds a frame reference; otherwise the argument is plain text
            case 968341738:
                if (args[0].getKind() == 4) {
                    FrameData fd = (FrameData) args[0].getPayload();
                    RenderCommands.queueNamedObject(SpriteImage.load(fd.name), args[1].getString(), fd.depth, args[2].getScalar(), args[3].getScalar(), fd.height);
                } else {
                    RenderCommands.queueString(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;

            case 968341739: {
                FrameData fd = (FrameData) args[0].getPayload();
                RenderCommands.queueNamedObject(SpriteImage.load(fd.name), args[1].getString(), fd.depth, args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;
            }

            case 1052606391: {
                Animation animation = (Animation) args[0].getPayload();
                RenderCommands.drawTextSimple(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frame, animation.attributes);
                // Drawing comes before advance(), so the frame drawn is the one current on entry.
                // The returned boolean is advance()'s result.
                stack.setBoolean(animation.advance());
                return stack;
            }

            case 1052606393: {
                Animation animation = (Animation) args[0].getPayload();
                // In this form animation.duration goes in the maxWidth position; the next case
                // takes that value from args[3] instead. Drawing runs before advance(), so the
                // frame shown is the one current on entry.
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frameEnds, animation.frame, args[1].getScalar(), args[2].getScalar(), animation.duration, animation.attributes);
                stack.setBoolean(animation.advance());
                return stack;
            }

            case 1052606394: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frameEnds, animation.frame, args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), animation.attributes);
                stack.setBoolean(animation.advance());
                return stack;
            }

            case 1053982825: {
                FrameData fd = (FrameData) args[0].getPayload();
                RenderCommands.queueObject(SpriteImage.load(fd.name), fd.width);
                return null;
            }

            case 1053982826:
                RenderCommands.queueObject(SpriteImage.load(((FrameData) args[0].getPayload()).name), args[1].getScalar());
                return null;

            case 1053982827: {
                FrameData fd = (FrameData) args[0].getPayload();
                RenderCommands.queueObjectAt(SpriteImage.load(fd.name), fd.width, args[1].getScalar(), args[2].getScalar(), fd.height);
                return null;
            }

            case 1053982828: {
                FrameData fd = (FrameData) args[0].getPayload();
                // With a width of -1, the first script argument stands in for the width and the
                // frame's own height fills the last position. Otherwise the stored width is used
                // and args[3] fills the last position.
                if (fd.width == -1) {
                    RenderCommands.queueObjectAt(SpriteImage.load(fd.name), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), fd.height);
                } else {
                    RenderCommands.queueObjectAt(SpriteImage.load(fd.name), fd.width, args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;
            }

            case 1053982829:
                RenderCommands.queueObjectAt(SpriteImage.load(((FrameData) args[0].getPayload()).name), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;

            case 1158881375:
                FontRenderer.create(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 1176175184:
                MusicManager.playLayer(args[0].getScalar(), args[1].getString(), args[2].isTruthy());
                return null;

            case 1218276405: {
                FrameData fd = (FrameData) args[0].getPayload();
                stack.setNumber(SpriteImage.load(fd.name).getFrameWidth(fd.width));
                return stack;
            }

            case 1218276406:
                stack.setNumber(SpriteImage.load(((FrameData) args[0].getPayload()).name).getFrameWidth(args[1].getScalar()));
                return stack;

            case 1218290820: {
                FrameData fd = (FrameData) args[0].getPayload();
                stack.setNumber(SpriteImage.load(fd.name).getFrameHeight(fd.width));
                return stack;
            }

            case 1218290821:
                stack.setNumber(SpriteImage.load(((FrameData) args[0].getPayload()).name).getFrameHeight(args[1].getScalar()));
                return stack;

            case 1231986258: {
                Animation animation = (Animation) args[0].getPayload();
                RenderCommands.drawTextSimple(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frame, animation.attributes);
                return null;
            }

            case 1231986260: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frameEnds, animation.frame, args[1].getScalar(), args[2].getScalar(), animation.duration, animation.attributes);
                return null;
            }

            case 1231986261: {
                Animation animation = (Animation) args[0].getPayload();
                // When there is no current index, the entry index comes from args[1] and every
                // later argument shifts by one place. Otherwise args[3] takes the position that
                // animation.duration fills in the shorter forms.
                if (animation.currentIndex == -1) {
                    drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.frameEnds, animation.frame, args[2].getScalar(), args[3].getScalar(), animation.duration, animation.attributes);
                } else {
                    drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.currentIndex, animation.frameEnds, animation.frame, args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), animation.attributes);
                }
                return null;
            }

            case 1231986262: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.frameEnds, animation.frame, args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), animation.attributes);
                return null;
            }

            case 1231986263: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.frameEnds, args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), animation.attributes);
                return null;
            }

            case 1343431209: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                stack.setNumber(painter.getLineCount());
                return stack;
            }

            // Sets or clears one bit of the referenced variable
            case 1388460607: {
                // The old value is read before the write. For example, setting bit 1 of 5 (binary
                // 101) gives 7, and clearing bit 0 of 5 gives 4. A falsy args[2] clears the bit.
                // Java uses only the low five bits of a shift count, so bit 32 acts as bit 0.
                int value = args[0].deref().getScalar();
                Value ref = args[0].deref();
                int bit = args[1].getScalar();
                ref.setNumber(!args[2].isTruthy() ? value & ~(1 << bit) : value | 1 << bit);
                return null;
            }

            case 1433735847:
                stack.setNumber(FontRenderer.getCurrent().measure(args[0].getString()));
                return stack;

            case 1433735848:
                stack.setNumber(FontRenderer.find(args[0].getScalar()).measure(args[1].getString()));
                return stack;

            case 1442756237:
                SaveData.clearRecord();
                return null;

            case 1527074345: {
                FrameData frameData = new FrameData(args[0].getString(), -1, args[2].getScalar(), args[1].getScalar(), true);
                stack.setObject(frameData);
                return stack;
            }

            case 1562633074:
                MusicManager.setBgmVolume(args[0].getScalar());
                return null;

            case 1581860384: {
                FrameData fd = (FrameData) args[0].getPayload();
                RenderCommands.queueObjectSized(SpriteImage.load(fd.name), args[1].getScalar(), fd.depth, 0, 0, fd.height);
                return null;
            }

            case 1581860386:
                // As in 968341738, kind 4 holds a frame reference. Any other kind is read as four
                // scalars for drawImageBatch.
                if (args[0].getKind() == 4) {
                    FrameData fd = (FrameData) args[0].getPayload();
                    RenderCommands.queueObjectSized(SpriteImage.load(fd.name), args[1].getScalar(), fd.depth, args[2].getScalar(), args[3].getScalar(), fd.height);
                } else {
                    RenderCommands.drawImageBatch(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;

            case 1581860387: {
                FrameData fd = (FrameData) args[0].getPayload();
                RenderCommands.queueObjectSized(SpriteImage.load(fd.name), args[1].getScalar(), fd.depth, args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;
            }

            case 1601973143:
                MusicManager.stopBgm();
                return null;

            case 1647024289: {
                Animation animation = (Animation) args[0].getPayload();
                engine.Animation.loadAnimation(animation.resourceName).triggerEvents(animation.currentIndex, animation.attributes);
                return null;
            }

            case 1647024290:
                ((Animation) args[0].getPayload()).setFrame(args[1].getScalar());
                return null;

            case 1647745739:
                gsManager.hideLoading();
                return null;

            case 1663939677:
                RenderCommands.setFont(args[0].getScalar(), -1, -1, -1);
                return null;

            case 1675413508:
                SpriteImage.load(args[0].getString());
                return null;

            case 1681701536:
                MusicManager.setSfxVolume(args[0].getScalar());
                return null;

            case 1714749573:
                MusicManager.stopSfx();
                return null;

            case 1757908724:
                RenderCommands.setFont(-1, args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 1761278759:
                RenderCommands.drawImageTinted(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 1878694584:
                MusicManager.playSfx(args[0].getString(), false);
                return null;

            case 1878694585:
                MusicManager.playSfx(args[0].getString(), args[1].isTruthy());
                return null;

            case 1931033070:
                KeyState.clearAllKeys();
                PointerTracker.resetState();
                return null;

            case 1945563347:
                ((Sprite) args[0].getPayload()).paint();
                return null;

            case 1949015247:
                RenderCommands.rotate(args[0].getScalar());
                return null;

            case 1949573066:
                // Tests one bit of args[0]: 6 with bit 1 gives true, and 6 with bit 0 gives false.
                // The shift count wraps modulo 32, as in the bit setter.
                stack.setBoolean((args[0].getScalar() & 1 << args[1].getScalar()) != 0);
                return stack;

            case 1969938920:
                RenderCommands.drawImage(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 2058609991: {
                // This returns the shared objectBuffer, so the bounds list is replaced by the next
                // call that fills that buffer.
                ObjectList objects = engine.Animation.scratchList;
                objects.clear();
                Utils.fillFromIntArray(((Sprite) args[0].getPayload()).getBounds(), objects);
                stack.setList(objects);
                return stack;
            }

            case 2065786574:
                RenderCommands.setSystemColor(args[0].getScalar());
                return null;

            case 2108175911:
                ((Sprite) args[0].getPayload()).setOffset(args[1].getScalar(), args[2].getScalar());
                return null;
        }

        // Any name whose hash code matches no case ends here with error code 2.
        throw new AnimationException(2, "Invalid function :" + name);
    }

    /**
     * Executes a custom rendering command from the render queue.
     * Handles nine-patch and scaled image rendering.
     */
    public void drawCustom(AdaEGL11 egl, RenderCommand command) {
        switch (command.name.hashCode()) {
            case -1128444550: {
                FrameData frameData = (FrameData) Utils.poolAt(command.index).getPayload();
                SpriteImage.drawScaled(egl, SpriteImage.load(frameData.name), command.x, command.y, command.width, command.height, command.alpha);
                break;
            }
            case -987316338: {
                FrameData frameData = (FrameData) Utils.poolAt(command.index).getPayload();
                SpriteImage.drawNinePatch(egl, SpriteImage.load(frameData.name), command.x, command.y, command.width, command.height);
                break;
            }
            default:
                // An unmatched name fails here at draw time, not when it was queued.
                throw new AnimationException(3, "Don't find customDraw: " + command.name);
        }
    }

    /**
     * Pauses the popup unless it is already paused.
     */
    public final void pausePopup() {
        // This guard makes a call with no popup, or on a popup that is already paused, do nothing.
        if (popup != null && !popup.isPaused()) {
            popup.pause();
        }
    }

    /**
     * Shows a popup overlay with the given text.
     * Dismisses any showing popup first.
     */
    public final void showPopup(String text, int width, int height, int y) {
        // Only a showing popup is dismissed; the field is replaced by the new popup either way.
        if (popup != null && popup.isAlive()) {
            popup.destroy();
        }

        popup = ScriptThread.newThread(this, width, height, y, false);
        popup.start(text);
    }

    /**
     * Resumes the popup if it is paused.
     */
    public final void resumePopup() {
        // With no popup, or a popup that is not paused, nothing happens.
        if (popup != null && popup.isPaused()) {
            popup.resume();
        }
    }

    /**
     * Hides the active popup if it is currently showing.
     */
    public final void hidePopup() {
        if (popup != null && popup.isAlive()) {
            popup.destroy();
        }
    }

}
