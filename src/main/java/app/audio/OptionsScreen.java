/*
 * Draws and drives a scrolling settings page with four sections: interface language, accessibility
 * switches, subtitle language and volume, plus a footer with version and credits. init stores the
 * shared collaborators and calls layout, which turns screen size and scale into positions, so init
 * must run before draw or handleTouch. Each frame, draw clears the touch rectangles on the shared
 * screen object and registers new ones with numeric ids while it paints. handleTouch hit-tests
 * those ids: a press highlights an id and may start a drag on scroll slot 5, and a move past the
 * threshold scrolls and clears the highlight. A release fires the action only if the finger is
 * still on the highlighted id; language switches go through changeLanguage.
 */
package app.audio;

public class OptionsScreen {
    /**
     * Collaborators set only in init; every other method dereferences them.
     */
    private GlSpriteRenderer graphics;
    private TextRenderer text;
    private PictureViewScreen menu;
    private Book resources;
    private SoundPlayer sound;
    /**
     * Width of the section header bars: they start at 5*scale and end 5*scale before the right
     * edge.
     */
    int contentWidth;
    /**
     * Visible height of the scrolling area between header and footer; used for the viewport touch
     * rectangle and for centerScroll.
     */
    int contentHeight;
    /**
     * Left edge of the volume row, centred: (screenWidth - volumeWidth) / 2.
     */
    int volumeX;
    int volumeWidth;
    int rowSpacing;
    int buttonSpacing;
    int leftMargin;
    /**
     * Gap between accessibility switch sprites; layout recomputes it when the switches do not fit
     * the screen.
     */
    int switchOffset;
    int switchStartX;
    int headerHeight;
    /**
     * Copied from screen.scale in init; every pixel offset on the page is a multiple of it.
     */
    int scale;
    /**
     * Touches at or below this y never start or continue a scroll unless they hit the viewport id.
     */
    int footerTop;
    /**
     * Indexed by LanguageType ordinal; init fills only the English, Italian and German slots, and
     * changeLanguage shows the entry as the title.
     */
    String[] languageNames = new String[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];

    /**
     * Content y starts at headerHeight + 6*scale plus the slot-5 scroll length, so scrolling
     * shifts every row. For example, headerHeight 100, scale 2 and length -40 put the first bar at
     * 72. Each later row adds its height plus rowSpacing.
     */
    void draw() {
        int backgroundX;
        // A limit of 0 means the content has not been measured yet, so it is measured and centred
        // once, on the first frame.
        if (this.menu.scrollLimit == 0) {
            this.updateScrollLimit();
        }

        this.menu.updateScroll(5);
        // Rectangles are cleared before any addTouchRect of this frame, so only items drawn now
        // can be hit.
        this.menu.clearTouches();
        // backgroundX first holds a sprite id and is reused as the left x of the header bars
        // below.
        backgroundX = GfxId.menuBackground.ordinal();
        this.graphics.drawStretchedXY(backgroundX, 0.0F, 0.0F, (float)this.menu.screenWidth, (float)this.menu.screenHeight, 1.0F);
        // Registering the whole viewport as 1502 lets handleTouch start a drag from empty space
        // between buttons.
        Rect2 viewportRect = new Rect2(0, this.headerHeight, this.menu.screenWidth, this.contentHeight);
        final int HIT_VIEWPORT = 1502;
        this.menu.addTouchRect(HIT_VIEWPORT, viewportRect);
        backgroundX = 5 * this.scale;
        int backgroundY = this.headerHeight + 6 * this.scale + (int)this.menu.scrolls[5].length;
        int barSpriteId = GfxId.grayLabelLeft.ordinal();
        this.graphics.drawThreePartBar(barSpriteId, (float)backgroundX, (float)backgroundY, (float)this.contentWidth, 1.0F);
        // Title text starts after the bar's left cap. The same rect is reused for later section
        // titles by changing only top.
        Rect2 titleRect = new Rect2(backgroundX + this.graphics.spriteWidth(barSpriteId), backgroundY, this.contentWidth, this.graphics.spriteHeight(barSpriteId));
        this.text.drawAligned(StringId.LanguageStr.ordinal(), null, titleRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        backgroundY += this.graphics.spriteHeight(barSpriteId) + this.rowSpacing;
        int buttonSpriteId = GfxId.playButtonBig.ordinal();
        int checkSpriteId = GfxId.checkMarkBig.ordinal();

        float scale_ofs;
        // language buttons, hit ids 20 + index
        for (int languageIndex = 0; languageIndex < this.resources.header.languageCount; ++languageIndex) {
            // 1 while this button is pressed; it selects the pressed sprite and the highlighted
            // label.
            int selectIndex = this.menu.getHighlight() == 20 + languageIndex ? 1 : 0;
            // Buttons step by sprite width plus buttonSpacing: with leftMargin 40, width 200 and
            // spacing 20, index 2 sits at 480.
            int x = this.leftMargin + (this.buttonSpacing + this.graphics.spriteWidth(buttonSpriteId)) * languageIndex;
            Rect2 hit = new Rect2(x, backgroundY, this.graphics.spriteWidth(buttonSpriteId), this.graphics.spriteHeight(buttonSpriteId));
            // At scale 3 the sprite is raised by 18 pixels; the hit rectangle stays where it is.
            int buttonTopOffset = this.scale == 3 ? -(6 * this.scale) : 0;
            // Each language owns three consecutive sprite ids from englishButton. The call adds
            // selectIndex and passes the hit box centre, so language 1 pressed uses englishButton
            // + 4.
            this.graphics.drawSprite(GfxId.englishButton.ordinal() + languageIndex * 3 + selectIndex, x + hit.width / 2.0F, backgroundY + hit.height / 2.0F + buttonTopOffset);
            // The current interface language gets a check mark and no touch rectangle, so tapping
            // it does nothing. Other languages register id 20 + index, and unavailable ones also
            // show a download overlay.
            if (this.menu.options.selected == languageIndex) {
                this.graphics.drawSprite(checkSpriteId, x + this.graphics.spriteWidth(GfxId.playButtonBig.ordinal()) - this.graphics.spriteWidth(checkSpriteId) + 8 * this.scale, this.graphics.spriteHeight(buttonSpriteId) + backgroundY - this.graphics.spriteHeight(checkSpriteId) - 14 * this.scale);
            } else {
                if (!this.resources.languages[languageIndex].available) {
                    this.graphics.drawSpriteAlpha(GfxId.downloadButton.ordinal() + selectIndex, x + this.graphics.spriteWidth(buttonSpriteId) / 2, this.graphics.spriteHeight(buttonSpriteId) / 2 + backgroundY + 3 * this.scale, 0.9F);
                }

                this.menu.addTouchRect(20 + languageIndex, hit);
            }

            int padding = 8 * this.scale;
            // Because selectIndex is 0 or 1, only one term survives: blueLabelSmallLeft when idle,
            // blueLabelSmallHLeft when pressed.
            int labelSprite = (selectIndex ^ 1) * GfxId.blueLabelSmallLeft.ordinal() + selectIndex * GfxId.blueLabelSmallHLeft.ordinal();
            // Label bar is the text width plus 8*scale, centred under the button, with its bottom
            // scale pixels below the hit box.
            int labelWidth = this.text.measureBuffer(StringId.EnglishStr.ordinal() + languageIndex, GlSpriteRenderer.Font.SegoeSmall) + padding;
            int labelY = (int)(hit.top + hit.height - (float)this.graphics.spriteHeight(labelSprite) + (float)this.scale);
            this.graphics.drawThreePartBar(labelSprite, (int)(hit.left + (hit.width - (float)labelWidth) / 2.0F), labelY, (float)labelWidth, 0.7F);
            // Text nudge per scale: 3 gives 4, 2 gives 4, 1 gives 2, and any other scale gives
            // -scale (4 gives -4). Moving top while height stays fixed shifts the bottom-aligned
            // text by that amount.
            scale_ofs = (float)(this.scale == 3 ? 4 : (this.scale == 2 ? 2 * this.scale : (this.scale == 1 ? 2 : -this.scale)));
            hit.top += scale_ofs;
            this.text.drawAligned(StringId.EnglishStr.ordinal() + languageIndex, null, hit, TextRenderer.Alignment.CenterBottom, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        }

        backgroundY += this.rowSpacing + this.graphics.spriteHeight(buttonSpriteId);
        int labelSpriteId = GfxId.grayLabelLeft.ordinal();
        this.graphics.drawThreePartBar(labelSpriteId, (float)backgroundX, (float)backgroundY, (float)this.contentWidth, 1.0F);
        // Only top changes, so every section title shares the first title's left edge and width.
        titleRect.top = (float)backgroundY;
        this.text.drawAligned(StringId.AccessibilityHelpersStr.ordinal(), null, titleRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        int accessibilityY = backgroundY + (this.graphics.spriteHeight(labelSpriteId) + this.rowSpacing);
        int switchSpriteId = GfxId.accessHelper1.ordinal();

        // accessibility switches, hit ids 10 + index
        for (int pos = 0; pos < PictureViewScreen.PrefSwitch.kNumSwitches.ordinal() - 1; ++pos) {
            int selected = this.menu.getHighlight() == 10 + pos ? 1 : 0;
            int switchX = this.switchStartX + (this.switchOffset + this.graphics.spriteWidth(switchSpriteId)) * pos;
            // Two sprites per switch from accessHelper1: 2*pos, plus 1 when pressed.
            this.graphics.drawSprite(pos * 2 + switchSpriteId + selected, switchX, accessibilityY);
            // The hit box is 5*scale wider on each side and 4*scale taller than the sprite.
            // Switches always register, because a tap toggles them.
            Rect2 hit = new Rect2(switchX - 5 * this.scale, accessibilityY, this.graphics.spriteWidth(switchSpriteId) + 10 * this.scale, this.graphics.spriteHeight(switchSpriteId) + 4 * this.scale);
            if (this.menu.options.switchStates[pos] != 0) {
                this.graphics.drawSprite(checkSpriteId, switchX + this.graphics.spriteWidth(switchSpriteId) - this.graphics.spriteWidth(checkSpriteId) - 2 * this.scale, this.graphics.spriteHeight(switchSpriteId) + accessibilityY - this.graphics.spriteHeight(checkSpriteId) - 10 * this.scale);
            }

            this.menu.addTouchRect(10 + pos, hit);
            // selectIndex here holds a label sprite id, picked with the same 0-or-1 arithmetic as
            // labelSprite above.
            int selectIndex = (selected ^ 1) * GfxId.blueLabelSmallLeft.ordinal() + selected * GfxId.blueLabelSmallHLeft.ordinal();
            int padding = 8 * this.scale;
            // SubtitlesStr + pos relies on the enum order SubtitlesStr, GeoLocationStr,
            // GeoFencingStr.
            int labelWidth = this.text.measureBuffer(StringId.SubtitlesStr.ordinal() + pos, GlSpriteRenderer.Font.SegoeSmall) + padding;
            int labelY = (int)(hit.top + hit.height - (float)this.graphics.spriteHeight(selectIndex) + (float)this.scale);
            this.graphics.drawThreePartBar(selectIndex, (int)(hit.left + (hit.width - (float)labelWidth) / 2.0F), labelY, (float)labelWidth, 0.7F);
            scale_ofs = (float)(this.scale == 3 ? 4 : (this.scale == 2 ? 2 * this.scale : (this.scale == 1 ? 2 : -this.scale)));
            hit.top += scale_ofs;
            this.text.drawAligned(StringId.SubtitlesStr.ordinal() + pos, null, hit, TextRenderer.Alignment.CenterBottom, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        }

        final int TIP_y_OFFSET = 5;
        int tipSpriteId = GfxId.subtitlesTip.ordinal();
        // Space is left above the next header bar so the tip sprite can sit with its bottom on the
        // bar's top. The tip is centred over the first switch column, 5 pixels lower at scale 4.
        int cursorY = accessibilityY + (this.rowSpacing + this.graphics.spriteHeight(switchSpriteId) + this.graphics.spriteHeight(tipSpriteId));
        this.graphics.drawThreePartBar(barSpriteId, (float)backgroundX, (float)cursorY, (float)this.contentWidth, 1.0F);
        this.graphics.drawSprite(tipSpriteId, this.switchStartX + (this.graphics.spriteWidth(switchSpriteId) - this.graphics.spriteWidth(tipSpriteId)) / 2, cursorY - this.graphics.spriteHeight(tipSpriteId) + (this.scale == 4 ? TIP_y_OFFSET : 0));
        titleRect.top = (float)cursorY;
        this.text.drawAligned(StringId.SubtitlesLanguageStr.ordinal(), null, titleRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        cursorY += this.graphics.spriteHeight(barSpriteId) + this.rowSpacing;

        // subtitle language buttons, hit ids 30 + index
        for (int subtitlesLang = 0; subtitlesLang < this.resources.header.languageCount; ++subtitlesLang) {
            int languageId = this.menu.getHighlight() == 30 + subtitlesLang ? 1 : 0;
            int languageX = this.leftMargin + (this.buttonSpacing + this.graphics.spriteWidth(buttonSpriteId)) * subtitlesLang;
            Rect2 hit = new Rect2(languageX, cursorY, this.graphics.spriteWidth(buttonSpriteId), this.graphics.spriteHeight(buttonSpriteId));
            // With the Subtiles switch off, the gray set is used, which has no pressed variant,
            // and no touch rectangles are added, so the row is inert.
            int buttonSprite = this.menu.options.switchStates[PictureViewScreen.PrefSwitch.Subtiles.ordinal()] != 0 ? GfxId.englishButton.ordinal() + subtitlesLang * 3 + languageId : GfxId.englishButtonGray.ordinal() + subtitlesLang * 3;
            int buttonTopOffset = this.scale == 3 ? -(6 * this.scale) : 0;
            this.graphics.drawSprite(buttonSprite, languageX + hit.width / 2.0F, cursorY + hit.height / 2.0F + (float)buttonTopOffset);
            if (this.menu.options.switchStates[PictureViewScreen.PrefSwitch.Subtiles.ordinal()] != 0) {
                // options.language is the subtitle language and options.selected the interface
                // language; changeLanguage sets both, ids 30+ set only this one.
                if (this.menu.options.language == subtitlesLang) {
                    this.graphics.drawSprite(checkSpriteId, languageX + this.graphics.spriteWidth(buttonSpriteId) - this.graphics.spriteWidth(checkSpriteId) + 8 * this.scale, this.graphics.spriteHeight(buttonSpriteId) + cursorY - this.graphics.spriteHeight(checkSpriteId) - 14 * this.scale);
                } else {
                    this.menu.addTouchRect(30 + subtitlesLang, hit);
                }
            }

            int padding = 8 * this.scale;
            int labelSprite = (languageId ^ 1) * GfxId.blueLabelSmallLeft.ordinal() + languageId * GfxId.blueLabelSmallHLeft.ordinal();
            int labelWidth = this.text.measureBuffer(StringId.EnglishStr.ordinal() + subtitlesLang, GlSpriteRenderer.Font.SegoeSmall) + padding;
            int labelY = (int)(hit.top + hit.height - (float)this.graphics.spriteHeight(labelSprite) + (float)this.scale);
            this.graphics.drawThreePartBar(labelSprite, (int)(hit.left + (hit.width - (float)labelWidth) / 2.0F), labelY, (float)labelWidth, 0.7F);
            scale_ofs = (float)(this.scale == 3 ? 4 : (this.scale == 2 ? 2 * this.scale : (this.scale == 1 ? 2 : -this.scale)));
            hit.top += scale_ofs;
            this.text.drawAligned(StringId.EnglishStr.ordinal() + subtitlesLang, null, hit, TextRenderer.Alignment.CenterBottom, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        }

        cursorY += this.rowSpacing + this.graphics.spriteHeight(buttonSpriteId);
        this.graphics.drawThreePartBar(barSpriteId, (float)backgroundX, (float)cursorY, (float)this.contentWidth, 1.0F);
        titleRect.top = (float)cursorY;
        this.text.drawAligned(StringId.VolumeStr.ordinal(), null, titleRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.White.ordinal(), 1.0F, false);
        int volumeY = cursorY + (this.graphics.spriteHeight(barSpriteId) + this.rowSpacing);
        int volumeBackId = GfxId.volumeBackLeft.ordinal();
        // The backing bar reaches one cap width past the volume row on each side: it starts at
        // volumeX - capWidth and is volumeWidth + 2*capWidth wide.
        this.graphics.drawThreePartBar(volumeBackId, (float)(this.volumeX - this.graphics.spriteWidth(volumeBackId)), (float)volumeY, (float)(this.volumeWidth + 2 * this.graphics.spriteWidth(volumeBackId)), 1.0F);
        int x = this.volumeX - this.graphics.spriteWidth(GfxId.volumeBackLeft.ordinal()) / 2;
        int volIconY = volumeY + this.scale;
        int muteSpriteId = GfxId.volume0.ordinal();
        // The mute icon uses its lit sprite (volume0 + 1) while pressed or when volumeLevel is 0.
        int muteState = this.menu.getHighlight() != 50 && this.menu.options.volumeLevel != 0 ? 0 : 1;
        this.graphics.drawSprite(muteSpriteId + muteState, (float)x, (float)volIconY);
        Rect2 muteRect = new Rect2(x, volIconY, this.graphics.spriteWidth(muteSpriteId), this.graphics.spriteHeight(muteSpriteId));
        final int HIT_VOLUME_MUTE = 50;
        this.menu.addTouchRect(HIT_VOLUME_MUTE, muteRect);
        x += this.graphics.spriteWidth(muteSpriteId);

        // volume steps, hit ids 51 + index
        for (int volIcon = 0; (float)volIcon < 6.0F; ++volIcon) {
            final int HIT_VOLUME_LVL0 = 51;
            int hitTarget = HIT_VOLUME_LVL0 + volIcon;
            int lit = this.menu.getHighlight() != hitTarget && this.menu.options.volumeLevel < volIcon + 1 ? 0 : 1;
            this.graphics.drawSprite(GfxId.volume1.ordinal() + lit, (float)x, (float)volIconY);
            int iconId = GfxId.volume1.ordinal();
            Rect2 volRect = new Rect2(x, volIconY, this.graphics.spriteWidth(iconId), this.graphics.spriteHeight(iconId));
            this.menu.addTouchRect(hitTarget, volRect);
            x += this.graphics.spriteWidth(iconId);
        }

        // Scroll bar, title, bottom list and footer are drawn after the scrolled rows, so they
        // come later in draw order.
        this.menu.drawScrollBar(5, this.menu.scrollLimit, viewportRect, GfxId.scrollBarLeftV1);
        this.menu.drawTitle(StringId.OptionsStr, null, null, false, false, true);
        int[] startTouchSprites = new int[]{this.graphics.backButtonSprite, -1};
        int[] touchCount = new int[]{1};
        this.menu.drawList(startTouchSprites, touchCount, true);
        // The version line is one leading tall and ends bottomPad/2 above the screen bottom.
        titleRect = new Rect2(4, this.menu.screenHeight - this.menu.bottomPad / 2 - this.graphics.metrics.leading, this.menu.screenWidth - 8, this.graphics.metrics.leading);
        this.text.drawAligned(StringId.VersionStr.ordinal(), null, titleRect, TextRenderer.Alignment.Left, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.Black.ordinal(), 1.0F, false);
        // pos is the room right of the centred play button plus 12: a screen 720 wide with a
        // 200-wide button gives 272. If the one-line credit fits, it is drawn right-aligned;
        // otherwise it is split over two lines, the first one leading higher.
        int pos = (this.menu.screenWidth - this.graphics.spriteWidth(this.graphics.playButtonSprite)) / 2 + 12;
        if (pos > this.text.measureBuffer(StringId.DesignedByAlbegorStr.ordinal(), GlSpriteRenderer.Font.SegoeSmall)) {
            titleRect = new Rect2(this.menu.screenWidth - pos, this.menu.screenHeight - this.menu.bottomPad / 2 - this.graphics.metrics.leading, pos, this.graphics.metrics.leading);
            this.text.drawAligned(StringId.DesignedByAlbegorStr.ordinal(), null, titleRect, TextRenderer.Alignment.Right, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.Black.ordinal(), 1.0F, false);
        } else {
            // credits do not fit on one line: split them over two
            titleRect = new Rect2(this.menu.screenWidth - pos, this.menu.screenHeight - this.menu.bottomPad / 2 - 2 * this.graphics.metrics.leading, pos, this.graphics.metrics.leading);
            this.text.drawAligned(StringId.DesignedByStr.ordinal(), null, titleRect, TextRenderer.Alignment.Right, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.Black.ordinal(), 1.0F, false);
            titleRect.top += (float)this.graphics.metrics.leading;
            this.text.drawAligned(StringId.AlbegorStr.ordinal(), null, titleRect, TextRenderer.Alignment.Right, GlSpriteRenderer.Font.SegoeSmall, GlSpriteRenderer.Color.Black.ordinal(), 1.0F, false);
        }

        // The popup is drawn last, after everything else on the page.
        if (this.menu.downloading) {
            this.menu.drawPopup();
        }
    }

    /**
     * Reads volumeWidth and buttonSpacing, so init must set them before calling this.
     */
    void layout() {
        this.contentWidth = this.menu.screenWidth - 10 * this.scale;
        this.volumeX = (this.menu.screenWidth - this.volumeWidth) / 2;
        this.rowSpacing = 3 * this.scale;
        int languages = GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal();
        // Centres kNumLanguageTypes buttons with two gaps: screen 720, spacing 20 and width 200
        // give (720 - 40 - 600) / 2 = 40.
        this.leftMargin = (this.menu.screenWidth - this.buttonSpacing * 2 - this.graphics.spriteWidth(GfxId.playButtonBig.ordinal()) * languages) / 2;
        this.switchOffset = 2 * this.scale;
        int spacingWidth = this.menu.screenWidth - 4 * this.scale;
        int switchItemWidth = this.graphics.spriteWidth(GfxId.accessHelper1.ordinal()) * (PictureViewScreen.PrefSwitch.kNumSwitches.ordinal() - 1);
        // Centres the bare sprite widths in the screen less 4*scale. Example: scale 2, screen 600
        // and three 220-wide switches give -34, so start becomes -24 and the offset (600 - 660) /
        // 2 + 24 = -6.
        this.switchStartX = (spacingWidth - switchItemWidth) / 2;
        if (this.switchStartX < 0) {
            this.switchStartX = -12 * this.scale;
            this.switchOffset = (this.menu.screenWidth - this.graphics.spriteWidth(GfxId.accessHelper1.ordinal()) * (PictureViewScreen.PrefSwitch.kNumSwitches.ordinal() - 1)) / 2 + 12 * this.scale;
        }

        // Header is the box top sprite plus bottomPad. Footer is the play button plus bottomPad
        // from the bottom, and the content height is what lies between them.
        this.headerHeight = this.graphics.spriteHeight(this.graphics.boxTopSprite) + this.menu.bottomPad;
        this.footerTop = this.menu.screenHeight - this.menu.bottomPad - this.graphics.spriteHeight(this.graphics.playButtonSprite);
        this.contentHeight = this.footerTop - this.headerHeight;
    }

    /**
     * Must run before any other method. It wires the collaborators, names three languages, sizes
     * the volume row and spacing, then calls layout.
     */
    void init(PictureViewScreen screen, GlSpriteRenderer renderer, TextRenderer textRenderer, Book voiceData, SoundPlayer player) {
        this.graphics = renderer;
        this.text = textRenderer;
        this.menu = screen;
        this.resources = voiceData;
        this.sound = player;
        this.languageNames[GlSpriteRenderer.LanguageType.English.ordinal()] = "English";
        this.languageNames[GlSpriteRenderer.LanguageType.Italian.ordinal()] = "Italian";
        this.languageNames[GlSpriteRenderer.LanguageType.German.ordinal()] = "German";
        this.scale = screen.scale;
        // Mute icon plus six step widths, minus 5*scale: widths 40 and 30 at scale 2 give 40 + 180
        // - 10 = 210.
        int volumeWidthBase = this.graphics.spriteWidth(GfxId.volume0.ordinal()) + this.graphics.spriteWidth(GfxId.volume1.ordinal()) * 6;
        this.volumeWidth = volumeWidthBase - 5 * this.scale;
        this.buttonSpacing = 10 * this.scale;
        this.switchOffset = 2 * this.scale;
        this.layout();
    }

    void updateScrollLimit() {
        // Sums the drawn content: four header bars, two language rows, the switch row, the volume
        // bar, nine row spacings and the 6*scale top offset. Adding a row in draw needs a matching
        // term here.
        int totalHeight = this.graphics.spriteHeight(GfxId.grayLabelLeft.ordinal()) * 4 + this.graphics.spriteHeight(GfxId.playButtonBig.ordinal()) * 2 + this.graphics.spriteHeight(GfxId.accessHelper1.ordinal()) + this.graphics.spriteHeight(GfxId.volumeBackLeft.ordinal()) + this.rowSpacing * 9 + 6 * this.scale;
        this.menu.scrollLimit = totalHeight + 5 * this.scale;
        // The limit adds a 5*scale bottom margin before centring against the visible
        // contentHeight.
        this.menu.centerScroll(5, this.menu.scrollLimit, this.contentHeight, true);
    }

    /**
     * Sets both the interface and subtitle language to id, then reloads texts, saves settings and
     * reloads the unit index. Any media player is released and cleared before contours for the new
     * language load. id also indexes languageNames for the title, so it must be below
     * kNumLanguageTypes.
     */
    void changeLanguage(int id) {
        this.menu.options.selected = id;
        this.menu.options.language = id;
        this.text.load(id);
        this.menu.saveSettings();
        this.resources.loadUnitIndex(id);
        if (this.sound.mediaPlayer != null) {
            this.sound.mediaPlayer.release();
            this.sound.mediaPlayer = null;
        }

        this.resources.loadContours(this.menu.currentSection, id, id);
        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
        this.menu.titleText = this.languageNames[id];
        this.menu.logKey = "Lingua";
        this.menu.pendingLog = PictureViewScreen.LogEvent.languageChanged;
    }

    void handleTouch(TouchEvent touch) {
        int x = touch.position.posX;
        int y = touch.position.posY;
        if (touch.pressed) {
            // A press on a registered id only highlights it. Drag starts only when not
            // downloading, and only on the viewport or between header and footer.
            int id = this.menu.hitTest(x, y);
            if (id != 0) {
                this.menu.setHighlight(id);
                if (!this.menu.downloading && (id == 1502 || y > this.headerHeight && y < this.footerTop)) {
                    this.menu.beginDrag(5, y);
                }
                // Returning here keeps the press from being handled again as a move or release.
                return;
            }
        }

        if (touch.moved) {
            // The drag condition compares y with position plus length, both taken from slot 5.
            ScrollState scrollStatus = this.menu.scrolls[5];
            // On a move, an active drag or a movement larger than dragThreshold becomes a scroll.
            // Selection is cleared, so no button fires.
            if (!this.menu.downloading && (scrollStatus.pressed || y > this.headerHeight && y < this.footerTop && Math.abs(y - scrollStatus.position - scrollStatus.length) > this.menu.dragThreshold)) {
                this.menu.dragScroll(5, y);
                this.menu.setHighlight(0);
            }
        } else if (touch.released) {
            ScrollState scrollStatus = this.menu.scrolls[5];
            if (scrollStatus.pressed) {
                // A release ends any drag before the tap is checked.
                this.menu.moveDrag(5, touch);
            }

            // Actions fire on a release event, and only if the finger is still over the pressed id.
            int id = this.menu.hitTest(x, y);
            if (id != 0 && id == this.menu.getHighlight()) {
                switch (id) {
                    case 1:
                        this.menu.goBack();
                        break;
                    case 10:
                        // 1 becomes 0 and any other value becomes 1, so a corrupt state turns on.
                        this.menu.options.switchStates[PictureViewScreen.PrefSwitch.Subtiles.ordinal()] = (byte)(this.menu.options.switchStates[PictureViewScreen.PrefSwitch.Subtiles.ordinal()] == 1 ? 0 : 1);
                        this.menu.saveSettings();
                        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
                        break;
                    case 11: {
                        // request the opposite of the current geolocation state
                        byte toggled = (byte)(this.menu.options.switchStates[PictureViewScreen.PrefSwitch.GeoLocation.ordinal()] == 1 ? 0 : 1);
                        // The switch state is not changed here, only a pending action is set. The
                        // index relies on the start action following geoLocationStop directly, so
                        // toggled 1 selects it.
                        this.menu.pendingAction = PictureViewScreen.ClickAction.values()[PictureViewScreen.ClickAction.geoLocationStop.ordinal() + toggled];
                        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
                        break;
                    }
                    case 12: {
                        // request the opposite of the current geofencing state
                        byte toggled = (byte)(this.menu.options.switchStates[PictureViewScreen.PrefSwitch.GeoFencing.ordinal()] == 1 ? 0 : 1);
                        this.menu.pendingAction = PictureViewScreen.ClickAction.values()[PictureViewScreen.ClickAction.geoFencingStop.ordinal() + toggled];
                        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
                        break;
                    }
                    case 20:
                    case 21:
                    case 22:
                        // Ids 20 to 22 become language index 0 to 2. An available language
                        // switches at once; otherwise the screen dims to 0.07, remembers the
                        // choice and requests a download.
                        id -= 20;
                        if (this.resources.languages[id].available) {
                            this.changeLanguage(id);
                        } else {
                            this.menu.fadeLevel = 0.07F;
                            this.menu.chosenLanguage = id;
                            this.menu.pendingAction = PictureViewScreen.ClickAction.downloadStart;
                        }
                        break;
                    case 30:
                    case 31:
                    case 32:
                        // Changes only the subtitle language and resets activeSegment to -1; the
                        // interface language stays.
                        this.menu.options.language = id - 30;
                        this.menu.saveSettings();
                        this.menu.activeSegment = -1;
                        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
                        break;
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        // Ids 50 to 56 request levels 0 to 6, and the stored level is what
                        // setVolume returns: tapping 53 stores setVolume(3).
                        this.menu.options.volumeLevel = this.sound.setVolume(id - 50);
                        this.menu.saveSettings();
                        this.sound.playSoundEffect(SoundPlayer.SoundEffect.SwitchSfx);
                        break;
                    case 100:
                        this.menu.pendingAction = PictureViewScreen.ClickAction.downloadStop;
                }
            }

            // Selection is cleared after every release, so sliding off a button cancels it.
            this.menu.setHighlight(0);
        }

    }
}
