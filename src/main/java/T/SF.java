package T;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//Text view of BS: the font, the style runs of the chapter and the drawing of its lines.
final class SF
{
	/**
	 * Index is the style byte masked to bits 0-2, so every combination of bold, italic and
	 * underlined has its own font.
	 */
	private final Font[] fonts = new Font[8]; //By style bits: bold 1, italic 2, underlined 4
	private int[] styleOffsets = new int[0]; //Text offset where each style run starts
	private byte[] styleBits = new byte[0];
	private int clipX, clipWidth; //The view's left edge and width; lines are not clipped vertically

	SF(ML ml, int x, int y, int width, int height)
	{
		setClip(x, y, width, height);
		setSize();
	}

	//Fonts from I.f: bits 0-1 small, medium, large, monospace; bit 2 bold. Clears the style runs.
	void setSize()
	{
		int size = I.f & 3;
		int face = size == 3 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM;
		size = size == 0 ? Font.SIZE_SMALL : (size == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
		for (int i = 0; i < fonts.length; i++)
			fonts[i] = Font.getFont(face, i | ((I.f & 4) != 0 ? Font.STYLE_BOLD : 0), size);
		// New fonts change every width, so runs read for the old layout are dropped until
		// readStyles runs again.
		styleBits = new byte[0];
		styleOffsets = new int[0];
	}

	int getHeight()
	{
		return fonts[0].getHeight();
	}

	private Font font(int ofs)
	{
		int style = 0;
		// Runs must be in rising offset order, because the scan stops at the first run starting
		// after ofs. An ofs of -1 matches no run and gives the plain font.
		for (int i = 0; i < styleOffsets.length && styleOffsets[i] <= ofs; i++)
			style = styleBits[i];
		return fonts[style & 7];
	}

	int charWidth(char ch, int ofs)
	{
		return font(ofs).charWidth(ch);
	}

	void drawString(Graphics g, String s, int x, int y, boolean justify, int ofs)
	{
		int n = s.length(), end = n, spaces = 0, extra = 0;
		int right = clipX + clipWidth - 2; //The scroll bar starts here
		if (justify)
		{ //Spaces are widened so that the line ends at the right margin, as wide as the left one
			while (end > 0 && s.charAt(end-1) == ' ') end--;
			// Space left so that the right margin equals the left one (x - clipX). Example: clipX
			// 0, width 176, x 2 gives right 174 and 170 px minus the text widths.
			extra = right - (x - clipX) - x;
			for (int i = 0; i < end; i++)
			{
				if (s.charAt(i) == ' ') spaces++;
				extra -= charWidth(s.charAt(i), ofs < 0 ? -1 : ofs + i);
			}
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the caller's clip, so this only narrows it to the left of the
		// scroll bar.
		g.clipRect(clipX, cy, right - clipX, ch);
		for (int i = 0; i < n; i++)
		{
			char c = s.charAt(i);
			Font f = font(ofs < 0 ? -1 : ofs + i);
			g.setFont(f);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += f.charWidth(c);
			// Trailing spaces get nothing. extra/spaces hands the remainder to later spaces: 10 px
			// over 3 spaces gives 3, 3, 4.
			if (c == ' ' && i < end && spaces > 0 && extra > 0)
			{
				int e = extra / spaces;
				x += e; extra -= e; spaces--;
			}
		}
		// Restores the caller's clip, which clipRect above narrowed.
		g.setClip(cx, cy, cw, ch);
	}

	void setClip(int x, int y, int width, int height)
	{
		clipX = x; clipWidth = width;
	}

	//Style table after the checksum: 2-byte count, then 3-byte offset and style byte per run.
	void readStyles(InputStream stream) throws java.io.IOException
	{
		// Little-endian count; offsets are 3 bytes, so runs can start up to 0xFFFFFF.
		int n = stream.read() | stream.read() << 8;
		byte[] bits = new byte[n];
		int[] offsets = new int[n];
		for (int i = 0; i < n; i++)
		{
			offsets[i] = stream.read() | stream.read() << 8 | stream.read() << 16;
			bits[i] = (byte)stream.read();
		}
		// Assigned only once the whole table is read, so an IOException keeps the previous runs.
		styleBits = bits;
		styleOffsets = offsets;
	}

} //class SF
