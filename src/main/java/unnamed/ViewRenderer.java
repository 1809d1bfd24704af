package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ViewRenderer
{
	public TextLayout textRenderer;
	public ImageLoader imageLoader;
	public ScreenBase screen;

	/** Scroll clock in 16.16 fixed point, advanced by update(). */
	public int elapsed;
	public int timer;

	public int[] palette;

	public int[] imageIds;
	public Image[] images;

	public Animator[] animators;
	public int nextAnimator;

	// Compiled state
	public short[] cells;
	public short[] coords, interpolatedCoords;
	public short[] keys;
	public short[] commands;
	public short[] cellStarts, coordStarts, keyStarts, commandStarts;

	/** Number of anchor points per command: 1 for one point, 2 for two points. */
	public static final int[] COMMAND_KINDS = new int[12];

	static
	{
		COMMAND_KINDS[2] = 1;
		COMMAND_KINDS[8] = 1;
		COMMAND_KINDS[10] = 1;
		COMMAND_KINDS[3] = 1;
		COMMAND_KINDS[4] = 1;
		COMMAND_KINDS[5] = 1;
		COMMAND_KINDS[1] = 2;
		COMMAND_KINDS[0] = 2;
		COMMAND_KINDS[7] = 2;
		COMMAND_KINDS[6] = 2;
		COMMAND_KINDS[9] = 2;
		COMMAND_KINDS[11] = 2;
	}

	public ViewRenderer(DataInputStream in, TextLayout textRenderer, ImageLoader imageLoader)
	{
		this.textRenderer = textRenderer;
		this.imageLoader = imageLoader;

		try
		{
			readData(in);
		}
		catch (IOException e) {}
	}

	public final void readData(DataInputStream in)
			throws IOException
	{
		int pageCount, i, t;

		pageCount = in.readByte();

		// Colors
		t = in.readByte() * 3;
		palette = new int[t];

		// Three 8-bit channels per color
		for (i = 0; i < t; i++)
			palette[i] = in.readUnsignedByte();

		// Images
		imageIds = new int[t = in.readByte()];
		images = new Image[t];

		for (i = 0; i < t; i++)
			imageIds[i] = readShortOrDefault(in);

		// Sizes
		int animCount, coordCount, keyCount, cellCount;

		animCount      = in.readShort();
		coordCount     = in.readShort();
		keyCount       = in.readShort();
		cellCount      = in.readShort();

		cellStarts = new short[pageCount + 1];
		coordStarts = new short[pageCount + 1];
		keyStarts = new short[pageCount + 1];
		commandStarts = new short[pageCount + 1];

		cells = new short[cellCount];
		commands = new short[animCount];
		coords = new short[coordCount];
		interpolatedCoords = new short[coordCount];
		keys = new short[keyCount];

		int posCells = 0, posCoords = 0, posKeys = 0, posCommands = 0, count, end;

		// Page contents
		for (i = 0; i < pageCount; i++)
		{
			// Each page records where its data begins in every shared array; entry pageCount marks
			// the end, so page p spans starts[p] up to starts[p + 1].
			cellStarts[i] = (short) posCells;
			coordStarts[i] = (short) posCoords;
			keyStarts[i] = (short) posKeys;
			commandStarts[i] = (short) posCommands;

			// Number of anim commands
			end = in.readByte();

			// Pre-key cell data
			count = in.readByte();

			for (t = 0; t < count; t++)
			{
				// Each cell takes three shorts: value, type and parameter. The lookup methods step
				// through them in that order.
				cells[posCells++] = in.readShort();
				cells[posCells++] = (short) in.readByte();
				cells[posCells++] = (short) in.readByte();
			}

			// Pre-key coordinate data
			count = in.readByte();

			for (t = 0; t < count; t++)
			{
				// Each coordinate takes four shorts: two offsets and two fractions out of 255,
				// read as unsigned 0..255.
				coords[posCoords++] = in.readShort();
				coords[posCoords++] = in.readShort();
				coords[posCoords++] = (short) in.readUnsignedByte();
				coords[posCoords++] = (short) in.readUnsignedByte();
			}

			// Coordinate keys
			count = in.readShort();

			for (t = 0; t < count; t++)
			{
				keys[posKeys] = in.readShort();
				// The signed byte is shifted into the top two bits to become the interpolation
				// type; the coordinate index in the short must stay below 0x4000 or it overlaps
				// the type.
				keys[posKeys] |= (in.readByte() << 14);
				posKeys++;
				keys[posKeys++] = in.readShort();
				keys[posKeys++] = in.readShort();
			}

			// Anim commands
			for (t = 0; t < end; t++)
				switch (commands[posCommands++] = (short) in.readByte())
				{
					case 0:
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 1:
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 2:
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 3:
						commands[posCommands++] = readShortOrDefault(in);
						break;

					case 4:
						commands[posCommands++] = readShortOrDefault(in);
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = in.readShort();
						break;

					case 5:
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = readShortOrDefault(in);
						break;

					case 6:
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = readShortOrDefault(in);
						commands[posCommands++] = (short) in.readByte();
						break;

					case 7:
						commands[posCommands++] = readShortOrDefault(in);
						commands[posCommands++] = in.readShort();
						commands[posCommands++] = readShortOrDefault(in);
						commands[posCommands++] = (short) in.readByte();
						break;

					case 8:
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 9:
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 10:
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;

					case 11:
						commands[posCommands++] = readShortOrDefault(in);
						commands[posCommands++] = (short) in.readUnsignedByte();
						break;
				}
		}

		// After the loop, i equals pageCount, so this writes the closing bound used by the last
		// page.
		cellStarts[i] = (short) posCells;
		coordStarts[i] = (short) posCoords;
		keyStarts[i] = (short) posKeys;
		commandStarts[i] = (short) posCommands;

		// Allocate animator instances
		animators = new Animator[8];
		for (i = 0; i < animators.length; i++)
			animators[i] = new Animator();
	}

	public final short readShortOrDefault(DataInputStream in)
	{
		try
		{
			return in.readShort();
		}
		catch (IOException e)
		{
			// A failed read yields -1 instead of ending the parse.
			return -1;
		}
	}

	/**
	 * Retrieves the value of the n-th cell entry of type 0 in a page.
	 *
	 * @param page The resource index to search.
	 * @param cellIndex Which type 0 entry to return, counting from zero.
	 * @return The cell value, or zero if there is none.
	 */
	public final int getValueAt(int page, int cellIndex)
	{
		int cursor = cellStarts[page], end = cellStarts[page + 1], found = 0, type, cell;

		while (cursor < end)
		{
			cell = cells[cursor++];
			type = cells[cursor++];
			// Skips the parameter short so the cursor stays on the three-short cell boundary.
			cursor++;

			if (type == 0)
			{
				if (found == cellIndex)
					return cell;

				found++;
			}
		}

		return 0;
	}

	/**
	 * Finds the first type 1 cell entry of a page whose parameter matches.
	 *
	 * @param page The resource index to search.
	 * @param cellIndex The parameter to look for.
	 * @return The cell value, or -1 if none matches.
	 */
	public final int findCell(int page, int cellIndex)
	{
		int index = cellStarts[page], end = cellStarts[page + 1], cell, type, param;

		while (index < end)
		{
			cell = cells[index++];
			type = cells[index++];
			param = cells[index++];

			if (type == 1 && param == cellIndex)
				return cell;
		}

		return -1;
	}

	/**
	 * Finds the first type 2 cell entry of a page whose value is at least the given minimum.
	 *
	 * @param page The resource index to search.
	 * @param min The smallest accepted value.
	 * @return The cell value, or -1 if none matches.
	 */
	public final int findCellFrom(int page, int min)
	{
		int index = cellStarts[page], end = cellStarts[page + 1], cell, type;

		while (index < end)
		{
			cell = cells[index++];
			type = cells[index++];
			// Skips the parameter short to keep the three-short stride.
			index++;

			if (type == 2 && cell >= min)
				return cell;
		}

		return -1;
	}

	/**
	 * Resets the view timer.
	 */
	public final void reset()
	{
		elapsed = 0;
		timer = 500;
	}

	/**
	 * Advance the view's timer.
	 *
	 * @param millis Millisecond delta for this step.
	 */
	public final void update(int millis)
	{
		// Delay the animation clock for half a second.
		if (timer > 0)
		{
			timer -= millis;
			return;
		}

		// Each millisecond adds 1092 to the 16.16 clock, about 1/60 of a pixel, so elapsed >> 16
		// advances roughly one unit every 60 ms (60000 ms gives about 1000 units).
		elapsed += FixedMath.multiply(millis << 16, 1092);
	}

	/**
	 * Advances the animator timers of this view and rewinds the animator queue.
	 *
	 * @param millis Millisecond delta for this step.
	 */
	public final void advanceAnimators(int millis)
	{
		Animator[] queue = animators;

		for (int i = 0; i < queue.length; i++)
			queue[i].update(millis);

		// Rewinding here lets the next draw hand out animators from slot 0 again.
		nextAnimator = 0;
	}

	/**
	 * Rewinds and deactivates all animators.
	 */
	public final void resetAnimators()
	{
		int i;
		Animator[] queue = animators;

		for (i = 0; i < queue.length; i++)
		{
			queue[i].setAnimation(0, 16);
			queue[i].setActive(false);
		}
	}

	/**
	 * Computes the view's animated coordinates.
	 *
	 * @param page The resource index to search.
	 * @param time The animation timecode.
	 */
	public final void applyKeyframes(int page, int time)
	{
		short compStart = coordStarts[page], compEnd = coordStarts[page + 1];
		short[] display = interpolatedCoords, keys = this.keys;

		// Reset dynamic coordinates to their predefined values
		System.arraycopy(coords, compStart, interpolatedCoords, compStart, compEnd - compStart);

		// Apply the keys
		int cursor = keyStarts[page], cursorEnd = keyStarts[page + 1];
		int keyTime, keyValue, previousIndex = -1;
		int type;
		short min = 0, minComp = -1, data;

		while (cursor < cursorEnd)
		{
			// The upper two bits hold the interpolation type, the rest the coordinate index
			data = keys[cursor++];
			// The mask keeps the type in 0..3 even though the short is sign-extended when bit 15
			// is set.
			type = (data >> 14) & 0x3;
			data &= 0x3FFF;

			keyTime = keys[cursor++];
			keyValue = keys[cursor++];

			// Don't hold the previous component state on transitions.
			if (data != previousIndex && min < time && previousIndex != -1)
				display[compStart + previousIndex] = minComp;

			// If we started a new index, assume our previous state is that data
			if (data != previousIndex)
			{
				min = 0;
				minComp = display[compStart + data];
			}

			// An exact time match always wins over interpolation, including for the first key of a
			// run.
			if (keyTime == time)
				// Direct mappings
				display[compStart + data] = (short) keyValue;
			else if (min < time && keyTime > time)
				switch (type)
				{
					case 0:
						display[compStart + data] = minComp;
						break;

					case 1:
						display[compStart + data] = lerp(time, min, minComp, keyTime, keyValue);
						break;

					case 2:
						display[compStart + data] = easeInOut(time, min, minComp, keyTime, keyValue);
						break;
				}

			min = (short) keyTime;
			minComp = (short) keyValue;
			previousIndex = data;
		}

		// Pin to the end of the last frame
		if (min < time && previousIndex != -1)
			display[compStart + previousIndex] = minComp;
	}

	/**
	 * Linearly interpolates between two values.
	 */
	public final short lerp(int time, int min, int minVal, int max, int maxVal)
	{
		// The divisor max - min is never zero here, because callers only interpolate when min <
		// time < max. Example: min 0 and value 10, max 100 and value 30, time 25 gives (10*75 +
		// 30*25) / 100 = 15.
		return (short) ((minVal * (max - min - (time - min)) + maxVal * (time - min)) / (max - min));
	}

	/**
	 * Interpolates between two values using the 16.16 weight computed by FixedMath.smoothstep.
	 */
	public final short easeInOut(int time, int min, int minVal, int max, int maxVal)
	{
		int i = FixedMath.smoothstep(min << 16, max << 16, time << 16);

		// A weight of 0x10000 gives maxVal and 0 gives minVal; the shift drops the 16 fractional
		// bits.
		return (short) ((minVal * (0x10000 - i) + maxVal * i) >> 16);
	}

	/**
	 * Offsets a horizontal coordinate by a fraction (out of 255) of the given extent.
	 */
	public static final int mixComponent(int offset, int fraction, int size)
	{
		// A fraction of 255 means the full extent. Example: offset 4, fraction 128, size 240 gives
		// 4 + 30720/255 = 124.
		return offset + (size * fraction / 0xFF);
	}

	/**
	 * Offsets a vertical coordinate by a fraction (out of 255) of the given extent.
	 */
	public static final int mixComponentAlt(int offset, int fraction, int size)
	{
		return offset + (size * fraction / 0xFF);
	}

	public final void loadImage(int value)
	{
		Image[] targets = images;
		int[] index = imageIds;

		for (int retry, i = 0, t = index.length; i < t; i++)
			if (index[i] == value && targets[i] == null)
				for (retry = 3; retry > 0; retry--)
				{
					if ((targets[i] = imageLoader.getImage(index[i])) != null)
						return;

					// Between attempts, the loop runs a collection and pauses 50 ms in case the
					// load failed for lack of memory.
					System.gc();
					Thread.yield();

					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e) {}
				}
	}

	public final void releaseImage(int value)
	{
		Image[] targets = images;
		int[] index = imageIds;

		for (int i = 0; i < index.length; i++)
			if (index[i] == value && targets[i] != null)
				targets[i] = null;
	}

	public static final int kindOf(int cmd)
	{
		return COMMAND_KINDS[cmd];
	}

	/**
	 * Renders a compiled page; coordinates are offsets plus fractions of the given size.
	 */
	public final void drawCommands(Graphics g, int page, int x, int y, int width, int height, int timecode)
	{
		applyKeyframes(page, timecode);

		ScreenBase sprite = screen;
		short[] components = commands;

		// Dynamic coordinates
		short[] coordinates = interpolatedCoords;
		int next = coordStarts[page];

		// Default commands
		int cursor = commandStarts[page];
		short cursorEnd = commandStarts[page + 1];

		// Temporary state
		Animator[] queue = animators;

		int x1, y1, x2 = 0, y2 = 0;
		int cmd, arg0, arg1, subTime;

		while (cursor < cursorEnd)
		{
			// Commands of kind 1 use four coordinate shorts and all others use eight; this must
			// match how coords were laid out for the page.
			if (kindOf(cmd = components[cursor++]) == 1)
			{
				// One-point command.
				arg0 = coordinates[next++];
				arg1 = coordinates[next++];
				x1 = mixComponent(arg0, coordinates[next++], width) + x;
				y1 = mixComponentAlt(arg1, coordinates[next++], height) + y;
			}
			else
			{
				// Two-point command.
				arg0 = coordinates[next++];
				arg1 = coordinates[next++];
				x1 = mixComponent(arg0, coordinates[next++], width) + x;
				y1 = mixComponentAlt(arg1, coordinates[next++], height) + y;

				arg0 = coordinates[next++];
				arg1 = coordinates[next++];
				x2 = mixComponent(arg0, coordinates[next++], width) + x;
				y2 = mixComponentAlt(arg1, coordinates[next++], height) + y;
			}

			switch (cmd)
			{
				case 0:
					fillColorRect(g, x1, y1, x2, y2, components[cursor + 0]);
					cursor++;
					break;

				case 1:
					sprite.drawInRect(g, components[cursor + 0], x1, y1, x2, y2);
					cursor++;
					break;

				case 2:
					sprite.drawAt(g, components[cursor + 0], x1, y1);
					cursor++;
					break;

				case 3:
					// Each command 3 takes the next animator, so a page with more of them than
					// animators.length overruns the queue within one frame.
					queue[nextAnimator].setAnimation(components[cursor + 0], 4);
					queue[nextAnimator++].draw(g, x1, y1);
					cursor++;
					break;

				case 4:
					textRenderer.drawText(components[cursor + 0], components[cursor + 2], x1, y1, components[cursor + 1]);
					cursor += 3;
					break;

				case 5:
					textRenderer.drawBuffer(sprite.getText(components[cursor + 0]), components[cursor + 2], x1, y1, components[cursor + 1]);
					cursor += 3;
					break;

				case 6:
					drawAligned(g, sprite.getText(components[cursor + 0]), components[cursor + 1], components[cursor + 2], components[cursor + 3], x1, y1, x2, y2);
					cursor += 4;
					break;

				case 7:
					drawAligned(g, textRenderer.allocBuffer(components[cursor + 0]), components[cursor + 1], components[cursor + 2], components[cursor + 3], x1, y1, x2, y2);
					cursor += 4;
					break;

				case 8:
					drawImage(g, x1, y1, components[cursor + 0]);
					cursor++;
					break;

				case 9:
					fillTiled(g, x1, y1, x2, y2, components[cursor + 0], components[cursor + 1], components[cursor + 2], components[cursor + 3], components[cursor + 4]);
					cursor += 5;
					break;

				case 10:
					tileImage(g, x1, y1, components[cursor + 0], components[cursor + 1], components[cursor + 2], components[cursor + 3], components[cursor + 4]);
					cursor += 5;
					break;

				case 11:
					// Nested page, drawn at its own timecode
					if ((subTime = sprite.getTimecode(components[cursor + 1])) != -1)
						drawCommands(g, components[cursor + 0], x1, y1, x2 - x1, y2 - y1, subTime);

					cursor += 2;
					break;
			}
		}
	}

	public final void fillColorRect(Graphics g, int x1, int y1, int x2, int y2, int value)
	{
		// The palette stores three channels per color, so color n starts at 3n.
		value *= 3;
		g.setColor(palette[value], palette[value + 1], palette[value + 2]);
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}

	public final void drawImage(Graphics g, int x, int y, int value)
	{
		Image img = images[value];

		if (img == null)
			return;

		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void tileImage(Graphics g, int x, int y, int value, int refX, int refY, int width, int height)
	{
		Image img = images[value];

		if (img == null)
			return;

		if (refX >= 0 && width <= img.getWidth() && refY >= 0)
			img.getHeight();

		g.drawRegion(img, refX, refY, width - refX, height - refY, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tiles an image region over a rectangle.
	 */
	public final void fillTiled(Graphics g, int x1, int y1, int x2, int y2, int value, int refX, int refY, int width, int height)
	{
		Image img = images[value];

		if (img == null)
			return;

		int ox, oy, ox2, oy2;

		// Get the display clipping window.
		ox = g.getClipX();
		oy = g.getClipY();
		ox2 = g.getClipWidth();
		oy2 = g.getClipHeight();

		// The width and height arguments are end coordinates in the image; they become region
		// sizes here.
		width -= refX;
		height -= refY;

		// Tiles are clipped to the target rectangle, and the caller's clip is restored afterwards.
		g.setClip(x1, y1, x2 - x1, y2 - y1);

		for (; y1 < y2; y1 += height)
			for (int x = x1; x < x2; x += width)
				g.drawRegion(img, refX, refY, width, height, 0, x, y1, Graphics.TOP | Graphics.LEFT);

		g.setClip(ox, oy, ox2, oy2);
	}

	/**
	 * Draws a text buffer aligned inside a rectangle, or as a marquee when mode is 1.
	 */
	public final void drawAligned(Graphics g, CharBuffer buf, int anchor, int font, int mode, int x1, int y1, int x2, int y2)
	{
		if (buf.length == 0)
			return;

		if (mode == 1)
		{
			drawMarquee(g, buf, font, x1, y1, x2, y2);
			return;
		}

		TextLayout l = textRenderer;
		int lines;

		lines = l.layoutBuffer(buf, font, x2 - x1);

		if ((anchor & Graphics.HCENTER) != 0)
			x1 += ((x2 - x1) >> 1);
		else if ((anchor & Graphics.RIGHT) != 0)
			x1 = x2;

		if ((anchor & Graphics.VCENTER) != 0)
			y1 += ((y2 - y1) - (lines * l.getRowHeight(font))) >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y1 = y2 - (lines * l.getRowHeight(font));

		// Vertical placement is already resolved into y1, so only the horizontal anchor bits are
		// passed on.
		l.drawBufferAt(font, x1, y1, anchor &~ (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM));
	}

	/**
	 * Draw looping (marquee-style) text inside one line.
	 */
	public final void drawMarquee(Graphics g, CharBuffer buf, int font, int x1, int y1, int x2, int y2)
	{
		TextLayout l = textRenderer;
		int ox, oy, ox2, oy2;
		int width2, offset;

		// Get the display clipping window.
		ox = g.getClipX();
		oy = g.getClipY();
		ox2 = g.getClipWidth();
		oy2 = g.getClipHeight();

		// Text that fits is drawn centred without scrolling
		if ((width2 = l.measureBuffer(buf, font)) < (x2 - x1))
		{
			l.drawBuffer(buf, font, (x1 + x2) / 2, y1, Graphics.TOP | Graphics.HCENTER);
			return;
		}

		// Scroll the text, drawing it twice with a gap between repetitions
		width2 += 30;
		offset = (elapsed >> 16) % width2;

		g.setClip(x1, y1, x2 - x1, y2 - y1);
		l.drawBuffer(buf, font, x1 - offset, y1, Graphics.TOP | Graphics.LEFT);
		l.drawBuffer(buf, font, x1 - offset + width2, y1, Graphics.TOP | Graphics.LEFT);
		g.setClip(ox, oy, ox2, oy2);
	}
}
