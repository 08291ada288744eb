/*
 * Hands the adapter layer a game.GameManager after setting the Agent global to 1 and Channel to
 * "1"; initModule does nothing.
 */
package emulator;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;

public class Emulator extends AdaApplication{
	
	@Override
	public AdaManager getAdaManager(AdaContext context) {
		engine.GsConfig.setNumber("Agent", 1);
		engine.GsConfig.setString("Channel", "1");
		return new game.GameManager(this, context);
	}

	@Override
	public void initModule() {
	}
}
