package com.elbefen.tpsjpl3.tps.AlgBVPtoHR;

/*
    Real-input FFT with an input buffer that supports sliding windows.

    Usage:
    1. Construct, optionally selecting mean removal and a window.
    2. Call SetSize() with the number of data points and the number of
        points discarded after each transform.
    3. Call Add() for each new sample. Once IsReady() returns true, call one
        of Power(), Amplitude(), ReFFT() or Spectrum(). Each of these runs
        Prologue(), the transform and Epilogue(), which shifts the discarded
        points out of the input buffer.

    Scaled windows are multiplied by 1/GetCoherentGain().
*/


public class Fourier extends CFourierCache{


    /**
     * Any other nonzero value gets window coefficients of 1 and a coherent gain of 1.
     */
    public static final int FFT_WIN_RECTANGULAR = 0;
    public static final int FFT_WIN_HANNING = 1;
    public static final int FFT_WIN_HAMMING = 2;
    public static final int FFT_WIN_BLACKMAN = 3;
    public static final int FFT_WIN_HAMMING_25_46 = 4;
    public static final int FFT_WIN_HAMMING_53856 = 5;
    public static final int COUNT_FFT_WINDOWS = 6;

    // Member variable declarations

    private double[] m_aXs = new double[MAX_REFFT_SIZE];	// Input buffer
    private double[] m_aWs = new double[MAX_REFFT_SIZE];	// Window coefficients
    private double[] m_aZs = new double[MAX_REFFT_SIZE];	// FFT buffer
    private boolean m_bSubAvg;	// TRUE/FALSE for mean removal.
    private int m_eWindow;	// Windowing strategy.
    private boolean m_bScaledWindow;	// TRUE/FALSE for scaling the window by 1/coherent gain.
    private int m_iZs;			// # samples in the buffer.
    private double m_nSum;		// Accumulator, must be a double.
    private int numberOfDataPoints;	// number of datapoints
    private int fftSize;				// length of the fft
    private int numOfDiscardPointsSlidingFft;	// number of datapoints discarded after each transform in sliding FFT




    public Fourier() {
        Init(false, FFT_WIN_RECTANGULAR, false);

    }

    public Fourier(boolean bSubAvg) {
        Init(bSubAvg, FFT_WIN_RECTANGULAR, false);
    }

    public Fourier(boolean bSubAvg, int eWindow) {
        Init(bSubAvg, eWindow, false);
    }

    public Fourier(boolean bSubAvg, int eWindow, boolean bScaledWindow) {
        Init(bSubAvg, eWindow, bScaledWindow);
    }

    /**
     * Until SetSize() runs, sizes stay 1, so IsReady() turns true after a single Add().
     */
    public void Init(boolean bSubAvg, int eWindow, boolean bScaledWindow) {
        int i;
        fftSize = 1;
        numberOfDataPoints = 1;
        m_bSubAvg = bSubAvg;
        m_eWindow = eWindow;
        m_bScaledWindow = bScaledWindow;
        m_nSum = 0;
        m_iZs = 0;
        for (i=0; i < MAX_REFFT_SIZE; ++i)
            m_aXs[i] = 0;
        for (i=0; i < MAX_REFFT_SIZE; ++i)
            m_aWs[i] = 0;
        for (i=0; i < MAX_REFFT_SIZE; ++i)
            m_aZs[i] = 0;
    }


    protected void getFour1(double[] data, int nn, int isign) {
        four1(data, nn, isign);
    }

    /*
    * When enabled, the mean of the input is subtracted before the transform.
    * The buffers are not reinitialized.
    */
    void SetSubAvg(boolean bSubAvg) {
        m_bSubAvg = bSubAvg;
    }


    /*
    * If the incoming data is multiplied by a window, then specify the window
    * type and bScaledWindow mode.
    */
    void SetWindow(int eWindow, boolean bScaledWindow) {

        if (m_eWindow == eWindow && m_bScaledWindow == bScaledWindow)
            return;
        m_eWindow = eWindow;
        m_bScaledWindow = bScaledWindow;
        // The window is not rebuilt here. SetSize() must run again, and it recomputes the window.
        fftSize = 1;
        numberOfDataPoints = 1;
    }


    public boolean SetSize(int numberOfDataPoints, int numOfDiscardPointsSlidingFft) {

        // check parameters
        if (numberOfDataPoints < 1 || numberOfDataPoints > MAX_REFFT_SIZE || numOfDiscardPointsSlidingFft < 0 || numOfDiscardPointsSlidingFft > numberOfDataPoints)
            return false;


        this.numOfDiscardPointsSlidingFft = numOfDiscardPointsSlidingFft;

        // caculate FFT size
        this.numberOfDataPoints = numberOfDataPoints;
        fftSize = 1;
        // Smallest power of two not below the point count: 1000 gives 1024, and 1024 stays 1024.
        while (fftSize < this.numberOfDataPoints)
            fftSize <<= 1;

        GetExpTable();
        // The window spans numberOfDataPoints, not fftSize, so the zero padding stays unwindowed.
        GetWindow();

        ClearBuffers();

        return true;
    }


    int GetSize() {
        return numberOfDataPoints;
    }

    /*
    * Return the FFT length, the smallest power of two not below the number
    * of data points.
    */
    int GetLength() {
        return fftSize;
    };


    /*
    * If mean removal is used, then the value returned is 1, else 0.
    */
    int GetMinBin() {
        return m_bSubAvg ? 1 : 0;
    };


    /*
    * Retrieve a maximum bin result based on FFT options
    * If inclusive is FALSE, the Nyquist bin will be ignored. If TRUE the
    * Nyquist will be included.
    */
    int GetMaxBin() {
        return GetMaxBin(false);
    };

    int GetMaxBin (boolean inclusive) {
        // Example: fftSize 1024 gives 511, the last bin Power() writes, or 512, the Nyquist bin,
        // which reaches only diff_power[0].
        return fftSize/2 + (inclusive ? 0 : -1);
    }

    /*
    * Return the width of an FFT bin for the given sampling frequency,
    * i.e. samp_freq/GetLength()
    */
    double GetHzPerBin(double fFrequency) {
        // Example: 256 Hz sampling with fftSize 1024 gives 0.25 Hz per bin.
        return fFrequency/fftSize;
    };


    /*
    * Return Coherent Gain value of the selected window if windowing is
    * enabled, else 1.0
    */
    double GetCoherentGain()
    {
        // Each value is the constant term of the matching window in GetWindow(), which is the mean
        // of that periodic window. Blackman gives 0.34 + 0.08 = 0.42. Dividing by the gain makes
        // the window average 1.
        switch (m_eWindow) {
            case FFT_WIN_HANNING:	return(0.5);
            case FFT_WIN_HAMMING:	return(0.54);
            case FFT_WIN_BLACKMAN:	return(0.42);
            case FFT_WIN_HAMMING_25_46: return(0.5434782608695652);
            case FFT_WIN_HAMMING_53856: return(0.53856);
            default:				return(1);
        }
    }


    /*
    * Initialize (clear) buffers.
    */
    public void ClearBuffers() {
        m_nSum = 0;		// Accumulator.
        m_iZs = 0;		// zero out the head pointer.
    }


    /*
    * Append the next data point to the input buffer and add it to the
    * running sum.
    */
    public void Add (double value) {

        double	sum = m_nSum;
        // Past 4096 samples this throws ArrayIndexOutOfBoundsException, so callers must transform
        // once IsReady() is true.
        m_aXs[m_iZs++] = value;
        sum += value;
        m_nSum = sum;
    }


    /*
    * Return TRUE once the input buffer holds at least numberOfDataPoints
    * samples.
    */
    public boolean IsReady() {
        // Samples beyond numberOfDataPoints may be held, but only the first numberOfDataPoints are
        // transformed.
        return (numberOfDataPoints <= m_iZs);
    }


    /*
    * Transform the buffered data and unpack it into real and imaginary parts.
    */
    public void ReFFT (double[] re, double[] im) {

        Prologue();
        this.UnpackReFFT(m_aZs, re, im, fftSize);
        Epilogue();
    }


    /*
    * Transform the buffered data and unpack it into a spectrum.
    */
    public void Spectrum (double[] spectrum) {

        Prologue();
        this.UnpackSpectrum(m_aZs, spectrum, fftSize, numberOfDataPoints);
        Epilogue();
    }


    /*
    * Transform the buffered data and write the power of each band
    * (fftSize/2 values) to power. diff_power may be NULL; otherwise its
    * first slot receives the power of the difference of the first two outputs.
    */
    public void Power (double[] power, double[] diff_power) {

        Prologue();
        this.UnpackPower(m_aZs, power, fftSize, numberOfDataPoints, diff_power);
        Epilogue();
    }

    public void Power (double[] power) {
        Power(power, null);
    }


    public void Amplitude (double[] amplitude, double[] diff_amplitude) {

        Prologue();
        this.UnpackAmplitude(m_aZs, amplitude, fftSize, numberOfDataPoints, diff_amplitude);

        Epilogue();
    }

    public void Amplitude (double[] amplitude) {
        Amplitude(amplitude, null);
    }



    /////////////////////////////////////////////////////////////////////////////
    //
    // Internal routines
    //
    /////////////////////////////////////////////////////////////////////////////

    void GetWindow() {

        if (m_eWindow == FFT_WIN_RECTANGULAR) // no window
            return;

        // calculate the window

        double k1 = 1;

        if (m_bScaledWindow)
            k1 = 1 / GetCoherentGain();
        for (int i = 0; i < numberOfDataPoints; i++) {
            // The window is periodic with period numberOfDataPoints, so the last point does not
            // repeat the first.
            double cosine = Math.cos(i * (2 * Math.PI) / numberOfDataPoints);
            switch (m_eWindow) {
                case FFT_WIN_HANNING:
                    m_aWs[i] = ( 0.5 - cosine*0.5 ) * k1;
                    break;
                case FFT_WIN_HAMMING:
                    m_aWs[i] = ( 0.54 - cosine*0.46 ) * k1;
                    break;
                case FFT_WIN_BLACKMAN:
                    // Because 0.16*cos^2 = 0.08 + 0.08*cos(2x), this equals 0.42 - 0.5*cos +
                    // 0.08*cos(2x).
                    m_aWs[i] = ( 0.34 + cosine*(-0.5 + cosine*0.16) ) * k1;
                    break;
                case FFT_WIN_HAMMING_25_46:
                    m_aWs[i] = ( 0.5434782608695652 - cosine*0.4565217391304348 ) * k1;
                    break;
                case FFT_WIN_HAMMING_53856:
                    m_aWs[i] = ( 0.53856 - cosine*0.46144 ) * k1;
                    break;
                default:
                    m_aWs[i] = 1;
                    break;
            }
        }
    }


    /*
    * Copy the input buffer to the FFT buffer, remove the mean and apply the
    * window if selected, zero-pad and run the FFT.
    */
    void Prologue () {

        // m_aXs is copied and left intact for Epilogue()'s shift. The mean is removed before
        // windowing, so it is the mean of the raw samples. Padding comes after windowing, so it
        // stays 0.
        double[] src = m_aXs;
        double[] dest = m_aZs;
        int n;

        // copy Xs to Zs

        System.arraycopy(src, 0, dest, 0, numberOfDataPoints);

        // subtract average

        if (m_bSubAvg) {
            for (m_nSum=0, n=0; n<numberOfDataPoints; ++n)
                m_nSum += m_aZs[n];
            m_nSum /= (double)numberOfDataPoints;
            for (n=0; n<numberOfDataPoints; ++n)
                m_aZs[n] -= m_nSum;
        }

        // Add window

        if (m_eWindow != FFT_WIN_RECTANGULAR) {
            for (n=0; n < numberOfDataPoints; ++n)
                m_aZs[n] *= m_aWs[n];
        }

        // zero-pad up to the FFT size

        for (n=numberOfDataPoints; n < fftSize; ++n)
            m_aZs[n] = 0;

        // The fftSize real samples are read as fftSize/2 complex pairs, and the unpack methods
        // rebuild the real spectrum. When fftSize is 1, nn is 0 and no transform runs.
        four1 (m_aZs, fftSize/2, -1);
    }


    /*
    * Process operations done after the data has been transformed, such as
    * setting up for a sliding FFT.
    */
    void Epilogue() {

        int n;

        // remove the discarded samples from the running sum
        if (numOfDiscardPointsSlidingFft > 0) {
            for (n = 0; n < numOfDiscardPointsSlidingFft; n++)
                m_nSum -= m_aXs[n];
        }

        // shift the remaining samples to the front
        if (numOfDiscardPointsSlidingFft < m_iZs)
            System.arraycopy(m_aXs, numOfDiscardPointsSlidingFft, m_aXs, 0, m_iZs-numOfDiscardPointsSlidingFft);
        // Example: with 256 points and a discard of 64, samples 64..255 move to 0..191 and m_iZs
        // drops to 192. After 64 more Add() calls, IsReady() is true again.
        m_iZs -= numOfDiscardPointsSlidingFft;
    }

}
