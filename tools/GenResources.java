/*
 * Generates placeholder raw resources and a public.xml that pins each to the resource id
 * ResourceIds declares for it. main reads counts and names from the app's Java sources by regular
 * expression, builds every file in memory in arrays indexed by drawableId number, then writes only
 * the ids ResourceIds lists. The binary files share the little-endian Buf writer, fixed-size text
 * slots of glyph codes from glyph() and terminated(), and the section helpers pages, frameOf and
 * firstPicture, so the data, text and audio files agree on sections and durations. N must be set
 * from LanguageType before any per-language writing.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder raw resources (src/main/res/raw) and public.xml, which pins each to its
 * ResourceIds value. Run from the repository root: java tools/GenResources.java
 * Counts come from the enums (LanguageType, GfxId, StringId, SoundEffect, Font), section titles from
 * PictureViewScreen.contentTitles. Layouts follow Book.loadTables/loadUnitIndex/loadContours,
 * TextRenderer.readData and GlSpriteRenderer.loadMetrics; all little-endian.
 */
public class GenResources {
	static final String SRC = "src/main/java/app/audio/", RES = "src/main/res/", FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans";
	/**
	 * TEXT is the length in shorts of every text slot (512 bytes); PICTURES only sizes the unit
	 * table, whose entries beyond the pictures actually written stay zero; MAP is each map image's
	 * side in pixels.
	 */
	static final int SECTIONS = 14, FRAMES = 3, PAGE_SECONDS = 15, PICTURES = 348, TEXT = 256, MAP = 512;
	/**
	 * Language count, set by main from LanguageType; every per-language writer loops over it, so
	 * it is zero until main sets it.
	 */
	static int N;
	/**
	 * Section titles parsed from PictureViewScreen; title() indexes it by section, so the source
	 * must assign at least SECTIONS of them.
	 */
	static List<String> titles = new ArrayList<>();
	static Font regular, oblique;

	// Texts, one column per language in LanguageType order (English, Italian, German).
	static final String[] TITLE = { "Rationalism in Como", "Razionalismo a Como", "Rationalismus in Como" };
	static final String[] OVERVIEW = { "Overview", "Panoramica", "\u00dcbersicht" };
	static final String[][] FRAME_NAMES = { { "Como Centre", "Como Centro", "Como Zentrum" },
			{ "Lakeside", "Lungolago", "Seeufer" }, { "Province", "Provincia", "Provinz" } };
	/**
	 * A null entry makes title() fall back to the parsed contentTitles[0] for that language.
	 */
	static final String[] INTRO = { "Introduction", null, "Einf\u00fchrung" };
	static final String[] PAGE = { "Page ", "Pagina ", "Seite " }, SUBTITLE = { "Subtitle ", "Sottotitolo ", "Untertitel " },
			PICTURE = { "picture ", "foto ", "Bild " };
	// Info texts for the overview, a frame, a section. \1 = marker 15,19 (SegoeItalic, white),
	// \2 = marker 15,17 (Segoe, white), \n = line break (-22).
	static final String[][] INFO = {
			{ "\1{T}\n\2A walk through {S} buildings in {F} areas. Tap an area on the map to see its places.",
			  "\1{T}\n\2Un percorso tra {S} edifici in {F} zone. Tocca una zona sulla mappa per vederne i luoghi.",
			  "\1{T}\n\2Ein Rundgang zu {S} Geb\u00e4uden in {F} Gebieten. Tippe auf ein Gebiet der Karte." },
			{ "\1{T}\n\2{S} places. Tap one to listen.", "\1{T}\n\2{S} luoghi. Toccane uno.", "\1{T}\n\2{S} Orte. Tippe auf einen." },
			{ "\1{T}\n\2Place {S}, in {F}: {P} pages, {D}.", "\1{T}\n\2Tappa {S}, a {F}: {P} pagine, {D}.",
			  "\1{T}\n\2Station {S}, in {F}: {P} Seiten, {D}." } };
	/**
	 * Each row is a StringId name then one text per language, split on '|'; texts() throws if a
	 * StringId has no row.
	 */
	static final String[] UI = { "VersionStr|Version 1.0|Versione 1.0|Version 1.0",
			"DesignedByStr|Designed by|Progettato da|Gestaltet von", "AlbegorStr|the guide team|il team della guida|dem Guide-Team",
			"DesignedByAlbegorStr|Designed by the guide team|Progettato dal team della guida|Gestaltet vom Guide-Team",
			"PlayStr|Play|Play|Start", "PauseStr|Pause|Pausa|Pause", "OptionsStr|Options|Opzioni|Optionen",
			"FavoritesStr|Favourites|Preferiti|Favoriten", "AddStr|Add|Aggiungi|Merken", "UndoStr|Remove|Rimuovi|Entfernen",
			"OkStr|OK|OK|OK", "BackStr|Back|Indietro|Zur\u00fcck", "SynopsisStr|Synopsis|Sinossi|Inhalt", "MapStr|Map|Mappa|Karte",
			"EnglishStr|English|Inglese|Englisch", "ItalianStr|Italian|Italiano|Italienisch", "GermanStr|German|Tedesco|Deutsch",
			"LanguageStr|Language|Lingua|Sprache", "AccessibilityHelpersStr|Accessibility helpers|Aiuti|Hilfen",
			"SubtitlesLanguageStr|Subtitles language|Lingua sottotitoli|Untertitelsprache", "VolumeStr|Volume|Volume|Lautst\u00e4rke",
			"SubtitlesStr|Subtitles|Sottotitoli|Untertitel", "GeoLocationStr|Geolocation|Geolocalizzazione|Ortung",
			"GeoFencingStr|Geofencing|Geofencing|Geofencing", "InfoStr|Info|Info|Info",
			"TourDurationStr|Tour duration:|Durata del tour:|Tourdauer:",
			"ContentsDurationStr|Contents duration:|Durata dei contenuti:|Inhaltsdauer:", "MapIconStr|Map|Mappa|Karte",
			"CallIconStr|Call|Chiama|Anrufen", "WebsiteIconStr|Website|Sito web|Webseite", "EmailIconStr|E-mail|E-mail|E-Mail",
			"CancelStr|Cancel|Annulla|Abbrechen" };
	// Geo bounds (minLat, maxLat, minLon, maxLon) of the overview map, and the frames' centres (lat, lon).
	static final double[] BOUNDS = { 45.70, 45.90, 8.95, 9.35 };
	/**
	 * Each frame's map spans 0.04 degrees of latitude and 0.06 of longitude around its centre
	 * (frameBounds).
	 */
	static final double[][] CENTRES = { { 45.808, 9.085 }, { 45.842, 9.072 }, { 45.810, 9.225 } };

	// Sprites: size at UI scale 1 (first match wins), colour (ARGB; else by name), word, round or centred shapes.
	static final String[] SIZES = { "menuBackground|blackBlock|spot.*|list.*:8:8", "buttonsBackgroundBig:16:52", "buttonsBackgroundSmall:16:40",
			".*ButtonBig.*:60:48", ".*ButtonSmall.*:56:36", "(english|italian|german)Button.*:44:30", "downloadButton.*:30:16",
			"boxTopBig.*:16:44", "boxTopSmall.*:16:36", "boxBotCenter:16:40", "boxFav.*:10:64", "labelFav.*:8:20", "fenceIcon|iconHighlight:48:48",
			"contLabelPointer.*:12:8", "blueLabelSmall.*:6:18", "contLabel.*|contTab.*|(gray|blue)Label.*:8:24", "contAudiobar.*TabMarker:2:12", "contAudiobar.*:8:12",
			"contAudioTimeBox.*:56:24", "contAudioKnob|caption.*|starBigIcon|mapIcon[12].*|contType.*:24:24", "shadowBottom:32:6",
			"personIcon:16:24", "starSmallIcon|checkMarkSmall:14:14", "contSubsHandle:32:12", "picBox.*:6:6",
			"volumeBack.*:8:32", "popupTip:16:10", "popup.*:12:40", "accessHelper.*:56:40", "volume.*:24:32", "checkMarkBig:20:20",
			"infoCoverBar:24:96", "(map|phone|web|mail|facebook|twitter|review)Icon|shareButton.*|playSmallIcon|infoHeaderButton:28:28",
			"tip(Top|Bot).*:10:8", "tip(Left|Right).*:8:10", ".*sTip:72:20", "scrollBar.*H1:3:4", "scrollBar.*V1:4:3", ".*:16:16" };
	/**
	 * Tried in order; the first pattern matching the whole name wins. Eight hex digits are ARGB,
	 * so 80000000 is half-transparent black.
	 */
	static final String[] COLORS = { "menuBackground=ff2b3a4a", "blackBlock=ff000000", "shadowBottom=80000000", "iconHighlight=60ffffff",
			"fenceIcon=503080ff", "boxTop.*|boxBot.*|buttonsBackground.*|infoCoverBar=ff1e2a38", "spot1=ff808080", "spot2|contAudioKnob=ffffffff",
			".*Filler|locationIcon=ff2080ff", ".*Gray=ff909090", ".*[a-z0-9]H(Left|Center|Right)?=fff5a030",  // highlighted: orange
			".*Button(Big|Small).*|contLabel(Left|Center|Right)|contTab.*|boxFav.*|labelFav.*|list.*=ffd8e2ee" };
	/**
	 * Matched by name prefix, first pair wins, so the order of pairs that prefix one another
	 * matters.
	 */
	static final String WORDS = "favAdd=Add,favSub=Del,english=EN,italian=IT,german=DE,accessHelper1=Subs,accessHelper2=GPS,accessHelper3=Fence,"
			+ "volumeOff=Mute,volume0=-,volume1=+,mapIcon1=A,mapIcon2=B,contType1Tip=Tip,contType1=1,contType2=Go,contType3=In,captionInfo=i,"
			+ "captionClose=x,star=\u2605,checkMark=\u2713,infoCoverBar=i,playSmall=\u25b6,subtitlesTip=Subtitles,slidesTip=Slides";
	static final String ROUND = "iconHighlight|fenceIcon|spot.*|locationIcon|contAudioKnob|mapIcon[12].*|contType.*|personIcon";
	static final String CENTRED = "iconHighlight|contAudioKnob|(english|italian|german|download)Button.*|mapIcon[12].*|contType.*|locationIcon|personIcon|checkMarkSmall|fenceIcon";

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		regular = Font.createFont(Font.TRUETYPE_FONT, new File(FONT + ".ttf"));
		oblique = Font.createFont(Font.TRUETYPE_FONT, new File(FONT + "-Oblique.ttf"));
		N = enumNames("GlSpriteRenderer", "LanguageType").size();
		// The text arrays hold one column per language, so a different enum size would misalign
		// every per-language field.
		if (N != TITLE.length) throw new IllegalStateException("the texts are written for " + TITLE.length + " languages, not " + N);
		Matcher m = Pattern.compile("contentTitles\\[\\d+\\] = \"(.*)\";").matcher(source("PictureViewScreen"));
		while (m.find()) titles.add(m.group(1));
		List<String> sfx = enumNames("SoundPlayer", "SoundEffect");
		// The files by drawableId number (ResourceIds); 02 is the cover for size classes 0 and 1, 03 for 3, 04 for 2.
		String[] names = new String[22];
		byte[][] out = new byte[22][];
		names[1] = "audio_ita.bin"; out[1] = audio();
		names[2] = "cover.png"; names[3] = "cover_class3.png"; names[4] = "cover_class2.png";
		out[2] = out[3] = out[4] = picture(512, 768, new Color(0x1e2a38), "Audio guide", TITLE[0], TITLE[1], TITLE[2], "(cover)");
		for (int s = 1; s <= 4; s++) { names[4 + s] = "sprites_scale" + s + ".bin"; out[4 + s] = atlas(s); }  // UI scale 1..4
		names[9] = "texts.bin"; out[9] = texts(enumNames("StringId", "StringId"));
		names[10] = "map_overview.png"; out[10] = map(-1);
		for (int f = 0; f < FRAMES; f++) { names[11 + f] = "map_frame" + f + ".png"; out[11 + f] = map(f); }
		for (int k = 0; k < sfx.size(); k++) {
			// A constant FooBarSfx loses the suffix Sfx, gains an underscore before each capital
			// and is lower-cased, giving sfx_foo_bar.wav.
			names[14 + k] = "sfx" + sfx.get(k).replaceAll("Sfx$", "").replaceAll("([A-Z])", "_$1").toLowerCase() + ".wav";
			// 800 samples are 0.1 s at 8 kHz; the pitch rises by 1.25 per effect, so effect 1
			// sounds at 550 Hz.
			out[14 + k] = wav(800, 440 * Math.pow(1.25, k));
		}
		names[21] = "guide_data.bin"; out[21] = data();

		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by tools/GenResources.java -->\n<resources>\n");
		// Only ids declared in ResourceIds with a 0x7f08 value are written; they set what
		// public.xml lists.
		m = Pattern.compile("drawableId(\\d+) = (0x7f08[0-9a-f]{4});").matcher(source("ResourceIds"));
		Files.createDirectories(Path.of(RES + "raw"));
		Files.createDirectories(Path.of(RES + "values"));
		int count = 0;
		for (; m.find(); count++) {
			int k = Integer.parseInt(m.group(1));
			pub.append("    <public type=\"raw\" name=\"" + names[k].replaceAll("\\..*", "") + "\" id=\"" + m.group(2) + "\"/>\n");
			Files.write(Path.of(RES + "raw/" + names[k]), out[k]);
		}
		Files.writeString(Path.of(RES + "values/public.xml"), pub + "</resources>\n");
		System.out.println("wrote " + count + " raw resources and public.xml");
	}

	static String source(String file) throws IOException {
		// Comments are removed first so commented-out enum constants or title assignments are not
		// picked up.
		return Files.readString(Path.of(SRC + file + ".java")).replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", "");
	}

	static List<String> enumNames(String file, String name) throws IOException {
		// The body is taken up to the first closing brace, so the enum must be a plain list of
		// constants.
		Matcher m = Pattern.compile("enum\\s+" + name + "\\s*\\{([^}]*)\\}").matcher(source(file));
		if (!m.find()) throw new IllegalStateException("no enum " + name + " in " + file);
		List<String> list = new ArrayList<>(Arrays.asList(m.group(1).trim().split("[\\s,]+")));
		// "enum E { A, B, kNumE }" yields [A, B].
		list.removeIf(s -> s.startsWith("kNum"));
		return list;
	}

	/** Little-endian writer with the field types of the data file. */
	static class Buf extends ByteArrayOutputStream {
		/**
		 * ByteArrayOutputStream.write(int) keeps the low eight bits, so i(258) writes the bytes 02
		 * 01 00 00.
		 */
		Buf i(int... v) { for (int x : v) { write(x); write(x >> 8); write(x >> 16); write(x >> 24); } return this; }
		Buf f(double... v) { for (double x : v) i(Float.floatToIntBits((float) x)); return this; }
		Buf s(int v) { write(v); write(v >> 8); return this; }
		Buf z(int n) { write(new byte[n], 0, n); return this; }
		Buf b(byte[] d) { write(d, 0, d.length); return this; }
		/**
		 * Writes exactly len shorts, zero-padded, so every text slot has a fixed size and records
		 * keep one length.
		 */
		Buf codes(List<Integer> c, int len) {
			if (c.size() > len) throw new IllegalStateException("text too long: " + c);
			for (int k = 0; k < len; k++) s(k < c.size() ? c.get(k) : 0);
			return this;
		}
		/** T: a glyph-code text per language; D: a time text per language; F: a float per language. */
		Buf t(String[] text) { for (String x : text) codes(terminated(x), TEXT); return this; }
		/**
		 * Six shorts fit "mm:ss" plus the -1 terminator; a time of 100 minutes or more would make
		 * codes throw.
		 */
		Buf d(double seconds) { for (int l = 0; l < N; l++) codes(time(seconds), 6); return this; }
		Buf fl(double v) { for (int l = 0; l < N; l++) f(v); return this; }
		/** A UTF-16 string ending in 0. */
		Buf u(String x) { List<Integer> c = new ArrayList<>(); for (char ch : x.toCharArray()) c.add((int) ch); c.add(0); return codes(c, TEXT); }
		/** C: the POI block. */
		Buf poi(String[] name, double lat, double lon, String phone, String web, String mail) {
			// Per-language names, then latitude, longitude and a zero float, then the contact
			// strings as UTF-16 slots.
			for (String x : name) u(x);
			return f(lat, lon, 0).u(phone).u(web).u(mail);
		}
	}

	/** TextRenderer.toGlyphIndex for the characters the texts use. */
	static int glyph(char c) {
		// Printable ASCII maps to 0..94: 'A' (65) becomes 33.
		if (c >= 0x20 && c <= 0x7e) return c - 32;
		// Latin-1 from 0xa1 maps to 108..202: 'ü' (0xfc) becomes 199.
		if (c >= 0xa1 && c <= 0xff) return c - 53;
		// 0x2018..0x2022 take 95..105, between the two ranges; codes 106 and 107 have no character
		// here.
		if (c >= 0x2018 && c <= 0x2022) return c - 0x2000 + 71;
		throw new IllegalArgumentException("no glyph for " + c);
	}

	/** The character drawn for a glyph code, a space for none (the inverse of glyph()). */
	static char charOf(int code) {
		// Codes 106, 107 and 203..209 give a space, so each of the 210 glyph cells per font gets a
		// character.
		return (char) (code < 95 ? code + 32 : code <= 105 ? code - 95 + 0x2018 : code >= 108 && code <= 202 ? code + 53 : 32);
	}

	static List<Integer> terminated(String x) {
		List<Integer> c = new ArrayList<>();
		for (char ch : x.toCharArray()) {
			// A line break is the code -22; each marker byte expands to two codes.
			if (ch == '\n') c.add(-22);
			else if (ch == 1 || ch == 2) { c.add(15); c.add(ch == 1 ? 19 : 17); }
			else c.add(glyph(ch));
		}
		c.add(-1);
		return c;
	}

	/** TextRenderer.encodeTime's format: m:ss or mm:ss, then -1. */
	static List<Integer> time(double seconds) { return terminated(clock(seconds)); }

	/**
	 * Truncates to whole seconds: 90.7 gives "1:30", 600 gives "10:00".
	 */
	static String clock(double seconds) { return (int) seconds / 60 + ":" + String.format("%02d", (int) seconds % 60); }

	static String[] perLang(java.util.function.IntFunction<String> f) {
		String[] r = new String[N];
		for (int l = 0; l < N; l++) r[l] = f.apply(l);
		return r;
	}

	// The tour: section s has 4 - s % 4 pages of PAGE_SECONDS, each with two pictures and two subtitles.
	static int pages(int s) { return 4 - s % 4; }
	/**
	 * With 14 sections and 3 frames, sections 0-4 fall in frame 0, 5-9 in frame 1, 10-13 in frame
	 * 2 (9 * 3 / 14 = 1).
	 */
	static int frameOf(int s) { return s * FRAMES / SECTIONS; }
	/**
	 * Two pictures per page of each earlier section; firstPicture(SECTIONS) is the total, 74 for
	 * the pages 4, 3, 2, 1 repeating.
	 */
	static int firstPicture(int s) { int p = 0; for (int k = 0; k < s; k++) p += 2 * pages(k); return p; }
	static String title(int s, int l) { return s == 0 && INTRO[l] != null ? INTRO[l] : titles.get(s); }
	static double[] frameBounds(int f) {
		return new double[] { CENTRES[f][0] - 0.02, CENTRES[f][0] + 0.02, CENTRES[f][1] - 0.03, CENTRES[f][1] + 0.03 };
	}
	/** Section s lies on a circle around its frame's centre. */
	static double[] sectionGeo(int s) {
		// Walks back to the frame's first section so the angle counts from it: section 7 is the
		// third of frame 1's five, at 2π·2/5.
		int f = frameOf(s), first = s;
		while (first > 0 && frameOf(first - 1) == f) first--;
		double a = 2 * Math.PI * (s - first) / sectionsIn(f);
		return new double[] { CENTRES[f][0] + 0.012 * Math.cos(a), CENTRES[f][1] + 0.018 * Math.sin(a) };
	}
	/** Pixel position of (lat, lon) in a MAP-sized image with the given bounds. */
	static double[] pixel(double[] b, double lat, double lon) {
		// x grows with longitude and y with falling latitude, so north is up: frame 0's centre
		// lands near (172.8, 235.5) on the overview.
		return new double[] { (lon - b[2]) / (b[3] - b[2]) * MAP, (b[1] - lat) / (b[1] - b[0]) * MAP };
	}
	static int sectionsIn(int f) { int n = 0; for (int s = 0; s < SECTIONS; s++) if (frameOf(s) == f) n++; return n; }
	/**
	 * Frame -1 sums every section: 37 pages of 15 s give 555 s, written as "9:15".
	 */
	static int seconds(int frame) { int t = 0; for (int s = 0; s < SECTIONS; s++) if (frame < 0 || frameOf(s) == frame) t += pages(s) * PAGE_SECONDS; return t; }

	/** drawableId21: header, table, frames, segments, transitions, unit table, grid, then the blobs. */
	static byte[] data() throws Exception {
		int total = seconds(-1), pictures = firstPicture(SECTIONS);
		// Overview names twice, the POI block, 512 zero bytes, the bounds, the three counts, then
		// the total time as a float and a text per language.
		Buf table = new Buf().t(OVERVIEW).t(OVERVIEW).poi(TITLE, 45.80, 9.15, "+39 031 5550000", "www.example.org", "info@example.org")
				.z(512).f(BOUNDS).i(FRAMES, SECTIONS, pictures).fl(total).d(total);
		Buf frames = new Buf();
		for (int f = 0; f < FRAMES; f++) {
			double[] xy = pixel(BOUNDS, CENTRES[f][0], CENTRES[f][1]);
			// Every frame record has the same size, which is why the header can store
			// frames.size() / FRAMES as the record length.
			frames.t(FRAME_NAMES[f]).t(FRAME_NAMES[f]).i(0, 0).f(xy[0], xy[1]).i(f % 8, (f + 4) % 8)
					.poi(FRAME_NAMES[f], CENTRES[f][0], CENTRES[f][1], "+39 031 555010" + f, "www.example.org/frame" + f, "frame" + f + "@example.org")
					.z(512).f(frameBounds(f)).f(1.0).fl(seconds(f)).d(seconds(f));
		}
		Buf segments = new Buf(), transitions = new Buf();
		for (int s = 0; s < SECTIONS; s++) {
			int p = pages(s), len = p * PAGE_SECONDS, pic = firstPicture(s), sec = s;
			String[] title = perLang(l -> title(sec, l));
			double[] geo = sectionGeo(s), xy = pixel(frameBounds(frameOf(s)), geo[0], geo[1]);
			segments.t(title).i(s % 3, frameOf(s), s == 0 ? 2 : s % 2).f(xy[0], xy[1]).i(s % 8, (s + 4) % 8).f(0).s(0).s(0).i(p);
			for (int k = 0; k < 4; k++) {
				int page = k;
				// Always four page slots, empty beyond the section's p pages, so segment records
				// keep one size; page k starts at k * 15 s.
				segments.t(perLang(l -> page < p ? PAGE[l] + (page + 1) : "")).i(k < p ? 2 * k : 0, 2)
						.fl(k < p ? k * PAGE_SECONDS : 0).fl(PAGE_SECONDS).d(k < p ? k * PAGE_SECONDS : 0);
			}
			boolean last = s == SECTIONS - 1;  // the last section has no phone, website or mail
			segments.poi(title, geo[0], geo[1], last ? "" : String.format("+39 031 55502%02d", s),
					last ? "" : "www.example.org/section" + s, last ? "" : "section" + s + "@example.org");
			for (int l = 0; l < N; l++) segments.i(s);
			segments.t(perLang(l -> "")).z(N * N * 512 + 512);
			// 64 picture slots: the section's 2p pictures by global index, then zeros.
			for (int j = 0; j < 64; j++) segments.i(j < 2 * p ? pic + j : 0).fl(0);
			segments.i(0);
			for (int a = 0; a < N * N; a++) segments.i(2 * p);
			segments.fl(len).d(len);
			for (int j = 0; j < 2 * p; j++) {
				int n = j + 1;
				// One transition record per picture, so the header can divide their size by
				// pictures.
				transitions.i(0, 0, 0).fl(0).i(0, 0).t(perLang(l -> title[l] + ", " + PICTURE[l] + n)).z(512);
			}
		}
		// Byte sizes of two (offset, length) tables: one entry per picture index plus a thumbnail
		// per section, and one per section and language pair.
		int unitTable = (PICTURES + SECTIONS) * 8, grid = SECTIONS * N * N * 8;
		Buf header = new Buf().t(TITLE).t(TITLE).i(1, N);
		for (int l = 0; l < N; l++) header.i(l);
		header.i(table.size(), frames.size() / FRAMES, segments.size() / SECTIONS, transitions.size() / pictures, unitTable, SECTIONS * 8, grid);
		// Offset of the first blob from the file's start; adding it makes every stored blob offset
		// absolute.
		int base = header.size() + table.size() + frames.size() + segments.size() + transitions.size() + unitTable + grid;
		Buf blobs = new Buf(), units = new Buf(), cells = new Buf();
		int[][] entries = new int[PICTURES + SECTIONS][];
		for (int s = 0; s < SECTIONS; s++) {
			Color c = Color.getHSBColor(s / (float) SECTIONS, 0.5f, 0.6f);
			for (int j = 0; j <= 2 * pages(s); j++) {  // the pictures, then the thumbnail
				byte[] png = j < 2 * pages(s) ? picture(256, 192, c, title(s, 0), "Page " + (j / 2 + 1) + ", picture " + (j + 1))
						: picture(128, 96, c, "" + (s + 1));
				// Pictures take their global index; the thumbnail, drawn last (j == 2p), takes
				// slot PICTURES + s.
				entries[j < 2 * pages(s) ? firstPicture(s) + j : PICTURES + s] = new int[] { base + blobs.size(), png.length };
				blobs.b(png);
			}
		}
		// Indices no picture used, from 74 up to PICTURES - 1, are written as (0, 0).
		for (int[] e : entries) units.i(e == null ? new int[2] : e);
		for (int s = 0; s < SECTIONS; s++) {
			int[] offsets = new int[N];
			int count = 2 * pages(s);
			for (int b = 0; b < N; b++) {  // one block per subtitle language, shared by every audio language
				offsets[b] = base + blobs.size();
				// Two subtitles per page of 7.5 s each, so subtitle k = 1 runs from 7.5 s to 15 s;
				// each entry is two floats and a TEXT slot, 520 bytes.
				for (int k = 0; k < count; k++)
					blobs.f(k * PAGE_SECONDS / 2.0, (k + 1) * PAGE_SECONDS / 2.0).codes(terminated(title(s, b) + "\n" + SUBTITLE[b] + (k + 1)), TEXT);
			}
			// Cell a uses subtitle block a % N, so N cells share each block; its length is count
			// entries of 520 bytes.
			for (int a = 0; a < N * N; a++) cells.i(offsets[a % N], count * 520);
		}
		Buf all = new Buf();
		// Concatenated in the order base assumes; moving a part would break every stored blob
		// offset.
		for (Buf x : List.of(header, table, frames, segments, transitions, units, cells, blobs)) all.b(x.toByteArray());
		return all.toByteArray();
	}

	/** drawableId09: per language the UI strings and the 18 info texts (TextRenderer.readData). */
	static byte[] texts(List<String> ids) {
		Map<String, String[]> ui = new HashMap<>();
		for (String row : UI) ui.put(row.split("\\|")[0], row.substring(row.indexOf('|') + 1).split("\\|"));
		Buf head = new Buf(), body = new Buf();
		for (int l = 0; l < N; l++) {
			List<String> info = new ArrayList<>();
			// Fixed order: the overview, one per frame, one per section, 1 + 3 + 14 = 18 in all.
			info.add(INFO[0][l].replace("{T}", TITLE[l]).replace("{S}", "" + SECTIONS).replace("{F}", "" + FRAMES));
			for (int f = 0; f < FRAMES; f++) info.add(INFO[1][l].replace("{T}", FRAME_NAMES[f][l]).replace("{S}", "" + sectionsIn(f)));
			for (int s = 0; s < SECTIONS; s++)
				info.add(INFO[2][l].replace("{T}", title(s, l)).replace("{S}", "" + (s + 1)).replace("{F}", FRAME_NAMES[frameOf(s)][l])
						.replace("{D}", clock(pages(s) * PAGE_SECONDS)).replace("{P}", "" + pages(s)));
			List<String> strings = new ArrayList<>();
			for (String id : ids) {
				if (!ui.containsKey(id)) throw new IllegalStateException("no text for StringId." + id);
				strings.add(ui.get(id)[l]);
			}
			List<Integer> text = new ArrayList<>(), layout = new ArrayList<>(), textIndex = new ArrayList<>(), layoutIndex = new ArrayList<>();
			for (String x : strings) { textIndex.add(text.size()); text.addAll(terminated(x)); }
			for (String x : info) { layoutIndex.add(layout.size()); layout.addAll(terminated(x)); }
			// Four ints per language: where its body starts in the file, after the 16 * N header
			// bytes, then the byte sizes of its strings, of their index (four bytes per StringId)
			// and of its info texts.
			head.i(16 * N + body.size(), text.size() * 2, ids.size() * 4, layout.size() * 2);
			// Passing the list's own length writes it unpadded; the index entries below count
			// shorts into it.
			body.codes(text, text.size());
			for (int x : textIndex) body.i(x);
			body.codes(layout, layout.size());
			for (int x : layoutIndex) body.i(x);
		}
		return head.b(body.toByteArray()).toByteArray();
	}

	/** drawableId05..08: the sprite metrics block (GlSpriteRenderer.loadMetrics), then the atlas PNG. */
	static byte[] atlas(int scale) throws Exception {
		List<String> gfx = enumNames("GfxId", "GfxId"), fonts = enumNames("GlSpriteRenderer", "Font");
		// Only GfxId entries before thumb0 are drawn; r caps the glyph drawing resolution at 2.
		int r = Math.min(scale, 2), sprites = gfx.indexOf("thumb0"), glyphs = 210 * fonts.size(), W = 1024;
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		FontMetrics[] fm = new FontMetrics[fonts.size()];
		// Names containing Italic use the oblique face, those containing Small 11 pt instead of
		// 14, times r; font 0's line height is used for all cells.
		for (int k = 0; k < fm.length; k++)
			fm[k] = probe.getFontMetrics((fonts.get(k).contains("Italic") ? oblique : regular).deriveFont(r * (fonts.get(k).contains("Small") ? 11f : 14f)));
		int lineR = fm[0].getAscent() + fm[0].getDescent();
		// Items [w, h] in the atlas: sprites at their scale-1 size (drawn magnified), then 210 glyphs per
		// font at resolution r = min(scale, 2), so that the atlas stays within 1024 x 1024.
		int[][] size = new int[sprites + glyphs][], place = new int[size.length][];
		for (int i = 0; i < sprites; i++)
			for (String rule : SIZES) {
				String[] p = rule.split(":");
				if (gfx.get(i).matches(p[0])) { size[i] = new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) }; break; }
			}
		for (int g = 0; g < glyphs; g++) size[sprites + g] = new int[] { Math.max(1, fm[g / 210].charWidth(charOf(g % 210))), lineR };
		Integer[] order = new Integer[size.length];
		for (int i = 0; i < order.length; i++) order[i] = i;
		Arrays.sort(order, (a, b) -> size[b][1] - size[a][1]);
		int x = 0, y = 0, row = 0;
		for (int i : order) {  // shelf packing, tallest first, 1 px apart
			// Starts a new shelf when an item would pass the 1024 px edge; since items come
			// sorted, a shelf's first item is its tallest.
			if (x + size[i][0] > W) { x = 0; y += row + 1; row = 0; }
			place[i] = new int[] { x, y };
			x += size[i][0] + 1;
			row = Math.max(row, size[i][1]);
		}
		// Rounds the used height up to a power of two: 300 px gives highestOneBit(299) * 2 = 512,
		// 256 px stays 256.
		int H = Integer.highestOneBit(y + row - 1) * 2;
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Buf metrics = new Buf();
		for (int i = 0; i < gfx.size(); i++) {
			// Every entry is 76 bytes, three ints and 16 floats, so entries stay indexable by
			// GfxId ordinal.
			if (i >= sprites) { metrics.i(0, 0, 0).z(64); continue; }  // thumbs, buffers, pictures: set at run time
			String name = gfx.get(i);
			drawSprite(g2, name, place[i][0], place[i][1], size[i][0], size[i][1]);
			// Sprites are drawn once at scale-1 size and only the quad grows: at scale 3
			// infoCoverBar is 72 x 288 over its 24 x 96 cell.
			int w = size[i][0] * scale, h = size[i][1] * scale;
			boolean centred = name.matches(CENTRED);
			metrics.i(w, h, 0);
			quad(metrics, centred ? -w / 2 : 0, centred ? -h / 2 : 0, w, h, place[i], size[i], W, H);
		}
		// Sizes drawn at r are scaled to the target scale: at scale 3 and r 2 a 20 px advance
		// becomes 30.
		int line = Math.round(lineR * scale / (float) r), maxAdvance = 0;
		Buf quads = new Buf(), widths = new Buf();
		g2.setColor(Color.WHITE);
		for (int g = 0; g < glyphs; g++) {
			int[] wh = size[sprites + g], p = place[sprites + g];
			g2.setClip(p[0], p[1], wh[0], wh[1]);  // italic overhangs must not reach the next cell
			g2.setFont(fm[g / 210].getFont());
			g2.drawString("" + charOf(g % 210), p[0], p[1] + fm[0].getAscent());
			int w = Math.round(wh[0] * scale / (float) r);
			maxAdvance = Math.max(maxAdvance, w);
			quad(quads, 0, 0, w, line, p, wh, W, H);
			widths.write(w);
		}
		// ascent, descent, leading (the line advance), maxAdvance, spaceAdvance, kerningCount
		metrics.i(line, Math.round(fm[0].getDescent() * scale / (float) r), line, maxAdvance, 0, 0).b(quads.toByteArray()).b(widths.toByteArray());
		byte[] png = png(img);
		// The first int is where the PNG starts: 8 header bytes plus the metrics.
		return new Buf().i(metrics.size() + 8, png.length).b(metrics.toByteArray()).b(png).toByteArray();
	}

	/** fillQuadUv's layout: (x, y, u, v) for bottom-left, bottom-right, top-left, top-right. */
	static void quad(Buf b, int x0, int y0, int w, int h, int[] p, int[] wh, int W, int H) {
		double u0 = p[0] / (double) W, u1 = (p[0] + wh[0]) / (double) W, v0 = p[1] / (double) H, v1 = (p[1] + wh[1]) / (double) H;
		// Vertex y grows downward like image rows: the bottom corners at y0 + h take v1, the lower
		// edge of the cell.
		b.f(x0, y0 + h, u0, v1, x0 + w, y0 + h, u1, v1, x0, y0, u0, v0, x0 + w, y0, u1, v0);
	}

	static void drawSprite(Graphics2D g, String name, int x, int y, int w, int h) {
		// The default hue comes from the name without its part suffixes, so the Left, Center and
		// Right pieces of one element share a colour.
		Color c = Color.getHSBColor((name.replaceAll("Left|Center|Right|Top|Bot|Cen", "").hashCode() & 0xff) / 256f, 0.55f, 0.45f);
		// Parsed as long because values such as ff2b3a4a exceed int; the true flag keeps their
		// alpha.
		for (String rule : COLORS)
			if (name.matches(rule.split("=")[0])) { c = new Color((int) Long.parseLong(rule.split("=")[1], 16), true); break; }
		g.setColor(c);
		if (name.matches(ROUND)) g.fillOval(x, y, w, h); else g.fillRect(x, y, w, h);
		// The word: from WORDS, else a button's or icon's first word (playButtonBig: "Play").
		String word = name.matches("[a-z]+(Button|Icon).*") ? name.substring(0, 1).toUpperCase() + name.substring(1).replaceAll("[A-Z].*", "") : null;
		for (String pair : WORDS.split(","))
			if (name.startsWith(pair.split("=")[0])) { word = pair.split("=")[1]; break; }
		if (word == null) return;
		// Rough luminance weighting green most: above 150 the word is drawn black, otherwise
		// white.
		boolean light = (c.getRed() * 3 + c.getGreen() * 6 + c.getBlue()) / 10 > 150;
		if (!name.matches(ROUND)) { g.setColor(light ? Color.GRAY : Color.LIGHT_GRAY); g.drawRect(x, y, w - 1, h - 1); }
		g.setColor(light ? Color.BLACK : Color.WHITE);
		// The word takes at most 60% of the height and the width less one pixel per side.
		FontMetrics fm = fit(g, h * 0.6f, w - 2, word);
		int cy = name.contains("ButtonBig") ? y + h * 3 / 8 : y + h / 2;  // the code draws big buttons' labels at the bottom
		// The clip keeps the word inside the sprite's cell and is cleared afterwards so later
		// fills are not clipped.
		g.setClip(x, y, w, h);
		g.drawString(word, x + (w - fm.stringWidth(word)) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
		g.setClip(null);
	}

	/** Sets the largest DejaVu Sans size up to pt at which every line fits the width. */
	static FontMetrics fit(Graphics2D g, float pt, double width, String... lines) {
		FontMetrics fm;
		// The font is set before pt drops, so the metrics returned belong to the last size tried;
		// the loop stops once pt reaches 4, leaving about 4.5 pt as the smallest.
		do { g.setFont(regular.deriveFont(pt)); fm = g.getFontMetrics(); pt -= 0.5f; }
		while (Arrays.stream(lines).mapToInt(fm::stringWidth).max().getAsInt() > width && pt > 4);
		return fm;
	}

	/** A solid image with centred lines of text. */
	static byte[] picture(int w, int h, Color bg, String... lines) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		// A single line may take half the height; several share a size of at most an eleventh of
		// it, fitted to 90% of the width.
		FontMetrics fm = fit(g, lines.length == 1 ? h / 2f : h / 11f, w * 0.9, lines);
		// Lines sit one line height apart around the centre: with two lines, k = 0 is half a line
		// above it and k = 1 half below.
		for (int k = 0; k < lines.length; k++)
			g.drawString(lines[k], (w - fm.stringWidth(lines[k])) / 2, h / 2 + (2 * k - lines.length + 1) * fm.getHeight() / 2 + fm.getAscent() / 3);
		return png(img);
	}

	/** Map -1 is the overview, map f frame f's map (the app draws the markers). */
	static byte[] map(int frame) throws IOException {
		BufferedImage img = new BufferedImage(MAP, MAP, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xcfe3b4));
		g.fillRect(0, 0, MAP, MAP);
		g.setColor(new Color(0x7fb2e0));  // a lake
		g.fillOval(MAP / 8, -MAP / 4, MAP / 4, MAP * 3 / 4);
		g.setColor(new Color(0x806040));
		g.setFont(regular.deriveFont(24f));
		g.drawString(frame < 0 ? OVERVIEW[0] : FRAME_NAMES[frame][0], 12, MAP - 16);
		return png(img);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/** An 8 kHz 8-bit mono WAV: silence, or a fading tone. */
	static byte[] wav(int samples, double hz) {
		// A 44-byte PCM header: RIFF size 36 + samples, one channel, 8000 samples and bytes per
		// second, one-byte blocks of 8 bits.
		Buf b = new Buf().b("RIFF".getBytes()).i(36 + samples).b("WAVEfmt ".getBytes()).i(16).s(1).s(1).i(8000, 8000).s(1).s(8)
				.b("data".getBytes()).i(samples);
		// Unsigned samples centre on 128; amplitude 60 fades linearly to zero, and hz = 0 gives a
		// constant 128, which is silence.
		for (int k = 0; k < samples; k++) b.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * k / 8000) * (samples - k) / samples));
		return b.toByteArray();
	}

	/** drawableId01, the Italian audio: SECTIONS (offset, length) pairs from the file's start, then a silent track each, as long as its section's pages. */
	static byte[] audio() {
		Buf index = new Buf(), tracks = new Buf();
		for (int s = 0; s < SECTIONS; s++) {
			// 8000 one-byte samples per second: section 0, four pages of 15 s, gives 480000
			// samples.
			byte[] w = wav(pages(s) * PAGE_SECONDS * 8000, 0);
			// Offsets count from the file's start, past the SECTIONS * 8 index bytes.
			index.i(SECTIONS * 8 + tracks.size(), w.length);
			tracks.b(w);
		}
		return index.b(tracks.toByteArray()).toByteArray();
	}
}
