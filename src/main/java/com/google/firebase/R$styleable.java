/*
 * Holds seven integer tables as public static arrays that are filled once by the static
 * initializer when the class is first initialized; no code here reads them, so callers use the
 * fields directly.
 */
package com.google.firebase;

public final class R$styleable
{
    public static int[] a;
    public static int[] b;
    public static int[] c;
    public static int[] d;
    public static int[] e;
    public static int[] f;
    public static int[] g;
    
    static {
        // Each field stays null until this block runs, and the JVM runs it before any field is
        // first read.
        R$styleable.f = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        R$styleable.g = new int[] { 16843173, 16844052 };
        R$styleable.c = new int[] { 16842931, 2130969215, 2130969216, 2130969217, 2130969266, 2130969276, 2130969277 };
        R$styleable.b = new int[] { 2130969204, 2130969657 };
        R$styleable.e = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969095, 2130969104, 2130969105, 2130969106, 2130969866 };
        R$styleable.a = new int[] { 16843173, 16843551, 16844359, 2130968630, 2130969205 };
        R$styleable.d = new int[] { 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103 };
    }
}
