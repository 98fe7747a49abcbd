/*
 * Counts elapsed seconds into static sec, checking every 50 ms and redrawing the game when it
 * changes; stops past 9999 or when interrupted.
 */
package com.weltemex.game.sweep.msweep;

public class Timer{

	public static short sec;
	Game game;
	Timer(Game game){
		this.game=game;
	}
	synchronized void Clock() {
		sec=0;
		long start=System.currentTimeMillis();
		short sec_old=-1;
		while(true){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
			long now=System.currentTimeMillis();

			sec=(short)((now-start)/1000);
			if(sec==sec_old) continue;
			if(9999<sec)break;
			sec_old=sec;
			game.Graphic();
		}
	}
}
