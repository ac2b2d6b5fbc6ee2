/*
 * Looks up printer model data by Bluetooth name. On the first lookup the JSON resource is read
 * into a static cache; each lookup then scans the cached entries in file order for a name prefix.
 * fastjson parses with non-public fields enabled, so the private fields of the nested entry class
 * are filled from JSON keys of the same names.
 */
package com.xyz.yintibao.library;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Printer models by BLE-name prefix, read from printer_model.json beside this class.
 */
public class PrinterModel {
    /**
     * Null until the first getModel call; the lock on getModel keeps two threads from parsing the
     * file at once.
     */
    private static PrinterModel models;

    private List<DataBean> data;

    /**
     * The entry whose prefix starts bleName; a name that no entry matches gets the first entry.
     */
    public static synchronized DataBean getModel(String bleName) {
        if (models == null) {
            try (InputStream in = PrinterModel.class.getResourceAsStream("printer_model.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                // Bytes are gathered whole before decoding, so a multi-byte UTF-8 character split
                // across two reads still decodes correctly.
                models = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8),
                        PrinterModel.class, Feature.SupportNonPublicField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Entries are tried in file order, so an earlier, shorter prefix wins over a later, longer
        // one. A null name matches no entry and falls through to the first one.
        for (DataBean bean : models.data) {
            if (bleName != null && bleName.startsWith(bean.bleName)) return bean;
        }
        return models.data.get(0);
    }

    public static class DataBean {
        private String bleName;
        private int paperNum;
        private int devdpi;

        public int getPaperNum() {
            return paperNum;
        }

        public int getDevdpi() {
            return devdpi;
        }
    }
}
