/*
 * Groups setting values as package-private fields; switchStates holds one byte per PrefSwitch
 * entry.
 */
package app.audio;

public class OptionsState {
    int selected;
    int language;
    byte[] switchStates = new byte[PictureViewScreen.PrefSwitch.kNumSwitches.ordinal()];
    byte flags;
    int volumeLevel;
    int pendingValue;
    short shortValueA;
    short shortValueB;
    float[] fadeLevels = new float[2];
    int extraValue;
}
