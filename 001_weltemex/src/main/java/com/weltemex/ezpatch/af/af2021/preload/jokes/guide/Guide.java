/*
 * Runs two timed console scenes. guide asks a yes/no question, reads it key by key from a JLine
 * terminal and prints one of two scripted replies. check prints a reply chosen by exact match of a
 * key string against three fixed phrases, with a fallback message for anything else. The reply
 * after a Y answer names the first phrase check recognizes, and check's reply to that phrase names
 * the second. Pauses all go through SysUtil.sleep, and the two methods share no state.
 */
package com.weltemex.ezpatch.af.af2021.preload.jokes.guide;

import com.weltemex.ezpatch.af.af2021.preload.jokes.SysUtil;

import java.io.IOException;

import org.jline.terminal.Terminal;

public class Guide {

	/**
	 * Every return here is false, both after an answer and on an IOException. End of input (read
	 * returning -1) exits the JVM with status -1 instead of returning.
	 */
	public static boolean guide(Terminal terminal){
		SysUtil.sleep(1000);
		System.out.print("ジョークに飽きてきましたか？\n[Y/N] ");

		boolean f = false;
		try {
			while(true){
				int i = terminal.reader().read();
				// 0x1b is ESC, which starts arrow-key and similar sequences. Without draining
				// them, their trailing bytes would be read as fresh keys and could be taken for y
				// or n.
				if(i == 0x1b){
					// Drain the rest of the escape sequence until a read times out (-2) or input ends
					while(true) if(terminal.reader().read(10) < 0) break; 
				}else{
					if(i == -1) System.exit(-1);
					// Case is folded, so y/Y and n/N both count. Any other key is ignored and the
					// loop reads again.
					if(Character.toLowerCase(i) == 'y'){
						System.out.println("Y");
					 f = true;
					 break;
					}else if(Character.toLowerCase(i) == 'n'){
						System.out.println("N");
						f = false;
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if(!f){
			SysUtil.sleep(1000);
			System.out.println("え、マジ？");
			SysUtil.sleep(1000);
			System.out.print("一応解除方法を教えようと思ったけど-- ");
			SysUtil.sleep(2000);
			System.out.println("まあいいか。");
			SysUtil.sleep(3000);
			System.out.println("それじゃ、引き続き楽しんで！");
			SysUtil.sleep(3000);
		}else{
			SysUtil.sleep(1000);
			System.out.print("まぁ、そうよねー。");
			SysUtil.sleep(1000);
			System.out.println("追加コンテンツの量少ないし。");
			SysUtil.sleep(3000);
			System.out.println(" --- 実はここだけの話、ジョーク群を消せる手段があるんですよ。");
			SysUtil.sleep(3000);
			System.out.println("起動するときの引数に、「-key \"私は漆黒の龍を操る者だ\"」を追加するだけ！");
			SysUtil.sleep(5000);
			System.out.println("\n ... もしかして疑ってる？");
			SysUtil.sleep(1000);
			System.out.println("いやでも、マジでこれで動くから。");
			SysUtil.sleep(1000);
			System.out.println("減るもんじゃないし、一回やってみるくらいならいいんじゃないかなぁ？");
			SysUtil.sleep(3000);
			System.out.print("騙されたと思って ");
			SysUtil.sleep(1000);
			System.out.print(".");
			SysUtil.sleep(600);
			System.out.print(".");
			SysUtil.sleep(600);
			System.out.print(".");
			SysUtil.sleep(600);
			System.out.println(" ね？");
			SysUtil.sleep(1000);
		}
		return false;
	}

	/**
	 * key must be non-null, since equals is called on it. Matching is exact and case-sensitive, so
	 * added spaces or quotes fall through to the wrong-password branch.
	 */
	public static void check(String key){
		if(key.equals("私は漆黒の龍を操る者だ")){
			SysUtil.sleep(1000);
			System.out.println("......え？");
			SysUtil.sleep(3000);
			System.out.println("マジで言ってる？wwwwwww");
			SysUtil.sleep(3000);
			System.out.println("今のお前傍から見たらさ...");
			SysUtil.sleep(2000);
			System.out.print("め");
			SysUtil.sleep(200);
			for(int i=0;i<8;i++){
				System.out.print("ー");
				SysUtil.sleep(200);
			}
			for(int i=0;i<6;i++){
				System.out.print("っ");
				SysUtil.sleep(200);
			}
			System.out.print("ちゃ");
			SysUtil.sleep(400);
			System.out.println("中二病やぞ？wwwwww");
			SysUtil.sleep(2000);
			System.out.println("ﾌﾟｰｯwwwwｸｽｸｽwwwww");
			SysUtil.sleep(3000);
			System.out.println("お前本当にこのジョークを消せるキーがあるとでも思ってたのか？wwww");
			SysUtil.sleep(2000);
			System.out.println("ま、ええわww");
			SysUtil.sleep(1000);
			System.out.println("お前の滑稽な姿が見られて俺は楽しかったし、");
			SysUtil.sleep(1000);
			System.out.println("\"本当のパスワード\" を教えてやるよ。");
			SysUtil.sleep(3000);
			System.out.println("本当のパスワードはだな......");
			SysUtil.sleep(3000);
			System.out.println("\"私は誰もが認める伝説の居眠りマスターです\" だ。");
			SysUtil.sleep(1000);
		}else if(key.equals("私は誰もが認める伝説の居眠りマスターです")){
			SysUtil.sleep(1000);
			System.out.println("は？");
			SysUtil.sleep(2000);
			System.out.println("お前はそろそろ疑うということを覚えてみたらどうだ？");
			SysUtil.sleep(2000);
			System.out.println("まあいい。それは\"真のパスワード\"ではないが...");
			SysUtil.sleep(1000);
			System.out.println(" ...俺の考えてた「セカンドパスワード」に一致する。");
			SysUtil.sleep(1000);
			System.out.println("そろそろお前もまともな方法を知りたいだろうし、教えるよ。");
			SysUtil.sleep(2000);
			System.out.println("ジョーク群を消す方法だが...");
			SysUtil.sleep(3000);
			System.out.println("-af disable 引数を追加すれば消える。");
			SysUtil.sleep(1000);
			System.out.println("な？ 簡単だろ？");
			SysUtil.sleep(1000);
		}else if(key.equals("真のパスワード")){
			SysUtil.sleep(1000);
			System.out.println("え、真のパスワード？");
			SysUtil.sleep(2000);
			System.out.println("すまんが、ネタ切れだ。");
			SysUtil.sleep(1000);   
		}else{
			SysUtil.sleep(1000);
			System.out.println("パスワードが違います。");
			SysUtil.sleep(1000);
		}
	}
}
