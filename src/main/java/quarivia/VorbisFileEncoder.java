package quarivia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import org.xiph.libogg.ogg_packet;
import org.xiph.libogg.ogg_page;
import org.xiph.libogg.ogg_stream_state;
import org.xiph.libvorbis.vorbis_block;
import org.xiph.libvorbis.vorbis_comment;
import org.xiph.libvorbis.vorbis_dsp_state;
import org.xiph.libvorbis.vorbis_info;
import org.xiph.libvorbis.vorbisenc;

public class VorbisFileEncoder
{
  /**
   * All encoder state is static and is replaced on every call, so only one encoding can run at a
   * time.
   */
  static vorbisenc encoder;
  static ogg_stream_state streamState;
  static ogg_page page;
  static ogg_packet packet;
  static vorbis_info info;
  static vorbis_comment comment ;
  static vorbis_dsp_state dspState ;
  static vorbis_block block ;
  
  static int frameSize = 1024;
  /**
   * The buffer is static, so calls running at the same time would overwrite each other's data.
   */
  static byte[] buffer = new byte[frameSize*4 + 44];//one frame is 4 bytes
  static int bufferIndex = 0;
  static int byteCount = 0;

  
  public VorbisFileEncoder()
  {
  }

  public boolean encodeToOgg(String wavPath, String oggPath)
  {
  	// The step value records how far setup or encoding got, and it is included in the exception
  	// log.
  	int step = 0;
  	FileOutputStream oggOS = null;
  	FileInputStream wavIS = null;
	  try
	  {
	    boolean eos=false;
	    
	    step = 2;
	    info = new vorbis_info();
	    step = 3;
	    encoder = new vorbisenc();
	    step = 4;
	    // The encoder is set to 2 channels at 44100 Hz with VBR quality 0.1. The input is
	    // upsampled to match this rate.
	    if ( ! encoder.vorbis_encode_init_vbr( info, 2, 44100, .1f ) ) {
	    	ClientContext.getInstance().log(5, "WARNING,(oggvorbis) Failed to Initialize vorbisenc");
	      return false;
	    }
	    
	    // add a comment
	    step = 5;
	    comment = new vorbis_comment();    
	    comment.vorbis_comment_add_tag("ENCODER","Vorbis Encoder");
	    
	    // set up the analysis state and auxiliary encoding storage
	    step = 6;
	    dspState = new vorbis_dsp_state();
	    if ( ! dspState.vorbis_analysis_init( info ) ) {
	    	ClientContext.getInstance().log(5, "WARNING,(oggvorbis) Failed to Initialize vorbis_dsp_state");
	      return false;
	    }
	    step = 7;
	    block=new vorbis_block(dspState);      
	    
	    // set up our packet->stream encoder
	    Random random = new Random();
	    // The stream serial number is random in 0..255 so that chained streams can be told apart.
	    streamState=new ogg_stream_state(random.nextInt(256));
	    
	    // Vorbis streams begin with three headers; the initial header (with
	    // most of the codec setup parameters) which is mandated by the Ogg
	    // bitstream spec.  The second header holds any comment fields.  The
	    // third header holds the bitstream codebook.  We merely need to
	    // make the headers, then pass them to libvorbis one at a time;
	    // libvorbis handles the additional Ogg bitstream constraints
	    
	    step = 8;
	    ClientContext.getInstance().log(5, "EVENT,(oggvorbis) Writing header.");
	    {
	      ogg_packet header = new ogg_packet ();
	      ogg_packet header_comm = new ogg_packet ();
	      ogg_packet header_code = new ogg_packet ();
	      
	      step = 9;
	      dspState.vorbis_analysis_headerout(comment, header, header_comm, header_code);

	      streamState.ogg_stream_packetin(header); // automatically placed in its own page
	      streamState.ogg_stream_packetin(header_comm);
	      streamState.ogg_stream_packetin(header_code);
	      
	      /* This ensures the actual
        * audio data will start on a new page, as per spec
        */
      }  
	    
	    step = 10;
	    page = new ogg_page();
	    packet = new ogg_packet();
	    
	    step = 11;
	    oggOS = new FileOutputStream(oggPath);
	    step = 12;
	    // Flushing forces the three header packets out onto their own pages before any audio
	    // packet is added, so the audio starts on a new page.
	    while(!eos){
	      if ( !streamState.ogg_stream_flush( page )) {
	        break;
	      }
	      oggOS.write(page.header, 0, page.header_len);
	      oggOS.write(page.body, 0, page.body_len);

	    }        
	    ClientContext.getInstance().log(5, "EVENT,(oggvorbis) Done.");
	    
	    // This encodes an entire file
	    step = 13;
	    wavIS = new FileInputStream(wavPath);

	    //BUFFER READ
	    step = 14;
	    ClientContext.getInstance().log(5, "EVENT,(oggvorbis) Encoding.");

	    int writeCount = 0;
	    int readSize = frameSize*4;//one frame is 4 bytes
	    int errorCount = 0;
	    int readCount=0;
		int bytesRead;
	    // The read count is capped at 9,900,000 iterations so the loop ends even if end of stream
	    // is never signalled.
	    while(!eos && ++readCount <= 9900000) {
	      try{
	    		bytesRead=wavIS.read(buffer, 0,readSize);//Read the wav in frame size bytes
	        int bytesWrittenSinceLastTry = 0;
	        // This only takes effect when read returns 0. At end of file read returns -1, which
	        // skips this branch and writes zero samples.
	        if(bytesRead==0) {
	          // end of file.  this can be done implicitly in the mainline,
	          // but it's easier to see here in non-clever fashion.
	          // Tell the library we're at end of stream so that it can handle
	          // the last frame and mark end of stream in the output properly
	          dspState.vorbis_analysis_wrote(0);
	      	 }
	      	else{
	          // The buffer is requested for 6 samples per input frame, which covers the worst case
	          // of five copies plus one extra per frame.
	          float[][] vorbisBuffer=dspState.vorbis_analysis_buffer(frameSize*6);
	          int outIndex = 0;
	          // Each input frame is 4 bytes of 16-bit little-endian stereo, so bytesRead=4096 gives 1024
	          // frames. Each frame is written five times, plus a sixth copy on even frames, so
	          // 1024 frames become 5*1024+512 = 5632 output samples.
	          int numSamples = bytesRead/4;//convert bytes to number of samples, one frame is 4 bytes
	          int frameCount = 0; 
	          for ( int samplesProcessed = 0; samplesProcessed < numSamples; samplesProcessed++){
	        	  // uninterleave samples; each input frame is repeated to raise the sample rate
	        	  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        	  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        	  outIndex++;
	        	 
	        	  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        	  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        	  outIndex++;
	        	 
	        	  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        	  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        	  outIndex++;
	        	 
	        	  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        	  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        	  outIndex++;
	        	 
	        	  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        	  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        	  outIndex++;
	        	 
	        	  // Adding the extra copy on alternate frames makes the average 5.5 output samples
	        	  // per input frame.
	        	  if (frameCount%2 == 0)//every other frame gets one extra copy
	        	  {
	        		  vorbisBuffer[0][dspState.pcm_current+outIndex]=((buffer[frameCount*4+1]<<8)| (0x00ff&buffer[frameCount*4]))/32768.f;
	        		  vorbisBuffer[1][dspState.pcm_current+outIndex]=((buffer[frameCount*4+3]<<8)| (0x00ff&buffer[frameCount*4+2]))/32768.f;		      
	        		  outIndex++; 
	        	  }
	        	  
	          
	        	  
	        	  frameCount++;
	          }
	          // This must report the exact number of samples written (outIndex), not numSamples, or
	          // the analysis would drop or invent samples.
	          dspState.vorbis_analysis_wrote(outIndex);
	      	}
	  	      		
	      	          // vorbis does some data preanalysis, then divvies up blocks for more involved
	      	          // (potentially parallel) processing.  Get a single block for encoding now
	        step = 15;
          // Blocks, packets and pages are drained in nested loops. Each level must be emptied
          // before the next chunk of input is read.
          while(block.vorbis_analysis_blockout(dspState)){
	          // analysis, assume we want to use bitrate management

          	step = 151;
            block.vorbis_analysis(null);

	          // bitrate management
            block.vorbis_bitrate_addblock();

          	step = 152;
            while(dspState.vorbis_bitrate_flushpacket(packet)){      
              step = 153;
            	// weld the packet into the bitstream
              streamState.ogg_stream_packetin(packet);
              
              step = 154;
              // write out pages (if any)
              while(!eos) {
                step = 155;
            		if ( !streamState.ogg_stream_pageout( page ) )
                {
                  bytesWrittenSinceLastTry++;
          				break;
                }
          			
                step = 156;
          			oggOS.write( page.header, 0, page.header_len );   
          			oggOS.write( page.body, 0, page.body_len );
            		
          			writeCount += page.body_len;
                // vorbis marks the page where the stream ends

              if(page.ogg_page_eos()>0)
              {
                eos=true;
              }
            }
          }
                    
          // each encoded block wins back part of the error allowance
          if (errorCount > 10)
          {
            errorCount -= 10;
          }
        }
          
	      }catch (Throwable ee) {//catch and skip wav block file read error
	  	    // output a message and continue
	        ClientContext.getInstance().logException(5, "oggvorbis inner " +ClientContext.intToString(step), ee);
	        	// The loop gives up after the error count passes 500. Until then a failed pass is
	        	// logged and the loop continues.
	        	if (++errorCount>500)
	        	{
	        		break;
	        	}
       	
            continue;
	      }
	    } // while !eos
	    step = 16;

	    // The streams are closed here on the normal path and in the outer catch otherwise.
	    wavIS.close();
	    
      oggOS.close();

      ClientContext.getInstance().log(5, "EVENT,(oggvorbis) Encoding Done " + ClientContext.intToString(writeCount));
      // The output is whole only when the end-of-stream page was written; a loop that gave up
      // after failed passes leaves it truncated.
      return eos;
	  }catch (Throwable e) {
	  	ClientContext.getInstance().logException(5, "oggvorbis " +ClientContext.intToString(step), e);
	  	try { if (wavIS != null) wavIS.close(); } catch (Throwable ec) { }
	  	try { if (oggOS != null) oggOS.close(); } catch (Throwable ec) { }
	    return false;
	  }    
  }

}
