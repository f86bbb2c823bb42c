/*
 * Wraps a native Opus encoder or decoder (chosen by the encoder flag) behind static JNI methods
 * and runs it on its own low-priority thread. configure fills the tuning fields from a preset code
 * and host overrides, then starts the thread, whose run calls initialize to load the native
 * library under host.opusLock and build the codec. After that the thread only polls restartPending
 * every 200 ms and rebuilds the codec when asked. encode2 and decode2 are synchronized on the same
 * monitor as createCodec and releaseCodec, and return 0 unless state is 4. Repeated failures in
 * either set restartPending, and releaseCodec frees the handles and sets stopping to end the loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

public class Opus extends Thread {

	/**
	 * Codes passed to encoder_set_bandwidth and compared with encoder_get_bandwidth; 1101 to 1105
	 * and -1000 line up with the libopus bandwidth and auto constants.
	 */
	public static final int BANDWIDTH_NARROWBAND = 1101;
    public static final int BANDWIDTH_MEDIUMBAND = 1102;
    public static final int BANDWIDTH_WIDEBAND = 1103;
    public static final int BANDWIDTH_SUPERWIDEBAND = 1104;
    public static final int BANDWIDTH_FULLBAND = 1105;
    public static final int BANDWIDTH_ZERO = 0;
    public static final int BANDWIDTH_AUTO = -1000;
    public static final int BANDWIDTH_INVALID = -4;

    /**
     * Passed to the native encode call as the output limit, so any out_data given to encode2 must
     * hold at least 1276 bytes.
     */
    public static final int MAX_PACKET_SIZE = (1276);

    /**
     * Native decoder pointer, with 0 meaning none; set by createCodec in decoder mode and zeroed
     * by releaseCodec before the native destroy call.
     */
    private long decoderHandle = 0;
    /**
     * Channel count used when creating both the encoder and the decoder; decode2 turns samples
     * into bytes at 2 bytes per sample.
     */
    public int channels = 1;
    private long handle;

    private boolean initialized = false;
    private byte[] buffer = null;
    private int frameCount = 0;
    /**
     * Native encoder pointer, with 0 meaning none; managed the same way as decoderHandle.
     */
    private long encoderHandle = 0;
    private double frameDurationMs = 20;
    private int application = 1;
    /**
     * Bits per second that createCodec derives from bitrateKbps before applying it.
     */
    private int bitrate;
    private boolean fecEnabled;
    private boolean destroyed;
    /**
     * Bandwidth code actually sent to the encoder, after createCodec maps bandwidthSetting.
     */
    private int bandwidth;
    PhoneCore host = null;
    int complexity = 10;
    int fecLevel = 0;
    /**
     * Ends the polling loop in run; set by releaseCodec, so releasing from another thread also
     * stops this thread within about 200 ms.
     */
    boolean stopping = false;
    /**
     * When true at thread start, run initializes the codec and then releases it at once.
     */
    public boolean autoTerminate = false;
	/**
	 * Only state 4 lets encode2 and decode2 reach native code; the codes are listed just below.
	 */
	private int state = 0;
	/**
	 * Selects whether createCodec builds an encoder or a decoder; set by configure.
	 */
	public boolean encoder = false;

    /* state
     * 0 init
     * 1 preinitialized
     * 2 try to load
     * 3 lib is loaded
     * 4 initialized
     * 5 releasing 
     * -1 error
     */

	public int sampleRate=48000;
    /**
     * Requested bandwidth code; createCodec maps any value that is not one of the five bandwidth
     * constants to BANDWIDTH_AUTO.
     */
    public int bandwidthSetting = -1;
    /**
     * Values below 1000 are read as kbit/s and larger ones as bit/s, then clamped by createCodec.
     */
    public int bitrateKbps = 32;
    public int dtx=0;
    /**
     * -1 leaves the encoder's own VBR mode, because createCodec calls encoder_set_vbr only for
     * values of 0 or more.
     */
    public int vbr=-1;
    public int packetLossPerc=0;

    //threading
    boolean restartPending = false;
    /**
     * Counts calls to restart; from the 11th call on, restart returns without rebuilding, and
     * nothing resets this counter.
     */
    int restartCount = 0;


		/**
		 * Consecutive failure count shared by encode2 and decode2; a success in either resets it,
		 * and crossing the threshold sets restartPending.
		 */
		int encodeFailures=0;

		/**
		 * Only marks the instance as constructed (state 1); host stays null until configure is
		 * called.
		 */
		public Opus() {
			this.state = 1;
		}

		// Initialization/Destruction
		public static native int encoder_get_size(int channels);

	    /**
	     * Returns 0 when creation fails, which createCodec treats as failure.
	     */
	    public static native long encoder_create(int samplerate, int channels);

	    public static native void encoder_destroy(long encoder);

	    // CTL interface
	    public static native int encoder_set_bitrate(long encoder, int bitrate);

	    public static native int encoder_get_bitrate(long encoder);

	    public static native int encoder_set_bandwidth(long encoder, int bandwidth);

	    public static native int encoder_get_bandwidth(long encoder);

	    public static native int encoder_set_vbr(long encoder, int vbr);

	    public static native int encoder_get_vbr(long encoder);

	    public static native int encoder_set_vbr_constraint(long encoder,
	            int vbr_constraint);

	    public static native int encoder_get_vbr_constraint(long encoder);

	    public static native int encoder_set_complexity(long encoder, int complexity);

	    public static native int encoder_set_inband_fec(long encoder, int inband_fec);

	    public static native int encoder_set_force_channels(long encoder, int channels);

	    public static native int encoder_set_dtx(long encoder, int dtx);

	    public static native int encoder_get_dtx(long encoder);

	    public static native int encoder_set_packet_loss_perc(long encoder, int packetLossPercent);

	    public static native int encoder_set_max_bandwidth(long encoder, int maxbw);

	    // Core encoder
	    public static native int encode(long encoder, byte[] input, int inputOffset,
	            int frameSize, byte[] output, int inputLength);

	    // Decoder

	    public static native int decoder_get_size(int channels);

	    public static native long decoder_create(int samplerate, int channels);

	    public static native void decoder_destroy(long decoder);

	    /**
	     * decodeFec greater than 0 is the mode that decode2 counts as a FEC-recovered frame.
	     */
	    public static native int decode(long decoder, byte[] input, int inputOffset,
	            int inputLength, byte[] output, int frameSize, int decodeFec);

	    // Packet inspection
	    public static native int packet_get_bandwidth(byte[] data, int dataOffset);

	    public static native int packet_get_nb_channels(byte[] data, int dataOffset);

	    public static native int packet_get_nb_frames(byte[] packet, int packetOffset,
	            int packetLength);

	    /**
	     * Used by decode2 to learn how many samples a packet holds before decoding it.
	     */
	    public static native int decoder_get_nb_samples(long decoder, byte[] packet,
	            int packetOffset, int packetLength);

	    public static native int get_version();

		/**
		 * Moves state through 2 (trying), 3 (library loaded) and 4 (codec ready), or to -1 on
		 * failure. It returns true only when state ends at 4. Library loading and codec creation
		 * run under host.opusLock, so instances sharing a host never load at the same time. Once
		 * any attempt fails, host.opusInitFailed makes every later attempt skip the work and fail
		 * too.
		 */
		private boolean initialize() {
            try {
                try {
                    this.state = 2;
                    this.host.log(5, "EVENT,opus thread started");

                    if(this.host.opusInitFailed){
                        this.host.log(5, "WARNING,skip opus because init failed before");
                    }else{
                        // Stamps the start time only when no attempt is already recorded, so
                        // concurrent attempts keep the earliest stamp.
                        if (this.host.opusInitStart == 0){
                            this.host.opusInitStart=host.now();
                        }

                        synchronized(this.host.opusLock){
                            if(loadLibrary()) {
                                this.state = 3;
                                this.host.opusLoadState = 2;
                                if(createCodec()) {
                                    this.state = 4;
                                } else
                                    this.state = -1;
                            } else
                                this.state = -1;
                        }

                        // Clears the stamp after the attempt, but leaves the value 1 untouched.
                        if (this.host.opusInitStart != 0 && this.host.opusInitStart !=1){
                            this.host.opusInitStart = 0;
                        }
                    }
                    // A skipped attempt leaves state at 2, so it also lands here and is reported
                    // as a failure.
                    if(this.state != 4) {
                        this.host.log(5, "WARNING,opus init failed");
                        this.host.opusInitFailed = true;
                    }
                    this.host.log(5, "EVENT,opus thread init finished");
                    if(this.state != 4){
                        return false;
                    }else{
                        return true;
                    }
                } catch (Throwable e) {
                    this.host.opusInitFailed = true;
                    this.host.reportError(3, "opus.run", e);
                    return false;
                }
            } catch (Throwable e) {
                PhoneCore.logFatal("FATALCATCH: ggcr");
                return false;
            }
        }

	    /**
	     * Rebuilds the codec by running initialize again; createCodec destroys the old handle
	     * before creating a new one. A restart that returns early leaves encodeFailures unchanged,
	     * so the counter keeps growing.
	     */
	    private void restart() {
	        restartCount++;
	        if(restartCount > 10) { return; }
	        initialize();
	        encodeFailures = 0;
	        restartPending = false;
	    }

	    /**
	     * Thread body, started only by configure. It initializes the codec, idles at minimum
	     * priority and releases the codec when it leaves. A failed initialize does not end the
	     * loop, so the thread keeps polling with state not equal to 4.
	     */
	    @Override
	    public void run() {
	        try {
	            try {
	                initialize();
	                try {
	                    setPriority(Thread.MIN_PRIORITY);
	                } catch (Throwable ex) {}

	                if(autoTerminate) {
	                    host.log(5, "EVENT,opus thread autoterminated");
	                    releaseCodec();
	                    this.stopping=true;
	                }
	                // Rebuilds run here at normal priority. Because createCodec shares the monitor
	                // with encode2 and decode2, callers block until the new codec is ready.
	                while (!this.stopping) {
	                    if (restartPending) {
	                        // Cleared before restart runs, so a failure flagged during the rebuild
	                        // asks for another restart.
	                        restartPending = false;
	                        try{
	                            setPriority(Thread.NORM_PRIORITY);
	                        } catch (Throwable ex) {}
	                        restart();
	                        try {
	                            setPriority(Thread.MIN_PRIORITY);
	                        } catch (Throwable ex) {}
	                    }
	                    host.sleepMillis(200L);
	                }
	            } catch (Throwable e) {
	                this.host.opusInitFailed = true;
	                this.host.reportError(3, "opus.run", e);
	            }
	            // Runs after the loop ends or after an error; releaseCodec with both handles
	            // already 0 only resets state and logs.
	            try{
	                host.log(5, "EVENT,opus thread terminated");
	                releaseCodec();
	                this.stopping=true;
	            }
	            catch (Throwable e){}
	        } catch (Throwable e) {
	            PhoneCore.logFatal("FATALCATCH: ggcr");
	        }
	    }


	    /**
	     * Tries each source in order and returns true at the first System.load that succeeds.
	     * First comes a rotating cache copy, then the saved cache file copied to that rotating
	     * name, then the saved file itself. After that it downloads from codeBase or
	     * downloadBaseUrl, overwrites the saved file and repeats the copy-then-direct loading.
	     * When every source fails it returns false; step records progress for the log in the outer
	     * catch.
	     */
	    boolean loadLibraryFromWeb(String fname){
	    	boolean result = false;
	    	String downloadName;
	    	String savedName;
	    	String cacheDir="";
	    	int step=0;
	    	try{
	    		host.log(5, "EVENT,opus load from web starting...");
	    		step=1;

	    		// Only the download name may use the custom extension; the file is always saved
	    		// under the platform extension. For example, fname "opx64" with custom extension
	    		// "bin" is fetched as "opx64.bin".
	    		if(host.customLibraryExtension.length()>0){
	    			downloadName= fname + "." + host.customLibraryExtension;
	    		}else{
	    			downloadName= fname + "." + host.getLibraryExtension();
	    		}
				savedName= fname + "." + host.getLibraryExtension();


				// Falls back to the work directory when no cache directory is set, then makes sure
				// the path ends with the host file separator.
				cacheDir = host.cacheDirectory;
				if(cacheDir.length()<1){
		    		cacheDir=host.getWorkDir();
		    	}
				if(cacheDir.length()>0){
					char c = cacheDir.charAt(cacheDir.length()-1);
					if(!(c == host.fileSeparator.charAt(0))){
						cacheDir = cacheDir + host.fileSeparator; 			//append dir
					}
				}



				// The copy index lives on host and cycles 1 to 8, so each call picks the next slot
				// and after slot 8 the next call uses slot 1 again.
				host.libraryCopyIndex++;
				if (host.libraryCopyIndex>8){
		    		host.libraryCopyIndex=1;
		    	}

				String copyName = fname + host.intToString(host.libraryCopyIndex) + "." + host.getLibraryExtension();


				host.log(5, "EVENT,opus load from web checking file cache1 "+cacheDir+copyName);
				// A cache file is tried only when the size check with a 50000 minimum passes and
				// the file is not reported as blocked.
				if (host.fileExistsWithMinSize(cacheDir+copyName, 50000)){
					if (!host.isFileBlocked(cacheDir+copyName)){
				    	try{
							host.log(5, "EVENT,opus load from web load from file cache1 "+cacheDir+copyName);
				    		System.load(cacheDir+copyName);

				            host.log(5, "EVENT,opus loaded1 from "+cacheDir+copyName);
				    		return true;
				    	}catch(Throwable e){
					        host.logException(3, "opusloadlib0 from "+cacheDir+copyName, e);
				    	}
					}
				}
				host.log(5, "EVENT,opus load from web checking file cache2 "+cacheDir+savedName);
				if (host.fileExistsWithMinSize(cacheDir+savedName, 50000)){
					if (!host.isFileBlocked(cacheDir+savedName)){
						host.log(5, "EVENT,opus load from web copy file cache2 "+cacheDir+savedName);
						// Loads from a fresh copy when copying succeeds, otherwise falls through
						// and loads the saved file directly.
						if (host.copyFile(cacheDir+savedName, cacheDir+copyName)){
							try{
								host.log(5, "EVENT,opus load from web load file cache2 "+cacheDir+savedName);
					    		System.load(cacheDir+copyName);

					            host.log(5, "EVENT,opus loaded2 from "+cacheDir+copyName);
					    		return true;
					    	}catch(Throwable e){
						        host.logException(3, "loadlib1 from "+cacheDir+copyName, e);
					    	}
						}
						try{
							host.log(5, "EVENT,opus load from web load file cache3 "+cacheDir+savedName);
							System.load(cacheDir+savedName);
				            host.log(5, "EVENT,opus loaded3 from "+cacheDir+savedName);
				    		return true;
				    	}catch(Throwable e){
					        host.logException(3, "loadlib2 from "+cacheDir+savedName, e);
				    	}
					}
				}


				step=2;
				host.log(5, "EVENT,opus load from web 3");

		    	step=510;
				String codeBase=host.getCodeBase();
				host.log(5, "EVENT,opus load from web4  "+codeBase);
				// An empty codeBase, or one that begins with "file", is replaced by
				// downloadBaseUrl plus "/".
				if(codeBase.length()<1||codeBase.indexOf("file")==0){
						codeBase=host.downloadBaseUrl+"/";
				}
				// Adds a trailing separator, using a backslash only when the base has no '/' but
				// has a backslash after its first character.
				if(codeBase.length()>0){
					if(!(codeBase.charAt(codeBase.length()-1)=='/')){
						if(codeBase.indexOf("/")<0 && codeBase.indexOf("\\")>0 ){
							codeBase = codeBase + "\\";
						}else{
							codeBase = codeBase + "/";
						}
					}
				}

				String downloadUrl= codeBase + downloadName;
				step=511;
				URL url = host.toUrl(codeBase + downloadName);
				step=512;
				URLConnection connection = url.openConnection();
				connection.setAllowUserInteraction(false);
				// Connecting is limited to 6 s and each read to 14 s.
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(14000);


				DataInputStream data=null;
				step=513;
				host.log(5, "EVENT,opus load from web5");
				InputStream input=null;
				// A failure to open is only logged; input stays null and the fallback below
				// decides whether to retry.
				try{
					step=514;
					input= connection.getInputStream();
				}catch(Throwable e){
			        host.logException(3, "loadlib from "+codeBase + downloadName, e);
				}
					step=515;
					// The retry against downloadBaseUrl runs only when the fixed domain string is
					// not found past index 0 of the first URL. The retry has no local catch, so
					// its failure goes to the outer catch and ends with false.
					if(input==null){
						if(downloadUrl.indexOf("phone-vendor.example")<1){
							host.log(5, "EVENT,opus load from web6");
							step=516;

							codeBase=host.downloadBaseUrl;

							codeBase = codeBase + "/";
						    downloadUrl= codeBase + downloadName;
							url = host.toUrl(codeBase + downloadName);
							step=517;
							connection = url.openConnection();
							connection.setConnectTimeout(6000);
							connection.setReadTimeout(14000);
							step=518;
							input= connection.getInputStream();
						}
					}
				step=519;
				if(input==null){
					host.log(3, "WARNING,opus cannot download "+downloadUrl);
				}else{
					host.log(5, "EVENT,opus download from "+downloadUrl);

					step=520;
					data = new DataInputStream(new BufferedInputStream(input));
					host.log(5, "EVENT,opus load from web6");
					step=3;
					// Overwrites any earlier saved file with the downloaded bytes.
					File f= new File(cacheDir+savedName);

					step=4;
					FileOutputStream fos = new FileOutputStream(f);

					step=5;
					byte bytes[] = new byte[1024];
			        int count = 0;

			        // Save bytes
			        try{
			        // Copies in 1 KB chunks until read returns 0 or -1; the finally block closes
			        // all streams and ignores errors while closing.
			        while ((count = data.read(bytes)) > 0) {
			        	fos.write(bytes, 0, count);
			        } 
			        }finally{

					try{
						step=6;
						data.close();
						input.close();

						step=66;
						fos.close(); 
					}catch(Throwable e){

					}
			        }



					step=7;

					host.log(5, "EVENT,opus load from web7 from "+cacheDir+savedName+" to "+cacheDir+copyName);
					// Same order as the cache case: load a fresh rotating copy first, then the
					// saved file directly.
					if(host.copyFile(cacheDir+savedName, cacheDir+copyName)){
						try{
							host.log(5, "EVENT,opus load from web8");
							System.load(cacheDir+copyName);
				            host.log(5, "EVENT,opus loaded5 from "+cacheDir+copyName);
				            return true;
				    	}catch(Throwable e){
					        host.logException(3, "loadlib5 from "+cacheDir+copyName, e);
				    	}
					}
					try{
				        host.log(5, "EVENT,opus load from web9");
						System.load(cacheDir+savedName);

			            host.log(5, "EVENT,opus loaded6 from "+cacheDir+savedName);
			    		return true;
			    	}catch(Throwable e){
				        host.logException(3, "opusloadlib6 from "+cacheDir+savedName, e);
			    	}
		            host.log(5, "EVENT,opus load from web ready");

		            step=77;
				}

			}catch(Throwable e){
				// Exceptions are logged only when logLevel is above 3, tagged with the step that
				// was reached.
				if (host.logLevel>3) host.logException(3, "loadlib from " + cacheDir + " (" + host.intToString(step) + ")", e);
			}
	    	return result;
	    }

	    /**
	     * Picks the library base name and tries loaders in an order set by the load mode. Web mode
	     * tries web, then the system library, then the bundled one. Otherwise it tries the system
	     * library first. In web-start or embedded mode it then tries bundled, web, and bundled
	     * again; in other modes it tries web, then bundled. It returns false when all fail or when
	     * loading took more than 10 s.
	     */
	    boolean loadLibrary(){
	    	int step=0;
	    	try{
	    		host.log(5, "EVENT,opus instance initx");
	    		String fname = "op";
	    		step=1;
	    		// Gives up at once when an earlier instance has already failed.
	    		if (host.opusInitFailed){
	    			return false;
	    		}

	    		if(host.verboseLog){
	        		if (host.isMac()){
	        			host.log(5, "EVENT,ismac: " + "yes");
	        		}else{
	        			host.log(5, "EVENT,ismac: " + "no");
	        		}
	        		if (host.use32BitJniLib){
	        			host.log(5, "EVENT,use32bitjnlib: " + "yes");
	        		}else{
	        			host.log(5, "EVENT,use32bitjnlib: " + "no");
	        		}
	    		}


	    		// Results in "opx32" on a 32-bit JVM, or on a Mac when use32BitJniLib is set; in
	    		// all other cases it is "opx64".
	    		if(host.is32BitJvm() || (host.isMac() && host.use32BitJniLib)){
	    			fname = fname + "x32";
	    		}else{
	    			fname = fname + "x64";
	    		}
	    		step=2;


	    		long loadStart=host.now();

		    	if(host.isWebLoadMode(host.libraryLoadMode)){
		    		host.log(5, "EVENT,opus load from web " + host.libraryLoadMode);
		    		if(!loadLibraryFromWeb(fname)){
		    			if(!host.loadSystemLibrary(fname)){
			    			if(!host.loadBundledLibrary(fname)){
			    				host.log(5, "EVENT,opus  load from web failed");
					    		return false;
			    			}
		    			}
		    		}
		    	}else{

		    		host.log(5, "EVENT,opus load from system " + fname);

		    		if(!host.loadSystemLibrary(fname)){
			    		if (host.webStartMode || host.embeddedMode){
			    			if(!host.loadBundledLibrary(fname)){
			    				if(!loadLibraryFromWeb(fname)){
				    				if(!host.loadBundledLibrary(fname)){
						    			host.log(5, "EVENT,opus load from system finished");
						    			return false;
				    				}
			    				}
			    			}
			    		}else{
		    				if(!loadLibraryFromWeb(fname)){
			    				if(!host.loadBundledLibrary(fname)){
					    			host.log(5, "EVENT,opus load from system finished");
					    			return false;
			    				}
		    				}
			    		}
		    		}

		    	}

				// A load that succeeded but took longer than 10000 ms still counts as a failure,
				// so initialize never creates the codec in that case.
				if (host.now()-loadStart>10000){
		    		step=3456;
					host.log(5, "WARNING,opus download took too much time to complete " + host.formatDuration(host.now()-loadStart));
					return false;
				}
				step=3;

	    		host.log(5, "EVENT,opus load ready");
				return true;
	    	}catch(Throwable e){
				if (host.logLevel>3) host.reportError(3, "opus Load "+host.intToString(step), e);
	    		return false;
	    	}
	    }

	    /**
	     * Must run before the thread starts and only once, since it calls start itself. It first
	     * applies a preset from codecsettings, then lowers complexity by 2 on slow hosts, then
	     * lets each host override that is 0 or more replace its field. For example, preset -1012
	     * on a host scoring 3000 gives 24 kHz, super-wideband, 20 kbit/s, complexity 8, unless
	     * opusComplexity is set.
	     */
	    public void configure(PhoneCore host, boolean encoder, int codecsettings) {
	    	try{
		    	this.host=host;

		    	this.encoder = encoder;

		        if(encoder){
		        	host.log(5, "EVENT,opus encoder preinit " + host.intToString(codecsettings));
		        }else{
		        	host.log(5, "EVENT,opus decorder preinit " + host.intToString(codecsettings));
		        }
		    	switch(codecsettings){
		    	// Any code other than -109, -1012 and -1013 gets this 16 kHz wideband preset at 20
		    	// kbit/s with FEC on.
		    	default:
		    		this.sampleRate=16000;
		    		complexity=8;
		    		bitrateKbps = 20;
		    		this.bandwidthSetting = BANDWIDTH_WIDEBAND;
		    		this.fecLevel = 1;

		    		break;
		    	case -109:
		    		this.sampleRate=8000;
		    		complexity=6;
		    		bitrateKbps = 10;
		    		this.bandwidthSetting = BANDWIDTH_NARROWBAND;
		    		this.fecLevel = 0;
		    		break;
		    	case -1013:
		    		this.sampleRate=48000;
		    		complexity=10;
		    		bitrateKbps = 40;
		    		this.bandwidthSetting = BANDWIDTH_FULLBAND;
		    		this.fecLevel = 1;
		    		break;
		    	case -1012:
		    		this.sampleRate=24000;
		    		complexity=10;
		    		bitrateKbps = 20;
		    		this.bandwidthSetting = BANDWIDTH_SUPERWIDEBAND;
		    		this.fecLevel = 1;
		    		break;
		    	}

	    		if(host.getPerformanceScore()<4000){
	    			complexity=complexity-2;
	    		}

				// Auto mode switches bandwidth to auto, but an opusBandwidth of 0 or more further
				// down still overrides it.
				if(host.opusAutoMode>0){
					this.bandwidthSetting = BANDWIDTH_AUTO;
				}

				if (host.opusFec>=0){
					this.fecLevel = host.opusFec;
				}
				if (host.opusDtx>=0){
					this.dtx = host.opusDtx;
				}
				// A nonzero opusDtx, including a negative one, forces DTX on when silence
				// suppression is active; only an explicit 0 keeps it off.
				if ((host.opusDtx!=0) && (host.silenceSuppression>0))
				{
					this.dtx = 1;
				}
				if (host.opusVbr>=0){
					this.vbr = host.opusVbr;
				}

	    		if (host.opusSampleRate >= 0){
	    			this.sampleRate = host.opusSampleRate;
	    		}
	    		if (host.opusBitrate >= 0){
	    			this.bitrateKbps = host.opusBitrate;
	    		}				
	    		if (host.opusBandwidth >= 0){
	    			this.bandwidthSetting = host.opusBandwidth;
	    		}	    		
				if (host.opusPacketLoss>=0){
					this.packetLossPerc = host.opusPacketLoss;
				}
	    		// Because this check runs after the performance adjustment, an explicit complexity
	    		// is used as given, not reduced by 2.
	    		if (host.opusComplexity >= 0){
	    			this.complexity = host.opusComplexity;
	    		}

	    		this.start();

	    	}catch(Throwable e){
	    		this.host.opusInitFailed=true;
	    		this.host.reportError(3, "opus.init", e);
	    	}
	    }

	    /**
	     * Builds a fresh native encoder or decoder, destroying any handle this instance already
	     * holds first, and returns false when creation fails. It is synchronized with encode2,
	     * decode2 and releaseCodec, so a rebuild never overlaps coding or release. For the encoder
	     * it applies bandwidth, bitrate, complexity, FEC, packet loss, DTX and VBR, then reads the
	     * bandwidth back for the log.
	     */
	    synchronized boolean createCodec(){
	    	try{
		        this.host.log(5, "EVENT, opus initialising");

		        if (encoder){
		    		if (this.encoderHandle != 0){
		    			encoder_destroy(this.encoderHandle);
		    		}
		    		this.encoderHandle = encoder_create(this.sampleRate, channels);

		    		if (encoderHandle == 0){
		    			return false;
		    		}

		    		String bandwidthName="auto";
		    		bandwidth = BANDWIDTH_AUTO;
				    switch (bandwidthSetting) {
		            case BANDWIDTH_NARROWBAND:
		                bandwidth = BANDWIDTH_NARROWBAND;
		                bandwidthName="NARROWBAND";
		                break;
		            case BANDWIDTH_MEDIUMBAND:
		                bandwidth = BANDWIDTH_MEDIUMBAND;
		                bandwidthName="MEDIUMBAND";
		                break;
		            case BANDWIDTH_WIDEBAND:
		                bandwidth = BANDWIDTH_WIDEBAND;
		                bandwidthName="WIDEBAND";
		                break;
		            case BANDWIDTH_SUPERWIDEBAND:
		                bandwidth = BANDWIDTH_SUPERWIDEBAND;
		                bandwidthName="SUPERWIDEBAND";
		                break;
		            case BANDWIDTH_FULLBAND:
		                bandwidth = BANDWIDTH_FULLBAND;
		                bandwidthName="FULLBAND";
		                break;
		            default:
		                break;
		        }

		        encoder_set_bandwidth(encoderHandle, bandwidth);

		        bitrate=bitrateKbps;

		        // Values below 1000 are read as kbit/s and then clamped to 500..512000. For
		        // example, 20 becomes 20000, 0 becomes 500, and 999 becomes 999000 and is then cut
		        // to 512000, while 64000 is kept.
		        if(bitrate<1000){
		        	bitrate=bitrate*1000;
		        }

		        if(bitrate<500){
		        	bitrate=500;
		        }
		        if(bitrate>512000){
		        	bitrate=512000;
		        }

		        int loggedBitrate=bitrate;

	    		// In auto mode 2 or higher with no explicit bitrate, the encoder keeps its own
	    		// bitrate and the log shows -9.
	    		if (host.opusAutoMode >= 2 && host.opusBitrate<=0){
	    			loggedBitrate=-9;
	    		}else{
	    			encoder_set_bitrate(encoderHandle, this.bitrate);
	    		}

				encoder_set_complexity(encoderHandle, complexity);

				encoder_set_inband_fec(encoderHandle, fecLevel);

				encoder_set_packet_loss_perc(encoderHandle, packetLossPerc);

				encoder_set_dtx(encoderHandle, dtx);

				if (vbr>=0){
					encoder_set_vbr(encoderHandle, vbr);
				}

				// The encoder's bandwidth is read back; any code outside 1101 to 1105 is logged as
				// AUTO.
				int actualBandwidth = encoder_get_bandwidth(encoderHandle);

				String actualBandwidthName ="AUTO";
				switch (actualBandwidth) {
	                case BANDWIDTH_NARROWBAND:
	                    actualBandwidthName = "NARROWBAND";
	                    break;

	            	case Opus.BANDWIDTH_MEDIUMBAND:
	            		actualBandwidthName = "MEDIUMBAND";
	            		break;
	            	case Opus.BANDWIDTH_WIDEBAND:
	            		actualBandwidthName = "WIDEBAND";
	            		break;
	            	case Opus.BANDWIDTH_SUPERWIDEBAND:
	            		actualBandwidthName = "SUPERWIDEBAND";
	            		break;
	            	case Opus.BANDWIDTH_FULLBAND:
	            		actualBandwidthName = "FULLBAND";
	            		break;

				}

				String details="";
			    if (host.verboseLog){
					details= ", VBR: " + host.intToString(vbr) + ", DTX: "+ host.intToString(dtx) + ", FEC: "+ host.intToString(fecLevel) + ", packetloss: " + host.intToString(packetLossPerc) +", complexity: " + host.intToString(complexity)+", bitrate: " + host.intToString(loggedBitrate);
			    }
				host.log(5, "EVENT, opus encoder init with samplerate: " + host.intToString(sampleRate) + ",bandwidth: " + bandwidthName + " " + actualBandwidthName+", kbits: " + host.intToString(bitrateKbps)+details);
		        return true;

		    }else{
		        if (this.decoderHandle != 0){
		        	decoder_destroy(this.decoderHandle);
		        }
		        this.decoderHandle = decoder_create(this.sampleRate, channels);

		        if (this.decoderHandle== 0){
		        	return false;
		        }

		        host.log(5, "EVENT, opus decoder init with samplerate: " + host.intToString(this.sampleRate)+", channels: "+host.intToString(channels));

		        return true;
		    }
	    	}catch(Throwable e){
	    		host.reportError(3, "opus.InitInner", e);
	    		return false;
	    	}
	    }

		/**
		 * in_pcm holds 16-bit PCM, so insize/2 is passed as the frame size in samples; for
		 * example, 640 bytes of 16 kHz mono (20 ms) encode as 320 samples. It returns the encoded
		 * byte count written to out_data, or 0 when not ready or on error.
		 */
		public synchronized int encode2(byte[] in_pcm, int insize, byte[] out_data){
			try{

				if(this.state != 4){
					return 0;
				}

				if(insize < 1){
					host.log(3, "ERROR,invalid opus packet length on encode "+host.intToString(insize));
					return 0;
				}

				if(encoderHandle==0){
					return 0;
				}
				/* params
				 * input	encoder
				 * input	input buffer (int16 pcm)	
				 * input	inputoffset
				 * input	framesize
				 * output	data
				 * input	out buffer maxlength
				 */
				int outbyteamount = encode(encoderHandle,in_pcm,0,insize/2,out_data,MAX_PACKET_SIZE);

				// The 11th consecutive failure across encode2 and decode2 asks the thread to
				// rebuild the codec.
				if(outbyteamount<1){
					encodeFailures++;
					if(encodeFailures>10){
						restartPending=true;
					}
					host.log(5, "ERROR, opus encode error "+host.intToString(outbyteamount) +" for "+host.intToString(insize) + " bytes");
					return 0;
				}
				encodeFailures=0;
				return outbyteamount;

			}catch(Throwable e){
				host.reportError(3, "opusencode", e);
				encodeFailures++;
				if(encodeFailures>10){
					restartPending=true;
				}

			}
			return 0;
		}

		/**
		 * Decodes one packet into 16-bit PCM in out_pcm and returns the byte count, or 0. A
		 * non-positive decode result triggers a rebuild after more than 15 failures; an exception
		 * triggers one after more than 10.
		 */
		public synchronized int decode2(byte[] in_data,int insize,byte[] out_pcm,int decodeFec) {
			try{

				if(this.state != 4){
					return 0;
				}

				if(insize < 1){
					host.log(3, "ERROR,invalid opus packet length on decode "+host.intToString(insize));
					return 0;
				}

				if(this.decoderHandle==0){
					return 0;
				}

				// The frame-size argument comes from the packet's own sample count times 2.
				int max_in_decoded_bytes = decoder_get_nb_samples(decoderHandle, in_data, 0,insize) * 2;

				int dec_bytes=decode(decoderHandle,in_data,0,insize,out_pcm,max_in_decoded_bytes,decodeFec);
				if(dec_bytes>0){
					if(decodeFec > 0){
						host.fecDecodedFrames++;
					}
					encodeFailures=0;

					// The native decode returns samples; at 2 bytes each with one channel, 320
					// samples become 640 bytes.
					dec_bytes = dec_bytes * 2; //convert to byte size from samples


					return dec_bytes;	
				}

				encodeFailures++;
				if(encodeFailures>15){
					restartPending=true;
				}
				return 0;

			}catch(Throwable e){
				host.reportError(3, "opusdecode", e);
			}

			encodeFailures++;
			if(encodeFailures>10){
				restartPending=true;
			}
			return 0;
		}

		/**
		 * Sets state 5 first, so encode2 and decode2 return 0 from then on. Each handle field is
		 * zeroed before its native destroy, so a second call, such as the one at the end of run,
		 * finds nothing left to free. It also sets stopping, so the thread's loop ends.
		 */
		public synchronized void releaseCodec(){
			try{
				host.log(5, "EVENT,opus destroy");

				this.state = 5;

				if(this.decoderHandle != 0){
					long todestroy = this.decoderHandle;
					decoderHandle = 0;
					decoder_destroy(todestroy);
				}
				if (this.encoderHandle != 0) {
					long todestroy = this.encoderHandle;
					encoderHandle = 0;
					encoder_destroy(todestroy);
				} 
				host.log(5, "EVENT,opus destroy finished");

				this.stopping=true;
			}catch(Throwable e){
				host.reportError(5, "opus.Destroy", e);
			}
		}


}
