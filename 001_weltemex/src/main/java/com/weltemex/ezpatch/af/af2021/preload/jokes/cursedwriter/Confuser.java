/*
 * Maps a joke ID to a string transformer that scrambles text; each call builds a fresh function,
 * so per-instance state such as the Rainbow colour position or a Random is not shared between
 * callers. IDs without a case here get the identity function.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.cursedwriter;

import com.weltemex.ezpatch.af.af2021.Joke;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

public class Confuser {
	public static Function<String, String> get(Joke.JokeID joke) {
		Function<String, String> formatter;
		switch(joke) {
		case LRM:
			// Before each character a coin flip decides whether to insert an invisible
			// left-to-right mark (U+200E), so the text looks the same but differs by code point.
			formatter = new Function<String, String>() {
				Random random = new Random();
				@Override
				public String apply(String t) {
					char[] chars = t.toCharArray();
					boolean flag = true;
					StringBuilder result = new StringBuilder();
					for(char c : chars) {
						if(!flag) {
							result.append(c);
							flag = false;
							continue;
						}
						if(random.nextBoolean()) {
							result.append('\u200e');
						}
						result.append(c);
					}
					return result.toString();
				}
			};
			break;
		case Rainbow:
			// Cycles six ANSI colours, one per character; loop persists across apply calls, so
			// consecutive strings continue the cycle, and each result ends with a colour reset.
			formatter = new Function<String, String>() {
				private short loop = 0;
				private String[] esc = new String[] {
						"\u001B[00;31m",
						"\u001B[00;35m",
						"\u001B[00;34m",
						"\u001B[00;36m",
						"\u001B[00;32m",
						"\u001B[00;33m",
				};
				@Override
				public String apply(String t) {
					char[] chars = t.toCharArray();
					StringBuilder result = new StringBuilder();
					for(char c : chars) {
						result.append(esc[loop] + c);
						loop++;
						if(loop == esc.length) {
							loop = 0;
						}
					}
					result.append("\u001B[00m");
					return result.toString();
				}
			};
			break;
		case StrDupe:
			// After appending a character, one time in ten the index jumps by -10..+10 before the
			// loop's increment, repeating earlier text or skipping ahead; it is clamped at 0.
			formatter = s -> {
				StringBuilder sb = new StringBuilder();
				Random random = new Random();
				char[] cs = s.toCharArray();
				for(int i=0; i<cs.length; i++) {
					sb.append(cs[i]);
					if(random.nextInt(10)==0) {
						i += random.nextInt(21)-10;
					}
					if(i<0) {
						i=0;
					}
				}
				return sb.toString();
			};
			break;
		case WeirdSort:
			// Sorts characters by code value, e.g. "banana" becomes "aaabnn".
			formatter = s -> {
				List<Character> list = new ArrayList<Character>(s.length());
				for(char c : s.toCharArray()) {
					list.add(c);
				}
				Collections.sort(list);
				StringBuilder result = new StringBuilder();
				list.forEach(result::append);
				return result.toString();
			};
			break;
		case RandomSort:
			// Shuffles the characters with Collections' default random source.
			formatter = s -> {
				List<Character> list = new ArrayList<Character>(s.length());
				for(char c : s.toCharArray()) {
					list.add(c);
				}
				Collections.shuffle(list);
				StringBuilder result = new StringBuilder();
				list.forEach(result::append);
				return result.toString();
			};
			break;
		case Repeater:
			// One character in ten is repeated extra times until a 1-in-20 draw stops it, about 19
			// extra copies on average.
			formatter = new Function<String, String>() {
				Random random = new Random();
				@Override
				public String apply(String t) {
					StringBuilder sb = new StringBuilder();
					char[] chars = t.toCharArray();
					for(int i=0; i<chars.length; i++) {
						sb.append(chars[i]);
						if(random.nextInt(10)==0) {
							while(random.nextInt(20) != 0) {
								sb.append(chars[i]);
							}
						}
					}
					return sb.toString();
				}
			};
			break;
		case W_H_A_T__T_H_E_:
			// Puts a space after every character, including the last, so "ab" becomes "a b ".
			formatter = new Function<String, String>() {
				@Override
				public String apply(String t) {
					StringBuilder sb = new StringBuilder(t.length()*2);
					for(char c : t.toCharArray()) {
						sb.append(c).append(' ');
					}
					return sb.toString();
				}
			};
			break;
		case LMAO:
			// After each character appends w while a 1-in-4 stop draw fails, about three per
			// character on average.
			formatter = new Function<String, String>() {
				Random random = new Random();
				@Override
				public String apply(String t) {
					StringBuilder sb = new StringBuilder(t.length() * 8);
					for(char c : t.toCharArray()) {
						sb.append(c);
						while(random.nextInt(4) != 0) {
							sb.append("w");
						}
					}
					return sb.toString();
				}
			};
			break;
		case uNrEaDaBlE:
			// Alternates case starting with upper, so "hello" becomes "HeLlO"; every character,
			// spaces included, advances the alternation.
			formatter = s -> {
				boolean trigger = false;
				StringBuilder result = new StringBuilder(s.length());
				for (char c : s.toCharArray()) {
					result.append(trigger ? Character.toLowerCase(c) : Character.toUpperCase(c));
					trigger = !trigger;
				}
				return result.toString();
			};
			break;
		case FUCKINLARGE:
			formatter = t -> t.toUpperCase();
			break;
		case sosmol:
			formatter = t -> t.toLowerCase();
			break;
		case trevnI:
			// Reverses the string; StringBuilder.reverse keeps surrogate pairs in order.
			formatter = s -> new StringBuilder(s).reverse().toString();
			break;
		case ThereIsNothingRight:
			formatter = s -> {
				char[] chars = s.toCharArray();
				StringBuilder sb = new StringBuilder();
				for(char c : chars) {
					// Shifts every char code up by one, e.g. "abc" becomes "bcd".
					sb.append((char) (c+1));
				}
				return sb.toString();
			};
			break;
		default:
			// Covers None, Unset, GUI, the MakeAwait games and Purchase, which leave text
			// unchanged.
			formatter = s -> s;
			break;
		}
		return formatter;
	}
}
