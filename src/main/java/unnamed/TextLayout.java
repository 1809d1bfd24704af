/*
 * Lays out and draws localised text through the Effects text routines, picking each call's font by
 * its index into args, which updateText fills. allocBuffer resolves resource strings into a ring
 * of 10 buffers, so a slot is handed out again on the tenth call after it. A second ring of 25,
 * reached through selectNextBuffer, is where appendToBuffer and appendInt build text. layoutBuffer
 * wraps text into rowStarts (initRows must run first) and keeps it as currentBuffer for
 * drawBufferAt and drawRange. setupLines splits those rows into pages, updateSelection draws the
 * current page, and scrollBy and canScroll move between pages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLayout
  implements TextSource, Formatter
{
  public Object[] args;
  public short[] rowStarts;
  public CharBuffer currentBuffer;
  public int bufferIndex;
  public CharBuffer[] buffers;

  public CharBuffer activeBuffer;
  public CharBuffer[] bufferPool;
  public int poolIndex;
  public int selectionState;
  public int pageCount;
  public int pageIndex;
  public int[] lineStarts;
  public int[] lineLengths;

  public TextLayout()
  {
    if (this.buffers == null)
    {
      this.buffers = new CharBuffer[10];
      for (int i = 0; i < 10; i++) {
        this.buffers[i] = new CharBuffer();
      }
    }
    this.bufferPool = new CharBuffer[25];
    for (int i = 0; i < 25; i++) {
      this.bufferPool[i] = new CharBuffer(200, 0);
    }
  }

  public final boolean updateText()
  {
    GameCanvas gc = GameCanvas.getInstance();
    ImageLoader loader = gc.archive;

    byte[] data = loader.readBytes(177);
    Effects.readLanguages(data);
    boolean truncated = false;
    // When the clamped id is negative, language 0 is laid out and the method reports true, but the
    // requested id is still stored afterwards.
    int requested = Effects.checkLanguage(gc.language);
    int resolved = requested;
    if (resolved < 0) {
      truncated = true;
      resolved = 0;
    }
    // Creates one font per entry of FontResources.byteIds, paired by index with charIds, so
    // charIds needs at least as many entries.
    this.args = new Object[FontResources.byteIds.length];
    for (int i = 0; i < this.args.length; i++) {
      this.args[i] = Effects.makeFont(loader.getCharBuffer(FontResources.charIds[i]), loader.readBytes(FontResources.byteIds[i]));
    }
    selectLanguage(resolved);
    // Restores the requested id, since selectLanguage has stored the resolved one.
    gc.setLanguage((byte)requested);
    return truncated;
  }

  public final void selectLanguage(int language)
  {
    GameCanvas gc = GameCanvas.getInstance();
    gc.setLanguage((byte)language);
    Effects.loadLanguage(language);
    Effects.setMode(2);
    Effects.setMode(1);
    // currentBuffer held text in the old language, so layoutBuffer must run again before
    // drawBufferAt or drawRange.
    this.currentBuffer = null;
  }

  public final void drawBuffer(CharBuffer buf, int argIdx, int x, int y, int anchor)
  {
    if (buf == null) {
      return;
    }
    Effects.setFont(this.args[argIdx]);
    // bit 2 of the anchor requests vertical centering
    if ((anchor & Graphics.VCENTER) != 0)
    {
      // The shift is half of getRowHeight minus getRowGap, and clearing bit 2 stops drawText from
      // centering a second time.
      y -= (Effects.getRowHeight() - Effects.getRowGap() >> 1);
      anchor &= ~Graphics.VCENTER;
    }
    Effects.drawText(buf, x, y, anchor);
  }

  /**
   * A resId of -1 draws nothing.
   */
  public final void drawText(int resId, int argIdx, int x, int y, int anchor)
  {
    if (resId == -1) {
      return;
    }
    CharBuffer buf = allocBuffer(resId);
    Effects.setFont(this.args[argIdx]);
    drawBuffer(buf, argIdx, x, y, anchor);
  }

  public final int getRowHeight(int argIdx)
  {
    Effects.setFont(this.args[argIdx]);
    return Effects.getRowHeight();
  }

  public final CharBuffer allocBuffer(int resId)
  {
    // Takes the next slot of the ring of 10, and the text resolved below replaces whatever it
    // held.
    CharBuffer buf = this.buffers[this.bufferIndex];
    this.bufferIndex = ((this.bufferIndex + 1) % 10);
    // Ids 0 and 1 go through placeBuffer with the language; every larger id is wrapped from the
    // resource table.
    if (resId <= 1) {
      return Effects.placeBuffer(Effects.getLanguage(), resId, buf);
    }
    return Effects.wrapBuffer(resId, buf);
  }

  public final int measureBuffer(CharBuffer buf, int argIdx)
  {
    Effects.setFont(this.args[argIdx]);
    return Effects.measureText(buf);
  }

  public final CharBuffer selectNextBuffer()
  {
    // The index advances before use, so with poolIndex at 0 the first call returns buffer 1, and
    // after 24 it wraps to 0. The chosen buffer is emptied.
    int idx = this.poolIndex + 1;
    if (idx >= 25) {
      idx = 0;
    }
    this.activeBuffer = this.bufferPool[idx];
    this.activeBuffer.setLength(0);
    this.poolIndex = idx;
    return this.activeBuffer;
  }

  public final void appendToBuffer(int resId)
  {
    // Appends to activeBuffer, which stays null until selectNextBuffer has been called.
    CharBuffer buf = allocBuffer(resId);
    this.activeBuffer.append(buf);
  }

  public final void initRows()
  {
    // Element 0 holds the row count, leaving room for up to 254 row starts.
    this.rowStarts = new short[255];
    this.rowStarts[0] = 0;
  }

  public final int layoutBuffer(CharBuffer buf, int argIdx, int maxWidth)
  {
    Effects.setFont(this.args[argIdx]);
    // rowStarts and currentBuffer are shared by every layout, so each call replaces what
    // drawBufferAt, drawRange and setupLines read. 124 is the code of '|', the character
    // setupLines skips at a page start.
    this.currentBuffer = buf.snapshot();
    Effects.layoutChars(this.currentBuffer, this.rowStarts, maxWidth, (short)124);
    // Element 0 of rowStarts holds the row count written by layoutChars; the row data starts at
    // index 1.
    return this.rowStarts[0];
  }

  public final void drawBufferAt(int argIdx, int x, int y, int anchor)
  {
    Effects.setFont(this.args[argIdx]);
    Effects.drawChars(this.currentBuffer, this.rowStarts, 1, this.rowStarts[0], x, y, anchor);
  }

  public final void drawRange(int argIdx, int x, int y, int anchor, int firstRow, int rowCount)
  {
    Effects.setFont(this.args[argIdx]);
    if ((anchor & Graphics.VCENTER) != 0)
    {
      // Centering here covers rowCount rows, so the offset is half of rowCount times the sum of
      // getRowHeight and getRowGap; bit 2 is then toggled off.
      y -= (rowCount * (Effects.getRowHeight() + Effects.getRowGap()) >> 1);
      anchor ^= Graphics.VCENTER;
    }
    int total = this.rowStarts[0];
    // The count is clamped to the rows left after firstRow, so the last page may draw fewer than
    // rowCount rows.
    int count = Math.min(total - firstRow, rowCount);
    Effects.drawChars(this.currentBuffer, this.rowStarts, 1 + firstRow, count, x, y, anchor);
  }

  public final void appendNumber(CharBuffer buf, int value, boolean separators)
  {
    // The separator is fetched from the ring even when separators is false.
    CharBuffer sep = allocBuffer(24);
    boolean neg = value < 0;
    if (neg) {
      value = -value;
    }
    int pos = buf.length;
    if (value == 0)
    {
      buf.setChar(pos++, '0');
    }
    else
    {
      // Digits are produced from the 10^9 place down with leading zeros skipped, and the sign goes
      // in just before the first digit. With separators, 1234567 yields 1, sep, 234, sep, 567,
      // because a separator follows the millions and thousands digits.
      int div = 1000000000;
      boolean started = false;
      while (div > 0)
      {
        int digit = value / div;
        if ((digit != 0) || (started))
        {
          if ((neg) && (!started)) {
            buf.setChar(pos++, '-');
          }
          started = true;
          buf.setChar(pos++, (char)(48 + digit));
          if ((separators) && ((div == 1000000000) || (div == 1000000) || (div == 1000)))
          {
            // The length is set to pos first so the separator lands right after the digits, and
            // pos is then re-read.
            buf.setLength(pos);
            buf.append(sep);
            pos = buf.length;
          }
        }
        value -= digit * div;
        div /= 10;
      }
    }
    buf.setLength(pos);
  }

  // a backslash escapes the next char: "\\" gives a backslash, "\<base-36 digit>" inserts args[digit]
  public final void formatTemplate(CharBuffer out, CharBuffer template, int[] args)
  {
    // Output is rewritten from position 0. For example, the template "\0 / \1" with args {2, 5}
    // yields "2 / 5", and a lone trailing backslash adds nothing.
    int pos = 0;
    int len = template.length;
    boolean escape = false;
    for (int i = 0; i < len; i++)
    {
      char c = template.charAt(i);
      if (escape)
      {
        if (c == '\\')
        {
          out.setChar(pos++, c);
        }
        else
        {
          int idx = Character.digit(c, 36);
          out.setLength(pos);
          appendNumber(out, args[idx], false);
          pos = out.length;
        }
        escape = false;
      }
      else if (c == '\\')
      {
        escape = true;
      }
      else
      {
        out.setChar(pos++, c);
      }
    }
    out.setLength(pos);
  }

  public final void resetSelection()
  {
    this.selectionState = -1;
  }

  public final void setupLines(int width, int height, int resId)
  {
    CharBuffer buf = allocBuffer(resId);
    if (resId == 40)
    {
      String value = GameCanvas.getInstance().getVersion();
      buf = buf.withNumber(value);
    }
    // Lays out the text with font 4. lineStarts then holds each page's first row as a zero-based
    // index for drawRange, and lineLengths holds its row count.
    int total = layoutBuffer(buf, 4, width);
    // perPage is the count of whole rows that fit in height.
    int perPage = height / getRowHeight(4);
    // total / perPage + 1 entries cover every full page plus one partial page.
    this.lineStarts = new int[total / perPage + 1];
    this.lineLengths = new int[total / perPage + 1];
    int count = 0;
    int line = 0;
    // For example, 7 rows at 3 per page with no '|' rows gives pages starting at 0, 3 and 6. The
    // last page records count + 1 = 2, and drawRange clamps that to the 1 row left.
    for (int i = 1; i < total + 1; i++)
    {
      if (count == 0)
      {
        // a '|' at the start of a page is skipped
        char ch = this.currentBuffer.charAt(this.rowStarts[i]);
        if (ch != '|') {
          this.lineStarts[line] = (i - 1);
        } else {
          continue;
        }
      }
      count++;
      if (count == perPage)
      {
        this.lineLengths[line] = count;
        line++;
        count = 0;
      }
    }
    if (count != 0) {
      this.lineLengths[(line++)] = (count + 1);
    }
    this.pageCount = line;
    this.pageIndex = 0;
    // selectionState marks which text is paged so updateSelection skips a new setup, and
    // resetSelection's -1 forces one.
    this.selectionState = resId;
  }

  /**
   * w and h act as right and bottom edges, since the area is w - x wide and h - y high.
   */
  public final void updateSelection(int x, int y, int w, int h, int resId)
  {
    if (this.selectionState != resId) {
      setupLines(w - x, h - y, resId);
    } else if (resId != 40) {
      // The same text is laid out again because another layoutBuffer call may have replaced the
      // shared rowStarts and currentBuffer.
      layoutBuffer(allocBuffer(this.selectionState), 4, w - x);
    }
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    drawRange(4, x, y, 20, this.lineStarts[this.pageIndex], this.lineLengths[this.pageIndex]);
  }

  public final void scrollBy(int delta)
  {
    this.pageIndex += delta;
    if (this.pageIndex < 0) {
      this.pageIndex = 0;
    }
    // When pageCount is 0, this leaves pageIndex at -1.
    if (this.pageIndex >= this.pageCount) {
      this.pageIndex = (this.pageCount - 1);
    }
  }

  public final boolean canScroll(int delta)
  {
    int target = this.pageIndex + delta;
    // True only when pageIndex + delta lies in 0 to pageCount - 1.
    if ((target < 0) || (target >= this.pageCount)) {
      return false;
    }
    return true;
  }

  public final CharBuffer formatPageNumber(CharBuffer out)
  {
    CharBuffer template = allocBuffer(29);
    // Argument 0 is the 1-based page number and argument 1 the page count, filled into template
    // resource 29.
    formatTemplate(out, template, new int[] { this.pageIndex + 1, this.pageCount });
    return out;
  }

  /**
   * Appends the value in decimal to activeBuffer, growing its length by one before each write and
   * adding no separators.
   */
  public final void appendInt(int value)
  {
    CharBuffer buf = this.activeBuffer;
    int pos = buf.length;
    if (value == 0)
    {
      buf.setLength(pos + 1);
      buf.setChar(pos, '0');
      return;
    }
    if (value < 0)
    {
      buf.setLength(pos + 1);
      buf.setChar(pos++, '-');
      value = -value;
    }
    int div = 1000000000;
    boolean started = false;
    while (div > 0)
    {
      int digit = value / div;
      if ((digit != 0) || (started))
      {
        started = true;
        buf.setLength(pos + 1);
        buf.setChar(pos++, (char)(48 + digit));
      }
      value -= digit * div;
      div /= 10;
    }
  }
}
