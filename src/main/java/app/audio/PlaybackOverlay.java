/*
 * Draws the picture-viewing screen with its seek bar, subsegment tabs, caption and subtitle bars
 * and button row, and turns touches on them into seeking, bar moves, panning and button actions.
 * attach stores the collaborators and runs layout, which fixes every position from the screen
 * size. drawFrame then draws and registers numbered touch rectangles on the shared
 * PictureViewScreen, and onTouch hit-tests against the ids those rectangles carry. Drag state
 * lives in the shared scroll entries: index 0 serves the seek knob and both bars, 2 and 3 pan the
 * page, and 5 drags the side panel.
 */
package app.audio;

import app.audio.Book.Subsegment;
import app.audio.Book.SegmentInfo;
import app.audio.GlSpriteRenderer.Color;
import app.audio.GlSpriteRenderer.Font;
import app.audio.PictureViewScreen.ClickAction;
import app.audio.PictureViewScreen.PageSlot;
import app.audio.PictureViewScreen.PrefSwitch;
import app.audio.PictureViewScreen.Transition;
import app.audio.PictureViewScreen.ViewState;
import app.audio.SoundPlayer.SoundEffect;
import app.audio.TextRenderer.Alignment;
import app.audio.TextRenderer.TextBuffer;
import app.audio.TextRenderer.TextBufferIndex;

public class PlaybackOverlay {

	private GlSpriteRenderer renderer;
	private TextRenderer textRenderer;
	private PictureViewScreen state;
	private Book assets;
	private SoundPlayer sound;
	
	/**
	 * Scale step copied from state.scale in attach; the margins layout computes are multiples of
	 * it.
	 */
	int unit;
	int spotWidth, spotGap, labelY;
	/**
	 * Only layout sets these, so they go stale until layout runs again after the screen size,
	 * orientation or state.usedHeight change.
	 */
	int tipX, timelineY, bottomY, labelLeftX, audioLabelY, iconSize, knobY, volumeX, spotY, controlHeight, topOffset, bottomBound, viewHeight;
	/**
	 * Seek target taken from the knob while it is pressed or dragged; the release in onTouch
	 * multiplies it by 1000 and passes it to seekTo.
	 */
	float dragOffset = 0;
	/**
	 * Language column used to index every per-language array of texts, times and gains; drawFrame
	 * sets it, so it stays 0 until the first non-animated frame.
	 */
	int frameIndex;

	/**
	 * Turns a seek-bar x into a time. The touch, minus the grab offset in scroll 0, is clamped to
	 * the bar range set by setPosition and made relative to listY, becoming the knob offset
	 * audioOffset. That pixel offset then picks a tab rowHeight pixels wide and a place inside it:
	 * with rowHeight 100 and offset 250, row 2 and col 50 are used, and valuesA 30 with valuesB 20
	 * give 30 + 50 * 20 / 100 = 40. The result is kept at or above 0 and 0.1 below the segment's
	 * gain.
	 */
	float timeAt(int seekbarX)
	{
		ScrollState seekScroll = state.scrolls[0];
		float timeOffset = state.clamp((int)(seekbarX - seekScroll.position), seekScroll.startX, seekScroll.startY) - state.listY;
		
		state.audioOffset = timeOffset;
		seekScroll.pressed = true;
		
		int seg_row = (int)(timeOffset / state.rowHeight);
		int seg_col = (int)timeOffset % state.rowHeight;
		SegmentInfo seg = assets.segments[state.currentSection];
		Subsegment subseg = seg.subsegments[seg_row];
		
		return state.clamp(subseg.valuesA[frameIndex] + seg_col * subseg.valuesB[frameIndex] / state.rowHeight, 0.f, seg.gains[frameIndex] - 0.1f);
	}
	
	/**
	 * Moves the subtitle bar (align 0) or the caption bar (align 1). The finger y, minus the grab
	 * offset from dragSpot, is clamped to topOffset..bottomBound and stored as a fraction of
	 * viewHeight, so the bar keeps its relative place if the view is resized. With topOffset 100,
	 * viewHeight 800 and a clamped 500, the level is 0.5.
	 */
	void dragSlider(int align, int posY)
	{
		ScrollState seekScroll = state.scrolls[0];
		int position = (int)state.clamp((int)(posY - seekScroll.position), seekScroll.startX, seekScroll.startY);
		
		state.options.fadeLevels[align] = (float)(position - this.topOffset) / (float)this.viewHeight;
		seekScroll.pressed = true;
	}

	/**
	 * While an animation runs or reverses, only the saved back buffer and the cover are drawn and
	 * this method adds no touch rectangles. Otherwise the scrolls advance, the touch rectangles
	 * are rebuilt from scratch and the full overlay is drawn.
	 */
	void drawFrame()
	{
		// redraw from the saved back buffer
		if (state.animState != 0 || state.animReverse)
		{
			renderer.drawSpriteFlipped(GfxId.backBuffer.ordinal(), 0, 0, 1);
		
			state.poiInfo = assets.segments[state.currentSection].curve;
			state.drawCover(state.currentSection + 4);
		}
		else
		{
			state.updateScroll(2);
			state.updateScroll(3);
			state.clearTouches();
			
			// This has to happen before drawTimeline and drawControls, which index texts and times
			// with it.
			frameIndex = assets.header.languageSizes[state.options.selected];
			
			if (state.orientation == 1)
				renderer.drawStretchedXY(GfxId.blackBlock.ordinal(), 0, 0, state.screenWidth, state.screenHeight, 1);
			else
				renderer.drawStretchedXY(GfxId.menuBackground.ordinal(), 0, 0, state.screenWidth, state.screenHeight, 1);
			
			if (state.contentReady)
			{
				float length = state.scrolls[2].length;
				float length2 = state.scrolls[3].length;
				
				// hit area of the content view
				Rect2 rc = new Rect2(0, topOffset, state.screenWidth, viewHeight);
				// A press on id 1501 starts panning with scrolls 2 and 3 in onTouch.
				state.addTouchRect(1501, rc);
	
				drawTimeline(length, length2, state.zoomWidth, true);
				drawControls(true);
			}
		}
	}

	/**
	 * The bar's top comes from fadeLevels[1] and its left edge from origX, so a neighbour page's
	 * caption slides in together with that page.
	 */
	void drawCaption(float posX, float posY, float width, float height, float origX, int align, boolean enabled)
	{
		TextBuffer buf = textRenderer.textBuffers[align];
		// A first glyph index of -1 means the buffer holds no text; then neither the bar nor the
		// icon is drawn.
		if (buf.glyphs[0].index == -1)
			return;

		int h = (int)(topOffset + viewHeight * state.options.fadeLevels[1]);
		
		// the caption background and text are drawn only while toggled on
		if (state.options.flags != 0)
		{
			int posX2 = (int)origX;
			// The band spans a full screen width from the page origin and is as tall as the text
			// minus one unit; id 102 lets onTouch drag it.
			Rect2 rc2 = new Rect2(posX2, h, state.screenWidth, buf.height - unit);

			renderer.drawStretchedXY(GfxId.blackBlock.ordinal(), rc2.left, rc2.top, rc2.width, rc2.height, 0.7f);
			
			if (enabled) {
				state.addTouchRect(102, rc2);
			}
			
			Rect2 textRect = new Rect2(0, 0, state.screenWidth, state.screenHeight);

			textRenderer.drawGlyphs(h, posX2, textRect, align);
		}
		
		// The icon sits 25 units left of the page's right edge and is centred vertically on the
		// bar top. Its sprite id is offset by the flag, so the shown and hidden states use
		// different images.
		int posX4 = (int)origX + state.screenWidth - unit * 25;
		int posY4 = h - renderer.spriteHeight(GfxId.captionInfoIcon.ordinal()) / 2;
		renderer.drawSpriteAlpha(GfxId.captionInfoIcon.ordinal() + state.options.flags, posX4, posY4, 0.8f);
		
		if (enabled)
		{
			// The hit square begins half an icon width left of and above the icon and is two icon
			// widths across. For a 40 wide icon it reaches from x - 20 to x + 60, which is centred
			// on the icon horizontally.
			int inflate = renderer.spriteWidth(GfxId.captionInfoIcon.ordinal()) / 2;
			Rect2 rc3 = new Rect2(posX4 - inflate, posY4 - inflate, inflate * 4, inflate * 4);
			
			state.addTouchRect(20, rc3);
		}
	}
	
	/**
	 * scrollX and scrollY are the lengths of scrolls 2 and 3, and contentWidth is the zoomed page
	 * width. A neighbour page is drawn only when the horizontal scroll is pulled past an edge.
	 */
	void drawTimeline(float scrollX, float scrollY, float contentWidth, boolean enabled)
	{
		float offset1 = scrollY + topOffset;
		int viewWidth = state.screenWidth;
		
		float spanWidth, posX, posX1, fallbackX;
		
		// center the page if it is narrower than the screen
		if (contentWidth < viewWidth)
		{
			// A page 800 wide on a 1080 wide screen gets a 140 margin, and the span used for the
			// edge tests becomes the full screen width.
			posX = (viewWidth - contentWidth) / 2.0f;
			spanWidth = viewWidth;
			posX1 = scrollX + posX;
			fallbackX = posX1;
		}
		else
		{
			posX1 = scrollX;
			spanWidth = contentWidth;
			posX = 0;
			fallbackX = 0;
		}

		if (state.orientation == 0)
			renderer.drawSpriteFitWidth(GfxId.shadowBottom.ordinal(), posX1, state.imageRatio * contentWidth + offset1 - 1, contentWidth, 1);

		renderer.drawSpriteFitHeight(state.slots[1].spriteId, posX1, offset1, contentWidth, 1);

		// find out whether a neighbouring page is dragged into view
		float posX2, origX2;
		int scrollIdx;
		// A positive scrollX means the page is pulled right past its left edge. The previous page
		// (slot 0) shows only while the finger is still dragging, placed one screen plus the
		// bounce margin to the left.
		if (scrollX > 0)
		{
			if (state.scrolls[2].dragging)
			{
				posX2 = scrollX - state.screenWidth - state.bounceMargin;
				origX2 = posX2;
				scrollIdx = -1;
			}
			else
			{
				posX2 = origX2 = 0;
				scrollIdx = 0;
			}
		}
		else
		{
			float rightEdge = scrollX + spanWidth;
			// While the page's right end still reaches the screen's right edge, no neighbour is
			// shown and the caption origin falls back to the page origin: 0 for a wide page, or
			// the centred position for a narrow one.
			if (!(rightEdge < state.screenWidth))
			{
				posX2 = origX2 = 0;
				posX1 = fallbackX;
				scrollIdx = 0;
			}
			else
			{
				// When the page is pulled past its right end, the caption origin follows the
				// overscroll. The next page (slot 2) appears one bounce margin after the right
				// edge, but only once the scroll has moved.
				posX1 = posX1 + spanWidth - state.screenWidth;
				if (state.scrolls[2].moved)
				{
					posX2 = state.bounceMargin + rightEdge;
					origX2 = posX2;
					scrollIdx = 1;
				}
				else
				{
					posX2 = origX2 = 0;
					scrollIdx = 0;
				}
			}
		}

		// draw the neighbouring page centered in the view
		PageSlot ts = state.slots[scrollIdx + 1];
		float slotWidth, slotHeight, posY2;
		// scrollIdx values -1, 0 and 1 select slots 0, 1 and 2. A neighbour keeps its own width,
		// is scale * width tall, and is centred in a screen-wide cell and in the view height.
		if (scrollIdx != 0)
		{
			slotWidth = ts.width;
			slotHeight = ts.scale * slotWidth;
			posX2 += (state.screenWidth - slotWidth) / 2.0f;
			posY2 = (this.viewHeight - slotHeight) / 2.0f + this.topOffset;
			
			if (state.orientation == 0)
				renderer.drawSpriteFitWidth(GfxId.shadowBottom.ordinal(), posX2, posY2 + slotHeight - 1, slotWidth, 1);
			
			renderer.drawSpriteFitHeight(ts.spriteId, posX2, posY2, slotWidth, 1);
		}
		else
			posY2 = slotWidth = slotHeight = 0;

		// The caption area never starts above the view top, even when the page is scrolled up past
		// it.
		float posY = offset1 < topOffset ? topOffset : offset1;

		float height = state.imageRatio * contentWidth;
		if (height > this.viewHeight)
			height = this.viewHeight;

		float width = contentWidth > state.screenWidth ? state.screenWidth : contentWidth;
		
		ScrollState vScroll = state.scrolls[3];
		// Vertical overscroll beyond startX..startY shrinks the visible height by the amount it
		// overshoots.
		if (vScroll.length > vScroll.startY)
			height -= (vScroll.length - vScroll.startY);
		else if (vScroll.length < vScroll.startX)
			height -= -(vScroll.length - vScroll.startX);

		// Subtracting the centring margin puts the caption band's left edge at the screen edge
		// rather than at a narrow page's edge.
		drawCaption(posX1, posY, width, height, posX1 - posX, state.slots[1].textIndex, enabled);

		if (enabled) {
			Rect2 rc = new Rect2(0, topOffset, state.screenWidth, this.viewHeight);
			state.drawScrollBar(2, (int)state.zoomWidth, rc, GfxId.scrollBarLeftH1);
			state.drawScrollBar(3, (int)state.zoomHeight, rc, GfxId.scrollBarLeftV1);
		}
		
		if (scrollIdx != 0)
			this.drawCaption(posX2, posY2, slotWidth, slotHeight, origX2, ts.textIndex, enabled);

		if (state.options.switchStates[PrefSwitch.Subtiles.ordinal()] != 0 && state.activeSegment != -1)
		{
			int textHeight = textRenderer.textBuffers[TextBufferIndex.SubtitleText.ordinal()].height + unit * 3;
			// The subtitle bar hangs above its level: fadeLevels[0] places its bottom edge, and it
			// is as tall as the text plus three units. Id 101 lets onTouch drag it.
			float fadeY = topOffset + this.viewHeight * state.options.fadeLevels[0];
			int viewY = (int)(fadeY - textHeight);
			
			// draw subtitle background
			renderer.drawStretchedXY(GfxId.blackBlock.ordinal(), 0, viewY, viewWidth, textHeight, 0.7f);
			
			if (enabled)
			{
				Rect2 rc = new Rect2(0, viewY, viewWidth, textHeight);
				state.addTouchRect(101, rc);
				
				// draw the handles on both sides
				if (state.contentAlpha > 0)
				{
					int handleHeight = renderer.spriteHeight(GfxId.contSubsHandle.ordinal());
					int handleY = (textHeight - handleHeight) / 2 + viewY;
				
					renderer.drawSpriteAlpha(GfxId.contSubsHandle.ordinal(), unit * 2, handleY, state.contentAlpha);
					renderer.drawSpriteAlpha(GfxId.contSubsHandle.ordinal(), 
							viewWidth - renderer.spriteWidth(GfxId.contSubsHandle.ordinal()) - unit * 2, handleY, state.contentAlpha);
					
					// The handles stay at full strength while contentAlpha is 1 or more. Once it
					// is below 1, it drops 0.03 each frame and asks for another redraw, so from
					// 0.9 the handles vanish after about 30 frames.
					if (state.contentAlpha < 1)
					{
						state.contentAlpha -= 0.03f;
						state.needsRedraw = true;
					}
				}
			}

			Rect2 textRect = new Rect2(0, 0, state.screenWidth, state.screenHeight);
			
			textRenderer.drawGlyphs(viewY, 0, textRect, TextBufferIndex.SubtitleText.ordinal());
		}
		
		if (state.options.volumeLevel == 0)
			renderer.drawSprite(GfxId.volumeOffIcon.ordinal(), this.volumeX, this.controlHeight);
	}

	/**
	 * Draws the lower control block: slide spots, seek bar with tabs, fill and knob, time box,
	 * section and subsegment texts, title and button row, all faded by uiScale.
	 */
	void drawControls(boolean enabled)
	{
		// uiScale both fades and hides the block: at 0 or below nothing is drawn, and alpha =
		// uiScale / 0.7 reaches full opacity at 0.7.
		if (state.uiScale <= 0)
			return;
		
		SegmentInfo curSeg = assets.segments[state.currentSection];

		float alpha = state.uiScale / 0.7f;
		int numSubsegs = curSeg.subsegments[state.currentIndex].offsetB;
		// Centres the spot row. With 3 spots 20 wide and a gap of 10, the row is 80 wide, so on a
		// 1080 wide screen it starts at 500.
		int centerX = (state.screenWidth - (numSubsegs * spotWidth + spotGap * (numSubsegs - 1))) / 2;
		
		// draw spots (dots) on top of the timeline
		for (int i = 0; i < numSubsegs; i++)
		{
			renderer.drawSpriteAlpha((i == state.slideIndex ? GfxId.spot2 : GfxId.spot1).ordinal(), centerX, spotY, alpha);
			centerX += spotWidth + spotGap;
		}

		int progressX = state.listY;
		int progressW = state.usedHeight;
		// draw the timeline bar
		int capWidth = renderer.spriteWidth(renderer.leftCapSprite);
		// The tiled bar starts one cap width left of listY and is two caps wider than usedHeight.
		// Its inner part therefore covers the range that setPosition clamps the knob to.
		renderer.drawTiledBar(renderer.leftCapSprite, progressX - capWidth, timelineY, progressW + capWidth * 2, state.uiScale);
				
		int cellY = bottomY;
		
		int numFlags = curSeg.flags;
		Subsegment[] subsegs = curSeg.subsegments;

		float knobAlpha = alpha;
		// Id 100 is the knob's hit id, so the knob dims to 0.6 while it is held.
		if (state.getHighlight() == 100)
			knobAlpha = 0.6f;

		// draw a tab with its text for each subsegment
		for (int i = 0; i < numFlags; i++)
		{
			// Tabs are rowHeight wide starting at listY, the same cells that timeAt maps seek
			// offsets onto. Only ids 10 to 13 load a section on release, so tabs past the fourth
			// react to no tap.
			int centerOffset = i * state.rowHeight + state.listY;
			Rect2 tab = new Rect2(centerOffset, cellY, state.rowHeight, renderer.spriteHeight(renderer.tabLeftSprite));
			
			if (enabled)
				state.addTouchRect(10 + i, tab);
		
			boolean homeVisible = state.getHighlight() == 10 + i;
			// A pressed tab uses the sprite set three ids further on.
			int cellHomeSprite = renderer.tabLeftSprite + (homeVisible ? 3 : 0);
			renderer.drawThreePartBar(cellHomeSprite, centerOffset + 1, cellY, state.rowHeight - 2, state.uiScale);
			
			// A separator marker goes before every tab except the first, iconSize above the tab
			// row.
			if (i != 0)
				renderer.drawSpriteAlpha(renderer.tabMarkerSprite, centerOffset - 1, cellY - iconSize, state.uiScale);

			textRenderer.drawAligned(0, subsegs[i].offsets[frameIndex], tab, Alignment.Center, Font.Segoe, Color.Black.ordinal(), alpha, false);
		}

		// a pressed tab takes the place of the current subsegment
		int curSubIndex = state.currentIndex;
		for (int i = 0; i < numFlags; i++)
			if (state.getHighlight() == 10 + i) {
				curSubIndex = i;
				break;
			}

		// fill the bar up to the knob
		renderer.drawStretchedX(renderer.fillerSprite, state.listY, (float)this.timelineY, state.audioOffset, state.uiScale);
		
		// draw audio time info box
		renderer.drawSpriteAlpha(renderer.audioTimeBoxSprite, state.areaHeight, timelineY, state.uiScale);

		// draw the text of the time box
		Rect2 textBox = new Rect2(state.areaHeight, timelineY - unit, renderer.spriteWidth(renderer.audioTimeBoxSprite), renderer.spriteHeight(renderer.audioTimeBoxSprite));
		textRenderer.drawAligned(0, state.shortBuffer, textBox, Alignment.CenterTop, Font.Segoe, Color.Black.ordinal(), alpha, false);

		Rect2 tabBox = new Rect2(state.areaHeight, bottomY, renderer.spriteWidth(renderer.audioTimeBoxSprite), renderer.spriteHeight(renderer.tabLeftSprite));
		Alignment subtitleAlign = Alignment.Center;

		// layout mode 1 aligns the text to the bottom
		if (state.orientation == 1)
			subtitleAlign = Alignment.CenterBottom;

		// draw the section text below
		textRenderer.drawAligned(0, curSeg.offsets[frameIndex], tabBox, subtitleAlign, Font.Segoe, Color.White.ordinal(), alpha, false);

		// draw the subsegment title above the timeline
		int labelLeftW = renderer.spriteWidth(renderer.leftCapSprite);
		// drawThreePartBar takes x, y and width, so here labelLeftX serves as the label's top and
		// labelY as its width, as layout computes them.
		renderer.drawThreePartBar(GfxId.contLabelLeft.ordinal(), state.listY - labelLeftW, labelLeftX, this.labelY, state.uiScale);
		int y2 = this.labelLeftX - unit * 2;
		int w2 = this.labelY - unit * 4;
		int h2 = renderer.spriteHeight(GfxId.contLabelLeft.ordinal());
		Rect2 rcText = new Rect2(state.listY, y2, w2, h2);
		textRenderer.drawAligned(0, curSeg.subsegments[curSubIndex].table[frameIndex], rcText, Alignment.Left, Font.Segoe, Color.Black.ordinal(), alpha, false);

		// draw the knob
		renderer.drawSpriteAlpha(renderer.lineHeight, state.listY + state.audioOffset, this.audioLabelY, state.uiScale);
		// The knob sits one unit right of the fill's end.
		int knobX = (int)(state.listY + state.audioOffset + unit);
		renderer.drawSpriteAlpha(GfxId.contAudioKnob.ordinal(), knobX, knobY, knobAlpha);
		
		if (enabled)
		{
			int knobSize = renderer.spriteHeight(GfxId.contAudioKnob.ordinal());
			int inflate = knobSize / 2;
			// The hit square is the knob's height on each side and is shifted up and left by half
			// that height.
			Rect2 rc = new Rect2(knobX - inflate, knobY - inflate, knobSize, knobSize);
			state.addTouchRect(100, rc);
		}

		boolean isFav = state.isFavorite(state.tier, state.currentSection);
		
		// draw below the main text bar
		short[][] texts = assets.frames[curSeg.secondCount].leftTable;
		state.drawTitle(null, texts[frameIndex], curSeg.primary[frameIndex], isFav, true, enabled);

		int addButtonSprite = isFav ? renderer.favSubButtonSprite : renderer.favAddButtonSprite;
		// While sound plays, the play sprite id is offset by 2 to show the other state.
		int[] sprites = {
				renderer.backButtonSprite,
				renderer.playButtonSprite + (sound.playing ? 1 : 0) * 2,
				addButtonSprite,
				renderer.settingsButtonSprite,
				-1
		};
		// hit ids of the buttons: back, play/pause, favourite, options
		int[] layout_bounds = { 1, 2, 3, 4 };

		state.drawList(sprites, layout_bounds, enabled);

		// Like the handles, the block fades only after uiScale drops below 0.7: it loses 0.03 per
		// frame with a redraw each time, so from 0.69 it is hidden after about 23 frames.
		if (state.uiScale < 0.7f)
		{
			state.uiScale -= 0.03f;
			state.needsRedraw = true;
		}
	}

	/**
	 * Works up from the bottom of the screen: button row and bottom padding, tab row, seek bar at
	 * timelineY, label above it, spots above the label. The content view fills what is left above.
	 * It reads unit, so attach sets unit before calling it.
	 */
	void layout() {
		// The label width covers the seek bar, the time box, two caps and seven units.
		labelY = state.usedHeight + renderer.spriteWidth(renderer.audioTimeBoxSprite) + unit * 7 + renderer.spriteWidth(renderer.leftCapSprite);
		iconSize = renderer.spriteHeight(renderer.leftCapSprite);
		// positions counted up from the bottom of the screen
		timelineY = state.screenHeight - state.bottomPad - renderer.spriteHeight(renderer.buttonBackgroundSprite) - unit * 2 - renderer.spriteHeight(renderer.tabLeftSprite) - iconSize;
		tipX = timelineY - renderer.spriteHeight(GfxId.slidesTip.ordinal()) / 2;
		// bottomY is the top of the tab row, one iconSize below the seek bar.
		bottomY = timelineY + iconSize;
		labelLeftX = timelineY - renderer.spriteHeight(GfxId.contLabelLeft.ordinal()) - unit * 2;
		audioLabelY = labelLeftX + renderer.spriteHeight(GfxId.contLabelLeft.ordinal()) - unit * 3 - 1;
		knobY = timelineY + iconSize / 2 - unit;

		spotY = labelLeftX - renderer.spriteHeight(GfxId.spot1.ordinal()) - unit * 3;
		volumeX = state.screenWidth - renderer.spriteWidth(GfxId.volumeOffIcon.ordinal()) - unit * 5;
		controlHeight = renderer.spriteHeight(renderer.boxTopSprite) + unit * 5 + unit * 5;
		
		// the content view lies between the top box and the spots
		topOffset = (state.orientation == 1 ? 0 : 1) * (renderer.spriteHeight(renderer.boxTopSprite) + unit * 5) + state.bottomPad;
		bottomBound = state.orientation == 1 ? state.screenHeight : spotY - unit * 3;
		viewHeight = bottomBound - topOffset;
	}
	
	/**
	 * Every other method uses the references set here.
	 */
	void attach(PictureViewScreen state, GlSpriteRenderer renderer, TextRenderer textRenderer, Book assets, SoundPlayer sound) {
		this.renderer = renderer;
		this.textRenderer = textRenderer;
		this.state = state;
		this.assets = assets;
		this.sound = sound;
		unit = state.scale;
		spotWidth = renderer.spriteWidth(GfxId.spot1.ordinal());
		spotGap = unit * 5;
		
		layout();
	}

	/**
	 * Starts a knob drag. Scroll 0's position becomes the finger's distance from the knob, so
	 * later moves keep that grab offset, and its bounds become the bar's pixel range. Playback
	 * pauses while the knob is held, and the release in onTouch seeks and calls updateAudio.
	 */
	void setPosition(int seekbarX) {
		ScrollState seekScroll = state.scrolls[0];
		seekScroll.position = seekbarX - (state.listY + state.audioOffset);
		seekScroll.startX = state.listY;
		seekScroll.startY = state.listY + state.usedHeight - 1;
		// Marks the knob held at its own time, so a release without a drag seeks there too.
		dragOffset = timeAt(seekbarX);

		if (sound.playing)
			sound.pause();
	}

	/**
	 * Starts a bar drag the same way. position is the finger's distance from the level line of bar
	 * 0 (subtitle) or bar 1 (caption), and the bounds become the content view, which dragSlider
	 * clamps to.
	 */
	void dragSpot(int index, int y) {
		ScrollState seekScroll = state.scrolls[0];
		seekScroll.position = y - (int)(topOffset + viewHeight * state.options.fadeLevels[index]);
		seekScroll.startX = topOffset;
		seekScroll.startY = bottomBound;
	}

	void saveSize() {
		state.maxDisplayWidth = this.viewHeight;
		state.contentTop = this.topOffset;
	}

	/**
	 * Handles one event. A press with a hit records the highlight, starts the matching drag and
	 * returns. A move drives whichever drag the highlight or a pressed scroll names. A release
	 * ends the drags and then dispatches the tap.
	 */
	void onTouch(TouchEvent e)
	{
		int touch_x = e.position.posX;
		int touch_y = e.position.posY;

		if (e.pressed)
		{
			int hit = state.hitTest(touch_x, touch_y);
			// A press that hits nothing falls through, so the move and release checks below still
			// run for it.
			if (hit != 0)
			{
				state.setHighlight(hit);

				// touches right of the side panel edge go to scroll 5
				if ((state.animReverse || hit == 1503) && touch_x > state.coverWidth)
					state.beginDrag(5, touch_y);
				else if (hit == 100)
					setPosition(touch_x);
				else if (hit == 101 || hit == 102)
					dragSpot(hit - 101, touch_y);
				else if (hit == 1501 || (touch_y > this.topOffset && touch_y < this.bottomBound))
				{
					state.beginDrag(2, touch_x);
					state.beginDrag(3, touch_y);
				}
				// Returning here keeps the same event from also being treated as a move or a
				// release.
				return;
			}
		}

		if (e.moved)
		{
			int pressed = state.getHighlight();
			ScrollState hScroll = state.scrolls[2];
			ScrollState vScroll = state.scrolls[3];
			
			if (state.animReverse)
			{
				ScrollState panelScroll = state.scrolls[5];
				// The side panel drag begins only past dragThreshold from where scroll 5 rests.
				// Clearing the highlight cancels any tap on release.
				if (panelScroll.pressed || (touch_x > state.coverWidth && Math.abs(touch_y - panelScroll.position - panelScroll.length) > state.dragThreshold))
				{
					state.dragScroll(5, touch_y);
					state.setHighlight(0);
				}
			}
			else if (pressed == 100)
			{
				// Updates both the knob position and the pending seek time.
				dragOffset = timeAt(touch_x);
			}
			else if (pressed == 101 || pressed == 102)
			{
				// move the subtitle or caption bar
				dragSlider(pressed - 101, touch_y);
			}
			else if (hScroll.pressed || vScroll.pressed || 
					((touch_y > this.topOffset && touch_y < this.bottomBound) &&
					 (Math.abs(touch_x - hScroll.position - hScroll.length) > state.dragThreshold || Math.abs(touch_y - vScroll.position - vScroll.length) > state.dragThreshold)))
			{
				state.dragScroll(2, touch_x);
				
				// Vertical panning is skipped when scroll 3 has no range.
				if (vScroll.startX != vScroll.startY)
					state.dragScroll(3, touch_y);
				
				// Clearing the highlight turns the gesture into a pan, so the release fires no
				// button.
				state.setHighlight(0);
			}
		}
		else if (e.released)
		{
			// Because of the else above, an event that is also a move never gets here. After a
			// knob or bar drag the highlight is cleared below, so the tap test further down cannot
			// fire a button for that release.
			if (state.scrolls[0].pressed)
			{
				state.moveDrag(0, e);
				
				if (state.getHighlight() == 100)
				{
					sound.pause();
					sound.mediaPlayer.seekTo((int)(dragOffset * 1000));
					state.updateAudio();
				}
				state.setHighlight(0);
			}
			if (state.scrolls[1].pressed)
				state.moveDrag(1, e);
			if (state.scrolls[2].pressed)
				state.releaseDrag(2, e);
			if (state.scrolls[3].pressed)
				state.moveDrag(3, e);
			if (state.scrolls[5].pressed)
				state.moveDrag(5, e);

			// an element reacts only when released over the one that was pressed
			int hit = state.hitTest(touch_x, touch_y);
			if (hit != 0 && hit == state.getHighlight())
			{
				if (hit != 1)
				{
					if (hit != 2)
					{
						if (hit != 3)
						{
							if (hit != 4)
							{
								switch (hit)
								{
									case 10:
									case 11:
									case 12:
									case 13:
										// Tab hit - 10 is loaded as the subsegment of the current
										// section, and playback resumes if it was paused.
										state.loadSection(state.currentSection, hit - 10, false);
										sound.playSoundEffect(SoundEffect.SwitchSfx);
										
										if (!sound.playing)
											sound.resume();
										break;
									case 601:
										state.pendingAction = ClickAction.callPOI; 
										break;
									case 600:
										state.pendingAction = ClickAction.onlineMapPOI; 
										break;
									case 602:
										state.pendingAction = ClickAction.webSafariPOI;
										break;
									case 603:
										state.pendingAction = ClickAction.mail2POI;
										break;
									case 20:
										// Any value other than 1 becomes 1. The flag therefore
										// toggles between 1 and 0, the same value drawCaption
										// tests and adds to the icon sprite.
										state.options.flags = (byte)(state.options.flags == 1 ? 0 : 1);
										break;
									case 6:
										sound.pause();
										state.stopAnim();
										state.fadeStarted = true;
										sound.playSoundEffect(SoundEffect.FadeMenuSfx);
										break;
									default:
										break;
								}
							}
							else
							{
								state.navigate(ViewState.OptionsState, Transition.Fade);
								state.fadeStarted = true;

								sound.pause();
								sound.playSoundEffect(SoundEffect.FadeMenuSfx);
							}
						}
						else {
							if (state.isFavorite(state.tier, state.currentSection))
							{
								state.removeFavorite(state.tier, state.currentSection);
								sound.playSoundEffect(SoundEffect.FavoriteRemoveSfx);
							}
							else
							{
								// A new favourite stores the current playback position; in both
								// branches the list is saved right away.
								state.addFavorite(state.tier, state.currentSection, sound.mediaPlayer.getCurrentPosition());
								sound.playSoundEffect(SoundEffect.FavoriteAddSfx);
							}
							state.saveFavorites();
						}
					}
					else
					{
						if (!sound.playing)
							sound.resume();
						else
							sound.pause();
						
						sound.playSoundEffect(SoundEffect.TapSfx);
					}
				}
				else
				{
					state.goBack();
				}
			}

			// The highlight is cleared after every release, so the next press starts fresh.
			state.setHighlight(0);
		}
	}
}
