/*
 * Draws a language-choice screen with one download button per language and turns taps on those
 * buttons into download requests. bind must run first: it stores the renderer, screen and book,
 * derives spacing from scale, and calls layout to set startX, which draw relies on. Each draw
 * rebuilds the screen's touch rectangles, and onTouch pairs a press with a release on the same
 * rectangle through the screen's highlight id, then leaves the result in screen.pendingAction.
 */
package app.audio;

public class DownloadPanel {
    private GlSpriteRenderer graphics;
    private TextRenderer text;
    private PictureViewScreen screen;
    private Book data;
    int scale;
    int spacing;
    int startX;

    void draw() {
        screen.clearTouches();
        graphics.drawStretchedXY(GfxId.menuBackground.ordinal(), 0, 0, screen.screenWidth, screen.screenHeight, 1);
        Book.DataHeader header = data.header;
        int titleId = header.languageSizes[screen.options.selected];
        screen.drawTitle(null, header.primaryTable[titleId], null, false, false, true);
        // Centres the button row vertically: the height left after the big button, the box top and
        // the language icon is halved, then shifted down by the box top height.
        int top = screen.screenHeight - graphics.spriteHeight(GfxId.playButtonBig.ordinal());
        top -= graphics.spriteHeight(graphics.boxTopSprite)+graphics.spriteHeight(GfxId.englishButton.ordinal());
        top /= 2;
        top += graphics.spriteHeight(graphics.boxTopSprite);
        int sprite = GfxId.playButtonBig.ordinal();
        for (int i = 0; i < header.languageCount; ++i) {
            // Each button has hit id 20 + index, and offset is 1 only for the pressed button,
            // which selects the highlighted sprite variants below.
            int offset = screen.getHighlight() == i+20 ? 1 : 0;
            int buttonLeft = startX + i * (spacing + graphics.spriteWidth(sprite));
            Rect2 rect = new Rect2(buttonLeft, top, graphics.spriteWidth(sprite), graphics.spriteHeight(sprite));
            int iconDy = 0;
            if (scale == 3)
                iconDy = -scale * 6;
            // Language icons sit three sprites apart, so language i uses englishButton + 3i, plus
            // 1 while highlighted.
            graphics.drawSprite(GfxId.englishButton.ordinal()+i*3+offset, buttonLeft + rect.width / 2, top + rect.height / 2 + iconDy);
            graphics.drawSpriteAlpha(GfxId.downloadButton.ordinal()+offset, buttonLeft + graphics.spriteWidth(sprite)/2, top + graphics.spriteHeight(sprite)/2 + 3 * scale, 0.9f);
            screen.addTouchRect(i + 20, rect);
            // Chooses the label sprite without a branch: offset 0 yields blueLabelSmallLeft,
            // offset 1 yields blueLabelSmallHLeft.
            int labelSprite = GfxId.blueLabelSmallLeft.ordinal() * (1-offset) + GfxId.blueLabelSmallHLeft.ordinal() * offset;
            int labelWidth = text.measureBuffer(StringId.EnglishStr.ordinal()+i, GlSpriteRenderer.Font.SegoeSmall);
            labelWidth += 8 * scale;
            float dx = rect.left + (rect.width - labelWidth)/2;
            float dy = rect.top + rect.height - graphics.spriteHeight(labelSprite) + scale;
            graphics.drawThreePartBar(labelSprite, (int)dx, (int)dy, labelWidth, 0.7f);
            int textOffset;
            // Moves the label text down by 4 pixels at scale 3 or 2 and by 2 at scale 1; any other
            // scale moves it up by scale.
            if (scale == 3) textOffset = 4;
            else if (scale == 2) textOffset = scale * 2;
            else if (scale == 1) textOffset = 2;
            else textOffset = -scale;
            rect.top += textOffset;
            text.drawAligned(StringId.EnglishStr.ordinal()+i, null, rect, TextRenderer.Alignment.CenterBottom, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1, false);
        }
        if (screen.downloading)
            screen.drawPopup();
    }

    void layout() {
        // Centres the row as if it had two gaps, i.e. three buttons. With width 480, scale 1
        // (spacing 10), button width 100 and three languages: (480 - 20 - 300) / 2 = 80.
        startX = (screen.screenWidth - spacing * 2 - graphics.spriteWidth(GfxId.playButtonBig.ordinal()) * data.header.languageCount)/2;
    }

    void bind(PictureViewScreen screen_, GlSpriteRenderer graphics_, TextRenderer text_, Book data_) {
        graphics = graphics_;
        text = text_;
        screen = screen_;
        data = data_;
        scale = screen.scale;
        spacing = 10 * scale;
        layout();
    }

    void onTouch(TouchEvent event) {
        int x = event.position.posX, y = event.position.posY;
        if (event.pressed) {
            int zone = screen.hitTest(x, y);
            if (zone != 0) {
                screen.setHighlight(zone);
                return;
            }
        }
        if (event.released) {
            int zone = screen.hitTest(x, y);
            // An action fires only when the release lands on the zone the press highlighted. Zone
            // 100 stops a download, and zones 20-22 start one for language 0-2. The highlight is
            // then cleared whether or not an action fired.
            if (zone != 0 && zone == screen.getHighlight()) {
                switch (zone) {
                    case 100:
                        screen.pendingAction = PictureViewScreen.ClickAction.downloadStop;
                        break;
                    case 20:
                    case 21:
                    case 22:
                        screen.fadeLevel = 0.07f;
                        screen.chosenLanguage = zone-20;
                        screen.pendingAction = PictureViewScreen.ClickAction.downloadStart;
                        break;
                }
            }
            screen.setHighlight(0);
        }
    }
}
