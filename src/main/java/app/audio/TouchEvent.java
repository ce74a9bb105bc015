package app.audio;

public class TouchEvent {
	
	Point2 position = new Point2();
	Point2 bottomRight = new Point2();
	Point2 previous = new Point2();
	Point2 padding = new Point2();
	float lastMoveTime;
	float secondsSinceMove;
	boolean pressed;
	boolean moved;
	boolean released;
	
	/**
	 * Width and height run from previous to position; bottomRight is not used.
	 */
	int getWidth()
	{
		return position.posX - previous.posX;	
	}
	
	int getHeight()
	{
		return position.posY - previous.posY;	
	}
	
	public class Point2
	{
		int posX;
		int posY;
	}
	
}
