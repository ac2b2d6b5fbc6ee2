/*
 * Turns a Bitmap into one hex string that holds a full print job of framed printer commands.
 * getPrintData thresholds pixels to 0/1 with bitmapToBWPix and packs 8 pixels per byte in
 * eachLinePixToCmdB, while getGrayPrintData sends one gray byte per pixel. Both paths put quality
 * and lattice commands before the rows, and feed, lattice-end and state-query commands after them.
 * Paper count and dpi come from getPrintMode, looked up by the name passed to the constructor. The
 * builders lay out each frame as two prefix bytes, a command byte, a zero, the payload length low
 * byte first at indexes 4-5, the payload from index 6, then the CRC8 of the payload and 0xFF.
 */
package com.xyz.yintibao.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.xyz.yintibao.tools.ConvertUtils;

import java.util.ArrayList;

import org.opencv.android.BaseLoaderCallback;

public class V5g {
    private static V5g instance;
    private String TAG = "V5g";

    private BaseLoaderCallback mOpenCVCallback;
    private Context context;
    protected byte[] quality1 = {0x51, 0x78, (byte) 0xA4, 0x00, 0x01, 0x00, 0x31, (byte) 0x97, (byte) 0xFF};//打印精度：1
    protected byte[] quality2 = {0x51, 0x78, (byte) 0xA4, 0x00, 0x01, 0x00, 0x32, (byte) 0x9E, (byte) 0xFF};//打印精度：2
    protected byte[] quality3 = {0x51, 0x78, (byte) 0xA4, 0x00, 0x01, 0x00, 0x33, (byte) 0x99, (byte) 0xFF};//打印精度：3
    protected byte[] quality4 = {0x51, 0x78, (byte) 0xA4, 0x00, 0x01, 0x00, 0x34, (byte) 0x8C, (byte) 0xFF};//打印精度：4
    protected byte[] quality5 = {0x51, 0x78, (byte) 0xA4, 0x00, 0x01, 0x00, 0x35, (byte) 0x8B, (byte) 0xFF};//打印精度：5
    /**
     * Both feed commands are 10 bytes, and getPrintData relies on this when it advances by
     * paper.length after either one.
     */
    protected byte[] paper = {0x51, 0x78, (byte) 0xA1, 0x00, 0x02, 0x00, 0x30, 0x00, (byte) 0xF9, (byte) 0xFF};//走纸  200dpi
    protected byte[] paper_300dpi = {0x51, 0x78, (byte) 0xA1, 0x00, 0x02, 0x00, 0x48, 0x00, (byte) 0xF3, (byte) 0xFF};//走纸  300dpi
    protected byte[] updateDev = {(byte) 0x51, (byte) 0x78, (byte) 0xA9, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xFF};//更新打印机
    protected byte[] getDevState = {(byte) 0x51, (byte) 0x78, (byte) 0xA3, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xFF};//获取打印机状态
    protected byte[] getDevInfo = {(byte) 0x51, (byte) 0x78, (byte) 0xA8, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xFF};//获取打印机信息
    protected byte[] print_img = {0x51, 0x78, (byte) 0xBE, 0x00, 0x01, 0x00, 0x00, 0x00, (byte) 0xFF};//BE 图
    protected byte[] print_text = {0x51, 0x78, (byte) 0xBE, 0x00, 0x01, 0x00, 0x01, 0x07, (byte) 0xFF};//BE  条码\二维码、文本
    protected byte[] getDevId = {(byte) 0x51, (byte) 0x78, (byte) 0xBB, 0x00, 0x01, 0x00, 0x01, 0x07, (byte) 0xFF};
    protected byte[] printLattice = {81, 120, (byte) 166, 0, 11, 0, (byte) 170, 85, 23, 56, 68, 95, 95, 95, 68, 56, 44, (byte) 161, (byte) 255};//阵列排列
    protected byte[] finishLattice = {81, 120, (byte) 166, 0, 11, 0, (byte) 170, 85, 23, 0, 0, 0, 0, 0, 0, 0, 23, 17, (byte) 255};//阵列排列   数据结束标志
    /**
     * getPrintModel compares against these two values, and any other value makes it return null.
     */
    private int TEXT_PRINT_TYPE = 0;// 文本打印类型
    private int IMG_PRINT_TYPE = 1;// 图形打印类型
    /**
     * Running byte count. getPrintData resets it to 28 (the 19-byte lattice command plus 9), and
     * eachLinePixToCmdB adds every header and row command it writes.
     */
    private int packageLength;
    private String deviceId = "";
    private boolean hasWriteId = false;
    private String bleName;

    public V5g(String bleName) {
        this.bleName = bleName;
    }

    /**
     * Emits one gray byte per pixel with no thresholding, so each row command carries w payload
     * bytes rather than w/8. Order: quality, lattice, energy (sent here even when energy is 0),
     * image mode, speed, rows, feeds, lattice end, state query. For example, w = 384 gives rows of
     * 6 header bytes, 384 gray bytes, CRC and FF, 392 bytes in all.
     */
    public String getGrayPrintData(Bitmap bitmap, int speed, int quality, int energy) {
        // Supplies the paper count and dpi used by the trailing feed commands.
        PrinterModel.DataBean dataBean = getPrintMode.getPrintMode(bleName);

        StringBuilder stringBuilder = new StringBuilder();
        byte[] bytes = getQuality(quality);
        String qualityStr = ConvertUtils.BinaryToHexString(bytes);
        stringBuilder.append(qualityStr);
        byte[] latticeBytes = printLattice;
        String latticeStr = ConvertUtils.BinaryToHexString(latticeBytes);
        stringBuilder.append(latticeStr);
        byte[] energyBytes = getEnergyByte(energy);
        String energyStr = ConvertUtils.BinaryToHexString(energyBytes);
        stringBuilder.append(energyStr);
        // IMG_PRINT_TYPE selects the image command; getPrintModel returns null for anything but
        // the two print types.
        byte[] modelBytes = getPrintModel(IMG_PRINT_TYPE);

        String modelStr = ConvertUtils.BinaryToHexString(modelBytes);
        stringBuilder.append(modelStr);
        byte[] speedBytes = getPrintSpeed(speed);
        String speedStr = ConvertUtils.BinaryToHexString(speedBytes);
        stringBuilder.append(speedStr);

        // Pixels are read row-major with stride w, so pixel (col, row) sits at row * w + col.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int row = 0; row < h; row++) {
            int tempRow = row * w;
            StringBuilder s = new StringBuilder();
            for (int col = 0; col < w; col++) {
                // Alpha is dropped: only the red, green and blue bytes of the ARGB int feed
                // RGB2Gray.
                int gray = ConvertUtils.RGB2Gray((pixels[tempRow + col] & 0xff0000) >> 16, (pixels[tempRow + col] & 0xff00) >> 8, (pixels[tempRow + col] & 0x0000ff));
                // The cast keeps the low 8 bits of the gray value.
                byte grayByte = (byte) gray;
                String grayStr = ConvertUtils.byteToHex(grayByte);
                s.append(grayStr);
            }
            byte[] str = ConvertUtils.hexString2Bytes(s.toString());
            // Nothing has been appended to s yet, so this CRC covers only this row's gray bytes.
            byte calcCrc8 = ConvertUtils.calcCrc8(str, 0, str.length);
            byte[] calcCrc8Byte = new byte[]{calcCrc8};
            String calcCrc8Str = ConvertUtils.BinaryToHexString(calcCrc8Byte);
            s.append(calcCrc8Str);
            s.append("FF");//拼接一条结束的命令

            // Each insert goes to the front, so the row reads 5178 A200, the row length w low byte
            // first, then pixels, CRC and FF; reversing these three lines would scramble the header.
            s.insert(0, ConvertUtils.BinaryToHexString(new byte[]{(byte) w, (byte) (w >> 8)}));
            s.insert(0, "A200");
            s.insert(0, "5178");
            stringBuilder.append(s);
        }

        // One feed command per sheet from getPaperNum. Only a dpi of exactly 300 picks the 300 dpi
        // variant; any other value falls back to the 200 dpi one.
        for (int i = 0; i < dataBean.getPaperNum(); i++) {
            if (dataBean.getDevdpi() == 300) {
                String s2 = ConvertUtils.BinaryToHexString(paper_300dpi);
                stringBuilder.append(s2);
            } else {
                String s2 = ConvertUtils.BinaryToHexString(paper);
                stringBuilder.append(s2);
            }
        }
        String finishStr = ConvertUtils.BinaryToHexString(finishLattice);
        stringBuilder.append(finishStr);
        // The state query closes the job, after the lattice end marker.
        String devStateStr = ConvertUtils.BinaryToHexString(getDevState);
        stringBuilder.append(devStateStr);
        String s = stringBuilder.toString();
        return s;
    }


    /**
     * Black-and-white path. It fits the bitmap, reduces it to 0/1 per pixel and packs the rows. It
     * then copies every command into one byte array of exact size, in job order, and hex-encodes
     * it once.
     */
    public String getPrintData(Bitmap bt, int speed, int quality, int energy) {
        PrinterModel.DataBean dataBean = getPrintMode.getPrintMode(bleName);

        Bitmap bit = ImageUtils.fitBitmap(bt, bleName);
        // Reset on each call, before eachLinePixToCmdB adds to it, so the count covers one job
        // only.
        packageLength = printLattice.length + 9;//阵列排列
        //转单色二进制
        byte[] bwPixels = bitmapToBWPix(bit);
        // Returns the energy header (only when energy is nonzero), mode and speed headers, then
        // one command per row.
        byte[] printImagData = eachLinePixToCmdB(bwPixels, energy, speed, bit.getWidth(), IMG_PRINT_TYPE);

        //画质设置
        byte[] printQuality = getQuality(quality);//1-5
        //内容为空的字节数组
        byte[] text = new byte[printImagData.length + paper.length * dataBean.getPaperNum() + printQuality.length + printLattice.length + finishLattice.length + getPrintSpeed(25).length + getDevState.length];
        int offset = 0;
        System.arraycopy(printQuality, 0, text, offset, printQuality.length);//画质设置指令
        int printQualityLength = offset + printQuality.length;
        System.arraycopy(printLattice, 0, text, printQualityLength, printLattice.length);//阵列排列
        int printLatticeLength = printQualityLength + printLattice.length;
        System.arraycopy(printImagData, 0, text, printLatticeLength, printImagData.length);//具体数据
        int printImagDataLength = printLatticeLength + printImagData.length;

        // A second speed command follows the image data; eachLinePixToCmdB already placed one
        // before the rows.
        byte[] printSpeed = getPrintSpeed(speed);
        //打印速度
        System.arraycopy(printSpeed, 0, text, printImagDataLength, printSpeed.length);
        int speedLength = printImagDataLength + printSpeed.length;
        for (int i = 0; i < dataBean.getPaperNum(); i++) {
            // 200 is tested explicitly here, but any dpi other than 300 still gets the 200 dpi
            // feed.
            if (dataBean.getDevdpi() == 200) {
                System.arraycopy(paper, 0, text, speedLength, paper.length);//走纸
            } else if (dataBean.getDevdpi() == 300) {
                System.arraycopy(paper_300dpi, 0, text, speedLength, paper_300dpi.length);//走纸
            } else {
                System.arraycopy(paper, 0, text, speedLength, paper.length);//走纸
            }
            // Advancing by paper.length works for both branches because both feed commands are 10
            // bytes.
            speedLength = speedLength + paper.length;
        }
        System.arraycopy(finishLattice, 0, text, speedLength, finishLattice.length);//数据结束标志
        int finishLatticeLength = speedLength + finishLattice.length;
        // This last write ends exactly at the end of text, so the sizing above must change along
        // with any added command.
        System.arraycopy(getDevState, 0, text, finishLatticeLength, getDevState.length);//获取打印机状态
        return ConvertUtils.BinaryToHexString(text);
    }

    /**
     * Values 1 to 4 pick their own command. Every other value, including 0, negatives and values
     * above 5, falls through to quality5. The field array itself is returned, not a copy.
     */
    private byte[] getQuality(int quality) {
        if (1 == quality) {
            return quality1;
        } else if (2 == quality) {
            return quality2;
        } else if (3 == quality) {
            return quality3;
        } else if (4 == quality) {
            return quality4;
        }
        return quality5;
    }


    /**
     * Lookup tables indexed by a pixel value of 0 or 1, giving either 0 or that bit's weight; any
     * other index throws ArrayIndexOutOfBoundsException. Bit 0 needs no table because the pixel
     * value itself is already 0 or 1.
     */
    private static int bit7Weight[] = {0, 1 << 7};//128
    private static int bit6Weight[] = {0, 1 << 6};//64
    private static int bit5Weight[] = {0, 1 << 5};//32
    private static int bit4Weight[] = {0, 1 << 4};//16
    private static int bit3Weight[] = {0, 1 << 3};//8
    private static int bit2Weight[] = {0, 1 << 2};//4
    private static int bit1Weight[] = {0, 1 << 1};//2

    /**
     * 对每行像素点，转换成打印机指令
     */
    private byte[] eachLinePixToCmdB(byte[] in, int energy, int speed, int imgW, int type) {
        // in holds one 0/1 value per pixel in row-major order, so in.length / imgW is the row
        // count. The output is an optional 10-byte energy command, a 9-byte mode command, a 9-byte
        // speed command, then one command of 8 + imgW/8 bytes per row.
        int lineSum = in.length / imgW;// 每一像素点数组，生产一行打印的单元数据，in的长度计算出行数
        // Integer division drops imgW % 8 pixels per row, and m moves 8 per packed byte, so rows
        // stay aligned with in only when imgW is a multiple of 8.
        int imgHByteWidth = imgW / 8;// 像素点的W/8，得到每一行所占的字节数
        ArrayList<Byte> rowBytes = new ArrayList<Byte>();
        ArrayList<Byte> eachLinePixToCmdList = new ArrayList<Byte>();

        byte[] result = null;
        int res_start = 0;
        if (energy != 0) {
            // Room for imgW bytes per row, although only 8 + imgW/8 are written per row, plus 28
            // for the 10 + 9 + 9 header bytes; it is cut to size at the end.
            result = new byte[imgW * lineSum + 28];
            // 生成打印浓度控制
            byte[] energyBytes = getEnergyByte(energy);
            System.arraycopy(energyBytes, 0, result, 0, energyBytes.length);
            res_start = res_start + energyBytes.length;
            packageLength = packageLength + energyBytes.length;
            //调整打印模式
            byte[] print_model = getPrintModel(type);
            System.arraycopy(print_model, 0, result, res_start, print_model.length);
            res_start = res_start + print_model.length;
            packageLength = packageLength + print_model.length;
        } else {
            // 18 here because the energy command is skipped when energy is 0.
            result = new byte[imgW * lineSum + 18];
            //调整打印模式
            byte[] print_model = getPrintModel(type);
            System.arraycopy(print_model, 0, result, res_start, print_model.length);
            res_start = res_start + print_model.length;
            packageLength = packageLength + print_model.length;
        }
        byte[] speeds = getPrintSpeed(speed);
        System.arraycopy(speeds, 0, result, res_start, speeds.length);
        res_start = res_start + speeds.length;
        packageLength = packageLength + speeds.length;
        // Counts the bytes written per row: +8 for framing, + rowBytes.size() (payload plus
        // placeholder), then -1 for the placeholder, giving 8 + imgHByteWidth per row.
        int totalPack = 0;
        int m = 0;
        for (int k = 0; k < lineSum; k++) {// 按照每行的数据量进行打包
            totalPack += 8;
            rowBytes.clear();
            eachLinePixToCmdList.clear();
            // Placeholder at index 0; the copy into result starts at index 1, so it never reaches
            // the output.
            rowBytes.add((byte) -1);
            // Pixel m goes to bit 0 and pixel m+7 to bit 7, so the leftmost pixel of each group of
            // eight is the least significant bit. For example, pixels 1,0,0,0,0,0,0,1 give 1 + 128
            // = 129, stored as byte 0x81.
            for (int j = 0; j < imgHByteWidth; j++) {// 开始进行每1B的数据的处理
                // 依次循环出一个像素点字节的8个像素点的二进制表示
                byte kk = (byte) (bit7Weight[in[m + 7]] + bit6Weight[in[m + 6]] + bit5Weight[in[m + 5]]
                        + bit4Weight[in[m + 4]] + bit3Weight[in[m + 3]] + bit2Weight[in[m + 2]]
                        + bit1Weight[in[m + 1]] + in[m]);
                m += 8;// 当前偏移值+8，得到下一次循环的位置
                rowBytes.add(kk);
            }
            if (rowBytes.size() > 0) {// 当输出字节大于0时，将数据存入打印指令的数组中
                byte[] keyValue = new byte[rowBytes.size()];
                for (int i = 0; i < rowBytes.size(); i++) {
                    byte aByte = rowBytes.get(i);
                    keyValue[i] = aByte;
                }
                totalPack = totalPack + rowBytes.size();
                result[res_start] = 'Q';
                result[res_start + 1] = 'x';
                result[res_start + 2] = (byte) 0xA2;
                result[res_start + 3] = (byte) 0;
                totalPack = totalPack - 1;
                // The length goes through a hex string: imgW 384 gives 48, hex 30, byte 0x30. Only
                // dataLength[0] is kept, so the field holds one byte and index 5 stays 0.
                String hexString = Integer.toHexString(imgHByteWidth);
                byte[] dataLength = ConvertUtils.hexString2Bytes(hexString);
                result[res_start + 4] = dataLength[0];//imgHByteWidth
                result[res_start + 5] = (byte) 0;
                System.arraycopy(keyValue, 1, result, res_start + 6, keyValue.length - 1);

                // The CRC covers exactly the imgHByteWidth payload bytes just copied, not the six
                // header bytes.
                byte crc8 = ConvertUtils.calcCrc8(result, res_start + 6, imgHByteWidth);
                result[res_start + 6 + imgHByteWidth] = crc8;
                result[res_start + 7 + imgHByteWidth] = (byte) 255;
                // Moves past this row's 8 + imgHByteWidth bytes, which is 56 for imgW 384.
                res_start += 8;// 当前指令长度
                res_start += imgHByteWidth;

                packageLength = packageLength + 8 + imgHByteWidth;
            }
        }
        byte[] redByte2;
        if (energy != 0) {
            totalPack = totalPack + 28;
            redByte2 = new byte[totalPack];
        } else {
            // 18 = 9-byte model + 9-byte speed header.
            totalPack = totalPack + 18;
            redByte2 = new byte[totalPack];
        }
        // Copies only the bytes actually written, dropping the unused tail of result.
        System.arraycopy(result, 0, redByte2, 0, redByte2.length);
        return redByte2;
    }


    /**
     * Written low byte first: byte [1] of the four-digit hex goes to index 6. E.g. 12000 is hex
     * 2ee0 and goes out as E0 2E, 200 is 00c8 and goes out as C8 00. The CRC covers indexes 6-7
     * only.
     */
    private byte[] getEnergyByte(int energy) {
        byte[] energyCmd = new byte[]{'Q', 'x', (byte) 0xAF, 0x00, 0x02, 0X00, 0, 0, 0, (byte) 0xff};
        String s = String.format("%04x", energy);
        byte[] energyBytes = ConvertUtils.hexString2Bytes(s);
        energyCmd[6] = energyBytes[1];
        energyCmd[7] = energyBytes[0];
        energyCmd[8] = ConvertUtils.calcCrc8(energyCmd, 6, 2);
        return energyCmd;
    }

    /**
     * Only speedByte[0] is used, so the payload is one byte. For example, speed 25 gives hex 19,
     * payload 0x19, and the CRC of that byte at index 7. The result is always 9 bytes.
     */
    private byte[] getPrintSpeed(int speed) {
        String s = Integer.toHexString(speed);
        byte[] speedByte = ConvertUtils.hexString2Bytes(s);
        byte[] printSpeed = new byte[]{'Q', 'x', (byte) 0xBD, 0x00, 0x01, 0X00, speedByte[0], 0, (byte) 0xff};
        printSpeed[7] = ConvertUtils.calcCrc8(printSpeed, 6, 1);
        return printSpeed;
    }

    /**
     * Returns the shared field arrays; both callers in this class only read from the returned
     * array.
     */
    private byte[] getPrintModel(int model) {
        if (model == TEXT_PRINT_TYPE) {// 文本打印
            return print_text;
        } else if (IMG_PRINT_TYPE == model) {// 图形打印
            return print_img;
        }
        return null;
    }


    /**
     * 压缩打印图片的数据
     *
     * @param trimLength 图像数据的长度
     * @param keyWord    关键字
     * @param keyValue   图片的数据包
     */
    private void dataTrim(int trimLength, byte keyWord,
                          ArrayList<Byte> keyValue) {
        // Emits run-length bytes in which the decimal digits of keyWord prefix a 7-bit count, so
        // keyWord must be 0 or 1 to yield one 8-bit byte. Runs above 127 first emit full chunks of
        // 127. For example, keyWord 1 with 300 gives 0xFF twice, then 46 as 1 + 0101110, which is
        // byte 0xAE.
        while (trimLength > 127) {
            byte[] bt = conver2HexToByte(keyWord + toBinary(127));
            keyValue.add(bt[0]);
            trimLength -= 127;
        }
        if (trimLength > 0) {// 如果压缩量大于0，则按二进制进行进行压缩字符的格式转换
            String binaryKey = toBinary(trimLength);
            String han = "";
            han += keyWord;
            // Pads the count to 7 binary digits after the keyWord digit, so 5 becomes 0000101.
            if (binaryKey.length() < 8) {
                int k = 7 - binaryKey.length();
                for (int j = 0; j < k; j++) {
                    han += "0";
                }
            }
            binaryKey = han + binaryKey;
            byte[] bt = conver2HexToByte(binaryKey);
            keyValue.add(bt[0]);
        }
    }

    private byte[] conver2HexToByte(String hex2Str) {
        // Each comma-separated piece is parsed as base 2, and byteValue keeps the low 8 bits, so
        // 11111111 becomes -1.
        String[] _b = hex2Str.split(",");
        byte[] _nb = new byte[_b.length];
        for (int i = 0; i < _nb.length; i++) {
            _nb[i] = Long.valueOf(_b[i], 2).byteValue();
        }
        return _nb;
    }


    private String toBinary(int x) {
        String str = "";
        // Prepends each remainder, so digits come out most significant first: 6 gives 110, and 0
        // gives an empty string.
        while (x != 0) {//除2取余，然后将结果除2，结果为0为止
            int remainder = x % 2;
            str = remainder + str;
            x = x / 2;
        }
        return str;
    }

    /**
     * 单色图
     */
    private byte[] bitmapToBWPix(Bitmap img2) {
        int w = img2.getWidth();
        int h = img2.getHeight();
        int pixLength = w * h;


        int[] data = new int[pixLength];
        byte[] pix = new byte[pixLength];
        img2.getPixels(data, 0, w, 0, 0, w, h);
        int index = 0;
        for (int y = 0; y < img2.getHeight(); y++) {
            for (int x = 0; x < img2.getWidth(); x++) {
                index = img2.getWidth() * y + x;
                // Only an int of -1, which is fully opaque pure white, maps to 0 (no dot). Every
                // other colour, including transparent pixels, maps to 1, which keeps values within
                // the bit weight tables.
                if (data[index] == -1) {
                    pix[index] = 0;
                } else {
                    pix[index] = 1;
                }
            }
        }
        return pix;
    }


    /**
     * 依据灰度直方图及传值数组形成黑白图
     *
     * @param pix1D 灰度直方图数组值
     * @param w     画面宽度
     * @param h     画面高度
     * @param pix   黑白图区域
     */

    private void format_K_threshold(int pix1D[], int w, int h, byte[] pix) {// 函数二值化

        // Sums the low byte of each entry. At 255 per pixel, the int sum stays in range up to
        // about 8.4 million pixels.
        int ostu_count = 0;// 所有像素灰度值之和
        int idx0 = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                ostu_count += (pix1D[idx0] & 0xFF);
                idx0++;
            }
        }
        // The threshold is the integer mean minus 13, and a w or h of 0 throws
        // ArithmeticException. For example, a mean of 140 gives 127, so gray 128 becomes white (0)
        // and gray 127 black (1).
        int ostu_av = (int) (ostu_count / h / w) - 13;// 整个图像每个像素的平均值减13

        int idx1 = 0;
        for (int j = 0; j < h; j++) {// 黑白处理，计算每一个像素点的值，灰度化进行计算

            for (int i = 0; i < w; i++) {
                // Gray 0 stays black even when the threshold is negative, which happens when the
                // mean is below 13.
                if (((pix1D[idx1] & 0xFF) == 0)) {// 在最暗处，数值为0
                    pix[idx1] = 1;
                } else if ((pix1D[idx1] & 0xFF) > ostu_av) {// 亮度大于平均值，出白点
                    pix[idx1] = 0;
                } else {
                    pix[idx1] = 1;
                }
                idx1++;

            }
        }
    }
}
