package com.welbero.aprs.u2aprs;

import android.os.Build;
import android.util.FloatMath;

/**
 * AFSK demodulator for 1200/2200 Hz tones at 1200 baud that feeds bits to an HDLC frame decoder.
 * Frames with a valid CRC go to RootActivity.activityAfsk.onPacketReceived.
 */
public class AfskDec {
	static {
        System.loadLibrary("jniutils");
    }
	/**********************************/
	/************  Config  ************/
	/**********************************/
	// If tx rx is 48kHz, then SAMPLING_RATE is 24khz
	// If tx rx is 16kHz, then SAMPLING_RATE is 8khz
	// For another sampling rate value, you may modify initializeData()
	public int SAMPLING_RATE = Build.PRODUCT.contains("sdk") ? 8000 : 24000;

	// Demodulation, BAUD_RATE & CORELATION POINTS
	private final int SUBSAMPLING 	= 2;
	private final int BAUD_RATE 	= 1200;
	private final int FREQ_MARK 	= 1200;
	private final int FREQ_SPACE 	= 2200;
	/**
	 * This is evaluated once, with the rate initializeData also picks: 20 samples per bit at 24000 Hz,
	 * 6 at 8000 Hz.
	 */
	public final int CORRPOINTS  	= SAMPLING_RATE / BAUD_RATE;

	private final double myPI 		= 3.1416;
	// Bit clock phase increment per subsampled step (0x10000 = one bit period)
	private final int PHASEADJ 		= 0x10000 * BAUD_RATE * SUBSAMPLING / SAMPLING_RATE;

	/**********************************/
	/********** Don't Touch! **********/
	/**********************************/
	private int subsampling;
	//
	private int sample_point;
	/**
	 * Tone decisions sampled at each bit clock wrap, newest in bit 0. The last two are compared
	 * for NRZI.
	 */
	private int lasts;
	/**
	 * One mark/space decision per subsampled step, newest in bit 0.
	 */
	private int decodeShifter;

	private int old_lasts;
	private int old_decodeShifter;
	
	// Mark/space magnitude weights
	public double magLow 	= 0.5;
	public double magHigh 	= 0.5;

	/*
     * HDLC RX
     */
	private char[] rxbuf = new char[512];
	private int rxp;
	private int rxstate;
	private int rxbitstream;
	private int rxbitbuf;

	private float[] markI = new float[CORRPOINTS];
	private float[] markQ = new float[CORRPOINTS];
	private float[] spaceI = new float[CORRPOINTS];
	private float[] spaceQ = new float[CORRPOINTS];

	private CRC crc_ccitt = new CRC();

	/**
	 * Constructor. Generates sine tables (once per instance)
	 */
	public AfskDec() {
		initializeData();
	}

	/**
	 * Initialized table data.
	 */
	public void initializeData() {
		// Emulator images use 8000 Hz and devices use 24000. The tone tables below are stepped at
		// this rate.
		if (Build.PRODUCT.contains("sdk")) {
			SAMPLING_RATE = 8000;	
		} else {
			SAMPLING_RATE = 24000;	
		}
		
		decodeShifter = 0;
		sample_point = 0;
		lasts = 0;
        subsampling = 0;

		// Modem
		float x = 0;
		for (int i = 0; i < this.CORRPOINTS ; i++) {
			this.markI[i] = FloatMath.cos(x);
			this.markQ[i] = FloatMath.sin(x);
			x += 2 * this.myPI * this.FREQ_MARK / SAMPLING_RATE;
		}

		x = 0;
		for (int i = 0; i < this.CORRPOINTS ; i++) {
			this.spaceI[i] = FloatMath.cos(x);
			this.spaceQ[i] = FloatMath.sin(x);
			x += 2 * this.myPI * this.FREQ_SPACE / SAMPLING_RATE;
		}

		/*
		 * HDLC
		 */
		this.rxp = 0;
		this.rxstate = 0;
		this.rxbitstream = 0;
		this.rxbitbuf = 0;
	}

	private float square(float p) {
		return p * p;
	}

	/*
     *  multiply-accumulate of data[bias..bias+size) with the lookup table
     */
	private float mac(float data[], int bias, float F_LUT[], int size) {
		// Both paths read data[bias..bias+size), so data must hold that many entries.
		if (RootActivity.activityAfsk.IsNative) {
			return this.macCC(data, bias, F_LUT, size);
		} else {
			float sum = 0;
			int j = 0;
			for ( int i = bias; i < bias + size ; i++) {
				sum += data[i] * F_LUT[j++];
			}
			return sum;
		}
	}

	/* return average of absolute values of buf */
	public int averageIt(short buf[], int size) {
		// On the Java path, size 0 gives a float NaN, which casts to 0.
		if (RootActivity.activityAfsk.IsNative)
			return averageItCC(buf, size);
		else {
			float sum = 0;
			for (int i = 0; i < size ;i++) {
				sum += Math.abs(buf[i]);
			}
			return (int)(sum / size);
		}
	}

	/*
     * Demodultation based on Correlation
     * buffer_samples[] stores receiving samples from AudioRecord. 
     */
	public void processData(float buffer_samples[], int size) {
		
		int i = 0;
        boolean bit;
        //

        if (subsampling != 0) {
            // Skip the samples still owed from the previous call so the two-sample step stays
            // aligned across buffers.
            i = SUBSAMPLING - subsampling;
            if (size < i) {
                subsampling += size;
                return;
            }
            size -= i;
            subsampling = 0;
        }

		while (size >= SUBSAMPLING) {

			// Magnitude of correlation
			// (normally you would use the square root for the magnitude, but this way it's better)
			float corr_mark  = this.square( this.mac(buffer_samples, i, this.markI, this.CORRPOINTS) )
				+  		   this.square( this.mac(buffer_samples, i, this.markQ, this.CORRPOINTS) );
			
			float corr_space = this.square( this.mac(buffer_samples, i, this.spaceI, this.CORRPOINTS) )
				+ 		   this.square( this.mac(buffer_samples, i, this.spaceQ, this.CORRPOINTS) );
			//
			corr_mark  *= magLow;
			// These weight the two tone energies. At 0.5 each, the comparison is unbiased.
			corr_space *= magHigh;

			// Mark/space decision
			float demod = corr_mark - corr_space;
			// 
			old_decodeShifter = decodeShifter;
			decodeShifter <<= 1;
			if (demod > 0.0f) {
				decodeShifter |= 1;
			}

			/*
             * transition? Phase locked loop here:
             */
			if ((old_decodeShifter & 1)!= (decodeShifter & 1)) {
				// Pull the bit clock toward mid-bit on each tone change by PHASEADJ/8 (6553/8 =
				// 819). It advances if the clock is below 32768 - 3276 and retards otherwise.
				if (sample_point < (32768 - (PHASEADJ / 2))) {
					sample_point += PHASEADJ / 8;
				} else {
					sample_point -= PHASEADJ / 8;
				}
			}

			// PHASEADJ = 65536*1200*2/24000 = 6553, so the clock wraps after about 10 steps, which
			// is 20 samples or one bit at 24 kHz.
			sample_point += PHASEADJ;
			if (sample_point >= 65536) {
				sample_point &= 65535;
				old_lasts = lasts;
				lasts <<= 1;
				lasts |= (decodeShifter & 1);
				// NRZI: no change means 1
				bit = ((old_lasts & 1) == (lasts & 1));
				this.hdlc_rxbit(bit);
			}

			size -= SUBSAMPLING;
			i += SUBSAMPLING;
		}

		// Leftover 0 or 1 samples. The next call starts that far into its buffer.
		subsampling = size;
	}


	/*
     * HDLC: handling received bit one by one, and process CCITT with CRC. 
     * Invoke java callback when one packet received
     */
	private void hdlc_rxbit(boolean bit) {
		// Last received bits, newest in bit 0, used for the flag, abort and stuffing tests.
		this.rxbitstream <<= 1;
		if (bit) {
			this.rxbitstream |= 1;
		}
		//
		if ((this.rxbitstream & 0xff) == 0x7e) { 	// FLAG
			// A flag closes any open frame, and only frames over 10 bytes that pass the CRC are
			// delivered. This test must come before the stuffing test because 0x7e also ends in
			// 0x3e.
			if (this.rxstate != 0) {
				if (this.rxp > 2) {
					if(	this.rxp > 10 &&
						this.crc_ccitt.check_crc_ccitt(this.rxbuf, this.rxp) ) {
						RootActivity.activityAfsk.onPacketReceived(this.rxbuf, this.rxp);
					}
				}
			}
			this.rxstate  = 1;
			this.rxp 	  = 0;
			this.rxbitbuf = 0x80;
			return;					// we are synchronized
		}
		// Seven ones in a row leave frame state until the next flag.
		if ((this.rxbitstream & 0x7f) == 0x7f) 	// ABORT
			this.rxstate = 0;

		if (this.rxstate == 0)
			return;					// not in frame, don't send to FCS

		// A zero after five ones is a stuffed bit and is dropped.
		if ((this.rxbitstream & 0x3f) == 0x3e) 	// stuffed bit?
		    return;

		if ((this.rxbitstream & 1) != 0)
			this.rxbitbuf |= 0x100;

		// 0x80 is a marker shifted right as bits enter at 0x100. When it reaches bit 0, eight data
		// bits sit above it with the first received lowest, and >>1 yields the byte.
		if ((this.rxbitbuf & 1) != 0) {
			// Frames longer than 512 bytes are dropped by leaving frame state.
			if (this.rxp >= this.rxbuf.length)
				this.rxstate = 0;
			else {
				this.rxbuf[this.rxp++] = (char)(this.rxbitbuf >> 1);
				this.rxbitbuf = 0x80;
			}
		}
		else
			this.rxbitbuf >>= 1;
	}
	private native int averageItCC(short buf[], int size);

	private native float macCC(float data[], int bias, float F_LUT[],int size);
	
}
