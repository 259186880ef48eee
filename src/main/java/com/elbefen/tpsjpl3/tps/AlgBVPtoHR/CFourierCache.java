/*
 * Computes in-place complex FFTs and turns the output of a half-length complex FFT of real samples
 * into one-sided power or amplitude per bin. GetExpTable builds a quarter turn of cosine/sine
 * pairs once and shares it statically with every instance. CExpTable walks that table to produce
 * successive twiddle factors, tracking quadrants so that a quarter turn covers the full circle.
 * four1 and the Unpack routines all re-initialise the single mCExpTable per instance, so one
 * instance must not run them from two threads at once.
 */
package com.elbefen.tpsjpl3.tps.AlgBVPtoHR;

///////////////////////////////////////////////////////////////////////////
//
// Real FFT helpers. Only 2^n sized FFTs are supported.
//
///////////////////////////////////////////////////////////////////////////

class CFourierCache {

    /**
     * Complex FFTs go up to 2^11 = 2048 points, which carry real signals of up to MAX_REFFT_SIZE =
     * 4096 samples packed as pairs.
     */
    private static final int MAX_FFT_LG = 11;
    private static final int MAX_FFT_SIZE = (1 << MAX_FFT_LG);
    private static final int MAX_REFFT_LG = (MAX_FFT_LG + 1);
    protected static final int MAX_REFFT_SIZE = (1 << MAX_REFFT_LG);
    /**
     * Holds 1024 (cos, sin) pairs for the angles kπ/2048, k = 0..1023, which is a quarter turn;
     * the 2048 doubles fill the array exactly.
     */
    private static double m_aRs[] = new double[MAX_FFT_SIZE];
    /**
     * Zero marks the table as not built; once built, N is 4096, giving the angle unit π/(N/2).
     */
    private static int N = 0;	// Init when first needed.
    //
    private CExpTable mCExpTable = new CExpTable(1, 0, GetExpTable());


    /**
     * Stores pairs below π/4 directly, then the exact value √0.5 at π/4, then mirrors i = 511..1
     * as (sin, cos), since cos(π/2−x) = sin x; pair 512+m therefore holds the cosine and sine of
     * (512+m)π/2048.
     */
    public static double[] GetExpTable() {

        if (N == 0) {	// Init only once.

            N = (1 << MAX_REFFT_LG);
            int i;
            int n;
            m_aRs[0] = 1;
            m_aRs[1] = 0;
            for (i = 1, n = 2; i < (N >> 3); i++) {
                m_aRs[n++] = Math.cos((i * Math.PI) / (N >> 1));
                m_aRs[n++] = Math.sin((i * Math.PI) / (N >> 1));
            }
            m_aRs[n++] = Math.sqrt(0.5);
            m_aRs[n++] = Math.sqrt(0.5);
            for (--i; i > 0; i--) {
                m_aRs[n++] = Math.sin((i * Math.PI) / (N >> 1));
                m_aRs[n++] = Math.cos((i * Math.PI) / (N >> 1));
            }
        }
        return m_aRs;
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // In-place complex FFT on interleaved real/imaginary data.
    //
    ///////////////////////////////////////////////////////////////////////////

    void four1 (double[] data, int nn, int isign) {

        int n, mmax, m, j, i;
        double wr, wi;
        double tempr, tempi;

        n = nn;
        j = 0;
        // j is the bit-reversed i, kept by a reversed carry; swapping only when i < j moves each
        // pair once. For n = 8, i = 1 (001) gives j = 4 (100); 0 and n−1 reverse to themselves.
        for (i = 1; i < n-1; ++i) {
            m = n/2;
            while (m > 0 && m <= j) {
                j -= m;
                m >>= 1;
            }
            j += m;
            if (i < j) {
                double temp;
                temp = data[2*i]; data[2*i] = data[2*j]; data[2*j] = temp;
                temp = data[2*i+1]; data[2*i+1] = data[2*j+1]; data[2*j+1] = temp;
            }
        }

        // mmax is half the butterfly span; Init(2·mmax) makes each step 2π/(2·mmax). nn must be a
        // power of two no larger than 2048 so the table step lands on whole pairs.
        mmax = 1;
        while (mmax < n) {
            CExpTable ExpTable = mCExpTable;
            ExpTable.Init(mmax * 2, isign, GetExpTable());
            for (m = 0; m < mmax; m++) {
                wr = ExpTable.Re();
                wi = ExpTable.Im();
                for (i = m; i < n; i += mmax * 2) {
                    j = i + mmax;
                    // Twiddle times the upper element, formed before either slot is overwritten.
                    tempr = wr*data[2*j]-wi*data[2*j+1];
                    tempi = wr*data[2*j+1]+wi*data[2*j];
                    data[2*j] = data[2*i] - tempr;
                    data[2*j+1] = data[2*i+1] - tempi;
                    data[2*i] += tempr;
                    data[2*i+1] += tempi;
                }
                // Advancing once per m gives group m the angle m·2π/(2·mmax).
                ExpTable.PreIncrement();
            }
            mmax <<= 1;
        }
    }


    /*
    * No-op: the output arrays are left unchanged.
    */
    void UnpackReFFT(double[] data, double[] re, double[] im, int nn) {
    }


    /*
    * No-op: the output array is left unchanged.
    */
    void UnpackSpectrum(double[] data, double[] spectrum, int nn, int points) {
    }


    /*
        Steps through the cosine values of the exponential table, returning
        the current value before advancing.
    */
    class CCosTable extends CExpTable{

        public CCosTable(int n) {
            super(n, 1);
        }

        /**
         * Returns the current cosine and then advances. super(n, 1) passes a non-negative
         * quadrant, so Im gives +sin.
         */
        public double Increment() {
            double  Re = Re();
            super.PreIncrement();
            return Re;
        }
    }


    public void UnpackPower (double[] data, double[] power, int nn, int iSizeValid) {
        UnpackPower(data, power, nn, iSizeValid, null);
    }

    /*
        Unpack a real FFT output and compute the Power of each band,
        scaled by the number of valid samples.
    */
    public void UnpackPower (double[] data, double[] power, int nn, int iSizeValid, double[] diffPower) {

        int i,j, n;
        n = nn;
        i = 1;
        // data[0] + data[1] is the DC sum and data[0] − data[1] is the Nyquist bin, so
        // diffPower[0] receives the scaled Nyquist power.
        double scale = 1.0 / iSizeValid;
        // DC bin
        power[0] = square((data[i-1]+data[i]) * scale);
        if (diffPower != null)
            diffPower[0] = square((data[i-1]-data[i]) * scale);
        CExpTable ExpTable = mCExpTable; // just for short.
        // The negative sign matches the forward transform that Fourier runs through four1 with
        // isign −1; the step is 2π/n for n real samples.
        ExpTable.Init(n, -1, GetExpTable());


        // Splitting even and odd halves adds a factor 1/2, and √2 folds the mirrored negative
        // frequency into the one-sided bin. For n = 8 and 8 valid samples, k1 = √2/16 ≈ 0.0884,
        // while DC uses 1/8.
        double k1 = (2== n) ? 1 : Math.sqrt(2);
        k1 = k1/(2*iSizeValid);

        // Pairs Z[j] with its mirror Z[n/2−j], found at data[n−2j]. power needs n/2 slots, and the
        // Nyquist value is only written to diffPower.
        for (j=1; j < n/2; j++) {

            double  c2;
            double  c4;

            ExpTable.PreIncrement();
            double  cosine = ExpTable.Re();
            double  sine = ExpTable.Im();
            //
            double  real1 = data[2*j];
            double  real2 = data[n-2*j];
            double  imag1 = data[2*j+1] + data[n-2*j+1];
            double  imag2 = data[2*j+1] - data[n-2*j+1];
            double  c3 = (real1-real2);
            //
            c4=k1*(real1+real2) + k1*(c3*sine+imag1*cosine);
            c3=k1*imag2 + k1*(imag1*sine - c3*cosine);
            c2 = c4*c4+c3*c3;
            power[j] = c2;
        }
    }


    public void UnpackAmplitude (double[] data, double[] amplitude, int nn, int iSizeValid) {
        UnpackAmplitude(data, amplitude, nn, iSizeValid, null);
    }

    /*
        Unpack a real FFT output and compute the Amplitude of each band,
        scaled by the number of valid samples.
    */
    public void UnpackAmplitude (double[] data, double[] amplitude, int nn, int iSizeValid, double[] diffAmplitude) {

        int i, j, n;
        n = nn;
        i = 1;
        double scale = 1.0 / iSizeValid;
        // DC bin
        amplitude[0] = Math.abs(data[i-1]+data[i]) * scale;
        if (diffAmplitude != null)
            diffAmplitude[0] = Math.abs(data[i-1]-data[i]) * scale;
        CExpTable ExpTable = mCExpTable; // just for short.
        ExpTable.Init(n, -1, GetExpTable());


        double k1 = (2== n) ? 1 : Math.sqrt(2);
        k1 = k1/(2*iSizeValid);

        for (j=1; j < n/2; j++) {

            double  c2;
            double  c4;
            ExpTable.PreIncrement();
            double  cosine = ExpTable.Re();
            double  sine = ExpTable.Im();
            //
            double  real1 = data[2*j];
            double  real2 = data[n-2*j];
            double  imag1 = data[2*j+1] + data[n-2*j+1];
            double  imag2 = data[2*j+1] - data[n-2*j+1];
            double  c3 = (real1-real2);
            //
            c4=k1*(real1+real2) + k1*(c3*sine+imag1*cosine);
            c3=k1*imag2 + k1*(imag1*sine - c3*cosine);
            // The square root of the same sum of squares that UnpackPower stores.
            c2 = Math.sqrt(c4*c4+c3*c3);
            amplitude[j] = c2;
        }
    }


    protected double square(double value) {
        return value * value;
    }


    /*
    * Steps through cos(theta) + I*sin(theta) using the quarter-period table
    * from GetExpTable(), tracking the quadrant separately for the real and
    * imaginary parts. The sign argument selects the starting quadrant of the
    * imaginary part. Advancing is done by PreIncrement().
    */
    class CExpTable {

        private static final int MAX_FFT_LG = 11;
        private static final int MAX_FFT_SIZE = (1 << MAX_FFT_LG);
        private static final int MAX_REFFT_LG = (MAX_FFT_LG + 1);
        /**
         * MAX_REFFT_SIZE (4096) fixes both the step size and the quarter-turn wrap point of 2048
         * doubles.
         */
        protected static final int MAX_REFFT_SIZE = (1 << MAX_REFFT_LG);

        protected double[] m_pTable;
        protected int m_nStep;
        /**
         * Offset of the current cosine in the table; it is always even and below 2048.
         */
        protected int m_iExp;
        protected int m_iQuadrantRe;
        protected int m_iQuadrantIm;


        public CExpTable (int nSize, int iQuadrant) {

            Init(nSize, iQuadrant, CFourierCache.GetExpTable());
        }

        public CExpTable (int nSize, int iQuadrant, double[] pTable) {

            Init(nSize, iQuadrant, pTable);
        }

        public void Init (int nSize, int iQuadrant, double[] pTable) {

            m_pTable = pTable;
            // The step is counted in doubles: 8192/nSize doubles, or 4096/nSize pairs, which is an
            // angle of 2π/nSize. For nSize = 8 this is 1024 doubles, or π/4. nSize must be a power
            // of two from 4 to 4096 for later values to follow the angle; four1 reads only the
            // first value of its size-2 table.
            m_nStep	 = (MAX_REFFT_SIZE << 1)/nSize;
            m_iExp	 = 0;
            m_iQuadrantRe = 0;
            // Starting Im two quadrants ahead negates the sine, which gives e^{−iθ}; any iQuadrant
            // ≥ 0 gives e^{+iθ}.
            m_iQuadrantIm = ((iQuadrant < 0) ? 2 : 0);
        }


        public void PreIncrement() {

            // Each wrap past a quarter turn moves both quadrants forward by one. With Init(8, −1),
            // the first step gives offset 1024, so Re = √0.5 and Im = −√0.5. The second step wraps
            // to offset 0 with Re in quadrant 1 and Im in quadrant 3, giving (0, −1).
            if ((MAX_REFFT_SIZE >> 1) <= (m_iExp+=m_nStep)) {
                if (4 <= ++m_iQuadrantRe) m_iQuadrantRe = 0;
                if (4 <= ++m_iQuadrantIm) m_iQuadrantIm = 0;
                m_iExp = 0;
            }
        }

        public double Re() {

            // Uses cos(qπ/2 + θ): quadrant 1 is −sin θ, quadrant 2 is −cos θ, and quadrant 3 is
            // sin θ.
            switch (m_iQuadrantRe) {
                case 0:return     m_pTable[m_iExp+0];
                case 1:return    -m_pTable[m_iExp+1];
                case 2:return    -m_pTable[m_iExp+0];
                case 3:
                default:return     m_pTable[m_iExp+1];
            }
        }

        public double Im() {
            // Uses sin(qπ/2 + θ): quadrant 1 is cos θ, quadrant 2 is −sin θ, and quadrant 3 is
            // −cos θ.
            switch (m_iQuadrantIm) {
                case 0:return     m_pTable[m_iExp+1];
                case 1:return     m_pTable[m_iExp+0];
                case 2:return    -m_pTable[m_iExp+1];
                case 3:
                default:return    -m_pTable[m_iExp+0];
            }
        }
    }
    // End of ExpTable

}
