/*
 * Defines the catalogue of jokes: each JokeID carries a JokeType saying where it acts, whether on
 * input, console output, file output, both outputs, an awaited task or the final result. Code that
 * routes output asks the type through isConOut and isFileOut, and the static jokes list offers the
 * IDs to choose from.
 */
package com.weltemex.ezpatch.af.af2021;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Joke {
	public static enum JokeID {
		None(JokeType.None),
		Unset(JokeType.None),
		GUI(JokeType.Input),
		LRM(JokeType.FileOutput),
		Rainbow(JokeType.ConOutput),
		StrDupe(JokeType.BothOutput),
		WeirdSort(JokeType.BothOutput),
		RandomSort(JokeType.BothOutput),
		Repeater(JokeType.BothOutput),
		W_H_A_T__T_H_E_(JokeType.BothOutput),
		LMAO(JokeType.BothOutput),
		uNrEaDaBlE(JokeType.BothOutput),
		FUCKINLARGE(JokeType.BothOutput),
		sosmol(JokeType.BothOutput),
		trevnI(JokeType.BothOutput),
		ThereIsNothingRight(JokeType.BothOutput),
		Snake(JokeType.MakeAwait),
		Sweep(JokeType.MakeAwait),
		HitAndBlow(JokeType.MakeAwait),
		Update(JokeType.MakeAwait),
		Unlock(JokeType.MakeAwait),
		Calc(JokeType.MakeAwait),
		Image(JokeType.MakeAwait),
		Purchase(JokeType.ChangeResult),
		;
		
		JokeType type;
		
		private JokeID(JokeType type) {
			this.type = type;
		}
		public JokeType getType() {
			return type;
		}
	}
	
	public enum JokeType {
		None,
		MakeAwait,
		ConOutput,
		FileOutput,
		BothOutput,
		Input,
		ChangeResult,
		;
		
		public boolean isConOut() {
			// BothOutput answers true here and in isFileOut, so those jokes apply to the console
			// and the file alike.
			return this.equals(ConOutput) | this.equals(BothOutput);
		}
		public boolean isFileOut() {
			return this.equals(FileOutput) | this.equals(BothOutput);
		}
	}
	
	/**
	 * Holds every ID except None and Unset, in declaration order, as a mutable ArrayList so
	 * callers may remove entries.
	 */
	public static List<JokeID> jokes = new ArrayList<>(
			Arrays.asList(JokeID.values()).stream().filter(t -> t==JokeID.None|t==JokeID.Unset?false:true).collect(Collectors.toList())
	);
}
