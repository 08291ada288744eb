/*
 * Maps function calls from the script VM onto rendering, input, sound, save and data-table calls,
 * and owns the one script thread that makes those calls. invoke switches on the hash code of the
 * called name and reads its arguments by position from the Value array. It either acts and returns
 * null, or writes into the single shared result Value and returns that; a hash that no case
 * matches throws AnimationException with code 2. Custom draws are queued with pooled argument
 * handles, which drawCustom resolves later when the render queue runs them. Animation, FrameData,
 * Sprite and TextPainter objects pass between scripts and this class as Value payloads, and the
 * four script methods check the held thread's state before they act on it.
 */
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
    /** The stage's script thread */
    protected ScriptThread script;
    /** Shared holder for function results */
    protected Value result = new Value();
    /** Reference to the game state manager */
    protected GsManager gsManager;

    /**
     * Keeps the manager for the cases that reach stage clearing, gravity, properties, key and pen
     * enabling, loading display, restart, platform requests and exit. It is not checked for null,
     * so a null manager fails only when one of those cases runs.
     */
    public CommandRunner(GsManager gsManager) {
        this.gsManager = gsManager;
    }

    /**
     * Draws an animation frame. When part layers are given, each part is drawn
     * on its own layer; otherwise the whole frame is drawn at once.
     */
    private static void drawMulti(engine.Animation anim, int frameIndex, int[] partLayers, int tick, int x, int y, int flip, ObjectList remap) {
        // A null array means the animation has no per-part layers. An empty array still takes this
        // branch and draws nothing. Example: partLayers {2, 5} selects layer 2 and draws part 0,
        // then selects layer 5 and draws part 1.
        if (partLayers != null) {
            for (var i = 0; i < partLayers.length; ++i) {
                RenderCommands.setLayer(partLayers[i]);
                // The loop index is passed as the part index; the -1 below draws the whole frame
                // in one call.
                RenderCommands.drawAnimation(anim, frameIndex, i, tick, x, y, flip, remap);
            }
        } else {
            // This path makes no setLayer call, so the whole frame goes to whichever layer is
            // already selected.
            RenderCommands.drawAnimation(anim, frameIndex, -1, tick, x, y, flip, remap);
        }
    }

    /**
     * Main function dispatcher. Routes function calls from the script VM
     * to the appropriate subsystem. Only the hash code of the function
     * name is compared.
     */
    public Value invoke(ScriptThread caller, String name, Value[] args) {
        // Every case that returns a value returns the same result object. Its content is
        // overwritten by the next call that writes a result, so a caller that keeps a result must
        // copy it first. Cases that only act return null. Two names with equal hash codes would
        // run the same case.
        switch (name.hashCode()) {
            // args[1] is read with isTruthy, so any truthy Value shows the layer, not only a
            // boolean.
            case -2110871157:
                RenderCommands.setLayerVisible(args[0].getScalar(), args[1].isTruthy());
                return null;

            case -2065682373:
                DataTable.loadTable(args[0].getScalar(), args[1].getString());
                return null;

            case -2061096091:
                // substring takes a begin index and an exclusive end index: "abcdef" with 1 and 4
                // gives "bcd". An end below the begin index, or past the length, throws
                // StringIndexOutOfBoundsException.
                result.setString(args[0].getString().substring(args[1].getScalar(), args[2].getScalar()));
                return result;

            case -2055969699:
                // The new animation object goes to the script as a payload. Later cases get it
                // back by casting args[0].getPayload(), so any other payload in that slot throws
                // ClassCastException.
                result.setObject(new Animation(args[0].getString(), args[1].getScalar(), args[2].getScalar()));
                return result;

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
                // result object.
                String[] parts = Utils.split(args[0].getString(), args[1].getString());

                // The capacity is one more than the number of pieces, but only parts.length
                // entries are added.
                ObjectList list = new ObjectList(parts.length + 1);
                for (var i = 0; i < parts.length; ++i) {
                    list.add(new Value(parts[i]));
                }

                result.setList(list);
                return result;
            }

            case -1966667477:
                result.setNumber(Utils.randomInt(args[0].getScalar()));
                return result;

            case -1966667476:
                result.setNumber(Utils.nextRandom(args[0].getScalar(), args[1].getScalar()));
                return result;

            case -1934672952:
                ((Sprite) args[0].getPayload()).release();
                return null;

            case -1921341406:
                gsManager.clearStage(false);
                return null;

            case -1905666138:
                // The one-argument form always passes true as the second playBgm argument; the
                // next case takes that flag from args[1].
                MusicManager.playBgm(args[0].getString(), true);
                return null;

            case -1905666137:
                MusicManager.playBgm(args[0].getString(), args[1].isTruthy());
                return null;

            case -1819965287:
                // Key queries answer only for an active caller; otherwise they report no key
                // or false.
                if (caller.isActive()) {
                    // The value from firstActiveKey indexes keyNames directly. A code with no name
                    // entry gives null, and the result is then reset instead of keeping an older
                    // string.
                    String keyName = KeyState.keyNames[KeyState.firstActiveKey()];
                    if (keyName != null) {
                        result.setString(keyName);
                    } else {
                        result.reset();
                    }
                } else {
                    result.reset();
                }
                return result;

            case -1819965286:
                if (caller.isActive()) {
                    // The name is turned into a key code by getKeyByName before the query. An
                    // inactive caller gets false without KeyState being consulted.
                    result.setBoolean(KeyState.isKeyActive(KeyState.getKeyByName(args[0].getString())));
                } else {
                    result.setBoolean(false);
                }
                return result;

            case -1819965284:
                if (caller.isActive()) {
                    // args[1] and args[2] go to isRepeatDue unchanged, as its two scalar
                    // parameters.
                    result.setBoolean(KeyState.isRepeatDue(KeyState.getKeyByName(args[0].getString()), args[1].getScalar(), args[2].getScalar()));
                } else {
                    result.setBoolean(false);
                }
                return result;

            case -1759097887:
                RenderCommands.drawRect(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                return null;

            case -1700757821:
                ((Animation) args[0].getPayload()).attributes = null;
                return null;

            case -1700757819:
                ((Animation) args[0].getPayload()).setAttribute(args[1].getString(), args[2].getString());
                return null;

            case -1538362817:
                // This call and the case at -1042738811 both reach applyClip with no arguments, so
                // either name gives the same call.
                RenderCommands.applyClip();
                return null;

            case -1320569657:
                SaveData.removeValue(args[0].getString());
                return null;

            case -1315400471:
                result.setBoolean(AdaResource.resourceIsExist(args[0].getString()));
                return result;

            case -1233137423:
                // Each gravity axis has its own case, and each case reads one component from the
                // manager.
                result.setNumber(gsManager.getGravityX());
                return result;

            case -1233136462:
                result.setNumber(gsManager.getGravityY());
                return result;

            case -1233135501:
                result.setNumber(gsManager.getGravityZ());
                return result;

            case -1223786435: {
                String key = args[0].getString();
                // A missing property resets the result, so the previous call's content is not
                // returned.
                String property = gsManager.getProperty(key);
                if (property != null) {
                    result.setString(property);
                } else {
                    result.reset();
                }
                return result;
            }

            case -1220648455:
                // One truthy flag drives both key and pen input, so both are turned on or off
                // together.
                gsManager.setKeyEnable(args[0].isTruthy());
                gsManager.setPenEnable(args[0].isTruthy());
                return null;

            case -1163155950:
                // All global render, context, image, music, script and sound state is cleared
                // before System.gc(). This lets the dropped objects be reclaimed before
                // restartGame() starts the new game.
                GsManager.updateFrameTick();
                // updateFrameTick runs first, before any cache, playlist or table is cleared.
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
                // Unlike the key cases, this returns the activity flag itself instead of using it
                // to gate another query.
                result.setBoolean(caller.isActive());
                return result;

            case -1135134034:
                // Seven arguments are used, and args[1] must hold a FrameData payload. The next
                // case adds args[7] and args[8] to the same constructor.
                result.setObject(new TextPainter(args[0].getString(), (FrameData) args[1].getPayload(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar()));
                return result;

            case -1135134032:
                result.setObject(new TextPainter(args[0].getString(), (FrameData) args[1].getPayload(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar(),
                        args[7].getScalar(), args[8].getScalar()));
                return result;

            case -1045834073: {
                // Applies the setting to the key and to its paired key
                int keyCode = KeyState.getKeyByName(args[0].getString());
                boolean enabled = args[1].isTruthy();
                KeyState.setKeyState(keyCode, enabled);
                // actionForKey gives the paired key code, which receives the same enabled flag.
                KeyState.setKeyState(KeyState.actionForKey(keyCode), enabled);
                return null;
            }

            case -1042738811:
                RenderCommands.applyClip();
                return null;

            case -963870247: {
                // Compared with -136516173, args[1] and args[2] swap constructor positions and -1
                // fills the second position. 1527074345 builds the same object with the last flag
                // true.
                FrameData frameData = new FrameData(args[0].getString(), -1, args[2].getScalar(), args[1].getScalar(), false);
                result.setObject(frameData);
                return result;
            }

            case -903520643:
                ((Animation) args[0].getPayload()).tick = args[1].getScalar();
                return null;

            case -897212307:
                // The resource is loaded by the name in args[0], and triggerEvents gets -1 and
                // null attributes. The case at 1647024289 passes the animation object's own frame
                // index and attributes instead.
                engine.Animation.loadAnimation(args[0].getString()).triggerEvents(-1, null);
                return null;

            case -863633313:
                result.setBoolean(SaveData.exists());
                return result;

            case -804281613:
                result.setNumber(Utils.elapsedMillis());
                return result;

            case -764115704:
                ((Sprite) args[0].getPayload()).setSuspended(!args[1].isTruthy());
                return null;

            case -539909536:
                RenderCommands.disableStencil();
                return null;

            case -498610017:
                // The signal is reported only while the caller is active and no Sprite is
                // active; otherwise the result is 0.
                if (caller.isActive() && !Sprite.isActive()) {
                    result.setNumber(PointerTracker.getState());
                } else {
                    result.setNumber(0);
                }
                return result;

            case -455417496:
                // A null source string resets the result. The pattern and replacement strings are
                // not checked here.
                if (args[0].getString() != null) {
                    result.setString(Utils.replaceAll(args[0].getString(), args[1].getString(), args[2].getString()));
                } else {
                    result.reset();
                }
                return result;

            case -381918848:
                RenderCommands.fillRect(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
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
                // finished is read as stored; this case does not advance the animation.
                result.setBoolean(animation.finished);
                return result;
            }

            case -277064392:
                RenderCommands.pushMatrix();
                return null;

            case -237833651:
                // The calling thread is passed to onTick, and the number it returns becomes the
                // result.
                result.setNumber(((Sprite) args[0].getPayload()).onTick(caller));
                return result;

            case -236512321: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                result.setBoolean(painter.isMovieRunning());
                return result;
            }

            case -210896415:
                gsManager.exitGame();
                return null;

            case -185436285:
                // Four constructor forms are chosen by hash. The 4- and 6-argument forms start
                // with a string in args[0], and the 5- and 7-argument forms start with a scalar.
                result.setObject(new Sprite(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar()));
                return result;

            case -185436284:
                result.setObject(new Sprite(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar()));
                return result;

            case -185436283:
                result.setObject(new Sprite(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar()));
                return result;

            case -185436282:
                result.setObject(new Sprite(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), args[6].getScalar()));
                return result;

            case -136516173:
                // A fixed 0 and false fill the last two constructor positions.
                result.setObject(new FrameData(args[0].getString(), args[1].getScalar(), args[2].getScalar(), 0, false));
                return result;

            case -73412603: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                // The painter's own x and y fill the last two positions. The next case takes those
                // two values from args[3] and args[4] instead.
                RenderCommands.drawTextPainter(painter, args[1].getScalar(), args[2].getScalar(), painter.x, painter.y);
                return null;
            }

            case -73412601:
                RenderCommands.drawTextPainter((TextPainter) args[0].getPayload(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;

            case -61787980: {
                Animation animation = (Animation) args[0].getPayload();
                // The static scratch buffer and list are shared with other cases, so both are
                // cleared before they are filled. Without the clears, entries from an earlier call
                // would remain.
                IntList ints = engine.Animation.scratchBuffer;
                ObjectList objects = engine.Animation.scratchList;
                ints.clear();
                objects.clear();
                engine.Animation.loadAnimation(animation.resourceName).collectFrameEvents(ints, animation.frameIndex, animation.tick);
                // The collected ints are turned into entries of the scratch list, and that list is
                // set as the result.
                Utils.fillFromIntList(ints, objects);
                result.setList(objects);
                return result;
            }

            // Missing trailing arguments are set to 0 before queuing the custom draw
            case -44017977:
                // The entry point depends on how many arguments the script gave. For example, hash
                // -44017975 falls through every later case and zeroes args[3] through args[8],
                // keeping args[0] to args[2]. The args array must still have at least nine slots,
                // because every path writes and reads up to args[8].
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
                ObjectList layers = args[1].getArray();
                // The old array is replaced, not resized. An empty list gives an empty array, and
                // the per-layer draws then draw nothing. Each element must be a Value holding a
                // number.
                animation.partLayers = new int[layers.size()];
                for (var i = 0; i < layers.size(); i++) {
                    animation.partLayers[i] = ((Value) layers.get(i)).getScalar();
                }
                return null;
            }

            case 42310591:
                RenderCommands.translate(args[0].getScalar(), args[1].getScalar());
                return null;

            case 123695623:
                RenderCommands.pushMatrix();
                // Unlike the plain rectangle case, this draw sits between pushMatrix and
                // popMatrix.
                RenderCommands.drawRect(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                RenderCommands.popMatrix();
                return null;

            case 142479327:
                // The whole Value in args[1] goes to saveValue, not a scalar or string taken from
                // it.
                SaveData.saveValue(args[0].getString(), args[1]);
                return null;

            case 153060575:
                // The loaded value is assigned into the shared result, so the object returned is
                // still result.
                result.assign(SaveData.loadValue(args[0].getString()));
                return result;

            case 207089077:
                result.setNumber(Utils.currentSeconds());
                return result;

            case 212506438:
                // This form supplies all four setFont values from the script. The other two forms
                // fill the values they omit with -1.
                RenderCommands.setFont(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                return null;

            case 275521197:
                PointerTracker.moveTo(args[0].getScalar(), args[1].getScalar());
                return null;

            case 275521198:
                PointerTracker.updatePosition(args[0].getScalar(), args[1].getScalar(), args[2].isTruthy());
                return null;

            case 357096402:
                result.setBoolean(SaveData.selectRecord(args[0].getString()));
                return result;

            case 412644619:
                RenderCommands.setLayer(args[0].getScalar());
                return null;

            case 477813502:
                // Only a collection is requested here; unlike the restart case, no cache or table
                // is released.
                System.gc();
                return null;

            case 484543176:
                result.setBoolean(SaveData.saveAll());
                return result;

            case 517353726:
                // The array arguments are read after deref(), while the flag in args[3] is read
                // directly. The next case adds a second dereferenced array before the flag.
                DataTable.loadAllItems(args[0].getScalar(), args[1].getScalar(), args[2].deref().getArray(), args[3].isTruthy());
                return null;

            case 517353727:
                DataTable.loadFilteredItems(args[0].getScalar(), args[1].getScalar(), args[2].deref().getArray(), args[3].deref().getArray(), args[4].isTruthy());
                return null;

            case 589591483:
                RenderCommands.scale(args[0].getScalar(), args[1].getScalar());
                return null;

            case 593506246:
                result.setList(DataTable.loadKeyList(args[0].getScalar()));
                return result;

            case 681844558: {
                String request = args[0].getString();
                // The request string goes to the manager unchanged, and its boolean answer becomes
                // the result.
                result.setBoolean(gsManager.platformRequest(request));
                return result;
            }

            case 704152902:
                result.setNumber(PointerTracker.getLastX());
                return result;

            case 704153863:
                result.setNumber(PointerTracker.getLastY());
                return result;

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
                // Same buffer handling as the frame-event case, but collectFrameFlags fills the
                // ints.
                engine.Animation.loadAnimation(animation.resourceName).collectFrameFlags(ints, animation.frameIndex, animation.tick);
                Utils.fillFromIntList(ints, objects);
                result.setList(objects);
                return result;
            }

            case 867433675:
                GsConfig.setSystemColor(args[0].getScalar(), args[1].getScalar());
                return null;

            case 896593483:
                // toString() is used rather than getString(), so a Value of any kind can be
                // logged.
                Logger.log(args[0].toString());
                return null;

            case 908576697: {
                Animation animation = (Animation) args[0].getPayload();
                ObjectList objects = engine.Animation.scratchList;
                objects.clear();
                // getBounds gives an int array for the stored frame index, which fills the shared
                // scratch list once it is cleared.
                Utils.fillFromIntArray(engine.Animation.loadAnimation(animation.resourceName).getBounds(animation.frameIndex), objects);
                result.setList(objects);
                return result;
            }

            // Kind 4 holds a frame reference; otherwise the argument is plain text
            case 968341738:
                if (args[0].getKind() == 4) {
                    FrameData fd = (FrameData) args[0].getPayload();
                    // letterSpacing and mode come from the FrameData; the position comes from
                    // args[2] and args[3].
                    RenderCommands.queueImageString(SpriteImage.load(fd.name), args[1].getString(), fd.letterSpacing, args[2].getScalar(), args[3].getScalar(), fd.mode);
                } else {
                    RenderCommands.queueString(args[0].getString(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;

            case 968341739: {
                FrameData fd = (FrameData) args[0].getPayload();
                // Unlike the previous case, args[4] fills the last position instead of fd.mode.
                RenderCommands.queueImageString(SpriteImage.load(fd.name), args[1].getString(), fd.letterSpacing, args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;
            }

            case 1052606391: {
                Animation animation = (Animation) args[0].getPayload();
                // drawAnimationFrame takes no position or flip. advance runs after the draw, and
                // its boolean becomes the result.
                RenderCommands.drawAnimationFrame(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.tick, animation.attributes);
                result.setBoolean(animation.advance());
                return result;
            }

            case 1052606393: {
                Animation animation = (Animation) args[0].getPayload();
                // In this form animation.flip goes in the maxWidth position; the next case
                // takes that value from args[3] instead. Drawing runs before advance(), so the
                // frame shown is the one current on entry.
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.partLayers, animation.tick, args[1].getScalar(), args[2].getScalar(), animation.flip, animation.attributes);
                result.setBoolean(animation.advance());
                return result;
            }

            case 1052606394: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.partLayers, animation.tick, args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), animation.attributes);
                result.setBoolean(animation.advance());
                return result;
            }

            case 1053982825: {
                FrameData fd = (FrameData) args[0].getPayload();
                // The stored frame index is drawn; the next case takes the frame index from
                // args[1] instead.
                RenderCommands.queueObject(SpriteImage.load(fd.name), fd.frameIndex);
                return null;
            }

            case 1053982826:
                RenderCommands.queueObject(SpriteImage.load(((FrameData) args[0].getPayload()).name), args[1].getScalar());
                return null;

            case 1053982827: {
                FrameData fd = (FrameData) args[0].getPayload();
                // fd.mode fills the last position. The next case uses args[3] there when a frame
                // index is stored.
                RenderCommands.queueObjectAt(SpriteImage.load(fd.name), fd.frameIndex, args[1].getScalar(), args[2].getScalar(), fd.mode);
                return null;
            }

            case 1053982828: {
                FrameData fd = (FrameData) args[0].getPayload();
                // With a frame index of -1, the first script argument stands in for the frame index
                // and the stored mode fills the last position. Otherwise the stored frame index is
                // used and args[3] fills the last position.
                if (fd.frameIndex == -1) {
                    RenderCommands.queueObjectAt(SpriteImage.load(fd.name), args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), fd.mode);
                } else {
                    RenderCommands.queueObjectAt(SpriteImage.load(fd.name), fd.frameIndex, args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;
            }

            case 1053982829:
                // Every position after the image comes from args[1] to args[4], so the stored
                // frame index and mode are not used.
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
                // Measures the stored frame; the next case measures the frame index given in
                // args[1].
                result.setNumber(SpriteImage.load(fd.name).getFrameWidth(fd.frameIndex));
                return result;
            }

            case 1218276406:
                result.setNumber(SpriteImage.load(((FrameData) args[0].getPayload()).name).getFrameWidth(args[1].getScalar()));
                return result;

            case 1218290820: {
                FrameData fd = (FrameData) args[0].getPayload();
                // Measures the stored frame; the next case measures the frame index given in
                // args[1].
                result.setNumber(SpriteImage.load(fd.name).getFrameHeight(fd.frameIndex));
                return result;
            }

            case 1218290821:
                result.setNumber(SpriteImage.load(((FrameData) args[0].getPayload()).name).getFrameHeight(args[1].getScalar()));
                return result;

            case 1231986258: {
                Animation animation = (Animation) args[0].getPayload();
                // Same draw as 1052606391 but without advance, so the frame does not move on and
                // null is returned.
                RenderCommands.drawAnimationFrame(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.tick, animation.attributes);
                return null;
            }

            case 1231986260: {
                Animation animation = (Animation) args[0].getPayload();
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.partLayers, animation.tick, args[1].getScalar(), args[2].getScalar(), animation.flip, animation.attributes);
                return null;
            }

            case 1231986261: {
                Animation animation = (Animation) args[0].getPayload();
                // When there is no current index, the entry index comes from args[1] and every
                // later argument shifts by one place. Otherwise args[3] takes the position that
                // animation.flip fills in the shorter forms.
                if (animation.frameIndex == -1) {
                    drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.partLayers, animation.tick, args[2].getScalar(), args[3].getScalar(), animation.flip, animation.attributes);
                } else {
                    drawMulti(engine.Animation.loadAnimation(animation.resourceName), animation.frameIndex, animation.partLayers, animation.tick, args[1].getScalar(), args[2].getScalar(), args[3].getScalar(), animation.attributes);
                }
                return null;
            }

            case 1231986262: {
                Animation animation = (Animation) args[0].getPayload();
                // args[1] always replaces the stored frame index, and args[4] fills the position
                // that animation.flip fills in the shorter forms.
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.partLayers, animation.tick, args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), animation.attributes);
                return null;
            }

            case 1231986263: {
                Animation animation = (Animation) args[0].getPayload();
                // This form also replaces the stored tick with args[2], so the caller picks both
                // the frame and the tick.
                drawMulti(engine.Animation.loadAnimation(animation.resourceName), args[1].getScalar(), animation.partLayers, args[2].getScalar(), args[3].getScalar(), args[4].getScalar(), args[5].getScalar(), animation.attributes);
                return null;
            }

            case 1343431209: {
                TextPainter painter = (TextPainter) args[0].getPayload();
                result.setNumber(painter.getLineCount());
                return result;
            }

            // Sets or clears one bit of the referenced variable
            case 1388460607: {
                // Example: a stored 5 (binary 101) with bit 1 and a truthy args[2] gives 5 | 2 =
                // 7. A stored 5 with bit 0 and a falsy args[2] gives 5 & ~1 = 4. Java masks an int
                // shift count to its low five bits, so bit 33 acts as bit 1.
                int value = args[0].deref().getScalar();
                Value ref = args[0].deref();
                int bit = args[1].getScalar();
                ref.setNumber(!args[2].isTruthy() ? value & ~(1 << bit) : value | 1 << bit);
                return null;
            }

            case 1433735847:
                // Measures with the current font; the next case finds a font by the scalar in
                // args[0] first.
                result.setNumber(FontRenderer.getCurrent().measure(args[0].getString()));
                return result;

            case 1433735848:
                result.setNumber(FontRenderer.find(args[0].getScalar()).measure(args[1].getString()));
                return result;

            case 1442756237:
                SaveData.clearRecord();
                return null;

            case 1527074345: {
                // Identical to -963870247 except that the last constructor argument is true.
                FrameData frameData = new FrameData(args[0].getString(), -1, args[2].getScalar(), args[1].getScalar(), true);
                result.setObject(frameData);
                return result;
            }

            case 1562633074:
                MusicManager.setBgmVolume(args[0].getScalar());
                return null;

            case 1581860384: {
                FrameData fd = (FrameData) args[0].getPayload();
                // Drawn at position 0, 0 with the stored mode; the next case takes the position
                // from args[2] and args[3].
                RenderCommands.queueImageNumber(SpriteImage.load(fd.name), args[1].getScalar(), fd.letterSpacing, 0, 0, fd.mode);
                return null;
            }

            case 1581860386:
                // As in 968341738, kind 4 holds a frame reference. Any other kind is read as four
                // scalars for drawNumber.
                if (args[0].getKind() == 4) {
                    FrameData fd = (FrameData) args[0].getPayload();
                    RenderCommands.queueImageNumber(SpriteImage.load(fd.name), args[1].getScalar(), fd.letterSpacing, args[2].getScalar(), args[3].getScalar(), fd.mode);
                } else {
                    // drawNumber takes the four scalars directly, with no image.
                    RenderCommands.drawNumber(args[0].getScalar(), args[1].getScalar(), args[2].getScalar(), args[3].getScalar());
                }
                return null;

            case 1581860387: {
                FrameData fd = (FrameData) args[0].getPayload();
                // args[4] fills the last position in place of fd.mode.
                RenderCommands.queueImageNumber(SpriteImage.load(fd.name), args[1].getScalar(), fd.letterSpacing, args[2].getScalar(), args[3].getScalar(), args[4].getScalar());
                return null;
            }

            case 1601973143:
                MusicManager.stopBgm();
                return null;

            case 1647024289: {
                Animation animation = (Animation) args[0].getPayload();
                // Unlike -897212307, this passes the animation's current frame index and
                // attributes to triggerEvents.
                engine.Animation.loadAnimation(animation.resourceName).triggerEvents(animation.frameIndex, animation.attributes);
                return null;
            }

            case 1647024290:
                ((Animation) args[0].getPayload()).setFrame(args[1].getScalar());
                return null;

            case 1647745739:
                gsManager.hideLoading();
                return null;

            case 1663939677:
                // Only the first setFont position comes from the script, and -1 fills the other
                // three.
                RenderCommands.setFont(args[0].getScalar(), -1, -1, -1);
                return null;

            case 1675413508:
                // The image is loaded only for the effect of loading; the returned image is not
                // used.
                SpriteImage.load(args[0].getString());
                return null;

            case 1681701536:
                MusicManager.setSfxVolume(args[0].getScalar());
                return null;

            case 1714749573:
                MusicManager.stopSfx();
                return null;

            case 1757908724:
                // -1 fills the first setFont position, and the script's three values fill the
                // rest.
                RenderCommands.setFont(-1, args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 1761278759:
                RenderCommands.fillCircle(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 1878694584:
                // The one-argument form passes false as the second playSfx argument, unlike the
                // background-music case, which passes true. The next case takes the flag from
                // args[1].
                MusicManager.playSfx(args[0].getString(), false);
                return null;

            case 1878694585:
                MusicManager.playSfx(args[0].getString(), args[1].isTruthy());
                return null;

            case 1931033070:
                // Key state and pointer state are cleared together in one call.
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
                // Example: 6 and 1 test 6 & 2 = 2, giving true; 6 and 0 test 6 & 1 = 0, giving
                // false. The shift count is masked to five bits, as in 1388460607.
                result.setBoolean((args[0].getScalar() & 1 << args[1].getScalar()) != 0);
                return result;

            case 1969938920:
                RenderCommands.drawCircle(args[0].getScalar(), args[1].getScalar(), args[2].getScalar());
                return null;

            case 2058609991: {
                ObjectList objects = engine.Animation.scratchList;
                objects.clear();
                // Sprite bounds use the same shared scratch list as the animation bounds and event
                // cases, and it is cleared first.
                Utils.fillFromIntArray(((Sprite) args[0].getPayload()).getBounds(), objects);
                result.setList(objects);
                return result;
            }

            case 2065786574:
                RenderCommands.setSystemColor(args[0].getScalar());
                return null;

            case 2108175911:
                ((Sprite) args[0].getPayload()).setOffset(args[1].getScalar(), args[2].getScalar());
                return null;
        }

        // Reached only when no case matched. The unknown name goes into the message. A null name
        // would already have thrown NullPointerException at hashCode().
        throw new AnimationException(2, "Invalid function :" + name);
    }

    /**
     * Executes a custom rendering command from the render queue.
     * Handles nine-patch and scaled image rendering.
     */
    public void drawCustom(AdaEGL11 egl, RenderCommand command) {
        // Matched by hash code as in invoke; the name is one that was queued through queueCustom.
        switch (command.name.hashCode()) {
            case -1128444550: {
                // command.index is a pool handle from Utils.submit. The pooled Value must hold a
                // FrameData payload, or the cast throws ClassCastException.
                FrameData frameData = (FrameData) Utils.poolAt(command.index).getPayload();
                SpriteImage.drawScaled(egl, SpriteImage.load(frameData.name), command.x, command.y, command.width, command.height, command.alpha);
                break;
            }
            case -987316338: {
                FrameData frameData = (FrameData) Utils.poolAt(command.index).getPayload();
                // The nine-patch draw receives the same rectangle but no alpha, unlike the scaled
                // draw above.
                SpriteImage.drawNinePatch(egl, SpriteImage.load(frameData.name), command.x, command.y, command.width, command.height);
                break;
            }
            default:
                throw new AnimationException(3, "Don't find customDraw: " + command.name);
        }
    }

    /**
     * Pauses the script unless it is already paused.
     */
    public final void pauseScript() {
        // This guard makes a call with no script, or on a script that is already paused, do nothing.
        if (script != null && !script.isPaused()) {
            script.pause();
        }
    }

    /**
     * Starts the named script in a new thread with the given stack sizes.
     * Destroys any running script first.
     */
    public final void startScript(String scriptName, int callStackSize, int operandStackSize, int localsSize) {
        // Only a running script is destroyed; the field is replaced by the new script either way.
        if (script != null && script.isAlive()) {
            script.destroy();
        }

        // This runner, the three sizes and false are passed to the new thread, and start is called
        // only once the field holds it.
        script = ScriptThread.newThread(this, callStackSize, operandStackSize, localsSize, false);
        script.start(scriptName);
    }

    /**
     * Resumes the script if it is paused.
     */
    public final void resumeScript() {
        // With no script, or a script that is not paused, nothing happens.
        if (script != null && script.isPaused()) {
            script.resume();
        }
    }

    /**
     * Destroys the script if it is running.
     */
    public final void stopScript() {
        // The field is not cleared after destroy, so script still refers to the destroyed thread
        // until startScript replaces it.
        if (script != null && script.isAlive()) {
            script.destroy();
        }
    }

}
