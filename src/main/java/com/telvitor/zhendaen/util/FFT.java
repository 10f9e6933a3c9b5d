package com.telvitor.zhendaen.util;

public class FFT {

    /**
     * Recursive radix-2 Cooley-Tukey transform; the length of x must be a power of 2.
     */
    public static Complex[] getFFT(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }

        // 偶数项与奇数项分别变换
        Complex[] evenPart = new Complex[n / 2];
        Complex[] oddPart = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            evenPart[k] = x[2 * k];
            oddPart[k] = x[2 * k + 1];
        }
        Complex[] even = getFFT(evenPart);
        Complex[] odd = getFFT(oddPart);

        // 合并
        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            double angle = -2 * k * Math.PI / n;
            Complex t = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(t);
            y[k + n / 2] = even[k].minus(t);
        }
        return y;
    }

    /**
     * Index of the strongest bin among 1..n/2 of the spectrum of data; the DC bin 0 is skipped.
     */
    public static double GetFrequency(int[] data) {
        Complex[] x = new Complex[data.length];
        for (int i = 0; i < data.length; i++) {
            x[i] = new Complex(data[i], 0);
        }
        Complex[] y = getFFT(x);
        int index = 1;
        double max = 0;
        for (int i = 1; i <= data.length / 2; i++) {
            double magnitude = Math.hypot(y[i].real, y[i].imaginary);
            if (magnitude > max) {
                max = magnitude;
                index = i;
            }
        }
        return index;
    }
}
