/*
 * Shows one picture scaled to fit the screen on a black background, with its own fade step. show
 * loads a bitmap texture and computes the fitted size, drawPicture centres the picture each frame,
 * and onTouch only records and clears the pressed highlight.
 */
package app.audio;

public class ScalePopup {

	private GlSpriteRenderer renderer;
	private PictureViewScreen state;
	int unit;
	int popupWidth;
	float imageWidth;
	float imageHeight;

	void drawPicture() {
		state.clearTouches();
		
		renderer.drawStretchedXY(GfxId.blackBlock.ordinal(), 0, 0, this.state.screenWidth, this.state.screenHeight, 1);

		int posX = (int)((this.state.screenWidth - this.imageWidth) / 2);
		int posY = (int)((this.state.screenHeight - this.imageHeight) / 2);
		
		renderer.drawSpriteFitHeight(GfxId.scalablePicture0.ordinal(), posX, posY, this.imageWidth, 1);

		// fade out step by step
		if (state.scrolls[1].width > 0)
		{
			state.scrolls[1].width -= 0.03f;
			state.needsRedraw = true;
		}
	}
	
	/**
	 * Fits the picture to the screen width unless that makes it too tall. A 400x300 sprite on a
	 * 1080x1920 screen stays 1080 wide and 810 tall; on a 1920x1080 screen it shrinks to 1440 by
	 * 1080.
	 */
	void computeScale() {
		GfxId picture = GfxId.scalablePicture0;
		float aspect = (float)renderer.spriteHeight(picture.ordinal()) / (float)renderer.spriteWidth(picture.ordinal());

		imageWidth = state.screenWidth;

		if (imageWidth * aspect > (float)this.state.screenHeight)
			imageWidth = (float)this.state.screenHeight / aspect;

		imageHeight = imageWidth * aspect;
		popupWidth = this.state.screenWidth - renderer.spriteWidth(GfxId.popupLeft.ordinal()) * 2;
	}
	
	void attach(PictureViewScreen state, GlSpriteRenderer renderer) {
		this.renderer = renderer;
		this.state = state;
		unit = state.scale;
	}
	
	void show()
	{
		renderer.loadBitmapTexture(400, 0);
		computeScale();
	}

	void onTouch(TouchEvent e) {
		int posX = e.position.posX;
		int posY = e.position.posY;

		if (e.pressed)
		{
			int hit = state.hitTest(posX, posY);
			if (hit != 0)
			{
				state.setHighlight(hit);
				return;
			}
		}

		if (e.released)
		{
			if (state.hitTest(posX, posY) != 0)
				state.getHighlight();
			
			state.setHighlight(0);
		}
	}

}
