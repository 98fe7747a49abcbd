/*
 * Turns raw terminal input into game keys. getKey discards pending input, then decodes ESC
 * sequences, letters and digits until a key in the requested KeyType arrives. getfree returns the
 * first recognised input: an ALMOST_FREE index for control keys, or else the character code
 * itself. Both are synchronized, and a read of -1 exits the program.
 */
package com.weltemex.game.sweep.msweep;

import java.io.IOException;
import java.util.Arrays;

import org.jline.terminal.Terminal;
import org.jline.utils.NonBlockingReader;

public class KeyReader {

	enum Key{
		//binary searches below rely on this declaration order
		NUM_0,
		NUM_1,
		NUM_2,
		NUM_3,
		NUM_4,
		NUM_5,
		NUM_6,
		NUM_7,
		NUM_8,
		NUM_9,
		ARROW_UP,
		ARROW_LEFT,
		ARROW_DOWN,
		ARROW_RIGHT,
		EX_HOME,
		EX_END,
		EX_BACKSPACE,
		EX_DELETE,
		EX_ENTER,
		EX_ESC,
		EX_TAB,
		KEY_C,
		KEY_N,
		KEY_R,
		KEY_Y,
		;
		public static final Key[] NUM={
			NUM_0,
			NUM_1,
			NUM_2,
			NUM_3,
			NUM_4,
			NUM_5,
			NUM_6,
			NUM_7,
			NUM_8,
			NUM_9
		};//must be sorted by its index
		public static final Key[] ARROW={
			ARROW_UP,
			ARROW_LEFT,
			ARROW_DOWN,
			ARROW_RIGHT,
		};//must be sorted by its ordinal
		public static final Key[] EX={
			EX_HOME,
			EX_END,
			EX_BACKSPACE,
			EX_DELETE,
			EX_ENTER,
			EX_ESC,
			EX_TAB,
		};

		public static final Key[] GENERAL={
			KEY_C,
			KEY_N,
			KEY_R,
			KEY_Y,
		};
		/**
		 * Found by binary search over the group, where a non-negative index means a member; e.g.
		 * NUM_3 sits at index 3 of NUM.
		 */
		public boolean isNum(){
			if(Arrays.binarySearch(NUM, this)>=0) return true;
			return false;
		}
		public boolean isArrow(){
			if(Arrays.binarySearch(ARROW, this)>=0) return true;
			return false;
		}
		public boolean isEx(){
			if(Arrays.binarySearch(EX, this)>=0) return true;
			return false;
		}
		public boolean isGeneral(){
			if(Arrays.binarySearch(GENERAL, this)>=0) return true;
			return false;
		}
	}

	/**
	 * Each constant is a set of keys getKey will accept; ALMOST_FREE also defines the index space
	 * of getfree.
	 */
	enum KeyType{
		NONE,
		DIFFICULTY(Key.NUM_0,Key.NUM_1,Key.NUM_2,Key.NUM_3,Key.NUM_4,Key.NUM_5,Key.NUM_6,Key.NUM_7,Key.NUM_8,Key.NUM_9,Key.KEY_C,Key.KEY_R),
		CUSTOM_KEYSET(Key.NUM_0,Key.NUM_1,Key.NUM_2,Key.NUM_3,Key.NUM_4,Key.NUM_5,Key.NUM_6,Key.NUM_7,Key.NUM_8,Key.NUM_9,
				Key.ARROW_UP,Key.ARROW_DOWN,Key.EX_BACKSPACE,Key.EX_ENTER),
		MAIN_KEYSET(Key.ARROW_UP,Key.ARROW_DOWN,Key.ARROW_RIGHT,Key.ARROW_LEFT,Key.EX_BACKSPACE,Key.EX_ENTER),
		CHOICE_2(Key.KEY_Y,Key.KEY_N),
		ALMOST_FREE(Key.ARROW_RIGHT,Key.ARROW_LEFT,Key.EX_BACKSPACE,Key.EX_ENTER,Key.EX_ESC,Key.EX_HOME,Key.EX_END,Key.EX_DELETE,Key.EX_TAB),
		;
		Key[] keys;
		KeyType(Key... keys){
			// Enums compare by ordinal, so sorting lets each constant list its keys in any order
			// while the binary searches still work.
			Arrays.sort(keys);
			this.keys=keys;
		}
		public boolean isAvailable(Key key){
			if(Arrays.binarySearch(keys,key)>=0){
				return true;
			}else{
				return false;
			}
		}
		/**
		 * Position in ALMOST_FREE's sorted keys, ARROW_LEFT 0, ARROW_RIGHT 1, EX_HOME 2 up to
		 * EX_TAB 8; e.g. EX_ENTER gives 6, an absent key -1.
		 */
		public static int getIndex(Key key){
			int index=Arrays.binarySearch(KeyType.ALMOST_FREE.keys, key);
			if(index<0){
				index=-1;
			}
			return index;
		}
		public static Key getKey(int ch){
			Key key=null;
			if(0<=ch&&KeyType.ALMOST_FREE.keys.length>ch){
				key=KeyType.ALMOST_FREE.keys[ch];
			}
			return key;
		}
	}

	/**
	 * -1 unknown, 0 Windows, 1 macOS, 2 Linux; getKey uses it to choose the byte expected after
	 * ESC.
	 */
	short OSType=-1;
	Terminal terminal;
	NonBlockingReader reader;
	public KeyReader(Terminal core){
		terminal=core;
		// OSの判別
		String OSName = System.getProperty("os.name").toLowerCase();
		if (OSName.startsWith("windows")) {
			OSType=0;
		} else if (OSName.startsWith("mac")) {
			OSType=1;
		} else if (OSName.startsWith("linux")) {
			OSType=2;
		}
		reader=terminal.reader();
	}
	public synchronized Key getKey(KeyType type) {
		if(type==null)throw new NullPointerException();
		// ALMOST_FREE input is read through getfree, which returns indices rather than Key values.
		if(type==KeyType.ALMOST_FREE)throw new UnsupportedOperationException();

		Key key=null;
		int ch;

		try {
			// Drops keystrokes typed before the call so stale input is not taken as an answer.
			skip();
		} catch (IOException e1) {
			return null;
		}
		try {
			while(true) {
				ch = reader.read();
				key = null;
				// 27 is ESC; read(1) waits briefly and gives -2 when nothing follows, so that
				// counts as a lone ESC.
				if (ch == 27) {
					ch = reader.read(1);
					if(ch==-2){// ESC alone
						key=Key.EX_ESC;
					}else if(ch!=(OSType==1?91:79)){// not an expected escape sequence
						skip();
					}else{
						ch = reader.read(1);
						if (ch == 65) {	// 上方向
							key=Key.ARROW_UP;
						}
						if (ch == 66) {	// 下方向
							key=Key.ARROW_DOWN;
						}
						if (ch == 67) {	// 右方向
							key=Key.ARROW_RIGHT;
						}
						if (ch == 68) {	// 左方向
							key=Key.ARROW_LEFT;
						}
						if (ch == 72) {
							key=Key.EX_HOME;
						}
						// 52 and 51 count only when followed by 126, giving End and Delete; other
						// endings leave key null.
						if (ch == 52) {
							int next=reader.read(1);
							if (next == 126) {//End
								key=Key.EX_END;
							}
						}

						if (ch == 51) {// Del
							int next=reader.read(1);
							if (next == 126) {//Del
								key=Key.EX_DELETE;
							}
						}
						skip();
					}
				}else{
					if (ch == -1) System.exit(-1);
					if (ch == 8) {// BackSpace
						key=Key.EX_BACKSPACE;
					}
					if (ch == 9) {// TAB
						key=Key.EX_TAB;
					}
					if (ch == 13) {// Enter
						key=Key.EX_ENTER;
					}
					// Only printable codes 32 to 126 are mapped; A to Z get 32 added, so 'W' acts
					// like 'w'.
					if(!(ch<32|126<ch)){
						if (65<=ch&&ch<=90) {
							ch+=32;
						}
						if ('0' <= ch && ch <= '9') {// 数字キー
							key=Key.NUM[ch-'0'];
						}
						if (ch=='i'||ch=='w') {
							key=Key.ARROW_UP;// 上
						}
						if (ch=='k'||ch=='s') {
							key=Key.ARROW_DOWN;
						}
						if (ch=='l'||ch=='d'){
							key=Key.ARROW_RIGHT;
						}
						if (ch=='j'||ch=='a'){
							key=Key.ARROW_LEFT;
						}

						if (ch=='e'||ch=='u'||ch=='x'){
							key=Key.EX_ENTER;
						}
						if (ch=='q'||ch=='o'||ch=='z'){
							key=Key.EX_BACKSPACE;
						}
						if (ch=='c'){
							key=Key.KEY_C;
						}
						if (ch=='r'){
							key=Key.KEY_R;
						}
						if (ch=='y'){
							key=Key.KEY_Y;
						}
						if (ch=='n'){
							key=Key.KEY_N;
						}
					}
				}
				// Unknown input and keys outside the requested set are dropped and reading goes
				// on; e.g. with CHOICE_2 only y or n ends the loop.
				if(key!=null && type.isAvailable(key)){
					break;
				}
			}
		} catch (
				Exception e) {
			return null;
		}
		return key;
	}
	private void skip() throws IOException{
		// discard everything already buffered
		// stops at the timeout (-2) or at the end of input (-1), which the next read then reports
		while(reader.read(1)>=0);
	}
	/**
	 * この関数は最適化してあり、これに合わせたキーセットのみ使用可能
	 */
	public synchronized int getfree(){
		// Pending input is not discarded here; ESC then 91 leads only to Home, End or Delete, ESC
		// then 79 only to right or left, on any OS.
		try {
			while(true) {
				int ch = reader.read();
				if (ch == 27) {
					ch = reader.read(1);
					if(ch==-2){
						return KeyType.getIndex(Key.EX_ESC);
					}
					if(ch==91){
						int next=reader.read(1);
						if (next == 72) {//Home
							return KeyType.getIndex(Key.EX_HOME);
						}
						if (next == 52) {
							int last=reader.read(1);
							if (last == 126) {//End
								return KeyType.getIndex(Key.EX_END);
							}
						}
						if (next == 51) {
							int last=reader.read(1);
							if (last == 126) {//Del
								return KeyType.getIndex(Key.EX_DELETE);
							}
						}
					}
					if(ch==79){
						int next=reader.read(1);
						if (next == 67) {	// 右方向
							return KeyType.getIndex(Key.ARROW_RIGHT);
						}
						if (next == 68) {	// 左方向
							return KeyType.getIndex(Key.ARROW_LEFT);
						}
					}
					skip();
					continue;
				}
				if (ch == -1) System.exit(-1);
				if (ch == 8 || ch == 127) {// BackSpace (DEL on many terminals)
					return KeyType.getIndex(Key.EX_BACKSPACE);
				}
				if (ch == 9) {// TAB
					return KeyType.getIndex(Key.EX_TAB);
				}
				if (ch == 13) {// Enter
					return KeyType.getIndex(Key.EX_ENTER);
				}
				// Codes from 32 up, besides 127, come back unchanged and stay clear of the
				// ALMOST_FREE indices 0 to 8; lower control codes are ignored.
				if(!(ch<32)){
					return ch;
				}
			}
		}catch(Exception e) {
			return -1;
		}
	}
}
