/*
 * Decides, block by block, whether 16-bit little-endian PCM audio holds speech, adjusting a
 * loudness threshold as it runs. processFrames cuts a buffer into 160-byte blocks and hands each
 * one to processBlock. processBlock reduces the block to one level figure, adds it to the shared
 * ClientContext statistics, may rescale the samples in place through updateGain, and compares the
 * level with the threshold to drive the talking flag and the vadStatus code. The threshold starts
 * at zero and is seeded from the first usable level. It then moves with window statistics, long
 * spells without a change and frequent changes, using step sizes from thresholdStep. All of this
 * state lives in fields that carry over between calls, so one instance must see one stream in
 * order, and processFrames needs a non-null ClientContext.
 */
package quarivia;

public class VoiceActivityDetector {

    public final static int STATE_IDLE = 0;
    public final static int STATE_STARTING = 1;
    public final static int STATE_ACTIVE = 2;
    public final static int STATE_PAUSED = 3;
    public final static int STATE_STOPPING = 4;
    public final static int STATE_ERROR = 5;

    boolean started = false;
    int badFrameCount = 0;
    ClientContext log = null;
    /**
     * Sanity bounds: samples outside minFrameValue..maxFrameValue are logged, a block level above
     * unusableLevel counts as a bad block, and the bad count drains only on levels between 0 and
     * recoverLevel.
     */
    int frameLimit = 932767;
    int maxFrameValue = 932735;
    int minFrameValue = -932735;
    int unusableLevel = 932635;
    int recoverLevel = 927000;
    /**
     * Sentinel for minSignal meaning no talk level has been seen in the current window; any real
     * level replaces it.
     */
    int unsetMinimum = Integer.MAX_VALUE;
    /**
     * Millisecond settings turned into frame counts in processBlock; maxSilenceMs works out to
     * 3200 * 3 / 2 = 4800.
     */
    int minSilenceMs = 80;
    int minTalkMs = 3200;
    int maxSilenceMs = minTalkMs * 3/2;
    /**
     * Half the last block length; starting at -2 means the first block never matches, so the frame
     * counts are always computed before they are used.
     */
    int cachedFrameSize = -2;

    /**
     * Adaptation bookkeeping: when the last flip or drift happened, the start of the current
     * 30-second flip-counting window, the flips inside it, the total flips, when the first block
     * was analysed, and how many threshold adjustments have been made.
     */
    long lastModeChangeTime = ClientContext.currentTime();
    long modeWindowStart = ClientContext.currentTime();
    boolean slowMode = false;
    int modeChangeCount = 0;
    int transitions = 0;
    long startTime = 0L;
    int thresholdChanges = 0;

    boolean enabled = true;
    boolean closed = false;
    /**
     * Frame counts derived from the millisecond settings for the current block size; they are zero
     * until the first block arrives.
     */
    int minSilenceFrames = 0;
    int minTalkFrames = 0;
    int windowFrames = 0;

    /**
     * Decision state: the verdict, the signed status code read by getStatus, the last code logged,
     * the run of blocks that disagree with the verdict, the threshold, and the extremes and counts
     * of talk and silence in the current window.
     */
    boolean talking = false;
    int vadStatus = 0;
    int lastStatus = 0;
    int pendingFrames = 0;
    int threshold = 0;
    int minSignal = unsetMinimum;
    int maxSilence = 0;
    int talkFrameCount = 0;
    int silenceFrameCount = 0;

    /**
     * Gain state: the multiplier, the averaging period in milliseconds, the start of that period,
     * the running sum and count of levels, and the reference average, where -1000 marks that no
     * reference has been taken yet.
     */
    float gain = 1.0f;
    long averagingPeriod = 3000L;
    long lastGainTime = ClientContext.currentTime();
    long sampleCount = 0L;
    long sampleSum = 0L;
    float averageLevel = -1000f;
    String label = "";
    /**
     * Zero or below disables analysis. Modes 3 and 5 apply gain while the context is active, and
     * mode 3 then reports talk without detection. Any other positive value runs detection without
     * gain.
     */
    int mode = 2;
    String name = "";
    boolean uplink = false;
    int level = 0;
    int lastLevel = 0;

    public VoiceActivityDetector(boolean _uplink, ClientContext _log, int _mode, String _label, String _name) {
        uplink = _uplink;
        log = _log;
        label = _label;
        mode = _mode;
        name = _name;
    }

    public void flush() {
    }

    boolean isTalking() {
        return talking;
    }

    int getStatus() {
        return vadStatus;
    }

    /**
     * Maps the status code to text. ±2 are firm verdicts; ±1 are tentative, set near the
     * threshold, during a pending flip, before a threshold exists, or while bad blocks are
     * outstanding. Positive codes mean talk and negative ones silence.
     */
    String describeStatus() {
        String status = "";

        switch (vadStatus) {
        case -2:
            status = "Silence";
            break;
        case -1:
            status = "Unknown, probably silence";
            break;
        case 2:
            status = "Talk";
            break;
        case 1:
            status = "Unknown, probably talk";
            break;
        default:
            status = "Unknown";
            break;
        }

        return status;
    }

    /**
     * Writes only when a context exists and the priority is 1 or less or within the context's log
     * level. It appends a snapshot of the verdict, level, threshold, and the window's loudest
     * silence and quietest talk.
     */
    void logState(int priority, String message) {

        if(log != null) {
            if(priority <= 1 || priority <= log.logLevel) {
                log.writeLog(priority, message +
                          " [vad " + label + " is in " + (talking ? "TALKING" : "SILENT")
                          + " (" + describeStatus() + ") current level: " + ClientContext.intToString(level) +", treshold: "+
                          ClientContext.intToString(threshold) + " minmax: "+
                          ClientContext.intToString(maxSilence) + "-"+
                          ClientContext.intToString(minSignal) + "]");
            }
        }
    }

    void onStop() {
    }

    /**
     * Called with each analysed block's level; it compares the long-term average with a reference
     * and moves the multiplier toward reference / average.
     */
    void updateGain(int signal) {
        // accumulate levels over the current averaging period

        if(sampleCount < 10000) {
            sampleSum += signal;
            sampleCount++;
        }

        // An average is taken only once the period has elapsed. The first completed period sets
        // the reference and leaves the gain unchanged.
        if((ClientContext.currentTime() - lastGainTime > averagingPeriod) && sampleCount > 0) {
            lastGainTime = ClientContext.currentTime();

            int avg = (int)(sampleSum / sampleCount);
            float newGain = gain;

            sampleSum = 0L;
            sampleCount = 0L;

            if(averageLevel < -999) {
                averageLevel = avg;
                return;
            }

            // Worked case: a reference of 100 and an average of 50 give a target of 2.0. With gain
            // 1.0 the gap of 1.0 exceeds 0.2, yet the gain only rises to 1.2 this period.
            float dif = averageLevel / avg - gain;

            if(dif > 0.20 || dif < -0.20) {
                newGain = averageLevel / avg;

                // adjust by 20%
                if(newGain > gain) {
                    newGain = (float)(gain * 1.2);
                }
                else if(newGain < gain) {
                    newGain = (float)(gain * 0.8);
                }

                // After a correction the next average comes after 8 seconds, so the gain can keep
                // stepping toward its target.
                averagingPeriod = 8000;

                // The multiplier is held within 0.25 to 4.
                if(newGain > 4) {
                    newGain = 4;
                }
                else if(newGain < 0.25) {
                    newGain = (float)0.25;
                }
                else if(newGain > 0.9 && newGain < 1.1) {
                    // values near unity are left as they are
                }

                if(log.logLevel >= 5) {
                    logState(5,
                             "EVENT,average signal level is " + ClientContext.intToString(avg) + ". auto gain set to: " +
                             ClientContext.floatToString(newGain));
                }

                gain = newGain;
            }
            else if(averagingPeriod < 30000) {
                averagingPeriod = 30000;
            }
            else {
                averagingPeriod = 60000L; // one minute
            }
        }
    }

    /**
     * Returns the verdict for the last 160-byte block (80 samples); 320 bytes and other multiples
     * of 160 take the same path. An empty buffer returns false, and a disabled mode returns true
     * before any field changes.
     */
    boolean processFrames(byte[] buffer, int length) {

        if(length < 1) {
            // empty frame
            return false;
        }

        // do not process data if VAD is disabled
        if(mode <= 0) {
            return true;
        }

        if(length == 160) {
            return processBlock(buffer, 0, 160);
        }
        else if(length == 320) {
            processBlock(buffer, 0, 160);
            return processBlock(buffer, 160, 160);
        }
        else if(length % 160 == 0) {
            boolean rc = false;

            for(int i = 0; i < length; i += 160) {
                rc = processBlock(buffer, i, 160);
            }

            return rc;
        }
        else {
            // A length that is not a multiple of 160 cannot be split, so it counts as a bad block
            // and is reported as tentative talk; the count drains only in processBlock.
            badFrameCount++;

            if(badFrameCount == 1 && log.logLevel > 5) {
                logState(6, "WARNING,buffer length is unusable " + ClientContext.intToString(length));
            }

            vadStatus = 1;
            talking = true;
            return talking;
        }
    }

    /**
     * Joins a little-endian byte pair into a signed 16-bit value; masking the low byte keeps its
     * sign bits out of the high byte.
     */
    public static short toSample(byte low, byte high) {
        return (short)(high << 8 | (low & 0xFF));
    }

    /**
     * Turns one block into a level, updates the shared statistics and applies gain, then runs the
     * talk/silence state machine and threshold adjustment; it returns the talking flag.
     */
    boolean processBlock(byte[] buffer, int offset, int length) {
        int sample;
        double variance = 0;
        int limit;
        int new_t;

        // With 160-byte blocks the frame size is 80, giving minSilenceFrames (80+79)/80 = 1,
        // minTalkFrames (3200+79)/80 = 40 and windowFrames (4800+79)/80 = 60.
        if(cachedFrameSize * 2 != length) {
            cachedFrameSize = length / 2;

            // round up to the next whole frame
            minSilenceFrames = (minSilenceMs + cachedFrameSize - 1) / cachedFrameSize;
            minTalkFrames = (minTalkMs + cachedFrameSize - 1) / cachedFrameSize;
            windowFrames = (maxSilenceMs + cachedFrameSize - 1) / cachedFrameSize;
        }

        level = 0;
        int i;
        limit = offset + length;

        int max = 0;

        // First pass: sum of absolute sample values and the largest magnitude.
        for(i = offset; i < limit; i += 2) {
            sample = toSample(buffer[i], buffer[i + 1]);

            if(sample > maxFrameValue || sample < minFrameValue) {
                if(log.logLevel > 5) {
                    logState(6, "WARNING, invalid frame value: " + ClientContext.intToString(sample));
                }
            }

            // change to positive values: abs(sample)
            if(sample < 0) {
                sample *= -1;
            }

            level += sample;

            if(sample > max) {
                max = sample;
            }
        }

        // Integer mean magnitude over the block's samples.
        level /= ((length / 2));

        // The raw mean magnitude goes into the context's uplink or downlink totals before the
        // level is reshaped below.
        if(uplink) {
            log.uplinkLevelSum += level;
            log.uplinkLevelCount++;

            if(level > log.uplinkLevelMax) {
                log.uplinkLevelMax = level;
            }

            log.uplinkLevelUpdated = true;
        }
        else {
            log.downlinkLevelSum += level;
            log.downlinkLevelCount++;

            if(level > log.downlinkLevelMax) {
                log.downlinkLevelMax = level;
            }

            log.downlinkLevelUpdated = true;
        }

        variance = 0.0;
        limit = offset + length;

        // Spread of the signed samples around the mean magnitude, averaged per sample.
        for(i = offset; i < limit; i += 2) {
            variance += Math.pow((toSample(buffer[i], buffer[i + 1]) - level), 2);
        }

        variance = variance / (length / 2);

        // The final level blends mean, peak and spread, then divides by 25: mean 1000, peak 4000
        // and spread 1200 give (1000 + 50 + 1200) / 25 = 90.
        level = (level + (max / 80) + (int)Math.sqrt(variance)) / 25;

        if(level < 0) {
            if(log.logLevel > 5) {
                logState(6, "WARNING,invalid level value: " + ClientContext.intToString(level));
            }

            badFrameCount++;
        }
        else if(level > unusableLevel) {
            badFrameCount++;

            if(badFrameCount == 1 && log.logLevel > 5) {
                logState(5, "WARNING,signal is unusable " + ClientContext.intToString(level));
            }
        }

        // While any bad block is outstanding, the block is reported as tentative talk and no
        // detection runs. Each block whose level lies between 0 and recoverLevel removes one bad
        // count.
        if(badFrameCount > 0) {
            if(level < recoverLevel && level > 0) {
                badFrameCount--;

                if(badFrameCount <= 0 && log.logLevel > 5) {
                    logState(5, "EVENT,signal return to usable " + ClientContext.intToString(level));
                }
            }

            vadStatus = 1;
            talking = true;
            return talking;
        }

        // handle gain if active (modes 3 and 5)
        if(mode == 3 || mode == 5) {
            // Gain is applied only while the context reports activity, and the samples are
            // rewritten in place in the caller's buffer.
            if(log.isActive() || log.activeCount > 0) {
                updateGain(level);

                if(gain != 1.0) {
                    for(i = offset; i < limit; i += 2) {
                        sample = PcmSampleUtil.readSample(buffer, i, false);

                        // The scaled value is rounded and clamped to -32767..32766, so a large
                        // gain cannot wrap the 16-bit sample.
                        int amplified = Math.round(gain * sample);
                        short boosted = 0;

                        if(amplified <= Short.MIN_VALUE) {
                            boosted = Short.MIN_VALUE + 1;
                        }
                        else if(amplified >= Short.MAX_VALUE) {
                            boosted = Short.MAX_VALUE - 1;
                        }
                        else {
                            boosted = (short)amplified;
                        }

                        PcmSampleUtil.writeSample(boosted, buffer, i,
                                                                              false);
                    }
                }

                if(mode == 3) {
                    return true; // pretend to be talking. do not do VAD
                }
            }
        }

        lastLevel = level;

        if(startTime == 0) {
            startTime = ClientContext.currentTime(); // record initialisation time
        }

        // The level must be strictly above the threshold to count as signal; while the threshold
        // is still zero, any positive level counts.
        boolean signaling = (level > threshold);

        // Verdict and signal agree: the status is ±2, or ±1 when the level is within 4 of the
        // threshold, and any pending flip is cleared.
        if(talking == signaling) {
            if(talking) {
                vadStatus = 2;
            }
            else {
                vadStatus = -2;
            }

            if(threshold - level > -5 && threshold - level < 5) {
                if(talking) {
                    vadStatus = 1;
                }
                else {
                    vadStatus = -1;
                }
            }

            // reset incomplete transisitons
            pendingFrames = 0;

            // After 25 seconds without a change (13 outside slow mode), the threshold moves one
            // step: up while the level is above it and the threshold is under 40000, down while
            // the level is below it and the threshold is over 10. The timer then restarts.
            if(ClientContext.currentTime() - lastModeChangeTime > 25000 ||
                (!slowMode && ClientContext.currentTime() - lastModeChangeTime > 13000)) {
                lastModeChangeTime = ClientContext.currentTime();

                // no mode change for a long time: move the threshold towards the signal
                if (signaling) {
                    if (threshold < 40000) {
                        thresholdChanges++;
                        threshold += thresholdStep();
                        if(log.logLevel > 5) {
                            logState(6, "EVENT,Too much talk. increasing treshold to " + ClientContext.intToString(threshold));
                        }
                    }
                } else {
                    if (threshold > 10) {
                        threshold -= thresholdStep();
                        thresholdChanges++;
                        if(log.logLevel > 5) {
                            logState(6, "EVENT,Too much silence. decreasing treshold to " + ClientContext.intToString(threshold));
                        }

                    }
                }
            }
        }
        else { // talking != signaling

            // Flips need consecutive disagreeing blocks. Leaving talk takes minTalkFrames of quiet
            // (40 at 80 samples), while entering talk takes minSilenceFrames (1), so speech starts
            // at once and its end is held.
            if(++pendingFrames >= (talking ? minTalkFrames : minSilenceFrames)) {
                talking = !talking;
                if(talking) {
                    vadStatus = 2;
                }
                else {
                    vadStatus = -2;
                }

                if(threshold - level > -5 && threshold - level < 5) {
                    if(talking) {
                        vadStatus = 1;
                    }
                    else {
                        vadStatus = -1;
                    }
                }

                if(log.logLevel >= 4 && log.isActive() && log.logLevel > 5) {
                    logState(4, "EVENT,Silence detection transition to " +
                             (talking ? "Talk" : "Silent"));
                }

                // A flip clears the window statistics, so the next window measures only the new
                // state.
                minSignal = unsetMinimum;
                maxSilence = 0;
                talkFrameCount = 0;
                silenceFrameCount = 0;

                lastModeChangeTime = ClientContext.currentTime();

                // lower the threshold if the mode changes too often within 30 seconds
                transitions++;

                // Flips are counted in 30-second windows; past 34 in a window (53 in slow mode),
                // every further flip lowers the threshold by one step.
                if(ClientContext.currentTime() - modeWindowStart > 30000) {
                    modeChangeCount = 0;
                    modeWindowStart = ClientContext.currentTime();
                }

                modeChangeCount++;

                if (modeChangeCount > 53 || (!slowMode && modeChangeCount> 34)) {
                    thresholdChanges++;
                    threshold -= thresholdStep();
                    if(log.logLevel > 4) {
                        logState(5, "EVENT,Too much mode change. decreasing treshold to " + ClientContext.intToString(threshold));
                    }
                }
            }
            else {
                // mostly talking
                if (talking && pendingFrames > 5) {
                    // While a flip away from talk is pending, the status turns tentative only
                    // after more than 5 disagreeing blocks; a pending flip away from silence is
                    // tentative at once.
                    vadStatus = 1;
                } else if (!talking) {
                    vadStatus = -1;
                }
            }
        }

        // an initial threshold is required before the adaptive windows are used
        if(threshold == 0) {
            // The threshold is seeded at two thirds of the first level above 1, so level 90 gives
            // 60. Until then the status stays tentative and no window statistics are kept.
            if(level > 1) {
                threshold = (level * 2) / 3;

                if(log.logLevel > 4) {
                    logState(5, "EVENT,Silence detection threshold initialised to threshold " +
                             ClientContext.intToString(threshold));
                }
            }

            if(talking) {
                vadStatus = 1;
            }
            else {
                vadStatus = -1;
            }

            // no history is updated until a threshold exists
            return talking;
        }

        // Window statistics: the quietest level judged as talk and the loudest judged as silence,
        // with counts of each.
        if(signaling) {
            if(level < minSignal) {
                minSignal = level;
            }

            talkFrameCount++;
        }
        else {
            if(level > maxSilence) {
                maxSilence = level;
            }

            silenceFrameCount++;
        }

        // The window length scales with age. From a base of 60 frames it is 20 in the first 10
        // seconds with few changes, 60 up to 40 seconds, 120 after that, and 180 once there are
        // over 12 flips, over 4000 adjustments, or 2 minutes have passed.
        limit = windowFrames;

        if(transitions > 12 || thresholdChanges > 4000 || (ClientContext.currentTime() - startTime) > 120000) {
            limit *= 3;
        }
        else {
            if(transitions < 2 && thresholdChanges < 200 && (ClientContext.currentTime() - startTime) < 10000) {
                limit /= 3;
            }
            else if(transitions < 6 && thresholdChanges < 1000 && (ClientContext.currentTime() - startTime) < 40000) {
                limit *= 1;
            }
            else {
                limit *= 2;
            }
        }

        if((talkFrameCount + silenceFrameCount) > limit) {
            // When the talk count reaches the limit, the threshold rises by a fraction of its gap
            // to the quietest talk level, from a half when new to a sixth when settled. Threshold
            // 60 and minSignal 120 early on give 60 + 30 = 90.
            if(talkFrameCount >= limit) {
                if(thresholdChanges > 4000 || (ClientContext.currentTime() - startTime) > 120000) {
                    new_t = ((minSignal - threshold) / 6);
                }
                else if(transitions < 2 && thresholdChanges < 200 && (ClientContext.currentTime() - startTime) < 10000) {
                    // 10 seconds of initialization
                    new_t = ((minSignal - threshold) / 2);
                }
                else if(transitions < 4 && thresholdChanges < 500 && (ClientContext.currentTime() - startTime) < 20000) {
                    new_t = ((minSignal - threshold) / 3);
                }
                else if (transitions  < 8 && thresholdChanges < 1000 && (ClientContext.currentTime() - startTime) < 40000) {
                    new_t = ((minSignal - threshold) / 4);
                } else if (transitions < 18 && thresholdChanges < 2000 && (ClientContext.currentTime() - startTime) < 60000) {
                    new_t = ((minSignal - threshold) / 5);
                } else {
                    new_t = ((minSignal - threshold) / 6);
                }

                // Because of integer division, a gap smaller than the divisor gives zero and
                // leaves the threshold as it is.
                if(new_t != 0) {
                    // new threshold
                    threshold += new_t;
                    thresholdChanges++;

                    if(log.logLevel > 6) {
                        logState(6, "EVENT,Silence detection threshold increased to " +
                                 ClientContext.intToString(threshold)+" (min: "+ClientContext.intToString(minSignal)+", delta: "+ClientContext.intToString(new_t)+", changes: "+ClientContext.intToString(transitions) +")");
                    }
                }
            }
            else if(silenceFrameCount >= windowFrames) {
                // move threshold halfway towards the loudest silence
                new_t = ((threshold + maxSilence) / 2) + 1;

                // Example: threshold 90 and loudest silence 40 give (90 + 40) / 2 + 1 = 66. This
                // branch compares with windowFrames rather than the scaled limit.
                if(threshold != new_t) {
                    thresholdChanges++;

                    if(log.logLevel > 6) {
                        logState(6, "EVENT,Silence detection threshold decreased to " +
                                 ClientContext.intToString(new_t) + " from " + ClientContext.intToString(threshold) + " with sm " +
                                 ClientContext.intToString(maxSilence));
                    }

                    threshold = new_t;
                }
            }
            else if(talkFrameCount > silenceFrameCount) {
                // increase threshold
                thresholdChanges++;

                // A mixed window that leans toward talk raises the threshold by one step of 3, 2
                // or 1.
                threshold += thresholdStep();

                if(log.logLevel > 5) {
                    logState(6, "EVENT,Silence detection threshold incremented to " +
                             ClientContext.intToString(threshold) + " with " + ClientContext.intToString(thresholdStep()) +
                             " signal= " + ClientContext.intToString(talkFrameCount) + " " + ClientContext.intToString(maxSilence) + " silence= " + ClientContext.intToString(silenceFrameCount) + " " + ClientContext.intToString(
                        minSignal));
                }
            }

            // reset estimated windows
            minSignal = unsetMinimum;
            maxSilence = 0;
            talkFrameCount = 0;
            silenceFrameCount = 0;
        }

        // A status is logged once, when it changes, rather than on every block.
        if(lastStatus != vadStatus) {
            lastStatus = vadStatus;

            if(log.logLevel > 5) {
                logState(6,
                         "EVENT,vad status " + ClientContext.intToString(vadStatus));
            }
        }

        return talking;
    }

    /**
     * Step size shrinks as the detector settles. It is 3 while under 10 seconds with under 2 flips
     * and 200 adjustments, 2 while under 40 seconds with under 6 flips and 1000 adjustments, and 1
     * otherwise.
     */
    int thresholdStep() {
        // larger steps while the detector is still settling
        if(transitions > 12 || thresholdChanges > 4000 || (ClientContext.currentTime() - startTime) > 120000) {
            // settled: single steps
            return 1;
        }
        else {
            if(transitions < 2 && thresholdChanges < 200 && (ClientContext.currentTime() - startTime) < 10000) {
                // first 10 seconds: step of 3
                return 3;
            }
            else if(transitions < 6 && thresholdChanges < 1000 && (ClientContext.currentTime() - startTime) < 40000) {
                return 2;
            }
            else {
                return 1;
            }
        }
    }
}
