/*
 * Complex arithmetic for the FFT: plus, minus and times each return a new Complex and leave both
 * operands unchanged.
 */
package com.telvitor.zhendaen.util;

/**
 * Complex number for the FFT.
 */
public class Complex {
    public double real;
    public double imaginary;

    public Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    public Complex plus(Complex b) {
        return new Complex(real + b.real, imaginary + b.imaginary);
    }

    public Complex minus(Complex b) {
        return new Complex(real - b.real, imaginary - b.imaginary);
    }

    public Complex times(Complex b) {
        // (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example, i times i gives −1 + 0i.
        return new Complex(real * b.real - imaginary * b.imaginary, real * b.imaginary + imaginary * b.real);
    }
}
