/*
 * Exposes a static, HW_-prefixed file API that forwards every call to one shared FileStore, so
 * iniciaArquivos must run before any other method. Results and return codes come back from
 * FileStore unchanged.
 */
package br.com.talrezo.posplug.files;

import android.content.Context;

import app.files.FileStore;

public class File {

    /**
     * Every HW_ method reads this one field; until iniciaArquivos assigns it, it is null and each
     * HW_ call throws NullPointerException.
     */
    public static FileStore fileStore;

    public static void iniciaArquivos(Context context) {
        iniciaArquivos(context, false);
    }

    public static void iniciaArquivos(Context context, boolean keepExtraAssets) {
        iniciaArquivos(context, keepExtraAssets, "");
    }

    /**
     * keepExtraAssets is accepted but never read, and a repeat call replaces the previous
     * FileStore.
     */
    public static void iniciaArquivos(Context context, boolean keepExtraAssets, String filesDir) {
        fileStore = new FileStore(context, filesDir);
    }

    public static int HW_iFileDel(String fileName) {
        return fileStore.deleteFile(fileName);
    }

    public static long HW_iFileSize(String fileName) {
        return fileStore.fileSize(fileName);
    }

    public static int HW_iFileReadEx(String fileName, long offset, int size, byte[] data) {
        return fileStore.readFromFile(fileName, offset, size, data);
    }

    public static int HW_iFileWriteEx(String fileName, long offset, int size, byte[] data) {
        return fileStore.writeToFile(fileName, offset, size, data);
    }

    public static int HW_iFileReadFromAssets(String fileName, long offset, int size, byte[] data) {
        return fileStore.readFromAssets(fileName, offset, size, data);
    }

    public static int HW_iFileSizeFromAssets(String fileName) {
        return fileStore.assetSize(fileName);
    }

    public static int HW_ClearDirFiles(String s) {
        return fileStore.deleteMatching(s);
    }

}
