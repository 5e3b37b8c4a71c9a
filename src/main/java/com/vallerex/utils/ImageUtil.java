/*
 * Turns photo bytes into Bitmaps. getBitmap sends the first 1024 bytes to native wltToBmp, which
 * fills a 38556-byte BGR buffer, and Bgr2Bitmap then lays that buffer out as a 102×126 RGB_565
 * image. getBitmapNoDecode instead hands the bytes straight to BitmapFactory.
 */
package com.vallerex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallerex.jni.NativeUtils;

/**
 * @Description: 图片色彩数据转换
 */
public class ImageUtil {

    /**
     * Fixed size 102×126 = 12852 pixels × 3 bytes = 38556, the buffer size getBitmap fills; input
     * longer than that would run past the last row.
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int width = 102;
        int height = 126;
        int row, column;
        // 指定色彩为565RGB
        Bitmap bmp = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        int index = 0, color = 0;
        // 从数据末尾倒序读取 BGR 三字节，按行从右到左填充像素
        for (row = 0, index = bgr.length - 1, column = width - 1; index >= 2; index -= 3) {
            // The byte at index becomes blue, index-1 green and index-2 red, and alpha stays 0.
            color = ((((int) bgr[index]) & 0x000000FF) + ((bgr[index - 1] << 8) & 0x0000FF00) + ((bgr[index - 2] << 16) & 0x00FF0000));
            bmp.setPixel(column--, row, color);
            // After column 0 is filled, column becomes -1, so it resets to 101 and the row
            // advances.
            if ((column + 1) == 0) {
                column = width - 1;
                row += 1;
            }
        }
        return bmp;
    }

    public static Bitmap getBitmap(byte[] photo) {
        try {
            // 解码后的 BGR 图像数据
            byte[] imageByte = new byte[38556];
            // 取前 1024 字节的 wlt 数据用于解码
            final byte[] wlt = new byte[1024];
            // A photo shorter than 1024 bytes throws here, and the catch returns null.
            System.arraycopy(photo, 0, wlt, 0, 1024);
            int result = NativeUtils.wltToBmp(wlt, imageByte);
            // Only a native result of 1 counts as success; any other value logs and returns null.
            if (result == 1) {
                return Bgr2Bitmap(imageByte);
            } else {
                LogUtils.INSTANCE.i("readcard","照片解码失败");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.INSTANCE.i("readcard","照片解码异常"+e.getMessage());
            return null;
        }

    }

    public static Bitmap getBitmapNoDecode(byte[] photo){
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(photo, 0, photo.length,opts);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.INSTANCE.i("readcard","服务器照片解码异常"+e.getMessage());
            return null;
        }
    }


    public static int convertByteToInt(byte b) {
        // High nibble ×16 plus low nibble gives the unsigned value 0–255, e.g. byte -1 (0xFF) →
        // 15×16+15 = 255.
        return ((b >> 4) & 0x0F) * 16 + (b & 0x0F);
    }

}
