/*
 * Models a two-tone keypad signal as one pair of sine frequencies and renders it as signed integer
 * PCM samples. A tone's frequency pair comes from a predefined constant, the explicit-frequency
 * constructor, or the constructor that parses a symbol. sampleAt gives the mixed waveform at a
 * sample index. quantizedSample scales that value to a bit depth, and generateTone fills a whole
 * tone padded with silence. nextSample streams the same tone one value per call, using a counter
 * kept in each instance.
 */
package quarivia;

public class DtmfTone {

    /**
     * DTMF row frequencies in Hz; each symbol takes one of these plus one column frequency from
     * HIGH_FREQUENCIES.
     */
    private static final double[] LOW_FREQUENCIES = {
        697, 770, 852, 941};
    /**
     * Column frequencies in Hz; the fourth column is used only by A to D.
     */
    private static final double[] HIGH_FREQUENCIES = {
        1209, 1336, 1477, 1633};

    /**
     * Keypad layout: the low index picks the row (1 2 3 A, 4 5 6 B, 7 8 9 C, * 0 # D) and the high
     * index picks the column.
     */
    public static final DtmfTone DIGIT_0 = new DtmfTone("0",
        LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
    public static final DtmfTone DIGIT_1 = new DtmfTone("1",
        LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
    public static final DtmfTone DIGIT_2 = new DtmfTone("2",
        LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
    public static final DtmfTone DIGIT_3 = new DtmfTone("3",
        LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
    public static final DtmfTone DIGIT_4 = new DtmfTone("4",
        LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
    public static final DtmfTone DIGIT_5 = new DtmfTone("5",
        LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
    public static final DtmfTone DIGIT_6 = new DtmfTone("6",
        LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
    public static final DtmfTone DIGIT_7 = new DtmfTone("7",
        LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
    public static final DtmfTone DIGIT_8 = new DtmfTone("8",
        LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
    public static final DtmfTone DIGIT_9 = new DtmfTone("9",
        LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
    public static final DtmfTone STAR = new DtmfTone("*",
        LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
    public static final DtmfTone HASH = new DtmfTone("#",
        LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
    public static final DtmfTone DTMF_A = new DtmfTone("A",
        LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
    public static final DtmfTone DTMF_B = new DtmfTone("B",
        LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
    public static final DtmfTone DTMF_C = new DtmfTone("C",
        LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
    public static final DtmfTone DTMF_D = new DtmfTone("D",
        LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);

    /**
     * Both values are multiplied by samplingRate / 1000, so they work as milliseconds. At 8000 Hz
     * the tone is 1200 samples, each silence is 360, and the total is 1920.
     */
    private static final int TONE_MILLIS = 150, SILENCE_MILLIS = 45;

    private String symbol;
    private double lowFrequency, highFrequency;
    /**
     * Set only by the symbol-parsing constructor, which uses it to report an unrecognised symbol.
     */
    ClientContext logger = null;

    /**
     * Resolves a one-character symbol to the same frequency pairs as the constants. The comparison
     * is case-sensitive, so lower-case letters fall to the last branch, and a null symbol throws
     * NullPointerException.
     */
    public DtmfTone(ClientContext log, String symbol) {
        logger = log;

        if(symbol.equals("0")) {
            setTone(symbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[1]);
        }
        else if(symbol.equals("1")) {
            setTone(symbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[0]);
        }
        else if(symbol.equals("2")) {
            setTone(symbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[1]);
        }
        else if(symbol.equals("3")) {
            setTone(symbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[2]);
        }
        else if(symbol.equals("4")) {
            setTone(symbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[0]);
        }
        else if(symbol.equals("5")) {
            setTone(symbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[1]);
        }
        else if(symbol.equals("6")) {
            setTone(symbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[2]);
        }
        else if(symbol.equals("7")) {
            setTone(symbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[0]);
        }
        else if(symbol.equals("8")) {
            setTone(symbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[1]);
        }
        else if(symbol.equals("9")) {
            setTone(symbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[2]);
        }
        else if(symbol.equals("*")) {
            setTone(symbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[0]);
        }
        else if(symbol.equals("#")) {
            setTone(symbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
        }
        else if(symbol.equals("A")) {
            setTone(symbol, LOW_FREQUENCIES[0], HIGH_FREQUENCIES[3]);
        }
        else if(symbol.equals("B")) {
            setTone(symbol, LOW_FREQUENCIES[1], HIGH_FREQUENCIES[3]);
        }
        else if(symbol.equals("C")) {
            setTone(symbol, LOW_FREQUENCIES[2], HIGH_FREQUENCIES[3]);
        }
        else if(symbol.equals("D")) {
            setTone(symbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[3]);
        }
        else {
            // An unknown symbol keeps its own text but takes the '#' frequencies, and a warning is
            // logged at priority 3.
            setTone(symbol, LOW_FREQUENCIES[3], HIGH_FREQUENCIES[2]);
            logger.writeLog(3,
                           "WARNING,invalid dtmf: " +
                           symbol);
        }
    }

    /**
     * Builds a tone from any frequency pair; no logger is attached.
     */
    public DtmfTone(String symbol, double lowFrequency, double highFrequency) {
        setTone(symbol, lowFrequency, highFrequency);
    }

    private void setTone(String symbol, double lowFrequency,
                         double highFrequency) {
        this.symbol = symbol;
        this.lowFrequency = lowFrequency;
        this.highFrequency = highFrequency;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getLowFrequency() {
        return lowFrequency;
    }

    public double getHighFrequency() {
        return highFrequency;
    }

    /**
     * Each component has half amplitude, so the sum stays within -1..1. The angular step is 2π f /
     * rate radians per sample, so 697 Hz at 8000 Hz gives about 0.547.
     */
    public double sampleAt(double samplingRate, int sampleIndex) {
        double lowOmega = 2d * Math.PI * lowFrequency / samplingRate;
        double highOmega = 2d * Math.PI * highFrequency / samplingRate;
        return 0.5d * Math.sin(lowOmega * sampleIndex) +
            0.5d * Math.sin(highOmega * sampleIndex);
    }

    public int nextSample(double samplingRate, int bits) {

        // The first call starts just after the leading silence (360 at 8000 Hz); later calls advance
        // by one. This uses the field sampleIndex, not a parameter.
        if(sampleIndex < 0) {
            // The rate is truncated to whole samples per millisecond before multiplying, so 11025
            // Hz starts at 11 * 45 = 495.
            sampleIndex = (int)(samplingRate / 1e3) * SILENCE_MILLIS;
        }
        else {
            sampleIndex++;
        }

        // Largest positive value for the bit depth: 16 bits give 32767, so a full-scale 1.0 maps
        // to 32767, and the cast truncates toward zero.
        long maxAmplitude = (1L << (bits - 1)) - 1L;
        return (int)(sampleAt(samplingRate, sampleIndex) * maxAmplitude);
    }

    /**
     * Stream position for nextSample; -1 means no sample has been produced yet.
     */
    int sampleIndex = -1;
    int lastSampleIndex = -1;

    /**
     * Uses the same scaling as nextSample but takes the index from the caller and keeps no state.
     */
    public int quantizedSample(double samplingRate, int sampleIndex, int bits) {
        long maxAmplitude = (1L << (bits - 1)) - 1L;
        return (int)(sampleAt(samplingRate, sampleIndex) * maxAmplitude);
    }

    /**
     * Each tone sample is computed at its absolute buffer index, so the first tone sample has the
     * same phase as the first value nextSample returns.
     */
    public short[] generateTone(double samplingRate, int sampleBits) {
        // At 11025 Hz this truncates to 11, giving a buffer of 11 * (150 + 45 + 45) = 2640
        // samples.
        int samplesPerMs = (int)(samplingRate / 1e3);
        short[] result = new short[samplesPerMs * TONE_MILLIS + samplesPerMs * SILENCE_MILLIS + samplesPerMs * SILENCE_MILLIS];

        // the tone is surrounded by silence before and after it
        for(int i = samplesPerMs * SILENCE_MILLIS; i < samplesPerMs * TONE_MILLIS + samplesPerMs * SILENCE_MILLIS; i++) {
            // Only the middle section is filled; the leading and trailing silence regions stay zero.
            int n = quantizedSample(samplingRate, i, sampleBits);

            // set signal value
            result[i] = (short)n;
        }

        return result;
    }
}
