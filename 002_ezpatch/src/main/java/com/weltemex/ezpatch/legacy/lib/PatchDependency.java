/*
 * Parses one comma-separated dependency line into coordinates, a filter block, and either a
 * replacement block or an overwrite flag. StrUtil.splitIgnoreNBT splits the line, so commas inside
 * NBT stay in their field. Fields 0 to 2 are coordinates and field 3 is the filter. Field 4 is the
 * replacement and is read only when Main.isUnpatch is set; field 5 is the flag and is read only
 * when it is not. Main.isUnpatch and Main.patch must therefore be set before construction.
 */
package com.weltemex.ezpatch.legacy.lib;

import com.weltemex.ezpatch.legacy.exception.BlockDataFormatException;
import com.weltemex.ezpatch.legacy.exception.DependencyFormatException;
import com.weltemex.ezpatch.legacy.exception.NBTFormatException;
import com.weltemex.ezpatch.legacy.exception.StringFormatException;
import com.weltemex.ezpatch.legacy.main.Main;

public class PatchDependency {
	long PosX;
	long PosY;
	long PosZ;
	PatchInfo Filter;
	PatchInfo ReplaceWith;
	boolean isOverWrite;

	public PatchDependency(String FormedDependencyString)
			throws NBTFormatException, DependencyFormatException, BlockDataFormatException, StringFormatException {
		// Parts are not trimmed, so 1, 2,3 leaves " 2" and the Long parse fails as an invalid
		// coordinate.
		String[] datas = StrUtil.splitIgnoreNBT(FormedDependencyString, ',');
		try {
			PosX = Long.parseLong(datas[0]);
			PosY = Long.parseLong(datas[1]);
			PosZ = Long.parseLong(datas[2]);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DependencyFormatException("座標が不足しています");
		} catch (NumberFormatException e) {
			throw new DependencyFormatException("座標が不正です");
		}
		try {
			Filter = new PatchInfo(datas[3]);
			// An explicit empty field 3 only passes when unpatching, where it is replaced by
			// Main.patch.
			if (Filter.isEmpty) {
				if (Main.isUnpatch) {
					Filter = Main.patch;
				} else {
					throw new DependencyFormatException("通常導入時に前提パッチを空欄にすることはできません");
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// With no field 3 at all, normal mode gets an empty PatchInfo (air, isEmpty true)
			// instead of the exception an explicit empty field gives.
			if (Main.isUnpatch) Filter = Main.patch;
			else Filter = new PatchInfo();
		}
		// Only one of ReplaceWith and isOverWrite is set: ReplaceWith stays null in normal mode,
		// and isOverWrite stays false when unpatching.
		if (Main.isUnpatch) {
			try {
				// An empty field 4 shares the filter object as the replacement, while a missing
				// field 4 gives an empty PatchInfo.
				if (datas[4].isEmpty()) {
					ReplaceWith = Filter;
				} else {
					ReplaceWith = new PatchInfo(datas[4]);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				ReplaceWith = new PatchInfo();
			}
		} else {
			try {
				isOverWrite = StrUtil.AsBoolean(datas[5]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// A missing field 5 defaults to overwrite; an unrecognised word still throws
				// StringFormatException.
				isOverWrite = true;
			}
		}
	}

	public long getPosX() {
		return PosX;
	}

	public long getPosY() {
		return PosY;
	}

	public long getPosZ() {
		return PosZ;
	}

	/**
	 * A new array on each call, so changing it does not alter the stored coordinates.
	 */
	public long[] getPos() {
		return new long[] { this.PosX, this.PosY, this.PosZ };
	}

	public PatchInfo getFilter() {
		return Filter;
	}

	public PatchInfo getReplaceWith() {
		return ReplaceWith;
	}

	public boolean getIsOverWrite() {
		return isOverWrite;
	}
}
