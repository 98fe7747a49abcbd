package com.weltemex.ezpatch.af.af2021.preload.jokes.handb;

public class AFHBNums {
	public String expected;
	public short hit;
	public short blow;

	/**
	 * Expects num in 0..999999, and HitAndBlow.correct and rnc set first. Blow starts as the
	 * shared digit count; each positional match moves one to hit.
	 */
	public AFHBNums(int num){
		short[] rnc = new short[10];
		String tmp = String.valueOf(num);
		while(tmp.length() < 6) tmp = "0" + tmp;
		this.expected = tmp;
		for(int k=0;k<6;k++){
			rnc[Integer.parseInt(tmp.substring(k, k+1))]++;
		}
		for(int i=0;i<10;i++)
			this.blow += rnc[i]<HitAndBlow.rnc[i]?rnc[i]:HitAndBlow.rnc[i];
		for(int j=0;j<6;j++)
			if(tmp.substring(j, j+1).matches(HitAndBlow.correct.substring(j, j+1))){
				this.hit++;
				this.blow--;
			}
	}
}
