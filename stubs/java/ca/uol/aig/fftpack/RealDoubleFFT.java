package ca.uol.aig.fftpack;

/**
 * Stand-in for the real FFT class of the fftpack Java port, written from its one caller
 * (RecordThread), not from the original library. It keeps only what the caller uses: a forward,
 * unscaled transform of n real samples done in place, with the output packed as
 * x[0] = Re(0), x[2k-1] = Re(k), x[2k] = Im(k) for 0 < k < n/2, and x[n-1] = Re(n/2) for even n.
 * Im(k) is taken with the exp(-2πi·jk/n) sign. n must be a power of two.
 */
public class RealDoubleFFT {
    private final int n;
    private final double[] re;
    private final double[] im;
    private final double[] cos;
    private final double[] sin;

    public RealDoubleFFT(int n) {
        this.n = n;
        this.re = new double[n];
        this.im = new double[n];
        this.cos = new double[n / 2];
        this.sin = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            cos[k] = Math.cos(2 * Math.PI * k / n);
            sin[k] = Math.sin(2 * Math.PI * k / n);
        }
    }

    public void ft(double[] x) {
        // Bit-reversed copy into a complex buffer, then iterative radix-2 butterflies.
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            int j = Integer.reverse(i) >>> (32 - bits);
            re[j] = x[i];
            im[j] = 0.0d;
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2;
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    double wr = cos[k * step];
                    double wi = -sin[k * step];
                    int a = start + k;
                    int b = a + half;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
        x[0] = re[0];
        for (int k = 1; k < n / 2; k++) {
            x[2 * k - 1] = re[k];
            x[2 * k] = im[k];
        }
        x[n - 1] = re[n / 2];
    }
}
