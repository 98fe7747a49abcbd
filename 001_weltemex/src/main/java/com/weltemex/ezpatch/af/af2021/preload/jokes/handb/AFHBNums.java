package com.weltemex.ezpatch.af.af2021.preload.jokes.handb;

public class AFHBNums {
	public String expected;
	public short hit;
	public short blow;

	/**
	 * Expects num in 0..999999, and HitAndBlow.correct and HitAndBlow.digitCounts set first. Blow
	 * starts as the shared digit count; each positional match moves one to hit.
	 */
	public AFHBNums(int num){
		short[] digitCounts = new short[10];
		String guess = String.valueOf(num);
		while(guess.length() < 6) guess = "0" + guess;
		this.expected = guess;
		for(int k=0;k<6;k++){
			digitCounts[Integer.parseInt(guess.substring(k, k+1))]++;
		}
		for(int i=0;i<10;i++)
			this.blow += digitCounts[i]<HitAndBlow.digitCounts[i]?digitCounts[i]:HitAndBlow.digitCounts[i];
		for(int j=0;j<6;j++)
			if(guess.substring(j, j+1).matches(HitAndBlow.correct.substring(j, j+1))){
				this.hit++;
				this.blow--;
			}
	}
}
