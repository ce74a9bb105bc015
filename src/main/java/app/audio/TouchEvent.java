package app.audio;

public class TouchEvent {
	
	Point2 topLeft = new Point2();
	Point2 bottomRight = new Point2();
	Point2 origin = new Point2();
	Point2 padding = new Point2();
	float scaleX;
	float scaleY;
	boolean visible;
	boolean clipped;
	boolean dirty;
	
	/**
	 * Width and height run from origin to topLeft; bottomRight is not used.
	 */
	int getWidth()
	{
		return topLeft.posX - origin.posX;	
	}
	
	int getHeight()
	{
		return topLeft.posY - origin.posY;	
	}
	
	public class Point2
	{
		int posX;
		int posY;
	}
	
}
