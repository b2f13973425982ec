/*
 * Reports whether a directory exists and, when asked, creates it along with any missing parents; a
 * path that names a file gives false.
 */
package com.zentanix.wuzhangai.utils;

import java.io.File;

public class FileUtil {

    /**
     * 目录是否存在；不存在且 create 为 true 时创建。
     */
    public static boolean dirTest(String dir, boolean create) {
        File file = new File(dir);
        if (file.isDirectory()) {
            return true;
        }
        return create && file.mkdirs();
    }
}
