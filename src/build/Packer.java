import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from the readable files in src/packs, at build time.
 * Usage: java src/build/Packer.java src/packs target/classes
 *
 * Each NAME.pack becomes the resource /NAME: a little-endian header (entry count, one chunk,
 * chunk start 0), the chunk's offset table (entry count + 1 ints, counted from the file start),
 * then every entry behind one leading byte. An entry starts at a line "entry KIND ..."; the
 * lines up to the next entry belong to it. Kinds:
 *   array byte|short|int  values...   an array as GameCanvas.deserialize reads it
 *   bytes values...                   raw bytes
 *   shorts values...                  raw little-endian shorts
 *   records                           one object per line: a length byte, then that many shorts
 *   grid                              one tile byte per character: '.' is 255, else its digit
 *   strings                           one string per line, "id text", as loadStrings reads them
 *   png W H RRGGBB                    a flat PNG image
 *   shapes IDS                        ground shapes as loadTileData reads them; one per line:
 *                                     IDS ids, then x,y vertex pairs
 *   sprite                            Animation.load's layout; lines "palette RRGGBB...",
 *                                     "module W H COLOUR", "frame M X Y [M X Y...]",
 *                                     "anim FRAME:TIME[:DX:DY] ..." (colour 0 is transparent)
 */
public class Packer
{
	/**
	 * Reads every NAME.pack in args[0] and writes the resource NAME into args[1]; other files are
	 * skipped. Until the first "entry" line, lines is null, so only blank or "#" lines may come
	 * before it. A file with no entry at all fails.
	 */
	public static void main(String[] args) throws Exception
	{
		File out = new File(args[1]);
		out.mkdirs();
		for (File f : new File(args[0]).listFiles())
		{
			String name = f.getName();
			if (!name.endsWith(".pack"))
				continue;
			List<byte[]> entries = new ArrayList<>();
			List<String> lines = null;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			{
				if (line.startsWith("entry "))
				{
					if (lines != null)
						entries.add(entry(lines));
					lines = new ArrayList<>();
					// Only "entry " is cut off, so the head line stays as lines[0] with KIND and
					// its arguments.
					line = line.substring(6);
				}
				else if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				lines.add(line);
			}
			// The last entry has no following "entry" line to close it.
			entries.add(entry(lines));
			Files.write(new File(out, name.substring(0, name.length() - 5)).toPath(), pack(entries));
		}
	}

	/**
	 * Example: entries of 3 and 5 bytes put the table at 6 with offsets 18, 22 and 28. The last
	 * offset is the file length, so each entry's size is the next offset minus its own.
	 */
	static byte[] pack(List<byte[]> entries)
	{
		Out o = new Out();
		o.u16(entries.size());
		o.u16(1);
		o.u16(0);
		int offset = 6 + 4 * (entries.size() + 1);
		for (byte[] e : entries)
		{
			o.i32(offset);
			offset += 1 + e.length;
		}
		o.i32(offset);
		for (byte[] e : entries)
		{
			// This leading byte is always 0 and is counted in the offsets.
			o.u8(0);
			o.bytes(e);
		}
		return o.toByteArray();
	}

	static byte[] entry(List<String> lines) throws Exception
	{
		String[] head = words(lines.get(0));
		List<String> body = lines.subList(1, lines.size());
		Out o = new Out();
		switch (head[0])
		{
		case "array":
			// Values may run on past the head line. The cut assumes exactly one space after
			// "array" and after the kind.
			int[] v = numbers(String.join(" ", lines).substring(head[0].length() + head[1].length() + 2));
			// Any kind but byte or short is taken as int.
			int kind = head[1].equals("byte") ? 0 : head[1].equals("short") ? 1 : 2;
			int dims = kind == 0 ? 0 : kind == 1 ? 1 : 2;
			boolean wide = v.length > 255;
			// Example: 300 shorts give 1 << 4 | 8 | 1 = 0x19, then the count as a u16. Ten bytes
			// give 0x00 and a one-byte count.
			o.u8(dims << 4 | (wide ? 8 : 0) | kind);
			if (wide)
				o.u16(v.length);
			else
				o.u8(v.length);
			for (int x : v)
			{
				if (kind == 0)
					o.u8(x);
				else if (kind == 1)
					o.u16(x);
				else
					o.i32(x);
			}
			break;
		case "bytes":
			for (int x : numbers(String.join(" ", lines).substring(5)))
				o.u8(x);
			break;
		case "shorts":
			for (int x : numbers(String.join(" ", lines).substring(6)))
				o.u16(x);
			break;
		case "records":
			for (String line : body)
			{
				int[] r = numbers(line);
				// The length is one byte, so a record holds at most 255 values.
				o.u8(r.length);
				for (int x : r)
					o.u16(x);
			}
			break;
		case "grid":
			for (String line : body)
				for (char c : line.trim().toCharArray())
					o.u8(c == '.' ? 255 : Character.digit(c, 36));
			break;
		case "strings":
			List<byte[]> texts = new ArrayList<>();
			for (String line : body)
			{
				int space = line.indexOf(' ');
				if (Integer.parseInt(line.substring(0, space)) != texts.size())
					throw new IllegalArgumentException("string ids must run from 0 without gaps: " + line);
				texts.add(line.substring(space + 1).replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
			}
			// Example: "ab" and "cde" give count 2, running ends 2 and 5, then the five bytes.
			o.i32(texts.size());
			int end = 0;
			for (byte[] t : texts)
				o.i32(end += t.length);
			for (byte[] t : texts)
				o.bytes(t);
			break;
		case "png":
			int w = Integer.parseInt(head[1]), h = Integer.parseInt(head[2]);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int rgb = Integer.parseInt(head[3], 16);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, rgb);
			ImageIO.write(img, "png", o);
			break;
		case "shapes":
			int ids = Integer.parseInt(head[1]);
			o.u16(body.size());
			o.u16(ids);
			for (String line : body)
			{
				int[] r = numbers(line);
				for (int i = 0; i < ids; i++)
					o.u16(r[i]);
				// The vertex count is the number of pairs after the ids, so an odd trailing number
				// is written but not counted. Example: "shapes 2" with "7 9 0 0 10 0 10 5" writes
				// 7, 9, 3, then six coordinates.
				o.u16((r.length - ids) / 2);
				for (int i = ids; i < r.length; i++)
					o.u16(r[i]);
			}
			break;
		case "sprite":
			sprite(body, o);
			break;
		default:
			throw new IllegalArgumentException("unknown entry kind: " + head[0]);
		}
		return o.toByteArray();
	}

	static void sprite(List<String> body, Out o)
	{
		List<int[]> palettes = new ArrayList<>(), modules = new ArrayList<>(), frames = new ArrayList<>(), anims = new ArrayList<>();
		for (String line : body)
		{
			String[] w = words(line);
			// Each anim step takes four slots, and an omitted DX or DY stays 0. Palette colours
			// are read as hex.
			int step = w[0].equals("anim") ? 4 : 1;
			int[] v = new int[(w.length - 1) * step];
			for (int i = 1; i < w.length; i++)
			{
				String[] t = w[i].split(":");
				for (int j = 0; j < t.length; j++)
					v[(i - 1) * step + j] = Integer.parseInt(t[j], w[0].equals("palette") ? 16 : 10);
			}
			(w[0].equals("palette") ? palettes : w[0].equals("module") ? modules : w[0].equals("frame") ? frames : anims).add(v);
		}
		o.u16(0);
		o.i32(1 | 256 | 65536 | 1 << 24);
		o.u16(modules.size());
		for (int[] m : modules)
		{
			o.u8(m[0]);
			o.u8(m[1]);
		}
		int parts = 0;
		for (int[] f : frames)
			parts += f.length / 3;
		o.u16(parts);
		for (int[] f : frames)
			for (int i = 0; i < f.length; i += 3)
			{
				o.u8(f[i]);
				o.u8(f[i + 1]);
				o.u8(f[i + 2]);
				o.u8(0);
			}
		o.u16(frames.size());
		parts = 0;
		for (int[] f : frames)
		{
			o.u8(f.length / 3);
			// Frames share one part list, and each frame stores its part count and first part
			// index. Example: frames of 2 and 3 parts give (2, 0) and (3, 2).
			o.u16(parts);
			parts += f.length / 3;
		}
		int steps = 0;
		for (int[] a : anims)
			steps += a.length / 4;
		o.u16(steps);
		for (int[] a : anims)
			for (int i = 0; i < a.length; i += 4)
			{
				o.u8(a[i]);
				o.u8(a[i + 1]);
				o.u8(a[i + 2]);
				o.u8(a[i + 3]);
				o.u8(0);
			}
		o.u16(anims.size());
		steps = 0;
		for (int[] a : anims)
		{
			o.u8(a.length / 4);
			o.u16(steps);
			steps += a.length / 4;
		}
		// The colour count comes from the first palette, so every palette needs at least that many
		// entries. shift is the number of bits an index needs: 16 colours give 4, 2 give 1. With
		// no colours, t stays -1 and the loop never ends.
		int colours = palettes.get(0).length;
		int shift = 0;
		for (int t = colours - 1; t != 0; t >>= 1)
			shift++;
		o.u16(21781);
		o.u8(palettes.size());
		o.u8(colours);
		for (int[] p : palettes)
			for (int i = 0; i < colours; i++)
				o.u16(i == 0 ? 0 : 0x8000 | (p[i] >> 19 & 31) << 10 | (p[i] >> 11 & 31) << 5 | (p[i] >> 3 & 31));
		o.u16(25840);
		for (int[] m : modules)
		{
			Out rle = new Out();
			// Each byte holds the run length minus 1 above shift and the colour below it, up to
			// 256 >> shift pixels. Example: with 16 colours, a 5x4 module of colour 3 gives 0xF3,
			// then 0x33.
			for (int left = m[0] * m[1]; left > 0; left -= 256 >> shift)
				rle.u8((Math.min(left, 256 >> shift) - 1) << shift | m[2]);
			o.u16(rle.size());
			o.bytes(rle.toByteArray());
		}
	}

	static String[] words(String line)
	{
		return line.trim().split("\\s+");
	}

	static int[] numbers(String text)
	{
		String[] w = words(text);
		// Blank text splits into one empty word, so this returns no values instead of failing to
		// parse.
		if (w.length == 1 && w[0].isEmpty())
			return new int[0];
		int[] v = new int[w.length];
		for (int i = 0; i < w.length; i++)
			v[i] = Integer.parseInt(w[i]);
		return v;
	}

	/**
	 * Little-endian writer. write keeps only the low 8 bits, so out-of-range values wrap.
	 */
	static class Out extends ByteArrayOutputStream
	{
		void u8(int v)
		{
			write(v);
		}

		void u16(int v)
		{
			write(v);
			write(v >> 8);
		}

		void i32(int v)
		{
			u16(v);
			u16(v >> 16);
		}

		void bytes(byte[] b)
		{
			write(b, 0, b.length);
		}
	}
}
