/*
 * Loads one language's strings and layout tables from a raw resource, turns characters into glyph
 * indices, and draws text with GL as quads of four vertices each. Call setFont before anything
 * that measures or draws, because every width comes from that renderer's metrics; call load before
 * drawing stored strings or layout tables. Single lines go through drawAligned, which measures
 * with measureWidth and draws with drawLine. Wrapped text goes through drawBuffer, where
 * layoutText uses emitGlyphs to fill textBuffers; drawGlyphs draws those buffers later. layoutText
 * and emitGlyphs share the glyphCount cursor.
 */
package app.audio;

import android.content.res.Resources;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

import app.audio.GlSpriteRenderer.Font;
import app.audio.GlSpriteRenderer.LanguageType;

public class TextRenderer {
	
	/**
	 * Bytes per language header: four ints (offset, textSize, stringSize, layoutSize), as readData
	 * reads them.
	 */
	static final int languageBlockSize = 16 * LanguageType.kNumLanguageTypes.ordinal();
	/**
	 * Bytes of the string offset table: one int per string ID, which follows the text shorts in
	 * the resource.
	 */
	static final int stringBlockSize = 4 * StringId.kNumStrings.ordinal();
	
    /**
     * Supplies metrics and setColor. It is separate from the Font parameters, which only choose a
     * block of 210 glyph entries.
     */
    private GlSpriteRenderer font;
    /**
     * Set by setFont. It pads alignment and is subtracted from line spacing for the small font.
     */
    private int padding;
    private int rowOffset;
    private GL10 gl;
    private short[] textData;
    private short[] layoutData;
    /**
     * Start index of each string inside textData, indexed by string ID ordinal.
     */
    private int[] stringOffsets = new int[StringId.kNumStrings.ordinal()];
    /**
     * Eighteen start indices into layoutData, selected by drawBuffer's id.
     */
    private int[] tableOffsets = new int[18];
    private Resources resources;
    private LanguageHeader[] languageHeaders = new LanguageHeader[LanguageType.kNumLanguageTypes.ordinal()];
    public  TextBuffer[] textBuffers = new TextBuffer[TextBufferIndex.kNumTextBufferIndexTypes.ordinal()];
    /**
     * Next free slot in the glyph array being filled. layoutText resets it and emitGlyphs advances
     * it.
     */
    private int glyphCount;
    
    public TextRenderer(Resources r, GL10 gl)
    {
        resources = r;
        this.gl = gl;
        
        for(int i = 0 ; i < LanguageType.kNumLanguageTypes.ordinal() ; i++)
        {
            languageHeaders[i] = new LanguageHeader();
        }
        for(int i = 0 ; i < TextBufferIndex.kNumTextBufferIndexTypes.ordinal() ; i++)
        {
            textBuffers[i] = new TextBuffer();
        }
    }
    
    private void readData(int language)
    {
        try
        {
            byte[] languageHeaderData = new byte[TextRenderer.languageBlockSize];
            // The resource starts with the headers of all languages, followed by each language's
            // data at its header offset.
            InputStream is = resources.openRawResource(ResourceIds.drawableId09);
            is.read(languageHeaderData);
            ByteBuffer bb = ByteBuffer.wrap(languageHeaderData);
            bb.order(ByteOrder.nativeOrder());
            for(int i = 0; i < LanguageType.kNumLanguageTypes.ordinal(); i++)
            {
                LanguageHeader lh  = languageHeaders[i];
                lh.offset = bb.getInt();
                lh.textSize = bb.getInt();
                lh.stringSize = bb.getInt();
                lh.layoutSize = bb.getInt();
            }
            // Header offsets count from the start of the resource, and languageBlockSize bytes
            // have already been read, so only the difference is skipped.
            is.skip(languageHeaders[language].offset - languageBlockSize);
            // textSize is in bytes, so 200 bytes give 100 shorts.
            int stringCount = languageHeaders[language].textSize / 2;
            textData = new short[stringCount];
            // The text shorts and the int offset table are read in one block.
            byte[] stringData = new byte[languageHeaders[language].textSize +  stringBlockSize];
            is.read(stringData);
            ByteBuffer bb2 = ByteBuffer.wrap(stringData);
            bb2.order(ByteOrder.nativeOrder());
            
            for(int i = 0; i < languageHeaders[language].textSize / 2; i++)
            {
                textData[i] = bb2.getShort();
            }
            for(int i = 0; i < StringId.kNumStrings.ordinal(); i++)
            {
                stringOffsets[i] = bb2.getInt();
            }
            
            int layoutCount = languageHeaders[language].layoutSize / 2;
            layoutData = new short[layoutCount];
            // This local byte array hides the field of the same name, so the loop below must write
            // the field through this.
            byte[] layoutData = new byte[languageHeaders[language].layoutSize  + 18 * 4];
            is.read(layoutData);
            ByteBuffer bb3 = ByteBuffer.wrap(layoutData);
            bb3.order(ByteOrder.nativeOrder());
            
            for(int i = 0; i < languageHeaders[language].layoutSize / 2; i++)
            {
                this.layoutData[i] = bb3.getShort();
            }
            for(int i = 0; i < 18; i++)
            {
                tableOffsets[i] = bb3.getInt();
            }
            
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Writes five decimal digits, most significant first. 4071 gives 0,4,0,7,1; values above 99999
     * leave more than 9 in digits[0].
     */
    void splitDigits(int value, short[] digits) {
    	digits[0] = (short) (value / 10000);
        value %= 10000;
        digits[1] = (short) (value / 1000);
        value %= 1000;
        digits[2] = (short) (value / 100);
        value %= 100;
        digits[3] = (short) (value / 10);
        value %= 10;
        digits[4] = (short) (value);
    }

    /**
     * Writes -1-terminated glyph indices. Digit d becomes 16 + d, the index toGlyphIndex gives for
     * '0' + d. Leading zeros are dropped, but the last digit is always kept: 407 gives 20,16,23,-1
     * and 0 gives 16,-1.
     */
    void encodeNumber(int value, short[] destination)
    {
        short[] digits = new short[5];
        splitDigits(value, digits);
        int digitCount = 0, i = 0;
        while(i < 4 && digits[i] == 0)
            i++;
        while(i < 5)
        {
            destination[digitCount++] = (short)(16 + digits[i++]);
        }
        destination[digitCount] = -1;
    }
    
    /**
     * destination needs source.length() + 1 entries. mapCodes then converts in place, which works
     * because it reads and writes the same index.
     */
    public void encodeString(String source, short[] destination)
    {
        int i = 0;
        for( ; i < source.length(); i++)
        {
            destination[i] = (short)source.charAt(i);
        }
        destination[i] = 0;
        mapCodes(destination, destination);
    }
    
    /**
     * Writes m:ss or mm:ss as glyph indices, where 26 is what toGlyphIndex gives for ':'. For
     * 125.5, minutes is 2 and seconds is 5, so d is 0 and the result is 18,26,16,21,-1. With one
     * minute digit, the tens digit written to slot 0 is overwritten by the next line.
     */
    void encodeTime(float time, short[] destination)
    {
        int minutes = (int)(time / 60);
        int seconds = (int)time % 60;
        int d = 0;
        if(minutes / 10 != 0)
            d = 1;
        destination[0] = (short)(16 + minutes / 10);
        destination[0 + d] = (short)(16 + minutes % 10);
        destination[1 + d] = 26;
        destination[2 + d] = (short)(16 + seconds / 10);
        destination[3 + d] = (short)(16 + seconds % 10);
        destination[4 + d] = -1;
    }
    
    /**
     * Drops 15 + 16..19 marker pairs and adds 32 to every other code. Results 127..137 become
     * (value - 103) | 0x2000, which toGlyphIndex maps back: source 95 gives 0x2018, then glyph 95.
     * Results 140..234 become value + 0x15, the Latin-1 U+00A1..U+00FF that toGlyphIndex maps to
     * c - 0x15 - 32: source 199 gives U+00FC, then glyph 199.
     * Returns the count written, not counting the 0 terminator.
     */
    public int toDisplayCodes(short[] source, short[] destination)
    {
        int i = 0, j = 0;
        short value;
        while(true)
        {
            if(source[i] == -1)
            {
                break;
            }
            // Several marker pairs in a row are all skipped before the next code is converted.
            while(source[i] == 15 && source[i + 1] >= 16 && source[i + 1] <= 19)
                i += 2;
            value = (short)(source[i] + 32);
            if(value > 126 && value <= 137)
                value = (short)((value - 127 + 24) | 0x2000);
            else if(value >= 0xa1 - 0x15 && value <= 0xff - 0x15)
                value = (short)(value + 0x15);
            destination[j] = value;
            j++;
            i++;
        }
        destination[j] = 0;
        return j;
    }
    
    /**
     * Reads 0-terminated display codes and writes -1-terminated glyph indices. The two arrays may
     * be the same, since i and j stay equal.
     */
    public void mapCodes(short[] displayCodes, short[] codes)
    {
        int i = 0, j = 0;
        while(true)
        {
            if(displayCodes[i] == 0)
                break;
            codes[j] = (short)toGlyphIndex(displayCodes[i]);
            i++;
            j++;
        }
        codes[j] = -1;
    }
    
    void drawNumber(int value, Rect2 area, Alignment alignment, Font font, int color)
    {
        // Seven entries hold up to five digits plus the -1 terminator.
        short[] displayCodes = new short[7];
        encodeNumber(value, displayCodes);
        drawAligned(0, displayCodes, area, alignment, font, color, 1.0f, false);
    }
    
    /**
     * y is a vertical offset and left a horizontal one, both added to each glyph position. Despite
     * its name, right holds the area's bottom edge. The glyphs are in line order, so drawing stops
     * at the first one at or below that edge.
     */
    void drawGlyphs(int y, int left, Rect2 area, int page)
    {
        int top = (int)area.top;
        int right = top + (int)area.height;
        int c = -1, x = 0, gfxId = GfxId.kNumGfxIds.ordinal(), curY = 0, index = 0;
        TextBuffer textBuffer = this.textBuffers[page];
        // Skips glyphs lying a full line or more above the top, but not the -1 terminator.
        while(textBuffer.glyphs[index].index != -1 && textBuffer.glyphs[index].y + y <= -font.metrics.leading)
            index++;
        // Translations are relative: x and curY hold the total translation so far, and each glyph
        // moves by its difference from the previous one.
        gl.glLoadIdentity();
        while(true)
        {
            if(textBuffers[page].glyphs[index].y + y >= right || textBuffers[page].glyphs[index].index == -1)
                break;
            int glyphColor = textBuffers[page].glyphs[index].page;
            // setColor runs only when a glyph's color frame differs from the last one drawn.
            if(c != glyphColor)
            {   
                font.setColor(glyphColor, 0, 1.0f);
                c = glyphColor;
            }
            gl.glTranslatef(textBuffers[page].glyphs[index].x + left - x,
            		textBuffers[page].glyphs[index].y + y - curY, 0);
            x = textBuffers[page].glyphs[index].x + left;
            curY = textBuffers[page].glyphs[index].y + y;
            // Glyph quads come after the kNumGfxIds graphic quads, with four vertices per quad.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, (gfxId + textBuffers[page].glyphs[index].index) * 4, 4);
            index++;
        }
    }
    
    void drawLine(short[] displayCodes, int i, float x, float anchorY, Font font, int color, float alpha, boolean vertical)
    {
        // Each font occupies a block of 210 glyph entries, both in the vertex data and in
        // glyphWidths.
        int fontOffset = font.ordinal() * 210;
        int gfxOffset = GfxId.kNumGfxIds.ordinal();
        gl.glLoadIdentity();
        gl.glTranslatef(0, anchorY, 0);
        this.font.setColor(color, 0, alpha);
        int shrinkX = 0;
        short glyphCode;
        while(displayCodes[i] != -1)
        {
        	// a 15 followed by 16..19 switches the color
        	while(displayCodes[i] == 15 && displayCodes[i + 1] >= 16 && displayCodes[i + 1] <= 19)
        	{
        		// Markers 16..19 pick colors 0..3.
        		int val = displayCodes[i + 1] - 16;
        		i += 2;
        		this.font.setColor(val, 0, alpha);
        		}
            glyphCode = (short)(displayCodes[i] + fontOffset);
            // shrinkX holds the x already applied, so the translation only adds the difference.
            // Truncating x to int can drop fractions.
            gl.glTranslatef(x - shrinkX, 0, 0);
            shrinkX = (int)x;
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, (gfxOffset + glyphCode) * 4, 4);
            x += this.font.metrics.glyphWidths[glyphCode];
            i++;
        }
    }
    
    /**
     * With null displayCodes it draws stored string textId from textData; otherwise it draws the
     * given -1-terminated glyph indices. Right alignment is never shortened.
     */
    void drawAligned(int textId, short[] displayCodes, Rect2 area, Alignment align, Font font, int color, float alpha, boolean verticalFade)
    {
        int right = (int)area.left;
        int top = (int)area.top;
        int width = (int)area.width;
        int index = 0;
        short[] textData = null;
        if(displayCodes == null)
        {
            textData = this.textData;
            index = stringOffsets[textId];
        }
        else
        {
            textData = displayCodes;
        }
        
        int textWidth = measureWidth(textData, index, font, this.font.metrics.glyphWidths, this.font.metrics.spaceAdvance);
        short[] codes;
        if(align != Alignment.Right && textWidth > width - 2)
        {
            // text too wide: copy it and cut it back with two dots until it fits
            codes = new short[256];
            int displayCodeIndex = 0;
            while(textData[index + displayCodeIndex] != -1 && displayCodeIndex < 256)
            {
                codes[displayCodeIndex] = textData[index + displayCodeIndex];
                displayCodeIndex++;
            }
            codes[displayCodeIndex] = -1;
            index = 0;
            int limitedWidth = width - 2;
            // Each round appends 14,14 (two '.' glyphs, since 46 - 32 = 14) and a -1 at the
            // current end, then moves the end back one. When the code there is a space (0), it is
            // overwritten without measuring, so the shortened text never ends in a space before
            // the dots. The loop stops when the text fits or only three codes remain.
            while(displayCodeIndex > 2)
            {
                if(codes[displayCodeIndex] != 0)
                {
                    textWidth = measureWidth(codes, index, font, this.font.metrics.glyphWidths, this.font.metrics.spaceAdvance);
                    if(textWidth < limitedWidth)
                        break;
                }
                codes[displayCodeIndex] = 14;
                codes[displayCodeIndex + 1] = 14;
                codes[displayCodeIndex + 2] = -1;
                
                textWidth = measureWidth(codes, index, font, this.font.metrics.glyphWidths, this.font.metrics.spaceAdvance);
                displayCodeIndex--;
            }
        }
        else
        {
            codes = textData;
        }
        // Centers the leading in the area height. A height of 40, leading 24 and padding 2 give 16
        // / 2 - 2 = 6.
        int verticalTextOffset = ((int)area.height - this.font.metrics.leading) / 2 - padding;
        switch(align)
        {
        case Left:
            right += padding;
            top += verticalTextOffset;
            break;
        case Right:
            right += width - textWidth - 3 * padding;
            top += verticalTextOffset;
            break;
        case Center:
        case Justify:
        	// Justify is centered here, since a single line has no space to spread.
        	right += (width - textWidth) / 2 - this.font.metrics.spaceAdvance;
            top += verticalTextOffset;
            break;
            
        case CenterTop:
            right += (width - textWidth) / 2 - this.font.metrics.spaceAdvance;
            top += padding;
            break;
        case CenterBottom:
            right += (width - textWidth) / 2 - this.font.metrics.spaceAdvance;
            top += area.height - this.font.metrics.leading;
            break;
        default:
            break;
        }
        //draw text
        drawLine(codes, index, right, top, font, color, alpha, verticalFade);
    }
    
    /**
     * Maps character codes to glyph indices. ASCII c gives c - 32, so 'A' gives 33. 0x03xx gives c
     * - 0x220, so 0x0301 gives 225. 0x20xx with a low byte up to 34 gives low + 71, 0x20AC gives
     * 119, and other 0x20xx give low - 32. 0xA1..0xFF gives c - 53.
     */
    int toGlyphIndex(short asciiCode)
    {
        if((asciiCode & 0xFF00) == 0x0300)
            return (short)(asciiCode - 0x220);
        if((asciiCode & 0xFF00) == 0x2000)
            return (short)((asciiCode & 255) <= 34 ? (short)(asciiCode & 255) + 103 : (asciiCode & 255) == 172 ? (asciiCode & 255) - 21 : (asciiCode & 255)) - 32;
        return (short)(asciiCode < 0x100 && asciiCode >= 0xa1 ? asciiCode - 0x15 : asciiCode) - 32;
    }
 
    /**
     * Sums the widths of the glyphs in the chosen font block up to -1, skipping marker pairs. One
     * spacing is removed for the final advance, so empty text gives -spacing.
     */
    int measureWidth(short[] displayCodes, int index, Font font, byte[] glyphWidths, int spacing)
    {
        int value = 0, i = index;
        int fontOffset = font.ordinal() * 210;
        short code;
        while(displayCodes[i] != -1)
        {
            // skip color switch markers
            while(displayCodes[i] == 15 && displayCodes[i + 1] >= 16 && displayCodes[i + 1] <= 19)
            {
                i = i + 2;
            }
            code = displayCodes[i];
            value = value + glyphWidths[(short)(code + fontOffset)];
            i = i + 1;
        }
        return value - spacing;
    }
    
    int measureLine(short[] displayCodes, Font font)
    {
        return measureWidth(displayCodes, 0, font, this.font.metrics.glyphWidths, this.font.metrics.spaceAdvance);
    }
    
    /**
     * buf is a string ID, looked up through stringOffsets.
     */
    int measureBuffer(int buf, Font font)
    {
        return measureWidth(this.textData, this.stringOffsets[buf], font, this.font.metrics.glyphWidths, this.font.metrics.spaceAdvance);
    }
    
    /**
     * The frame index for sizeClass sets padding, and rowOffset is four times that.
     */
    public void setFont(int sizeClass, int width, int height, GlSpriteRenderer font)
    {
        this.font = font;
        int frame = font.frameIndexFor(sizeClass);
        this.padding = frame;
        this.rowOffset = padding * 4;
    }
    
    public void load(int language)
    {
        readData(language);
    }
    
    /**
     * width is the right edge in the same coordinates as x, not a span. The glyph array gets one
     * slot per code plus one for the terminator; markers and forced breaks use no slot.
     */
    void layoutText(short[] textData, int offset, int x, int width, Font font, int color, Alignment alignment, int bufferId)
    {
        
        int length = 0;
        while(textData[length + offset] != -1)
        {
            length++;
        }
        
        textBuffers[bufferId].glyphs = new Glyph[length + 1];
        int index = 0;
        while(index < length + 1)
        {
            textBuffers[bufferId].glyphs[index] = new Glyph();
            index++;
        }
        Glyph[] glyphs = textBuffers[bufferId].glyphs;
        // Both values are kept in one-element arrays so that emitGlyphs can carry the color frame
        // and font block from one line to the next.
        int[] colorFrame = {color};
        glyphCount = 0;
        int[] fontOffset = new int[1];
        int currentFontOffset = fontOffset[0] = font.ordinal() * 210;
        int cursorX = x;
        int lineWidth = 0;
        int lineLength = 0;
        int consumed = 0;
        int spaceCount = 0;
        int spaceWidth = 0;
        int spaceRemainder = 0;
        int lineY = 0;
        int lineCount = 0;
        
        while(textData[offset] != -1)
        {
            // a 15 followed by 16..19 switches the font
            while(textData[offset] == 15)
            {
                int marker = textData[offset + 1];
                if(marker < 16 || marker > 19)
                    break;
                marker -= 16;
                // Markers 16 and 17 select font block 0, and 18 and 19 select block 210.
                currentFontOffset = marker / 2 * 210;
                offset += 2;
                // Marker codes count toward lineLength and consumed, so the line start computed
                // below includes them.
                lineLength += 2;
                consumed += 2;
                if(textData[offset] == -1)
                    break;
            }
            short code = textData[offset];
            if(code == -22)
            {
                // forced line break
                cursorX = width;
                spaceWidth = 0;
                spaceRemainder = 0;
            }
            else if(code >= 0 && code < 256)
            {
                if(code == 0 && alignment == Alignment.Justify)
                {
                    if(spaceCount != 0)
                    {
                        // Each later space spreads the room left to the edge over the spaces seen
                        // so far. With width 200, cursorX 170 and two earlier spaces, spare is 28,
                        // so spaceWidth is 14 and spaceRemainder is 0. A line keeps the values
                        // last computed before it breaks.
                        int spare = width - 2 - cursorX;
                        spaceWidth = spare / spaceCount;
                        spaceRemainder = spare % spaceCount;
                    }
                    spaceCount++;
                }
                short glyphCode = (short)(code + currentFontOffset);
                byte glyphWidth = this.font.metrics.glyphWidths[glyphCode];
                cursorX += glyphWidth;
                lineWidth += glyphWidth;
            }
            if(cursorX >= width)
            {
                // step back to the last space or line break and emit the line
                int breakAt = offset;
                int breakLength = lineLength;
                int breakConsumed = consumed;
                // Stops at a space or forced break, or once nothing consumed is left to undo;
                // widths of stepped-back codes, the overflowing one first, are removed.
                while(true)
                {
                    short current = textData[breakAt];
                    if(current == 0 || current == -22 || breakConsumed <= 0)
                        break;
                    breakAt--;
                    breakLength--;
                    breakConsumed--;
                    short previous = textData[breakAt + 1];
                    if(previous >= 0 && previous < 256)
                        lineWidth -= this.font.metrics.glyphWidths[previous + currentFontOffset];
                }
                // Removes the width of glyph 0 (space), since a line usually ends at a space.
                // Centering uses (width + x - trimmedWidth) / 2: x 20, width 220 and trimmed 100
                // give 70.
                int trimmedWidth = lineWidth - this.font.metrics.glyphWidths[currentFontOffset];
                int lineX = alignment == Alignment.Center ? (width + x - trimmedWidth) / 2 : x;
                // A negative breakLength means the step-back passed this line's first code, so no
                // break point lies inside the line. The line then keeps every code up to and
                // including the overflowing one and starts at x.
                if(breakLength < 0)
                {
                    lineX = x;
                }
                else
                {
                    // Restarts at the space or forced break. lineLength++ includes it in the
                    // emitted run, and offset++ moves past it.
                    offset = breakAt;
                    consumed = breakConsumed;
                    lineLength = breakLength;
                }
                int lineStart = offset - lineLength;
                lineLength++;
                emitGlyphs(textData, lineStart, lineLength, lineX, lineY, colorFrame, fontOffset, spaceWidth, spaceRemainder, alignment, glyphs);
                int smallFont = font == Font.SegoeSmall ? 1 : 0;
                // The small font uses tighter lines: leading 30 and padding 3 give 24.
                lineY += this.font.metrics.leading - smallFont * 2 * padding;
                lineCount++;
                offset++;
                consumed++;
                cursorX = x;
                lineWidth = 0;
                lineLength = 0;
                spaceCount = 0;
            }
            else
            {
                offset++;
                lineLength++;
                consumed++;
            }
        }
        int lastX = alignment == Alignment.Center ? (width + x - lineWidth) / 2 : x;
        int lastStart = offset - lineLength;
        lineLength++;
        // The last line gets no justify spacing, so justified text ends at natural spacing.
        emitGlyphs(textData, lastStart, lineLength, lastX, lineY, colorFrame, fontOffset, 0, 0, alignment, glyphs);
        // glyphCount now points just past the last glyph; index -1 there ends the scan in
        // drawGlyphs.
        glyphs[glyphCount].index = -1;
        lineCount++;
        // Counts the full leading for every line, even for the small font.
        textBuffers[bufferId].height = this.font.metrics.leading * lineCount;
    }
    
    void emitGlyphs(short[] textData, int start, int count, int x, int y, int[] colorFrame, int[] fontOffset, int spaceWidth, int spaceRemainder, Alignment alignment, Glyph[] glyphs)
    {
        int frame = colorFrame[0];
        int offset = fontOffset[0];
        
        for( ; count > 0; count--)
        {
            short code;
            while(true)
            {
                code = textData[start];
                if(code != 15)
                    break;
                int marker = textData[start + 1];
                if(marker < 16 || marker > 19)
                    break;
                marker -= 16;
                // Bit 0 of a marker selects the color frame and bit 1 the font block: marker 19
                // gives frame 1 and offset 210.
                frame = marker % 2;
                offset = marker / 2 * 210;
                start += 2;
                // A marker pair uses two of the run's codes; the loop's own decrement handles the
                // code after it.
                count -= 2;
            }
            if(code >= 0 && code < 256)
            {
                Glyph glyph = glyphs[glyphCount];
                int glyphCode = code + offset;
                glyph.index = (short)glyphCode;
                glyph.page = frame;
                glyph.x = x;
                glyph.y = y;
                glyphCount = glyphCount + 1;
                x += this.font.metrics.glyphWidths[glyphCode];
                if(code == 0 && alignment == Alignment.Justify)
                {
                    x += spaceWidth;
                    // The first spaceRemainder spaces each get one extra pixel. The decrement only
                    // changes this copy.
                    if(spaceRemainder > 0)
                    {
                        x += 1;
                        spaceRemainder -= 1;
                    }
                }
            }
            start += 1;
        }
        // The next line starts with the frame and font block this line ended with.
        colorFrame[0] = frame;
        fontOffset[0] = offset;
    }
    
    /**
     * Only lays out layout table entry id into textBuffers[bufferId]; drawGlyphs draws it. The
     * text is inset by 2 * rowOffset on both sides: left 10, width 300 and rowOffset 8 give x 26
     * and right edge 294.
     */
    void drawBuffer(int id, Rect2 r, Font font, int colorFrame, Alignment alignment, int bufferId)
    {
        int left = (int)r.left;
        int right = left + (int)r.width - 2 * rowOffset;
        layoutText(layoutData, tableOffsets[id], 2 * rowOffset + left, right, font, colorFrame, alignment, bufferId);
    }
    
    /**
     * Offsets and sizes in bytes, with the offset counted from the start of the resource.
     */
    public class LanguageHeader
    {
        int offset;
        int textSize;
        int stringSize;
        int layoutSize;
    }
    
    enum Alignment
    {
        Left,
        Right,
        Center,
        CenterTop,
        CenterBottom,
        /**
         * Justify only spreads spaces in layoutText; drawAligned treats it as Center.
         */
        Justify,
    }
    
    enum TextBufferIndex
    {
        CaptionLeft,
        CaptionCenter,
        CaptionRight,
        InfoText,
        SubtitleText,
        /**
         * This last constant is a count used to size textBuffers, not a buffer.
         */
        kNumTextBufferIndexTypes,
    }
    
    /**
     * glyphs ends at an entry with index -1. height is the leading times the number of lines.
     */
    public class TextBuffer
    {
        Glyph[] glyphs;
        int height;
    }
    
    /**
     * index is the glyph entry with its font block added, page is the color frame passed to
     * setColor, and y counts from 0 at the first line.
     */
    public class Glyph
    {
        short index;
        int page;
        int x;
        int y;
    }
}
