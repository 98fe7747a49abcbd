/*
 * Describes a block by id, flags for damage and NBT, a texture path and a SplitState, and produces
 * a JavaFX Image for it. Constructors chain to the five-argument one, which fills the texture path
 * as "blocks/" plus the id and the state as Normal when they are not given. getResource reads PNGs
 * below .work/res/mc. For Slab, Fence and Stair it first derives a masked 32×32 copy of the base
 * texture, writes it beside the original and reuses that file on later calls. Blocks sort by id
 * alone.
 */
package com.weltemex.ezpatchplus.ezp;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public class Block implements Comparable<Block>{
	String id;
	String resource;
    boolean hasDamage;
    boolean hasNBT;
    /**
     * Chooses which mask getResource applies; any value other than Normal, Slab or Fence is
     * handled as a stair.
     */
    SplitState state;

    public Block(String id) {
        this(id, false, false);
    }

    public Block(String id, SplitState state) {
        this(id, false, false, state);
    }

    public Block(String id, String res) {
        this(id, false, false, res);
    }

    public Block(String id, String res, SplitState state) {
        this(id, false, false, res, state);
    }

    /**
     * The default texture path comes from the id, so id "stone" looks for
     * .work/res/mc/blocks/stone.png.
     */
    public Block(String id, boolean hasDamage, boolean hasNBT) {
        this(id, hasDamage, hasNBT, "blocks/" + id);
    }

    public Block(String id, boolean hasDamage, boolean hasNBT, SplitState state) {
        this(id, hasDamage, hasNBT, "blocks/" + id, state);
    }

    public Block(String id, boolean hasDamage, boolean hasNBT, String res) {
        this(id, hasDamage, hasNBT, res, SplitState.Normal);
    }

    public Block(String id, boolean hasDamage, boolean hasNBT, String res, SplitState state) {
        this.id = id;
        this.resource = res;
        this.hasDamage = hasDamage;
        this.hasNBT = hasNBT;
        this.state = state;
    }

    public String getID() {
        return id;
    }

    /** Reads a PNG and closes the file again. */
    private static Image load(String path) throws IOException {
        // try-with-resources closes the stream even when building the Image throws.
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(path)))) {
            return new Image(in);
        }
    }

    /**
     * Returns the texture for this block's state, or a fallback image when reading fails, or null
     * when the fallback fails too.
     */
    public Image getResource() {
        try {
            if (state == SplitState.Normal) {
                return load(".work/res/mc/" + resource + ".png");
            } else if (state == SplitState.Slab) {
                // The derived file is cached on disk and only its existence is checked, so a
                // changed base texture is not picked up until the cached _slab file is deleted.
                if (!new File(".work/res/mc/" + resource + "_slab.png").exists()) {
                    BufferedImage image = ImageIO.read(new File(".work/res/mc/" + resource + ".png"));
                    // Only the top-left 32×32 pixels of the base image are read, so the source
                    // must be at least that large.
                    BufferedImage result = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                    for (int x = 0; x < 32; x++) {
                        for (int y = 0; y < 32; y++) {
                            if (y < 16) {
                                // 0xffffff has alpha 0 in ARGB, so these pixels become fully
                                // transparent; here that is the top half (y 0–15), leaving the
                                // lower half as the slab.
                                result.setRGB(x, y, 0xffffff);
                            } else {
                                result.setRGB(x, y, image.getRGB(x, y));
                            }
                        }
                    }
                    ImageIO.write(result, "png", new File(".work/res/mc/" + resource + "_slab.png"));
                }
                return load(".work/res/mc/" + resource + "_slab.png");
            } else if (state == SplitState.Fence) {
                if (!new File(".work/res/mc/" + resource + "_fence.png").exists()) {
                    BufferedImage image = ImageIO.read(new File(".work/res/mc/" + resource + ".png"));
                    BufferedImage result = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                    for (int x = 0; x < 32; x++) {
                        for (int y = 0; y < 32; y++) {
                            // Because & binds tighter than |, a pixel is kept when it lies in the
                            // post columns x 12–19 or in one of two rails, rows 2–7 and 14–19;
                            // every other pixel turns transparent.
                            if (
                                12 <= x & x < 20 | 
                                2 <= y & y < 8 | 
                                14 <= y & y < 20 
                            ) {
                                result.setRGB(x, y, image.getRGB(x, y));
                            } else {
                                result.setRGB(x, y, 0xffffff);
                            }
                        }
                    }
                    ImageIO.write(result, "png", new File(".work/res/mc/" + resource + "_fence.png"));
                }
                return load(".work/res/mc/" + resource + "_fence.png");
            } else {
                if (!new File(".work/res/mc/" + resource + "_stair.png").exists()) {
                    BufferedImage image = ImageIO.read(new File(".work/res/mc/" + resource + ".png"));
                    BufferedImage result = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
                    for (int x = 0; x < 32; x++) {
                        for (int y = 0; y < 32; y++) {
                            // Only the top-left quadrant (x and y both below 16) is cleared,
                            // leaving an L-shaped stair profile.
                            if (
                                y < 16 & x < 16
                            ) {
                                result.setRGB(x, y, 0xffffff);
                            } else {
                                result.setRGB(x, y, image.getRGB(x, y));
                            }
                        }
                    }
                    ImageIO.write(result, "png", new File(".work/res/mc/" + resource + "_stair.png"));
                }
                return load(".work/res/mc/" + resource + "_stair.png");
            }
        } catch(IOException e) { 
            // A missing file is handled quietly; other read errors are printed before falling
            // back.
            if (!(e instanceof FileNotFoundException)) e.printStackTrace();
            try {
                // Falls back to the item frame texture so callers still get an image.
                return load(".work/res/mc/items/item_frame.png");
            } catch (IOException e1) {
                // Chains the first error as the cause so the printed trace shows both failures.
                e1.initCause(e);
                e1.printStackTrace();
                return null;
            }
        }
    }

    public boolean hasDamage() {
        return hasDamage;
    }

    public boolean hasNBT() {
        return hasNBT;
    }

    @Override
    public int compareTo(Block o) {
        // Ordering follows String.compareTo on the id, so "dirt" sorts before "stone"; flags, path
        // and state play no part.
        return this.id.compareTo(o.id);
    }
}
