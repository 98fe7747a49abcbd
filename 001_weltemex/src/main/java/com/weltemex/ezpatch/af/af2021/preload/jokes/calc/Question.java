/*
 * Generates one random arithmetic equation a op b = c and hides one of its three numbers, which
 * the player must supply. setCurrentIn shows the typed text in the hidden slot, check records and
 * judges the single answer, and toString renders the line with its result mark.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.calc;

import java.util.Random;

public class Question {
	static Random random = new Random();
	int[] nums = new int[3];
	char operation;
	int hidden;
	boolean checked;
	int userAns;
	boolean isRight;
	String current;
	
	public Question() {
		int rnd = random.nextInt(4);
		if(rnd == 0) {
			// +
			operation = '+';
			nums[0] = random.nextInt(100);
			nums[1] = random.nextInt(100);
			nums[2] = nums[0] + nums[1];
		} else if (rnd == 1) {
			// -
			operation = '-';
			// Subtraction is built from its answer, so the result 0..49 is never negative.
			nums[1] = random.nextInt(50);
			nums[2] = random.nextInt(50);
			nums[0] = nums[1] + nums[2];
		} else if (rnd == 2) {
			// *1-9
			operation = '*';
			if(random.nextBoolean()) {
				nums[0] = random.nextInt(99) + 1;
				nums[1] = random.nextInt(9) + 1;
			} else {
				nums[0] = random.nextInt(9) + 1;
				nums[1] = random.nextInt(99) + 1;
			}
			nums[2] = nums[0] * nums[1];
		} else if (rnd == 3) {
			// /
			operation = '/';
			if(random.nextBoolean()) {
				nums[1] = random.nextInt(99) + 1;
				nums[2] = random.nextInt(9) + 1;
			} else {
				nums[1] = random.nextInt(9) + 1;
				nums[2] = random.nextInt(9) + 1;
			}
			// Division is built backwards as divisor times quotient, so it divides exactly; the
			// quotient is 1..9.
			nums[0] = nums[1] * nums[2];
		}
		hidden = random.nextInt(3);
		checked = false;
		current = null;
	}
	public void setCurrentIn(String input) {
		current = input;
	}
	String get(String input) {
		if(input==null) {
			input = "??";
		}
		if(input.isEmpty()) {
			input = "??";
		}
		// e.g. 12*3=36 with hidden 2 and current "3" renders as 12*3=3; a null or empty input
		// shows ??.
		return (hidden == 0 ? input : Integer.toString(nums[0])) 
				+ operation
				+ (hidden == 1 ? input : Integer.toString(nums[1]))
				+ '='
				+ (hidden == 2 ? input : Integer.toString(nums[2]));
	}
	/**
	 * A second call throws, so each question is answered once.
	 */
	public void check(int val) {
		if(checked) {
			throw new IllegalStateException();
		} else {
			checked = true;
			userAns = val;
			current = Integer.toString(val);
			// Compares against the hidden number, whichever of the three slots it is.
			isRight = val==nums[hidden];
		}
	}
	@Override
	public String toString() {
		return " "
				+ (checked ? isRight ? "\u001B[31m○\u001B[m" : "\u001B[34m×\u001B[m" : "  ")
				+ " "
				+ get(current);
	}
}
