package com.galvovo;

import com.galvovo.model.CellValue;
import com.galvovo.uimodel.TableModelImpl;

/** Test helper: reads a table model into digits and checks grids with a plain backtracking solver of its own. */
public final class Grids {

    private Grids() {
    }

    /** The digits of the model, 0 for a free cell. */
    public static int[][] digits(TableModelImpl tm) {
        int[][] g = new int[9][9];
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++) {
                CellValue cv = (CellValue) tm.getValueAt(r, c);
                g[r][c] = cv.isEmpty() ? 0 : cv.getValue();
            }
        return g;
    }

    /** Parses 81 characters, digits or '.' for a free cell. */
    public static int[][] parse(String s) {
        int[][] g = new int[9][9];
        for (int i = 0; i < 81; i++)
            g[i / 9][i % 9] = s.charAt(i) == '.' ? 0 : s.charAt(i) - '0';
        return g;
    }

    /** True if no digit repeats in a row, column or block. */
    public static boolean consistent(int[][] g) {
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (g[r][c] != 0 && !fits(g, r, c, g[r][c]))
                    return false;
        return true;
    }

    /** Counts the solutions, stopping at limit; a full solution is written into g. */
    public static int solve(int[][] g, int limit) {
        for (int r = 0; r < 9; r++)
            for (int c = 0; c < 9; c++)
                if (g[r][c] == 0) {
                    int n = 0;
                    int[][] first = null;
                    for (int d = 1; d <= 9 && n < limit; d++) {
                        if (!fits(g, r, c, d))
                            continue;
                        g[r][c] = d;
                        int[][] copy = copy(g);
                        int k = solve(copy, limit - n);
                        if (k > 0 && first == null)
                            first = copy;
                        n += k;
                        g[r][c] = 0;
                    }
                    if (first != null)
                        for (int i = 0; i < 9; i++)
                            g[i] = first[i];
                    return n;
                }
        return consistent(g) ? 1 : 0;
    }

    public static int[][] copy(int[][] g) {
        int[][] c = new int[9][];
        for (int i = 0; i < 9; i++)
            c[i] = g[i].clone();
        return c;
    }

    private static boolean fits(int[][] g, int r, int c, int d) {
        for (int k = 0; k < 9; k++) {
            if (k != c && g[r][k] == d)
                return false;
            if (k != r && g[k][c] == d)
                return false;
            int rr = r / 3 * 3 + k / 3, cc = c / 3 * 3 + k % 3;
            if ((rr != r || cc != c) && g[rr][cc] == d)
                return false;
        }
        return true;
    }
}
