/*
 * Puts text or a list of files on the system clipboard. The clipboard is fetched from the AWT
 * toolkit on first use and cached in a static field. Each copy builds a selection object that also
 * registers itself as the clipboard owner.
 */
package com.weltemex.ezpatch.common;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Clipboards {

	public enum ClipOption {
		RESULT, FILE;

		@Override
		public String toString() {
			// Gives the lower-case name, so RESULT prints as result.
			return this.name().toLowerCase();
		}
	}

	/**
	 * Offers the files only as javaFileListFlavor. getTransferData returns the same list whatever
	 * flavour is passed to it.
	 */
	public static class FileSelection implements Transferable, ClipboardOwner {
		private List<File> files;

		public FileSelection(List<File> files) {
			this.files = files;
		}

		@Override
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
			/* no implementation */}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.javaFileListFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return this.files;
		}
	}

	private Clipboards() {
		throw new UnsupportedOperationException();
	}

	private static Clipboard clipboard;

	/**
	 * getSystemClipboard throws HeadlessException when no display is available, so both copy
	 * methods throw it too.
	 */
	private static Clipboard getClipboard() {
		if (clipboard != null)
			return clipboard;

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		clipboard = toolkit.getSystemClipboard();
		return clipboard;
	}

	public static void copy(String text) {
		Clipboard clipboard = Clipboards.getClipboard();
		StringSelection selection = new StringSelection(text);
		clipboard.setContents(selection, selection);
	}

	public static void copy(File... files) {
		Clipboard clipboard = Clipboards.getClipboard();
		// Arrays.asList gives a fixed-size list backed by the varargs array.
		FileSelection fileSelection = new FileSelection(Arrays.asList(files));
		clipboard.setContents(fileSelection, fileSelection);
	}
}
