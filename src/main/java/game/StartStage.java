package game;

import engine.GsConfig;
import engine.GsManager;

/**
 * This class is for the initial game stage.
 */
public final class StartStage extends ScriptStage
{
	/**
	 * Constructor.
	 * 
	 * @param manager Instance of the game manager.
	 */
	public StartStage(GsManager manager)
	{
		super(manager);
		startScript(GsConfig.getString("sceneScript"),16,32,256);
	}
}
