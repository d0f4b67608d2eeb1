/*
 * Supplies the Xmas game's settings through the config hook PinballActivity calls before building
 * the game; unset fields stay null.
 */
package se.valranor.pinball;

import java.io.IOException;

import se.valranor.pinball.common.PinballActivity;

public class PinballXmas extends PinballActivity {

	@Override
	public void setupPinballConfig(PinballGameConfig cfg) throws IOException {
		cfg.displayName = "Xmas Pinball";
		cfg.toplistCategory = "xmas";
		cfg.toplistName = "android";
		cfg.scene = "Xmas";
		cfg.gameType = "full";
	}
}
