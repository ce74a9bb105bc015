/*
 * Float rectangle built from ints. Callers edit top directly to move it, and copyFrom overwrites
 * all four fields from another rectangle.
 */
package app.audio;

public class Rect2 {
    float left;
    float top;
    float width;
    float height;

    public Rect2(int l, int t, int w, int h) {
        this.left = (float)l;
        this.top = (float)t;
        this.width = (float)w;
        this.height = (float)h;
    }

    public void copyFrom(Rect2 src) {
        this.left = src.left;
        this.top = src.top;
        this.width = src.width;
        this.height = src.height;
    }
}
