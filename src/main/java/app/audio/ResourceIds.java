/*
 * Groups integer resource ids as public static fields of an abstract class, read through the class
 * name without creating an object.
 */
package app.audio;

// resource ids
public abstract class ResourceIds {
    /**
     * None of the fields is final, so any code can reassign one and every later reader sees the
     * new value.
     */
    public static int drawableId01 = 0x7f080000;
    public static int drawableId02 = 0x7f080002;
    public static int drawableId03 = 0x7f080003;
    public static int drawableId04 = 0x7f080004;
    public static int drawableId05 = 0x7f080005;
    public static int drawableId06 = 0x7f080006;
    public static int drawableId07 = 0x7f080007;
    public static int drawableId08 = 0x7f080008;
    public static int drawableId09 = 0x7f080009;
    public static int drawableId10 = 0x7f08000a;
    public static int drawableId11 = 0x7f08000b;
    public static int drawableId12 = 0x7f08000c;
    public static int drawableId13 = 0x7f08000d;
    public static int drawableId14 = 0x7f08000e;
    public static int drawableId15 = 0x7f08000f;
    public static int drawableId16 = 0x7f080010;
    public static int drawableId17 = 0x7f080011;
    public static int drawableId18 = 0x7f080012;
    public static int drawableId19 = 0x7f080013;
    public static int drawableId20 = 0x7f080014;
    public static int drawableId21 = 0x7f080015;
}
