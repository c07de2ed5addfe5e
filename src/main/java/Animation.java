import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation
{
	private short[][] charMap;
	private short charMapSize;
	int spaceWidth;
	public final static short IMG_ARGB1555 = 21781;
	public final static short IMG_INDEXED_RPT = 25840;
	private final static byte B_FLAGS = 1;
	private final static byte B_ORIGINS = 2;
	private final static byte B_ORIGINS16 = 32;
	private final static int B_PARTS = 256;
	private final static int B_FRAMES = 65536;
	private final static int B_IMAGES = 16777216;
	private final static int B_COLOR_TABLE = 0x20000000;
	private final static byte D_MIRROR_X = 0x1;
	private final static byte D_MIRROR_Y = 0x2;
	int lineHeight;
	private int baseline;
	private static int[] pixelBuffer = new int[700];
	private static int[] rotatedBuffer = new int[700];
	private static int[] transformMap = { 0, 2, 1, 3, 5, 7, 4, 6 };
	private int flags;
	private short packMode;
	private int indexMask;
	private int indexShift;
	private byte[] pixelIndices;
	private short[] rowOffsets;
	private int glyphCount;
	private byte[] originX;
	private byte[] originY;
	private short[] originX16;
	private short[] originY16;
	private byte[] glyphWidth;
	private byte[] glyphHeight;
	private byte[] partCount;
	private short[] partStart;
	private short[] partBase;
	private int[][] palettes;
	private byte[] partRecords;
	private byte[] frameFlags;
	private short[] frameStart;
	private byte[] frameData;
	int imageCount;
	private int currentImage;
	private Image[][] images;
	private static int[] mirrorXMap = { 1, 0, 3, 2, 6, 7, 4, 5 };
	private static int[] mirrorYMap = { 2, 3, 0, 1, 5, 4, 7, 6 };
	private static int[] rotateMap = { 4, 5, 6, 7, 3, 2, 1, 0 };
	private boolean processAlpha;
	static int maxLineWidth;
	static int textHeight;
	int lineGap = 3;
	int align;
	private static int rangeStart = -1;
	private static int rangeEnd = -1;
	private static int clipEnd = -1;
	static short[] layoutBuffer = new short[2000];

	/**
	 * Loads and parses binary animation data.
	 */
	final void load(byte[] data, int dataSize)
	{
		int offset = 0;

		try
		{
			System.gc();
			offset += 2;
			flags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
					+ ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
			if ((flags & B_FLAGS) != 0)
			{
				glyphCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (glyphCount > 0)
				{
					if ((flags & B_ORIGINS) != 0)
					{
						originX = new byte[glyphCount];
						originY = new byte[glyphCount];
					}
					if ((flags & B_ORIGINS16) != 0)
					{
						originX16 = new short[glyphCount];
						originY16 = new short[glyphCount];
					}
					glyphWidth = new byte[glyphCount];
					glyphHeight = new byte[glyphCount];
					for (int i = 0; i < glyphCount; i++)
					{
						if ((flags & B_ORIGINS) != 0)
						{
							originX[i] = data[offset++];
							originY[i] = data[offset++];
						}
						if ((flags & B_ORIGINS16) != 0)
						{
							originX16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
							originY16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
						}
						glyphWidth[i] = data[offset++];
						glyphHeight[i] = data[offset++];
					}
				}
			}
			if ((flags & B_PARTS) != 0)
			{
				int partsLen = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (partsLen > 0)
				{
					partRecords = new byte[(partsLen << 2)];
					System.arraycopy(data, offset, partRecords, 0, partRecords.length);
					offset += partRecords.length;
				}
				int frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (frameCount > 0)
				{
					partCount = new byte[frameCount];
					partStart = new short[frameCount];
					if ((flags & 0x8000) != 0)
					{
						partBase = new short[frameCount + 1];
						partBase[0] = 0;
					}
					for (int i = 0; i < frameCount; i++)
					{
						partCount[i] = data[offset++];
						partStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
					}
				}
			}
			if ((flags & B_FRAMES) != 0)
			{
				int frCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (frCount > 0)
				{
					frameData = new byte[frCount * 5];
					System.arraycopy(data, offset, frameData, 0, frameData.length);
					offset += frameData.length;
				}
				int actionCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				if (actionCount > 0)
				{
					frameFlags = new byte[actionCount];
					frameStart = new short[actionCount];
					for (int i = 0; i < actionCount; i++)
					{
						frameFlags[i] = data[offset++];
						frameStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
					}
				}
			}

			if ((flags & B_IMAGES) != 0)
			{
				short magic = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				imageCount = data[offset++] & 0xFF;
				int paletteEntries = data[offset++] & 0xFF;
				palettes = new int[8][];
				for (int i = 0; i < imageCount; i++)
				{
					palettes[i] = new int[paletteEntries];
					if (magic == IMG_ARGB1555)
					{
						for (int j = 0; j < paletteEntries; j++)
						{
							short pixel = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
							int alpha;
							if ((pixel & (1 << 15)) != (1 << 15))
							{
								alpha = 0;
								processAlpha = true;
							}
							else
								alpha = 0xff << 24;
							int color = alpha | ((pixel & (31 << 10)) << 9) | ((pixel & (31 << 5)) << 6)
									| ((pixel & 31) << 3);
							if (color == 0xf800f8)
								color = 0xff00ff;
							palettes[i][j] = color;
						}
					}
				}
				packMode = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
				if (packMode == IMG_INDEXED_RPT)
				{
					int temp = (paletteEntries) - 1;
					indexMask = 1;
					for (indexShift = 0; temp != 0x00; indexShift++, indexMask <<= 1, temp >>= 1);
					indexMask--;
				}
				if (glyphCount > 0)
				{
					rowOffsets = new short[glyphCount];
					int totalPixels = 0;
					for (int o = offset, r = 0; r < glyphCount; r++)
					{
						int length = (data[o++] & 0xFF) + ((data[o++] & 0xFF) << 8);
						rowOffsets[r] = (short) totalPixels;
						o += length;
						totalPixels += length;
					}
					pixelIndices = new byte[totalPixels];
					for (int r = 0; r < glyphCount; r++)
					{
						int length = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
						System.arraycopy(data, offset, pixelIndices, rowOffsets[r], length);
						offset += length;
					}
				}
			}
			if (((flags & B_COLOR_TABLE) != 0))
			{
				int hdrLen = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
				byte[] header = new byte[hdrLen];
				System.arraycopy(data, offset, header, 0, hdrLen);
				offset += hdrLen;
				int numImages = data[offset++] & 0xFF;
				images = new Image[numImages][];
				int palLen = data[offset++] & 0xFF;
				if (palLen == 0)
					palLen = 256;
				for (int i = 0; i < numImages; i++)
				{
					images[i] = new Image[2];
					byte[] plteChunk = new byte[palLen * 3 + 4];
					System.arraycopy(data, offset, plteChunk, 0, palLen * 3 + 4);
					offset += palLen * 3 + 4;
					byte[] trnsChunk = new byte[palLen + 4];
					System.arraycopy(data, offset, trnsChunk, 0, palLen + 4);
					offset += palLen + 4;
					// Combine template header + palette + transparency + end
					System.arraycopy(plteChunk, 0, header, 41, plteChunk.length);
					System.arraycopy(trnsChunk, 0, header, 41 + plteChunk.length + 8, trnsChunk.length);
					images[i][0] = Image.createImage(header, 0, header.length);
					images[i][1] = Image.createImage(images[i][0], 0, 0, images[i][0].getWidth(), images[i][0].getHeight(), transformMap[D_MIRROR_X]);
				}
			}
			else
			{
				System.gc();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setGlyphs(short[] data)
	{
		charMapSize = data[0];
		charMap = new short[charMapSize][];
		int offset = 0x01;
		for (int i = 0; i < charMapSize; i++)
		{
			charMap[i] = new short[2];
			charMap[i][0] = data[offset++];
			charMap[i][1] = data[offset++];
		}
		while (offset < data.length)
		{
			int index = data[offset++];
			int length = data[offset++];
			short[] temp = new short[(length << 1) + 2];
			temp[0] = charMap[index][0];
			temp[1] = charMap[index][1];
			for (int i = 0; i < length; i++)
			{
				temp[(i << 1) + 2] = data[offset++];
				temp[(i << 1) + 3] = data[offset++];
			}
			charMap[index] = temp;
		}
		baseline = -getBaseOffset(0, 0);
		lineHeight = (getBaseOffset(0, 1) + baseline);
		spaceWidth = getAdvance(lookupGlyph(32), 0);
	}

	final void finish()
	{
		rowOffsets = null;
		pixelIndices = null;
		System.gc();
	}

	final int getFrameDuration(int setIndex, int frameIndex)
	{
		return (frameData[(frameStart[setIndex] + frameIndex) * 5 + 1] & 0xff);
	}

	final int getFrameCount(int setIndex)
	{
		return (frameFlags[setIndex] & 0xff);
	}

	/**
	 * Gets the horizontal advance of a glyph from its first part record.
	 */
	private int getAdvance(int glyphId, int partIndex)
	{
		int partOffset = (partStart[glyphId] << 2);
		return partRecords[partOffset + 1];
	}

	/**
	 * Gets the vertical offset of the given part of the first glyph.
	 */
	private int getBaseOffset(int glyphId, int partIndex)
	{
		int partOffset = ((partStart[0] + partIndex) << 2);
		return partRecords[partOffset + 2];
	}

	final void paintAnimFrame(Graphics g, int animSet, int frame, int x, int y, int transform, int alpha, int blendMode)
	{
		int frameDataOffset = (frameStart[animSet] + frame) * 5;
		int cell = frameData[frameDataOffset] & 255;
		cell |= (frameData[frameDataOffset + 4] & 192) << 2;
		int mountX = 0;
		if ((transform & D_MIRROR_X) != 0)
		{
			mountX += frameData[frameDataOffset + 2];
		}
		else
			mountX -= frameData[frameDataOffset + 2];
		int mountY = 0;
		if ((transform & D_MIRROR_Y) != 0)
		{
			mountY += frameData[frameDataOffset + 3];
		}
		else
			mountY -= frameData[frameDataOffset + 3];
		drawFrame(g, cell, x - mountX, y - mountY, transform ^ frameData[frameDataOffset + 4] & 15, mountX, mountY);
	}

	final void drawFrame(Graphics g, int setId, int posX, int posY, int transform, int mountX, int mountY)
	{
		for (int p = 0, count = partCount[setId] & 255; p < count; p++)
		{
			int part = (partStart[setId] + p) << 2;
			int rotation = partRecords[part + 3] & 255;
			int cellId = partRecords[part] & 255;
			cellId |= (rotation & 192) << 2;
			int x = partRecords[part + 1];
			int y = partRecords[part + 2];
			int width = glyphWidth[cellId] & 0xff;
			int height = glyphHeight[cellId] & 0xff;
			if ((rotation & 4) != 0)
			{
				int rm = width;
				width = height;
				height = rm;
			}
			if ((transform & D_MIRROR_X) != 0)
			{
				rotation = rotation & (255 - 7) | mirrorXMap[rotation & 7];
				x = -x - width;
			}
			if ((transform & D_MIRROR_Y) != 0)
			{
				rotation = rotation & (255 - 7) | mirrorYMap[rotation & 7];
				y = -y - height;
			}
			if ((transform & 4) != 0)
			{
				rotation = rotation & (255 - 7) | rotateMap[rotation & 7];
				int rm = x;
				x = -y - height;
				y = rm;
			}
			x += posX;
			y += posY;
			if ((rotation & 0x10) != 0)
			{
				drawFrame(g, cellId, x, y, rotation & 15, mountX, mountY);
			}
			else
				drawCell(g, cellId, x, y, rotation & 15);
		}
	}

	final void drawCell(Graphics g, int index, int posX, int posY, int rotation)
	{
		int width = glyphWidth[index] & 0xff;
		int height = glyphHeight[index] & 0xff;
		if (width <= 0 || height <= 0)
			return;
		Image toRender;
		if (images == null)
		{
			buildPixels(index);
			if (rotation != 0)
			{
				int[] pixelBuffer = this.pixelBuffer;
				if ((rotation & 7) != 0)
				{
					int[] buffer = this.rotatedBuffer;
					int source = 0;
					int dest0 = 0;
					// Write the transformed pixels into rotatedBuffer
					switch (rotation & 7)
					{
					case 0:
						break;
					case 3:
						for (source = width * height - 1, dest0 = 0; source >= 0; source--)
							buffer[dest0++] = pixelBuffer[source];
						break;
					case 7:
						for (int row = height, dest = width * height, src = width * height - height; --row >= 0; src++)
						{
							int tempSrc = src;
							for (int col = width; --col >= 0; tempSrc -= height)
								buffer[--dest] = pixelBuffer[tempSrc];
						}
						break;
					case 4:
						for (int row = height, dest = width * height; --row >= 0;)
						{
							int tempSrc = row;
							for (int col = width; --col >= 0; tempSrc += height)
								buffer[--dest] = pixelBuffer[tempSrc];
						}
						break;
					case 6:
						for (int row = height, dest = width * height, src = width * height - 1; --row >= 0; src--)
						{
							int tempSrc = src;
							for (int col = width; --col >= 0; tempSrc -= height)
								buffer[--dest] = pixelBuffer[tempSrc];
						}
						break;
					case 1:
						for (int row = height, dest = width * height, src = width * (height - 1); --row >= 0; src -= width)
						{
							int tempSrc = src;
							for (int col = width; --col >= 0;)
								buffer[--dest] = pixelBuffer[tempSrc++];
						}
						break;
					case 2:
						for (int row = height, dest = (height - 1) * width, src = 0; --row >= 0; dest -= width, src += width)
							System.arraycopy(pixelBuffer, src, buffer, dest, width);
						break;
					case 5:
						for (int row = height, dest = width * height, src = 0; --row >= 0; src++)
						{
							int tempSrc = src;
							for (int col = width; --col >= 0; tempSrc += height)
								buffer[--dest] = pixelBuffer[tempSrc];
						}
						break;
					}
				}
				g.drawRGB(rotatedBuffer, 0, width, posX, posY, width, height, processAlpha);
			}
			else
				g.drawRGB(pixelBuffer, 0, width, posX, posY, width, height, processAlpha);
			
		}
		else
		{
			if ((flags & B_COLOR_TABLE) != 0)
			{
				if ((rotation & D_MIRROR_X) != 0)
					toRender = images[currentImage][1];
				else
					toRender = images[currentImage][0];
				if (toRender == null)
					return;
			}
			else
				toRender = images[currentImage][index];
			if ((flags & B_COLOR_TABLE) == 0)
			{
				if (rotation != 0)
					g.drawRegion(toRender, 0, 0, width, height, transformMap[rotation & 7], posX, posY, 0);
				else
					g.drawImage(toRender, posX, posY, 0);
			}
			else
			{
				if ((rotation & D_MIRROR_X) == 0)
				{
					if ((flags & B_ORIGINS) != 0)
						g.drawImage(toRender, posX - originX[index], posY - originY[index], 0);
					if ((flags & B_ORIGINS16) != 0)
						g.drawImage(toRender, posX - originX16[index], posY - originY16[index], 0);
				}
				else
				{
					if ((flags & B_ORIGINS) != 0)
						g.drawImage(toRender, posX - (toRender.getWidth() - originX[index] - glyphWidth[index]), posY - originY[index],
								0);
					if ((flags & B_ORIGINS16) != 0)
						g.drawImage(toRender, posX - (toRender.getWidth() - originX16[index] - glyphWidth[index]), posY - originY16[index],
								0);
				}
			}
		}
	}

	public final void setPalette(int imageId)
	{
		if (imageId < imageCount && imageId >= 0)
			currentImage = imageId;
	}

	/**
	 * Tilesets made of frames are drawn frame by frame; plain module sets draw each tile as one module.
	 */
	final int getTileMode()
	{
		return partStart == null ? 0 : 1;
	}

	final int getPalette()
	{
		return currentImage;
	}

	final void setStyle(int baseSpacing)
	{
		lineGap = 2;
	}

	final int getRecordCount()
	{
		if (partRecords == null)
			return 0;
		else
			return partRecords.length >> 2;
	}

	final int getFrameOffsetX(int setIndex, int frameIndex)
	{
		return frameData[((frameStart[setIndex] + frameIndex) * 5) + 2];
	}

	final int getFrameOffsetY(int setIndex, int frameIndex)
	{
		return frameData[((frameStart[setIndex] + frameIndex) * 5) + 3];
	}

	private int lookupGlyph(int charCode)
	{
		if (charMap == null)
			return 0;
		int bucket = (charCode % charMapSize);
		if (charMap[bucket][0] == charCode)
			return charMap[bucket][1];
		int i = 2;
		int mapLength = charMap[bucket].length;
		while (i < mapLength && charMap[bucket][i] != charCode)
			i += 2;
		if (i >= mapLength)
			return 1;
		return charMap[bucket][i + 1];
	}

	final void setText(String text)
	{
		if (text == null)
			return;
		maxLineWidth = 0;
		textHeight = lineHeight;
		int w = 0;
		int textLength = text.length();
		int start = (rangeStart >= 0) ? rangeStart : 0;
		int rangeEndLocal = (rangeEnd >= 0) ? rangeEnd : textLength;
		for (int i = start; i < rangeEndLocal; i++)
		{
			char c;
			if ((c = text.charAt(i)) == '\\')
				i++;
			else
			{
				int glyph;
				if (c > ' ')
					glyph = lookupGlyph(c);
				else if (c == ' ')
				{
					w += spaceWidth;
					continue;
				}
				else if (c == '\n')
				{
					if (w > maxLineWidth)
						maxLineWidth = w;
					w = 0;
					textHeight += lineGap + lineHeight;
					continue;
				}
				else if (c == '\u0001')
				{
					i++;
					continue;
				}
				else if (c == '\u0002')
					glyph = text.charAt(++i);
				else
					continue;
				w += getAdvance(glyph, 0);
			}
		}
		if (w > maxLineWidth)
			maxLineWidth = w;
	}

	final void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
			return;
		int baseline = y + this.baseline;
		if ((anchor & 43) != 0)
		{
			setText(text);
			if ((anchor & 8) != 0)
				x -= maxLineWidth;
			else if ((anchor & 1) != 0)
				x -= maxLineWidth >> 1;
			if ((anchor & 32) != 0)
				baseline -= textHeight;
			else if ((anchor & 2) != 0)
				baseline -= (textHeight) >> 1;
		}
		int cursorX = x;
		int cursorY = baseline;
		int saveImgIdx = currentImage;
		int textLength = text.length();
		int start = (rangeStart >= 0) ? rangeStart : 0;
		int rangeEndLocal = (rangeEnd >= 0) ? rangeEnd : textLength;
		if (clipEnd >= 0 && rangeEndLocal > clipEnd)
			rangeEndLocal = clipEnd;
		for (int i = start; i < rangeEndLocal; i++)
		{
			char c;
			if ((c = text.charAt(i)) == '\\')
			{
				i++;
				c = text.charAt(i);
				setPalette((c & 0xff) - '0');
			}
			else
			{
				int glyph;
				if (c > ' ')
					glyph = lookupGlyph(c);
				else if (c == ' ')
				{
					cursorX += spaceWidth;
					continue;
				}
				else if (c == '\n')
				{
					cursorX = x;
					cursorY += lineHeight + lineGap;
					continue;
				}
				else if (c == '\u0001')
				{
					i++;
					if ((c = text.charAt(i)) < imageCount)
						setPalette(c);
					if (c == 255)
						this.currentImage = saveImgIdx;
					continue;
				}
				else if (c == '\u0002')
				{
					i++;
					glyph = text.charAt(i);
				}
				else
					continue;
				try{
				drawFrame(g, glyph, cursorX, cursorY, 0, 0, 0);
				}catch(Exception e){e.printStackTrace();}
				cursorX += getAdvance(glyph, 0);
			}
		}
		currentImage = saveImgIdx;
	}

	public final short[] layout(String text, int containerWidth)
	{
		try{
		if (layoutBuffer == null)
			layoutBuffer = new short[2000]; 
		int n = currentImage;
		int textLength = text.length();
		short lineWidth = 0;
		short newLineCount = 1;
		short lastSpace = 0;
		int column = currentImage;
		int splittingEnabled = 0;
		short wordStop = 0;
		int last = n & 4095;
		int charCode;
		for (int ti = 0; ti < textLength; ti++)
		{
			if ((charCode = text.charAt(ti)) == ' ')
			{
				lineWidth += spaceWidth;
				lastSpace = (short) ti;
				splittingEnabled = 1;
				wordStop = 0;
				column = n;
				if (lineWidth > containerWidth)
				{
					splittingEnabled = 0;
					for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--)
						lineWidth -= spaceWidth;
					for (; lastSpace < textLength && text.charAt(lastSpace) == ' '; lastSpace++);
					ti = --lastSpace;
					layoutBuffer[newLineCount++] = (short) (lastSpace + 1);
					layoutBuffer[newLineCount++] = lineWidth;
					layoutBuffer[newLineCount++] = (short) last;
					n = column;
					last = (column & 4095);
					lineWidth = 0;
				}
			}
			else if (charCode == '\\')
			{
				int index = (text.charAt(++ti) & 255) - 48;
				if (index < imageCount)
					n = index;
			}
			else if (charCode == '\n')
			{
				layoutBuffer[newLineCount++] = (short) ti;
				layoutBuffer[newLineCount++] = lineWidth;
				lineWidth = 0;
				wordStop = 0;
				layoutBuffer[newLineCount++] = (short) last;
				last = (n & 4095);
			}
			else
			{
				if (charCode < ' ')
				{
					if (charCode == '\u0001')
					{
						ti++;
						continue;
					}
					else if (charCode == '\u0002')
						charCode = text.charAt(++ti);
					else
						continue;
				}
				else
					charCode = lookupGlyph(charCode);
				if (charCode > getRecordCount())
					charCode = 0;
				int advance = getAdvance(charCode, 0);
				wordStop += advance;
				lineWidth += advance;
				if (lineWidth > containerWidth && splittingEnabled != 0)
				{
					splittingEnabled = 0;
					for (int k = lastSpace; k >= 0 && text.charAt(k) == ' '; k--)
						lineWidth -= spaceWidth;
					layoutBuffer[newLineCount++] = (short) (lastSpace + 1);
					layoutBuffer[newLineCount++] = (short) (lineWidth - wordStop);
					layoutBuffer[newLineCount++] = (short) last;
					n = column;
					last = (column & 4095);
					lineWidth = 0;
					ti = lastSpace;
				}
			}
		}
		layoutBuffer[newLineCount++] = (short) textLength;
		layoutBuffer[newLineCount++] = lineWidth;
		layoutBuffer[newLineCount++] = (short) last;
		layoutBuffer[0] = (short) (newLineCount / 3);
		}catch(Exception e){}
		return layoutBuffer;
	}

	public final void drawWrapped(Graphics g, String text, short[] lines, int alignment, int textAnchor, int startLine, int numLines, int align)
	{
		int l = lines[0];
		int lineHeight = this.lineHeight;
		if (numLines == -1)
			numLines = l;
		if (startLine + numLines > l) numLines = l - startLine;
		int incY = lineHeight + lineGap;
		if ((align & 32) != 0)
			alignment -= incY * (numLines - 1);
		else if ((align & 2) != 0)
			alignment -= (incY * (numLines - 1)) >> 1;
		int saveImgIdx = currentImage;
		int i;
		int j;
		for (i = startLine , j = 0; i < l && j <= numLines - 1; i++, j++)
		{
			rangeStart = i > 0 ? lines[(i - 1) * 3 + 1] : 0;
			rangeEnd = lines[i * 3 + 1];
			if(rangeStart < text.length())
			if(text.charAt(rangeStart) == '\n') rangeStart++;
			int x = alignment;
			int y = textAnchor + j * incY;
			if ((align & 43) != 0)
			{
				if ((align & 8) != 0) x = alignment - lines[(i + 1) * 3 - 1];
				else if ((align & 1) != 0) x = alignment - (lines[(i + 1) * 3 - 1] >> 1);
				if ((align & 32) != 0) y -= lineHeight;
				else if ((align & 2) != 0) y -= (lineHeight) >> 1;
			}
			setPalette(lines[(i + 1) * 3] & 4095);
			drawText(g, text, x, y, 0);
		}
		rangeEnd = rangeStart = clipEnd = -1;
		currentImage = saveImgIdx;
	}

	private int[] buildPixels(int index)
	{
		if (pixelIndices == null || rowOffsets == null || palettes == null)
			return null;
		int width = glyphWidth[index] & 0xff;
		int height = glyphHeight[index] & 0xff;
		int[] imagePalette = palettes[currentImage];
		if (imagePalette == null)
			return null;
		byte[] packedIndices = pixelIndices;
		int pos = rowOffsets[index];
		int pixelOffset = 0;
		int totalPixels = width * height;
		while (pixelOffset < totalPixels)
		{
			int packed = packedIndices[pos++] & 0xff;
			int color = imagePalette[packed & indexMask];
			int count = packed >> indexShift;
			while (count-- >= 0)
				pixelBuffer[pixelOffset++] = color;
		}
		return pixelBuffer;
	}

	final void buildImages(int imgIdx, int from, int to)
	{
		to = glyphCount - 1;
		if (images == null)
			images = new Image[imageCount][];
		if (images[imgIdx] == null) images[imgIdx] = new Image[glyphCount];
		int saveImgIdx = currentImage;
		currentImage = imgIdx;
		for (int i = 0; i <= to; i++)
		{
			int width = glyphWidth[i] & 0xff, height = glyphHeight[i] & 0xff;
			images[imgIdx][i] = (width > 0 && height > 0 ? Image.createRGBImage(buildPixels(i), width, height, processAlpha) : null);
		}
		currentImage = saveImgIdx;
	}

	private static int[] cachedData;

	static
	{
		// PNG chunk tags, PNG signature and end chunk bytes
		byte[] pngChunks = { 73, 72, 68, 82, 80, 76, 84, 69, 116, 82, 78, 83, 73, 68, 65, 84, 73, 69, 78, 68, 8, 3, 0, 0, 0,
				-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
		cachedData = null;
	}
}
