/*
 * Draws a scrollable list of favourites for the current tier, each row holding a framed thumbnail,
 * a title, a subtitle, a share button and a play button, with an optional share popup of three
 * options on top. bind computes the scaled sizes and calls layout, which places the list band
 * between the top box and the bottom buttons and hides the popup. Every draw clears and re-adds
 * the touch rectangles and takes the list offset from the screen's scroll slot 7. onTouch pairs a
 * press with a release through the screen's highlight id, drags the list when the finger moves,
 * and hands each choice to the screen through fields such as pendingAction and contentIndex or
 * through navigate.
 */
package app.audio;

public class FavoritesPanel {
    private GlSpriteRenderer graphics;
    private TextRenderer text;
    private PictureViewScreen screen;
    private Book data;
    private SoundPlayer sound;
    int scale;
    int rightEdge;
    int playX;
    /**
     * Used as the width of the share popup bar.
     */
    int popupHeight;
    int gap;
    int mailIconSpan;
    int mailButtonWidth;
    int rowStep;
    /**
     * Width of the thumbnail column; thumbnails start at this width and shrink only when too tall.
     */
    float popupWidth;
    /**
     * Tallest a thumbnail may be: the row box height minus 6 * scale.
     */
    float maxWidth;
    /**
     * While true, draw overlays the popup, and onTouch neither starts nor continues list drags.
     */
    public boolean popupVisible;
    int listTop;
    int listBottom;
    int listHeight;
    /**
     * Share button rectangle that the popup hangs under. draw sets it only while a share button is
     * highlighted, so after the release it still holds the button that was pressed.
     */
    Rect2 popupRect = new Rect2(0, 0, 0, 0);

    void draw() {
        // A scroll position of zero counts as not yet set, so it is recomputed from the number of
        // favourites.
        if (screen.scrollPosition == 0) {
            resetScroll();
        }
        screen.updateScroll(7);
        screen.clearTouches();
        graphics.drawStretchedXY(GfxId.menuBackground.ordinal(), 0, 0, screen.screenWidth, screen.screenHeight, 1);
        Rect2 listRect = new Rect2(0, listTop, screen.screenWidth, listHeight);
        // Zone 1502 spans the whole list band, so a press anywhere in it can start a drag.
        screen.addTouchRect(1502, listRect);
        int left = scale * 6;
        // The first row's top follows the scroll length of slot 7, plus a 6 * scale margin below
        // listTop.
        int top = (int) (screen.scrolls[7].length + scale * 6 + listTop);
        int width = scale * 6;
        int langId = data.header.languageSizes[screen.options.selected];
        // Hit ids per row: i + 100 opens the share popup, i + 10 plays the entry.
        for (int i = 0; i < screen.favoriteList.count; ++i) {
            int selected = screen.favorites[i].sectionId;
            // Only favourites whose section matches the current tier are drawn, and only drawn
            // rows advance top, so skipped entries leave no gap.
            if (selected == screen.tier) {
                graphics.drawThreePartBar(GfxId.boxFavLeft.ordinal(), left, top, rightEdge, 1);
                int thumb = GfxId.thumb0.ordinal()+screen.favorites[i].pageId;
                float aspect = (float)graphics.spriteHeight(thumb) / (float)graphics.spriteWidth(thumb);
                int picWidth = (int)popupWidth, picHeight;
                // The thumbnail fits the column unless that would make it too tall. Example:
                // column 78, maxWidth 80, thumb 100x120 (aspect 1.2): 78 * 1.2 = 93.6 > 80, so the
                // width becomes 66 and the height 79.
                if (picWidth * aspect > maxWidth)
                    picWidth = (int)(maxWidth / aspect);
                picHeight = (int)(picWidth * aspect);
                int picLeft = (int)(left + scale * 2 + (popupWidth - picWidth)/2);
                int picBot = (int)(top + scale * 3 + (maxWidth - picHeight)/2);
                // The frame adds one corner sprite's size on each side of the picture.
                Rect2 picRect = new Rect2(picLeft-graphics.spriteWidth(GfxId.picBoxTopLeft.ordinal()), picBot-graphics.spriteHeight(GfxId.picBoxTopLeft.ordinal()), picWidth+graphics.spriteWidth(GfxId.picBoxTopLeft.ordinal())*2, picHeight+graphics.spriteHeight(GfxId.picBoxTopLeft.ordinal())*2);
                graphics.drawBoxWithBorders(picRect, GfxId.picBoxTopLeft, false, GlSpriteRenderer.Align.BottomNormal, 1);
                graphics.drawSpriteFitWidth(thumb, picLeft, picBot, picWidth, 1);
                int headerX = (int)(left + popupWidth + scale * 2);
                int headerWidth = (int)(rightEdge - popupWidth - graphics.spriteWidth(GfxId.boxFavLeft.ordinal()));
                int headerY = top;
                int headerHeight = graphics.spriteHeight(GfxId.boxFavLeft.ordinal()) / 2;
                Rect2 headerRect = new Rect2(headerX, headerY, headerWidth, headerHeight);
                graphics.drawThreePartBar(GfxId.labelFavLeft.ordinal(), headerX, headerY, headerWidth, 1);
                Book.SegmentInfo segment = data.segments[screen.favorites[i].pageId];
                text.drawAligned(0, segment.primary[langId], headerRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.Segoe, GlSpriteRenderer.Color.White.ordinal(), 1, false);
                headerRect.top += headerRect.height;
                text.drawAligned(0, data.frames[segment.secondCount].leftTable[langId], headerRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeItalic, GlSpriteRenderer.Color.Black.ordinal(), 1, false);
                headerRect.top -= headerRect.height;
                // headerRect is reused as the share button's rectangle, placed after the measured
                // title plus a 6 * scale gap. It is pulled back when it would pass the right
                // margin.
                headerRect.left += (float)(text.measureLine(segment.primary[langId], GlSpriteRenderer.Font.Segoe) + width);
                headerRect.top = headerY + (int) (headerRect.height - graphics.spriteHeight(GfxId.shareButtonWhite.ordinal())) / 2;
                headerRect.width = graphics.spriteWidth(GfxId.shareButtonWhite.ordinal());
                headerRect.height = graphics.spriteHeight(GfxId.shareButtonWhite.ordinal());
                if (headerRect.left + headerRect.width > screen.screenWidth - width)
                    headerRect.left = screen.screenWidth - width - headerRect.width;
                graphics.drawSprite(GfxId.shareButtonWhite.ordinal(), headerRect.left, headerRect.top);
                if (screen.getHighlight() == i+100) {
                    // headerRect is a new object for each row, so later rows do not move the
                    // stored rectangle.
                    popupRect = headerRect;
                    graphics.drawSprite(GfxId.iconHighlight.ordinal(), headerRect.left + headerRect.width / 2, headerRect.top + headerRect.height / 2);
                }
                // The play button rests 6 * scale above the bottom of the row box, at the x fixed
                // by layout.
                int buttonY = top + graphics.spriteHeight(GfxId.boxFavLeft.ordinal()) - graphics.spriteHeight(GfxId.playSmallIcon.ordinal()) - width;
                graphics.drawSprite(GfxId.playSmallIcon.ordinal(), playX, buttonY);
                Rect2 buttonRect = new Rect2(playX, buttonY, graphics.spriteWidth(GfxId.playSmallIcon.ordinal()), graphics.spriteHeight(GfxId.playSmallIcon.ordinal()));
                if (screen.getHighlight() == i+10)
                    graphics.drawSprite(GfxId.iconHighlight.ordinal(), buttonRect.left + buttonRect.width / 2, buttonRect.top + buttonRect.height / 2);
                // Rows that start at or below listBottom get no touch zones, so rows below the
                // band cannot be tapped.
                if (top < listBottom) {
                    screen.addTouchRect(i+100, headerRect);
                    screen.addTouchRect(i+10, buttonRect);
                }
                top += rowStep;
            }
        }
        screen.drawScrollBar(7, screen.scrollPosition, listRect, GfxId.scrollBarLeftV1);
        screen.drawTitle(StringId.FavoritesStr, null, null, false, false, true);
        int[] icons = new int[2];
        int[] states = new int[1];
        icons[0] = graphics.backButtonSprite;
        icons[1] = -1;
        states[0] = 1;
        screen.drawList(icons, states, true);
        // The popup is drawn last because drawPopup clears the list's touch zones and adds its
        // own.
        if (popupVisible)
            drawPopup();
    }

    void drawPopup() {
        screen.drawBackdrop();
        screen.clearTouches();
        // Zone 400 covers the whole screen; onTouch closes the popup when it is tapped.
        screen.addTouch(400, 0, 0, screen.screenWidth, screen.screenHeight);
        float tipX = popupRect.left + (popupRect.width - graphics.spriteWidth(GfxId.popupTip.ordinal())) / 2;
        // The tip is centred under the share button but kept 16 * scale from the right edge.
        if (tipX + graphics.spriteWidth(GfxId.popupTip.ordinal()) > screen.screenWidth - 8 * scale * 2)
            tipX = screen.screenWidth - 8 * scale * 2 - graphics.spriteWidth(GfxId.popupTip.ordinal());
        float tipY = popupRect.top + popupRect.height;
        graphics.drawSprite(GfxId.popupTip.ordinal(), tipX, tipY);
        // The bar is centred on the share button and clamped so it ends at or before the screen's
        // right edge.
        float popupX = popupRect.left + (popupRect.width - popupHeight) / 2;
        if (popupX + popupHeight > screen.screenWidth)
            popupX = screen.screenWidth - popupHeight;
        float popupY = tipY + graphics.spriteHeight(GfxId.popupTip.ordinal());
        graphics.drawThreePartBar(GfxId.popupLeft.ordinal(), popupX, popupY, popupHeight, 1);
        // Centres three buttons and two gaps in the bar. At scale 1: 3 * 38 + 2 * 6 = 126 inside
        // 160, so the first button starts 17 pixels in.
        float buttonX = popupX + (popupHeight - (mailButtonWidth * 3 + gap * 2)) / 2;
        float buttonY = popupY + (graphics.spriteHeight(GfxId.popupLeft.ordinal()) - mailIconSpan)/2;
        Rect2 buttonRect = new Rect2((int)buttonX, (int)buttonY, mailButtonWidth, mailIconSpan);
        for (int i = 0; i < 3; ++i) {
            // Each icon is centred in its slot, and onTouch maps zones 30, 31 and 32 to the three
            // share actions.
            float offsetX = (buttonRect.width - graphics.spriteWidth(GfxId.mailIcon.ordinal()+i))/2;
            float offsetY = (buttonRect.height - graphics.spriteHeight(GfxId.mailIcon.ordinal()+i))/2;
            graphics.drawSprite(GfxId.mailIcon.ordinal()+i, buttonRect.left + offsetX, buttonRect.top + offsetY);
            if (screen.getHighlight() == 30 + i)
                graphics.drawSprite(GfxId.iconHighlight.ordinal(), buttonRect.left + buttonRect.width / 2, buttonRect.top + buttonRect.height / 2);
            screen.addTouchRect(30 + i, buttonRect);
            buttonRect.left += buttonRect.width + gap;
        }
    }

    void layout() {
        rightEdge = screen.screenWidth - 12 * scale;
        playX = screen.screenWidth - graphics.spriteWidth(GfxId.playSmallIcon.ordinal()) - 14 * scale;
        // The list band runs from below the top box to above the bottom button, each inset by
        // bottomPad.
        listTop = graphics.spriteHeight(graphics.boxTopSprite) + screen.bottomPad;
        listBottom = screen.screenHeight - screen.bottomPad - graphics.spriteHeight(graphics.playButtonSprite);
        listHeight = listBottom - listTop;
        popupVisible = false;
    }

    void bind(PictureViewScreen screen_, GlSpriteRenderer graphics_, TextRenderer text_, Book data_, SoundPlayer sound_) {
        graphics = graphics_;
        text = text_;
        screen = screen_;
        data = data_;
        sound = sound_;

        scale = screen.scale;
        popupHeight = 160 * scale;
        gap = 6 * scale;
        mailIconSpan = graphics.spriteHeight(GfxId.mailIcon.ordinal())*2;
        mailButtonWidth = 38 * scale;
        rowStep = graphics.spriteHeight(GfxId.boxFavLeft.ordinal()) + 5*scale;
        popupWidth = 78*scale;
        maxWidth = graphics.spriteHeight(GfxId.boxFavLeft.ordinal())-6*scale;
        layout();
    }

    void resetScroll() {
        // The content length is one rowStep per favourite plus 11 * scale of margins, counting
        // every favourite, not only those in the current tier. Example: rowStep 91, 4 favourites,
        // scale 1 gives 364 + 11 = 375.
        screen.scrollPosition = rowStep * screen.favoriteList.count + 6*scale + 5*scale;
        screen.centerScroll(7, screen.scrollPosition, listHeight, false);
    }

    void saveScroll() {
        // Publishes the list band to the screen, passing its height through maxDisplayWidth and
        // its top through contentTop.
        screen.maxDisplayWidth = listHeight;
        screen.contentTop = listTop;
    }

    void onTouch(TouchEvent event) {
        int x = event.position.posX, y = event.position.posY;
        if (event.pressed) {
            int zone = screen.hitTest(x, y);
            if (zone != 0) {
                screen.setHighlight(zone);
                // A press starts a drag only while the popup is hidden and the press is on the
                // list zone or inside the band's vertical range. The zone stays highlighted, so a
                // tap without movement can still fire.
                if (!popupVisible && (zone == 1502 || y > listTop && y < listBottom))
                    screen.beginDrag(7, y);
                return;
            }
        }
        if (event.moved) {
            ScrollState scrollState = screen.scrolls[7];
            // Movement becomes a drag once the scroll is already pressed, or once the finger is
            // more than dragThreshold from position plus length. Clearing the highlight keeps the
            // release from also counting as a tap.
            if (!popupVisible && (scrollState.pressed || (y > listTop && y < listBottom && Math.abs(y - scrollState.position - scrollState.length) > screen.dragThreshold))) {
                screen.dragScroll(7, y);
                screen.setHighlight(0);
            }
        } else if (event.released) {
            // A drag is finished with the release event before the tap check; since dragging
            // cleared the highlight, no action follows.
            if (screen.scrolls[7].pressed)
                screen.moveDrag(7, event);
            int zone = screen.hitTest(x, y);
            if (zone != 0 && zone == screen.getHighlight()) {
                if (zone == 1) {
                    screen.goBack();
                } else if (zone == 400) {
                    popupVisible = false;
                } else if (zone >= 30 && zone <= 32) {
                    // Zones 30-32 pick consecutive ClickAction values starting at
                    // shareContentMail.
                    screen.pendingAction = PictureViewScreen.ClickAction.values()[PictureViewScreen.ClickAction.shareContentMail.ordinal()+zone-30];
                } else if (zone >= 100 && zone < data.table.segmentCount+100) {
                    // A share tap opens the popup and records that favourite's page in
                    // contentIndex.
                    popupVisible = true;
                    screen.fadeLevel = 0.07f;
                    screen.contentIndex = screen.favorites[zone-100].pageId;
                    sound.playSoundEffect(SoundPlayer.SoundEffect.TapSfx);
                } else if (zone >= 10 && zone < data.table.segmentCount+10) {
                    // A play tap fades to the content view, loads the favourite's section, sets
                    // its title and queues a log event.
                    screen.navigate(PictureViewScreen.ViewState.ContentState, PictureViewScreen.Transition.Fade);
                    screen.fadeStarted = true;
                    sound.playSoundEffect(SoundPlayer.SoundEffect.FadeMenuSfx);
                    int index = screen.favorites[zone-10].pageId;
                    screen.loadSection(index, -1, true);
                    screen.titleText = screen.contentTitles[index];
                    screen.logKey = "Contenuto";
                    screen.pendingLog = PictureViewScreen.LogEvent.openedContentDetail;
                }
            }
            screen.setHighlight(0);
        }
    }
}
