/*
 * Fills lost audio by copying samples from one period back, scaled by a gain capped at 0.99, so
 * each repeated period is quieter than the one before.
 */
package org.taldazo;

public class PacketLossConcealer extends ConcealerBase {

		    // Repeats the last pitch period into the buffer, attenuated by gain (capped at 0.99).
		    public final int repeatPitchPeriod( float[] decoded_audio, float[] pDecodeBufferPostProcessed, int nDecodeBufPostProcPos, float[] faded_audio,
						    							float[] pMaxNormArray, float[] pMaxNormTmpArray, float[] pMaxNormArray2,
						    							int pcm_offset, int pitch_index, int noise_based_threshold,
						    							float gain, int length, int length2,
						    							DecoderState decoder_state,  float[] DecodeDataLPCOut, int nPostDecOffset , float[] IIRFilterBuffer, int nRSynthOffset )
		    {
			    int i;
			    // The cap keeps repeated periods decaying; for example, a gain of 1.2 is used as
			    // 0.99.
			    if (gain>.99f)
				    gain=.99f;
			    // Reads from pcm_offset+i-pitch_index, so pcm_offset must be at least pitch_index.
			    // Once i reaches pitch_index, the loop reads its own output. With pitch 40, sample
			    // 90 becomes 0.99 times sample 50, which is 0.99 squared times sample 10.
			    for (i=0;i<length2;i++)
				    pMaxNormArray2[pcm_offset+i]=gain*pMaxNormArray2[pcm_offset+i-pitch_index];
			    return pitch_index;
		    }

		    public final int repeatPitchPeriodWithGain(float[] DecodeDataOut, int nDecodeBufPos, int nLastPcmOffset, float last_frame_attenuation,int nFrameSize, float[] lost_sym_info, DecoderState decoder_state, int sym_seq_nr, int nConcealStartIndex, float fPlcOffsetGain)
		    {
			    int i;
			    if (last_frame_attenuation>.99f)
				    last_frame_attenuation=.99f;
			    // Reads from nDecodeBufPos+i-nLastPcmOffset, so nDecodeBufPos must be at least
			    // nLastPcmOffset, and the output repeats with period nLastPcmOffset.
			    for (i=0;i<nFrameSize;i++)
				    DecodeDataOut[nDecodeBufPos+i]=last_frame_attenuation*DecodeDataOut[nDecodeBufPos+i-nLastPcmOffset];

			    // the applied attenuation is kept at index 1 of the lost symbol info
			    lost_sym_info[2] = 0.0f;
			    // lost_sym_info must hold at least 3 entries; indexes 0 and 2 are cleared.
			    lost_sym_info[0] = 0.0f;
			    lost_sym_info[1] = last_frame_attenuation;
			    return nLastPcmOffset;
		    }
}
