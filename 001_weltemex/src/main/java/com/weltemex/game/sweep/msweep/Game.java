/*
 * Runs one round of terminal minesweeper. start checks the size and mine count it was given and
 * falls back to an interactive menu when they fail, then builds an empty grid and hands control to
 * play, which loops on key presses until a mine is opened or only mined cells stay closed. Mines
 * are placed only on the first Enter, from a seed fixed at construction, and never in the 3x3
 * block around the cursor. Each screen is built in a StringBuilder whose newline count, stored in
 * lines, lets the next cls call move back up and overwrite it in place. The resize and timer
 * threads both receive this Game, and Graphic is synchronized so that drawing from different
 * threads does not interleave.
 */
package com.weltemex.game.sweep.msweep;

import java.awt.Toolkit;
import java.io.File;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jline.terminal.Terminal;

import com.weltemex.game.sweep.msweep.KeyReader.Key;
import com.weltemex.game.sweep.msweep.KeyReader.KeyType;

public class Game {
	
	/**
	 * Cursor position as {x, y} into field. Graphic sets it to {-1, -1} after death so that no
	 * cell gets highlighted.
	 */
	int[] cursor;
	/**
	 * Indexed [x][y]: the column comes first, then the row.
	 */
	Field[][] field;
	int[] size;
	/**
	 * bomb_max is the number of mines to place. bomb_cnt is shown as "remaining flags": it drops
	 * by one for each flag placed and rises when a flag is removed or a cascade opens a flagged
	 * cell.
	 */
	int bomb_max; int bomb_cnt;
	/**
	 * Drawn once per Game, so the layout built by field_gen depends only on this seed, the size,
	 * bomb_max and the cursor cell of the first Enter.
	 */
	long seed;
	/**
	 * Stays true until the first Enter. While true, flagging is ignored and no mines exist yet.
	 */
	boolean notOpened;
	boolean isDead;
	/**
	 * The second constructor sets this to false. start offers to save a replay only when it is
	 * false.
	 */
	boolean replay;
	/**
	 * Index of the preset row in DEFAULT_DIFFICULTIES, set from the digit key pressed in the menu.
	 */
	int difficulty;
	/**
	 * Each row is {width, height, mines}, and its index is the digit key shown in the menu. Every
	 * row satisfies checkEnter; for example, {5,5,3} gives 25-9=16 free cells, which is at least
	 * 3.
	 */
	final static int[][] DEFAULT_DIFFICULTIES = { {5,5,3}, {9,9,10}, {12,12,20}, {16,16,40}, {20,16,60}, {30,16,99}, {30,20,130}, {40,20,180}, {50,25,280}, {60,30,400} };
	/**
	 * When true, removing a flag leaves a question mark instead of a plain closed cell. field_init
	 * resets it to false.
	 */
	boolean enableQFlag;
	Terminal terminal;
	KeyReader kr;
	ResizeManager rm; Thread rm_t;
	Timer timer; Thread timer_t;
	/**
	 * Number of newlines in the last printed screen. cntline sets it and cls uses it to move the
	 * cursor back up.
	 */
	int lines;
	/**
	 * Id of the last screen passed to cls. It starts at -1 so the first cls call always adds an
	 * extra clear.
	 */
	int cache=-1;
	
	/**
	 * Two-column glyph for each cell type. Indexes 0-8 are neighbour counts, 10 is closed, 11 is a
	 * flag, 12 a question mark, 13 and 14 are mines, 15 a correct flag and 16 a wrong flag. The
	 * two-character width is why Graphic needs size[0]*2+2 columns.
	 */
	static final String[] NUM= {"  "," 1"," 2"," 3"," 4"," 5"," 6"," 7"," 8","  ","[]"," F"," ?"," *"," *"," F"," X"};
	static final int[][] COLOR;
	static {
		// Indexes 0-16 match the NUM cell types, 20 and 21 are the board and cursor backgrounds,
		// and 30-42 belong to the custom-settings screen. The empty arrays would make rgb3 and
		// rgb4 throw, since those methods require exactly three values.
		COLOR=new int[43][];
		COLOR[0]=new int[] {14,23,156}; // 空白(周囲0)の色
		COLOR[1]=new int[] {6,153,9}; // 数1の色
		COLOR[2]=new int[] {10,150,8}; // 数2の色
		COLOR[3]=new int[] {199,14,14}; // 数3の色
		COLOR[4]=new int[] {0,1,77}; // 数4の色
		COLOR[5]=new int[] {105,0,0}; // 数5の色
		COLOR[6]=new int[] {0,171,165}; // 数6の色
		COLOR[7]=new int[] {20,20,20}; // 数7の色
		COLOR[8]=new int[] {48,48,48}; // 数8の色
		COLOR[9]=new int[] {};
		COLOR[10]=new int[] {21,35,237}; // 未開放マスの色
		COLOR[11]=new int[] {255,40,28}; // フラグの色
		COLOR[12]=new int[] {250,231,62}; // クエスチョンの色
		COLOR[13]=new int[] {255,0,0}; // 地雷の色
		COLOR[14]=new int[] {255,20,20}; // 爆死時の地雷の色
		COLOR[15]=new int[] {255,36,36}; // 爆死時のフラグ正しい場所の色
		COLOR[16]=new int[] {36,36,255}; // 爆死時のフラグ間違い場所の色
		COLOR[17]=new int[] {};
		COLOR[18]=new int[] {};
		COLOR[19]=new int[] {};
		COLOR[20]=new int[] {230,230,230}; // 盤面の背景色
		COLOR[21]=new int[] {77,255,0}; // カーソルの背景色
		COLOR[22]=new int[] {};
		COLOR[23]=new int[] {};
		COLOR[24]=new int[] {};
		COLOR[25]=new int[] {};
		COLOR[26]=new int[] {};
		COLOR[27]=new int[] {};
		COLOR[28]=new int[] {};
		COLOR[29]=new int[] {};
		// カスタム設定画面の色
		COLOR[30]=new int[] {59,255,226};
		COLOR[31]=new int[] {25,255,222};
		COLOR[32]=new int[] {176,255,244};
		COLOR[33]=new int[] {255,255,255};
		COLOR[34]=new int[] {255,255,255};
		COLOR[35]=new int[] {71,255,15};
		COLOR[36]=new int[] {165,255,138};
		COLOR[37]=new int[] {255,68,51};
		COLOR[38]=new int[] {255,141,79};
		COLOR[39]=new int[] {59,59,59};
		COLOR[40]=new int[] {150,154,255};
		COLOR[41]=new int[] {117,255,138};
		COLOR[42]=new int[] {99,255,245};
	}
	
	/**
	 * size and bomb_max stay 0 here, so checkEnter fails in start and the difficulty menu is
	 * always shown.
	 */
	Game(Terminal terminal){
		this.terminal = terminal;
		cursor = new int[2];
		size = new int[2];
		seed = new Random().nextLong();
	}
	
	/**
	 * If these values fail checkEnter, start still falls back to the menu.
	 */
	Game(Terminal terminal,int width, int height, int bombs){
		this.terminal = terminal;
		cursor = new int[2];
		size = new int[2];
		bomb_max = bombs;
		size[0]=width; size[1]=height;
		seed = new Random().nextLong();
		replay = false;
	}
	
	/**
	 * kr must be created before manualInitialize, because the menu reads keys through it.
	 */
	void start(){
		kr = new KeyReader(terminal);
		// 入力された引数を確認
		if( !checkEnter(new int[] {size[0], size[1], bomb_max}) ) {
			// 起動オプションが不正のため、手動で難易度を設定
			manualInitialize();
		}
		// フィールド初期化
		field_init();
		// 本ゲーム処理
		play();
		// 画面が一旦更新されるまで待機
		sleep(1000);
		// リプレイをするか確認
		if( !replay ) {
			String str;
			// N leaves start. After Y, getline returns null when Esc is pressed, which repeats the
			// Y/N question.
			do {
				System.out.print("\n  リプレイを保存しますか? [Y/N] ");
				Key key = kr.getKey(KeyType.CHOICE_2);
				if( key == Key.KEY_N ) {
					System.out.print("N\n");
					return;
				}
				System.out.print("Y\n  保存先のファイル名を入力してください (Escでやり直し)\n");
				str = getline("  ファイル名: ",false);
			} while( str == null );
			return;
		}
	}
	
	/**
	 * Loops until a setting is chosen. Digit keys load a preset and C opens the custom editor,
	 * both returning directly. R asks for a path and repeats the menu while the current size fails
	 * checkEnter. Any other key returns with size and bomb_max unchanged.
	 */
	private void manualInitialize() {
		String str;
		do {
			StringBuilder sb = cls(8);
			// 表示と入力
			sb.append("\n  マインスイーパー\n\n  難易度を選んでください\n\n"
				+ "  0: 5x5    地雷 3      1: 9x9    地雷 10\n"
				+ "  2: 12x12  地雷 20     3: 16x16  地雷 40\n"
				+ "  4: 20x16  地雷 60     5: 30x16  地雷 99\n"
				+ "  6: 30x20  地雷 130    7: 40x20  地雷 180\n"
				+ "  8: 50x25  地雷 280    9: 60x30  地雷 400\n\n"
				+ "  C: カスタム設定\n  R: リプレイを再生\n");
			cntline(sb);
			System.out.print(sb);
			Key dif = kr.getKey( KeyType.DIFFICULTY );
			// For digit keys, the key's ordinal is used as the digit, and so as the row index into
			// DEFAULT_DIFFICULTIES.
			if( dif.isNum() ) {
				// キーに対応した設定を使う
				difficulty = dif.ordinal();
				size[0] = DEFAULT_DIFFICULTIES[difficulty][0];
				size[1] = DEFAULT_DIFFICULTIES[difficulty][1];
				bomb_max = DEFAULT_DIFFICULTIES[difficulty][2];
				return;
			// 独自設定
			} else if( dif == Key.KEY_C ) {
				// Rows 0-2 edit the width, height and mine count; row 3 is the confirm button.
				int sel_line = 0;
				int[] settings = new int[] { 15, 15, 30 };
				String[] settings_name = new String[] { "幅", "高さ", "地雷数" };
				// Starts true because the defaults pass checkEnter: 15*15-9=216, which is at least
				// 30. It is recomputed after each edit.
				boolean can_enter = true;
				for(;;) {
					// 画面描画
					StringBuilder buffer = cls(0);
					buffer.append('\n');
					buffer.append(String.format("  %sカスタム設定%s  (数字: 入力  BS: 1桁削除  上下: 選択  Enter: 決定)"
						, rgb3(COLOR[30]),rgb0() ));
					buffer.append('\n');
					for( int i=0; i<3; i++ ) {
						// 選択状態に応じて色を変える
						int isSel = ( sel_line == i ? 0 : 1 );
						// Positional arguments: %1$s is the arrow colour, %2$s the name colour,
						// %3$s the value colour and %4$s the reset; %5$s is the name and %6$d the
						// value.
						buffer.append(String.format(
						   "  %1$s>%4$s %2$s%5$s%4$s: %3$s%6$d%4$s\n"
							, rgb3(COLOR[31+isSel]),rgb3(COLOR[33+isSel]),rgb3(COLOR[35+isSel])
							, rgb0()
							, settings_name[i]
							, settings[i] ));
					}
					buffer.append('\n');
					int isSel = ( sel_line == 3 ? 0 : 1 );
					// A valid setting draws the button in colour 37 or 38, depending on selection.
					// An invalid one draws it grey with 39.
					buffer.append(String.format(
					   "  %s[ 決定 ]%s"
						,rgb3(COLOR[ ( can_enter ? 37 + isSel : 39 ) ]), rgb0()
					) );
					cntline(buffer);
					System.out.print(buffer);
					Key key = kr.getKey( KeyType.CUSTOM_KEYSET );
					// 数値0-9
					if( key.isNum() ) {
						if( sel_line == 3 ) continue;
						// Appends the digit in base 10: a value of 15 followed by the key 7
						// becomes 157.
						settings[sel_line] *= 10;
						settings[sel_line] += key.ordinal();
						can_enter = checkEnter(settings);
					// 一桁削除
					} else if ( key == Key.EX_BACKSPACE ) {
						if( sel_line == 3 ) continue;
						// Integer division drops the last digit: 157 becomes 15, and 0 stays 0.
						settings[sel_line] /= 10;
						can_enter = checkEnter(settings);
					// 上
					} else if ( key == Key.ARROW_UP ) {
						if( sel_line == 0 ) continue;
						sel_line--;
					// 下 (確認ボタン非選択の場合, 不正な値では選択できない)
					} else if ( key == Key.ARROW_DOWN ) {
						// Moving from row 2 onto the button is refused while the values are
						// invalid. Edits are ignored on row 3, so the button can only be confirmed
						// with values that pass checkEnter.
						if( sel_line == 3 || (sel_line==2 & ! can_enter)) continue;
						sel_line++;
					// エンター (確認ボタンを選択している場合のみ)
					} else if ( key == Key.EX_ENTER ) {
						// Enter has an effect only on the button row.
						if( sel_line == 3 ) {
							bomb_max = settings[2];
							size[0] = settings[0];
							size[1] = settings[1];
							return;
						}
					}
				}
			// リセット
			} else if( dif == Key.KEY_R ) {
				// Id 4 gives this prompt its own screen in cls. getline is called with completion
				// on, so Tab lists matching files.
				sb = cls(4);
				sb.append("\n");
				sb.append("  リプレイを再生\n\n");
				sb.append("  再生するリプレイファイルのパスを入力してください\n");
				sb.append('\n');
				sb.append("  (Tab: 補完  Esc: 戻る)\n");
				cntline(sb);
				System.out.print(sb);
				str = getline("  ファイル: ", true);
			} else {
				return;
			}
		// No replay is played, so a given file leads back to the menu until a size is chosen.
		} while( str == null || !checkEnter(new int[] {size[0], size[1], bomb_max}) );
	}
	
	// フィールドの大きさ・地雷数が不正かを判定
	private boolean checkEnter(int[] settings) {
		// 幅・高さ・地雷数は正の値でなければならない
		if( settings[0] <= 0 ) return false;
		if( settings[1] <= 0 ) return false;
		if( settings[2] <= 0 ) return false;
		// フィールドの大きさがintの範囲を超える
		if( Integer.MAX_VALUE < (long) settings[0] * settings[1] ) return false;
		// フィールドに地雷を置くスペース不足
		if( settings[0]*settings[1]-9 < settings[2] ) return false;
		// Reaching this point requires positive values, a product that fits in an int, and at
		// least 9 cells beyond the mines for the safe 3x3 block. A 3x3 board with 1 mine fails
		// because 9-9=0 is less than 1.
		return true;
	}

	/**
	 * Repeats the checkEnter limits but throws instead of returning false. It then builds fresh
	 * cells with no mines, since placement waits for the first Enter.
	 */
	void field_init(){
		// The cast to long keeps the product from overflowing before it is compared.
		if( (long) size[0] * size[1] > Integer.MAX_VALUE )
			throw new IllegalStateException();
			// フィールドの大きさがintの範囲を超える
		if( size[0] * size[1] - 9 < bomb_max )
			throw new IllegalStateException();
			// フィールドに地雷を置くスペース不足
		field = new Field[size[0]][size[1]];
		// フィールドの各マスを作成
		for( int x=0; x<size[0]; x++ ) {
			for( int y=0; y<size[1]; y++ ) {
				// フィールドの作成
				field[x][y] = new Field();
			}
		}
		// Restores per-round state, so a later call starts a new round on the same Game.
		bomb_cnt=bomb_max;// フラグが設置できる数
		cursor[0]=0; cursor[1]=0; // カーソル位置
		isDead = false;
		// Makes the next Enter in play run field_gen.
		notOpened = true;
		enableQFlag = false;
		// 描画
		Graphic();
	}

	/**
	 * Places exactly bomb_max mines outside the 3x3 block around the cursor, then stores each
	 * cell's count of mines in its clipped 3x3 window. It uses its own Random built from seed, so
	 * the same seed, size and first cell give the same layout.
	 */
	void field_gen() {
		// 初手の周囲で地雷を置かないマス数
		int rangeDefused = 9;
		// Estimates how many cells the safe block covers: 9 inside the board, 9*2/3=6 on an edge,
		// and 6*2/3=4 in a corner.
		if( (cursor[0] == 0) | (cursor[0] == size[0]-1) ) {
			// カーソルが端の場合対象外マスが減る
			rangeDefused = (int)( rangeDefused * 2.0/3.0 );
		}
		if( (cursor[1] == 0) | (cursor[1] == size[1]-1) ) {
			// カーソルが端の場合対象外マスが減る
			rangeDefused = (int)( rangeDefused * 2.0/3.0 );
		}
		// フィールドを生成する乱数生成系
		Random fieldRMG = new Random( seed );
		// 地雷生成
		// 残りの地雷数を数える
		int BCInit = bomb_max;
		// 確率 (bomb_max / (size[0]*size[1]-rangeDefused) * 1000000)
		int rate = (int)( ( (double)bomb_max/(size[0]*size[1]-rangeDefused) ) *1000000 );
		// rate is the mine chance in parts per million. For a 9x9 board with 10 mines and an
		// interior first cell, 10/(81-9)*1000000 gives 138888.
		for( int x=0; x<size[0]; x++ ) {
			for( int y=0; y<size[1]; y++ ) {
				// 始点周囲3x3には地雷を置かない
				if( ((cursor[0]-1 <= x) & (x <= cursor[0]+1))
						& ((cursor[1]-1 <= y) & (y <= cursor[1]+1)) ) {
					continue;
				}
				// 確率計算 (0-999999の乱数で判定)
				int value = fieldRMG.nextInt(1000000);
				// A cell outside the safe block becomes a mine when the draw from 0-999999 is at
				// most rate. The totals then usually miss bomb_max, and the loops below correct
				// that.
				if( value <= rate ) {
					BCInit--;
					field[x][y].setBomb(true);
				}
			}
		}
		// 地雷数の過不足を調整
		if( BCInit < 0 ) {
			// Too many mines were placed: random cells outside the safe block lose their mine
			// until the count matches. Draws that land on empty cells change nothing.
			while( BCInit != 0 ) {
				int x = fieldRMG.nextInt(size[0]);
				int y = fieldRMG.nextInt(size[1]);
				// 始点周囲3x3は対象外
				if( ((cursor[0]-1 <= x) & (x <= cursor[0]+1))
						& ((cursor[1]-1 <= y) & (y <= cursor[1]+1)) ) {
					continue;
				}
				if( field[x][y].isBomb() ) {
					field[x][y].setBomb(false);
					BCInit++;
				}
			}
		} else if ( BCInit > 0 ) {
			// Too few mines were placed: random empty cells outside the safe block gain one.
			// checkEnter guarantees at least bomb_max cells outside the block, so an empty one
			// exists while BCInit is above 0.
			while( BCInit != 0 ) {
				int x = fieldRMG.nextInt(size[0]);
				int y = fieldRMG.nextInt(size[1]);
				// 始点周囲3x3は対象外
				if( ((cursor[0]-1 <= x) & (x <= cursor[0]+1))
						& ((cursor[1]-1 <= y) & (y <= cursor[1]+1)) ) {
					continue;
				}
				if( ! field[x][y].isBomb() ) {
					field[x][y].setBomb(true);
					BCInit--;
				}
			}
		}
		// The window includes (x, y) itself, so a mined cell counts itself and has a count of at
		// least 1. Non-mined cells get the usual neighbour count.
		for( int x=0; x<size[0]; x++ ) {
			for( int y=0; y<size[1]; y++ ) {
				short bombs = 0;
				for( int dx=x-1; dx<=x+1; dx++ ) {
					for( int dy=y-1; dy<=y+1; dy++ ) {
						// Skips offsets that fall off the board, clipping the window at edges and
						// corners.
						if( (dx < 0 | size[0] <= dx) == false && (dy < 0 | size[1] <= dy) == false ){
							if( field[dx][dy].isBomb() ) {
								bombs++;
							}
						}
					}
				}
				field[x][y].setBombAround(bombs);
			}
		}
	}
	
	/**
	 * Returns true only on a win. The threads are interrupted on both winning and losing. Arrows
	 * move the cursor within bounds, Backspace cycles the flag state, and Enter opens a cell (or
	 * chords on an opened one), followed by the win check.
	 */
	boolean play() {
		boolean isClear = false;
		Key key;
		// Watches the terminal on its own thread for as long as the round lasts.
		rm = new ResizeManager( terminal, this );
		rm_t = new Thread( rm::startCheck );
		rm_t.start();
		outer:for(;;) {
			// At a board edge, continue outer skips the move and also skips the redraw at the
			// bottom of the loop.
			if( (key = kr.getKey( KeyType.MAIN_KEYSET )).isArrow() ) {
				// カーソルの移動
				if (key == Key.ARROW_UP)
					if( cursor[1] == 0 ) continue outer;
					else {
						cursor[1]--;
					}
				if (key == Key.ARROW_DOWN)
					if( cursor[1] == size[1] - 1 ) continue outer;
					else {
						cursor[1]++;
					}
				if (key == Key.ARROW_LEFT)
					if( cursor[0] == 0 ) continue outer;
					else {
						cursor[0]--;
					}
				if(key == Key.ARROW_RIGHT)
					if( cursor[0] == size[0] - 1 ) continue outer;
					else {
						cursor[0]++;
					}
			}
			// エクストラキーの場合
			else {
				if(key == Key.EX_BACKSPACE) { // フラグの付与または剥奪
					// まだ開いていないフィールドならスキップ
					if( notOpened ) {
						// Before the first Enter no mines exist, so flags are refused.
						continue;
					}
					// もしまだフラグが設置されていない場合, 設置する。
					if( field[cursor[0]][cursor[1]].flagState()
							== FlagState.Normal ) {
						// フラグを付与する
						field[cursor[0]][cursor[1]]
								.setFlagState( FlagState.Flag );
						// No lower bound is enforced here, so the displayed count can fall below
						// zero when more flags than mines are placed.
						bomb_cnt--;
					// すでにフラグが設置してある場合, フラグを取り除く
					} else if( field[cursor[0]][cursor[1]].flagState()
							== FlagState.Flag ) {
						// フラグを取り除く
						bomb_cnt++;
						// Flag to Question happens only when enableQFlag is on; otherwise the flag
						// goes straight back to Normal.
						if( enableQFlag ) {
							field[cursor[0]][cursor[1]]
									.setFlagState( FlagState.Question );
						} else {
							field[cursor[0]][cursor[1]]
									.setFlagState( FlagState.Normal );
						}
					// ?
					} else if( field[cursor[0]][cursor[1]].flagState()
								== FlagState.Question ) {
						field[cursor[0]][cursor[1]].setFlagState( FlagState.Normal );
					}
				}
				// The Enter path covers the first-move setup, opening a single cell, chording, and
				// the win check.
				if(key == Key.EX_ENTER) { // 開く場合
					// field_gen reads the current cursor, so the safe block is centred on this
					// first cell. That cell therefore has a count of 0 and opens a cascade.
					if( notOpened ) {
						// 一度しか実行されない
						field_gen();
						// 仕事をしたのだ
						notOpened = false;
						// タイマー開始
						timer = new Timer( this );
						timer_t = new Thread( timer::Clock );
						timer_t.start();
					}
					// マスを開く前にフラグが設置されている場合, 受け付けない
					if( field[cursor[0]][cursor[1]].flagState()
							== FlagState.Flag ) {
						// A flagged cell cannot be opened directly.
						continue;
					}
					// 開かれていないマスの場合, 1マスのみ開く
					if( field[cursor[0]][cursor[1]].flagState()
							!= FlagState.Opened ) {
						// true means some cell opened by this call or its cascade holds a mine.
						boolean result = open( cursor[0],cursor[1] );
						if(result) {
							// 爆死の表示ができるように死ぬ
							isDead = true;
							// 描画
							Graphic();
							// 描画が流れないようにする呼吸
							try { Thread.sleep(100); } catch (InterruptedException e) {}
							// 改行
							System.out.println("");
							// 時間停止
							timer_t.interrupt();
							// 画面監視停止
							rm_t.interrupt();
							// 終了する
							return isClear;
						}
					}
					// 開かれたマスの場合, 関連する開放可能なマスを一気に開く
					else {
						// The cell is already open, so a chord around it is tried; -1 means the
						// flags do not match its count or nothing new was opened.
						short result = open_ex(cursor[0],cursor[1]);
						// 実行できないとき
						if( result == -1 ) continue;
						// 実行時に爆弾に当たるとき
						if( result == 1 ) {
							// 爆死の表示ができるように死ぬ
							isDead = true;
							// 描画
							Graphic();
							// 描画が流れないようにする呼吸
							try { Thread.sleep(100); } catch (InterruptedException e) {}
							// 改行
							System.out.println("");
							// タイマー停止
							timer_t.interrupt();
							// 画面監視停止
							rm_t.interrupt();
							// 終了する
							return isClear;
						}
						// 実行してもいい大丈夫なとき
					}
					// クリア判定のため未開放マスをカウントする
					int unopened = 0;
					// カウント処理
					for( int x=0; x<size[0]; x++ ) {
						// Closed cells, including flagged and question cells, are counted again
						// after every Enter.
						for( int y=0; y<size[1]; y++ ) {
							// まだ開いていないマスをカウント
							if( field[x][y].flagState()
								!= FlagState.Opened ) {
								unopened++;
							}
						}
					}
					// 数が地雷の数と等しい場合, 残りのマスが地雷ということになる
					if( unopened == bomb_max ) {
						// フラグの表示ができるように死ぬ
						isDead = true;
						// 描画
						Graphic();
						// 描画が流れないようにする呼吸
						try { Thread.sleep(100); } catch (InterruptedException e) {}
						// 改行
						System.out.println("");
						// When the closed cells equal bomb_max, every safe cell is open. A 9x9
						// board with 10 mines is won once 71 cells are opened.
						isClear = true;
						// タイマー停止
						timer_t.interrupt();
						// 画面監視停止
						rm_t.interrupt();
						// 終了する
						return isClear;
					}
				}// 開く場合終了
			}// エクストラキー終了
			// 画面更新
			Graphic();
		}
	}

	/**
	 * Opens one cell and, when its count is 0, recurses into every adjacent cell that is not open,
	 * including flagged and question cells. Since a mine counts itself, a mine never spreads the
	 * cascade. Returns true if any opened cell held a mine.
	 */
	boolean open(int x, int y) {
		// 返値 trueはゲームオーバー, falseはゲームセーフ
		if( x < 0 | size[0] <= x ) {
			// Coordinates must lie on the board; every caller passes in-range cells.
			throw new IllegalArgumentException();
		}
		if( y < 0 | size[1] <= y ) {
			throw new IllegalArgumentException();
		}
		// これは爆弾だな?
		boolean gameover = field[x][y].isBomb();
		// A flag on a cell that a cascade opens is given back.
		if( field[x][y].flagState() == FlagState.Flag ) bomb_cnt++;
		// 開くぞ
		field[x][y].setFlagState( FlagState.Opened );
		// 周囲に爆弾があれば広げない
		if( field[x][y].bombsAround() != 0 ) {
			// A non-zero count stops the spread at this cell.
			return gameover;
		}
		// 周囲の様子をセンサーで確認しよう
		for( int dx=x-1; dx<=x+1; dx++ ) {
			// Cells are marked Opened before the recursion, so each cell is entered at most once
			// and the flood terminates.
			for( int dy=y-1; dy<=y+1; dy++ ) {
				// はみ出している場合はスキップ
				if( (dx < 0 | size[0] <= dx) == false && (dy < 0 | size[1] <= dy) == false
						// まだ開いていないマスのみ
						&& field[dx][dy].flagState() != FlagState.Opened ) {
					// 開けることはできる
					if( open(dx,dy) ) {
						// 爆弾があった
						gameover = true;
					}
				}
			}
		}
		return gameover;
	}

	/**
	 * Chords: when the flags in the clipped 3x3 around (x, y) equal the cell's count, opens every
	 * closed, unflagged neighbour through open. If a cell shows 2 with two adjacent flags, the
	 * rest open, and if one flag is misplaced a mine gets opened and 1 is returned.
	 */
	short open_ex(int x, int y) {
		// 返値 1=ゲームオーバー, -1=何もしない, 0=ゲームセーフかつ有効な処理
		if( x < 0 | size[0] <= x ) {
			// Same bounds rule as open.
			throw new IllegalArgumentException();
		}
		if( y < 0 | size[1] <= y ) {
			throw new IllegalArgumentException();
		}
		// 周囲にあり, かつ設置されたフラグの数を数える
		short flagCount = 0;
		// The centre cell is open, so it never counts as a flag.
		for( int dx=x-1; dx<=x+1; dx++ ) {
			for( int dy=y-1; dy<=y+1; dy++ ) {
				// はみ出している場合はスキップ
				if( (dx < 0 | size[0] <= dx) == false && (dy < 0 | size[1] <= dy) == false ) {
					// フラグが設置されているか?
					if( field[dx][dy].flagState() == FlagState.Flag ) {
						flagCount++;
					}
				}
			}
		}
		// 条件が満たされていない場合, 処理を実行できない
		if( flagCount != field[x][y].bombsAround() ) {
			// The wrong number of flags blocks the chord, and play skips the redraw.
			return -1;
		}
		// 周囲の開けるマスを探索
		boolean isOpened = false;
		// ゲームオーバーか否か
		boolean gameover = false;
		// The opened centre cell fails the not-Opened test and is left alone.
		for( int dx=x-1; dx<=x+1; dx++ ) {
			for( int dy=y-1; dy<=y+1; dy++ ) {
				// はみ出している場合はスキップ
				if( (dx < 0 | size[0] <= dx) == false && (dy < 0 | size[1] <= dy) == false ) {
					// フラグが置かれた場所は無視しなくてはいけないんだ
					if( field[dx][dy].flagState() == FlagState.Flag ) {
						// Flagged neighbours are treated as mines and left closed.
						continue;
					}
					// まだ開いていないマスのみ
					if( field[dx][dy].flagState() != FlagState.Opened ) {
						// 開けるので処理を実行したうえで戻り値を有効にする
						isOpened = true;
						// 開けることができるので開ける
						if( open(dx,dy) ) {
							// 爆弾があった
							gameover = true;
						}
					}
				}
			}
		}
		// 何も開かなかった場合は何もしない扱い
		if( ! isOpened ) return -1;
		// 1 means a mine was opened; 0 means at least one safe cell opened.
		return (short)( gameover ? 1 : 0 );
	}
	
	// バッファ内の改行数を記録する
	void cntline( StringBuilder arg ) {
		// Counts '\n' characters in the buffer and stores the total in lines for the next cls.
		lines = (int)( arg.chars().filter(i -> {
			if( i == '\n' ) return true;
			else return false;
		}).count() );
	}

	/**
	 * Starts a new screen. ESC[nF moves the cursor to the start of the line n lines up and ESC[J
	 * clears below it, so with lines=12 the previous 12-line screen is erased. The ids used are 0
	 * custom, 1 too small, 2 board, 4 replay prompt and 8 menu.
	 */
	StringBuilder cls( int scr_id ) {
		StringBuilder buffer = new StringBuilder();
		// With nothing printed since the last cls, the cursor stays where it is.
		if( 0 == lines ) {
			buffer.append("");
		} else {
			buffer.append( String.format( "\u001b[%sF\u001b[J", lines ) );
		}
		// Switching to a different screen id appends an extra clear to the end of the screen.
		if( cache != scr_id ) {
			buffer.append( "\u001b[0J" );
			cache = scr_id;
		}
		// Reset so that a second cls call before the next cntline does not move up again.
		lines = 0;
		return buffer;
	}

	/**
	 * SGR reset: clears colours set by rgb3 and rgb4.
	 */
	private static String rgb0(){
		return "\u001b[0m";
	}
	
	// 0-255
	private static String rgb3( int[] rgb ) {
		if( rgb == null ) {
			throw new NullPointerException(); }
		if( rgb.length != 3 ) {
			throw new IllegalArgumentException(); }
		return String.format(
			   			 "\u001b[38;2;%d;%d;%dm"
			  , rgb[0], rgb[1], rgb[2] );
	}
	
	/**
	 * 24-bit background colour as SGR 48;2;r;g;b, with the same length rule as rgb3.
	 */
	private static String rgb4( int[] rgb ) {
		if( rgb == null ) {
			throw new NullPointerException(); }
		if( rgb.length != 3 ) {
			throw new IllegalArgumentException(); }
		return String.format(
		   			 "\u001b[48;2;%d;%d;%dm"
		  , rgb[0], rgb[1], rgb[2] );
	}
	
	/**
	 * Each row starts with the board background, and a new foreground code is sent only when the
	 * cell type changes, so runs of equal cells share one colour code. The cursor cell swaps to
	 * background 21 and back to 20, while the foreground carries over.
	 */
	synchronized void Graphic() {
		// コンソールが盤面より小さいときは, 表示しない
		if( size[0]*2+2 > terminal.getWidth()
			| size[1]+3 > terminal.getHeight() ) {
			// Each cell needs 2 columns plus a 2-column indent, and the rows need 3 extra lines. A
			// 9x9 board needs 20 columns and 12 rows.
			StringBuilder buffer = cls(1);
			buffer.append("\n  画面が小さすぎます。ウィンドウを広げてください");
			cntline(buffer);
			System.out.print(buffer);
			return;
		}
		if( isDead ) {
			// Once dead, the cursor leaves the board for the rest of the round; field_init puts it
			// back at {0, 0}.
			cursor[0]=-1; cursor[1]=-1;
		}
		// Id 2 matches the previous board frame, so redraws skip the extra clear.
		StringBuilder buffer = cls(2);
		buffer.append('\n');
		for( int y=0; y<size[1]; y++ ) {
			buffer.append("  ");
			buffer.append(rgb4( COLOR[20] ));
			// 変化検知のため無効値にする
			int typeold = -1;
			for( int x=0; x<size[0]; x++ ) {
				Field f = field[x][y];
				int type;
				// 開けられた場合
				if( f.flagState() == FlagState.Opened ) {
					if( f.isBomb() ) { // 爆弾を表示
						type=13;
					} else { // 周囲の爆弾数を表示
						// The count 0-8 indexes NUM and COLOR directly.
						type=f.bombsAround();
					}
				// 未開放のとき
				} else if( f.flagState() == FlagState.Normal ) {
					// 死んでいた場合は, 地雷を表示
					if( isDead & f.isBomb() ) {
						type=14;
					} // 未開放マスを表示
					else {
						type=10;
					}
				// フラグが立てられている場合
				} else if( f.flagState() == FlagState.Flag ) {
					// 死んで見れば正解がわかる
					if( isDead ) {
						// 地雷であれば正解
						if( f.isBomb() ) {
							type=15;
						}// 間違い
						else {
							type=16;
						}
					}// 設置フラグ表示
					else {
						type=11;
					}
				// クエスチョンの場合
				} else if( f.flagState() == FlagState.Question ) {
					// 爆死した場合, 地雷として表示
					if( isDead & f.isBomb() ) {
						type=14;
					} else {
						type=12;
					}
				// それ以外
				} else {
					// Type 0 covers any other flag state.
					type=0;
				}
				// 一度の色表現で同じ書式で連続できる限り連続させたい
				if( typeold != type ) {
					// typeold starts at -1 for each row, so the first cell of every row always
					// emits a colour.
					typeold = type;
					buffer.append( rgb3( COLOR[type] ) );
				}
				// カーソル位置のマスには背景色をかぶせて目立たせる
				if( (x == cursor[0]) & (y == cursor[1]) ) {
					buffer.append( rgb4( COLOR[21] ) );
				}
				buffer.append( NUM[type] );
				if( (x == cursor[0]) & (y == cursor[1]) ) {
					buffer.append( rgb4( COLOR[20] ) );
				}
			}
			buffer.append( rgb0() );
			buffer.append('\n');
		}
		buffer.append('\n');
		// Timer.sec is read without locking. Redraws from the timer thread refresh this line while
		// play waits for a key.
		buffer.append(new StringBuilder("  残りの旗: ").append(bomb_cnt)
						.append("    経過時間: ").append(Timer.sec).append(" 秒    ")
				.toString());
		cntline(buffer);
		System.out.print( buffer );
	}

	// 1行入力 (ESCでnullを返す)
	private String getline( String prefix, boolean complete ) {
		// プロンプトの表示幅
		int prefix_length =
				prefix.codePoints().mapToObj(Character::toChars).map(String::new)
				.mapToInt( s -> { return s.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1; }).sum();
		// Reads one line in place: every key redraws the prompt and text, then moves the cursor to
		// the current display column. Characters in the listed ranges count as two columns. Enter
		// returns the text and Esc returns null. Tab builds a sorted list of matching paths when
		// complete is true.
		StringBuilder sb = new StringBuilder();
		// point_index is the insertion position in sb, editor_index is the cursor's display
		// column, and length is the number of characters entered.
		int point_index = 0;
		int editor_index = 0;
		int length = 0;
		int ch; Key key;
		boolean is_tab_continuous = false;
		String[] suggest = null;
		int index = 0;
		for( ;; ) {
			StringBuilder term = new StringBuilder();
			// \r with ESC[K clears the line before each redraw.
			term.append( "\r\u001b[K" );
			term.append( prefix );
			term.append( sb );
			term.append( "  " );
			// カーソル位置を合わせる
			term.append( String.format( "\r\u001b[%dC", prefix_length + editor_index ) );
			System.out.print( term );
			ch = kr.getfree();
			// KeyType.getKey returns null for any code that is not an editing key, and that code
			// is inserted as text.
			key = KeyType.getKey( ch );
			// Any key other than Tab ends a Tab run, so the next Tab rebuilds the list.
			if( is_tab_continuous && key != Key.EX_TAB ) {
				is_tab_continuous = false;
			}
			if( key == null ) {
				String str = new String( Character.toChars(ch) );
				sb.insert( point_index, str );
				point_index += 1;
				// Advances the display column by the width of the inserted character.
				editor_index += ( str.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1 );
				length++;
				continue;
			}
			switch( key ) {
			case ARROW_LEFT:
				// The left move steps back one character and subtracts its display width.
				if( editor_index == 0 ) continue;
				point_index--;
				int cp = sb.codePointAt( point_index );
				String str = new String( Character.toChars(cp) );
				editor_index -= ( str.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1 );
			continue;
			case ARROW_RIGHT:
				// At the end of the text there is nothing to the right.
				if( point_index == length ) continue;
				cp = sb.codePointAt( point_index );
				str = new String( Character.toChars(cp) );
				editor_index += ( str.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1 );
				point_index++;
			continue;
			case EX_HOME:
				point_index = 0;
				editor_index = 0;
				continue;
			case EX_END:
				point_index = length;
				// Recomputes the display width of the whole text, the same way as for the prefix.
				editor_index  = sb.codePoints().mapToObj(Character::toChars).map(String::new)
					.mapToInt( s -> { return s.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1; }).sum();
				continue;
			case EX_BACKSPACE:
				if( point_index == 0 ) continue;
				point_index--;
				cp = sb.codePointAt( point_index );
				str = new String( Character.toChars(cp) );
				// charCount removes both chars of a surrogate pair, so the code point is deleted
				// whole.
				int cnt = Character.charCount( cp );
				for( int i=0; i<cnt; i++ ) {
					sb.deleteCharAt( point_index );
				}
				editor_index -= ( str.matches("[\\u1100-\\u115F\\u2E80-\\uA4CF\\uAC00-\\uD7A3\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFF60\\uFFE0-\\uFFE6]") ? 2 : 1 );
				length--;
			continue;
			// Deletes the character at the cursor; the column stays the same because the cursor
			// does not move.
			case EX_DELETE:
				if( point_index == length ) continue;
				cp = sb.codePointAt( point_index );
				cnt = Character.charCount( cp );
				for( int i=0; i<cnt; i++ ) {
					sb.deleteCharAt( point_index );
				}
				length--;
			continue;
			case EX_ENTER:
				System.out.println();
				return sb.toString();
			case EX_ESC:
				System.out.println();
				return null;
			case EX_TAB:
				if( ! complete ) continue;
				// Only the text before the cursor is completed, with backslashes treated as
				// slashes.
				String cur = sb.toString().replace('\\','/');
				String sub = cur.codePoints().limit( point_index ).mapToObj(Character::toChars)
					.map(String::new).collect( Collectors.joining() );
				// An empty text completes from the working directory.
				if( sub.isEmpty() )
					sub = "./";
				// Paths starting with "~" are not completed.
				if( sub.startsWith("~") ) {
					continue;
				}
			try {
				// The first Tab of a run builds the suggestion list, and later Tabs reuse it.
				if( ! is_tab_continuous ) {
					File src = new File( sub );
					boolean abs = src.isAbsolute();
					if( ! abs )
						src = src.getAbsoluteFile();
					System.out.printf(
						"",
						src, abs
					);
					File comp_target;
					String comp_prefix;
					// A trailing '/' lists that directory itself. Otherwise the parent is listed,
					// filtered by the name after the last '/'.
					if( sub.endsWith("/") ) {
						comp_target = src;
						comp_prefix = "";
					} else {
						comp_target = src.getParentFile();
						comp_prefix = sub.substring( sub.lastIndexOf("/") + 1 );
					}
					// The sort uses File's natural order, then keeps names that start with the
					// prefix.
					File[] candidates =
						Stream.of( comp_target.listFiles() )
						.sorted()
						.filter( f -> f.getName().startsWith(comp_prefix) )
						.toArray( i -> new File[i] );
					suggest = new String[candidates.length];
					for( int i=0; i<candidates.length; i++ ) {
						// Relative input gets relative suggestions, made by relativizing each
						// file's URI against the working directory's URI.
						if( ! abs ) {
						candidates[i] = new File(
							new File("").toURI().relativize( candidates[i].toURI() ).toString()
						);
						}
						suggest[i] = candidates[i].toString();
						// Directories get a trailing '/', so a later Tab can list inside them.
						if( candidates[i].isDirectory() ) {
							suggest[i] = new StringBuilder(suggest[i]).append('/').toString();
						}
					}
					// -1 makes the first increment below select suggestion 0.
					index = -1;
				}
				if( suggest.length == 0 ) {
					// No match sounds the system beep through AWT and keeps the line as it is.
					Toolkit.getDefaultToolkit().beep();
					continue;
				}
				// Cycles through the suggestions: with 3 of them, index runs 0, 1, 2, 0.
				index++; if( suggest.length <= index ) index = 0;
				is_tab_continuous = true;
			} catch( Exception e ) {
				// Errors while listing, such as a missing directory, are printed and the loop
				// continues.
				e.printStackTrace();
				System.out.println();
			}
			continue;
			default:
				continue;
			}
		}
	}
	
	/**
	 * An interrupt ends the wait early and is otherwise ignored.
	 */
	void sleep(long millis) {
		try {
			Thread.sleep( millis );
		} catch (InterruptedException e) {
			return;
		}
	}
	
}
