/*
 * Runs the mini-game that matches base.joke on base.terminal and reports whether the player met
 * its goal. Calc, Sweep and Snake each pick a difficulty with a chain of coin flips and then
 * compare the game's result with that level's goal. Update registers a shutdown hook that prints
 * the time recorded in Update and then plays Hit and Blow. Unlock shows the guide and always
 * reports failure. Base exits with code 1 whenever this returns false.
 */
package com.weltemex.ezpatch.af.af2021;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;
import com.weltemex.ezpatch.af.af2021.preload.jokes.calc.CalcGame;
import com.weltemex.ezpatch.af.af2021.preload.jokes.guide.Guide;
import com.weltemex.ezpatch.af.af2021.preload.jokes.handb.HitAndBlow;
import com.weltemex.ezpatch.af.af2021.preload.jokes.image.ImageShower;
import com.weltemex.ezpatch.af.af2021.preload.jokes.update.Update;
import com.weltemex.game.snake.Game;
import com.weltemex.game.sweep.msweep.Runner;

import java.io.IOException;
import java.util.Random;

public class Index {

	/**
	 * A joke id without a case here returns false.
	 */
	public static boolean afContent(Base base){
		switch(base.joke){
			case Calc:
			{
				int questions;
				int time;
				String diff;
				int threshold;
				SysUtil.sleep(1000);
				Random random = new Random();
				// A lower level is reached only when every earlier nextBoolean was false. The
				// quota also eases as the level drops: 120 of 150 (80%), then 40 of 60 and 20 of
				// 30, then 10 of 15, then 5 of 10 (50%).
				if(random.nextBoolean()){ //ハードコア
					diff = "ハードコア";
					time = 300;
					questions = 150;
					threshold = 120;
				}else if(random.nextBoolean()){ //ハード
					diff = "ハード";
					time = 180;
					questions = 60;
					threshold = 40;
				}else if(random.nextBoolean()){ //ノーマル
					diff = "ノーマル";
					time = 120;
					questions = 30;
					threshold = 20;
				}else if(random.nextBoolean()){ //イージー
					diff = "イージー";
					time = 90;
					questions = 15;
					threshold = 10;
				}else{ //ピースフル
					diff = "ピースフル";
					time = 60;
					questions = 10;
					threshold = 5;
				}
				System.out.println("\n ミッション: 制限時間内にできる限り正解しよう！\n 難易度: " + diff + "\n 制限時間: " + time + "s  問題数: " + questions + "  ノルマ: " + threshold);
				SysUtil.sleep(1000);
				System.out.println("\n 操作方法:\n   数字  : 入力\n   Enter : 確定\n   BS    : 1文字消去\n");
				SysUtil.sleep(2000);
				// Prints "3... 2... 1... " on one line, one second apart, before "スタート！".
				for(int i = 3;i > 0;i--){
					System.out.print(i + "... ");
					SysUtil.sleep(1000);
				}
				System.out.println("スタート！");
				SysUtil.sleep(1000);
				int result = new CalcGame(questions, time, base.terminal).start();
				SysUtil.sleep(500);
				System.out.println("   ノルマ: " + threshold);
				SysUtil.sleep(1000);
				// Matching the quota exactly counts as a clear.
				if(threshold <= result){
					System.out.println(" クリア!! おめでとう！");
					SysUtil.sleep(1000);
					return true;
				}else{
					System.out.println(" 残念！ノルマを達成できなかった！");
					SysUtil.sleep(1000);
					return false;
				}
			}
			case HitAndBlow:
			{
				try{
					// An IOException from the game counts as a loss.
					return HitAndBlow.start();
				}catch(IOException ex){
					return false;
				}
			}
			case Image:
			{
				new ImageShower(base.terminal).show();
				// This joke cannot fail, since showing the image always returns true.
				return true;
			}
			case Sweep:
			{
				SysUtil.sleep(1000);
				Random random = new Random();
				boolean result = false;
				// Levels follow the same halving odds as Calc: 1/2, 1/4, 1/8, 1/16, then 1/16.
				if(random.nextBoolean()){ //ハードコア
					System.out.println("\n ミッション: 盤面をクリアしよう!!\n 難易度: ハードコア");
					SysUtil.sleep(1000);
					System.out.println("\n 操作方法:\n   矢印キー : 移動\n   X        : マスを開く\n   Z        : 旗を立てる");
					SysUtil.sleep(5000);
					result = new Runner().run(40,40,600, base.terminal);
				}else if(random.nextBoolean()){ //ハード
					System.out.println("\n ミッション: 盤面をクリアしよう!!\n 難易度: ハード");
					SysUtil.sleep(1000);
					System.out.println("\n 操作方法:\n   矢印キー : 移動\n   X        : マスを開く\n   Z        : 旗を立てる");
					SysUtil.sleep(5000);
					result = new Runner().run(25,25,200, base.terminal);
				}else if(random.nextBoolean()){ //ノーマル
					System.out.println("\n ミッション: 盤面をクリアしよう!!\n 難易度: ノーマル");
					SysUtil.sleep(1000);
					System.out.println("\n 操作方法:\n   矢印キー : 移動\n   X        : マスを開く\n   Z        : 旗を立てる");
					SysUtil.sleep(5000);
					result = new Runner().run(20,20,100, base.terminal);
				}else if(random.nextBoolean()) { //イージー
					System.out.println("\n ミッション: 盤面をクリアしよう!!\n 難易度: イージー");
					SysUtil.sleep(1000);
					System.out.println("\n 操作方法:\n   矢印キー : 移動\n   X        : マスを開く\n   Z        : 旗を立てる");
					SysUtil.sleep(5000);
					result = new Runner().run(10,10,20, base.terminal);
				}else{ //ピースフル
					System.out.println("\n ミッション: 盤面をクリアしよう!!\n 難易度: ピースフル");
					SysUtil.sleep(1000);
					System.out.println("\n 操作方法:\n   矢印キー : 移動\n   X        : マスを開く\n   Z        : 旗を立てる");
					// Unlike the other levels, the peaceful board starts after 1 second rather
					// than 5.
					SysUtil.sleep(1000);
					result = new Runner().run(10,10,10, base.terminal);
				}
				if(result){
					System.out.println("クリア!! おめでとう！");
					SysUtil.sleep(1000);
					return true;
				}else{
					System.out.println("残念！盤面の解体に失敗した!!");
					SysUtil.sleep(1000);
					return false;
				}
			}
			case Update:
			{
				// The hook runs at JVM shutdown, including the System.exit in Base.invoke, and
				// reads Update.time at that moment.
				Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
					@Override
					public void run() {
						// Splits milliseconds into units, for example 3723004 gives 4 ms, then
						// 3723 s, giving 3 s, then 62 min, giving 2 min and 1 h.
						final int millis = (int) (Update.time % 1000);
						long x = Update.time / 1000;
						final long seconds = x % 60;
						x = x / 60;
						final long minutes = x % 60;
						x = x / 60;
						final long hours = x;
						final String s;
						{
							final StringBuilder buf = new StringBuilder();
							// Once a larger unit is shown, every smaller one is shown too, even at
							// zero, so 60500 gives "1分0秒500ミリ秒". Milliseconds are always appended.
							boolean shown = 0 < hours;
							if(shown) buf.append(hours + "時間");
							shown |= 0 < minutes;
							if(shown) buf.append(minutes + "分");
							shown |= 0 < seconds;
							if(shown) buf.append(seconds + "秒");
							buf.append(millis + "ミリ秒");
							s = buf.toString();
						}
						System.out.println("\n凄い！ なんでこんなに無駄な時間を過ごしたんですか？\nあなたの記録: " + s);
					}
				}));
				Update.start();
				try{
					// The Hit and Blow result alone decides success; Update only adds the timer.
					return HitAndBlow.start();
				}catch(IOException ex){
					return false;
				}
			}
			case Unlock:
			{
				Guide.guide(base.terminal);
				// Always false, so Base exits with code 1 after the guide.
				return false;
			}
			case Snake:
			{
				SysUtil.sleep(1000);
				Random random = new Random();
				int target = 0;
				if(random.nextBoolean()){ //ハードコア
					System.out.println("\n ミッション: 高得点を獲得しよう!!\n 難易度: ハードコア\n 目標: 50点");
					target = 50;
				}else if(random.nextBoolean()){ //ハード
					System.out.println("\n ミッション: 高得点を獲得しよう!!\n 難易度: ハード\n 目標: 40点");
					target = 40;
				}else if(random.nextBoolean()){ //ノーマル
					System.out.println("\n ミッション: 高得点を獲得しよう!!\n 難易度: ノーマル\n 目標: 30点");
					target = 30;
				}else if(random.nextBoolean()) { //イージー
					System.out.println("\n ミッション: 高得点を獲得しよう!!\n 難易度: イージー\n 目標: 20点");
					target = 20;
				}else{ //ピースフル
					System.out.println("\n ミッション: 高得点を獲得しよう!!\n 難易度: ピースフル\n 目標: 10点");
					target = 10;
				}
				SysUtil.sleep(1000);
				System.out.println("\n 操作方法:\n   矢印キー : 移動");
				SysUtil.sleep(3000);
				System.out.println("\n スタート!!");
				SysUtil.sleep(1000);
				int score = new Game(20,15,5, base.terminal).start();
				SysUtil.sleep(1000);
				// A score equal to the target counts as reaching it.
				if(score < target){//未達成
					System.out.println("残念！目標を達成できなかった!!");
					SysUtil.sleep(1000);
					return false;
				}else {//達成
					System.out.println("クリア!! おめでとう！");
					SysUtil.sleep(1000);
					return true;
				}
			}
		}
		return false;
	}

}
