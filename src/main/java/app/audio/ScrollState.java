/*
 * Plain record of one scrollable area's geometry, offset and drag flags.
 */
package app.audio;

public class ScrollState {
    float startX;
    float startY;
    float width;
    float height;
    float position;
    float length;
    boolean pressed;
    boolean moved;
    boolean dragging;
}
