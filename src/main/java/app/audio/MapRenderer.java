/*
 * Draws a scrollable picture map with clickable place markers and labels, or an indented list of
 * the same places, their sections and tracks, plus a footer with title, duration and buttons, and
 * turns touches into drags, navigation and content requests. setup stores the collaborators and
 * derives every size from the screen density and sprite heights, then computeLayout sets the
 * vertical band between header and footer. render runs each frame and calls drawMapArea,
 * drawContents and drawFooter, which call drawLabel for each marker and register click rectangles
 * with the screen. handleTouch hit-tests against those rectangles, so it only sees ids registered
 * by the latest render. selectedMapItem is 0 for the overview and frame index + 1 for a single
 * frame, in both drawing and touch handling.
 */
package app.audio;

public class MapRenderer {

  private PictureViewScreen screen;
  private Book mapData;

  private TextRenderer textPainter;
  private GlSpriteRenderer graphics;
  private SoundPlayer sound;

  int gap;
  int padding;
  /**
   * Map brightness multiplier, eased toward 0.35 in list view and 1.0 in picture view by render,
   * and set to 0.9 when switching to the list.
   */
  float fadeLevel;
  /**
   * Screen scale factor copied from the screen in setup; every pixel spacing here is a multiple of
   * it.
   */
  int density;
  boolean scrolling;
  /**
   * Index into the per-language text tables, refreshed from the header on each non-animated
   * render.
   */
  int variant;
  int labelX;
  int columnX;
  int iconX;
  /**
   * topY and bottomY bound the scrollable band between header and footer; computeLayout sets both
   * and handleTouch uses them to decide whether a press starts a drag.
   */
  int topY;
  int bottomY;
  int iconOffset;
  /**
   * Row pitches for header and frame rows, section rows and track rows; each is a sprite height
   * plus 5 * density, and computeScrollHeight sums them.
   */
  int rowHeight;
  int itemHeight;
  int smallItemHeight;
  int bigGap;
  /**
   * Always bottomY - topY, the height of the map or list viewport.
   */
  int viewHeight;

  /* Called when the screen is redrawn. Invokes subroutines to
   * render various parts of the view such as footer. */
  void render() {
    // While a cover animation runs, the flipped back buffer is shown and the cover for the
    // selected item is drawn instead of the map; the info text source is the overview curve for
    // item 0 or the spectrum of frame id - 1.
    if (screen.animState != 0 || screen.animReverse) {
      graphics.drawSpriteFlipped(GfxId.backBuffer.ordinal(), 0.0f, 0.0f, 1.0f);
      int id = screen.selectedMapItem;
      if (id == 0) {
        screen.poiInfo = mapData.table.curve;
      } else {
        screen.poiInfo = mapData.frames[id - 1].spectrum;
      }
      screen.drawCover(id);
    } else {
      // Scroll states 2 and 3 are the map's horizontal and vertical offsets; they are advanced
      // before drawing, and the old click rectangles are cleared so this frame registers fresh
      // ones.
      screen.updateScroll(2);
      screen.updateScroll(3);
      screen.clearTouches();
      variant = mapData.header.languageSizes[screen.options.selected];

      /* Draw the background texture. */
      graphics.drawStretchedXY(GfxId.menuBackground.ordinal(), 0.0f, 0.0f, screen.screenWidth, screen.screenHeight, 1.0f);
      // The map, list and footer are drawn only when dirtyLayout is set; otherwise only the
      // background appears this frame.
      if (screen.dirtyLayout) {
        /* Render the map and its markers; toggle between list view
         * and picture map. */
        Rect2 rect = new Rect2(0, topY,
            screen.screenWidth, viewHeight);
        boolean drawLabels;
        if (screen.expanded == true) {
          /* We are in list view. */
          drawLabels = false;
          /* Dim the map */
          if (fadeLevel > 0.35f) {
            // Dimming steps 0.03 per frame with a redraw request each time, so from 1.0 it takes
            // 22 frames (0.65 / 0.03 ≈ 21.7) before clamping at 0.35 and stopping.
            fadeLevel -= 0.03f;
            if (fadeLevel < 0.35f) {
              fadeLevel = 0.35f;
            }
            screen.needsRedraw = true;
          }
        } else {
          /* We are in picture view. */
          if (fadeLevel < 1.0f) {
            // The same 0.03 step brightens back to 1.0; from the list minimum 0.35 this also takes
            // 22 frames.
            fadeLevel += 0.03f;
            if (fadeLevel > 1.0f) {
              fadeLevel = 1.0f;
            }
            screen.needsRedraw = true;
          }
          // Id 1501 marks the map viewport; handleTouch starts a two-axis map drag when a press
          // hits it.
          screen.addTouchRect(1501, rect); /* Register area for
                                            * drag and click. */
          drawLabels = true;
        }
        /* Draw the map and term labels. */
        ScrollState[] scrolls = screen.scrolls;
        // The same flag is passed for drawing labels and for making them clickable, so in list
        // view the dimmed map shows no markers and registers no marker clicks.
        drawMapArea((int) scrolls[2].length, (int) scrolls[3].length,
            screen.zoomWidth, fadeLevel, drawLabels, drawLabels);

        /* Draw the scroll bars of picture map. */
        screen.drawScrollBar(2, (int) screen.zoomWidth, rect, GfxId.scrollBarLeftH1);
        screen.drawScrollBar(3, (int) screen.zoomHeight, rect, GfxId.scrollBarLeftV1);

        if (screen.expanded) {
          drawContents();
        }
        // The footer is drawn last so it covers the bottom of the map or list.
        drawFooter(true);
      }
    }
  }

  /* Draw the duration caption in the footer. */
  void drawDuration(int captionId, short [] duration) {
    // The footer bar top is found by walking up from the screen bottom past the bottom inset and
    // the two box sprite heights, the same amount computeLayout reserves.
    int baseY = screen.screenHeight - screen.bottomPad;
    baseY -= graphics.spriteHeight(graphics.boxTopSprite);
    baseY -= graphics.spriteHeight(GfxId.boxBotCenter.ordinal());
    /* Move down when there is a bottom inset. */
    if (screen.bottomPad != 0) {
      baseY += 2 * density;
    }
    int screenWidth = screen.screenWidth;
    graphics.drawStretchedX(GfxId.boxBotCenter.ordinal(), 0, baseY, screenWidth, screen.uiScale);

    // The text rectangle starts one boxBotCenter sprite width in from the left edge, giving the
    // caption its left margin.
    Rect2 rect = new Rect2(graphics.spriteWidth(GfxId.boxBotCenter.ordinal()), baseY, screenWidth, graphics.spriteHeight(GfxId.boxBotCenter.ordinal()));

    /* Render caption. */
    textPainter.drawAligned(captionId, null,
                            rect,
                            TextRenderer.Alignment.Left,
                            GlSpriteRenderer.Font.Segoe,
                            GlSpriteRenderer.Color.Black.ordinal(),
                            screen.uiScale / 0.7f,
                            false);
    // The rectangle is shifted right by the measured caption width plus the first glyph width as a
    // gap, so the duration follows the caption on the same line.
    rect.left +=
      (float) (textPainter.measureBuffer(captionId, GlSpriteRenderer.Font.Segoe)
               + graphics.metrics.glyphWidths[0]);
    /* Draw the duration after the caption. */
    textPainter.drawAligned(0, duration,
                            rect,
                            TextRenderer.Alignment.Left,
                            GlSpriteRenderer.Font.Segoe,
                            GlSpriteRenderer.Color.Black.ordinal(),
                            screen.uiScale / 0.7f,
                            false);
  }

  /* Draws the current location marker when it lies inside the map bounds. */
  void drawLocation(float baseX, float baseY, float width, float height, Book.Coefficients coeffs, float fade) {
    // The bounds are strict, so a position exactly on an edge draws no marker; coeffA..coeffB is
    // the latitude range and coeffC..coeffD the longitude range.
    if (screen.geoLat > coeffs.coeffA &&
        screen.geoLat < coeffs.coeffB &&
        screen.geoLon > coeffs.coeffC &&
        screen.geoLon < coeffs.coeffD) {
      // Linear mapping into map pixels: a longitude halfway between coeffC and coeffD gives posX =
      // width / 2.
      float posX = (screen.geoLon - coeffs.coeffC) * width / (coeffs.coeffD - coeffs.coeffC);
      float posY = (screen.geoLat - coeffs.coeffA) * height / (coeffs.coeffB - coeffs.coeffA);
      // Latitude grows upward but screen y grows downward, so posY is measured up from the map's
      // bottom edge.
      graphics.drawSpriteAlpha(GfxId.locationIcon.ordinal(), baseX + posX, baseY + height - posY, fade);
    }
  }

  /* Draws the interactive map area. */
  void drawMapArea(float scrollX, float scrollY, float mapW, float fade, boolean drawLabels, boolean clickable) {
    int screenWidth = screen.screenWidth;
    float posX = scrollX;
    // A map narrower than the screen is centred: with screenWidth 1080 and mapW 800 it starts 140
    // pixels right of the scroll offset.
    if (mapW < screenWidth) {
      posX += (screenWidth - mapW) / 2.0f;
    }
    float posY = scrollY + (float) topY;
    // The picture is scaled so its width is mapW; scale below converts the stored marker
    // coordinates, given in picture pixels, into screen pixels.
    graphics.drawSpriteFitHeight(GfxId.scalablePicture0.ordinal(), posX, posY, mapW, fade);

    if (drawLabels == true) {
      float scale = mapW / (float) graphics.spriteWidth(GfxId.scalablePicture0.ordinal());
      Book.Coefficients coeffs;
      if (screen.selectedMapItem == 0) {
        /* Draw universal place labels. */
        coeffs = mapData.table.coefficients;
        for (int i = 0; i < mapData.table.frameCount; i++) {
          Book.SpeechUnit frm = mapData.frames[i];
          // Only frames with startIndex 0 get an overview marker; the click id i + 10 matches
          // handleTouch cases 10 to 12, so only the first three frames open a map when clicked.
          if (frm.startIndex == 0) {
            /* Person marker position when this frame holds the selected row. */
            int personPos = (i == mapData.segments[screen.currentSection].secondCount) ?
              frm.accent : -1;
            // Icons come in pairs, normal then highlighted, so the frame's icon type is doubled to
            // reach its pair.
            drawLabel(GfxId.mapIcon1.ordinal() + frm.endIndex * 2, 0, 0, false,
                posX + (float) frm.pitchStart * scale,
                posY + (float) frm.pitchEnd * scale,
                0.0f, fade * 0.9f, fade,
                i + 10, frm.leftTable[variant], null, frm.stressLevel,
                personPos, true, clickable, -1.0f);
          }
        }
      } else {
        /* Draw the sections of the selected frame. */
        Book.SpeechUnit frm = mapData.frames[screen.selectedMapItem - 1];
        // With a frame selected, its own formants give the geographic bounds for the location
        // marker instead of the overview table's coefficients.
        coeffs = frm.formants;
        for (int i = 0; i < mapData.table.segmentCount; i++) {
          Book.SegmentInfo sct = mapData.segments[i];
          // Only sections that belong to the selected frame are drawn; secondCount holds the
          // owning frame index.
          if (sct.secondCount == screen.selectedMapItem - 1) {
            boolean focused = screen.isFavorite(screen.tier, i);
            /* Person marker position when this is the selected row. */
            int personPos = (i == screen.currentSection) ?
              sct.endIndex : -1;
            // Standard content uses the tip-shaped sprite, which drawLabel lifts so its point sits
            // on the position; other types index the contType1 pairs.
            int iconId = (sct.thirdCount == Book.ContentType.ContentStandard.ordinal()) ?
                GfxId.contType1Tip.ordinal() : GfxId.contType1.ordinal() + sct.thirdCount * 2;
            // Click ids start at 20 so handleTouch can tell sections (20 to 119) apart from frames
            // and buttons; the geofence radius is scaled by the map scale and the frame weight.
            drawLabel(iconId, sct.firstCount, sct.shortA,
                focused,
                posX + (float) sct.scaleX * scale,
                posY + (float) sct.scaleY * scale, sct.ratio, 0.7f * fade, fade,
                i + 20, sct.primary[variant], null, sct.startIndex, personPos, true, clickable, scale * frm.weight);
          }
        }
      }
      /* Draw the current location marker. */
      if (screen.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] != 0) {
        // The location marker's height is the picture height times the same scale, so it maps into
        // exactly the area drawn above.
        drawLocation(posX, posY, mapW, graphics.spriteHeight(GfxId.scalablePicture0.ordinal()) * scale, coeffs, fade);
      }
    }
  }

  /* Draws a map marker with its label.
   *
   * icon - Sprite of the marker; the following sprite is its highlighted form.
   * number - Drawn in the marker when != 0.
   * flag - Draws a checkmark when != 0.
   * selected - Draws a star beside the marker.
   * posX, posY - Marker position.
   * shear - Unused.
   * scale - Scale of the marker.
   * textScale - Scale of the label text.
   * id - Click id under which marker and label are registered.
   * text1 - Label text.
   * text2 - Optional second label, drawn to the right of the first.
   * labelPos - Label position, a ScreenPosition ordinal.
   * personPos - Person marker position, a ScreenPosition ordinal, or -1.
   * enabled - Blue label when true, gray label when false.
   * clickable - Registers the click areas when true.
   * iconRadius - Scale of the geofence circle, -1 if not drawn.
   * */
  void drawLabel(int icon, int number,
                 int flag, boolean selected,
                 float posX, float posY, float shear,
                 float scale, float textScale,
                 int id,
                 short [] text1,
                 short [] text2,
                 int labelPos,
                 int personPos,
                 boolean enabled,
                 boolean clickable,
                 float iconRadius) {
    /* Draw the geofence circle */
    if (iconRadius != -1.0f && screen.options.switchStates[PictureViewScreen.PrefSwitch.GeoFencing.ordinal()] != 0) {
      // The circle is drawn first so the marker sits on top; its width grows with iconRadius,
      // relative to half the density.
      graphics.drawSpriteFitWidth(GfxId.fenceIcon.ordinal(), posX, posY,
          graphics.spriteWidth(GfxId.fenceIcon.ordinal()) * iconRadius / (density / 2.0f), scale * 0.6f);
    }

    /* Draw the marker. */
    int dotHeight = density * 7;
    // Highlight is by click id, so the highlighted sprite follows the press until handleTouch
    // clears it.
    int selectOffset = screen.getHighlight() == id ? 1 : 0;
    int iconSprite = icon + selectOffset;
    // The tip sprite is moved up by half its height so its point lands on the position, then by
    // half a dot so the label anchor sits at the tip's body.
    if (icon == GfxId.contType1Tip.ordinal()) {
      posY -= graphics.spriteHeight(iconSprite) / 2;
      graphics.drawSpriteAlpha(iconSprite, posX, posY, scale);
      posY -= dotHeight / 2;
    } else {
      graphics.drawSpriteAlpha(iconSprite, posX, posY, scale);
    }
    /* Click area of the marker. */
    Rect2 rect = new Rect2((int) (posX - graphics.spriteWidth(iconSprite) / 2), (int) (posY - graphics.spriteHeight(iconSprite) / 2), graphics.spriteWidth(iconSprite), graphics.spriteHeight(iconSprite));
    /* Draw node number. */
    if (number != 0) {
      textPainter.drawNumber(number, rect,
          TextRenderer.Alignment.Center,
          GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.Black.ordinal());
    }
    /* Draw checkmark. */
    if (flag != 0) {
      // Marker decorations use fixed density-scaled offsets: the checkmark 3 units above, the star
      // 10 units up and left.
      graphics.drawSprite(GfxId.checkMarkSmall.ordinal(), posX, posY - 3 * density);
    }

    if (selected == true) {
      /* Draw star to the upper left of dot. */
      graphics.drawSprite(GfxId.starSmallIcon.ordinal(),
          posX - 10 * density, posY - 10 * density);
    }

    /* Position of the label pointer. */
    int tipX = (int) posX;
    int tipY = (int) posY;

    /* Compute size of the label body. */
    GlSpriteRenderer.Font font = GlSpriteRenderer.Font.Segoe;
    // Label width is the text width plus the left cap width twice, one per end of the three-part
    // bar.
    int labelWidth =
        textPainter.measureWidth(text1, 0, font, graphics.metrics.glyphWidths, graphics.metrics.spaceAdvance);
    labelWidth += graphics.spriteWidth(GfxId.blueLabelLeft.ordinal()) * 2;
    int offset = graphics.spriteWidth(iconSprite) / 2;
    int labelHeight = graphics.spriteHeight(GfxId.blueLabelLeft.ordinal());
    int tipWidth = graphics.spriteWidth(GfxId.tipLeft.ordinal());
    // At density 4 the pointer is nudged 4 pixels further away on the top and bottom layouts.
    int yOffset = density == 4 ? 4 : 0;

    /* Compute position of label body and pointer according to labelPos. */
    float bodyX;
    float bodyY;
    int tipSpriteId;
    // labelPos is a ScreenPosition ordinal; each case places the body beside, above or below the
    // marker, clear of the half-icon offset and the pointer width, and aligns the pointer sprite
    // against the marker.
    switch (Book.ScreenPosition.values()[labelPos]) {
    case LeftPos:
      bodyX = posX - (labelWidth + offset + tipWidth);
      bodyY = posY - labelHeight / 2;
      tipSpriteId = GfxId.tipLeft.ordinal();
      tipX -= offset + tipWidth;
      tipY -= tipWidth / 2;
      break;
    case LeftTopPos:
      bodyX = posX - (labelWidth - offset);
      bodyY = posY - (labelHeight + offset + tipWidth);
      tipSpriteId = GfxId.tipTop.ordinal();
      tipX -= tipWidth / 2;
      tipY -= tipWidth + offset + yOffset;
      break;
    case TopPos:
      bodyX = posX - labelWidth / 2;
      bodyY = posY - (labelHeight + offset + tipWidth);
      tipSpriteId = GfxId.tipTop.ordinal();
      tipX -= tipWidth / 2;
      tipY -= tipWidth + offset + yOffset;
      break;
    case RightTopPos:
      bodyX = posX - offset;
      bodyY = posY - (labelHeight + offset + tipWidth);
      tipSpriteId = GfxId.tipTop.ordinal();
      tipX -= tipWidth / 2;
      tipY -= tipWidth + offset + yOffset;
      break;
    case RightPos:
      // For RightPos with offset 20 and tipWidth 10, the body starts 30 pixels right of the marker
      // and is centred vertically on it.
      bodyX = offset + tipWidth + posX;
      bodyY = posY - labelHeight / 2;
      tipSpriteId = GfxId.tipRight.ordinal();
      tipX += offset;
      tipY -= tipWidth / 2;
      break;
    case RightBotPos:
      bodyX = posX - offset;
      // Bottom layouts also skip dotHeight, so the body clears the dot drawn under the marker.
      bodyY = offset + tipWidth + dotHeight + posY;
      tipSpriteId = GfxId.tipBot.ordinal();
      tipX -= tipWidth / 2;
      tipY += offset + dotHeight + yOffset;
      break;
    case BotPos:
      bodyX = posX - labelWidth / 2;
      bodyY = offset + tipWidth + dotHeight + posY;
      tipSpriteId = GfxId.tipBot.ordinal();
      tipX -= tipWidth / 2;
      tipY += offset + dotHeight + yOffset;
      break;
    case LeftBotPos:
      bodyX = posX - (labelWidth - offset);
      bodyY = offset + tipWidth + dotHeight + posY;
      tipSpriteId = GfxId.tipBot.ordinal();
      tipX -= tipWidth / 2;
      tipY += offset + dotHeight + yOffset;
      break;
    default:
      // An unknown position leaves the body on the marker and uses sprite id 0 for the pointer.
      bodyY = posY;
      bodyX = posX;
      tipSpriteId = 0;
      break;
    }

    /* Draw chosen position marker. */
    if (personPos != -1) {
      int w = graphics.spriteWidth(GfxId.personIcon.ordinal()) / 2;
      int h = graphics.spriteHeight(GfxId.personIcon.ordinal()) / 2;
      // The person icon moves posX/posY themselves; this is safe only because the label body was
      // already placed, and the pointer coordinates were copied earlier into tipX/tipY.
      switch (Book.ScreenPosition.values()[personPos]) {
      case LeftPos:
        posX -= offset + w;
        break;
      case LeftTopPos:
        posX -= w / 2 + offset;
        posY -= offset + h / 2;
        break;
      case TopPos:
        posY -= offset + h;
        break;
      case RightTopPos:
        posX += w / 2 + offset;
        posY -= offset + h / 2;
        break;
      case RightPos:
        posX += offset + w;
        break;
      case RightBotPos:
        posX += w / 2 + offset;
        posY += offset + h / 2 + dotHeight / 2;
        break;
      case BotPos:
        posY += offset + h + dotHeight;
        break;
      case LeftBotPos:
        posX -= w / 2 + offset;
        posY += offset + h / 2 + dotHeight / 2;
        break;
      default:
        break;
      }
      graphics.drawSprite(GfxId.personIcon.ordinal(), posX, posY);
    }

    /* Draw label body. */
    float labelLeft = (int) bodyX;
    float labelTop = (int) bodyY;
    // normalState and selectOffset are complementary 0/1 values, so the sum picks exactly one of
    // the blue or highlighted blue sprites.
    int normalState = selectOffset == 1 ? 0 : 1;
    int labelSprite;
    if (enabled == true) {
      labelSprite = GfxId.blueLabelLeft.ordinal() * normalState + GfxId.blueLabelHLeft.ordinal() * selectOffset;
    } else {
      labelSprite = GfxId.grayLabelLeft.ordinal();
    }
    // Label parts are drawn 0.3 more transparent than the text, so textScale 1.0 gives a label
    // alpha of 0.7.
    float labelAlpha = textScale - 0.3f;
    graphics.drawThreePartBar(labelSprite, labelLeft, labelTop, labelWidth, labelAlpha);
    /* Draw pointer. */
    graphics.drawSpriteAlpha(tipSpriteId + selectOffset, tipX, tipY, labelAlpha);

    /* Draw text of the label body. */
    int w = graphics.spriteWidth(GfxId.blueLabelLeft.ordinal());
    textPainter.drawLine(text1, 0, labelLeft + w, labelTop, font, GlSpriteRenderer.Color.White.ordinal(), textScale, false);

    /* Draw the second label. */
    if (text2 != null) {
      // The second bar starts one density unit after the first, is 46 units wide, and labelWidth
      // grows by both so the click rectangle spans both bars.
      float nextX = labelWidth + labelLeft; /* Move to the next position. */
      graphics.drawThreePartBar(labelSprite, nextX + density, labelTop, density * 46, labelAlpha);
      textPainter.drawLine(text2, 0,
                           nextX + density + w,
                           labelTop,
                           font, GlSpriteRenderer.Color.White.ordinal(), textScale, false);
      labelWidth += density * 46 + density;
    }
    if (clickable == true) {
      /* Register area for click and drag. */
      screen.addTouchRect(id, rect);
      // The label body gets a second click rectangle with the same id, so pressing the marker or
      // its label selects the same item.
      rect = new Rect2((int) labelLeft, (int) labelTop,
          labelWidth,
          graphics.spriteHeight(GfxId.blueLabelLeft.ordinal()));
      screen.addTouchRect(id, rect);
    }
  }

  /* Displays the vertical scrolled list of universal place labels,
   * their sections and the tracks of opened sections. */
  void drawContents() {
    // scrollY 0 means the content height is unknown; handleTouch resets it when a section opens or
    // closes, so the height is recomputed on the next draw.
    if (screen.scrollY == 0) {
      computeScrollHeight();
    }

    /* Adjust header layout. */
    screen.updateScroll(1);
    // The list clears the rectangles registered by the map pass, so only list items and the 1502
    // drag area are hit-tested while expanded.
    screen.clearTouches();

    Rect2 rect = new Rect2(0, topY,
        screen.screenWidth, viewHeight);
    /* Register drag area. */
    screen.addTouchRect(1502, rect);
    /* Draw top label. */
    int y = (int) screen.scrolls[1].length + iconOffset + topY;

    Book.VoiceTable tab = mapData.table;
    // The header row is clickable only when a frame is selected; its id 1 is the same as the back
    // action in handleTouch.
    boolean pointers = screen.selectedMapItem != 0;
    drawLabel(GfxId.mapIcon1.ordinal(), 0, 0, false,
        iconX, y, 0.0f, 1.0f, 1.0f, 1,
        tab.primaryWeights[variant],
        null, Book.ScreenPosition.RightPos.ordinal(),
        -1, pointers, pointers, -1.0f);
    /* Draw universal labels. */
    y += rowHeight;
    for (int i = 0; i < mapData.table.frameCount; i++) {
      Book.SpeechUnit frame = mapData.frames[i];
      if (frame.startIndex == 0) {
        // A frame's row is disabled and not clickable when that frame is already selected.
        boolean localPointer = screen.selectedMapItem !=
            i + 1;
        drawLabel(GfxId.mapIcon1.ordinal() + frame.endIndex * 2, 0, 0, false,
            labelX, y, 0.0f, 1.0f, 1.0f,
            i + 10,
            frame.leftTable[variant],
            null, Book.ScreenPosition.RightPos.ordinal(),
            -1, localPointer, localPointer, -1.0f);
        y += rowHeight;
      }
      /* Draw the sections of this frame. */
      for (int j = 0; j < mapData.table.segmentCount; j++) {
        Book.SegmentInfo section = mapData.segments[j];
        // Sections are grouped under their owning frame by scanning all segments for each frame,
        // so the row order follows frame order, not segment order.
        if (section.secondCount != i) {
          continue;
        }
        boolean local2 = screen.isFavorite(
            screen.tier, j);
        // The current section gets the person marker on its left side.
        int pointerPos = j == screen.currentSection ?
          Book.ScreenPosition.LeftPos.ordinal() : -1;
        drawLabel(GfxId.contType1.ordinal() + section.thirdCount * 2, section.firstCount, section.shortA,
            local2,
            columnX, y, 0.0f, 1.0f, 1.0f,
            j + 20,
            section.primary[variant],
            section.offsets[variant],
            Book.ScreenPosition.RightPos.ordinal(),
            pointerPos, true, true, -1.0f);
        // shortB is the open flag toggled in handleTouch; an open section lists its flags tracks,
        // each a small row.
        if (section.shortB != 0) {
          for (int k = 0; k < section.flags; k++) {
            // Track ids pack the section index and track number into one value: section 2, track 1
            // gives (122) * 4 + 1 = 489, which handleTouch decodes as 489 / 4 - 120 = 2 and 489 %
            // 4 = 1.
            int sfid = (j + 120) * 4 + k;
            boolean highlight = screen.getHighlight() == sfid;
            int highlighted = highlight ? 1 : 0;
            int iconIndex = GfxId.blueLabelSmallLeft.ordinal() * (highlight == true ? 0 : 1) + GfxId.blueLabelSmallHLeft.ordinal() * highlighted;
            y += smallItemHeight;
            // Tracks are drawn and made clickable only when the row is at least partly on screen,
            // which keeps long lists cheap.
            if (y > -smallItemHeight &&
                y < screen.screenHeight) {
              graphics.drawSpriteAlpha(GfxId.playSmallIcon.ordinal(), columnX, y, 1.0f);
              short [] text =
                section.subsegments[k].table[variant];
              int textWidth = textPainter.measureLine(text, GlSpriteRenderer.Font.SegoeSmall) + 8 * density;

              Rect2 r2 =
                new Rect2(columnX + 16 * density, y,
                    textWidth,
                    graphics.spriteHeight(GfxId.blueLabelSmallLeft.ordinal()));
              float left = r2.left;
              // The text rectangle is clipped at the right screen edge, while the bar keeps its
              // full width.
              if (r2.width + left > screen.screenWidth) {
                r2.width = screen.screenWidth - left;
              }
              graphics.drawThreePartBar(iconIndex, left, y, textWidth, 0.7f);

              textPainter.drawAligned(0, text, r2, TextRenderer.Alignment.Center,
                  GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0f, false);
              // After drawing, the rectangle is widened left to the play icon's centre so a press
              // on the icon also hits the track.
              r2.left = columnX - graphics.spriteWidth(GfxId.playSmallIcon.ordinal()) / 2;
              r2.width += (float) (16 * density + graphics.spriteWidth(GfxId.playSmallIcon.ordinal()) / 2);
              screen.addTouchRect(sfid, r2);
            }
          }
        }
        y += itemHeight;
      }
    }
    screen.drawScrollBar(1, screen.scrollY, rect, GfxId.scrollBarLeftV1);
  }

  /* Draws the footer caption, the duration and the button row, and fades
   * out the footer text scale once it drops below 0.7. */
  void drawFooter(boolean alpha) {
    // Nothing is drawn once uiScale has reached zero.
    if (screen.uiScale > 0.0f) {
      short [] num;
      short [] text;
      short [] dur;
      StringId capId;

      // The overview shows the header title with the tour duration; a frame shows its own title
      // and contents duration with no second text.
      if (screen.selectedMapItem == 0) {
        num = mapData.header.primaryTable[variant];
        text = mapData.table.primaryWeights[variant];
        capId = StringId.TourDurationStr;
        dur = mapData.table.offsets[variant];
      } else {
        Book.SpeechUnit frame = mapData.frames[screen.selectedMapItem - 1];
        num = frame.leftTable[variant];
        capId = StringId.ContentsDurationStr;
        dur = frame.transitionTable[variant];
        text = null;
      }
      screen.drawTitle(null, num, text, false, true, alpha);

      // The duration line is shown only when orientation is 0, the only case where computeLayout
      // reserves footer rows.
      if (screen.orientation == 0) {
        drawDuration(capId.ordinal(), dur);
      }

      /* Adjust footer layout. */
      if (screen.selectedMapItem == 0) {
        /* Toggle button at the start of the footer. */
        int toggleSprite = screen.expanded ? graphics.mapButtonSprite : graphics.synopsisButtonSprite;
        // Button click ids 2, 3 and 4 match handleTouch's toggle, favourites and settings cases; a
        // frame view adds back as id 1 in front.
        screen.drawList(new int [] { toggleSprite,
                            graphics.favoritesButtonSprite,
                            graphics.settingsButtonSprite, -1 },
                          new int [] { 2, 3, 4 }, alpha);
      } else {
        screen.drawList(new int [] { graphics.backButtonSprite,
                            (screen.expanded ? graphics.mapButtonSprite : graphics.synopsisButtonSprite),
                            graphics.favoritesButtonSprite,
                            graphics.settingsButtonSprite, -1 },
                          new int [] { 1, 2, 3, 4 }, alpha);
      }

      // Once the scale drops below 0.7 it keeps falling by 0.03 each frame, with a redraw each
      // time, until the guard above stops drawing.
      if (screen.uiScale < 0.7f) {
        screen.uiScale -= 0.03f;
        screen.needsRedraw = true;
      }
    }
  }

  /* Initialise some global dimensions. */
  void computeLayout() {
    // Column positions depend on rowHeight, so setup must compute rowHeight before calling this.
    columnX = screen.screenWidth / 4 - 4 * density;
    labelX = columnX - rowHeight / 2;
    iconX = labelX - rowHeight / 2;
    /* Offset for header. */
    int yOffset = screen.orientation == 0 ? 1 : 0;
    // In orientation 0 one header and one footer row are reserved, and neither is otherwise.
    int footerRows = yOffset;
    yOffset *= graphics.spriteHeight(graphics.playButtonSprite);
    yOffset += screen.bottomPad;
    // Example: orientation 0, play button 120 high, no inset gives topY 120; on a 1920 screen with
    // box sprites 60 and 90 high, bottomY is 1770 and viewHeight 1650.
    topY = yOffset;
    yOffset = screen.screenHeight - screen.bottomPad;
    yOffset -= footerRows *
      (graphics.spriteHeight(graphics.boxTopSprite) +
       graphics.spriteHeight(GfxId.boxBotCenter.ordinal()));
    bottomY = yOffset;
    /* Move the bottom edge down when there is a bottom inset. */
    if (screen.bottomPad != 0) {
      bottomY += 2 * density;
    }
    viewHeight = bottomY - topY;
  }

  /* Saves the computed layout region. */
  void saveBounds() {
    // The viewport height is stored in the screen's maxDisplayWidth field.
    screen.maxDisplayWidth = viewHeight;
    screen.contentTop = topY;
  }

  /* Computes the maximum scrolling value for the universal labels. */
  void computeScrollHeight() {
    /* Count number of small buttons. */
    int sfidCount = 0;

    // Only open sections add track rows, matching the rows drawContents draws.
    for (int i = 0; i < mapData.table.segmentCount; i++) {
      Book.SegmentInfo section = mapData.segments[i];
      if (section.shortB != 0) {
        sfidCount += section.flags;
      }
    }

    int sum = 0;
    // Total height is one header row, one row per frame, one item per section, one small row per
    // open track and the header icon offset; centerScroll then fits it to viewHeight.
    sum += rowHeight +
           mapData.table.frameCount * rowHeight;
    sum += mapData.table.segmentCount * itemHeight;
    sum += sfidCount * smallItemHeight;
    sum += iconOffset;

    screen.scrollY = sum;

    screen.centerScroll(1, screen.scrollY, viewHeight, false);
  }

  /* Callback for touch events. */
  void handleTouch(TouchEvent e) {
    TouchEvent.Point2 pt = e.position;

    int posX = pt.posX;
    int posY = pt.posY;
    int sfid = 0;

    // A press highlights the hit item and may start a drag; the action itself waits for the
    // release.
    if (e.pressed == true) {
      sfid = screen.hitTest(posX, posY);
      if (sfid != 0) {
        screen.setHighlight(sfid);
        // Presses right of the cover, in the animated secondary view or on its area 1503, scroll
        // state 5; list presses scroll state 1; map presses scroll both axes 2 and 3.
        if ((screen.animReverse == true ||
             sfid == 1503) && posX > screen.coverWidth) {
          /* Start drag in secondary screen. */
          screen.beginDrag(5, posY);
        } else if (screen.expanded == true &&
                   (sfid == 1502 ||
                    (posY > topY && posY < bottomY))) {
          /* Start drag in the list. */
          screen.beginDrag(1, posY);
        } else if (sfid == 1501 ||
                   (posY > topY && posY < bottomY)) {
          /* Start drag in the map. */
          screen.beginDrag(2, posX);
          screen.beginDrag(3, posY);
        }
        return;
      }
    }
    // Motion beyond dragThreshold from the drag start turns the press into a drag and clears the
    // highlight, so the release then triggers no click.
    if (e.moved == true) {
      ScrollState mhor = screen.scrolls[2];
      ScrollState mver = screen.scrolls[3];
      if (screen.animReverse == true) {
        /* Drag or cancel drag in secondary screen. */
        ScrollState lhor = screen.scrolls[5];
        if (lhor.pressed == true || (posX > screen.coverWidth &&
            Math.abs(posY - lhor.position - lhor.length) > screen.dragThreshold)) {
          screen.dragScroll(5, posY);
          screen.setHighlight(0);
        }
      } else if (screen.expanded == true) {
        /* Drag or cancel drag in the list. */
        ScrollState sver = screen.scrolls[1];
        if (sver.pressed == true || (posY > topY &&
            posY < bottomY && Math.abs(posY - sver.position - sver.length) > screen.dragThreshold)) {
          screen.dragScroll(1, posY);
          screen.setHighlight(0);
        }
      } else if (mhor.pressed == true ||
                 mver.pressed == true ||
                 (posY > topY &&
                  posY < bottomY &&
                  (Math.abs(posX - mhor.position - mhor.length) >
                   screen.dragThreshold ||
                   Math.abs(posY - mver.position - mver.length) >
                   screen.dragThreshold))) {
        /* Drag or cancel drag in the map. */
        screen.dragScroll(2, posX);
        screen.dragScroll(3, posY);
        screen.setHighlight(0);
      }
    } else if (e.released == true) {
      /* Continue or commit drag event. */
      if (screen.scrolls[1].pressed == true) {
        screen.releaseDrag(1, e);
      }
      if (screen.scrolls[2].pressed == true) {
        screen.releaseDrag(2, e);
      }
      if (screen.scrolls[3].pressed == true) {
        screen.releaseDrag(3, e);
      }
      if (screen.scrolls[5].pressed == true) {
        screen.releaseDrag(5, e);
      }

      sfid = screen.hitTest(posX, posY);
      // A click fires only when the release hits the same id that the press highlighted.
      if (sfid != 0 && sfid == screen.getHighlight()) {
        switch (sfid) {
        case 1: /* Back */
          screen.goBack();
          break;
        case 2: /* Switch between map and list display. */
          {
            boolean wasExpanded = screen.expanded;
            screen.expanded = !wasExpanded;
            // Opening the list starts the map fade at 0.9, so render dims it from there.
            if (!wasExpanded) {
              fadeLevel = 0.9f;
            }
            sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
          }
          break;
        case 3: /* Favorites */
          screen.navigate(PictureViewScreen.ViewState.FavoritesState,
              PictureViewScreen.Transition.Fade);
          screen.fadeStarted = true;
          sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
          break;
        case 4: /* Settings */
          screen.navigate(PictureViewScreen.ViewState.OptionsState,
              PictureViewScreen.Transition.Fade);
          screen.fadeStarted = true;
          sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
          break;
        case 6:
          screen.stopAnim();
          screen.fadeStarted = true;
          sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
          break;
        case 7: /* Share button */
          screen.pendingAction =
            PictureViewScreen.ClickAction.shareApp;
          break;
        case 10:
        case 11:
        case 12: /* Universal labels: open the map of the chosen frame. */
          {
            // Ids 10 to 12 become 1 to 3, the selectedMapItem form of frames 0 to 2.
            screen.pendingSelection = sfid - 9;
            if (screen.expanded && screen.selectedMapItem != 0) {
              // When already in a frame's list view the change is staged by hand with a short fade
              // instead of a full navigate, and the info text height is reset.
              screen.fadeLevel = 0.07f;
              screen.transition = PictureViewScreen.Transition.Fade;
              screen.prevView = PictureViewScreen.ViewState.MapState;
              textPainter.textBuffers[TextRenderer.TextBufferIndex.InfoText.ordinal()].height = 0;
            } else {
              screen.navigate(PictureViewScreen.ViewState.MapState,
                  PictureViewScreen.Transition.Fade);
            }
            screen.fadeStarted = true;
            sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
          }
          break;
        case 600: /* Online map button. */
          screen.pendingAction =
            PictureViewScreen.ClickAction.onlineMapPOI;
          break;
        case 601: /* Phone button */
          screen.pendingAction =
            PictureViewScreen.ClickAction.callPOI;
          break;
        case 602: /* Online webpage button */
          screen.pendingAction =
            PictureViewScreen.ClickAction.webSafariPOI;
          break;
        case 603: /* eMail button. */
          screen.pendingAction =
            PictureViewScreen.ClickAction.mail2POI;
          break;
        default:
          {
            // Ids 20 to 119 are section labels: in the list they toggle the track list and force a
            // height recompute; on the map they open the section.
            if (sfid >= 20 && sfid < 120) {
              int radioIndex = sfid - 20;
              /* A section label has been pressed. */
              if (screen.expanded == true) {
                /* Open or close the track list of the section. */
                Book.SegmentInfo lhs = mapData.segments[radioIndex];
                lhs.shortB = (short) (lhs.shortB != 0 ? 0 : 1);
                screen.scrollY = 0;
                sound.playSoundEffect(SoundPlayer.SoundEffect.TapSfx);
              } else {
                screen.openContent(radioIndex, -1, true);
              }
            } else if (sfid >= 120 && sfid < 600) {
              int radioIndex = sfid / 4 - 120;
              /* A track of a section has been clicked. */
              int radioItem = sfid % 4;

              // A remainder of 0 is passed as -1 to openContent.
              if (radioItem == 0) { radioItem = -1; }
              screen.openContent(radioIndex, radioItem, true);
            }
          }
          break;
        }
      }
      /* Unset pressing. */
      screen.setHighlight(0);
    }
  }

  /* Initialises the renderer and its dimensions. */
  void setup(PictureViewScreen screen, GlSpriteRenderer graphics, TextRenderer textPainter, Book mapData, SoundPlayer sound) {
    this.graphics = graphics;
    this.textPainter = textPainter;
    this.screen = screen;
    this.mapData = mapData;
    this.sound = sound;
    // All spacings are multiples of the screen scale, so the layout grows with pixel density.
    density = screen.scale;
    gap = 5 * density;
    padding = 6 * density;
    bigGap = 20 * density;
    scrolling = false;
    fadeLevel = 1.0f;
    // The header icon offset is half a map icon plus 6 units, so the first row's centred icon
    // stays clear of the top edge.
    iconOffset = (graphics.spriteHeight(GfxId.mapIcon1.ordinal()) / 2) + (6 * density);
    rowHeight = graphics.spriteHeight(GfxId.mapIcon1.ordinal()) + 5 * density;
    itemHeight = graphics.spriteHeight(GfxId.contType1.ordinal()) + 5 * density;
    smallItemHeight = graphics.spriteHeight(GfxId.blueLabelSmallLeft.ordinal()) + 5 * density;
    // computeLayout runs last because it reads rowHeight and density set above.
    computeLayout();
  }
}
