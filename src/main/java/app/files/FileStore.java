/*
 * Reads, writes, sizes and deletes files in the app's internal files folder, or in a named
 * subfolder of it, and reports failures as negative codes instead of throwing: -8 for bad
 * parameters, -205 for I/O errors and -212 for file errors. resolveFile maps a name to a File and
 * is used by fileSize, readFromFile and writeToFile, while deleteFile and deleteMatching build
 * their paths themselves. readFromFile checks the offset against fileSize before opening the file.
 * writeToFile builds the new content in a temporary file in the target's folder and renames it
 * over the target. readFromAssets reads assets through a copy in the cache folder, using MD5
 * hashes from FileDigest to decide whether that copy must be rebuilt.
 */
package app.files;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Objects;

public final class FileStore {

    public final Context context;
    /**
     * A null or empty value selects the root of the app's files folder; any other value is a
     * subfolder under getFilesDir().
     */
    public final String directory;

    public FileStore(Context context, String directory) {
        this.context = context;
        this.directory = directory;
    }

    /**
     * @brief Determina o caminho físico para o arquivo solicitado.
     *
     * - directory vazio ou nulo → caminho raiz do app via getFileStreamPath()
     * - directory presente      → subpasta files/{directory}/
     */
    public File resolveFile(String nome) {
        if (directory == null || directory.isEmpty()) {
            File raiz = context.getFileStreamPath(nome);
            Log.d("Files", "obtemStreamArquivo RESOLVED (files/) file= " + raiz.getAbsolutePath());
            return raiz;
        }
        // The subfolder is created on first use, so any resolve can create folders. A failed
        // mkdirs is only logged, and the error appears later when the file is opened.
        File pasta = new File(context.getFilesDir(), directory);
        if (!pasta.exists()) {
            boolean ok = pasta.mkdirs();
            Log.d("Files", "obtemStreamArquivo mkdirs path= " + pasta.getAbsolutePath() + " created= " + ok);
        }
        File resolved = new File(pasta, nome);
        Log.d("Files", "obtemStreamArquivo RESOLVED file= " + resolved.getAbsolutePath());
        return resolved;
    }

    /**
     * Returns 0 for a deleted file, a missing file and a failed delete alike. Only an exception
     * gives -212. Unlike resolveFile, this method never creates the subfolder.
     */
    public int deleteFile(String nome) {
        try {
            if (directory == null || directory.isEmpty()) {
                // The boolean result of Context.deleteFile is ignored, so a missing root file also
                // returns 0.
                context.deleteFile(nome);
            } else {
                File pasta = new File(context.getFilesDir(), directory);
                File resolved = new File(pasta, nome);
                if (!resolved.exists()) {
                    // file not found -> do nothing
                    Log.d("Files", "fileDel erro: -212 arquivo: " + nome + "não encontrado");
                    return 0;
                }
                boolean deleted = resolved.delete();
                if (!deleted) {
                    // failed but we won't throw
                    Log.d("Files", "fileDel erro: -212 ao deletar arquivo: " + nome);
                    return 0;
                }
                Log.d("Files", "fileDel: arquivo " + nome + " deletado");
            }
            return 0;
        } catch (Exception e) {
            Log.d("Files", "fileDel erro: -212");
            return -212;
        }
    }


    /**
     * File.length() returns 0 for a file that does not exist, so a missing file yields 0, not
     * -212. rc is never changed, so -212 is returned only when an exception is thrown.
     */
    public long fileSize(String fileName) {
        long rc = -212;
        File file = null;
        try {
            file = resolveFile(fileName);
            long size = file.getAbsoluteFile().length();

            Log.d("Files", "fileSize OK file= " + fileName
                    + " path= " + file.getAbsolutePath() + " size= " + size);

            return size;

        } catch (Throwable t) {
            Log.e("Files", "fileSize EXCEPTION file= " + fileName
                    + " rc= " + rc, t);

            return rc;
        }
    }


    public int readFromFile(String fileName, long offset, int bytesToRead, byte[] buffer) {

        Log.d("Files", "fileReadEx START file= " + fileName
                + " offset= " + offset
                + " len= " + bytesToRead
                + " bufferSize= " + (buffer == null ? "null" : buffer.length));

        // VALIDAÇÃO BÁSICA
        if (offset < 0) {
            Log.e("Files", "fileReadEx INVALID PARAM: offset negativo. offset= "
                    + offset + " rc= " + -8);
            return -8;
        }

        // A missing or empty file both give a size of 0 and are rejected here before any open is
        // tried.
        long fileLen = fileSize(fileName);

        if (fileLen <= 0) {
            Log.e("Files", "fileReadEx FILE ERR: fileLength <= 0. file= "
                    + fileName + " size= " + fileLen + " rc= " + -212);
            return -212;
        }

        // For example, with a 10-byte file, an offset of 10 is refused, while 9 leaves one byte
        // that can be read.
        if (offset >= fileLen) {
            Log.e("Files", "fileReadEx FILE ERR: offset >= fileLength. file= "
                    + fileName + " offset= " + offset
                    + " size= " + fileLen + " rc= " + -212);
            return -212;
        }

        try (RandomAccessFile raf = new RandomAccessFile(resolveFile(fileName), "r")) {

            raf.seek(offset);
            Log.d("Files", "fileReadEx OPEN OK file= " + fileName
                    + " seekOffset= " + offset);

            // The data is placed from index 0 of buffer, and fewer bytes than requested may come
            // back. For example, a 10-byte file with offset 8 and bytesToRead 5 returns 2.
            int bytesRead = raf.read(buffer, 0, bytesToRead);

            Log.d("Files", "fileReadEx READ OK file= " + fileName
                    + " requested= " + bytesToRead
                    + " bytesRead= " + bytesRead);

            return bytesRead;

        } catch (IOException e) {

            Log.e("Files", "fileReadEx IO ERROR file= " + fileName
                    + " offset= " + offset
                    + " len= " + bytesToRead
                    + " rc= " + -205, e);

            return -205;
        }
    }


    public int writeToFile(String fileName, long offset, int bytesToWrite, byte[] buffer) {

        // Validate inputs
        if (offset < 0 || buffer == null || bytesToWrite < 0 || bytesToWrite > buffer.length) {
            Log.d("Files", "fileWriteEx erro: -8");
            return -8;
        }

        File target = resolveFile(fileName);

        // Create a temporary file in the same directory for atomic replace
        File parent = target.getParentFile();
        File tmpFile = null;
        try {
            // The temporary file is created in the target's own folder, so the later rename stays
            // within one directory.
            tmpFile = File.createTempFile("tmp_", null, parent);

            // If target does not exist, simply create tmp and write data at offset (zeros before)
            if (!target.exists()) {
                // With no existing target, the new file is offset zero bytes followed by the data.
                // For example, offset 3 with 2 bytes gives a 5-byte file.
                try (RandomAccessFile out = new RandomAccessFile(tmpFile, "rw")) {
                    // write zeros up to offset
                    long written = 0;
                    while (written < offset) {
                        out.writeByte(0);
                        written++;
                    }
                    out.write(buffer, 0, bytesToWrite);
                    out.getFD().sync();
                }
            } else {
                // Merge original + patch into tmpFile
                try (RandomAccessFile in = new RandomAccessFile(target, "r");
                    RandomAccessFile out = new RandomAccessFile(tmpFile, "rw")) {

                    long originalLen = in.length();
                    final int BUFSIZE = 4096;
                    byte[] buf = new byte[BUFSIZE];

                    // Copy original content up to 'offset' (but not beyond original length)
                    long copied = 0;
                    // Copies min(offset, originalLen) bytes in chunks of at most 4096. maxChunk
                    // never exceeds the distance left to offset, so the copy stops exactly there.
                    while (copied < offset && in.getFilePointer() < originalLen) {
                        int maxChunk = (int) Math.min(BUFSIZE, offset - copied);
                        int r = in.read(buf, 0, maxChunk);
                        if (r <= 0) break;
                        out.write(buf, 0, r);
                        copied += r;
                    }

                    // If offset > originalLen, pad zeros until offset (we already wrote 'copied' bytes)
                    while (copied < offset) {
                        out.writeByte(0);
                        copied++;
                    }

                    // Write the patch
                    out.write(buffer, 0, bytesToWrite);

                    // Now copy remaining original bytes after the patched region (if any)
                    long posAfter = offset + bytesToWrite;
                    // When the patch ends at or past the original end, the pointer is at or beyond
                    // originalLen and the tail loop copies nothing. For example, with a 10-byte
                    // original, offset 4 and 3 bytes, bytes 7 to 9 of the original follow the
                    // patch and the length stays 10.
                    in.seek(posAfter);
                    while (in.getFilePointer() < originalLen) {
                        int r = in.read(buf);
                        if (r <= 0) break;
                        out.write(buf, 0, r);
                    }

                    // Flushes the temporary file to storage before the rename, so the renamed file
                    // holds the complete content.
                    out.getFD().sync();
                }
            }

            // Replace the original file with the tmp file.
            boolean renamed = tmpFile.renameTo(target);

            if (!renamed) {
                Log.e("Files", "Erro ao renomear arquivo temporário");
                return -212;
            }

            return 0;

        } catch (IOException e) {
            // Log and return generic IO error code
            e.printStackTrace();
            Log.d("Files", "fileWriteEx erro: -205");
            return -205;
        } finally {
            // clean up tmp file if it still exists
            if (tmpFile != null && tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * The stream's available() count is used as the size, and -212 is returned when the asset
     * cannot be opened.
     */
    public int assetSize(String nomeArquivo) {
        try (InputStream in = context.getAssets().open(nomeArquivo)) {
            return in.available();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Files", "fileSizeFromAssets erro: -212");
            return -212;
        }
    }

    public int readFromAssets(String nomeArquivo, long offset, int bytesToRead, byte[] buffer) {
        // Cache Temp File
        File pastaCache = context.getCacheDir();
        // The cache file takes only the last path segment of the asset name. For example,
        // "a/b/c.bin" is cached as "c.bin".
        String fName = nomeArquivo.substring(nomeArquivo.lastIndexOf('/') + 1);
        File cacheFile = new File(pastaCache, fName);

        // COPY ASSET TO CACHE
        // check if temp file exists and if it is valid
        boolean valid = false;
        if (cacheFile.exists() && !cacheFile.isDirectory()) {
            // The cache copy is compared with the file of the same relative name under the files
            // folder, not with the asset. md5Of gives null for an unreadable file, so a missing
            // files-folder copy with a readable cache makes the hashes differ and the asset is
            // copied again.
            String originPath = context.getFilesDir().getPath() + "/" + nomeArquivo;
            String cachePath = context.getCacheDir() .getPath() + "/" + fName;
            String md5origin = FileDigest.md5Of(originPath);
            String md5cache = FileDigest.md5Of(cachePath);
            if (Objects.equals(md5origin, md5cache)) {
                valid = true;
            }
        }

        if (!valid) {
            // copy asset again from assets
            Log.d("Files", "Copy File to Cache-> " + fName);
            try (InputStream in = context.getAssets().open(nomeArquivo);
                 OutputStream out = new FileOutputStream(cacheFile)) {
                // The asset is copied in blocks until the stream ends, as one read may return less.
                byte[] buffer2 = new byte[8192];
                for (int lidos; (lidos = in.read(buffer2)) > 0; ) {
                    out.write(buffer2, 0, lidos);
                }
            } catch (IOException e) {
                Log.d("Files", "Error on file copy -> " + e.getMessage());
                // A null cacheFile marks the failed copy for the -212 check below. A partly
                // written cache file can remain, and the hash check on the next call decides
                // whether it is reused.
                cacheFile = null;
            }
        }
        else {
            Log.d("Files", "File Exists -> " + fName);
        }

        if (cacheFile == null) {
            Log.d("Files", "fileReadFromAssets erro: -212");
            return -212;
        }

        try (RandomAccessFile raf = new RandomAccessFile(cacheFile, "r")) {
            // Unlike readFromFile, the offset is not checked against the length, so an offset at
            // or past the end makes read return -1.
            raf.seek(offset);
            int bytesRead = raf.read(buffer, 0, bytesToRead);
            return bytesRead;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("Files", "fileReadFromAssets erro: -212");
            return -205;
        }
    }


    /**
     * Deletes only regular files whose name contains the text, so subfolders are never removed. An
     * empty text matches every file. Individual delete results are ignored, and 0 is returned
     * unless the folder is missing.
     */
    public int deleteMatching(String containsText) {
        if (directory == null || directory.isEmpty()) {
            File dir = context.getFilesDir();
            // Unlike resolveFile, a missing folder is not created here and is reported as -212.
            if (!dir.exists() || !dir.isDirectory()) {
                Log.d("Files", "O diretório especificado não existe ou não é um diretório");
                return -212;
            }
            File[] fileList = dir.listFiles();
            // A null listFiles result, which File returns when the folder cannot be listed,
            // deletes nothing and still returns 0.
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.isFile() && file.getName().contains(containsText)) {
                        file.delete();
                    }
                }
            }
            return 0;
        } else {
            File dir = new File(context.getFilesDir(), directory);
            if (!dir.exists() || !dir.isDirectory()) {
                Log.d("Files", "O diretório especificado não existe ou não é um diretório");
                return -212;
            }
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File file : fileList) {
                    if (file.isFile() && file.getName().contains(containsText)) {
                        file.delete();
                    }
                }
            }
            return 0;
        }
    }
}
