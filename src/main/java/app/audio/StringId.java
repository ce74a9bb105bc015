/*
 * Ordinals serve as string indices, and code adds offsets to them.
 */
package app.audio;

public enum StringId {
    VersionStr,
    DesignedByStr,
    AlbegorStr,
    DesignedByAlbegorStr,
    PlayStr,
    PauseStr,
    OptionsStr,
    FavoritesStr,
    AddStr,
    UndoStr,
    OkStr,
    BackStr,
    SynopsisStr,
    MapStr,
    /**
     * EnglishStr, ItalianStr and GermanStr must stay adjacent and in language order, and so must
     * SubtitlesStr, GeoLocationStr and GeoFencingStr.
     */
    EnglishStr,
    ItalianStr,
    GermanStr,
    LanguageStr,
    AccessibilityHelpersStr,
    SubtitlesLanguageStr,
    VolumeStr,
    SubtitlesStr,
    GeoLocationStr,
    GeoFencingStr,
    InfoStr,
    TourDurationStr,
    ContentsDurationStr,
    MapIconStr,
    CallIconStr,
    WebsiteIconStr,
    EmailIconStr,
    CancelStr,
    kNumStrings
}
