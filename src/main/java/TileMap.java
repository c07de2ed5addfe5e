/*
 * Plays frame animations for one sprite and, through static state, renders one scrolling tile map
 * through an off-screen buffer that wraps around. Instance methods keep a sequence, frame, tick
 * count and loop count; update advances them and draw paints the current frame on
 * GameCanvas.graphics. The static side needs init first, then loadLayer; after that setScroll
 * moves the view and drawMap redraws only the tile rows and columns that scrolled into the buffer
 * before copying the visible area out. loadLayer, drawMap and setScroll work on layer slot 0
 * whatever layer they are given.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

    int posX;
    int posY;
    /**
     * Index of the playing sequence, or NONE (-1) when nothing plays; most methods return early on
     * a negative value.
     */
    int sequence;
    int frame;
    int zOrder;
    /**
     * Time spent in the current frame, in frameTime units; update adds 50 per call.
     */
    public int ticks;
    /**
     * Extra passes after the current one: 0 ends at the last frame, and a negative value repeats
     * forever.
     */
    private int loopsLeft;
    /**
     * Palette swapped in only while draw paints; -1 keeps the animation's own.
     */
    int palette;
    Animation animation;
    /**
     * Set once the final pass reaches its last frame; it also lets setSequence restart the same
     * sequence.
     */
    private boolean ended;

    /**
     * Multiplies the animation's per-frame duration into frameTime units.
     */
    private static int frameDuration = 40;
    private static int NONE = -1;
    private static boolean initialized = false;

    /**
     * Entries 0 and 1 hold the view size (128 by 113), entries 2 and 3 the tile size (12 by 12),
     * set in init.
     */
    private static int[] cellSize;
    /**
     * Per layer: [0] and [1] must be 1 for drawMap to draw, [2] and [3] map size in tiles, [5] and
     * [6] in pixels, [7] and [8] buffer size, [9] to [12] first column, first row, last column and
     * last row now in the buffer, [13] and [14] scroll, [15] flag bits.
     */
    static int[][] layerParams;
    /**
     * Per layer, plane 0 holds one tile byte per cell and plane 1 optional per-cell flag bytes.
     */
    private static byte[][][] tileData;
    private static Animation[] layerAnimations;
    private static Image[][] layerBuffer;
    private static Graphics[][] layerGraphics;
    
    public static int clearColor = 0x000000;

    TileMap(Animation animation, int x, int y) {
        reset();
        posX = x;
        posY = y;
        setAnimation(animation);
    }

    final void reset() {
        posX = 0;
        posY = 0;
        sequence = NONE;
        frame = 0;
        animation = null;
        zOrder = 0;
        ticks = 0;
        loopsLeft = 1;
        palette = -1;
        ended = true;
    }

    final void setAnimation(Animation anim) {
        animation = anim;

        if (anim != null) {
            setSequence(NONE, -1);
        } else {
            sequence = NONE;
        }
    }

    /**
     * Switching to NONE first makes the second call restart even a sequence that is already
     * playing, which setSequence alone ignores until it ends.
     */
    final void start(int sequence, int loops, boolean b) {
        setSequence(NONE, 1);
        setSequence(sequence, loops);
    }

    /**
     * loops counts passes: 1 gives loopsLeft 0 and stops after one pass, while 0 or less gives a
     * negative loopsLeft that repeats forever.
     */
    final void setSequence(int seq, int loops) {
        if (ended || seq != sequence) {
            sequence = seq;
            setFrame(0);
            loopsLeft = (loops - 1);
            ended = false;
        }
    }

    final int setFrame(int frame) {
        if (sequence < 0) {
            return -1;
        }

        int count = frameCount();
        // Folds a too-large frame back by whole sequence lengths, e.g. frame 12 of a 5-frame
        // sequence becomes 2.
        while (frame > count) {
            frame -= count;
        }

        this.frame = frame;
        ticks = 0;
        return frame;
    }

    final int frameCount() {
        if (sequence >= 0) {
            return animation.getFrameCount(sequence);
        }

        return -1;
    }

    final int frameTime() {
        if (sequence >= 0) {
            return animation.getFrameDuration(sequence, frame) * frameDuration;
        }

        return 0;
    }

    final boolean isFinished() {
        if (sequence < 0) {
            return true;
        }

        // A sequence set to repeat forever never reports finished.
        if (loopsLeft < 0) {
            return false;
        }

        return ended;
    }

    final void draw() {
        if (sequence < 0) {
            return;
        }

        // The animation's palette is put back after painting, so the override affects only this
        // draw.
        if (palette != -1) {
            int savedPalette = animation.getPalette();
            animation.setPalette(palette);
            animation.paintAnimFrame(GameCanvas.graphics, sequence, frame, posX, posY, zOrder, 0, 0);
            animation.setPalette(savedPalette);
        } else {
            animation.paintAnimFrame(GameCanvas.graphics, sequence, frame, posX, posY, zOrder, 0, 0);
        }
    }

    /**
     * elapsed is not used; every call counts as 50 ticks.
     */
    final void update(int elapsed) {
        if (ended || sequence < 0) {
            return;
        }

        // With a frame time of 80, ticks reach 50, then 100; the third call sees 100 >= 80, keeps
        // the excess 20, steps the frame and ends at 70.
        int time = frameTime();
        if (time == 0) {
            return;
        }

        // advances at most one frame per call
        if (ticks >= time) {
            ticks -= time;

            if (frame < (animation.getFrameCount(sequence) - 1)) {
                frame++;
            } else {
                // On the last frame, no loops left ends the sequence on that frame; otherwise it
                // wraps to frame 0, counting down only a positive loopsLeft.
                if (loopsLeft == 0) {
                    ended = true;
                } else {
                    if (loopsLeft > 0) {
                        loopsLeft--;
                    }

                    frame = 0;
                }
            }
        }

        ticks += 50;
    }

    // the view and tile sizes are fixed; the arguments are not used
    static void init(int resX, int resY, int tileSizeX, int tileSizeY)
    {
		cellSize = new int[4];
		layerParams = new int[1][16];
		tileData = new byte[1][2][];
		layerAnimations = new Animation[1];
		layerBuffer = new Image[1][1];
		layerGraphics = new Graphics[1][1];
		cellSize[0] = 128;
		cellSize[1] = 113;
		cellSize[2] = 12;
		cellSize[3] = 12;
		initialized = true;
	}

	/**
	 * Sets up slot 0 from a header whose first two shorts give the map width and height in tiles.
	 * The wrap and flip locals are fixed, so the layer wraps both ways and is never flipped. Does
	 * nothing before init.
	 */
	static void loadLayer(int layer, byte[] header, byte[] mapData, byte[] dataExt, Animation animation, boolean isBase, int doubleBuffer, int animLayer, int flags)
	 {
		int wrapV = 1;
		int wrapH = 1;
		int flip = 16;
		int sourceLayer = 0;
		if (!initialized) {
			return;
		}
		int i = 0;
		// Replaces the slot's params, so old flags and cached ranges start from zero before being
		// set below.
		allocLayer(i, false);
		tileData[i][0] = mapData;
		tileData[i][1] = dataExt;
		layerParams[i][2] = GameCanvas.readShort(header, 0);
		layerParams[i][3] = GameCanvas.readShort(header, 2);
		layerParams[i][5] = layerParams[i][2] * cellSize[2];
		layerParams[i][6] = layerParams[i][3] * cellSize[3];
		layerAnimations[i] = animation;
		if (sourceLayer > -1) {
			try {
				// Buffer size is the view rounded down to whole tiles plus two tiles, or plus one
				// on an exact multiple: 128 gives 144 and 113 gives 132.
				int mod = cellSize[0] % cellSize[2];
				layerParams[i][7] = cellSize[0] - mod + (1 + ((mod != 0) ? 1 : 0)) * cellSize[2];
				mod = cellSize[1] % cellSize[3];
				layerParams[i][8] = cellSize[1] - mod + (1 + ((mod != 0) ? 1 : 0)) * cellSize[3];

				if (sourceLayer != i) {
					layerBuffer[i][0] = layerBuffer[sourceLayer][0];
					layerGraphics[i][0] = layerGraphics[sourceLayer][0];
				} else if (layerBuffer[i][0] == null || layerBuffer[i][0].getWidth() != layerParams[i][7] || layerBuffer[i][0].getHeight() != layerParams[i][8]) {
					layerBuffer[i][0] = Image.createImage(layerParams[i][7], layerParams[i][8]);
					layerGraphics[i][0] = layerBuffer[i][0].getGraphics();
				}
				// Flag 4 marks the buffer as ready; if image creation throws, the exception is
				// dropped and the flag stays clear.
				setFlag(i, 4, true);
			} catch (Exception ex) {
			}
		}
		
		int scrollX = 0;
		int scrollY = 0;
		
		// A cached range of -1 makes drawMap redraw every visible row on its first call when the
		// scroll is not negative.
		layerParams[i][9] = -1;
		layerParams[i][10] = -1;
		layerParams[i][11] = -1;
		layerParams[i][12] = -1;
		// drawMap draws nothing unless both of these are 1.
		layerParams[i][0] = 1;
		layerParams[i][1] = 1;
		layerParams[i][13] = scrollX;
		layerParams[i][14] = scrollY;
		setFlag(i, 1, (wrapH == 1));
		setFlag(i, 16, (wrapH == 0));
		setFlag(i, 2, (wrapV == 1));
		setFlag(i, 32, (wrapV == 0));
		setFlag(i, 8, (flip == 32));
		
	}

	// renders a block of tiles into the layer's wrap-around buffer image
	private static void drawTiles(Graphics graphics, int layer, int col, int row, int cols, int rows, int extraX, int extraY) {
		boolean wrapX = hasFlag(layer, 1);
		boolean wrapY = hasFlag(layer, 2);
		int tilesX = layerParams[layer][2];
		int tilesY = layerParams[layer][3];
		int tileW = cellSize[2];
		int tileH = cellSize[3];
		// Tile positions map to buffer pixels modulo the buffer size: column 13 gives 156 % 144 =
		// 12.
		int destX = (col * cellSize[2]) % layerParams[layer][7];
		int destY = (row * cellSize[3]) % layerParams[layer][8];

		if (destX < 0) {
			destX += layerParams[layer][7];
		}

		if (destY < 0) {
			destY += layerParams[layer][8];
		}

		// A wrapping axis folds the map index into range; otherwise a negative start is trimmed
		// and the count cut at the map edge.
		if (wrapX) {
			for (; col < 0; col += tilesX);

			for (; col >= tilesX; col -= tilesX);
		} else if (!hasFlag(layer, 16)) {
			if (col < 0) {
				destX -= col * tileW;
				cols += col;
				col = 0;
				if (destX >= layerParams[layer][7]) {
					destX = 0;
				}
			}

			if (col + cols >= tilesX) {
				cols = tilesX - col - 1;
			}

			if (cols < 0) {
				return;
			}
		}

		if (wrapY) {
			for (; row < 0; row += tilesY);

			for (; row >= tilesY; row -= tilesY);
		} else if (!hasFlag(layer, 32)) {
			if (row < 0) {
				destY -= row * tileH;
				rows += row;
				row = 0;
				if (destY >= layerParams[layer][8]) {
					destY = 0;
				}
			}

			if (row + rows >= tilesY) {
				rows = tilesY - row - 1;
			}

			if (rows < 0) {
				return;
			}
		}

		int fillX = destX;
		int drawY = destY;
		graphics.setColor(clearColor);
		// cols and rows are one less than the tiles drawn, so cols 2 draws and clears three tiles,
		// 36 pixels.
		int fillW = (cols + 1) * tileW;
		int fillH = (rows + 1) * tileH;
		graphics.fillRect(fillX, drawY, fillW, fillH);
		// Clearing that runs past the buffer's right or bottom edge goes on from the opposite
		// edge: destX 132 with 36 pixels leaves 24 to clear from x 0.
		int overflowX = fillW + fillX - layerParams[layer][7];
		int overflowY = fillH + drawY - layerParams[layer][8];
		if (overflowX > 0) {
			graphics.fillRect(0, drawY, overflowX, fillH);
		}

		if (overflowY > 0) {
			graphics.fillRect(fillX, 0, fillW, overflowY);
		}

		if (overflowX > 0 && overflowY > 0) {
			graphics.fillRect(0, 0, overflowX, overflowY);
		}

		while (true) {
			int rowsLeft = rows;
			rows = rowsLeft - 1;
			if (rowsLeft < 0) {
				return;
			}

			int drawX = destX;
			int colsLeft = cols;
			int tileCol = col;
			while (true) {
				int remaining = colsLeft;
				colsLeft = remaining - 1;
				if (remaining < 0) {
					break;
				}

				int index = tileCol + row * tilesX;
				if (index < tilesX * tilesY) {
					int tile = tileByteAt(layer, 0, index);
					// Tile byte 255 marks an empty cell, left in the clear color.
					if (tile != 255) {
						int tileFlags = tileData[layer][1] == null ? 0 : tileByteAt(layer, 1, index);

						// In frame mode, flag bits 1 and 2 move the drawing point by one tile
						// width or height before drawFrame gets the same flags.
						if (layerAnimations[layer].getTileMode() == 0) {
							layerAnimations[layer].drawCell(graphics, tile, drawX, drawY, tileFlags);
						} else {
							int frameX = drawX;
							int frameY = drawY;
							if ((tileFlags & 1) != 0) {
								frameX += tileW;
							}

							if ((tileFlags & 2) != 0) {
								frameY += tileH;
							}

							layerAnimations[layer].drawFrame(graphics, tile, frameX, frameY, tileFlags, 0, 0);
						}
					}
				}

				drawX += tileW;
				// Past the last map column a wrapping layer goes on at column 0; otherwise the row
				// stops.
				if (++tileCol >= tilesX) {
					if (!wrapX) {
						break;
					}

					tileCol = 0;
				}

				// The buffer position wraps separately from the map position.
				if (drawX >= layerParams[layer][7]) {
					drawX = 0;
				}
			}

			drawY += tileH;
			if (++row >= tilesY) {
				if (!wrapY) {
					return;
				}

				row = 0;
			}

			if (drawY >= layerParams[layer][8]) {
				drawY = 0;
			}
		}
	}

	/**
	 * Updates the wrap-around buffer for the current scroll, then copies the view to graphics at
	 * x, y. anchor is not used; the clip is read from GameCanvas.graphics and restored on it.
	 */
	static void drawMap(Graphics graphics, int x, int y, int anchor) {
		if (!initialized) {
			return;
		}

		int viewW = cellSize[0];
		int viewH = cellSize[1];
		int[] params = layerParams[0];
		if (params[0] != 1 || params[1] != 1) {
			return;
		}

		int scrollX = params[13];
		int scrollY = params[14];
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;
		if (graphics != null) {
			clipX = GameCanvas.graphics.getClipX();
			clipY = GameCanvas.graphics.getClipY();
			clipW = GameCanvas.graphics.getClipWidth();
			clipH = GameCanvas.graphics.getClipHeight();
		}

		int adjustedX = scrollX;
		int adjustedY = scrollY;
		// Stepping back one tile makes the division below land on the lower tile for a negative
		// scroll: -5 becomes -17, giving column -1.
		if (scrollX < 0) {
			adjustedX = scrollX - cellSize[2];
		}

		if (scrollY < 0) {
			adjustedY = scrollY - cellSize[3];
		}

		int firstCol = adjustedX / cellSize[2];
		int firstRow = adjustedY / cellSize[3];
		// The buffer holds 144 / 12 = 12 columns and 132 / 12 = 11 rows, so each range spans that
		// many tiles.
		int lastCol = firstCol + params[7] / cellSize[2] - 1;
		int lastRow = firstRow + params[8] / cellSize[3] - 1;

		// rows that became visible since the buffer was last updated
		int rowFrom = 0;
		int rowTo = 0;
		// Moving up redraws rows above the old first, moving down rows past the old last, and with
		// no overlap the whole range.
		if (params[10] != firstRow || params[12] != lastRow) {
			if (params[10] >= firstRow && params[12] >= lastRow) {
				if (params[10] > lastRow) {
					rowFrom = firstRow;
					rowTo = lastRow;
				} else {
					rowFrom = firstRow;
					rowTo = params[10] - 1;
				}
			} else if (params[12] < firstRow) {
				rowFrom = firstRow;
				rowTo = lastRow;
			} else {
				rowFrom = params[12] + 1;
				rowTo = lastRow;
			}
		}

		if (params[9] != firstCol || params[11] != lastCol) {
			int colFrom;
			int colTo;
			if (params[9] >= firstCol && params[11] >= lastCol) {
				if (params[9] > lastCol) {
					colFrom = firstCol;
					colTo = lastCol;
				} else {
					colFrom = firstCol;
					colTo = params[9] - 1;
				}
			} else if (params[11] < firstCol) {
				colFrom = firstCol;
				colTo = lastCol;
			} else {
				colFrom = params[11] + 1;
				colTo = lastCol;
			}

			// New columns cover only rows the row pass below will not redraw, so no tile is drawn
			// twice; when moving up those rows sit at the top and the start skips them. This needs
			// params[10] and params[12] before they are updated.
			int rowCount = lastRow - firstRow;
			int rowStart = firstRow;
			if (params[10] != firstRow || params[12] != lastRow) {
				if (params[10] >= firstRow && params[12] >= lastRow) {
					rowCount -= rowTo - rowFrom + 1;
					rowStart += rowTo - rowFrom + 1;
				} else {
					rowCount -= rowTo - rowFrom + 1;
				}
			}

			// A negative count means the row pass covers every row.
			if (rowCount >= 0) {
				drawTiles(layerGraphics[0][0], 0, colFrom, rowStart, colTo - colFrom, rowCount, 0, 0);
			}

			params[9] = firstCol;
			params[11] = lastCol;
		}

		if (params[10] != firstRow || params[12] != lastRow) {
			drawTiles(layerGraphics[0][0], 0, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
			params[10] = firstRow;
			params[12] = lastRow;
		}

		if (graphics != null) {
			boolean clipped = false;
			// Mask 17 tests both horizontal bits. Without them the scroll is clamped to the map
			// and the overshoot moves the draw position instead. A wrapping layer just lifts a
			// negative scroll by whole buffer widths.
			if (!hasFlag(0, 17)) {
				if (scrollX < 0) {
					x -= scrollX;
					scrollX = 0;
					clipped = true;
				} else if (scrollX > params[5] - viewW) {
					x -= scrollX - (params[5] - viewW);
					scrollX = params[5] - viewW;
					clipped = true;
				}
			} else {
				for (; scrollX < 0; scrollX += params[7]);
			}

			if (!hasFlag(0, 34)) {
				if (scrollY < 0) {
					y -= scrollY;
					scrollY = 0;
					clipped = true;
				} else if (scrollY > params[6] - viewH) {
					y -= scrollY - (params[6] - viewH);
					scrollY = params[6] - viewH;
					clipped = true;
				}
			} else {
				for (; scrollY < 0; scrollY += params[8]);
			}

			// With scrollX 100, srcX is 100 and endX 228 % 144 = 84, so the view splits into 44
			// pixels from x 100 to the buffer edge and 84 from x 0, drawn 44 pixels further right.
			int srcX = scrollX % params[7];
			int srcY = scrollY % params[8];
			int endX = (scrollX + viewW) % params[7];
			int endY = (scrollY + viewH) % params[8];
			GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
			// the buffer wraps around, so the view may need up to four pieces
			if (endX > srcX) {
				if (endY > srcY) {
					drawBlock(graphics, 0, srcX, srcY, viewW, viewH, x, y, clipped);
				} else {
					drawBlock(graphics, 0, srcX, srcY, viewW, viewH - endY, x, y, clipped);
					GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
					drawBlock(graphics, 0, srcX, 0, viewW, endY, x, viewH - endY + y, clipped);
				}
			} else if (endY > srcY) {
				drawBlock(graphics, 0, srcX, srcY, viewW - endX, viewH, x, y, clipped);
				GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
				drawBlock(graphics, 0, 0, srcY, endX, viewH, viewW - endX + x, y, clipped);
			} else {
				drawBlock(graphics, 0, srcX, srcY, viewW - endX, viewH - endY, x, y, clipped);
				GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
				drawBlock(graphics, 0, srcX, 0, viewW - endX, endY, x, viewH - endY + y, clipped);
				GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
				drawBlock(graphics, 0, 0, srcY, endX, viewH - endY, viewW - endX + x, y, clipped);
				GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
				drawBlock(graphics, 0, 0, 0, endX, endY, viewW - endX + x, viewH - endY + y, clipped);
			}
			GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
		}
	}

  	/**
  	 * Copies one buffer rectangle unchanged; after clamping, pieces lying wholly right of or below
  	 * 128, or wholly left of or above 0, are skipped.
  	 */
  	private static void drawBlock(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY, boolean clipped) {
      	if (clipped) {
        	if (destX > 0x80 || destY > 0x80 || destX + width < 0 || destY + height < 0) {
          		return;
        	}
      	}
      	graphics.drawRegion(layerBuffer[layer][0], srcX, srcY, width, height, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
  	}

	/**
	 * Gives the slot new zeroed params, dropping its flags and cached ranges; with allocImage it
	 * also replaces the buffer arrays, dropping any existing buffer.
	 */
	static void allocLayer(int layer, boolean allocImage) {
		if (!initialized) {
			return;
		}
		layerParams[layer] = new int[16];
		if (allocImage) {
			layerBuffer[layer] = new Image[1];
			layerGraphics[layer] = new Graphics[1];
		}
		layerAnimations[layer] = null;
	}

	/**
	 * Masking to 0 to 255 keeps bytes above 127 from going negative, so the empty marker reads as
	 * 255.
	 */
	private static final int tileByteAt(int layer, int plane, int index) {
		return tileData[layer][plane][index] & 0xFF;
	}

	/**
	 * With flag 8, y counts from the bottom: map height minus view height minus y. Flags 16 and 32
	 * clamp each axis to 0 up to map size minus view size minus 1, e.g. a 480-wide map turns x 400
	 * into 351.
	 */
	static final void setScroll(int layer, int x, int y) {
		layerParams[0][13] = x;
		layerParams[0][14] = (hasFlag(0, 8)) ? (layerParams[0][6] - cellSize[1] - y) : y;
		if (hasFlag(0, 16)) {
			if (layerParams[0][13] < 0) {
				layerParams[0][13] = 0;
			} else if (layerParams[0][13] + cellSize[0] >= layerParams[0][5]) {
				layerParams[0][13] = layerParams[0][5] - cellSize[0] - 1;
			}
		}

		if (hasFlag(0, 32)) {
			if (layerParams[0][14] < 0) {
				layerParams[0][14] = 0;
			} else if (layerParams[0][14] + cellSize[1] >= layerParams[0][6]) {
				layerParams[0][14] = layerParams[0][6] - cellSize[1] - 1;
			}
		}
	}

	/**
	 * Given a mask of several bits, it is true when any one of them is set.
	 */
	private static final boolean hasFlag(int layer, int flag) {
		if ((layerParams[layer][15] & flag) != 0) {
			return true;
		}

		return false;
	}

	private static final void setFlag(int layer, int flag, boolean state) {
		if (state) {
			layerParams[layer][15] |= flag;
		} else {
			layerParams[layer][15] &= ~flag;
		}
	}
}
