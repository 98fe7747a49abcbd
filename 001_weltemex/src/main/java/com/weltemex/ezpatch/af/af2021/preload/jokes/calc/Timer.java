/*
 * Counts down a round on its own thread, waking every 50 ms and acting only when the whole number
 * of elapsed seconds changes.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.calc;

public class Timer {
	CalcGame base;
	Thread baseThr;
	int limit;
	int left;//seconds
	public Timer(int limit, CalcGame core, Thread coreThr) {
		this.limit = limit;
		base = core;
		baseThr = coreThr;
	}
	synchronized void Clock() {
		int past = 0;
		long start = System.currentTimeMillis();
		int secOld = -1;
		while(true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			long current = System.currentTimeMillis();
			past = (int)((current-start)/1000);
			if(past==secOld) {
				continue;
			}
			secOld = past;
			left = limit - past;
			base.render();
			// left goes negative one second after the limit (limit 60 ends at 61 s); interrupting
			// the game thread makes KeyReader.getNext return 255.
			if(left < 0) {
				baseThr.interrupt();
				return;
			}
		}
	}
	public int getTimeLeft() {
		return left;
	}
}
