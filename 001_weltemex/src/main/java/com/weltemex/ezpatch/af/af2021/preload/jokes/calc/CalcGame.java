/*
 * Runs a timed mental-arithmetic quiz in the terminal and returns how many answers were right.
 * start spawns a KeyReader thread that queues key codes and a Timer thread that redraws once a
 * second, while the calling thread consumes keys, edits the typed number and checks answers. Both
 * the game thread and the timer thread call render, and the Timer ends the round by interrupting
 * the game thread.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.calc;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;

import java.util.ArrayList;
import java.util.List;

import org.jline.terminal.Terminal;

public class CalcGame {
	Terminal terminal;
	int qCount;
	int time;
	List<Question> questions;
	int index = 0;
	Timer timer;
	public CalcGame(int qc, int t, Terminal terminal) {
		this.terminal = terminal;
		if(qc < 1) {
			throw new IllegalArgumentException(String.valueOf(qc));
		}
		if(t < 1) {
			throw new IllegalArgumentException(String.valueOf(t));
		}
		qCount = qc;
		time = t;
		questions = new ArrayList<Question>(qCount);
		for(int i=0; i<qCount; i++) {
			questions.add(new Question());
		}
	}
	public int start() {
		KeyReader reader = new KeyReader(terminal, this);
		Thread th1 = new Thread(reader::checkKey);
		th1.start();
		timer = new Timer(time, this, Thread.currentThread());
		Thread th2 = new Thread(timer::Clock);
		th2.start();
		// -1 marks an empty entry; digits build a non-negative number.
		int buffer = -1;
		while (true) {
			questions.get(index).setCurrentIn(buffer==-1 ? null : Integer.toString(buffer));
			render();
			int key = reader.getNext();
			// 255 comes from getNext when the timer interrupts this thread, ending the round
			// before all questions are answered.
			if(key == 255) {
				break;
			} else {
				// Enter (-1) or Backspace (-2) with nothing typed is ignored.
				if(key < 0 & buffer==-1) {
					continue;
				} else {
					if(key == -2) {
						// Backspace drops the last digit: 42 becomes 4, then 4 becomes 0, which
						// resets to empty.
						buffer /= 10;
						if(buffer == 0) {
							buffer = -1;
						}
						continue;
					} else if(key == -1) {
						questions.get(index).check(buffer);
						index++;
						if(qCount <= index) {
							break;
						}
						buffer = -1;
						continue;
					}
					if (buffer == -1) {
						buffer = 0;
					}
					// e.g. buffer 4 and key 2 give 42.
					buffer = buffer*10 + key;
				}
			}
		}
		System.out.println(" 終了!!");
		th1.interrupt();
		th2.interrupt();
		SysUtil.sleep(1000);
		System.out.println(" 全問題 " + qCount + " 問中...");
		SysUtil.sleep(500);
		System.out.println("   回答: " + questions.stream().filter(q -> q.checked).count());
		SysUtil.sleep(500);
		System.out.println("   正答: " + questions.stream().filter(q -> q.checked & q.isRight).count());
		SysUtil.sleep(500);
		System.out.println("   誤答: " + questions.stream().filter(q -> q.checked & !q.isRight).count());
		SysUtil.sleep(500);
		return (int) questions.stream().filter(q -> q.checked & q.isRight).count();
	}
	void render() {
		StringBuilder sb = SysUtil.cls();
		// Draws a nine-line window from index-4 to index+4, with blank lines past either end of
		// the list, highlighting the current question in yellow.
		for(int i=0; i<9; i++) {
			int target = index+i-4;
			if(target<0 | qCount <= target) {
				sb.append("\n");
			} else {
				if(target == index) {
					sb.append("\u001B[33m");
				}
				sb.append(questions.get(target).toString());
				if(target == index) {
					sb.append("\u001B[m");
				}
				sb.append('\n');
			}
		}
		sb.append("\n");
		sb.append("残り時間: ");
		sb.append(timer.left);
		sb.append("\n");
		System.out.print(sb);
	}
}
