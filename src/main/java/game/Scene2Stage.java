package game;

import engine.GsConfig;
import engine.GsManager;

/**
 * This class is for the second game stage.
 */
public final class Scene2Stage extends ScriptStage
{
	/**
	 * Constructor.
	 * 
	 * @param manager Instance of the game manager.
	 */
	public Scene2Stage(GsManager manager)
	{
		super(manager);
		startScript(GsConfig.getString("sceneScript"),16,32,256);
	}
}
