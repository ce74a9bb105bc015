/*
 * Draws a 2D interface of sprites and font glyphs with OpenGL ES 1.x, with every quad stored in
 * one shared vertex buffer object. init must run its steps in order: setupTextureSizes sets slot
 * sizes, loadMetrics reads a packed binary resource of texture file locations, sprite quads and
 * font data, loadAllTextures decodes the atlas and allocates empty target textures, uploadVertices
 * sends all quads to GL, and setupSpriteLayout picks sprite indices per layout variant. Each draw
 * call resets the modelview matrix, translates or scales it, and draws four vertices from the quad
 * at its sprite index. Images and thumbnails are decoded later on demand into square slot
 * textures, and their quads are rewritten in place in the GPU buffer; boundTexture and
 * boundWrapMode cache GL state to skip redundant binds.
 */
package app.audio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GlSpriteRenderer
{
  /**
   * Packed data resources indexed by currentScaleIndex, so the scale index must be 0 to 3;
   * loadMetrics and loadTextureFile both read the entry for the current scale.
   */
  static int resourceIds[] =
  {
      ResourceIds.drawableId05,
      ResourceIds.drawableId06,
      ResourceIds.drawableId08,
      ResourceIds.drawableId07,
  };


  /**
   * Whole-image resources used by loadBitmapTexture when bitmapId is 400, also indexed by
   * currentScaleIndex.
   */
  static int ALT_RESOURCE_IDS[] =
  {
      ResourceIds.drawableId02,
      ResourceIds.drawableId02,
      ResourceIds.drawableId04,
      ResourceIds.drawableId03,
  };

  /**
   * Whole-image resources used by loadBitmapTexture when bitmapId is 500, indexed by the requested
   * texture slot 0 to 3.
   */
  static int TEXTURE_RESOURCE_IDS[] =
  {
      ResourceIds.drawableId10,
      ResourceIds.drawableId11,
      ResourceIds.drawableId12,
      ResourceIds.drawableId13,
  };

  static int SPRITE_RESOURCE_IDS[] =
  {
      0,
      ResourceIds.drawableId01,
      0,
  };

  /**
   * Order matters because code loops over ordinal ranges: Texture0 shares index 0 with texture
   * file 0, BackBuffer and FrontBuffer must stay adjacent so createTexture maps them to
   * frameBufferIds 0 and 1, and everything from BackBuffer onward is allocated by loadAllTextures.
   */
  enum TextureId
  {
    Texture0,
    BackBuffer,
    FrontBuffer,
    ImageMipMapped0,
    ImageMipMapped1,
    ImageMipMapped2,
    ImageMipMapped3,
    Thumb0,
    Thumb1,
    Thumb2,
    Thumb3,
    Thumb4,
    Thumb5,
    Thumb6,
    Thumb7,
    Thumb8,
    Thumb9,
    Thumb10,
    Thumb11,
    Thumb12,
    Thumb13,
    ThumbLast,
    kNumTextures,
  }


  enum TextureFileId
  {
    textureFile0,
    kNumTextureFiles,
  }

  enum FontType
  {
    FontNormal,
    kNumFontTypes
  }


  enum LanguageType
  {
    English,
    Italian,
    German,
    kNumLanguageTypes
  }

  enum Font
  {
    Segoe,
    SegoeItalic,
    SegoeSmall,
    kNumFonts,
  }

  /**
   * BottomNormal gives drawBoxWithBorders a full bottom row of corners and edge, BottomNone a
   * single stretched edge strip, and BottomTab no bottom pieces.
   */
  enum Align
  {
    BottomNone,
    BottomTab,
    BottomNormal,
  }

  /**
   * Ordinals match the rows of colorTable, which setColor reads by index.
   */
  enum Color
  {
    Black,
    White,
    kNumColors,
  }

  /**
   * The uv array holds four vertices of x, y, u, v in triangle-strip order, filled by fillQuadUv
   * and copied unchanged into the vertex buffer.
   */
  public class SpriteInfo
  {
    int width;
    int height;
    float uv[] = new float[16];
    int slotIndex;
  }


  /**
   * width and height are both the allocation size of the GL texture and the denominators for its
   * texture coordinates.
   */
  public class TextureSlot
  {
    int width;
    int height;
    int textureId;
  }

  /**
   * Holds one font's data: 630 glyph quads of 16 floats each, laid out like sprite quads, plus one
   * width byte per glyph.
   */
  public class FontMetrics
  {
    float glyphQuads[] = new float[630 * 16];
    byte glyphWidths[] = new byte[630];
    int ascent;
    int descent;
    int leading;
    int maxAdvance;
    int spaceAdvance;
    int kerningCount;
  }

  /* Multiplier applied to sprite coordinates; 0 leaves them unscaled */
  private int pixelScale;
  /**
   * Source for every raw resource that loadMetrics, loadTextureFile, loadBitmapTexture and
   * loadThumbnail open.
   */
  private Resources resources;

  private GL10 gl;
  private GL11 gl11;
  private GL11ExtensionPack gl11ExtPack;

  /* Sprite array loaded when scale changes */
  private SpriteInfo [] sprites = new SpriteInfo[GfxId.kNumGfxIds.ordinal()];

  /* Table containing information about the position of the textures in the resources */
  public Point2[] textureFileEntries = new Point2[TextureFileId.kNumTextureFiles.ordinal()];

  /**
   * Offset (x) and byte length (y) pairs inside the textureFileBase resource; loadBitmapTexture
   * reads them by bitmap id and loadThumbnail reads entries 348 to 361.
   */
  public Point2[] bitmapEntries = new Point2[362];
  public Point2[] thumbEntries = new Point2[14];

  /* Table with information about loaded textures */
  private TextureSlot[] slots = new TextureSlot[TextureId.kNumTextures.ordinal()];

  /* Metrics and glyph quads */
  public FontMetrics metrics = new FontMetrics();

  /**
   * Set by init through frameIndexFor; setupSpriteLayout multiplies it to pick the two check
   * sprites.
   */
  private int frameIndex;

  /**
   * Element 0 is the framebuffer for BackBuffer and element 1 is the one for FrontBuffer, filled
   * by createTexture.
   */
  private int frameBufferIds[];
  private int vertexBufferIds[];


  /**
   * Cache key of the image last loaded into each of the four image slots, or -1 for none;
   * loadBitmapTexture returns false when the key matches.
   */
  private int boundSlots[];
  private int boundWrapMode;

  /**
   * Direct buffer in native byte order so GL can read it; it mirrors the GPU array buffer and is
   * used as the staging area for each upload.
   */
  private final FloatBuffer vertexBuffer;
  /**
   * Texture name last bound by this class; -1 forces drawQuad or setColor to rebind and reset the
   * texture coordinate pointer.
   */
  private int boundTexture;


  /* Current tint */
  private float tintBlue;
  private float tintGreen;
  private float tintRed;

  public int leftCapSprite;
  public int centerSprite;
  public int rightCapSprite;
  public int tabMarkerSprite;
  public int fillerSprite;
  public int audioTimeBoxSprite;
  public int textureFileBase;
  public int lineHeight;
  public int checkSpriteA;
  public int checkSpriteB;
  public int boxTopSprite;
  public int backButtonSprite;
  public int okButtonSprite;
  public int mapButtonSprite;
  public int synopsisButtonSprite;
  public int favoritesButtonSprite;
  public int favSubButtonSprite;
  public int favAddButtonSprite;
  public int buttonBackgroundSprite;
  public int playButtonSprite;
  public int pauseButtonSprite;
  public int settingsButtonSprite;
  public int tabLeftSprite;
  public int tabCenterSprite;
  public int tabRightSprite;

  public int contentHeight;

  private float tintAlpha;
  private int currentScaleIndex;

  /**
   * Viewport height kept for the height of the scissor box in drawTiledBar.
   */
  private int layoutHeight;

  /**
   * First glyph quad index of the font chosen in setColor; glyph quads follow all GfxId sprite
   * quads in the vertex buffer.
   */
  private int spriteOffset;

  private float colorTable[][] =
  { { 0, 0, 0 },
    { 1, 1, 1 }
  };

  /**
   * Allocates every sprite, slot and entry object up front, so the load methods only overwrite
   * fields and never check for null.
   */
  public GlSpriteRenderer(Resources res, GL10 gl)
  {
    this.frameBufferIds = new int[2];
    this.vertexBufferIds = new int[1];
    // Four image slots, matching ImageMipMapped0 to ImageMipMapped3.
    this.boundSlots = new int[4];

    this.resources = res;
    this.gl = gl;

    String extensionString = this.gl.glGetString(GL10.GL_EXTENSIONS);
    // The extension pack is set only when this extension is listed; otherwise it stays null and
    // no framebuffers are made.
    this.gl11 = (GL11) this.gl;
    if (extensionString.contains("GL_OES_framebuffer_object"))
    {
      this.gl11ExtPack = (GL11ExtensionPack) this.gl;
    }


    for (int i = 0; i < TextureId.kNumTextures.ordinal(); i++)
    {
      this.slots[i] = new TextureSlot();
    }

    for (int i = 0; i < TextureFileId.kNumTextureFiles.ordinal(); i++)
    {
      this.textureFileEntries[i] = new Point2();
    }

    for (int i = 0; i < 362; i++)
    {
      this.bitmapEntries[i] = new Point2();
    }

    for (int i = 0; i < 14; i++)
    {
      this.thumbEntries[i] = new Point2();
    }

    for (int i = 0; i < GfxId.kNumGfxIds.ordinal(); i++)
    {
      this.sprites[i] = new SpriteInfo();
    }

    // Capacity is one 16-float quad per GfxId plus 630 glyph quads per font type, at 4 bytes per
    // float; uploadVertices fills exactly this amount.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect((GfxId.kNumGfxIds.ordinal() + 630 * FontType.kNumFontTypes.ordinal()) * 16
        * 4);
    byteBuffer.order(ByteOrder.nativeOrder());
    this.vertexBuffer = byteBuffer.asFloatBuffer();
  }

  /**
   * Draws one quad from the bound vertex buffer: quad n starts at vertex 4n and its 4 vertices
   * form a triangle strip. The value passed as wrapMode is applied as the minification filter and
   * stored in boundWrapMode, and magFilter is the magnification filter.
   */
  private void drawQuad(int pictureIndex, int texture, int wrapMode, int magFilter, float alpha)
  {
    if (this.boundTexture != texture)
    {
      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
      this.boundTexture = texture;
      this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, wrapMode);
      this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter);
      this.boundWrapMode = wrapMode;

      /* Set the texture coordinates pointer */
      this.gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 16, 8);
    }
    else
    {
      // Same texture but different filtering requested, so only the filter parameters are
      // reapplied.
      if (this.boundWrapMode != wrapMode)
      {
        this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, wrapMode);
        this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter);
        this.boundWrapMode = wrapMode;
      }
    }
    
    /* Finally draw the sprite using the index into the vertex buffer */
    this.gl.glColor4f(alpha, alpha, alpha, alpha);
    this.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 4 * pictureIndex, 4);
  }

  /**
   * Maps a scale index to the multiple of 1024 used for the Texture0 slot: 0 gives 1, 1 gives 2, 2
   * gives 4 and 3 gives 2.
   */
  private int nextScaleIndex(int scale)
  {
    if (scale == 3)
      return 2;
    else if (scale == 2)
    {
      return 4;
    }
    return scale + 1;
  }

  /**
   * Must run after loadMetrics has filled the sprite and glyph quads. It leaves the new buffer
   * bound as GL_ARRAY_BUFFER, which updateSpriteVertices depends on because glBufferSubData writes
   * to the bound buffer.
   */
  public void uploadVertices()
  {
    int i;
    this.vertexBuffer.position(0);
    for (i = 0; i < GfxId.kNumGfxIds.ordinal(); i++)
    {
      this.vertexBuffer.put(this.sprites[i].uv);
    }
    // The same glyph quad array is copied once per font type, so every font type gets an identical
    // copy of the quads.
    for (i = 0; i < FontType.kNumFontTypes.ordinal(); i++)
    {
      this.vertexBuffer.put(this.metrics.glyphQuads);
    }

    this.vertexBuffer.position(0);
    /* Create our vertex buffer */
    this.gl11.glGenBuffers(1, this.vertexBufferIds, 0);
    this.gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, this.vertexBufferIds[0]);
    this.gl11.glBufferData(GL11.GL_ARRAY_BUFFER, (630 * FontType.kNumFontTypes.ordinal() + GfxId.kNumGfxIds.ordinal()) * 16 * 4,
        this.vertexBuffer, GL11.GL_STATIC_DRAW);
    // Positions are the first two floats of each 16-byte vertex.
    this.gl11.glVertexPointer(2, GL11.GL_FLOAT, 16, 0);
  }

  /**
   * Reads, in this order: two ints per texture file entry, then per sprite three ints and 16
   * floats, then six metric ints, 630*16 glyph floats and 630 width bytes. Any exception is
   * printed and swallowed, leaving whatever fields were already filled.
   */
  public void loadMetrics()
  {
    try
    {
      /* Buffer with data from the file for the metrics and associated quads. */
      byte buffer[] =
      new byte[ 40974 + this.sprites.length * 76 + this.textureFileEntries.length * 8];

      InputStream inputStream = this.resources.openRawResource(resourceIds[currentScaleIndex]);
      inputStream.read(buffer);
      inputStream.close();

      /* Heap ByteBuffer */
      ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
      // Values are decoded in the device's native byte order, so the resource has to be written
      // that way.
      byteBuffer.order(ByteOrder.nativeOrder());

      /* Load the location of the texture data within the resource */
      for (int i = 0; i < TextureFileId.kNumTextureFiles.ordinal(); i++)
      {
        Point2 point = this.textureFileEntries[i];
        point.x = byteBuffer.getInt();
        point.y = byteBuffer.getInt();
      }
      /* Load the sprite info */
      for (int i = 0; i < GfxId.kNumGfxIds.ordinal(); i++)
      {
        SpriteInfo si = this.sprites[i];
        si.width = byteBuffer.getInt();
        si.height = byteBuffer.getInt();
        si.slotIndex = byteBuffer.getInt();

        for (int j = 0; j < 16; j++)
        {
          si.uv[j] = byteBuffer.getFloat();
        }
      }
      /* Load the metrics for the font */
      this.metrics.ascent = byteBuffer.getInt();
      this.metrics.descent = byteBuffer.getInt();
      this.metrics.leading = byteBuffer.getInt();
      this.metrics.maxAdvance = byteBuffer.getInt();
      this.metrics.spaceAdvance = byteBuffer.getInt();

      this.metrics.kerningCount = byteBuffer.getInt();
      /* load uv-co-ordinate data */
      for (int i = 0; i < 630 * 16; i++)
      {
        this.metrics.glyphQuads[i] = byteBuffer.getFloat();
      }
      /* Load the widths of the glyphs */
      for (int i = 0; i < 630; i++)
      {
        this.metrics.glyphWidths[i] = byteBuffer.get();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Loads an image into an image slot and returns false if that slot already holds it. A bitmapId
   * of 400 or 500 selects a whole-image resource and always targets slot 0, using textureId + 400
   * or textureId + 500 as the cache key. Any other id is read from bitmapEntries inside
   * textureFileBase into slot textureId.
   */
  boolean loadBitmapTexture(int bitmapId, int textureId)
  {
    byte[] bmpData;
    Bitmap bitmap = null;

    if (bitmapId == 400)
    {
      bitmapId = textureId + 400;
      // Example: textureId 2 with bitmapId 400 gives key 402, so asking again for the same image
      // is skipped while slot 0 still holds it.
      if (this.boundSlots[0] == bitmapId)
      {
        return false;
      }
      try
      {
        InputStream inputStream = this.resources.openRawResource(ALT_RESOURCE_IDS[currentScaleIndex]);
        bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        /* Whole images always go to the first slot */
        textureId = 0;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      if (bitmapId != 500)
      {
        if (this.boundSlots[textureId] == bitmapId)
        {
          return false;
        }

        Point2 point = this.bitmapEntries[bitmapId];
        try
        {
          bmpData = new byte[point.y];
          InputStream inputStream = this.resources.openRawResource(this.textureFileBase);
          // Seeks to the entry's byte offset (x) and reads its length (y) before decoding.
          inputStream.skip(point.x);
          inputStream.read(bmpData);
          inputStream.close();
          bitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        bitmapId = textureId + 500;

        if (this.boundSlots[0] == bitmapId)
        {
          return false;
        }
        try
        {

          InputStream inputStream = this.resources.openRawResource(TEXTURE_RESOURCE_IDS[textureId]);
          bitmap = BitmapFactory.decodeStream(inputStream);
          inputStream.close();
          /* Whole images always go to the first slot */
          textureId = 0;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // The decoded image must be no larger than the slot's width in either dimension, otherwise the
    // row copy below runs past pixelData.
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    // Image slots are square, so the width is used for both texture dimensions.
    int textureWidth = this.slots[TextureId.ImageMipMapped0.ordinal() + textureId].width;
    int pixelData[] = new int[textureWidth * textureWidth];
    /* Heap IntBuffer */
    IntBuffer intBuffer = IntBuffer.wrap(pixelData);

    int bitmapData[] = new int[width * height];
    IntBuffer bitmapDataBuffer = IntBuffer.wrap(bitmapData);

    bitmap.copyPixelsToBuffer(bitmapDataBuffer);
    /* Reset position to start */
    bitmapDataBuffer.position(0);

    /* Update the quad that will used to map the texture into the right place */
    this.setupSpriteQuad(this.sprites[GfxId.scalablePicture0.ordinal() + textureId], TextureId.ImageMipMapped0.ordinal() + textureId, 0, 0,
        width, height);
    this.updateSpriteVertices(GfxId.scalablePicture0.ordinal() + textureId);

    int slotIndex2 = 0;
    int bitmapDataIndex = 0;

    // Copies row by row into the top-left of the square buffer, skipping textureWidth - width
    // entries after each row; for example a 600-wide image in a 2048 slot skips 1448 entries per
    // row.
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        pixelData[slotIndex2++] = bitmapData[bitmapDataIndex++];
      }
      slotIndex2 += textureWidth - width;
    }

    this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.slots[TextureId.ImageMipMapped0.ordinal() + textureId].textureId);
    // Reset so that the next drawQuad rebinds and reapplies its own filters and texture coordinate
    // pointer.
    this.boundTexture = -1;

    this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
    this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    // The filters were just set to linear, so the cached filter value no longer holds.
    this.boundWrapMode = -1;

    this.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureWidth, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
    this.boundSlots[textureId] = bitmapId;
    return true;
  }

  /**
   * Decodes texture file entry textureFileIndex from the current scale's packed resource and
   * uploads it into a new GL texture stored in the slot with the same index, which for index 0 is
   * Texture0. GLUtils.texImage2D uploads at the bitmap's own size, while the slot width and height
   * stay as setupTextureSizes set them for texture coordinates.
   */
  public void loadTextureFile(int textureFileIndex)
  {
    try
    {
      Point2 point = this.textureFileEntries[textureFileIndex];
      byte [] fileBuffer = new byte[point.y];
      InputStream resourceStream = this.resources.openRawResource(resourceIds[currentScaleIndex]);
      /* Skip content until we reach the beginning of the data */
      resourceStream.skip(point.x);
      resourceStream.read(fileBuffer);
      resourceStream.close();

      Bitmap bitmap = BitmapFactory.decodeByteArray(fileBuffer, 0, fileBuffer.length);
      int textureIds [] =
      new int[1];
      this.gl.glGenTextures(1, textureIds, 0);
      this.slots[textureFileIndex].textureId = textureIds[0];

      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.slots[textureFileIndex].textureId);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
      GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Decodes thumbnail thumbIndex from bitmapEntries[348 + thumbIndex] and uploads it padded into
   * its Thumb slot; with 362 entries, thumbIndex must be 0 to 13. Errors are printed and
   * swallowed.
   */
  void loadThumbnail(int thumbIndex)
  {
    try
    {
      Point2 point = this.bitmapEntries[348 + thumbIndex];
      long position = (long) point.x;
      int size = point.y;
      byte bytes[] = new byte[size];

      InputStream inputStream = this.resources.openRawResource(this.textureFileBase);
      inputStream.skip(position);
      inputStream.read(bytes);
      inputStream.close();

      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      // Thumbnail slots are 256 by 256, so the decoded image has to fit within that size.
      int textureWidth = this.slots[TextureId.Thumb0.ordinal() + thumbIndex].width;
      int pixelData[] = new int[textureWidth * textureWidth];
      /* Heap IntBuffer */
      IntBuffer pixelBuffer = IntBuffer.wrap(pixelData);

      int bitmapData[] = new int[width * height];
      IntBuffer bitmapBuffer = IntBuffer.wrap(bitmapData);

      bitmap.copyPixelsToBuffer(bitmapBuffer);
      /* Reset position to start */
      bitmapBuffer.position(0);

      /* Update the quad that will used to map the texture into the right place */
      this.setupSpriteQuad(this.sprites[GfxId.thumb0.ordinal() + thumbIndex], TextureId.Thumb0.ordinal() + thumbIndex, 0, 0, width, height);
      this.updateSpriteVertices(GfxId.thumb0.ordinal() + thumbIndex);

      int slotIndex = 0;
      int dataIndex = 0;

      // Same row padding as in loadBitmapTexture: each row is followed by textureWidth - width
      // unused entries.
      for (int y = 0; y < height; y++)
      {
        for (int x = 0; x < width; x++)
        {
          pixelData[slotIndex++] = bitmapData[dataIndex++];
        }
        slotIndex += textureWidth - width;
      }

      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.slots[TextureId.Thumb0.ordinal() + thumbIndex].textureId);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      this.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

      this.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureWidth, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Order is required: slot sizes feed both texture allocation and quad coordinates, metrics must
   * load before the vertex upload, and setupSpriteLayout writes into the buffer that
   * uploadVertices created and bound. The orientation argument is passed to setupSpriteLayout as
   * its layout variant.
   */
  public void init(int scale, int width, int height, int orientation, int maxDimension)
  {
    this.setupTextureSizes(scale, width, height, maxDimension);
    this.loadMetrics();
    this.loadAllTextures();
    this.uploadVertices();
    this.frameIndex = this.frameIndexFor(scale);
    this.layoutHeight = height;
    this.setupSpriteLayout(width, height, orientation);
    // Takes the width byte of glyph 16 from the loaded font data.
    this.contentHeight = this.metrics.glyphWidths[16];
  }

  /**
   * Prepares glyph drawing: the tint is the table color scaled by alpha, and spriteOffset points
   * at the first glyph quad of font fontIndex. Texture0 is bound with nearest filtering only when
   * a different texture is bound.
   */
  public void setColor(int colorIndex, int fontIndex, float alpha)
  {
    /* Grab the color value from the table */
    float[] color = this.colorTable[colorIndex];

    /* Save the tint values used for rendering the characters */
    this.tintRed = color[0] * alpha;
    this.tintGreen = color[1] * alpha;
    this.tintBlue = color[2] * alpha;
    this.tintAlpha = alpha;
    /* Offset into the shared vertex buffer for sprites and characters */
    this.spriteOffset = GfxId.kNumGfxIds.ordinal() + 630 * fontIndex;

    /* Set the vertex color */
    this.gl.glColor4f(this.tintRed, this.tintGreen, this.tintBlue, this.tintAlpha);

    /* This is to force the texture coordinates set anew for the texture */
    int slotTexture = this.slots[TextureId.Texture0.ordinal()].textureId;
    // Rebinding resets the texture coordinate pointer and cached filter in the same way drawQuad
    // does, so later drawQuad calls on Texture0 skip the bind.
    if (this.boundTexture != slotTexture)
    {
      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, slotTexture);
      this.boundTexture = slotTexture;
      this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
      this.gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
      this.boundWrapMode = GL10.GL_NEAREST;

      /* Set the texture coordinates pointer */
      this.gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 16, 8);
    }
  }

  /**
   * Sets slot sizes before any texture is created. Example: scaleIndex 0 on an 800x480 view gives
   * Texture0 1024, back and front buffers 512 (1 * 512), image slot 0 2048, image slots 1 to 3
   * 1024, and thumbnails 256.
   */
  public void setupTextureSizes(int scaleIndex, int width, int height, int scalingMode)
  {
    int requiredSize;

    this.currentScaleIndex = scaleIndex;

    int scale = this.nextScaleIndex(scaleIndex);
    // The upper bound of BackBuffer's ordinal covers only Texture0.
    for (int i = 0; i < TextureId.BackBuffer.ordinal(); i++)
    {
      this.slots[i].width = scale * 1024;
      this.slots[i].height = scale * 1024;
    }
    if (width > 1024 || height > 1024)
    {
      requiredSize = 2048;
    }
    else
    {
      requiredSize = scale * 512;
    }

    // Checked after the first test, so anything over 2048 overrides the 2048 chosen for anything
    // over 1024.
    if (width > 2048 || height > 2048)
    {
      requiredSize = 4096;
    }


    TextureSlot currentSlot;
    int i = 0;

    for (i = TextureId.BackBuffer.ordinal(); i < TextureId.ImageMipMapped0.ordinal(); i++)
    {
      currentSlot = this.slots[i];
      currentSlot.height = requiredSize;
      currentSlot.width = requiredSize;
    }
   
    this.slots[TextureId.ImageMipMapped0.ordinal()].height = 2048;
    this.slots[TextureId.ImageMipMapped0.ordinal()].width = 2048;

    for (i = TextureId.ImageMipMapped1.ordinal(); i <= TextureId.ImageMipMapped3.ordinal(); i++)
    {
      currentSlot = this.slots[i];
      currentSlot.width = 1024;
      currentSlot.height = 1024;
    }

    for (i = TextureId.Thumb0.ordinal(); i <= TextureId.ThumbLast.ordinal(); i++)
    {
      currentSlot = this.slots[i];
      currentSlot.width = 256;
      currentSlot.height = 256;
    }
  }

  /**
   * Rewrites one sprite's quad in both the CPU mirror and the bound GPU buffer. Quad n is at float
   * n*16 and byte n*64; for example sprite 10 starts at float 160, byte 640.
   */
  public void updateSpriteVertices(int spriteIndex)
  {
    this.vertexBuffer.position(spriteIndex * 16);
    this.vertexBuffer.put(this.sprites[spriteIndex].uv);
    this.vertexBuffer.position(spriteIndex * 16);
    this.gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, spriteIndex * 64, 64, this.vertexBuffer);
  }

  public void unbindFrameBuffer()
  {
    if (this.gl11ExtPack != null)
      this.gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
  }

  public void bindFrameBufferA()
  {
    if (this.gl11ExtPack != null)
      this.gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.frameBufferIds[0]);
  }

  public void bindFrameBufferB()
  {
    if (this.gl11ExtPack != null)
      this.gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.frameBufferIds[1]);
  }

  /**
   * Draws a nine-piece box from nine consecutive sprites: three top pieces, three middle pieces
   * and three bottom pieces, with corners drawn at natural size and edges and the center
   * stretched. When mode is true the base moves back 9 sprites to the preceding set of nine.
   */
  public void drawBoxWithBorders(Rect2 rect, GfxId gfxId, boolean mode, Align align, float alpha)
  {
    float h2;
    int baseSpriteId = gfxId.ordinal();
    
    if (mode)
    {
      baseSpriteId -= 9;
    }

    float leftWidth = rect.left;
    float topHeight = rect.top; 
    float leftSideWidth  = this.spriteWidth(baseSpriteId); 
    float rightSideWidth = rect.width - leftSideWidth * 2.0f;

    float insideHeight = this.spriteHeight(baseSpriteId);
    float totalHeight = rect.height; 
    // Example: a 200x100 rect with 10x10 corners gives top and center pieces 180 wide; with
    // BottomNormal the middle row is 80 high and the bottom row starts at top + 90. Other
    // alignments keep the middle row at the full rect height.
    if (align == Align.BottomNormal)
    {
      totalHeight -= insideHeight * 2.0f;
    }
    float rightXPosition = leftWidth + leftSideWidth;
    float rightEdgeXPosition = rightXPosition + rightSideWidth;
    // The middle row starts below the top-right corner's height.
    float spriteBaseHeight = this.spriteHeight(baseSpriteId + 2);
    float rightYPosition = spriteBaseHeight + topHeight;
    this.drawSpriteAlpha(baseSpriteId, leftWidth, topHeight, alpha); 
    this.drawStretchedX(baseSpriteId + 1, rightXPosition, topHeight, rightSideWidth, alpha);
    this.drawSpriteAlpha(baseSpriteId + 2, rightEdgeXPosition, topHeight, alpha); 
    this.drawStretchedY(baseSpriteId+ 3, leftWidth, rightYPosition, totalHeight, alpha);
    this.drawStretchedXY(baseSpriteId+ 4, rightXPosition, rightYPosition,rightSideWidth, totalHeight, alpha);
    this.drawStretchedY(baseSpriteId + 5, rightEdgeXPosition,rightYPosition, totalHeight, alpha);

    float endYPosition = rightYPosition + totalHeight;
    if (align == Align.BottomNormal)
    {
      h2 = endYPosition;
      this.drawSpriteAlpha(baseSpriteId + 6, leftWidth, endYPosition,alpha);  
      this.drawStretchedX(baseSpriteId + 7, rightXPosition, h2, rightSideWidth, alpha);
      this.drawSpriteAlpha(baseSpriteId + 8, rightEdgeXPosition, h2, alpha); 
    }
    else if (align == Align.BottomNone)
    {
      // Without a bottom row, the bottom edge sprite is laid over the last insideHeight pixels of
      // the middle row, inset by one pixel on each side.
      this.drawStretchedX(baseSpriteId + 7, leftWidth + 1.0f, endYPosition - insideHeight, rect.width - 2.0f, alpha);
    }
  }

  /**
   * glLoadIdentity makes every draw call absolute, so positions never add up across calls.
   */
  public void drawSprite(int spriteIndex, float leftPos, float topPos)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, 1.0f);
  }

  public void drawSpriteAlpha(int spriteIndex, float leftPos, float topPos, float alpha)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, alpha);
  }

  /**
   * Rotating 180 degrees about the x axis maps the quad's y range 0 to height onto -height to 0,
   * and the extra translation by height moves it back, so the flipped sprite covers the same area.
   */
  public void drawSpriteFlipped(int spriteIndex, float leftPos, float topPos, float alpha)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    this.gl.glTranslatef(leftPos, topPos + info.height, 0);
    this.gl.glRotatef(180,1, 0,0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, alpha);
  }

  /**
   * Scales both axes by width / sprite width and uses linear filtering; for example a 200-wide
   * sprite drawn at width 100 is scaled by 0.5. The last argument is used as alpha.
   */
  public void drawSpriteFitWidth(int spriteIndex, float leftPos, float topPos, float width, float topMargin)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    float xScale = width / info.width;
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.gl.glScalef(xScale, xScale, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_LINEAR, GL10.GL_LINEAR, topMargin);
  }

  /**
   * Draws a left cap, tiles the middle sprite across middleBarWidth minus both caps, then draws
   * the right cap. The scissor box limits drawing to the middle span, so the last partial tile is
   * cut off. Example: width 300 with 20-wide caps leaves 260, and a 64-wide tile needs ceil(4.06)
   * = 5 tiles. The last argument is used as alpha.
   */
  public void drawTiledBar(int spriteIndex, float leftPos, float topPos, float middleBarWidth, float leftMargin)
  {
    float barLeftWidth = this.spriteWidth(spriteIndex);
    int middleSpriteIndex = spriteIndex + 1;
    float tiledBarWidth = this.spriteWidth(middleSpriteIndex);
    float barRightWidth = middleBarWidth - barLeftWidth * 2.0f;
    float rightMargin = barLeftWidth + leftPos;
    float barRightMargin = rightMargin + barRightWidth;
    this.drawSpriteAlpha(spriteIndex, leftPos, topPos, leftMargin);
    this.gl.glScissor((int) rightMargin, 0, (int) barRightWidth, (int) this.layoutHeight);
    this.gl.glEnable(GL10.GL_SCISSOR_TEST);
    float tileCount = (float) Math.ceil((double) (barRightWidth / tiledBarWidth));
    float currentMargin = rightMargin;
    for (int i = 0; i < tileCount; i++)
    {
      this.drawSpriteAlpha(middleSpriteIndex, currentMargin, topPos, leftMargin);
      currentMargin += tiledBarWidth;
    }
    this.gl.glDisable(GL10.GL_SCISSOR_TEST);
    this.drawSpriteAlpha(spriteIndex + 2, barRightMargin, topPos, leftMargin);
  }

  /**
   * Same scaling as drawSpriteFitWidth: both axes are scaled by width / sprite width.
   */
  public void drawSpriteFitHeight(int spriteIndex, float leftPos, float topPos, float width, float topMargin)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    float xScale = width / info.width;
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.gl.glScalef(xScale, xScale, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_LINEAR, GL10.GL_LINEAR, topMargin);
  }

  /**
   * Draws a horizontal three-piece slider thumb whose length is barWidth * barWidth / factor,
   * moved by diff * (barWidth - length) / range. Example: barWidth 100 and factor 400 give length
   * 25; diff 50 with range 200 moves it 50 * 75 / 200 = 18.75. The center piece is skipped when
   * length is less than two caps, so the caps just meet.
   */
  public void drawSliderLeft(float xPos, float yPos, float barWidth,float diff, float range, float factor, GfxId gfxId, float drawSliderLeft)
  {
    int baseSpriteId = gfxId.ordinal();
    float scaledSliderWidth = barWidth * barWidth / factor;
    xPos += diff * (barWidth - scaledSliderWidth)/range;
    float leftPieceWidth = spriteWidth(baseSpriteId);
    float centerWidth = scaledSliderWidth - (leftPieceWidth * 2.0f);
    drawSpriteAlpha(baseSpriteId, xPos, yPos, drawSliderLeft);
    xPos += leftPieceWidth;
    if (centerWidth > 0.0f)
    {
      this.drawStretchedX(baseSpriteId + 1, xPos, yPos, centerWidth, drawSliderLeft);
      xPos += centerWidth;
    }
    this.drawSpriteAlpha(baseSpriteId + 2, xPos, yPos, drawSliderLeft);
  }
  
  /**
   * Vertical version of drawSliderLeft, using the cap sprite heights and stretching the center
   * piece along y.
   */
  public void drawSliderUp(float top, float left, float barWidth, float diff, float range, float factor, GfxId gfxId, float drawSliderUp)
  {
    int baseSpriteId = gfxId.ordinal();
    float scaledSliderWidth = barWidth * barWidth / factor;
    top += diff * (barWidth - scaledSliderWidth)/range;
    float topPieceHeight = spriteHeight(baseSpriteId);
    float centerHeight = scaledSliderWidth - (topPieceHeight * 2.0f);
    drawSpriteAlpha(baseSpriteId, left, top, drawSliderUp);
    top += topPieceHeight;
    if (centerHeight > 0.0f)
    {
      this.drawStretchedY(baseSpriteId + 1, left, top, centerHeight, drawSliderUp);
      top += centerHeight;
    }
    this.drawSpriteAlpha(baseSpriteId + 2, left, top, drawSliderUp);
  }
  
  /**
   * Three-piece bar with a stretched middle: the second argument is the x position, the third is
   * the y coordinate for all pieces, middleBarWidth is the total width and the last argument is
   * alpha.
   */
  public void drawThreePartBar(int spriteIndex, float margin, float barWidth, float middleBarWidth, float topMargin)
  {
    float barLeftWidth = this.spriteWidth(spriteIndex);
    float barRightWidth = middleBarWidth - barLeftWidth * 2.0f;
    float rightMargin = margin + barLeftWidth;
    this.drawSpriteAlpha(spriteIndex, margin, barWidth, topMargin);
    this.drawStretchedX(spriteIndex + 1, rightMargin, barWidth, barRightWidth, topMargin);
    this.drawSpriteAlpha(spriteIndex + 2, rightMargin + barRightWidth, barWidth, topMargin);
  }

  /**
   * Scales only the x axis so the sprite spans scale pixels; for example a 4-wide sprite drawn at
   * 120 is scaled by 30.
   */
  public void drawStretchedX(int spriteIndex, float leftPos, float topPos, float scale, float topMargin)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    float xScale = scale / info.width;
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.gl.glScalef(xScale, 1, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, topMargin);
  }

  public void drawStretchedXY(int spriteIndex, float leftPos, float topPos, float pixelWidth, float pixelHeight, float topMargin)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    float xScale = pixelWidth / info.width;
    float yScale = pixelHeight / info.height;
    this.gl.glTranslatef(leftPos, topPos, 0);
    this.gl.glScalef(xScale, yScale, 0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, topMargin);
  }

  public void drawStretchedY(int spriteIndex, float xPosition, float yPosition, float scale, float margin)
  {
    this.gl.glLoadIdentity();
    SpriteInfo info = this.sprites[spriteIndex];
    float yScale = scale / info.height;
    this.gl.glTranslatef(xPosition, yPosition, 0);
    this.gl.glScalef(1, yScale,0);
    this.drawQuad(spriteIndex, this.slots[info.slotIndex].textureId, GL10.GL_NEAREST, GL10.GL_NEAREST, margin);
  }

  /**
   * Maps 3 to 3, 2 to 4, and any other value to value + 1.
   */
  public int frameIndexFor(int scale)
  {
    if (scale == 3)
      return 3;
    else if (scale == 2)
      return 4;
    else
      return scale + 1;
  }

  public int spriteHeight(int spriteIndex)
  {
    return this.sprites[spriteIndex].height;
  }

  public int spriteWidth(int spriteIndex)
  {
    return this.sprites[spriteIndex].width;
  }

  /**
   * Loads the atlas textures and then creates every slot from BackBuffer up, stopping at the first
   * slot with no width. Texture creation changes the GL binding, so the caches are reset and every
   * image slot is marked empty afterwards.
   */
  public void loadAllTextures()
  {
    for (int i = TextureFileId.textureFile0.ordinal(); i < TextureFileId.kNumTextureFiles.ordinal(); i++)
    {
      this.loadTextureFile(i);
    }
    for (int j = TextureId.BackBuffer.ordinal(); j < TextureId.kNumTextures.ordinal(); j++)
    {
      if (this.slots[j].width <= 0)
      {
        break;
      }
      this.createTexture(j);
    }
    this.boundWrapMode = -1;
    this.boundTexture = -1;
    for (int i = 0; i < 4; i++)
    {
      this.boundSlots[i] = -1;
    }
  }

  /**
   * The scale argument picks a layout variant: each sprite family is its Big variant plus an
   * offset, either scale itself or scale times the distance between a Small and Big entry. The
   * back and front buffer quads are sized to the view, so an 800x480 view in a 1024 slot reaches u
   * 0.78125 and v 0.46875.
   */
  public void setupSpriteLayout(int vwidth, int vheight, int scale)
  {
    this.buttonBackgroundSprite = GfxId.buttonsBackgroundBig.ordinal() + scale;
    this.checkSpriteA = this.frameIndex * 4;
    this.checkSpriteB = this.frameIndex * 5;
    this.boxTopSprite = GfxId.boxTopBigCenter1.ordinal() + scale;

    this.pauseButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.pauseButtonBig.ordinal();
    this.playButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.playButtonBig.ordinal();
    this.settingsButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.settingsButtonBig.ordinal();
    this.favoritesButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.favoritesButtonBig.ordinal();
    this.favAddButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.favAddButtonBig.ordinal();
    this.favSubButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.favSubButtonBig.ordinal();
    this.okButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.okButtonBig.ordinal();
    this.backButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.backButtonBig.ordinal();
    this.synopsisButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.synopsisButtonBig.ordinal();
    this.mapButtonSprite = scale * (GfxId.playButtonSmall.ordinal() - GfxId.playButtonBig.ordinal()) + GfxId.mapButtonBig.ordinal();
    this.lineHeight = GfxId.contLabelPointerBig.ordinal() + scale;
    this.audioTimeBoxSprite = GfxId.contAudioTimeBoxBig.ordinal() + scale;
    int spriteOffset = scale * (GfxId.contAudiobarSmallLeft.ordinal() - GfxId.contAudiobarBigLeft.ordinal());
    this.leftCapSprite = GfxId.contAudiobarBigLeft.ordinal() + spriteOffset;
    this.centerSprite = GfxId.contAudiobarBigCenter.ordinal() + spriteOffset;
    this.rightCapSprite = GfxId.contAudiobarBigRight.ordinal() + spriteOffset;
    this.tabMarkerSprite = GfxId.contAudiobarBigTabMarker.ordinal() + spriteOffset;
    this.fillerSprite = GfxId.contAudiobarBigFiller.ordinal() + spriteOffset;
    this.tabLeftSprite = GfxId.contTabLeft1.ordinal();
    this.tabCenterSprite = GfxId.contTabCenter1.ordinal();
    this.tabRightSprite = GfxId.contTabRight1.ordinal();

    // Must run after uploadVertices, because updateSpriteVertices writes into the bound GPU
    // buffer.
    this.setupSpriteQuad(this.sprites[GfxId.backBuffer.ordinal()], TextureId.BackBuffer.ordinal(), 0, 0, vwidth, vheight);
    this.setupSpriteQuad(this.sprites[GfxId.frontBuffer.ordinal()], TextureId.FrontBuffer.ordinal(), 0, 0, vwidth, vheight);
    this.updateSpriteVertices(GfxId.backBuffer.ordinal());
    this.updateSpriteVertices(GfxId.frontBuffer.ordinal());
  }

  /**
   * Sets a sprite's size and slot and builds its quad from the source rectangle in that slot. When
   * pixelScale is non-zero, it scales the drawn size and the texture rectangle alike.
   */
  public void setupSpriteQuad(SpriteInfo spriteInfo, int slotIndex, int leftPos, int topPos, int screenWidth, int screenHeight)
  {
    int mulfactor;
    mulfactor = this.pixelScale;

    if (mulfactor != 0)
    {
      leftPos *= mulfactor;
      topPos *= mulfactor;
      screenWidth *= mulfactor;
      screenHeight *= mulfactor;
    }
    spriteInfo.width = screenWidth;
    spriteInfo.height = screenHeight;
    spriteInfo.slotIndex = slotIndex;

    /* Texture coordinates are relative to the size of the slot */
    TextureSlot slot = this.slots[slotIndex];

    this.fillQuadUv(spriteInfo.uv, slot.width, slot.height, leftPos, topPos, screenWidth, screenHeight);
  }

  
  /**
   * Writes vertices in the order bottom-left, bottom-right, top-left, top-right for a triangle
   * strip, with positions from 0 to the size and texture coordinates as pixel rectangle / page
   * size. Example: a 300x200 rect at 0,0 on a 1024 page gives u 0 to 0.293 and v 0 to 0.195.
   */
  public void fillQuadUv(float[] uv, float pageWidth, float pageHeight, int leftPos, int topPos, int screenWidth, int screenHeight)
  {
    int i = 0;

    float thisleftUVPos = (float) (leftPos) / pageWidth;
    float thisRightUvPos = (float) (leftPos + screenWidth) / pageWidth;
    float thisbottomUvPos = (float) (topPos + screenHeight) / pageHeight;
    float thistopUvPos = (float) (topPos) / pageHeight;

    uv[i] = 0;
    uv[i + 1] = screenHeight;
    uv[i + 2] = thisleftUVPos;
    uv[i + 3] = thisbottomUvPos;

    uv[i + 4] = screenWidth;
    uv[i + 5] = screenHeight;
    uv[i + 6] = thisRightUvPos;
    uv[i + 7] = thisbottomUvPos;

    uv[i + 8] = 0;
    uv[i + 9] = 0;
    uv[i + 10] = thisleftUVPos;
    uv[i + 11] = thistopUvPos;

    uv[i + 12] = screenWidth;
    uv[i + 13] = 0;
    uv[i + 14] = thisRightUvPos;
    uv[i + 15] = thistopUvPos;
  }

  /**
   * Allocates slot index as an empty RGBA texture at the slot's size. If the framebuffer extension
   * is present and the slot is BackBuffer or FrontBuffer, it also creates a framebuffer with this
   * texture as its color attachment.
   */
  public void createTexture(int index)
  {
    {
      int[] textures = new int[1];
      this.gl.glGenTextures(1, textures, 0);
      this.slots[index].textureId = textures[0];
      this.gl.glBindTexture(GL10.GL_TEXTURE_2D, this.slots[index].textureId);
      this.gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.slots[index].width, this.slots[index].height, 0, GL10.GL_RGBA,
          GL10.GL_UNSIGNED_BYTE, null);
      if (this.gl11ExtPack != null)
      {
        if (index <= TextureId.FrontBuffer.ordinal())
        {
          // BackBuffer maps to framebuffer 0 and FrontBuffer to framebuffer 1.
          int i = index - TextureId.BackBuffer.ordinal();
          this.gl11ExtPack.glGenFramebuffersOES(1, this.frameBufferIds, i);
          this.gl11ExtPack.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, this.frameBufferIds[i]);
          this.gl11ExtPack.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
              GL10.GL_TEXTURE_2D, this.slots[index].textureId, 0);
          // Rebinds the default framebuffer so that later drawing does not go into the new target.
          this.unbindFrameBuffer();
        }
      }
    }
  }
}
