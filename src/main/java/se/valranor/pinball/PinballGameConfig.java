/*
 * Mutable holder of the strings that configure one pinball game variant.
 */
package se.valranor.pinball;

public class PinballGameConfig {
	public String displayName, toplistName, toplistCategory, scene, gameLogicExtra, gameType, menuGraphics, marketLink;
}
