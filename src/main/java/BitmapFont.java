import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{
    /**
     * Loads a bitmap font from images and data files.
     *
     * @param midlet Midlet reference.
     * @param name Name of the image and data files (prefix).
     * @param spacing Space between each character.
     * @param subImageQty Number of font images.
     * @return A bitmap font or null, if error occured.
     */
    public static BitmapFont load(MIDlet midlet, String name, int spacing, int subImageQty)
    {
        // The caller's spacing becomes padding, while the spacing field comes from the data files.
        // Both are added after every glyph.
        BitmapFont font = new BitmapFont();
        font.padding = spacing;
        
        // With useSystemFont already set, no images or data are read and the glyph arrays stay
        // null, so such a font must only be used while the flag stays set.
        if (!useSystemFont)
        {
            try
            {
                // Init
                font.charSets = new String[subImageQty];
                font.glyphImages = new Image[subImageQty];
                font.glyphOffsets = new int[subImageQty][];
                font.glyphWidths = new byte[subImageQty][];
                
                // Loop through images
                for (int i = 0; i < subImageQty; ++i)
                {
                    // Load image
                    font.glyphImages[i] = Image.createImage(name + "_" + i + ".png");
                    StringBuffer sb = new StringBuffer();

                    // Load character widths and positions
                    DataInputStream is = new DataInputStream(midlet.getClass().getResourceAsStream(name + "_" + i));
                    // A bad data file is skipped on its own: its charSets entry stays null and
                    // lookups pass over that image.
                    try
                    {
                        // Read number of glyphs and spacing
                        byte maxGlyphs = is.readByte();
                        // Every file overwrites spacing, so the last file read sets it for all
                        // images.
                        font.spacing = is.readByte();
                        // One extra slot, because offsets are a running sum: widths 5, 7, 4 give
                        // offsets 0, 5, 12, 16.
                        font.glyphOffsets[i] = new int[maxGlyphs + 1];
                        font.glyphWidths[i] = new byte[maxGlyphs + 1];

                        // Read glyphs
                        for (int j = 0; j < maxGlyphs; ++j)
                        {
                            // Read character and its width
                            sb.append(is.readUTF());
                            // The string read above must be a single character so that its place
                            // in charSets equals j.
                            font.glyphWidths[i][j] = is.readByte();
                            if (font.maxCharWidth < font.glyphWidths[i][j])
                                font.maxCharWidth = font.glyphWidths[i][j];
                            
                            // Glyph offset is sum of previous glyphs sizes
                            font.glyphOffsets[i][j+1] = font.glyphOffsets[i][j] + font.glyphWidths[i][j];
                        }
                    
                        // Close data file
                        is.close();
                        // Set only after the whole file is read, so a file that fails part way
                        // leaves no partial character list.
                        font.charSets[i] = sb.toString();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                // No font?
                if (font.glyphImages == null || font.glyphImages[0] == null)
                    font = null;
            }
        }
        
        // Return the font
        return font;
    }
    
    /**
     * Draws a line of text.
     * 
     * @param g Target graphics.
     * @param str A string.
     * @param x Target rectangle's X position.
     * @param y Target rectangle's Y position.
     * @param anchor Anchor.
     */
    public final void drawText(Graphics g, String str, int x, int y, int anchor)
    {
        if (useSystemFont)
        {
            // The shadow goes one pixel down and right, and the text is drawn over it. Drawing
            // errors are ignored.
            try
            {
                // Shadow
                g.setColor(0x6F9333);
                g.drawString(str, x + 1, y + 1, anchor);
                
                // Text
                g.setColor(0xD0DFA4);
                g.drawString(str, x, y, anchor);
            }
            catch (Exception ex) {}
        }
        else
        {
            drawAligned(g, str, x, y, anchor);
        }
    }
    
    /**
     * Draws a line of text with anchor.
     * 
     * @param g Target graphics.
     * @param str A string.
     * @param originalX Target rectangle's X position.
     * @param originalY Target rectangle's Y position.
     * @param anchor Anchor.
     */
    public final void drawAligned(Graphics g, String str, int originalX, int originalY, int anchor)
    {
        // Backup clip rectangle
        int clipX = g.getClipX();
        // The clip is saved because each glyph narrows it, and it is put back after every
        // non-space character.
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Calculate X pos
        int x = originalX;
        int y = originalY;
        // Both horizontal alignments use getTextWidth, which must follow the same advance rules as
        // the loop below.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= (getTextWidth(str) >> 1);
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            x -= getTextWidth(str);

        // Calculate Y pos
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE)
            y -= (getLineHeight() >> 1);
        // BASELINE above moves up by half the line height, so 16 px images give 8 px. BOTTOM moves
        // up a full line.
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            y -= getLineHeight();

        // Loop through characters
        int glyphIndex = -1;
        int charX = x;
        // Lookup uses the upper-cased text, so lower-case input is drawn with the upper-case
        // glyphs.
        str = str.toUpperCase();
        // A glyph is shown by clipping to its width and shifting the whole strip left by its
        // offset. With offset 12 and width 4 at x 50, the image is drawn at 38 with a clip from 50
        // to 54.
        for (int i = 0, imax = str.length(); i < imax; ++i)
        {
            // Skip spaces
            if (str.charAt(i) != ' ')
            {
                // Search charsets
                for (int j = 0; j < charSets.length; ++j)
                {
                    // Found?
                    if (charSets[j] == null)
                    {
                        // Skip checks
                    }
                    else if ( (glyphIndex = charSets[j].indexOf(str.charAt(i)) ) != -1)
                    {
                        // Set target rectangle
                        g.setClip(charX, y, glyphWidths[j][glyphIndex], glyphImages[j].getHeight());

                        // Draw character
                        g.drawImage(glyphImages[j], charX - glyphOffsets[j][glyphIndex], y, Graphics.TOP | Graphics.LEFT);

                        // Next character
                        charX += glyphWidths[j][glyphIndex] + padding;
                        charX += spacing;
                        break;
                    }
                }

                // Restore clip rectangle
                g.setClip(clipX, clipY, clipW, clipH);
                
                // Not found
                if (glyphIndex == -1)
                {
                    // Reached when no loaded image has the character. Nothing is drawn and x does
                    // not advance.
                    System.out.println("Not_found: " + str.charAt(i));
                }
            }
            else
            {
                // Skip character
                charX += glyphWidths[0][0];
                // Together with the line above, a space advances by the first glyph width of image
                // 0 plus spacing, without padding. getTextWidth uses the same rule.
                charX += spacing;
            }
        }
    }
    
    /**
     * Returns the height of one line of text.
     */
    public final int getLineHeight()
    {
        if (useSystemFont)
        {
            return Font.getDefaultFont().getHeight();
        }
        else
        {
            // Line height comes from image 0 only, so that image must be loaded.
            return glyphImages[0].getHeight();
        }
    }

    /**
     * Returns the total width of a string of text.
     */
    public final int getTextWidth(String str)
    {
        if (useSystemFont)
        {
            return Font.getDefaultFont().stringWidth(str);
        }
        else
        {
            // This must add exactly what drawAligned advances, or centred and right-aligned text
            // will be off. Characters found in no image add nothing.
            int width = 0;
            int glyphIndex = 0;
            str = str.toUpperCase();
            for (int i = 0, imax = str.length(); i < imax; ++i)
            {
                // Skip spaces
                if (str.charAt(i) != ' ')
                {
                    for (int j = 0; j < charSets.length; ++j)
                    {
                        if (charSets[j] == null)
                        {
                        }
                        else if ( (glyphIndex = charSets[j].indexOf(str.charAt(i)) ) != -1)
                        {
                            width += (glyphWidths[j][glyphIndex] + padding);
                            width += spacing;
                            break;
                        }
                    }
                }
                else
                {
                    width += glyphWidths[0][0];
                    width += spacing;
                }
            }
            return width;
        }
    }
    
    /**
     * Current font character images.
     */
    private Image[] glyphImages;

    /**
     * Character widths for each image.
     */
    private byte[][] glyphWidths;

    /**
     * Character x offsets within each image.
     */
    private int[][] glyphOffsets;
    
    /**
     * Additional space between characters, read from the font data.
     */
    private int spacing = 0;
    
    /**
     * List with charsets.
     */
    private String[] charSets;

    /**
     * If true, system fonts will be used instead of the bitmap font.
     */
    public static boolean useSystemFont = false;
    
    /**
     * Private constructor.
     */
    private BitmapFont() {}
    
    /**
     * The max. character width in this font.
     */
    public int maxCharWidth = 0;
    
    /**
     * Additional space between characters, given when loading the font.
     */
    private int padding = 0;
}
