/*
 * Text helpers for the patch parser and the command builder. splitIgnoreNBT and CheckNBTFormat
 * scan with the same state: quote and escape flags plus separate brace and bracket counters.
 * PatchDependency splits its line with the first, and PatchInfo checks NBT with the second and
 * looks IDs up in BLOCKID. cmdgen turns a block type and command into falling-block entity fields,
 * and detectCharSet picks a charset name from a file's bytes.
 */
package com.weltemex.ezpatch.legacy.lib;

import com.weltemex.ezpatch.legacy.exception.NBTFormatException;
import com.weltemex.ezpatch.legacy.exception.StringFormatException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

public class StrUtil {
	// must stay sorted: looked up with Arrays.binarySearch
	public static final Block[] BLOCKID = {
		new Block("acacia_stairs"), new Block("barrier"), new Block("bedrock"), new Block("birch_stairs"),
		new Block("bone_block"), new Block("bookshelf"), new Block("brick_block"), new Block("brick_stairs"),
		new Block("brown_mushroom_block"), new Block("cauldron"),
		new Block("chain_command_block"), new Block("clay"), new Block("coal_block"), new Block("coal_ore"), new Block("cobblestone"),
		new Block("command_block"), new Block("crafting_table"), new Block("dark_oak_stairs"), new Block("diamond_block"),
		new Block("diamond_ore"), new Block("dirt"), new Block("double_stone_slab"), new Block("double_stone_slab2"),
		new Block("double_wooden_slab"), new Block("emerald_block"), new Block("emerald_ore"),
		new Block("enchanting_table"), new Block("end_bricks"), new Block("end_rod"), new Block("end_stone"),
		new Block("ender_chest"), new Block("glass"), new Block("glowstone"), new Block("gold_block"), new Block("gold_ore"),
		new Block("hardened_clay"), new Block("hay_block"), new Block("iron_block"), new Block("iron_ore"),
		new Block("jukebox"), new Block("jungle_stairs"), new Block("lapis_block"), new Block("lapis_ore"),
		new Block("lit_pumpkin"), new Block("log"), new Block("log2"), new Block("magma"), new Block("melon_block"),
		new Block("mossy_cobblestone"), new Block("nether_brick"), new Block("nether_brick_fence"),
		new Block("nether_brick_stairs"), new Block("nether_wart_block"), new Block("netherrack"), new Block("oak_stairs"),
		new Block("obsidian"), new Block("packed_ice"), new Block("planks"), new Block("prismarine"), new Block("pumpkin"),
		new Block("purpur_block"), new Block("purpur_double_slab"), new Block("purpur_pillar"), new Block("purpur_slab"),
		new Block("purpur_stairs"), new Block("quartz_block"), new Block("quartz_ore"), new Block("quartz_stairs"),
		new Block("red_mushroom_block"), new Block("red_nether_brick"), new Block("red_sandstone"),
		new Block("red_sandstone_stairs"), new Block("repeating_command_block"), new Block("sandstone"),
		new Block("sandstone_stairs"), new Block("sea_lantern"), new Block("skull"), new Block("slime"),
		new Block("soul_sand"), new Block("sponge"), new Block("spruce_stairs"), new Block("stained_glass"),
		new Block("stained_hardened_clay"), new Block("stone"), new Block("stone_brick_stairs"), new Block("stone_slab"),
		new Block("stone_slab2"), new Block("stone_stairs"), new Block("stonebrick"), new Block("structure_block"),
		new Block("structure_void"), new Block("web"), new Block("wooden_slab"), new Block("wool")
	};

	/**
	 * Row 0 is the outer summon wrapper, row 1 wraps a nested passenger, and row 2 holds the
	 * pieces cmdgen appends in order: block, data, command opener, auto flag and closing brace.
	 */
	public static final String[][] CMD_CHIP = {
		{"summon FallingSand ~ ~1 ~ {", "}"},
		{",Passengers:[{id:FallingSand,", "}]"},
		{"Block:", ",Data:", ",Time:1,DropItem:0,TileEntityData:{Command:", ",auto:1", "}"},
	};
	
	/**
	 * The text must start with { and end with }, and every brace, bracket and quote outside
	 * strings must balance. For example, {a:"}"} passes because the quoted brace is skipped, while
	 * {a:[1} fails on the bracket count.
	 */
	public static void CheckNBTFormat(String NBT) throws NBTFormatException {
		if (NBT.startsWith("{") & NBT.endsWith("}")) {
			char[] chars = NBT.toCharArray();
			boolean isString = false;
			boolean isEscape = false;
			short bCount1 = 0;
			short bCount2 = 0;
			for (char c:chars) {
				if (isString) {
					// An escaped quote does not end the string.
					if (isEscape) {
						isEscape = false;
					} else if (c == '\\') {
						isEscape = true;
					} else if (c == '"') {
						isString = false;
					}
					continue;
				}
				if (c == ';') {
					continue;
				} else if (c == '"') {
					isString = true;
				} else if (c == '{') {
					bCount1++;
				} else if (c == '}') {
					bCount1--;
					// A counter going negative throws at once, so a closer before its opener is
					// caught mid-scan.
					if (bCount1 < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				} else if (c == '[') {
					bCount2++;
				} else if (c == ']') {
					bCount2--;
					if (bCount2 < 0) {
						throw new NBTFormatException("括弧が釣り合っていません");
					}
				}
			}
			if (bCount1 != 0) {
				throw new NBTFormatException("括弧の数が釣り合っていません");
			}
			if (bCount2 != 0) {
				throw new NBTFormatException("括弧の数が釣り合っていません");
			}
			if (isString) {
				throw new NBTFormatException("二重引用符の数が釣り合っていません");
			}
		} else {
			throw new NBTFormatException("有効なNBTが指定されていません");
		}
	}

	// Splits on the separator, except where it appears inside braces, brackets or a quoted string.
	public static String[] splitIgnoreNBT(String target, char regex) throws NBTFormatException {
		// A first pass records segment lengths, each counting its ending separator. A second pass
		// cuts the substrings and drops that separator. For example, 1,2,{a:1,b:2} gives lengths
		// 2, 2 and 9 and yields 1, 2 and {a:1,b:2}; the inner comma stays because bCount1 is 1
		// there. An empty target yields one empty string.
		char[] chars = target.toCharArray();
		boolean isString = false;
		boolean isEscape = false;
		short bCount1 = 0;
		short bCount2 = 0;
		int segLen = 0;
		ArrayList<Integer> Lengthes = new ArrayList<Integer>();
		for (char c:chars) {
			segLen++;
			if (isString) {
				if (isEscape) {
					isEscape = false;
				} else if (c == '\\') {
					isEscape = true;
				} else if (c == '"') {
					isString = false;
				}
				continue;
			} else if (c == '"') {
				isString = true;
			} else if (c == regex) {
				// A separator inside braces or brackets falls through and remains part of the
				// current segment.
				if (bCount1 == 0 && bCount2 == 0) {
					Lengthes.add(segLen);
					segLen = 0;
					continue;
				}
			} else if (c == '{') {
				bCount1++;
			} else if (c == '}') {
				bCount1--;
				if (bCount1 < 0) {
					throw new NBTFormatException("括弧が釣り合っていません");
				}
			} else if (c == '[') {
				bCount2++;
			} else if (c == ']') {
				bCount2--;
				if (bCount2 < 0) {
					throw new NBTFormatException("括弧が釣り合っていません");
				}
			}
		}
		// The balance rules of CheckNBTFormat apply to the whole line, so an unbalanced bracket
		// anywhere rejects the split.
		if (bCount1 != 0) {
			throw new NBTFormatException("括弧の数が釣り合っていません");
		}
		if (bCount2 != 0) {
			throw new NBTFormatException("括弧の数が釣り合っていません");
		}
		if (isString) {
			throw new NBTFormatException("二重引用符の数が釣り合っていません");
		}
		// The last segment has no separator after it, so its length is added here; a trailing
		// separator therefore adds a final empty part.
		Lengthes.add(segLen);
		segLen = 0;
		ArrayList<String> result = new ArrayList<String>();
		for (int i:Lengthes) {
			String s = target.substring(segLen, segLen + i);
			if (s.endsWith(String.valueOf(regex))) {
				s = s.substring(0, s.length() - 1);
			}
			result.add(s);
			segLen += i;
		}
		return result.toArray(new String[result.size()]);
	}

	public static final String[] TRUE = { "true", "t", "allow", "a", "yes", "y" };
	public static final String[] FALSE = { "false", "f", "deny", "d", "no", "n" };
	/**
	 * Matching ignores case but does not trim: Y gives true and Deny gives false, while an empty
	 * or padded string such as " yes" throws.
	 */
	public static boolean AsBoolean(String str) throws StringFormatException {
		for (String s:TRUE) {
			if (str.equalsIgnoreCase(s)) return true;
		}
		for (String s:FALSE) {
			if (str.equalsIgnoreCase(s)) return false;
		}
		throw new StringFormatException("無効な文字列 ".concat(str).concat(" : この文字列はtrue/falseのどちらでもありません"));
	}

	/**
	 * Returns only the inner entity fields, starting with Block:, without the summon prefix. For
	 * example, (null, "say hi", CHAIN, 1, true) gives
	 * Block:chain_command_block,Data:1,Time:1,DropItem:0,TileEntityData:{Command:say hi,auto:1}.
	 */
	public static String cmdgen(String base, String command, BlockType type, int data, boolean auto) {
		StringBuilder cmd = new StringBuilder(CMD_CHIP[2][0]);
		// STONE yields a plain stone block and ignores command, data and auto.
		if (type == BlockTypes.STONE) {
			cmd.append("stone,Time:1,DropItem:0");
		} else {
			if (type == BlockTypes.IMPALSE) {
				cmd.append("command_block");
			} else if (type == BlockTypes.CHAIN) {
				cmd.append("chain_command_block");
			} else if (type == BlockTypes.REPEATING) {
				cmd.append("repeating_command_block");
			}
			if (data != 0) {
				cmd.append(CMD_CHIP[2][1] + data);
			}
			cmd.append(CMD_CHIP[2][2] + addEscape(command));
			if (auto) {
				cmd.append(CMD_CHIP[2][3]);
			}
			cmd.append(CMD_CHIP[2][4]);
		}
		// Passing an earlier result as base nests that entity as this one's passenger.
		if (base != null) {
			cmd.append(CMD_CHIP[1][0] + base + CMD_CHIP[1][1]);
		}
		return cmd.toString();
	}

	// Escapes a command for embedding; an odd number of quotes gets the whole command wrapped in quotes.
	private static String addEscape(String s) {
		// Each backslash is doubled first, then each escaped quote is widened, so "a\"b" becomes
		// "a\\\"b", as in the odd-count branch.
		if (s.startsWith("\"")) {
			return s.replace("\\", "\\\\").replace("\\\\\"", "\\\\\\\"");
		} else {
			char[] chars = s.toCharArray();
			boolean odd = false;
			for (char c:chars) {
				if (c == '"') {
					odd = !odd;
				}
			}
			// An odd count is rebuilt one character at a time. Each backslash is held for the next
			// character: two backslashes become four, a backslash before a quote becomes three
			// before it, and any other character keeps a single backslash. Quotes with no
			// backslash before them are copied unchanged.
			if (odd) {
				StringBuilder sb = new StringBuilder(s.length());
				boolean escTrigger = false;
				for (char c:chars) {
					if (escTrigger) {
						if (c == '\\') {
							sb.append("\\\\\\\\");
						} else if (c == '"') {
							sb.append("\\\\\\\"");
						} else {
							sb.append("\\" + c);
						}
						escTrigger = false;
					} else {
						if (c == '\\') {
							escTrigger = true;
						} else {
							sb.append(c);
						}
					}
				}
				// For example, x"y, with one quote, comes out as "x"y".
				sb.insert(0, '"').append('"');
				return sb.toString();
			} else {
				return s.replace("\\", "\\\\").replace("\\\\\"", "\\\\\\\"");
			}
		}
	}

	public static String detectCharSet(Path file) throws IOException {
		byte[] input = Files.readAllBytes(file);
		byte header = 0;
		ArrayList<Byte> shin = new ArrayList<Byte>();
		boolean isHeaderChecked = false;
		boolean getByteTrigger = false;
		for (byte current:input) {
			// Only the first byte is kept for the UTF-16 checks below.
			if (!isHeaderChecked) {
				header = current;
				isHeaderChecked = true;
			}
			// The byte after each @ byte (64) is collected; an @ taken this way does not trigger
			// again.
			if (getByteTrigger) {
				shin.add(Byte.valueOf(current));
				getByteTrigger = false;
			} else {
				if (current == Byte.parseByte("64")) // '@'
					getByteTrigger = true;
			}
		}
		// A file with no byte after any @ returns null, even if it starts with 0xFF or 0xFE.
		if (shin.size() == 0) {
			return null;
		} else {
			// A first byte of 0xFF or 0xFE picks little- or big-endian UTF-16, matching the first
			// byte of a UTF-16 byte order mark.
			if (header == Byte.parseByte("-1")) { // 0xFF
				return "UnicodeLittleUnmarked";
			} else if (header == Byte.parseByte("-2")) { // 0xFE
				return "UnicodeBigUnmarked";
			}
			// 0xE9 is checked before 0x90, so a file with both is named UTF8.
			if (shin.contains(Byte.parseByte("-23"))) { // 0xE9
				return "UTF8";
			} else if (shin.contains(Byte.parseByte("-112"))) { // 0x90
				return "SJIS";
			} else {
				return null;
			}
		}
	}

	public static String detectCharSet(File file) throws IOException {
		return detectCharSet(file.toPath());
	}

	/**
	 * Prints the exception and its own frames to standard error; causes and suppressed exceptions
	 * are not printed.
	 */
	public static void stackTrace(Exception e) {
		System.err.println(e.toString());
		for (StackTraceElement el:e.getStackTrace()) {
			System.err.println("\tat " + el.toString());
		}
	}
}
