/*
 * Makes random picks: uniform integers in a range and weighted index draws from an int array of
 * weights. It also converts doubles to whole numbers and to fixed-decimal strings, rounding up.
 * One shared Random, seeded from the clock when the class loads, serves every draw. Each weighted
 * draw walks a running total of the weights against a value from getRandom(max), where a max of 0
 * is replaced by the weight sum.
 */
package com.jalrevo.mlf.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Random;

public class MathUtil {
    private static Random random = new Random();

    static {
        random.setSeed(System.currentTimeMillis());
    }

    public static int getRandomExMax(int min, int max) {
        if (min >= max) {
            return min;
        }

        // floorMod keeps the result non-negative although nextInt may be negative: min 3, max 7
        // and nextInt -5 give floorMod(-5, 4) = 3, so 6; results lie in [min, max).
        return Math.floorMod(random.nextInt(), max - min) + min;
    }

    /**
     * [min,max]
     */
    public static int getRandom(int min, int max) {
        if (min >= max) {
            return min;
        }
        return Math.floorMod(random.nextInt(), max - min + 1) + min;
    }

    /**
     * [1,max]
     */
    public static int getRandom(int max) {
        // For a max of 1 or less this returns 1, so an all-zero weight sum still yields a draw of
        // 1.
        return getRandom(1, max);
    }

    /**
     * 从数组中随机一个
     *
     * @param max 权重最大值
     */
    public static int randomOneFromArray(int[] arr, int max) {
        int length = arr.length;

        // A nonzero max is used as given and is not checked against the sum. Example weights
        // {2,0,3}: max becomes 5; draws 1-2 give index 0, and draws 3-5 give index 2, since the
        // total after index 1 is still 2.
        if (max == 0) {
            for (int i = 0; i < length; i++) {
                max += arr[i];
            }
        }

        int ram = MathUtil.getRandom(max);
        int temp = 0;
        int index = 0;
        // The draw is in [1, max]: picks the first index whose running weight total reaches it, so a
        // zero weight is never picked. If none does, index stays 0.
        for (int i = 0; i < length; i++) {
            temp += arr[i];
            if (temp >= ram) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 从数组中随机M个不重复的
     *
     * @param m   随机M个
     * @param max 权重最大值
     */
    public static int[] randomNoRepeatArray(int[] arr, int m, int max) {
        int length = arr.length;
        // m is capped at arr.length, and at the number of positive weights, the only entries a
        // draw can pick.
        if (m > length) {
            m = length;
        }
        int weighted = 0;
        for (int i = 0; i < length; i++) {
            if (arr[i] > 0) {
                weighted++;
            }
        }
        if (m > weighted) {
            m = weighted;
        }

        if (arr.length == m) {
            return arr;
        }

        if (max == 0) {
            for (int i = 0; i < length; i++) {
                max += arr[i];
            }
        }

        // The set keeps indices distinct, and the loop ends once m distinct indices have been drawn.
        HashSet<Integer> hs = new HashSet<Integer>();
        // Duplicate draws are retried rather than counted, and an m of 0 or less skips the loop
        // and returns an empty array.
        while (hs.size() < m) {
            int ram = MathUtil.getRandom(max);
            int temp = 0;
            int index = 0;
            for (int i = 0; i < length; i++) {
                temp += arr[i];
                if (temp >= ram) {
                    index = i;
                    break;
                }
            }

            hs.add(index);

        }

        // The indices come out in the set's iteration order, not in the order drawn.
        int reList[] = new int[hs.size()];
        int j = 0;
        for (Integer i : hs) {
            reList[j++] = i;
        }

        return reList;
    }

    /**
     * 从数组中随机M个可重复
     *
     * @param m   随机M个
     * @param max 权重最大值
     */
    public static int[] randomRepeatArray(int[] arr, int m, int max) {
        int length = arr.length;
        if (m > length) {
            m = length;
        }

        if (max == 0) {
            for (int i = 0; i < length; i++) {
                max += arr[i];
            }
        }
        // Draws are independent, so an index can appear several times, and the array keeps draw
        // order; a negative m makes this allocation throw NegativeArraySizeException.
        int[] picked = new int[m];
        int j = 0;
        while (j < m) {
            int ram = MathUtil.getRandom(max);
            int temp = 0;
            int index = 0;
            for (int i = 0; i < length; i++) {
                temp += arr[i];
                if (temp >= ram) {
                    index = i;
                    break;
                }
            }

            picked[j++] = index;

        }

        return picked;
    }

    public static long getDoubleCeilLong(Double val) {
        long value = 0;
        // A null input gives 0; otherwise the value is rounded up, so 2.1 gives 3 and -2.1 gives
        // -2.
        if (val != null) {
            value = (long) Math.ceil(val);
        }

        return value;
    }

    public static long getDoubleCeilLong(double val) {
        return (long) Math.ceil(val);
    }

    public static int getDoubleCeilInt(Double val) {
        int value = 0;
        if (val != null) {
            value = (int) Math.ceil(val);
        }

        return value;
    }

    public static long getDoubleCeilInt(double val) {
        // The int cast clamps values outside the int range before the result is widened to long.
        return (int) Math.ceil(val);
    }

    /**
     * Indexed by the number of decimals, 0 to 5.
     */
    private static String[] decimalFormatStrArr = {"0", "0.0", "0.00", "0.000", "0.0000", "0.00000"};

    /**
     * 按小数位数向上取整 默认两位
     */
    public static String doubleToString(Double val, int decimal) {
        String value = "0.0";
        // Null, zero and negative values all give "0.0", whatever decimal is; decimal values
        // outside 0..5 fall back to two places.
        if (val != null && val > 0) {
            String decimalFormatStr = "0.00";
            if (decimal >= 0 && decimal <= 5) {
                decimalFormatStr = decimalFormatStrArr[decimal];
            }
            DecimalFormat df = new DecimalFormat(decimalFormatStr);
            df.setRoundingMode(RoundingMode.CEILING);
            value = df.format(val);
        }
        return value;
    }

    /**
     * 按小数位数向上取整 默认两位
     */
    public static String doubleToString(double val, int decimal) {
        String decimalFormatStr = "0.00";
        if (decimal >= 0 && decimal <= 5) {
            decimalFormatStr = decimalFormatStrArr[decimal];
        }
        DecimalFormat df = new DecimalFormat(decimalFormatStr);
        // CEILING rounds toward positive infinity: 3.35273434 gives "4" at 0 places, "3.4" at 1,
        // "3.36" at 2 and "3.353" at 3.
        df.setRoundingMode(RoundingMode.CEILING);
        return df.format(val);
    }

    public static void main(String[] args) {
        double d = 3.35273434;
        for (int i = 0; i < 7; i++) {
            System.out.println(doubleToString(d, i));
        }
    }

}
