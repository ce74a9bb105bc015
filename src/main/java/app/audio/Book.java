/*
 * Loads one binary data resource into in-memory tables: a header, a voice table, arrays of frame,
 * segment and transition records, and a grid of (offset, size) pairs. init stores the renderer,
 * whose textureFileBase names that resource and whose bitmapEntries and thumbEntries arrays
 * receive decoded pairs. It then runs loadTables and verifyAllLanguages in that order. loadTables
 * reads every block in sequence from a single stream, so the order of its parse loops defines the
 * file layout. loadUnitIndex and loadContours are later calls that depend on values loadTables has
 * filled in. Each language is read either from a packaged raw resource (Italian) or from a file in
 * the app's external files directory.
 */
package app.audio;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Book {
	private Resources  resources;
	private Context context;

	/**
	 * Indexed by language ordinal: entry i is the file name under the external files directory for
	 * language i. The entry at the Italian ordinal is not read by loadUnitIndex or
	 * verifyLanguageFile, because both take the raw-resource branch for that language.
	 */
	String[] voiceFileNames = { "audioeng", "audioita", "audioger" };

	/**
	 * Only allocates empty holders; nothing is read until init. L below means
	 * kNumLanguageTypes.ordinal(), the number of enum constants declared before that sentinel.
	 */
	public Book( Resources resources,  Context context)
	{
	    this.resources = resources;
        this.context = context;
		header = new DataHeader();
		table = new VoiceTable();
		// The grid is 14 × L × L cells, and each cell is pre-filled so that loadTables and
		// loadContours can write and read Point2 fields without null checks.
		unitGrid = new Point2[ 14 ]
				[ GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()]
				[ GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];

		for ( int i = 0; i < 14; i++ )
			for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
				for ( int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++ )
					unitGrid[i][j][k] = new Point2();

		// One entry per language, left at fileSize 0 and available false until init and
		// verifyAllLanguages fill them.
		languages = new LanguageInfo[ GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal() ];

		for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
			languages[i] = new LanguageInfo();
	}

    /**
     * config must be stored before loadTables, because loadTables opens config.textureFileBase and
     * writes config.bitmapEntries. The expected sizes must be set before verifyAllLanguages
     * compares file lengths against them.
     */
    void init( GlSpriteRenderer config, TextRenderer textRenderer, SoundPlayer soundPlayer )
    {
        this.config = config;
        config.textureFileBase = ResourceIds.drawableId21;
		// These are expected byte lengths of the external voice files, and a language counts as
		// available only on an exact match. The Italian value is never compared, because that
		// branch does not measure a size.
		languages[GlSpriteRenderer.LanguageType.English.ordinal()].fileSize = 24173565;
		languages[GlSpriteRenderer.LanguageType.Italian.ordinal()].fileSize = 28232967;
		languages[GlSpriteRenderer.LanguageType.German.ordinal()].fileSize = 26272967;
		loadTables();
		verifyAllLanguages();
	}

	public class LanguageInfo {
		int fileSize;
		boolean available;
	}

	/**
	 * Shared layout for VoiceTable.curve, SpeechUnit.spectrum and SegmentInfo.curve. Each is
	 * parsed the same way: L rows of 256 shorts, three floats, then levelTable, slopeTable and
	 * offsetTable with 256 shorts each.
	 */
	public class CurveTable {
		short table[][];
		short levelTable[];
		short slopeTable[];
		short offsetTable[];
		float startValue, midValue, endValue;

		public CurveTable()
		{
			table = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			levelTable = new short[256];
			slopeTable = new short[256];
			offsetTable = new short[256];
		}
	}

	/**
	 * Read as one int followed by L floats; every SegmentInfo holds 64 of these.
	 */
	public class PitchEntry {
		int pitch;
		float pitchValues[];

		public PitchEntry()
		{
			pitchValues = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
		}
	}

	/**
	 * Filled by loadTables in a fixed order that must match the segment block layout. pairs[a][b]
	 * is the number of Contour records loadContours expects for this segment index and language
	 * pair.
	 */
	public class SegmentInfo {
		short primary[][];
		int   firstCount, secondCount, thirdCount;
		float scaleX, scaleY;
		int startIndex;
		int endIndex;
		float ratio;
		short shortA, shortB;
		int flags;
		int total;
		Subsegment subsegments[];
		CurveTable curve;
		int counts[];
		short weights[][];
		short matrix[][][];
		short shape[];
		PitchEntry pitches[];
		int pairs[][];
		float gains[];
		short offsets[][];

		public SegmentInfo()
		{
			primary = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			subsegments = new Subsegment[4];
			for (int i = 0; i < 4; i++)
				subsegments[i] = new Subsegment();
			curve = new CurveTable();
			counts = new int[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			weights = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			matrix = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			shape = new short[256];
			pitches = new PitchEntry[64];
			for ( int i = 0; i < 64; i++ )
				pitches[i] = new PitchEntry();

			pairs = new int[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			gains = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			offsets = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][6];
		}
	}

	/**
	 * Each segment carries exactly four of these. Each is parsed as L rows of 256 shorts, two
	 * ints, two arrays of L floats, then L rows of 6 shorts.
	 */
	public class Subsegment {
		short table[][];
		int offsetA, offsetB;
		float valuesA[], valuesB[];
		short offsets[][];

		public Subsegment()
		{
			table = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			valuesA = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			valuesB = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			offsets = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][6];
		}
	}

	public class Coefficients {
		float coeffA, coeffB, coeffC, coeffD;
	}

	/**
	 * One record per frame, parsed back to back from the frame block.
	 */
	public class SpeechUnit {
		short leftTable[][];
		short rightTable[][];
		int startIndex;
		int endIndex;
		float pitchStart;
		float pitchEnd;
		int stressLevel;
		int accent;
		CurveTable spectrum;
		short envelope[];
		Coefficients formants;
		float weight;
		float durations[];
		short transitionTable[][];

		public SpeechUnit()
		{
			leftTable = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			rightTable = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			spectrum = new CurveTable();
			envelope = new short[256];
			formants = new Coefficients();
			durations = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			transitionTable = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][6];
		}
	}

	public class Transition {
		int startA, startB, startC;
		float ratios[];
		int endA, endB;
		short table[][];
		short shape[];

		public Transition()
		{
			ratios = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			table = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			shape = new short[256];
		}
	}

	/**
	 * Read by loadContours as two floats plus 256 shorts, which is 4 + 4 + 512 = 520 bytes per
	 * record.
	 */
	public class Contour {
		float minValue, maxValue;
		short samples[];

		public Contour() { samples = new short[256]; }
	}

	/**
	 * frameCount, segmentCount and transitionCount are read from this block and decide how many
	 * records the next three blocks hold.
	 */
	public class VoiceTable {
		short primaryWeights[][];
		short secondaryWeights[][];
		CurveTable curve;
		short shapeTable[];
		Coefficients coefficients;
		int frameCount;
		int segmentCount;
		int transitionCount;
		float gains[];
		short offsets[][];

		public VoiceTable()
		{
			primaryWeights = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			secondaryWeights = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			curve = new CurveTable();
			shapeTable = new short[256];
			coefficients = new Coefficients();
			gains = new float[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
			offsets = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][6];
		}
	}

	/**
	 * The size fields are byte lengths used to allocate the buffers for later blocks. frameSize,
	 * segmentSize and transitionSize are per record and are multiplied by the matching VoiceTable
	 * count.
	 */
	public class DataHeader {
		short primaryTable[][];
		short secondaryTable[][];
		int configCount;
		int languageCount;
		int languageSizes[];
		int tableSize;
		int frameSize;
		int segmentSize;
		int transitionSize;
		int unitTableSize;
		int indexSize;
		int gridSize;

		public DataHeader()
		{
			primaryTable = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			secondaryTable = new short[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()][256];
			languageSizes = new int[GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal()];
		}
	}

	/**
	 * frames, segments and transitions are replaced on every loadTables run. contours is replaced
	 * on every loadContours call whose grid size is nonzero.
	 */
	DataHeader header;
	VoiceTable table;
	SpeechUnit frames[];
	SegmentInfo segments[];
	Transition transitions[];
	Point2 unitGrid[][][];
	LanguageInfo languages[];
	Contour contours[];

	private GlSpriteRenderer config;

	/**
	 * Reads header.indexSize bytes from the start of the chosen language's source and decodes 14
	 * int pairs into config.thumbEntries. That needs at least 14 × 8 = 112 bytes. If loadTables
	 * has not set indexSize, the buffer is empty, the first getInt throws, and the exception is
	 * only printed.
	 */
	void loadUnitIndex( int stringIndex )
	{
		try
		{
			byte[] buffer = new byte[ header.indexSize ];
			// Italian comes from the packaged resource at SPRITE_RESOURCE_IDS[stringIndex]; every
			// other index opens its voiceFileNames entry.
			if ( stringIndex == GlSpriteRenderer.LanguageType.Italian.ordinal()) {
				InputStream inputStream = resources.openRawResource(GlSpriteRenderer.SPRITE_RESOURCE_IDS[stringIndex]);
				inputStream.read(buffer);
				inputStream.close();
			}
			else {
				File file = new File(context.getExternalFilesDir( null ), voiceFileNames[stringIndex]);
				FileInputStream inputStream = new FileInputStream (file);
				inputStream.read(buffer);
				inputStream.close();
			}
			ByteBuffer byteBuffer =  ByteBuffer.wrap(buffer);
			// Values are decoded in the device's native byte order, so the stored data must use
			// that same order.
			byteBuffer.order( ByteOrder.nativeOrder());

			for ( int i = 0; i < 14; i++ )
			{
				Point2 point = config.thumbEntries[i];
				point.x = byteBuffer.getInt();
				point.y = byteBuffer.getInt();
			}
		}
		catch ( Exception e )
		{
			// On any failure, the thumbEntries already written before the exception keep their new
			// values and the rest keep their old ones.
			e.printStackTrace();
		}
	}

	/**
	 * Uses unitGrid[unitIndex][firstLanguage][secondLanguage] as an (offset, size) into the main
	 * data resource, then builds segments[unitIndex].pairs[firstLanguage][secondLanguage]
	 * contours. For example, pairs = 3 consumes 3 × 520 = 1560 bytes, so size must be at least
	 * that.
	 */
	void loadContours( int unitIndex, int firstLanguage, int secondLanguage )
	{
		try
		{
			Point2 point = unitGrid[ unitIndex ][ firstLanguage ][ secondLanguage ];
			int offset = point.x;
			int size   = point.y;
			byte[] buffer = new byte[size];
			InputStream inputStream = resources.openRawResource( config.textureFileBase );
			// A zero size leaves the contours from the previous call in place and only closes the
			// stream.
			if ( size != 0 )
			{
				// The offset counts from the start of the resource, because the stream was just
				// opened.
				inputStream.skip(offset);
				inputStream.read(buffer);
				ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
				byteBuffer.order(ByteOrder.nativeOrder());

				int nContours = segments[unitIndex].pairs[firstLanguage][secondLanguage];
				contours = new Contour[nContours];

				for (int i = 0; i < nContours; i++) {
					contours[i] = new Contour();
					Contour contour = contours[i];
					contour.minValue = byteBuffer.getFloat();
					contour.maxValue = byteBuffer.getFloat();
					for (int j = 0; j < 256; j++)
						contour.samples[j] = byteBuffer.getShort();
				}
			}
			inputStream.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each block is read into its own buffer, sized from header or table fields, so the stream
	 * position reaches the next block's start only if every size field matches the data.
	 */
	public void loadTables()
	{
		try
		{
			// fixed-size header block at the start of the data resource
			byte[] buffer = new byte[ 3120 ];
			InputStream inputStream = resources.openRawResource( config.textureFileBase );
			inputStream.read(buffer);
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order( ByteOrder.nativeOrder());

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 256; j++ )
					header.primaryTable[i][j] = byteBuffer.getShort();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 256; j++ )
					header.secondaryTable[i][j] = byteBuffer.getShort();

			// The bytes consumed here grow with L: 1024 × L for the two short tables plus 4 × (9 +
			// L) for the ints. For example, L = 3 gives 3072 + 48 = 3120.
			header.configCount   = byteBuffer.getInt();
			header.languageCount = byteBuffer.getInt();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				header.languageSizes[i] = byteBuffer.getInt();

			header.tableSize      = byteBuffer.getInt();
			header.frameSize      = byteBuffer.getInt();
			header.segmentSize    = byteBuffer.getInt();
			header.transitionSize = byteBuffer.getInt();
			header.unitTableSize  = byteBuffer.getInt();
			header.indexSize      = byteBuffer.getInt();
			header.gridSize       = byteBuffer.getInt();

			// Everything from here to the offsets loop comes from this tableSize buffer, which
			// must cover all of it.
			buffer = new byte[header.tableSize];
			inputStream.read(buffer);
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order( ByteOrder.nativeOrder());

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 256; j++ )
					table.primaryWeights[i][j] = byteBuffer.getShort();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 256; j++ )
					table.secondaryWeights[i][j] = byteBuffer.getShort();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 256; j++ )
					table.curve.table[i][j] = byteBuffer.getShort();

			table.curve.startValue = byteBuffer.getFloat();
			table.curve.midValue = byteBuffer.getFloat();
			table.curve.endValue = byteBuffer.getFloat();

			for ( int i = 0; i < 256; i++ )
				table.curve.levelTable[i] = byteBuffer.getShort();

			for ( int i = 0; i < 256; i++ )
				table.curve.slopeTable[i] = byteBuffer.getShort();

			for ( int i = 0; i < 256; i++ )
				table.curve.offsetTable[i] = byteBuffer.getShort();

			for ( int i = 0; i < 256; i++ )
				table.shapeTable[i] = byteBuffer.getShort();

			table.coefficients.coeffA = byteBuffer.getFloat();
			table.coefficients.coeffB = byteBuffer.getFloat();
			table.coefficients.coeffC = byteBuffer.getFloat();
			table.coefficients.coeffD = byteBuffer.getFloat();
			table.frameCount		  = byteBuffer.getInt();
			table.segmentCount		  = byteBuffer.getInt();
			table.transitionCount	  = byteBuffer.getInt();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				table.gains[i] = byteBuffer.getFloat();

			for ( int i = 0; i < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); i++ )
				for ( int j = 0; j < 6; j++ )
					table.offsets[i][j] = byteBuffer.getShort();

			// Records are parsed back to back, so frameSize must equal the bytes one SpeechUnit
			// consumes; the product only sets how much is read.
			buffer = new byte[header.frameSize*table.frameCount];
			inputStream.read( buffer );
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order( ByteOrder.nativeOrder());

			frames = new SpeechUnit[table.frameCount];

			for (int i = 0; i < table.frameCount; i++) {
				frames[i] = new SpeechUnit();
				SpeechUnit speechUnit = frames[i];

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					for (int k = 0; k < 256; k++)
						speechUnit.leftTable[j][k] = byteBuffer.getShort();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					for (int k = 0; k < 256; k++)
						speechUnit.rightTable[j][k] = byteBuffer.getShort();
				// The scalar fields sit between the right table and the spectrum curve, so
				// reordering these reads shifts every later field.
				speechUnit.startIndex = byteBuffer.getInt();
				speechUnit.endIndex = byteBuffer.getInt();
				speechUnit.pitchStart = byteBuffer.getFloat();
				speechUnit.pitchEnd = byteBuffer.getFloat();
				speechUnit.stressLevel = byteBuffer.getInt();
				speechUnit.accent = byteBuffer.getInt();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					for (int k = 0; k < 256; k++)
						speechUnit.spectrum.table[j][k] = byteBuffer.getShort();
				speechUnit.spectrum.startValue = byteBuffer.getFloat();
				speechUnit.spectrum.midValue = byteBuffer.getFloat();
				speechUnit.spectrum.endValue = byteBuffer.getFloat();
				for (int j = 0; j < 256; j++)
					speechUnit.spectrum.levelTable[j] = byteBuffer.getShort();
				for (int j = 0; j < 256; j++)
					speechUnit.spectrum.slopeTable[j] = byteBuffer.getShort();
				for (int j = 0; j < 256; j++)
					speechUnit.spectrum.offsetTable[j] = byteBuffer.getShort();
				for (int j = 0; j < 256; j++)
					speechUnit.envelope[j] = byteBuffer.getShort();
				speechUnit.formants.coeffA = byteBuffer.getFloat();
				speechUnit.formants.coeffB = byteBuffer.getFloat();
				speechUnit.formants.coeffC = byteBuffer.getFloat();
				speechUnit.formants.coeffD = byteBuffer.getFloat();
				speechUnit.weight = byteBuffer.getFloat();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					speechUnit.durations[j] = byteBuffer.getFloat();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					for (int k = 0; k < 6; k++)
						speechUnit.transitionTable[j][k] = byteBuffer.getShort();
			}
			// Same rule as frames: segmentSize must equal one SegmentInfo's parsed length.
			buffer = new byte[header.segmentSize*table.segmentCount];
			inputStream.read(buffer);
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.nativeOrder());


			segments = new SegmentInfo[table.segmentCount];

			for ( int i = 0; i < table.segmentCount; i++ )
			{
				this.segments[i] = new SegmentInfo();
				SegmentInfo segment = segments[i];

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < 256; k++ )
						segment.primary[j][k] = byteBuffer.getShort();

				segment.firstCount = byteBuffer.getInt();
				segment.secondCount = byteBuffer.getInt();
				segment.thirdCount = byteBuffer.getInt();
				segment.scaleX = byteBuffer.getFloat();
				segment.scaleY = byteBuffer.getFloat();
				segment.startIndex = byteBuffer.getInt();
				segment.endIndex = byteBuffer.getInt();
				segment.ratio = byteBuffer.getFloat();
				segment.shortA = byteBuffer.getShort();
				segment.shortB = byteBuffer.getShort();
				segment.flags = byteBuffer.getInt();

				// All four preallocated subsegments are filled in index order.
				for (int j = 0; j < 4; j++) {
					Subsegment subsegment = segment.subsegments[j];

					for (int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++)
						for (int l = 0; l < 256; l++)
							subsegment.table[k][l] = byteBuffer.getShort();

					subsegment.offsetA = byteBuffer.getInt();
					subsegment.offsetB = byteBuffer.getInt();

					for (int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++)
						subsegment.valuesA[k] = byteBuffer.getFloat();

					for (int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++)
						subsegment.valuesB[k] = byteBuffer.getFloat();

					for (int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++)
						for (int l = 0; l < 6; l++)
							subsegment.offsets[k][l] = byteBuffer.getShort();
				}

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < 256; k++ )
						segment.curve.table[j][k] = byteBuffer.getShort();

				segment.curve.startValue = byteBuffer.getFloat();
				segment.curve.midValue   = byteBuffer.getFloat();
				segment.curve.endValue   = byteBuffer.getFloat();

				for ( int j = 0; j < 256; j++ )
					segment.curve.levelTable[j] = byteBuffer.getShort();

				for ( int j = 0; j < 256; j++ )
					segment.curve.slopeTable[j] = byteBuffer.getShort();

				for ( int j = 0; j < 256; j++ )
					segment.curve.offsetTable[j] = byteBuffer.getShort();

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					segment.counts[j] = byteBuffer.getInt();

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < 256; k++ )
						segment.weights[j][k] = byteBuffer.getShort();

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++ )
						for ( int l = 0; l < 256; l++ )
							segment.matrix[j][k][l] = byteBuffer.getShort();

				for ( int j = 0; j < 256; j++ )
					segment.shape[j] = byteBuffer.getShort();

				// There are 64 pitch entries of 4 + 4 × L bytes each, so L = 3 adds 64 × 16 = 1024
				// bytes per segment.
				for ( int j = 0; j < 64; j++ )
				{
					PitchEntry pitch = segment.pitches[j];

					pitch.pitch = byteBuffer.getInt();

					for ( int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++ )
						pitch.pitchValues[k] = byteBuffer.getFloat();
				}

				segment.total = byteBuffer.getInt();

				// These counts are what loadContours later uses to size its contours array.
				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++ )
						segment.pairs[j][k] = byteBuffer.getInt();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					segment.gains[j] = byteBuffer.getFloat();

				for (int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++)
					for (int k = 0; k < 6; k++)
						segment.offsets[j][k] = byteBuffer.getShort();
			}

			// Each transition is three ints, L floats, two ints, L rows of 256 shorts and 256
			// shorts of shape.
			buffer = new byte[header.transitionSize*table.transitionCount];
			inputStream.read(buffer);
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.nativeOrder());
			transitions = new Transition[table.transitionCount];

			for ( int i = 0; i < table.transitionCount; i++ )
			{
				this.transitions[i] = new Transition();
				Transition transition = transitions[i];
				transition.startA = byteBuffer.getInt();
				transition.startB = byteBuffer.getInt();
				transition.startC = byteBuffer.getInt();

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					transition.ratios[j] = byteBuffer.getFloat();

				transition.endA = byteBuffer.getInt();
				transition.endB = byteBuffer.getInt();

				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < 256; k++ )
						transition.table[j][k] = byteBuffer.getShort();

				for ( int j = 0; j < 256; j++ )
					transition.shape[j] = byteBuffer.getShort();
			}

			// 362 int pairs go into config.bitmapEntries, so unitTableSize must be at least 362 ×
			// 8 = 2896 bytes.
			buffer = new byte[header.unitTableSize];
			inputStream.read(buffer);
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.nativeOrder());

			for ( int i = 0; i < 362; i++ )
			{
				Point2 point = config.bitmapEntries[i];
				point.x = byteBuffer.getInt();
				point.y = byteBuffer.getInt();
			}

			// The grid holds 14 × L × L pairs of 8 bytes; L = 3 gives 126 cells and 1008 bytes.
			// These pairs feed loadContours.
			buffer = new byte[header.gridSize];
			inputStream.read(buffer);
			byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.nativeOrder());

			for ( int i = 0; i < 14; i++ )
				for ( int j = 0; j < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); j++ )
					for ( int k = 0; k < GlSpriteRenderer.LanguageType.kNumLanguageTypes.ordinal(); k++ )
					{
						Point2 point = unitGrid[i][j][k];
						point.x = byteBuffer.getInt();
						point.y = byteBuffer.getInt();
					}

			inputStream.close();

			// Runs only if every block above parsed without an exception, since it is inside the
			// same try.
			for ( int i = 0; i < 14; i++ )
				config.loadThumbnail(i);

		}
		catch ( Exception e )
		{
            e.printStackTrace();
		}
	}

	/**
	 * Italian is marked available as soon as its raw resource opens. Any other language needs its
	 * external file length to equal the expected fileSize. If the external file is missing, the
	 * open throws before the flag is assigned, so the flag keeps its prior value.
	 */
	void verifyLanguageFile( int langIndex ) throws IOException {
		boolean available = false;
		if ( langIndex == GlSpriteRenderer.LanguageType.Italian.ordinal()) {
			InputStream is = resources.openRawResource(GlSpriteRenderer.SPRITE_RESOURCE_IDS[langIndex]);
			is.close();
			available = true;

		}
		else {
			File f = new File(context.getExternalFilesDir(null), voiceFileNames[langIndex]);
			FileInputStream fis = new FileInputStream(f);
			// FileChannel.size returns a long, cast to int here for the comparison.
			int fileSize = (int) fis.getChannel().size();

			available = fileSize == languages[langIndex].fileSize;


			fis.close();
		}
         languages[langIndex].available = available;
	}

	/**
	 * Loops up to header.languageCount from the data file rather than the array length. If
	 * loadTables failed before reading that count, it stays 0 and no language is checked. Each
	 * language's IOException is caught separately, so one missing file does not stop the others.
	 */
	void verifyAllLanguages()
	{
		for ( int i = 0; i < header.languageCount; i++ )
		{
			try {
				verifyLanguageFile( i );
			}
			catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Eight positions listed clockwise from the left, so ordinal 0 is LeftPos and ordinal 7 is
	 * LeftBotPos.
	 */
	enum ScreenPosition {
		LeftPos, LeftTopPos, TopPos, RightTopPos, RightPos, RightBotPos, BotPos, LeftBotPos
	}

	/**
	 * kNumContentTypes follows the same sentinel pattern as LanguageType: its ordinal, 3, equals
	 * the count of real content types.
	 */
	enum ContentType {
		ContentStandard, ContentStart, ContentIntro, kNumContentTypes
	}
}
