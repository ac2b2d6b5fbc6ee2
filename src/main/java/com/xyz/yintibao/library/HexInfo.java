package com.xyz.yintibao.library;

/**
 * A print job's hex with the counts of white and black dots it holds.
 */
public class HexInfo {
    private int whiteDot;
    private int blackDot;
    private String hex;

    public HexInfo(int whiteDot, int blackDot, String hex) {
        this.whiteDot = whiteDot;
        this.blackDot = blackDot;
        this.hex = hex;
    }

    public int getWhiteDot() {
        return whiteDot;
    }

    public int getBlackDot() {
        return blackDot;
    }

    public String getHex() {
        return hex;
    }
}
