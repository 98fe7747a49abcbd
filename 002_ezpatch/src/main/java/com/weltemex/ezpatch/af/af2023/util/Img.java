package com.weltemex.ezpatch.af.af2023.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image helpers.
 */
public class Img {

  private Img() {
    throw new UnsupportedOperationException();
  }

  /**
   * Draws src into dst, scaled as large as it fits inside the margin, keeping its shape, and
   * centred. One dst pixel is pixelRatio times as tall as it is wide (a terminal cell is about
   * twice as tall as wide). What src leaves uncovered is filled with the ARGB colour background.
   */
  public static void fit(BufferedImage src, BufferedImage dst, int margin, double pixelRatio, int background) {
    int width = dst.getWidth() - margin * 2;
    int height = dst.getHeight() - margin * 2;
    double scale = Math.min((double) width / src.getWidth(), height * pixelRatio / src.getHeight());
    int w = (int) Math.round(src.getWidth() * scale);
    int h = (int) Math.round(src.getHeight() * scale / pixelRatio);
    Graphics2D g = dst.createGraphics();
    g.setComposite(AlphaComposite.Src);
    g.setColor(new Color(background, true));
    g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(src, margin + (width - w) / 2, margin + (height - h) / 2, w, h, null);
    g.dispose();
  }
}
