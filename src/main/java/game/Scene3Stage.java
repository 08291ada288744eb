package game;

import engine.GsConfig;
import engine.GsManager;

/**
 * This class is for the third and later game stages.
 */
public final class Scene3Stage extends ScriptStage
{
	/**
	 * Constructor.
	 * 
	 * @param manager Instance of the game manager.
	 */
	public Scene3Stage(GsManager manager)
	{
		super(manager);
		startScript(GsConfig.getString("sceneScript"),16,32,256);
	}
}
