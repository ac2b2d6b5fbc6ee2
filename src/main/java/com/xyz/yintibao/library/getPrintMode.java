/*
 * Forwards the given name to PrinterModel.getModel and returns that DataBean.
 */
package com.xyz.yintibao.library;

public class getPrintMode {
    private static PrinterModel model;

    public static PrinterModel.DataBean getPrintMode(String bleName){
        return PrinterModel.getModel(bleName);
    }
}
