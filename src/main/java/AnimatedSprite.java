/*
 * Wraps a MIDP game Sprite cut into equal frames and forwards anchor, position, frame and paint
 * calls to it. When no Sprite is held, size and frame queries read a flat bounds table through a
 * frame order instead, and stepping wraps a local index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
{
    private Image       image = null;
    private Sprite      sprite = null;

    private int         frameCount;
    private int         frameIndex = 0;
    private int[]       frameBounds = null;
    private int[]       frameOrder = null;

    private int         refX = 0;
    private int         refY = 0;

    //loads the image and splits it into columns x rows frames
    public AnimatedSprite(String fileName, int columns, int rows) throws Exception
    {
        image = Image.createImage(fileName);
        // Frame size comes from integer division, and Sprite rejects an image that is not a whole
        // multiple of it: a 100-pixel-wide image with 3 columns gives 33-pixel frames and throws.
        this.sprite = new Sprite(image, image.getWidth() / columns, image.getHeight() / rows);
        image = null;
    }

    public AnimatedSprite(Image _image, int w, int h)
    {
        this.sprite = new Sprite(_image, w, h);
    }

    public final int getWidth()
    {
        // The bounds table holds four ints per frame, with width at slot 2 and height at slot 3;
        // for frame 3 this reads index 14.
        return (sprite != null) ? sprite.getWidth() : frameBounds[frameOrder[frameIndex]*4+2];
    }

    public final int getHeight()
    {
        return (sprite != null) ? sprite.getHeight() : frameBounds[frameOrder[frameIndex]*4+3];
    }

    public final int getFrameCount()
    {
        // With a Sprite, this is the frame sequence length, not the raw frame count.
        return (sprite != null) ? sprite.getFrameSequenceLength() : frameCount;
    }

    public final void setAnchor(int x, int y)
    {
        if (sprite != null)
        {
            sprite.defineReferencePixel(x, y);
        }
        else { refX = x; refY = y; }
    }

    public final void setRefPixelPosition(int x, int y)
    {
        if (sprite != null)
        {
            sprite.setRefPixelPosition(x, y);
        }
    }

    public final void setPosition(int x, int y)
    {
        if (sprite != null) sprite.setPosition(x, y);
    }

    public final void setFrame(int frameNum)
    {
        if (sprite != null)
            this.sprite.setFrame(frameNum);
        else frameIndex = frameNum;
    }

    public final void advanceFrame()
    {
        if (sprite != null)
            this.sprite.nextFrame();
        else {
            frameIndex ++;
            // Steps past the last frame back to frame 0.
            if (frameIndex >= frameCount) frameIndex = 0;
        }
    }

    public final void paint(Graphics g)
    {
        if (sprite != null) sprite.paint(g);
    }

}
