/*
 * Names the four states a Field's flag state can take.
 */
package com.weltemex.game.sweep.msweep;

public enum FlagState {
	Opened,
	Normal,
	Flag,
	Question,
	;
}
