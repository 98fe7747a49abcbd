/*
 * Runs a console Hit and Blow guessing game framed as a wait for command compression. setTerminal
 * must be called before start, which reads through the stored terminal and reader. After a Y
 * answer and Enter, start picks a six-digit target and fills the static correct and digitCounts,
 * which each AFHBNums constructor reads to score a guess. Guesses are typed with digits, backspace
 * and Enter, and each one is kept in a history list. start returns true on six hits within 15
 * guesses and false on refusal or running out.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.handb;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.jline.terminal.Terminal;
import org.jline.utils.NonBlockingReader;

public class HitAndBlow {

	private static Terminal terminal;
	private static NonBlockingReader reader;

	public static void setTerminal(Terminal term) {
		terminal = term;
		reader = term.reader();
	}

	/**
	 * Shared with AFHBNums: digitCounts[d] is how often digit d occurs in correct, the zero-padded
	 * target.
	 */
	public static short[] digitCounts = new short[10];
	public static int correctNum;
	public static String correct;

	public static boolean start() throws IOException{
		SysUtil.sleep(2000);
		System.out.println("\nコマンドを圧縮しています\n少々お待ちください...");
		SysUtil.sleep(10000);
		System.out.println("\n予想より時間がかかっています...\nコーヒーでも飲みながらもう少しだけお待ちください...");
		SysUtil.sleep(10000);
		System.out.print("\n圧縮がなかなか終わらないのでここはひとつ「ゲーム」でも遊びませんか？\n[Y/N]?");
		int ch = 0;
		do{
			ch = terminal.reader().read();
			// End of input ends the game as a failure instead of waiting forever.
			if(ch == -1) throw new EOFException();
		}while(!(ch == 'N' | ch == 'Y' | ch == 'n' | ch == 'y'));
		System.out.println(String.format("%c", ch));
		if(ch == 'N' | ch == 'n'){
			SysUtil.sleep(3000);
			System.out.println("\nそうですか、それは残念です。");
			SysUtil.sleep(3000);
			System.out.println("\nではまた。");
			SysUtil.sleep(3000);
			System.out.println();
			return false;
		}
		for(int i=0;i<10;i++){
			SysUtil.sleep(200);
			System.out.println();
		}
		System.out.println(" ヒット & ブロー\n"
				+ "\n  遊び方:"
				+ "\n   コンピューターが指定する6桁の数字 000000-999999 を予想してください。"
				+ "\n   コンピューターはユーザーが予想した数字に対して以下の結果を返します。"
				+ "\n"
				+ "\n    ヒット - ある数字について場所も数字もあっている"
				+ "\n    ブロー - ある数字について数字はあっているが場所は異なる"
				+ "\n"
				+ "\n   個々の数字に対してこの評価がされますが、合計は「nヒット nブロー」の形で表され、"
				+ "\n   どの数字が当たっているかをユーザーは確認することができません。質問を何度も行い結果から推理しましょう。"
				+ "\n   15回の質問で見事数字が完全一致 (6ヒット) したらあなたの勝ち！"
				+ "\n"
				+ "\n[開始するにはEnterキーを押してください。]");
		int ch1 = 0;
		do{
			ch1 = reader.read();
			if(ch1 == -1) throw new EOFException();
		}while(ch1 != 0x0D);
		System.out.println("ゲームスタート！\n");
		Random rand = new Random();
		// nextInt(1000000) gives 0..999999. For example, 4207 is padded to "004207", so scoring
		// can compare position by position.
		correctNum = rand.nextInt(1000000);
		correct = String.valueOf(correctNum);
		while(correct.length() < 6) correct = "0" + correct;
		for(int k=0;k<6;k++){
			digitCounts[Integer.parseInt(correct.substring(k, k+1))]++;
		}
		ArrayList<AFHBNums> expected = new ArrayList<AFHBNums>();
		SysUtil.sleep(1000);
		int i = 0;
		String number = "";
		short turnLeft = 15;
		// Printing as many blank lines as the terminal is tall scrolls the previous frame away, so
		// every keypress redraws the whole board.
		for(int j=0;j<terminal.getHeight();j++) System.out.println(); // Reset position
		game:
		while(true){
			for(int j=0;j<terminal.getHeight();j++) System.out.println();
			if(turnLeft == 0){
				System.out.print(" 正解の数字       "+correct+"\n あなたの予想     ");
				for(AFHBNums in : expected)
					System.out.print(in.expected+(in.hit>0?" "+in.hit+"ヒット":(in.blow==0?" 0ヒット":"")) + (in.blow>0?" "+in.blow+"ブロー":"") + "\n                  ");
				System.out.println("\n残念！正解の数字までたどり着くことができませんでした！");
				SysUtil.sleep(1000);
				return false;
			}
			System.out.print(" 正解の数字       ??????\n"
					+ " あなたの予想     ");
			// A guess shows "nヒット" when hits > 0 and "nブロー" when blows > 0, and shows " 0ヒット" only
			// when both are zero. For example, 2 hits and 1 blow print "123456 2ヒット 1ブロー".
			for(AFHBNums in : expected)
				System.out.print(in.expected + (in.hit>0?" "+in.hit+"ヒット":(in.blow==0?" 0ヒット":"")) + (in.blow>0?" "+in.blow+"ブロー":"") + "\n                  ");
			System.out.print(number);
			while(true){
				int ch2 = reader.read();
				if(ch2 == -1) throw new EOFException();
				// Only digits (48..57), backspace (8) and CR (13) are acted on. Other codes are
				// read past without a redraw.
				if((48 <= ch2 & ch2 <= 57) | ch2 == 8 | ch2 == 13){
					if(48 <= ch2 & ch2 <= 57){
						// Each handled key restarts the outer loop to redraw. A seventh digit is
						// dropped.
						if(number.length() == 6) continue game;
						else{
							number += String.format("%c", ch2);
							continue game;
						}
					}else{
						if(ch2 == 8){
							if(number.length() == 0) continue game;
							number = number.substring(0, number.length()-1);
							continue game;
						}else if(ch2 == 13){
							// Enter submits only with exactly six digits, and shorter input just
							// redraws, so the break below is reached only after a submission.
							if(number.length() == 6){
								i = Integer.parseInt(number);
								number = "";
							}else
								continue game;
						}
					}
					break;
				}
			}
			// The turn is counted before scoring, so the 15th guess can still win. The turnLeft ==
			// 0 loss check runs on the next pass.
			--turnLeft;
			AFHBNums expect = new AFHBNums(i);
			expected.add(expect);
			if(expect.hit == 6){
				for(int j=0;j<terminal.getHeight();j++) System.out.println();
				System.out.print(" 正解の数字       "+correct+"\n あなたの予想     ");
				for(AFHBNums in : expected)
					System.out.print(in.expected + (in.hit>0?" "+in.hit+"ヒット":(in.blow==0?" 0ヒット":"")) + (in.blow>0?" "+in.blow+"ブロー":"") + "\n                  ");
				System.out.println("\nお見事！正解です！");
				SysUtil.sleep(3000);
				System.out.println("どうやらコマンドの圧縮も丁度終わったようです。");
				SysUtil.sleep(3000);
				System.out.println("ではまた！");
				SysUtil.sleep(2000);
				System.out.println();
				return true;
			}
		}
	}
}
