/*
 * Holds three values, a bomb flag, a FlagState starting at Normal and a short bomb count starting
 * at 0, each read and written only through package-private accessors.
 */
package com.weltemex.game.sweep.msweep;

public class Field{
	private boolean isBomb;
	/**
	 * Opend 0, Normal 1
	 */
	private FlagState state;
	private short bombAround;
	Field(){
		isBomb=false;
		state=FlagState.Normal;
		bombAround=0;
	}
	Field(boolean bomb){
		isBomb = bomb;
		state = FlagState.Normal;
		bombAround = 0;
	}
	void setBomb(boolean bomb) {
		isBomb=bomb;
	}
	void setBombAround(short around) {
		bombAround=around;
	}
	void setFlagState(FlagState fs) {
		state = fs;
	}

	boolean isBomb() {
		return isBomb;
	}
	FlagState flagState(){
		return state;
	}
	short bombsAround(){
		return bombAround;
	}
}
