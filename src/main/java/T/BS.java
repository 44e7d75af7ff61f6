/*
 * Loads a book resource into memory, lays it out lazily into lines with word wrapping and optional
 * syllable hyphenation, and draws the current page on a canvas, optionally rotated or smoothly
 * auto-scrolled through an off-screen buffer. ShowBook schedules run on the event thread, which
 * calls start. start resets the layout and launches a worker that runs run again: it loads the
 * text, restores bookmarks and cached line lengths from a record store named after the book, then
 * loops for auto-scroll and backlight. Key and command events pass through keyRepeated, which maps
 * raw codes to virtual codes from 801 and moves the page through moveLines. stop saves position,
 * bookmarks, layout cache and general settings. While state is positive, keyRepeated ignores keys
 * and paint shows a loading screen with a progress bar.
 */
package T;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

//Этот класс в первую очередь читалка книг.
final class BS extends Canvas implements Runnable, CommandListener
{
	private final ML host;
	private final SF view;
	/**
	 * Identifies the current worker. run's loop ends as soon as this no longer equals the running
	 * thread, which happens when stop sets it to null or start makes a new Thread.
	 */
	private volatile Thread thread = null;
	/**
	 * charOffset is the text index of the first character of line lineIndex, the top line of the
	 * page; moveLines keeps the two in step by adding or subtracting absolute line lengths.
	 */
	private int width, height, linesPerPage, charOffset, lineIndex;
	private final short defaultBufferSize = 128;
	/**
	 * Entries are signed: a negative entry marks a line ending with a hyphen, so readers take
	 * Math.abs for the character count. Capacity grows in steps of 128, so the array length as set
	 * here is a multiple of 128.
	 */
	private byte[] lineLengths = new byte[defaultBufferSize]; //Запомненные длины строк
	private int lineLengthsCap = defaultBufferSize; //Ёмкость lineLengths
	private int lineCount = 0; //Количество уже размеченных строк (и пустых тоже)
	/**
	 * Grows by each laid-out line's length, so it equals the sum of the absolute values of
	 * lineLengths[0..lineCount-1].
	 */
	private int textPos; //Позиция в тексте, до которой сохранились данные о длинах
	private byte lineHeight, orientation;
	private boolean waiting, backlightOff = false;
	/**
	 * Slot 0 holds the last reading position, written by stop and restored in run; slots 1 to 9
	 * are set and reached with digit keys in bookmark mode.
	 */
	private char[] bookmarkLines = new char[10];
	private int[] bookmarkOffsets = new int[10];
	/**
	 * 0 is normal, 1 means the next digit stores a bookmark, and 2 means the next digit jumps to
	 * one (or 0 repeats the last search).
	 */
	private byte bookmarkMode = 0;
	/**
	 * During loading and in findText it also holds a character count or scan index, which paint
	 * shows as the progress bar.
	 */
	private int state = 1; //1) стартовая конфигурация ||
	//-1) переход к следующей главе || 0) обычное состояние  || > 0) загрузка книги.
	private int scrollPixels = 0;
	/**
	 * borderWidth is the scroll bar width: 2, or 4 on screens wider than 200 pixels, where start
	 * also narrows width by 2. indent shifts images and lines starting with '|' to the left.
	 */
	private int borderWidth = 2, indent = 0;
	private String bookName;
	private Image logo = null;
	private Player player = null;
	private Object backlightController = null; //LC
	/**
	 * -1 until a sound has been tried, 1 after one played, 0 if the first attempt failed; at 0
	 * feedback vibrates instead.
	 */
	private int soundState = -1;
	/**
	 * Setting scrollBuffer to null makes paint allocate a fresh buffer and redraw it fully.
	 */
	private Image currentImage = null, scrollBuffer = null;
	private int linesDrawn = 0;
	private Image background = null;
	private String currentImageName = "";
	private long lastTime = 0l;
	private boolean exitRequested = false;
	/**
	 * autoScroll is nonzero while auto-scroll runs. chapter is set from the book name in start and
	 * saved with the general settings.
	 */
	public byte chapter = 0, autoScroll;
	private char[] text = null; //Текст книги
	private int textLength; //Фактическая длина текста
	private int bookChars, charsBefore;
	/**
	 * Order matters: class values up to classSoftSign count as letters for the hyphen check, and
	 * values below classPunct count as letters in the syllable rule.
	 */
	private final byte classVowel = 0;
	private final byte classConsonant = 1;
	private final byte classSoftSign = 2;
	private final byte classPunct = 3;
	private final byte classNewline = 4;
	private final byte classOther = 5;
	private final byte classMarker = 6; //Код для спец. обозначений (рисунков)
	private final String punctuation = ",.-!?:;\"''»)}";
	private final String vowels = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ"; //Гласные
	private final String softSigns = "ьъйЬЪЙ";
	/**
	 * Byte codes 0xA0 to 0xBF index this table at code - 0xA0, and codes 0x91 to 0x97 index it
	 * from position 0x20 on.
	 */
	private final String highTable = 
	"\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7"+
	"\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"+
	"\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7"+
	"\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457"+
	"`\'\u00ab\u00bb\u00b7--";
	
	/**
	 * Thirty raw key codes; a match at entry j becomes virtual code 801+j, and zero entries never
	 * match.
	 */
	private short[] keyCodes = null;
	
	/**
	 * Normalises the settings, then overrides them from the 15-byte "$" record if one exists, and
	 * loads the logo, the key table and the optional helper. Each step swallows its own failure,
	 * so a missing resource only leaves that feature off.
	 */
	BS(ML ml)
	{
		host = ml;
		// Keeps I.t to 16 bits, I.h to a byte and the colors to 24 bits, matching the bytes stop
		// writes to the "$" record.
		I.t = (char)(I.t);
		I.h = (byte)I.h;
		I.b &= 0xffffff;
		I.r &= 0xffffff;
		setFullScreenMode(I.h == 0);
		width = getWidth() - 1;
		height = getHeight();
		view = new SF(ml, 0, 0, width + 1, height);
		try
		{
			RecordStore recordStore;
			byte[] data;
			recordStore = RecordStore.openRecordStore("$", true);
			if (recordStore.getNumRecords() > 0)
			{
				// Only the first record is read; stop deletes and recreates this store, so it
				// holds one record.
				RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
				data = enumeration.nextRecord();
				// Little-endian layout: bytes 0-1 I.t, 2-7 single settings, 8 chapter, 9-11 the
				// fill color I.b, 12-14 the text color I.r.
				if (data.length == 15)
				{
					I.t = (char)((data[0]&0xff)+((data[1]&0xff)<<8));
					I.l = data[2];
					I.c = data[3];
					I.v = data[4];
					I.f = data[5];
					I.k = data[6];
					I.h = data[7];
					chapter = data[8];
					I.b = (data[9]&0xff)+((data[10]&0xff)<<8)+((data[11]&0xff)<<16);
					I.r = (data[12]&0xff)+((data[13]&0xff)<<8)+((data[14]&0xff)<<16);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception Ex) {}

		try
		{
			logo = Image.createImage("/Images/Reader.png");
		} catch (Exception e) {}

		try
		{
			InputStream stream = getClass().getResourceAsStream("/Keys");
			// The table is allocated before reading, so a missing resource leaves it all zero and
			// it matches no key. Values are 16-bit, little-endian.
			keyCodes = new short[30];
			for (int i = 0; i < keyCodes.length; i++) keyCodes[i] = (short) (stream.read() + (stream.read() << 8));
			stream.close();
		} catch (Exception e) {}

		try //LC
		{
			// Loaded by name so the reader works without it. equals is the only call made on this
			// object: here it receives the host, and in feedback an Integer level.
			backlightController = Class.forName("T.LC").newInstance();
			backlightController.equals(ml);
		} catch (Exception e) {}
	} //BS

	/**
	 * Decodes the start of a book resource the same way as loadText and returns up to 50
	 * characters, stopping at the first mapped code of 10 or less, such as a line end.
	 */
	public String ReadTitle(String filename) throws Exception
	{
		int textLength, pw = 0;
		InputStream stream = getClass().getResourceAsStream(filename);
		int reg = stream.read();
		reg += (stream.read() & 0xff) << 8;
		reg += (stream.read() & 0xff) << 16;
		textLength = reg;
		StringBuffer text = new StringBuffer();
		// With bit 3 of I.k set, each byte is XORed with the low byte of a 32-bit key, and the key
		// is then rotated right by 3 bits. Because 3 and 32 share no factor, the key sequence
		// repeats every 32 bytes.
		if ((I.k&8) != 0)
		{
			pw = 0x92492492;
		}
		reg = stream.read();
		for (int i = 0; i < 50 && i < textLength; i++) 
		{
			if (pw != 0)
			{
				reg ^= pw & 0xff;
				pw = (pw << 29) | ((pw >> 3) & 0x1fffffff);
			}
			// Codes from 0xC0 up map to consecutive characters starting at I.a; 0xA0 to 0xBF go
			// through highTable; lower codes stay as they are.
			if (reg>=0xC0) reg = reg+I.a-0xC0;
			else if (reg>=0xA0) reg = highTable.charAt(reg-0xA0);
			if (reg <= 10) break;
			text.append((char)reg);
			reg = stream.read();
		}
		stream.close();
		return text.toString();
	}

	/**
	 * Returns false only when the checksum digits after the text do not match. Any exception or
	 * error, including running out of memory for the array, replaces the text with ML.Text(38) and
	 * still returns true.
	 */
	private boolean loadText(String filename)
	{
		boolean result = true;
		int reg;
		text = null;
		textLength = 0;
		bookChars = charsBefore = 0;
		InputStream stream = null;
		try
		{
			int pw = 0, checksum = 0;
			stream = getClass().getResourceAsStream(filename);
			reg = stream.read();
			reg += (stream.read() & 0xff) << 8;
			reg += (stream.read() & 0xff) << 16;
			int length = reg;
			// The first three bytes give the character count, little-endian, and the array is made
			// exactly that long.
			text = new char[length];
			if ((I.k&8) != 0)
			{
				pw = 0x92492492;
			}
			int i = 0;
			reg = stream.read();
			while (i < length)
			{
				if (pw != 0)
				{
					reg ^= pw & 0xff;
					pw = (pw << 29) | ((pw >> 3) & 0x1fffffff);
				}
				// The checksum adds each byte after the XOR step but before mapping.
				checksum += reg;
				if (reg>=0xC0) reg = reg+I.a-0xC0;
				else if (reg>=0xA0) reg = highTable.charAt(reg-0xA0);
				else if (reg>=0x91 && reg<=0x97) reg = highTable.charAt(reg-0x91+0x20);
				else if (reg == 1)
				{
					// A marker code 1 is stored together with the next two bytes, which are kept
					// raw, unmapped and without advancing the key. drawImageLine later overwrites
					// them with the image height and width.
					text[i++] = (char)reg;
					checksum += (reg = stream.read()); text[i++] = (char)reg;
					checksum += (reg = stream.read());
				} //Маркер рисунка: за ним два служебных символа
				text[i++] = (char)reg;
				reg = stream.read();
			}
			//После текста — контрольная сумма цифрами по основанию 58
			for (int check = (checksum ^ length ^ 0xDAC6C4A6) & 0x7fffffff; check > 0; check /= 58)
			{
				// Digits come least significant first, each written as 'A' plus the digit. For
				// example, a check value of 59 must be followed by 'B' and 'B'.
				if (reg != check%58+'A')
				{	result = false; break; }
				reg = stream.read();
			}
			// After the digits, 0xCC introduces style data for view followed by two 4-byte
			// little-endian counts, while 0xCD introduces the counts alone. They reach the info
			// dialog as bookChars and charsBefore plus charOffset.
			if (reg == 0xCC)
				view.readStyles(stream);
			if (reg == 0xCD || reg == 0xCC)
			{
				bookChars = stream.read() | (stream.read() << 8) |
				(stream.read() << 16) | (stream.read() << 24);
				charsBefore = stream.read() | (stream.read() << 8) |
				(stream.read() << 16) | (stream.read() << 24);
			}
			stream.close();

		} catch (Throwable Ex)
		{
			text = null;
			// Wrapped because stream is null when the resource is missing.
			try { stream.close(); } catch (Exception e) {}
			System.gc();
			text = ML.Text(38).toCharArray();
		}
		this.textLength = text.length;
		return result;
	}

	/**
	 * Returns true when the line at index is an image line (at least 10 characters starting with
	 * marker 1), so the caller draws no text for it. The image name is the 7 characters after the
	 * marker and its two size slots. If loading fails it returns false, and the line is drawn as
	 * text.
	 */
	private boolean drawImageLine(Graphics g, String line, int index, int pos, int dh)
	{
		if (line.length() < 10 || text[index] != 1) return false;
		// Once a real size is cached (the slots are not both 1), an image whose bottom, pos plus
		// height, is at or above the top edge is skipped without loading.
		if ((text[index+1] != 1 || text[index+2] != 1) && pos+text[index+1]<=0)
			return true;
		String imageName = new String(text, index+3, 7);
		if (currentImageName != imageName)
		{
			try {
				currentImage = Image.createImage("/"+imageName);
				currentImageName = imageName;
			} catch (Exception Ex) {
				currentImage = null;
				currentImageName = "";
				return false;
			}
			// The size is cached in the text itself, so later draws and lineLength see the true
			// height.
			text[index+1] = (char)currentImage.getHeight();
			text[index+2] = (char)currentImage.getWidth();
		}
		if (pos+text[index+1] > 0)
		{
			g.setClip(0,0,width+1,dh);
			// Centred as (width - image width) >> 1, at least 0, then moved left by indent. For
			// width 239 and a 99-pixel image, x is 70.
			g.drawImage(currentImage, Math.max(0, width-text[index+2]>>1)-indent, pos, Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}

	/**
	 * With pos at 0 or below, it first copies scrollBuffer to the screen, shifted up by -pos
	 * pixels or rotated for orientations 1 and 2. A positive pos draws only the bar, along the
	 * side that matches orientation.
	 */
	private void drawScrollBar(Graphics g, int pos)
	{
		if (pos <= 0)
		if (orientation == 0)
			g.drawImage(scrollBuffer, 0, pos, Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(scrollBuffer, 0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight(),
			orientation > 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, orientation > 1 && autoScroll > 0 ? -height-pos : pos,
			orientation > 1 ? 0 : borderWidth, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x4499cc);
		// The thumb spans the visible lines in proportion to (height-6) pixels; a book with one
		// line divides by 1.
		int scrollTop = (height-6) * lineIndex / Math.max(1, lineCount-1) + 1;
		int scrollBottom = (height-6) * (lineIndex + linesPerPage) / Math.max(1, lineCount-1) + 2;
		switch (orientation)
		{
			case 0:
			g.setClip(0, 0, width + borderWidth - 1, height);
			g.fillRect(borderWidth == 2 ? width - 1 : width, 0, 2, height);
			if (borderWidth > 2)
			{
				g.setColor(0x83bcde); g.drawLine(width - 1, 0, width - 1, height);
				g.setColor(0x2f7eae); g.drawLine(width + borderWidth - 2, 0, width + 2, height);
			}
			g.setColor(0xffffff); g.fillRect(width - 1, scrollTop, borderWidth, scrollBottom - scrollTop + 3);
			g.setColor(0x0000cc); g.fillRect(width - 1, scrollTop + 1, borderWidth, scrollBottom - scrollTop + 1);
			break;

			case 1:
			g.setClip(0, 0, height, width + borderWidth - 1);
			g.fillRect(0, borderWidth == 2 ? 0 : 1, height, 2);
			if (borderWidth > 2)
			{
				g.setColor(0x83bcde); g.drawLine(0, borderWidth - 1, height, borderWidth - 1);
				g.setColor(0x2f7eae); g.drawLine(0, 0, height, 0);
			}
			g.setColor(0xffffff); g.fillRect(scrollTop, 0, scrollBottom - scrollTop + 3, borderWidth);
			g.setColor(0x0000cc); g.fillRect(scrollTop + 1, 0, scrollBottom - scrollTop + 1, borderWidth);
			break;

			case 2:
			g.setClip(0, 0, height, width + borderWidth - 1);
			g.fillRect(0, borderWidth == 2 ? width - 1 : width, height, 2);
			if (borderWidth > 2)
			{
				g.setColor(0x83bcde); g.drawLine(0, width - 1, height, width - 1);
				g.setColor(0x2f7eae); g.drawLine(0, width + borderWidth - 2, height, width + 2);
			}
			// Orientation 2 runs the bar in the reverse direction, so its positions are measured
			// back from height.
			g.setColor(0xffffff); g.fillRect(height-scrollBottom-2, width - 1, scrollBottom - scrollTop + 3, borderWidth);
			g.setColor(0x0000cc); g.fillRect(height-scrollBottom-1, width - 1, scrollBottom - scrollTop + 1, borderWidth);
			break;
		}

	}

	/**
	 * Holds the view lock, so moveLines and the scroll worker cannot move the page mid-draw.
	 * Output goes to the screen, or into scrollBuffer when smooth auto-scroll (bit 2 of I.k) or
	 * rotation is active; the buffer then reaches the screen through drawScrollBar. The worker
	 * calls it with null to refill the buffer without touching the screen.
	 */
	public void paint(Graphics g)
	{
		synchronized(view)
		{
			Graphics ag = g; //auto-scroll graphics
			int ah = height; //auto-scroll buffer height
			if ((state == 0) && (autoScroll > 0) && ((I.k&4) != 0))
			{
				ah += height; //Под скроллинг нужен дополнительный объём 
				if (scrollBuffer == null)
				try
				{
					scrollBuffer = Image.createImage(width - 1, ah);
				} catch (Exception e) { I.k &= ~4; return; }
				else if (scrollPixels > 0)
				{
					// Between line steps, the already drawn two-screen buffer is only shifted up
					// by scrollPixels.
					drawScrollBar(g, -scrollPixels);
					return; //Только сдвинуть уже нарисованный буфер
				}
				ag = scrollBuffer.getGraphics();									
			}
			else
			if (orientation > 0)
			{
				// If allocation fails, the orientation bits of I.f are cleared, so the next start
				// lays the text out upright.
				if (scrollBuffer == null)
				try
				{
					scrollBuffer = Image.createImage(width - 1, ah);
				} catch (Exception e) { I.f &= ~0x18; return; }
				ag = scrollBuffer.getGraphics();									
			}
		ag.setColor(I.b);
		int bw = width + 1;
		// On the loading screen with a wide border, the fill also covers the 2 pixels that start
		// took off width.
		if (state > 0 && borderWidth > 2) bw += 2;
		if (background != null)
		{
			int bkgw = background.getWidth(), bkgh = background.getHeight();
			for (int y = 0; y < ah; y += bkgh)
			for (int x = 0; x < bw; x += bkgw)
			ag.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		ag.fillRect(0, 0, bw, ah);
		ag.setColor(I.r);
		if (state == 0)
		{
			int ofs = charOffset;
			linesDrawn = 0;
			// Top offset is the larger of the low nibble of I.o and half the space left under
			// linesPerPage lines, which centres the block; bits 16-19 of I.o add line spacing.
			int y = Math.max(I.o&0xf,
			height+(I.o >> 16 & 0xf) - linesPerPage*lineHeight >> 1);
			int x = I.o >> 8 & 0xf;
//Рисунки, начавшиеся на предыдущих строках
			int reverseOfs = ofs;
			// Looks back up to 20 lines for an image that began above the page and still reaches
			// into it; the first image line found ends the search.
			for (int i = -1; i >= -20 && lineIndex + i >= 0; i--)
			{
				int l = Math.abs(lineLength(lineIndex+i));
				reverseOfs -= l;
				if (drawImageLine(ag, new String(text, reverseOfs, l), reverseOfs, y + i*lineHeight, ah)) break;
			}
			boolean justify = (I.f & 0x80) != 0;
			// Lines are drawn while a whole line still fits into ah, which covers two screens in
			// smooth mode. A length of 0 means the text has ended.
			while (y + lineHeight <= ah)
			{
				int l = lineLength(lineIndex + linesDrawn);
				if (l == 0) break;
				boolean hyphen = l < 0;
				if (hyphen) l = -l;  //Линия с дефисом -
				boolean nl = (text[ofs+l-1] == '\n');
				String line = new String(text, ofs, l-(nl ? 1 : 0));
				if (drawImageLine(ag, line, ofs, y, ah)) line = "";
				// Lines starting with '|' are moved left by indent and never justified, and
				// neither is a paragraph's last line.
				boolean ind = text[ofs] == '|';
				int xpos = x - (ind ? indent : 0);
				view.drawString(ag, hyphen ? line+"-" : line,
				xpos, y, (justify && !nl && !ind), ofs);
				ofs += l; y += lineHeight;
				linesDrawn++;
			}
			// Position 0 copies the smooth buffer in upright mode; 1 draws only the bar and leaves
			// rotated output to the block at the end.
			if (g != null)
				drawScrollBar(g, ag != g && orientation == 0 ? 0 : 1);				
		}
		else
		{
			// Loading screen: logo and title, then a bar filled to (width-10)*state/textLength,
			// for example 229*5000/20000 = 57 pixels after 5000 of 20000 characters.
			int y = lineHeight; int lw = 0;
			if (logo != null)
			{
				lw = logo.getWidth() + 3;
				y = Math.max(logo.getHeight(), lineHeight);
				ag.drawImage(logo, 2, 2 + (y / 2), Graphics.LEFT | Graphics.VCENTER);
			}
			view.drawString(ag, "Bookshelf.example Reader", 2 + lw, 2+(y > lineHeight ? y/2 : 0), false, -1);
			view.drawString(ag, ML.Text(8), 3, 4 + y, false, -1);
			if (text != null && textLength > 0)
			{
				y += 6+lineHeight;
				ag.setColor(0xffffff); ag.fillRect(4, y, width - 8, lineHeight);
				ag.setColor(0x000000); ag.drawRoundRect(3, y-1, width - 7, lineHeight+1, 2, 2);
				ag.setColor(0x0000dc); ag.fillRect(5, y+1, (width-10) * state / textLength, lineHeight-2);
			}
		}
		if (scrollBuffer != null && g != null && orientation > 0)
			drawScrollBar(g, 0);
		}
	}

	public void keyPressed(int keyCode)
	{ keyRepeated(keyCode); }

	/**
	 * Exit happens only if the preceding press set exitRequested, and any later key clears it.
	 * stop saves everything before the chapter list is shown.
	 */
	public void keyReleased(int keyCode)
	{
		if (exitRequested)
		{
			exitRequested = false; stop();
			Display.getDisplay(host).setCurrent(host.ChapterList);
		}
	}

	private void moveLines(int delta)
	{
		boolean nextChapter = false;
		synchronized(view)
		{
			if (delta > 0)
			{
				while (delta > 0 && lineLength(lineIndex+1) != 0)
				{
					charOffset += Math.abs(lineLength(lineIndex));
					lineIndex++; delta--;
				}
				// Steps still left at the end of the text advance to the next chapter when bit 0
				// of I.k is set.
				nextChapter = delta > 0 & (I.k&1) != 0;
			}
			else
			while (lineIndex > 0 && delta < 0)
			{
				lineIndex--;
				charOffset -= Math.abs(lineLength(lineIndex));
				delta++;
			}
		}
		// Runs outside the view lock. Auto-scroll is cleared and a waiting worker is woken first,
		// and state returns to 1 even if host.Next throws.
		if (nextChapter)
		{
			state = -1; autoScroll = 0;
			if (waiting) synchronized(this) { notify(); }
			try
			{
				host.Next();
			} finally { state = 1; }
		}
		
	}

	/**
	 * bookName must parse as a byte, since start derives chapter from it and names the record
	 * store after it. callSerially runs run on the event thread, which with no worker calls start.
	 */
	public void ShowBook(String bookName)
	{
		this.bookName = bookName;
		Display.getDisplay(host).setCurrent(this);
		setFullScreenMode(I.h == 0);
		Display.getDisplay(host).callSerially(this);
	}

	/**
	 * Resets the layout and derives the metrics from the current settings, then starts the worker.
	 * Bookmarks are cleared here and reloaded by the worker from the record store.
	 */
	synchronized void start()
	{
		indent = 0;
		text = null; textLength = 0;
		charOffset = 0; //Смещение начального символа на этой странице
		lineIndex = 0; //Номер линии в книге
		state = 1;
		lineLengths = new byte[defaultBufferSize];
		lineLengthsCap = defaultBufferSize;
		lineCount = 0;
		textPos = 0;
		autoScroll = 0;
		chapter = (byte)(Byte.parseByte(bookName)-1);
		view.setSize();
		lineHeight = (byte)(view.getHeight() + (I.o >> 16 & 0xf));
		// Bits 3-4 of I.f give orientation 0 to 2; the rotated modes swap width and height so
		// lines run along the other side.
		orientation = (byte)((I.f & 0x18) >> 3);
		if (orientation == 0)
		{
			width = getWidth() - 1;
			height = getHeight();
		}
		else
		{
			width = getHeight() - 1;
			height = getWidth();
		}
		borderWidth = 2;
		if (width > 200)
		{
			width -= 2; borderWidth = 4;
		}
		view.setClip(0, 0, width + 1, height);
		// Example: height 320, spacing 2, top margin 4 and lineHeight 18 give (320+2-8)/18 = 17
		// lines.
		linesPerPage = (height + (I.o >> 16 & 0xf) - ((I.o & 0xf)*2))
		/ lineHeight;
		for (int i = bookmarkLines.length-1; i >= 0; i--)
		{ bookmarkLines[i] = 0; bookmarkOffsets[i] = 0; }
		try
		{
			background = (I.k&0x10) != 0 ?
			Image.createImage("/Images/Back.png") : null;
		} catch (Exception Ex) {}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The book record is written only while a worker exists, so a second call saves just the
	 * general settings.
	 */
	synchronized void stop()
	{
		state = 1;
		if (thread != null) //Сперва старое сохранить
		{
			autoScroll = 0; thread = null;
			try {
				// Slot 0 receives the current page, which run restores on the next load.
				bookmarkLines[0] = (char)(lineIndex & 0x7fff);
				bookmarkOffsets[0] = charOffset;
				// Deleting first leaves exactly the records added below, in this order.
				try
				{ RecordStore.deleteRecordStore(bookName); } catch (Exception Ex) {}
				RecordStore recordStore = RecordStore.openRecordStore(bookName, true);
				// Ten 5-byte entries: line number in 2 bytes and offset in its low 3 bytes, both
				// little-endian.
				byte data[] = new byte[10*5];
				for (int i = bookmarkLines.length-1; i >= 0; i--)
				{
					char c = bookmarkLines[i];
					data[i*5] = (byte) c;
					data[i*5+1] = (byte) (c >> 8);
					int o = bookmarkOffsets[i];
					data[i*5+2] = (byte) o;
					data[i*5+3] = (byte) (o >> 8);
					data[i*5+4] = (byte) (o >> 16);
				}
				recordStore.addRecord(data, 0, data.length);
				if (state >= 0)
				{
					// Layout header. run compares it with I.f, I.c, width and height before
					// trusting the cached lengths, so a change in any of them forces a new layout.
					data = new byte[15];
					data[0] = I.f; data[1] = I.c;
					data[2] = (byte)(textPos&0xff);
					data[3] = (byte)(textPos >> 8&0xff);
					data[4] = (byte)(textPos >> 16&0xff);
					data[5] = (byte)(lineLengthsCap&0xff);
					data[6] = (byte)(lineLengthsCap >> 8&0xff);
					data[7] = (byte)(lineLengthsCap >> 16&0xff);
					data[8] = (byte)(lineCount&0xff);
					data[9] = (byte)(lineCount >> 8&0xff);
					data[10] = (byte)(lineCount >> 16&0xff);
					data[11] = (byte)(width&0xff); //stored for orientation control
					data[12] = (byte)(width >> 8&0xff);
					data[13] = (byte)(height&0xff);
					data[14] = (byte)(height >> 8&0xff);
					recordStore.addRecord(data, 0, data.length);
					// run tells records apart by length; this one's length is a multiple of 128 as
					// set here, so it never equals 50 or 15.
					recordStore.addRecord(lineLengths, 0, lineLengths.length);
				}
				recordStore.closeRecordStore();
			} catch (Exception Ex) {}
		}
		try //General settings storage
		{
			try
			{
			RecordStore.deleteRecordStore("$");
			} catch (Exception Ex) {}
			RecordStore recordStore = RecordStore.openRecordStore("$", true);
			byte data[] = new byte[15];
			data[0] = (byte)(I.t&0xff); data[1] = (byte)(I.t >> 8&0xff);
			data[2] = I.l; data[3] = I.c; data[4] = I.v;
			data[5] = I.f; data[6] = I.k; data[7] = (byte)I.h;
			data[8] = chapter; 
			data[9] = (byte)(I.b&0xff); //Цвета сохраняем
			data[10] = (byte)(I.b>>8&0xff);
			data[11] = (byte)(I.b>>16&0xff);
			data[12] = (byte)(I.r&0xff);
			data[13] = (byte)(I.r>>8&0xff);
			data[14] = (byte)(I.r>>16&0xff);
			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception Ex) {}
		state = 1; text = null; textLength = 0;
		background = null;
		if (player != null)
		{ player.close(); player = null; }
		System.gc();
		// Releases the backlight when either of the two low bits of I.l is set.
		if ((I.l & 3) > 0) feedback(-1);
	}

	/**
	 * n of -1 or 0 releases or dims, 1 lights, and 2 is a page turn. With the helper object, n
	 * below 2 is sent to it as -1, 0 or 255; otherwise 1 and 0 flash the backlight for the longest
	 * time or none, and -1 does nothing. backlightOff becomes true for n of 0 or less and false
	 * otherwise.
	 */
	private void feedback(int n)
	{
		if (backlightController != null && n < 2)
		try
		{ //LC
			backlightController.equals(new Integer(n < 0 ? -1 : (n == 0 ? 0 : 255)));
		} catch (Exception Ex) {}
		else
		try
		{
			if (n == 1)
			Display.getDisplay(host).flashBacklight(Integer.MAX_VALUE);
			else if (n == 0)
			Display.getDisplay(host).flashBacklight(0);
			else if (n == 2)
			{
				// The previous player is closed and WAV is tried before MP3. Only a failure before
				// any success sets soundState to 0, after which each page turn vibrates for 30 ms
				// instead.
				if (soundState != 0)
				{
					try
					{
						if (player != null) player.close();
						try
						{
							player = Manager.createPlayer(getClass().getResourceAsStream("/Audio/rustle.wav"), "audio/X-wav");
						} catch (Exception Ex) {
							player = Manager.createPlayer(getClass().getResourceAsStream("/Audio/rustle.mp3"), "audio/mpeg");
						}
						player.prefetch();
						player.start();
						soundState = 1;
					}
					catch (Exception Ex)
					{ if (soundState < 0) soundState = 0; }
				}
				if (soundState == 0)
				Display.getDisplay(host).vibrate(30);
			}
		} catch (Exception Ex) {}
		backlightOff = n <= 0;
	}

	/**
	 * Runs in two roles. On the event thread with no worker, it only calls start; on the worker,
	 * it loads the book and then loops until thread is replaced or cleared. Loading holds this
	 * lock, so the synchronized start and stop, and key handlers calling notify, wait until it
	 * ends.
	 */
	public void run()
	{
		if (thread == null) { start(); return; }
//Первый вызов (через callSerially) только запускает поток чтения.
		try {
		Thread thisThread = Thread.currentThread();
		if (thisThread == thread)
		{
			synchronized(this)
			{
//Текстовые данные загрузить/восстановить
				repaint();
				// A checksum mismatch replaces the text with ML.Text(9).
				if (!loadText("/"+bookName))
				{text = ML.Text(9).toCharArray(); textLength = text.length;}
				//Сохранённые закладки и кэш длин строк
				try
				{
					RecordStore recordStore = RecordStore.openRecordStore(bookName, false);
					RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
					while (enumeration.hasNextElement())
					{
						byte[] data = enumeration.nextRecord();
						// Records are told apart by length: 50 is the bookmarks, 15 the layout
						// header, and anything else the cached lineLengths.
						switch (data.length)
						{
							case (50): //Закладки 10 штук
							for (int i = bookmarkLines.length-1; i >= 0; i--)
							{
								bookmarkLines[i] = (char)((data[i*5] & 0xff) + ((data[i*5+1] & 0xff)<<8));
								bookmarkOffsets[i] = ((data[i*5+2] & 0xff) + ((data[i*5+3] & 0xff)<<8) +
								((data[i*5+4] & 0xff)<<16));
							}
							break;
							case (15):
							// The cache is used only when the settings and screen size saved with
							// it match the current ones; state 2 then marks it valid.
							if (data[0] == I.f && data[1] == I.c &&
							(data[11] & 0xff)+((data[12] & 0xff)<<8) == width
							&& (data[13] & 0xff)+((data[14] & 0xff)<<8) == height)
							{
								textPos = (data[2] & 0xff) + ((data[3] & 0xff)<<8) + ((data[4] & 0xff)<<16);
								lineLengthsCap = (data[5] & 0xff)+((data[6] & 0xff)<<8)+((data[7] & 0xff)<<16);
								lineCount = (data[8] & 0xff)+((data[9] & 0xff)<<8)+((data[10] & 0xff)<<16);
								state = 2;
							}
							break;
							default: lineLengths = data; //Кэш длин строк
						}
					}
					recordStore.closeRecordStore();
				}
				catch (Exception Ex) {}
				if (state != 2) //создание заново. Перечитывание всей книги
				{
					// usedSlots is one past the highest slot with a stored offset, so only those
					// slots are resolved.
					int usedSlots = 0;
					for (int i = bookmarkLines.length-1; i >= 0; i--)
					{ //Номера строк закладок пересчитываются по смещениям
						if (usedSlots == 0 && bookmarkOffsets[i] != 0) usedSlots = i+1;
						bookmarkLines[i] = 0;
					}
					int i = 0, l;
					while ((l = lineLength(i)) != 0)
					{
						state += Math.abs(l);
						if (i % 100 == 0) repaint();
						for (int b = usedSlots-1; b >= 0; b--)//Закладки запоминаем
						if (bookmarkLines[b] == 0 &&
						bookmarkOffsets[b] != 0 &&
						state > bookmarkOffsets[b]+1)
						bookmarkLines[b] = (char)(i);
						i++;
					}
				}
				// lineIndex and charOffset are 0 here, so this moves to the line saved in slot 0.
				moveLines(bookmarkLines[0]);
				scrollPixels = 0; scrollBuffer = null;
				state = 0;
				repaint();
			}
			while (thisThread == thread)
			{
				// Whole seconds; the test passes once the difference reaches 6.
				long time = System.currentTimeMillis()/1000;
				if (time > lastTime+5)
				{ lastTime = time; //Подсветку, если надо, включать каждые 5 секунд
					// Bit 0 of I.l keeps the light on during auto-scroll and bit 1 otherwise,
					// unless backlightOff is set.
					if (!backlightOff && (I.l & (autoScroll > 0 ? 1 : 2)) > 0) feedback(1);
				}

				if (autoScroll > 0)
				{
					boolean smooth = (I.k&4) != 0;
					synchronized(this)
					{
						// notify from key handling or a chapter change cuts the wait short.
						if (autoScroll != 0)
						{
							waiting = true;
							// In smooth mode I.t is the time per page, so each pixel step waits
							// I.t/height milliseconds, at least 1.
							this.wait(smooth ? Math.max(1, I.t/height) : I.t);
							waiting = false;
						}
						if (autoScroll > 0)
						{
							if (I.v > 0 && !smooth) //Звук или вибро
								feedback(2);
							// Without smooth mode, each tick pages forward through
							// keyRepeated(812). autoScroll is set to 1 again because keyRepeated
							// ends auto-scroll after a move made while it ran.
							if (smooth)
							{
								synchronized(view)
								{ scrollPixels++; }
								// Every lineHeight pixels the page advances one line, in step with
								// the shifted buffer.
								if (scrollPixels % lineHeight == 0)
								{ moveLines(1); super.keyPressed(-2341235); }
								// After a screen's worth of whole lines has scrolled (17*18 = 306
								// pixels for height 320 and lineHeight 18), the offset resets and
								// paint(null) redraws the two-screen buffer from the new top line.
								if (scrollPixels >= height / lineHeight * lineHeight)
								{ synchronized(view) { scrollPixels = 0; } paint(null); }
								repaint();
							} else
							{ keyRepeated(812); autoScroll = 1; }
						}
					}
				} else
				{
					// keyRepeated calls notify only while waiting is true.
					waiting = true;
					Thread.yield();
					waiting = false;
				}
			}
		} } catch (Exception Ex) {}
	}

	/**
	 * BACK requests exit and completes it at once through keyReleased. Every other command acts as
	 * virtual code 819: a page forward, or a skip during auto-scroll.
	 */
	public void commandAction(Command c, Displayable s)
	{
		if (c.getCommandType() == Command.BACK) //BACK — выход
		{ keyRepeated(801); keyReleased(801); }
		else keyRepeated(819);
	}

	/**
	 * Ignored while state is positive, which covers loading and searching. Raw codes are first
	 * mapped through keyCodes, then a pending bookmark mode is handled, then the main switch runs;
	 * moves are applied at the end through moveLines.
	 */
	public void keyRepeated(int keyCode)
	{
		if (state > 0) return;
		exitRequested = false;
//Коды клавиш из ресурса /Keys переводятся в виртуальные коды начиная с 801.
		if (keyCodes != null && ((keyCode < 801 || keyCode > 828)
		&& bookmarkMode == 0))
		for (int j = 0; j < keyCodes.length; j++)
		{
			// Mapping is skipped in bookmark mode, so digits reach the bookmark logic, and for
			// codes already between 801 and 828.
			short kc = keyCodes[j];
			if (kc == keyCode && kc != 0)
			{
				keyCode = 801+j; break;
			}
		}
		// Star cancels and dims the backlight. Digit N from 1 to 9 uses slot N, leaving slot 0 for
		// the saved position. In jump mode, 0 or 803 repeats the last search from the next line.
		// keyCode then becomes 0, so the switch only repaints.
		if (bookmarkMode != 0 &&
		(keyCode == KEY_STAR || keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ||
		keyCode == 803))
		{
			if (keyCode == KEY_STAR)
			{
				feedback(0); backlightOff = true;
				bookmarkMode = 0;
				autoScroll = 0;
				return;
			}
			if (keyCode != KEY_NUM0 && keyCode != 803)
			{
				if (bookmarkMode == 1) //Закладку делать
				{
					bookmarkLines[keyCode-KEY_NUM1+1] = (char)(lineIndex & 0x7fff);
					bookmarkOffsets[keyCode-KEY_NUM1+1] = charOffset;
				}
				else //Перейти к закладке
				{
					// Jumps reset to the start, because moveLines counts from the current line.
					lineIndex = 0; charOffset = 0;
					moveLines(bookmarkLines[keyCode - KEY_NUM1 + 1]);
				}
			} else
			if (bookmarkMode == 2 && host.lastText.length() > 0)
			{ moveLines(1); findText(host.lastText); } //Искать дальше
			keyCode = 0;
		}
		bookmarkMode = 0; int l = 0;
		try
		{
			boolean scrolling = autoScroll != 0;
			boolean stretch = false;
			switch (keyCode)
			{
				case -23:
				case -14:
				case -8:
				case 802: //Сведения о книге
				autoScroll = 0;
				host.InfoDialog(lineIndex, lineCount, textLength, I.t, linesPerPage, bookChars, charsBefore + charOffset);
				break;
				case -22:
				case -7:
				case 32:
				case 801: exitRequested = true; return;
				case -21:
				case 819:
				// During auto-scroll this key skips ahead instead. In smooth mode it skips by a
				// page less one line; in step mode the woken worker pages at once; auto-scroll
				// keeps running. Otherwise it falls through to a page forward.
				if (scrolling)
				{
					if ((I.k&4) != 0) moveLines(linesPerPage-1);
					if (waiting) synchronized(this) { notify(); } return;
				}
				case KEY_NUM9:
				case 812:
				case 813:
				l = linesPerPage;
				break;
				case -20:
				case KEY_NUM5:
				case 816: //Автопрокрутка вкл/выкл
				// Toggles auto-scroll. Starting it in step mode pages forward once; the backlight
				// is lit on start when bit 0 of I.l is set and released on stop when either low
				// bit is set.
				if (scrolling) autoScroll = 0;
				scrollPixels = 0; scrollBuffer = null;
				if (!scrolling && (I.k&4) == 0) moveLines(linesPerPage);
				if (!scrolling && (I.l&1) > 0) feedback(1);
				if (scrolling && (I.l&3) > 0) feedback(-1);
				if (!scrolling) autoScroll = 1;
				repaint();
				return;
				case -13:
				case -5:
				// Directions are remapped for rotation. This key pages forward in orientation 0,
				// moves one line forward in 1 and one line back in 2.
				case -4: l = orientation == 0 ?
				linesPerPage : (orientation > 1 ? -1 : 1);
				break;
				case -12:
				case -3: l = orientation == 0 ?
				-linesPerPage : (orientation > 1 ? 1 : -1);
				break;
				case -11:
				case -6:
				case -2: l = orientation == 0 ?
				1 : (orientation > 1 ? linesPerPage : -linesPerPage);
				break;
				case -10:
				case -1: l = orientation == 0 ?
				-1 : (orientation > 1 ? -linesPerPage : linesPerPage);
				break;
				case 0:
				break;
				case KEY_POUND:
				case 805:
				bookmarkMode = 2;
				break;
				case KEY_STAR:
				case 804:
				bookmarkMode = 1;
				break;
				case KEY_NUM0:
				case 803:
				autoScroll = 0;
				host.searchDialog();
				break;
				case KEY_NUM1:
				case 814:
				// A first press clears a sideways indent; a second returns to the start of the
				// book.
				if (indent > 0) { indent = 0; break; }
				if (lineIndex > 0)
				{ lineIndex = 0; charOffset = 0; }
				break;
				case KEY_NUM2:
				case 806:
				case 807:
				l = -1;
				break;
				case KEY_NUM3:
				case 810:
				case 811:
				l = -linesPerPage;
				break;
				case KEY_NUM6:
				case 818:
				case 821:
				// Falls through with stretch set, which reverses the direction of the change
				// below.
				stretch = true;
				case KEY_NUM4:
				case 817:
				case 820: //Скорость прокрутки или отступ
				{
					char c = text[charOffset];
					// The digit keys change the auto-scroll delay I.t by 100, within 100 to 65000,
					// when auto-scroll runs or the top line is plain text. Otherwise, and always
					// for 820 and 821, they change indent by 20, within 0 to 1000. Key 6 lowers
					// I.t and raises indent. scrolling is cleared so auto-scroll keeps running.
					if (keyCode < 820 && (scrolling || c != '\n' &&
					c != '|' && c != 1))
					I.t = Math.max(100, Math.min(65000, I.t+100*(stretch?-1:1)));
					else
					indent = Math.max(0, Math.min(1000, indent+20*(stretch?1:-1)));
					scrolling = false;
					break;
				}
				case KEY_NUM7:
				case 815:
				// Targets the last line laid out so far; moveLines stops at the last existing
				// line.
				l = lineCount - lineIndex - 1;
				break;
				case KEY_NUM8:
				case 808:
				case 809:
				l = 1;
				break;
				// Cases 822 to 826 save through stop, change a setting and restart. The worker
				// then lays the book out again unless I.f, I.c and the screen size still match the
				// saved header.
				case 822: //Полноэкранный режим
				{
					stop();
					I.h ^= 0xff;
					setFullScreenMode(I.h == 0);
					start();
				}
				break;
				case 823: //Выравнивание
				{
					stop(); I.f ^= 0x80; start();
				}
				break;
				case 824: //Поворот экрана
				{
					stop();
					I.f &= ~0x18;
					// Cycles orientation 0, 1, 2, 0 in bits 3-4 of I.f.
					I.f |= ((orientation + 1) % 3) << 3;
					start();
				}
				break;
				case 825: //Переносы
				{
					stop();
					// Cycles the low two bits of I.f through 0 to 3.
					if ((I.f & 3) == 3) I.f &= ~3; else I.f++;
					start();
				}
				break;
				case 826:
				{
					stop(); I.f ^= 4; start();
				}
				break;
				default:
				// Other keys go by game action to the matching virtual code; a key with no game
				// action requests exit like 801.
				switch (getGameAction(keyCode))
				{
					case UP: keyRepeated(806); break;
					case LEFT: keyRepeated(810); break;
					case RIGHT: keyRepeated(812); break;
					case DOWN: keyRepeated(808); break;
					case FIRE: keyRepeated(-5); break;
					default: keyRepeated(801); break;
				} return;
			}
			if (l != 0) moveLines(l);
			// Any key reaching here while auto-scroll ran stops it, drops the smooth buffer and
			// wakes the worker so it sees the change.
			if (scrolling) { scrollPixels = 0; scrollBuffer = null; }
			repaint();
			if ((I.l & 2) != 0) feedback(1);
			if (scrolling)
			{
				autoScroll = 0;
				if (waiting) synchronized(this) { notify(); }
			}
		} catch (Exception Ex) {}
	}

	/**
	 * Auto-scroll stops whenever the canvas is hidden.
	 */
	protected void hideNotify()
	{
		autoScroll = 0;
	}

	protected void showNotify()
	{
		repaint();
	}

	/**
	 * The vowel and soft-sign lists are checked before the letter range I.a to I.j and the Latin
	 * ranges, so those letters are never classed as consonants.
	 */
	private byte charClass(char c)
	{
		if (c == '\n') return classNewline;
		if (vowels.indexOf(c) >= 0) return classVowel;
		if (softSigns.indexOf(c) >= 0) return classSoftSign;
		if (punctuation.indexOf(c) >= 0) return classPunct;
		if (c >= I.a && c <= I.j || c >= 'A' && c <= 'Z'
		|| c >= 'a' && c <= 'z') return classConsonant;
		return c == 1 ? classMarker : classOther;
	}

	/**
	 * Lays out more lines from textPos on demand and caches them, returning 0 once index lies past
	 * the end of the text.
	 */
	private int lineLength(int index) //Длина строки; отрицательная — строка с переносом
	{
		// Lengths are single bytes, so a line is cut at 126 characters (127 with a following
		// space); a longer one would wrap to a negative value and read as a hyphenated line.
		if (lineCount > index) return lineLengths[index];
		while (lineCount <= index && textPos < textLength)
		{
			if (lineCount >= lineLengthsCap)
			{  //Capacity has to be enlarged
				byte[] tmpLengths = new byte[lineLengthsCap+defaultBufferSize];
				System.arraycopy(lineLengths, 0, tmpLengths, 0, lineLengthsCap);
				lineLengthsCap += defaultBufferSize; lineLengths = tmpLengths;
			}
			lineLengths[lineCount] = 0;
			int nextPos = textPos; char ch;
			int length, lastSpace;
			length = lastSpace = 0;
			byte vowels = 0, consonants = 0;
			byte cc, nextClass = classOther;
			int space = view.charWidth(' ', 0);
			// A line starting with '|' gets 999 extra pixels of room, so it is not wrapped by
			// width (only at 126 characters) and the indent keys scroll it sideways instead.
			int bw = width - ((I.o >> 7) & 0x1e) + 
			(nextPos < textLength && text[nextPos] == '|' ? 999 : -1);
			// The budget bw is width less twice the nibble at bits 8-11 of I.o ((I.o >> 7) & 0x1e
			// equals (I.o >> 8 & 0xf) * 2), less 1; lw starts at 1.
			int lw = 1;
			while (lw < bw && nextPos + length < textLength && length < 126)
			{
				ch = text[nextPos+length];
				cc = ch == ' ' ? classOther : charClass(ch);
				if (cc == classNewline)
				{ length++; lastSpace = length; break; } //Концы абзацев мы тоже помним.
				if (cc == classMarker && length == 0)
				{ //Рисунок: 30 символов, а высокий рисунок занимает ещё несколько строк
					length = 30; lastSpace = length;
					// A tall image reserves extra rows, lines = ceil((height -
					// 2*lineHeight)/lineHeight), at most 20. With lineHeight 18 and a 100-pixel
					// image, extra is 64 and lines is 4. The image line gets 26 characters, three
					// filler lines get 1 each, and the final step below adds 1, giving all 30.
					int extra = text[nextPos + 1] - lineHeight*2;
					if (extra > 0)
					{
						int lines = Math.min(20, extra/lineHeight + (extra%lineHeight == 0 ? 0 : 1));
						// textPos moves 29 here and 1 after the loop, keeping it equal to the sum
						// of the entries.
						textPos += length - 1;
						lineLengths[lineCount] = (byte)(length - lines);
						lineCount++;
						// One growth step is enough, since at most 20 filler entries plus the
						// final one follow.
						if (lineCount + lines >= lineLengthsCap)
						{
							byte[] tmpLengths = new byte[lineLengthsCap+defaultBufferSize];
							System.arraycopy(lineLengths, 0, tmpLengths, 0, lineLengthsCap);
							lineLengthsCap += defaultBufferSize; lineLengths = tmpLengths;
						}
						for (int k = 1; k < lines; k++)
						{ lineLengths[lineCount] = 1; lineCount++; }
						length = 1; lastSpace = 1;
					}
					break;
				}
				// Syllable splitting adds break points inside words. Once a vowel has been seen, a
				// break goes before a consonant when more than one consonant has been counted and
				// a vowel follows, or more than three and any letter follows. In "window" this
				// puts the break before "d", giving "win-dow".
				if (I.c > 0)
				switch (cc) //Слогоделение
				{
					case classVowel: vowels++; break;
					case classConsonant:
					consonants++;
					if (vowels > 0 && nextPos + length + 1 < textLength
					&& (consonants > 1 && (nextClass = charClass(text[nextPos + length + 1])) == classVowel
					|| consonants > 3 && nextClass < classPunct))
					{ consonants = 1; vowels = 0; lastSpace = length; }
					break;
					case classSoftSign: consonants++; break;
					case classOther: lastSpace = length; vowels = consonants = 0; break;
				}
				int cw = ch == ' ' ? space : view.charWidth(ch, nextPos + length);
				if (lw + cw <= bw)
				{
					length++; if (cc == classOther)
					{ lastSpace = length; consonants = vowels = 0; }
					lw += cw;
					continue;
				}
				// A character that does not fit ends the line; with no break point yet, the line
				// is cut right there.
				if (lastSpace == 0) lastSpace = length;
				break;
			}
			if (lastSpace == 0 && length < textLength - nextPos - 1)
			lastSpace = length;
			boolean hyphen = false;
			// Only when text remains after the break: a break between two letter-class characters
			// is marked with a hyphen.
			if (lastSpace + 1 < textLength - nextPos)
			{
			ch = text[nextPos + lastSpace];
			byte lastClass = charClass(text[nextPos + lastSpace - 1]);
			if (ch != ' '|| lastClass == classNewline)
				hyphen = (lastClass <= classSoftSign && charClass(ch) <= classSoftSign);
			else lastSpace++; //Пробел в конце строки входит в неё
			}
			textPos += lastSpace;
			// Stored negative for a hyphen; paint and moveLines use the absolute value as the
			// character count.
			lineLengths[lineCount] = (byte)(hyphen ? -lastSpace : lastSpace);
			lineCount++;
		}
		return lineCount > index ? lineLengths[index] : 0;
	}

	/**
	 * Lowercase а to я lie 32 code points above А to Я, so subtraction uppercases them; ё lies
	 * outside that run and is mapped separately.
	 */
	public char CharUpperCase(char c)
	{
		if (c >= 'а' && c <= 'я') return (char)(c - 32);
		if (c == 'ё') return 'Ё';
		return Character.toUpperCase(c);
	}

	public void findText(String s)
	{
		if (s.charAt(0) == '%' || s.charAt(0) == '#')
		try
		{
			int i = Integer.parseInt(s.substring(1));
			if (s.charAt(0) == '%')
			i = (lineCount - 1) * (i < 0 ? 0 : (i > 100 ? 100 : i)) / 100;
			lineIndex = 0; charOffset = 0;
			moveLines(i); return;
		} catch (Exception Ex) {}
		int tl, i = s.length();
		String upText = ""; //uppercase
		for (tl = 0; tl < i; tl++)
		upText += CharUpperCase(s.charAt(tl));
		boolean found = false;
		// The scan index lives in state, so keys are ignored and paint shows the progress screen
		// while searching. The scan starts at the first character of the current page.
		state = 1;
		for (state = charOffset; state <= textLength-i; state++)
		{
			found = true;
			// The comparison ignores case by uppercasing both the pattern and each text character.
			for (tl = 0; tl < i; tl++)
			if (CharUpperCase(text[state + tl]) != upText.charAt(tl))
			{ found = false; break; }
			if (found) break;
		}
		if (found)
		{
			// Walks forward from the current line, summing lengths until it passes the match, then
			// moves to the line that holds it.
			int ofs = charOffset, l;
			i = lineIndex;
			while ((l = lineLength(i)) != 0)
			{
				ofs += Math.abs(l);
				if (ofs > state)
				{ moveLines(i - lineIndex); break; }
				i++;
			}
		} else Display.getDisplay(host).setCurrent(
		new Alert(null, ML.Text(11), null, AlertType.INFO), this);
		// A failed search shows an alert that returns to this canvas. Either way, state goes back
		// to 0 so keys work again.
		state = 0;
		repaint();
	}

} //class BS
