/*
 * Encodes library versions as single ints by packing the four dotted components into one byte
 * each, from major in the top byte down to build in the lowest. The named constants are all
 * produced by the one packing helper, and BFGLIB_VERSION_CURRENT aliases the newest of them.
 * Because the major component occupies the highest byte, packed values compare numerically in
 * version order, whatever order they are declared in.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {

    private static int BFGLIB_VERSION_MAKER(int major,int minor,int point,int build) {
        return (major & 0xFF) << 24 | (minor & 0xFF) << 16 | (point & 0xFF) << 8 | (build & 0xFF); 
    }

	/**
	 * These fields come from a method call, so they are not compile-time constants. Each one is
	 * computed during class initialization, in textual order.
	 */
	public static final int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4,1,0,0);
	public static final int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4,0,0,0);
	public static final int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3,1,0,0);
	public static final int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3,0,0,0);
	public static final int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2,1,0,1);
	public static final int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2,2,1,0);
	public static final int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5,0,0,0);
	public static final int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5,1,0,0);
    public static final int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5,1,0,1);
	public static final int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5,2,0,0);
	public static final int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5,2,1,0);
    public static final int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5,3,0,0);
    public static final int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5,4,0,0);
    public static final int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5,5,0,0);
    public static final int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5,6,0,0);
    public static final int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5,6,0,1);
    public static final int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5,6,0,2);
    public static final int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5,6,0,3);
    public static final int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5,6,0,4);
    public static final int BFGLIB_VERSION_5_6_0_5 = BFGLIB_VERSION_MAKER(5,6,0,5);
    public static final int BFGLIB_VERSION_6_0_0_0 = BFGLIB_VERSION_MAKER(6,0,0,0);
    public static final int BFGLIB_VERSION_6_0_1_0 = BFGLIB_VERSION_MAKER(6,0,1,0);
    public static final int BFGLIB_VERSION_6_0_2_0 = BFGLIB_VERSION_MAKER(6,0,2,0);
    public static final int BFGLIB_VERSION_6_0_3_0 = BFGLIB_VERSION_MAKER(6,0,3,0);
    public static final int BFGLIB_VERSION_6_0_4_0 = BFGLIB_VERSION_MAKER(6,0,4,0);
    public static final int BFGLIB_VERSION_6_0_5_0 = BFGLIB_VERSION_MAKER(6,0,5,0);
    public static final int BFGLIB_VERSION_6_1_0_0 = BFGLIB_VERSION_MAKER(6,1,0,0);
    public static final int BFGLIB_VERSION_6_1_0_1 = BFGLIB_VERSION_MAKER(6,1,0,1);
    public static final int BFGLIB_VERSION_6_1_0_2 = BFGLIB_VERSION_MAKER(6,1,0,2);
    public static final int BFGLIB_VERSION_6_1_0_3 = BFGLIB_VERSION_MAKER(6,1,0,3);
    public static final int BFGLIB_VERSION_6_2_0_0 = BFGLIB_VERSION_MAKER(6,2,0,0);
    public static final int BFGLIB_VERSION_6_2_0_1 = BFGLIB_VERSION_MAKER(6,2,0,1);
    public static final int BFGLIB_VERSION_6_2_0_2 = BFGLIB_VERSION_MAKER(6,2,0,2);
    public static final int BFGLIB_VERSION_6_2_0_3 = BFGLIB_VERSION_MAKER(6,2,0,3);
    public static final int BFGLIB_VERSION_6_2_0_4 = BFGLIB_VERSION_MAKER(6,2,0,4);
    public static final int BFGLIB_VERSION_6_2_0_5 = BFGLIB_VERSION_MAKER(6,2,0,5);
    public static final int BFGLIB_VERSION_6_3_0_0 = BFGLIB_VERSION_MAKER(6,3,0,0);
    public static final int BFGLIB_VERSION_6_3_1_0 = BFGLIB_VERSION_MAKER(6,3,1,0);
    public static final int BFGLIB_VERSION_6_4_0_0 = BFGLIB_VERSION_MAKER(6,4,0,0);
    public static final int BFGLIB_VERSION_6_5_0_0 = BFGLIB_VERSION_MAKER(6,5,0,0);
    public static final int BFGLIB_VERSION_6_7_0_0 = BFGLIB_VERSION_MAKER(6,7,0,0);
    public static final int BFGLIB_VERSION_6_7_1_0 = BFGLIB_VERSION_MAKER(6,7,1,0);

	/**
	 * This line must stay below BFGLIB_VERSION_6_7_1_0. If it were moved above and read the field
	 * through a class-qualified name, it would copy 0, because that field would not be initialized
	 * yet.
	 */
	public static final int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_6_7_1_0;
}
